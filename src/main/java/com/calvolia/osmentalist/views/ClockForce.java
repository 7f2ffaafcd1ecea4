/*
 * Runs the Clock Force routine and keeps its settings in private preferences named ClockForce.
 * Static helpers read and write the three force-card codes and a rotating index of the next one to
 * use. The activity shows a number picker first, then deals twelve cards with the chosen force
 * card at the spot where the Performance path must end and hands both to ClockView. ClockView
 * turns jewel drags into Performance.drop calls and card taps into vanishes, and when the path
 * reaches DONE it calls onFinished, which advances the index for the next run.
 */
package com.calvolia.osmentalist.views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvolia.osmentalist.R;
import com.calvolia.osmentalist.core.Brand;
import com.calvolia.osmentalist.models.CardInfo;
import com.calvolia.osmentalist.models.EffectCardSettings;
import com.calvolia.osmentalist.models.PokerDeck;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Clock Force: the spectator picks a number, walks a jewel around a circle of twelve cards their
 * number of steps clockwise and back, cards vanish, and two more moves (2, then 4) always end on
 * the performer's force card. The three force cards and which one is next are kept here.
 */
public class ClockForce extends Activity {
    private static final String TAG = "GCSDEBUG";
    private static final String PREFS = "ClockForce";
    private static final String KEY_CARD = "force_";
    private static final String KEY_NEXT = "next";
    /**
     * Per-slot fallbacks: slot i uses DEFAULT_CARDS[i] when nothing is stored or the stored code
     * fails EffectCardSettings.isValid.
     */
    private static final String[] DEFAULT_CARDS = {EffectCardSettings.DEFAULT_CODE, "1S", "7D"};

    /**
     * MIN_NUMBER and MAX_NUMBER bound the picker through setNumber; FORCE_COUNT sizes both the
     * stored card slots and the rotation.
     */
    public static final int FORCE_COUNT = 3, MIN_NUMBER = 5, MAX_NUMBER = 15;

    // ---- Settings ------------------------------------------------------------

    private static SharedPreferences prefs(Context c) {
        // Always the application context's preferences, so the settings helpers and the activity
        // share one store.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The three force cards, in the order they are used. */
    public static String[] getForceCards(Context c) {
        String[] cards = new String[FORCE_COUNT];
        for (int i = 0; i < FORCE_COUNT; i++) {
            // Keys are force_0, force_1 and force_2; each slot is rechecked on every read, so an
            // invalid stored value never reaches the deal.
            String code = prefs(c).getString(KEY_CARD + i, DEFAULT_CARDS[i]);
            cards[i] = EffectCardSettings.isValid(c, code) ? code : DEFAULT_CARDS[i];
        }
        return cards;
    }

    public static void setForceCard(Context c, int index, String code) {
        // Out-of-range indexes and invalid codes are dropped with no signal; a valid code is
        // stored trimmed and upper-cased.
        if (index < 0 || index >= FORCE_COUNT || !EffectCardSettings.isValid(c, code)) return;
        prefs(c).edit().putString(KEY_CARD + index, code.trim().toUpperCase()).apply();
    }

    /** Which force card the next performance ends on (the starred one). */
    public static int getNextIndex(Context c) {
        // floorMod keeps the result in 0..2 whatever is stored; for example -1 maps to 2 and 7
        // maps to 1.
        return Math.floorMod(prefs(c).getInt(KEY_NEXT, 0), FORCE_COUNT);
    }

    /** A finished performance moves on to the next force card. */
    static void advance(Context c) {
        // Wraps round: after index 2 the next run uses 0.
        prefs(c).edit().putInt(KEY_NEXT, (getNextIndex(c) + 1) % FORCE_COUNT).apply();
    }

    // ---- The path ------------------------------------------------------------

    /**
     * The jewel's walk over the twelve ring spots (0 at the top, clockwise). Only the one
     * expected spot is accepted at each step, so the path is always exact: in at the glowing
     * spot, number steps clockwise, the same back, then 2 and 4 clockwise - which always ends six
     * spots on from where it entered.
     */
    static final class Performance {
        /**
         * drop walks the phases in this order, and each one needs a fixed number of accepted
         * drops: 1, number, number, 2, 4.
         */
        enum Phase { ENTER, CLOCKWISE, COUNTER, VANISH_TWO, FOUR, DONE }

        /**
         * number is the chosen count and entry the glowing ring spot, both fixed for the whole
         * performance.
         */
        final int number, entry;
        Phase phase = Phase.ENTER;
        int jewel = -1;       // ring spot, -1 while off the ring
        private int left;     // steps left in this phase

        Performance(int number, int entry) {
            this.number = number;
            this.entry = entry;
        }

        /** The spot the path ends on, where the force card lies. */
        int forceSpot() { return (entry + 6) % 12; }

        /** The one spot a drop is accepted on now, or -1 once done. */
        int expected() {
            // Clockwise phases add one spot and COUNTER adds eleven, one step anticlockwise
            // without a negative remainder, so from spot 0 it expects 11; CLOCKWISE, VANISH_TWO
            // and FOUR all take the default.
            switch (phase) {
                case ENTER: return entry;
                case COUNTER: return (jewel + 11) % 12;
                case DONE: return -1;
                default: return (jewel + 1) % 12;
            }
        }

        /** Vanishing never takes the card under the jewel, the next stop or the force card. */
        boolean mayVanish(int spot) {
            // True only before the first of the two steps, while the jewel is back on entry; for
            // example entry 9 protects spots 9, 11 and 3 and leaves nine cards that can be tapped
            // away.
            return phase == Phase.VANISH_TWO && left == 2
                    && spot != jewel && spot != (entry + 2) % 12 && spot != forceSpot();
        }

        /** Moves the jewel when spot is the expected one; false means it slides back. */
        boolean drop(int spot) {
            // A wrong spot, or -1 from a drop off the ring before DONE, leaves every field
            // unchanged.
            if (spot != expected()) return false;
            jewel = spot;
            switch (phase) {
                // Entering is not a step: left is set to number only once the jewel is on entry.
                case ENTER: phase = Phase.CLOCKWISE; left = number; break;
                // Each phase switches as its last step lands, so right after the final clockwise
                // drop the expected spot is one anticlockwise.
                case CLOCKWISE: if (--left == 0) { phase = Phase.COUNTER; left = number; } break;
                // Trace with entry 9 and number 7: clockwise ends on 4, back on 9, the two steps
                // reach 11, and four more reach 3, which is forceSpot, (9 + 6) % 12.
                case COUNTER: if (--left == 0) { phase = Phase.VANISH_TWO; left = 2; } break;
                case VANISH_TWO: if (--left == 0) { phase = Phase.FOUR; left = 4; } break;
                case FOUR: if (--left == 0) phase = Phase.DONE; break;
                default: break;
            }
            return true;
        }
    }

    // ---- Screen --------------------------------------------------------------

    private final Random random = new Random();
    private FrameLayout root;
    private LinearLayout numberPanel;
    private TextView numberView;
    /**
     * Starts at 10, inside the 5..15 range that setNumber enforces.
     */
    private int number = 10;
    private ClockView clock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.applyWindow(this);
        root = new FrameLayout(this);
        root.setBackground(Brand.background());
        setContentView(root);
        // The picker comes first; start replaces it with the clock.
        showNumberPanel();
    }

    private void showNumberPanel() {
        numberPanel = new LinearLayout(this);
        numberPanel.setOrientation(LinearLayout.VERTICAL);
        numberPanel.setGravity(Gravity.CENTER);
        numberPanel.addView(Brand.title(this, "Any number from 5 to 15", 24));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        TextView minus = Brand.outlineButton(this, "-");
        numberView = Brand.title(this, String.valueOf(number), 64);
        TextView plus = Brand.outlineButton(this, "+");
        // Taps past either end are absorbed by setNumber's clamp.
        minus.setOnClickListener(v -> setNumber(number - 1));
        plus.setOnClickListener(v -> setNumber(number + 1));
        int pad = Brand.dp(this, 24);
        numberView.setPadding(pad, 0, pad, 0);
        row.addView(minus);
        row.addView(numberView);
        row.addView(plus);
        numberPanel.addView(row);

        TextView ok = Brand.goldButton(this, "OK");
        ok.setOnClickListener(v -> start());
        numberPanel.addView(ok);
        root.addView(numberPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void setNumber(int n) {
        // Clamps rather than rejects: 16 becomes 15 and 4 becomes 5.
        number = Math.max(MIN_NUMBER, Math.min(MAX_NUMBER, n));
        numberView.setText(String.valueOf(number));
    }

    /** Deals the circle: the force card at the spot the path ends on, eleven random others. */
    private void start() {
        // The entry spot is random in 0..11 for each performance, and the force spot follows from
        // it.
        Performance p = new Performance(number, random.nextInt(12));
        // The starred card is read once here, so a settings change during the performance does not
        // affect this deal.
        String force = getForceCards(this)[getNextIndex(this)];
        PokerDeck deck = new PokerDeck(this, R.drawable.back);
        // Thirteen are drawn, one more than the eleven free spots, to cover skipping a card that
        // matches the force code.
        List<CardInfo> others = new ArrayList<>(deck.pickRandomCards(13));
        CardInfo[] cards = new CardInfo[12];
        // The force spot is filled first so the loop below skips it.
        cards[p.forceSpot()] = deck.getCardByCode(force);
        for (int spot = 0, i = 0; spot < 12; spot++) {
            // i walks the random cards separately from spot; matches of the force code are stepped
            // over, so the force card is placed only at forceSpot.
            if (cards[spot] != null) continue;
            while (others.get(i).code.equals(force)) i++;
            cards[spot] = others.get(i++);
        }
        Log.d(TAG, "ClockForce: number " + number + ", entry " + p.entry + ", force " + force);

        // The picker is removed before the clock is added, so root holds one full-screen child at
        // a time.
        root.removeView(numberPanel);
        clock = new ClockView(this, p, cards);
        root.addView(clock, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void onFinished() {
        // Called once per performance, from ClockView on the drop that first reaches DONE.
        advance(this);
    }

    /** The circle of cards, the ring of spots outside it and the jewel. */
    static class ClockView extends View {
        final Performance path;
        final CardInfo[] cards;
        /**
         * Set by taps during VANISH_TWO; a vanished card is no longer drawn, but its ring spot
         * still is.
         */
        final boolean[] vanished = new boolean[12];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The drawn jewel position, which differs from its spot during a drag or a slide.
         */
        private float jewelX, jewelY;
        private boolean dragging;

        ClockView(ClockForce host, Performance path, CardInfo[] cards) {
            super(host);
            this.path = path;
            this.cards = cards;
        }

        private float cx() { return getWidth() / 2f; }
        private float cy() { return getHeight() / 2f; }
        /**
         * 30% of the shorter side is the card circle; ring spots sit at 1.45 times this.
         */
        private float radius() { return Math.min(getWidth(), getHeight()) * 0.30f; }

        /** Centre of a card (ring = false) or of its ring spot outside the circle. */
        float[] center(int spot, boolean ring) {
            // Spot 0 is at angle -pi/2, straight up, and angles grow clockwise because screen y
            // points down, so spot 3 is directly right.
            double a = 2 * Math.PI * spot / 12 - Math.PI / 2;
            float r = radius() * (ring ? 1.45f : 1f);
            return new float[]{cx() + (float) (r * Math.cos(a)), cy() + (float) (r * Math.sin(a))};
        }

        private float[] jewelHome() {
            // -1 means not yet on the ring, so the jewel rests at the view centre.
            return path.jewel < 0 ? new float[]{cx(), cy()} : center(path.jewel, true);
        }

        private int nearest(float x, float y, boolean ring, float within) {
            // Returns the first centre within reach; with within at 0.2 radius, neighbouring ring
            // spots are about 0.75 radius apart and card centres about 0.52, so at most one spot
            // can match.
            for (int i = 0; i < 12; i++) {
                float[] c = center(i, ring);
                if (Math.hypot(c[0] - x, c[1] - y) < within) return i;
            }
            return -1;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // Positions depend on the view size, which is zero before layout, so the jewel is
            // placed here and not in the constructor.
            float[] home = jewelHome();
            jewelX = home[0];
            jewelY = home[1];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Everything scales with the radius: cards 0.36 radius wide with height 1.4 times
            // that, ring spots 0.09 radius.
            float r = radius(), cardW = r * 0.36f, cardH = cardW * 1.4f, spotR = r * 0.09f;
            // Clears any shader left from the previous frame so the spot circles draw in flat
            // colour.
            paint.setShader(null);
            for (int i = 0; i < 12; i++) {
                float[] s = center(i, true);
                if (path.phase == Performance.Phase.ENTER && i == path.entry) {
                    // The glowing spot where the jewel goes in.
                    paint.setShader(new RadialGradient(s[0], s[1], spotR * 2.5f, Brand.GOLD_LIGHT,
                            0x00E8C35A, Shader.TileMode.CLAMP));
                    canvas.drawCircle(s[0], s[1], spotR * 2.5f, paint);
                    paint.setShader(null);
                }
                paint.setColor(Brand.GOLD_DIM);
                canvas.drawCircle(s[0], s[1], spotR, paint);
                if (vanished[i]) continue;
                CardInfo card = cards[i];
                // Width and height are set every frame so the bitmap follows the current radius
                // after a size change.
                card.flip = 0f;
                card.width = cardW;
                card.height = cardH;
                Bitmap face = card.getBitmap();
                float[] c = center(i, false);
                // A card with no bitmap is simply not drawn.
                if (face != null) canvas.drawBitmap(face, c[0] - cardW / 2, c[1] - cardH / 2, null);
            }
            // Drawn last so the jewel stays above the cards and spots.
            paint.setColor(0xFF3FD0FF);
            canvas.drawCircle(jewelX, jewelY, spotR * 1.3f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // One reach, 0.2 of the circle radius, serves grabbing the jewel, dropping on a spot
            // and tapping a card.
            float within = radius() * 0.2f;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true from DOWN keeps MOVE and UP coming to this view; a touch that
                    // starts away from the jewel becomes a card tap on UP.
                    dragging = Math.hypot(e.getX() - jewelX, e.getY() - jewelY) < within;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        jewelX = e.getX();
                        jewelY = e.getY();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragging = false;
                        // Reading the phase before the drop makes onFinished run only on the drop
                        // that enters DONE, not on later drags.
                        boolean wasDone = path.phase == Performance.Phase.DONE;
                        path.drop(nearest(e.getX(), e.getY(), true, within));
                        // Slides to the new spot, or back to the unchanged jewel spot when drop
                        // refused.
                        slideHome();
                        if (!wasDone && path.phase == Performance.Phase.DONE)
                            ((ClockForce) getContext()).onFinished();
                    } else {
                        // Card centres, not ring spots, are matched here, and mayVanish ignores
                        // every tap outside the first VANISH_TWO step.
                        int spot = nearest(e.getX(), e.getY(), false, within);
                        if (spot >= 0 && path.mayVanish(spot)) {
                            vanished[spot] = true;
                            invalidate();
                        }
                    }
                    return true;
                default:
                    return true;
            }
        }

        /** The jewel glides to its spot: the new one, or back where it was after a wrong drag. */
        private void slideHome() {
            // Start and end are fixed when the slide begins; each frame interpolates between them
            // by the animated fraction from 0 to 1.
            float fromX = jewelX, fromY = jewelY;
            float[] to = jewelHome();
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(180);
            a.addUpdateListener(v -> {
                float t = (float) v.getAnimatedValue();
                jewelX = fromX + (to[0] - fromX) * t;
                jewelY = fromY + (to[1] - fromY) * t;
                invalidate();
            });
            a.start();
        }
    }
}
