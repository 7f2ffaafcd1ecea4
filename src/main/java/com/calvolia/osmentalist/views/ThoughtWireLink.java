/*
 * Builds the strings a remote screen shows or sends, and holds what arrived for a screen while it
 * was away. Session ids, the spectator link and the check-in query are made by pure static
 * methods. shownByName is the one shared state: show fills it and take empties it, both
 * synchronized on the class, so the background watcher and a returning screen can use it from
 * different threads.
 */
package com.calvolia.osmentalist.views;

import android.content.Context;

import com.calvolia.osmentalist.OsMentalist;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The performer's side of a ThoughtWire link: the spectator link a screen shows, what a poll
 * tells the server about who is watching, and what the background watcher received for a screen
 * to show when it comes back.
 */
public final class ThoughtWireLink {
    // link name -> {word, book} received while the screen was away
    private static final Map<String, String[]> shownByName = new HashMap<>();

    private ThoughtWireLink() {}

    /** A new session: each screen gets its own, so entries never cross between screens. */
    public static String newSession() {
        // Ten lowercase hex characters from a random UUID with its dashes removed, such as
        // "3f2a9c1b7e".
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** The link the spectator opens: the page on the server, for this session, in this theme. */
    public static String spectatorLink(String page, String session, String theme) {
        // The result is the configured server base, then page, then "?s=" + session + "&theme=" +
        // theme, with the session and theme URL-encoded.
        return OsMentalist.getInstance().getConfigData().getServerBaseUrl() + page
                + "?s=" + encode(session) + "&theme=" + encode(theme);
    }

    /** The query part a poll adds so the server knows which link and page are being watched. */
    public static String checkIn(Context c, String name, String page) {
        // Begins with "&", so it extends a URL that already has a query; the page part is left out
        // when page is null.
        return "&n=" + encode(name) + (page == null ? "" : "&p=" + encode(page));
    }

    /** Keeps what the watcher received for the named link until its screen comes back. */
    public static synchronized void show(Context c, String name, String word, String book) {
        // A later arrival for the same name replaces the earlier one, so only the newest is kept.
        shownByName.put(name, new String[]{word, book});
    }

    /** What arrived for the named link while its screen was away, once; null when nothing did. */
    public static synchronized String[] take(String name) {
        return shownByName.remove(name);
    }

    private static String encode(String s) {
        try {
            // null encodes as an empty value; UTF-8 is a charset every Java platform must support,
            // so the catch returns "" only in theory.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
