package com.calvolia.osmentalist.views;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The Remote Calculator's secret mode.
 *
 * Instead of the total, the app can show a different interpretation of the same
 * numbers. The positions below are one-based over the list of numbers read:
 * "month position 1" is the first number.
 *
 *   birthday (default) - two numbers, month then day:  5, 23 -> "May 23"
 *   number             - pick any one of the numbers:   the Nth number
 *   total              - the total, unchanged
 */
public final class CalcSecret {

    /**
     * The positions below are one-based, so a stored 0 or 7 is read back as 1 or 4.
     */
    private CalcSecret() {}

    public static final String MODE_BIRTHDAY = "birthday";
    public static final String MODE_NUMBER   = "number";
    public static final String MODE_TAPE     = "tape";
    public static final String MODE_TOTAL    = "total";

    /** Highest number position that can be chosen. */
    public static final int MAX_POS = 4;

    private static final String PREFS      = "RemoteCalculator";
    private static final String KEY_MODE   = "mode";
    private static final String KEY_MONTH  = "month_pos";
    private static final String KEY_DAY    = "day_pos";
    private static final String KEY_NUMBER = "number_pos";

    private static final String[] MONTHS = {"January", "February", "March", "April",
        "May", "June", "July", "August", "September", "October", "November", "December"};

    /**
     * Every setting comes from the application context's "RemoteCalculator" preferences, so all
     * screens share one copy.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Birthday is the default until a mode is saved. Any other stored string falls to the default
     * branch of each switch below.
     */
    public static String getMode(Context ctx) { return prefs(ctx).getString(KEY_MODE, MODE_BIRTHDAY); }
    public static void setMode(Context ctx, String mode) { prefs(ctx).edit().putString(KEY_MODE, mode).apply(); }

    /**
     * Which number position holds each value. One-based, clamped to 1..MAX_POS.
     * Defaults are month = 1st number, day = 2nd number, number-mode picks the 1st number.
     */
    public static int getMonthPos(Context ctx)  { return clampPos(prefs(ctx).getInt(KEY_MONTH, 1)); }
    public static int getDayPos(Context ctx)    { return clampPos(prefs(ctx).getInt(KEY_DAY, 2)); }
    public static int getNumberPos(Context ctx) { return clampPos(prefs(ctx).getInt(KEY_NUMBER, 1)); }

    public static void setMonthPos(Context ctx, int pos)  { prefs(ctx).edit().putInt(KEY_MONTH, clampPos(pos)).apply(); }
    public static void setDayPos(Context ctx, int pos)    { prefs(ctx).edit().putInt(KEY_DAY, clampPos(pos)).apply(); }
    public static void setNumberPos(Context ctx, int pos) { prefs(ctx).edit().putInt(KEY_NUMBER, clampPos(pos)).apply(); }

    /**
     * Keeps a position inside 1..MAX_POS: 0 becomes 1 and 9 becomes 4.
     */
    private static int clampPos(int pos) { return Math.max(1, Math.min(MAX_POS, pos)); }

    // ---- Calculation -------------------------------------------------------

    /**
     * The numbers read, split on commas, each trimmed; empty pieces are dropped.
     */
    public static List<String> numbers(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        // Positions count only non-empty pieces: "5,,23" gives ["5", "23"], so 23 is the 2nd
        // number.
        for (String piece : raw.split(",")) {
            piece = piece.trim();
            if (!piece.isEmpty()) out.add(piece);
        }
        return out;
    }

    /** The Nth number (one-based), or null when there is no such number. */
    private static String entry(List<String> nums, int pos) {
        if (pos < 1 || pos > nums.size()) return null;
        return nums.get(pos - 1);
    }

    /** The number as a whole number, or -1 when it is not a clean whole number. */
    private static int intOf(String s) {
        if (s == null) return -1;
        try {
            double d = Double.parseDouble(s);
            // Rejects fractions, negatives, NaN and infinity; "5.0" gives 5 and "5.5" gives -1.
            // The 1e9 ceiling keeps the int cast in range.
            if (d != Math.floor(d) || d < 0 || d > 1e9) return -1;
            return (int) d;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The secret date as month and day, or null when the numbers are not it. */
    public static int[] birthday(Context ctx, String raw) {
        List<String> nums = numbers(raw);
        // The month and day positions may be the same, so with both at 1 a single "5" gives May 5.
        int month = intOf(entry(nums, getMonthPos(ctx)));
        int day   = intOf(entry(nums, getDayPos(ctx)));
        // The day is checked only against 1..31, not against the month's length.
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        return new int[] { month, day };
    }

    /** The total trimmed, or null when there isn't one. */
    private static String cleanTotal(String total) {
        if (total == null) return null;
        total = total.trim();
        if (total.isEmpty()) return null;
        return total;
    }

    /**
     * Applies the mode to a reading. The total is carried alongside so it is
     * never lost: e.g. "May 23  =  1,403" when both are known.
     */
    public static String display(Context ctx, String raw, String total) {
        total = cleanTotal(total);
        // Total mode returns the total even when it is null.
        if (MODE_TOTAL.equals(getMode(ctx))) return total;             // the total, unchanged

        String secret = display(ctx, raw);
        if (secret != null) {
            // Skips the " = total" part when it would repeat the secret, e.g. number mode showing
            // "5" with a total of "5".
            if (total != null && !total.equals(secret)) secret = secret + "  =  " + total;
            return secret;
        }
        return total;                                                  // no numbers: total
    }

    /** Applies the mode to a reading; null when there are no numbers. */
    public static String display(Context ctx, String raw) {
        List<String> nums = numbers(raw);
        if (nums.isEmpty()) return null;

        switch (getMode(ctx)) {
            case MODE_NUMBER: {
                String n = entry(nums, getNumberPos(ctx));
                // A position past the last number shows all the numbers instead.
                return n != null ? n : join(nums);
            }
            case MODE_BIRTHDAY:
                int[] md = birthday(ctx, raw);
                // MONTHS[md[0] - 1] is in range because birthday() only returns months 1..12.
                if (md != null) return MONTHS[md[0] - 1] + " " + md[1];
                return join(nums);       // not the secret yet -- show what there is
            case MODE_TOTAL:
            default:
                return join(nums);
        }
    }

    /**
     * The secret value as a finished sentence ending in a period, or null when the
     * value is not complete yet or the mode has no secret value.
     */
    public static String complete(Context ctx, String raw) {
        switch (getMode(ctx)) {
            case MODE_NUMBER: {
                String n = entry(numbers(raw), getNumberPos(ctx));
                // Returns null until the chosen position has been read, so a partial reading is
                // never spoken as final.
                return n != null ? n + "." : null;
            }
            case MODE_BIRTHDAY: {
                int[] md = birthday(ctx, raw);
                return md != null ? MONTHS[md[0] - 1] + " " + ordinal(md[1]) + "." : null;
            }
            case MODE_TOTAL:
            default:
                return null;
        }
    }

    /**
     * The "repeat" sentence. With the secret mode on it repeats what's on screen --
     * the secret and the total. In total mode it is the total alone.
     */
    public static String spokenRepeat(Context ctx, String raw, String total) {
        total = cleanTotal(total);
        if (MODE_TOTAL.equals(getMode(ctx))) {
            return total == null ? null : ("Total, " + total + ".");
        }
        String secret = complete(ctx, raw);
        if (secret == null) {
            List<String> nums = numbers(raw);
            // No complete secret yet, so the numbers read so far are spoken instead.
            secret = nums.isEmpty() ? null : (join(nums) + ".");
        }
        if (secret == null) return total == null ? null : ("Total, " + total + ".");
        // E.g. "May 23rd. Total, 1,403."
        return total == null ? secret : (secret + " Total, " + total + ".");
    }

    /** The vibration for a reading. The total and a secret number are two different counts. */
    public static void vibrate(Context ctx, String raw, String total) {
        if (MODE_TOTAL.equals(getMode(ctx))) {
            buzzDigits(ctx, cleanTotal(total));
            return;
        }
        vibrate(ctx, raw);
    }

    /**
     * Buzzes each digit as that many pulses. Only the digits count; anything else
     * is dropped, and nothing is buzzed for more than six digits.
     */
    private static void buzzDigits(Context ctx, String text) {
        if (text == null) return;
        // "1,403" becomes "1403", which gives the counts {1, 4, 0, 3}.
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.isEmpty() || digits.length() > 6) return;
        int[] counts = new int[digits.length()];
        for (int i = 0; i < counts.length; i++) {
            // The digit's character minus '0' is its value, 0..9.
            counts[i] = digits.charAt(i) - '0';
        }
        SecretOutputs.vibrateCounts(ctx, counts);
    }

    /**
     * The secret as vibration counts. The date is two counts -- the month and
     * then the day.
     */
    public static void vibrate(Context ctx, String raw) {
        switch (getMode(ctx)) {
            case MODE_NUMBER: {
                String n = entry(numbers(raw), getNumberPos(ctx));
                buzzDigits(ctx, n);
                return;
            }
            case MODE_BIRTHDAY: {
                int[] md = birthday(ctx, raw);
                // Two counts, e.g. 5 pulses for May and then 23 for the day.
                if (md != null) SecretOutputs.vibrateCounts(ctx, md[0], md[1]);
                return;
            }
            case MODE_TOTAL:
            default:
                return;
        }
    }

    private static String join(List<String> nums) {
        StringBuilder sb = new StringBuilder();
        for (String n : nums) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(n);
        }
        return sb.toString();
    }

    /** "23" -> "23rd". */
    private static String ordinal(int n) {
        int mod100 = n % 100;
        // 11, 12, 13 and 111 take "th"; 21 gives "21st" and 22 gives "22nd".
        if (mod100 >= 11 && mod100 <= 13) return n + "th";
        switch (n % 10) {
            case 1:  return n + "st";
            case 2:  return n + "nd";
            case 3:  return n + "rd";
            default: return n + "th";
        }
    }
}
