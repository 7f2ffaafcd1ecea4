package com.calvolia.osmentalist.views;

import android.app.Activity;

public class RemoteBookTestActivity extends Activity {
    private static final String[] SHORT_BOOKS = {"", "Sherlock Holmes", "Treasure Island", "Dracula",
            "Alice", "Dictionary"};

    /** A book's short name for the peek line ("Dracula"); an unknown title stays as it is. */
    public static String shortBook(String title) {
        if (title == null) return "";
        int n = SecretOutputs.bookNumber(title);
        return n == 0 ? title.trim() : SHORT_BOOKS[n];
    }
}
