package com.calvolia.osmentalist.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The extra places a found secret can be output, switched on per game kind. */
public final class SecretOutputs {

    static private final String TAG = "GCSDEBUG";
    static private final String PREFS = "SecretOutputs";

    static public final String EARBUDS = "earbuds";
    static public final String VIBRATE = "vibrate";
    static public final String PEEKSMITH = "peeksmith";

    // Vibro-feedback effects:
    //   book = a book's buzz-letter code   deck = a card's buzzed code
    //   calc = a buzzed count
    static public final String EFFECT_BOOK = "book";
    static public final String EFFECT_DECK = "deck";
    static public final String EFFECT_CALC = "calc";

    // Morse code for A-Z (book -> vibration-Morse output).
    static private final String[] MORSE = {".-","-...","-.-.","-..",".","..-.","--.","....","..",".---",
        "-.-",".-..","--","-.","---",".--.","--.-",".-.","...","-","..-","...-",".--","-..-","-.--","--.."};

    private SecretOutputs() {}

    /** The output choices offered for a game kind. */
    static public String[] offered(String kind) {
        // The kind is ignored, so every game kind is offered all three outputs.
        return new String[]{ EARBUDS, VIBRATE, PEEKSMITH };
    }

    static public String label(String output) {
        switch (output) {
            case EARBUDS: return "Earbuds (spoken)";
            case VIBRATE: return "Vibrate (buzz code)";
            case PEEKSMITH: return "PeekSmith / Bond (Bluetooth)";
            default: return output;
        }
    }

    /** Whether this build carries the output. */
    static public boolean isAvailable(String output) {
        return EARBUDS.equals(output) || VIBRATE.equals(output) || PEEKSMITH.equals(output);
    }

    static private boolean isOffered(String kind, String output) {
        for (String e : offered(kind))
            if (e.equals(output))
                return true;
        return false;
    }

    static private SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static public boolean isOn(Context ctx, String kind, String output) {
        if (!isAvailable(output) || !isOffered(kind, output))
            return false;
        // Stored per kind as "kind_output", for example "deck_vibrate". Only earbuds default to
        // on; the other outputs stay off until set.
        return prefs(ctx).getBoolean(kind + "_" + output, EARBUDS.equals(output));
    }

    static public void setOn(Context ctx, String kind, String output, boolean on) {
        if (!isAvailable(output) || !isOffered(kind, output))
            return;
        prefs(ctx).edit().putBoolean(kind + "_" + output, on).apply();
    }

    // 1=Sherlock .. 5=Dictionary; 0=no/unknown book.
    static public int bookNumber(String title) {
        if (title == null)
            return 0;
        // Checked in this order, so a title containing both "alice" and "sherlock" counts as book
        // 1.
        String t = title.toLowerCase(Locale.US);
        if (t.contains("sherlock")) return 1;
        if (t.contains("treasure")) return 2;
        if (t.contains("dracula"))  return 3;
        if (t.contains("alice"))    return 4;
        if (t.contains("dictionary")) return 5;
        return 0;
    }

    /** The book's number as short flashes (the Dictionary is one long buzz), then after a long pause
     *  the first letter in buzz-Morse (a long buzz is a dash, short a dot), then the letter count.
     *  An unknown book skips the number. */
    static public void vibrateBook(Context ctx, String title, String glyph) {
        vibrate(ctx, bookPattern(title, glyph));
    }

    // buzz on/off pairs (ms) for the book cipher: the book number, then the letter in vibro-Morse,
    // then the word's length as a count.
    static long[] bookPattern(String title, String glyph) {
        if (glyph == null)
            return null;
        // Only the first letter and the letter count are buzzed, so digits, spaces and accents are
        // dropped first. A glyph with no A-Z left gives null, which vibrate() ignores.
        String g = glyph.toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
        if (g.isEmpty())
            return null;
        List<Long> p = new ArrayList<>();
        boolean first = true;
        int n = bookNumber(title);
        if (n == 5) {
            // The Dictionary: ONE long buzz
            p.add(0L);
            p.add(500L);
            // Marks the book number as already played, so the Morse letter opens with the 1000 ms
            // pause.
            first = false;
        } else {
            for (int i = 0; i < n; i++) {
                p.add(first ? 0L : 260L);   // short gap between the flashes
                p.add(110L);                  // a short flash
                first = false;
            }
        }
        // Safe index: g now holds only A-Z, so this is 0..25.
        String code = MORSE[g.charAt(0) - 'A'];
        for (int i = 0; i < code.length(); i++) {
            // With an unknown book nothing precedes the letter, so it starts at once instead of
            // after a pause.
            p.add(i == 0 ? (first ? 0L : 1000L) : 260L);   // long pause after the book number
            p.add(code.charAt(i) == '.' ? 110L : 380L);   // dot = short buzz, dash = long
        }
        addCount(p, g.length());
        return toArray(p);
    }

    /** A played card's code (e.g. "6C", "10H", "AS", "QD" - rank then suit) as buzzes: first the suit
     *  as ONE flash for clubs, TWO for hearts, THREE for spades, FOUR for diamonds, then the rank as a
     *  buzzed count (A=1, J=11, Q=12, K=13). */
    static public void vibrateCard(Context ctx, String code) {
        long[] pattern = cardPattern(code);
        if (pattern == null) {
            Log.w(TAG, "SecretOutputs: can't buzz card code " + code);
            return;
        }
        vibrate(ctx, pattern);
    }

    static private void vibrate(Context ctx, long[] pattern) {
        if (pattern == null)
            return;
        Context app = ctx.getApplicationContext();
        Vibrator v;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            v = vm == null ? null : vm.getDefaultVibrator();
        } else
            v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) {
            Log.w(TAG, "SecretOutputs: this device has no vibrator");
            return;
        }
        try {
            // Stops any buzz still running so two patterns never overlap.
            v.cancel();
            // A repeat index of -1 plays the pattern once.
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                v.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
            else
                v.vibrate(effect, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // Entries come in pause/buzz pairs, so half the length is the number of buzzes.
            Log.d(TAG, "SecretOutputs: vibrating " + (pattern.length / 2) + " buzzes");
        } catch (SecurityException e) {
            Log.w(TAG, "SecretOutputs: VIBRATE permission missing from the manifest");
        }
    }

    /** A test buzz in the same code as the named effect - "deck" a card (QH), "calc" the counts 7
     *  and 14, anything else a book letter (Dracula, "garden"). */
    static public void testBuzz(Context ctx, String effect) {
        if (EFFECT_DECK.equals(effect))
            vibrateCard(ctx, "QH");
        else if (EFFECT_CALC.equals(effect))
            vibrateCounts(ctx, 7, 14);
        else
            vibrateBook(ctx, "Dracula", "garden");
    }

    /** Buzzes each count in a row, separated by long pauses; a count of zero or less buzzes as 10.
     */
    static public void vibrateCounts(Context ctx, int... counts) {
        if (counts == null || counts.length == 0)
            return;
        List<Long> p = new ArrayList<>();
        for (int n : counts)
            addCount(p, n > 0 ? n : 10);
        if (!p.isEmpty()) {
            // Drops the 1000 ms lead pause of the first count so the pattern starts immediately.
            // With 7 and 14 it plays one long and two short buzzes, then two long and four short.
            p.set(0, 0L);
            vibrate(ctx, toArray(p));
        }
    }

    // count as long buzzes for each five + the remainder as short buzzes, after a long pause,
    // with short gaps within.
    static private void addCount(List<Long> p, int n) {
        boolean first = true;
        // For example, 13 gives two long buzzes and then three short ones.
        for (int i = 0, groups = n / 5; i < groups; i++) {
            p.add(first ? 1000L : 260L);  // a long pause before the count
            p.add(500L);
            first = false;
        }
        for (int i = 0, r = n % 5; i < r; i++) {
            p.add(first ? 1000L : 260L);
            p.add(110L);
            first = false;
        }
    }

    static private long[] toArray(List<Long> p) {
        long[] a = new long[p.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = p.get(i);
        return a;
    }

    // "6C" -> suit flashes (C=1, H=2, S=3, D=4) + the rank as a count (A=1..K=13),
    // a long buzz for each five.
    static long[] cardPattern(String code) {
        if (code == null)
            return null;
        code = code.trim().toUpperCase(Locale.US);
        if (code.length() < 2)
            return null;
        // The suit is the last character. An unknown suit gives -1 + 1 = 0, which is rejected
        // below.
        int suit = "CHSD".indexOf(code.charAt(code.length() - 1)) + 1;
        // Everything before the suit is the rank, so "10H" yields "10".
        int value = rankValue(code.substring(0, code.length() - 1));
        if (suit < 1 || value < 1)
            return null;
        List<Long> p = new ArrayList<>();
        for (int i = 0; i < suit; i++) {
            p.add(i == 0 ? 0L : 260L);
            p.add(110L);
        }
        addCount(p, value);
        return toArray(p);
    }

    static private int rankValue(String rank) {
        switch (rank) {
            case "A": return 1;
            case "J": return 11;
            case "Q": return 12;
            case "K": return 13;
            default:
                try {
                    int n = Integer.parseInt(rank);
                    // Numeric ranks from 1 to 10 are accepted, so "1" buzzes the same as an ace.
                    // Anything else gives 0, which is rejected.
                    return (n >= 1 && n <= 10) ? n : 0;
                } catch (NumberFormatException e) {
                    return 0;
                }
        }
    }
}
