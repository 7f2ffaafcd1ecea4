package com.calvolia.osmentalist.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvolia.osmentalist.R;

public class CardInfo {
    public String code, fullName; // e.g. "AH", "Ace of Hearts"
    public Bitmap frontBitmap, backBitmap;
    public int soundResId;
    public float xOffset, yOffset;      // stack offset
    public float targetX, targetY;      // position target for smooth move animation
    public float rotation;              // stack rotation in degrees
    // Flip angle in degrees: 0 = face-up, 180 = face-down.
    public float flip = 180f;
    public float width = 338f, height = 439f;
    public int frontResId, backResId;
    @SuppressWarnings("unused") public int row, col;
    private Context context;

    // The sound is resolved via PokerDeck rather than stored on the card.
    public int getSound() {
        // Every call constructs a new PokerDeck, so context must be non-null.
        return new PokerDeck(context, R.raw.com_beep).getSoundForCard(this);
    }

    public CardInfo(Context context, String code, String fullName, int front, int back) {
        this.context=context;
        this.code = code;
        this.fullName = fullName;
        this.frontResId = front;
        this.backResId = back;
    }
    public Bitmap getBitmap() {
        Bitmap bmp;
        // 90°..270° shows the back, the rest of the turn shows the front
        if (!(flip < 90f || flip > 270f)) {
            // Each face is decoded once and cached.
            if (backBitmap == null)
                backBitmap = BitmapFactory.decodeResource(context.getResources(), backResId);
            bmp = backBitmap;
        } else {
            if (frontBitmap == null)
                frontBitmap = BitmapFactory.decodeResource(context.getResources(), frontResId);
            bmp = frontBitmap;
        }
        // Scale to current card dimensions.
        if (bmp != null && (bmp.getWidth() != (int)width || bmp.getHeight() != (int)height)) {
            // A new scaled bitmap is created on every call whose size differs. The cached bitmap
            // keeps its decoded size.
            return Bitmap.createScaledBitmap(bmp, (int)width, (int)height, true);
        }
        return bmp;
    }
    /**
     * Never overshoots. From 10 with maxDelta 5, target 13 returns 13 and target 30 returns 15.
     */
    public float moveTowards(float current, float target, float maxDelta) {
        float d = target - current;
        if (Math.abs(d) <= maxDelta) return target;
        return current + Math.signum(d) * maxDelta; // smooth step toward target
    }
}
