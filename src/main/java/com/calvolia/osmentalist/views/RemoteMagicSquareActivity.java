/*
 * Shows a 4x4 square built for the total a spectator's calculator sent, over the base QR screen.
 * The base class polls and keeps the latest entry, whose key field is the total. A double-tap on
 * the QR code reads that total, builds cells with MagicSquare.build and lays a full-screen panel
 * over the QR column. The panel's buttons drive SquareView: Prove it steps through
 * MagicSquare.proofGroups on the main-thread handler, Dissolve animates the numbers away, and
 * Again removes the panel and clears the entry. Each of these first cancels the handler's pending
 * steps, so a stale proof step never marks the square later.
 */
package com.calvolia.osmentalist.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvolia.osmentalist.core.Brand;
import com.calvolia.osmentalist.models.MagicSquare;

import java.util.List;
import java.util.Random;

/**
 * Magic Square in remote mode: a plain calculator on their phone sends the total. A double-tap
 * on the QR code fades in the completed square for it, no number shown; "Prove it" walks every
 * group with its sum, "Dissolve" leaves only their number, "Again" returns to the QR code.
 */
public class RemoteMagicSquareActivity extends ThoughtWireActivity {
    /**
     * The page the spectator opens, returned as pagePath, so it is also the page sent with every
     * poll and handoff.
     */
    public static final String CALCULATOR_PAGE = "/data/mental/calculator.html";
    /**
     * Delay between proof steps: with n groups, the last sum shows at (n - 1) x 1.5 s and the
     * marks clear at n x 1.5 s.
     */
    private static final long PROOF_STEP_MS = 1500;

    /**
     * Holds only the proof's chained steps, so removeCallbacksAndMessages(null) cancels the whole
     * walk at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout squarePanel;
    private SquareView square;
    private TextView caption;

    @Override protected String effectKind() { return EffectWatchService.FX_SQUARE; }
    @Override protected String screenTitle() { return "Magic Square"; }
    /**
     * Sent as the theme parameter of the spectator link instead of the default, which is
     * effectKind().
     */
    @Override protected String theme() { return "square"; }
    @Override protected String pagePath() { return CALCULATOR_PAGE; }

    /** PEEK shows their current total. */
    @Override
    protected String peekText(String word, String title, String key) { return key; }

    /** The square has no outputs: the total is only peeked. */
    @Override
    protected void output(String word, String title, String key, boolean repeat) { }

    @Override
    protected void onQrDoubleTap() {
        // entry[3] is the key field, the total. With no entry the target is -1, which goes through
        // the same validity check as a parsed total.
        int target = entry == null ? -1 : EffectWatchService.squareTarget(entry[3]);
        if (!MagicSquare.isValidTarget(target)) {
            // Out of range: nothing shows; two short buzzes tell the performer to add a step.
            SecretOutputs.vibrateCounts(this, 2);
            return;
        }
        // The target is passed on as well, so SquareView can draw it alone once the numbers have
        // dissolved.
        showSquare(MagicSquare.build(target, new Random()), target);
    }

    private void showSquare(int[] cells, int target) {
        squarePanel = new LinearLayout(this);
        squarePanel.setOrientation(LinearLayout.VERTICAL);
        squarePanel.setGravity(Gravity.CENTER_HORIZONTAL);
        squarePanel.setBackground(Brand.background());
        int pad = Brand.dp(this, 16);
        squarePanel.setPadding(pad, pad, pad, pad);
        squarePanel.addView(Brand.title(this, screenTitle().toUpperCase(), 34));

        // Fixed at 300 dp square; SquareView still uses the shorter side, so the grid stays square
        // whatever size it gets.
        square = new SquareView(this, cells, target);
        int size = Brand.dp(this, 300);
        squarePanel.addView(square, new LinearLayout.LayoutParams(size, size));
        // Empty until a proof step writes a sum into it.
        caption = Brand.text(this, "", 16, Brand.GOLD_LIGHT);
        caption.setGravity(Gravity.CENTER);
        squarePanel.addView(caption);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        // Always starts at group 0; prove cancels any walk already pending, so pressing again
        // mid-walk restarts it rather than running two chains.
        buttons.addView(button("Prove it", v -> prove(0)));
        buttons.addView(button("Dissolve", v -> {
            // Cancels a running proof first: otherwise its next step would re-mark cells and
            // refill the caption over the dissolve.
            main.removeCallbacksAndMessages(null);
            caption.setText("");
            square.dissolve();
        }));
        buttons.addView(button("Again", v -> again()));
        squarePanel.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // While the key shows, touches are its own: none reaches the QR code underneath.
        squarePanel.setClickable(true);
        // Added transparent on top of the QR column, filling the root, then faded to full over 900
        // ms.
        squarePanel.setAlpha(0f);
        root.addView(squarePanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        squarePanel.animate().alpha(1f).setDuration(900).start();
    }

    /** Marks each proof group in turn with its sum, then clears the marks. */
    private void prove(int index) {
        // Normally only this method's own next step is pending, but a Prove it press mid-walk
        // would otherwise leave two chains alternating.
        main.removeCallbacksAndMessages(null);
        List<MagicSquare.Group> groups = MagicSquare.proofGroups();
        // One step after the last sum, the marks and caption clear and no further step is posted,
        // which ends the walk.
        if (index >= groups.size()) {
            square.mark(null);
            caption.setText("");
            return;
        }
        MagicSquare.Group g = groups.get(index);
        // The caption gives the group title, then the values read from square.cells, so they match
        // what is drawn: cells holding 3, 10, 5 and 16 give "<title>: 3 + 10 + 5 + 16 = 34".
        StringBuilder sum = new StringBuilder(g.title).append(": ");
        int total = 0;
        for (int i = 0; i < g.cells.length; i++) {
            int n = square.cells[g.cells[i]];
            total += n;
            sum.append(i == 0 ? "" : " + ").append(n);
        }
        caption.setText(sum.append(" = ").append(total));
        square.mark(g.cells);
        // Each step posts the next; the lambda captures index, so step k schedules k + 1.
        main.postDelayed(() -> prove(index + 1), PROOF_STEP_MS);
    }

    /**
     * clear() records the entry's id as cleared, so onStart will not bring it back; until a new
     * entry arrives, a double-tap finds no entry and gets target -1.
     */
    private void again() {
        main.removeCallbacksAndMessages(null);
        root.removeView(squarePanel);
        squarePanel = null;
        clear();
    }

    @Override
    protected void onDestroy() {
        // Drops pending proof steps so none runs against the views of a finished screen; the base
        // class then shuts the speaker down.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The 4x4 square; marked cells glow; dissolving breaks the numbers away to leave the total. */
    static class SquareView extends View {
        /**
         * Row-major values: index i sits in column i % 4 and row i / 4, so onDraw reads exactly 16
         * of them.
         */
        final int[] cells;
        final int target;
        /**
         * Indices into cells to highlight, as handed to mark; null means none.
         */
        int[] marked;
        float dissolved;      // 0 = whole square, 1 = only their number left
        /**
         * One Paint is shared by every rect and number, so onDraw sets style, colour, alpha and
         * size again before each use.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SquareView(Context c, int[] cells, int target) {
            super(c);
            this.cells = cells;
            this.target = target;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Brand.TITLE_FACE);
        }

        void mark(int[] group) {
            marked = group;
            invalidate();
        }

        /**
         * Clears the highlight, then animates dissolved from 0 to 1 over 1600 ms, redrawing on
         * each frame; the final frame is 1, which makes onDraw show the total.
         */
        void dissolve() {
            marked = null;
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(1600);
            a.addUpdateListener(v -> {
                dissolved = (float) v.getAnimatedValue();
                invalidate();
            });
            a.start();
        }

        private boolean isMarked(int cell) {
            if (marked == null) return false;
            for (int m : marked) if (m == cell) return true;
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Uses the shorter side, drawing from the top-left: a 600 x 640 view gives size 600
            // and cells of 150.
            float size = Math.min(getWidth(), getHeight()), cell = size / 4f;
            for (int i = 0; i < 16; i++) {
                float x = (i % 4) * cell, y = (i / 4) * cell;
                // Dissolving, each number drifts away from the centre as it fades.
                float drift = dissolved * size * 0.6f;
                // Each cell moves along the line from the square's centre, in proportion to its
                // offset. With size 400 and dissolved 1, drift is 240: cell 0's centre at (50, 50)
                // is -0.375 of size from the middle, so it moves by (-90, -90), while cell 5 moves
                // by (-30, -30).
                float dx = (x + cell / 2 - size / 2) / size * drift, dy = (y + cell / 2 - size / 2) / size * drift;
                // Fades with the drift: at dissolved 0.5 the alpha is round(127.5) = 128, and at 1
                // it is 0.
                int alpha = Math.round(255 * (1f - dissolved));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(isMarked(i) ? Brand.GOLD : Brand.PURPLE_PANEL);
                // setColor replaces the alpha as well, so the fade alpha is applied again after
                // every setColor, here and for the number.
                paint.setAlpha(alpha);
                // A 3 px inset on every side leaves 6 px gaps between neighbouring cells.
                canvas.drawRect(x + 3 + dx, y + 3 + dy, x + cell - 3 + dx, y + cell - 3 + dy, paint);
                paint.setColor(isMarked(i) ? Brand.PURPLE_BOTTOM : Brand.GOLD_LIGHT);
                paint.setAlpha(alpha);
                paint.setTextSize(cell * 0.4f);
                // Text is centred horizontally by the paint's alignment; a baseline at 0.64 of the
                // cell, with text 0.4 of the cell high, sits the digits about mid-cell.
                canvas.drawText(String.valueOf(cells[i]), x + cell / 2 + dx, y + cell * 0.64f + dy, paint);
            }
            // Only once the animation has ended; setColor(Brand.GOLD) here replaces the zero alpha
            // the loop left, so the total shows alone.
            if (dissolved >= 1f) {
                paint.setColor(Brand.GOLD);
                paint.setTextSize(size * 0.3f);
                canvas.drawText(String.valueOf(target), size / 2, size * 0.6f, paint);
            }
        }
    }
}
