/*
 * Walks a view tree depth-first, each parent before its children in child order, for tests that
 * check what a screen shows. texts collects the text of every TextView, withText returns the first
 * TextView whose text matches, and find returns the first view of a given class, the root
 * included. withText and find return null when nothing matches.
 */
package com.calvolia.osmentalist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** Test helper: reads and finds views on a screen as a user sees them. */
public final class Screens {
    private Screens() {}

    /** Every text shown under v, in drawing order. */
    public static void texts(View v, List<String> out) {
        // Buttons and other TextView subclasses count too, so labels appear among the texts.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    public static View withText(View v, String text) {
        // The whole text must match exactly: "Calc" does not find "Calculator".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
