package com.calvolia.osmentalist.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calvolia.osmentalist.R;

import java.util.Map;

/**
 * Per-effect card selection. Each effect slot stores a card code and a covert flag in
 * SharedPreferences; card faces and names are resolved through PokerDeck.
 */
public final class EffectCardSettings {

    public static final String EFFECT_CARD_THROUGH = "card_through_phone";
    public static final String EFFECT_MIRROR = "mirror_prediction";
    public static final String EFFECT_GHOST = "ghost_photo";

    /** Code used until a card is set (queen of hearts). */
    public static final String DEFAULT_CODE = "QH";
    private static final String TAG = "GCSDEBUG";
    private static final String PREFS = "EffectCardSettings";
    /**
     * Keys are slot plus suffix, for example "ghost_photo_code".
     */
    private static final String KEY_CODE = "_code";
    private static final String KEY_COVERT = "_covert";
    private static final char[] COVERT_SUITS = {'C', 'H', 'S', 'D'};
    private static final String[] RANKS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    private EffectCardSettings() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static PokerDeck deck(Context c) {
        return new PokerDeck(c.getApplicationContext(), R.drawable.back);
    }

    /** @return the stored card code for slot (a card code like "QH"), validated against the deck */
    public static String getCardCode(Context c, String slot) {
        // The stored code is rechecked on each read, so a code the deck no longer has falls back
        // to DEFAULT_CODE.
        String code = prefs(c).getString(slot + KEY_CODE, DEFAULT_CODE);
        return isValid(c, code) ? code : DEFAULT_CODE;
    }

    public static void setCardCode(Context c, String slot, String code) {
        if (!isValid(c, code)) return;
        // Stored trimmed and upper-cased, the same form isValid looks up. For example, " qh" is
        // stored as "QH".
        prefs(c).edit().putString(slot + KEY_CODE, code.trim().toUpperCase()).apply();
    }

    /** @return whether covert mode is enabled for the slot */
    public static boolean isCovert(Context c, String slot) {
        return prefs(c).getBoolean(slot + KEY_COVERT, false);
    }

    public static void setCovert(Context c, String slot, boolean covert) {
        prefs(c).edit().putBoolean(slot + KEY_COVERT, covert).apply();
    }

    /** @return whether the code names a real card in the deck */
    public static boolean isValid(Context c, String code) {
        if (code == null) return false;
        // Builds a new PokerDeck on each call.
        return deck(c).getFrontMap().containsKey(code.trim().toUpperCase());
    }

    /** Tap column on the card → covert suit (C,H,S,D left to right). */
    public static char suitFromTap(float x, float width) {
        // Width has a floor of 1 to avoid dividing by zero. For width 400, x 250 gives column 2,
        // which is 'S'. x equal to width clamps to 3.
        int col = Math.max(0, Math.min(3, (int) (x / Math.max(1f, width) * 4)));
        return COVERT_SUITS[col];
    }

    /** Tap row on the card → covert rank. */
    public static String rankFromTap(float y, float height) {
        // 13 equal bands top to bottom 1…K.
        int r = Math.max(0, Math.min(12, (int) (y / Math.max(1f, height) * 13)));
        // For example, height 650 and y 300 give band 6, which is "7".
        return RANKS[r];
    }

    public static String code(String rank, char suit) {
        return rank + suit;
    }

    /** Full card name from the deck's name map, or the code itself if unknown. */
    public static String nameOf(Context c, String code) {
        // The code is looked up as given, without trimming or upper-casing.
        String n = deck(c).getNameMap().get(code);
        return n != null ? n : code;
    }

    /**
     * Decode the card's front face at a power-of-two reduced size whose width stays at least
     * targetSize.
     */
    public static Bitmap loadFront(Context c, String code, int targetSize) {
        Map<String, Integer> front = deck(c).getFrontMap();
        Integer resId = code != null ? front.get(code.trim().toUpperCase()) : null;
        if (resId == null) {
            Log.w(TAG, "EffectCardSettings: unknown card " + code + ", using " + DEFAULT_CODE);
            resId = front.get(DEFAULT_CODE);
        }
        // Null only when even DEFAULT_CODE has no face in the deck.
        if (resId == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(c.getResources(), resId, bounds);
        int sample = 1;
        // Doubles the sample while the decoded width stays ≥ targetSize. Width 1000 with target
        // 200 gives sample 4 and 250 px. The outWidth check stops the loop when bounds could not
        // be read.
        while (bounds.outWidth / (sample * 2) >= targetSize && bounds.outWidth > 0) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeResource(c.getResources(), resId, opts);
    }

    /**
     * Soft-focus the card face by scaling it down by f0 and back up to its original size.
     */
    public static Bitmap soften(Bitmap src, int f0) {
        // Returns src itself, not a copy, when there is nothing to do.
        if (src == null || f0 <= 1) return src;
        Bitmap tiny = Bitmap.createScaledBitmap(src,
                Math.max(1, src.getWidth() / f0),
                Math.max(1, src.getHeight() / f0), true);
        Bitmap blurred = Bitmap.createScaledBitmap(tiny, src.getWidth(), src.getHeight(), true);
        // Only the intermediate bitmap is recycled. src is left untouched.
        tiny.recycle();
        return blurred;
    }
}
