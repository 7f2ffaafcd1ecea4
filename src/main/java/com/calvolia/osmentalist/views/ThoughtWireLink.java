package com.calvolia.osmentalist.views;

import android.content.Context;

public final class ThoughtWireLink {
    private ThoughtWireLink() {}

    public static String checkIn(Context c, String name, String page) { return ""; }

    public static void show(Context c, String name, String word, String book) { }
}
