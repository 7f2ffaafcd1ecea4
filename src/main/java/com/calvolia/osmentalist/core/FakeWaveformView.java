package com.calvolia.osmentalist.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View that displays a fake audio waveform with smoothing and randomness.
 */
public class FakeWaveformView extends View {

    private static final int BAR_COUNT = 128;
    /**
     * Each frame a bar keeps 70% of its height and takes 30% of a fresh random target, so heights
     * stay in [0, 1). From rest, the first frame reaches at most 0.3.
     */
    private static final float SMOOTHING = 0.7f;

    private final float[] amplitudes = new float[BAR_COUNT];
    private final float[] targets = new float[BAR_COUNT];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnAmplitudeListener amplitudeListener;
    private boolean running = false;
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            // stop() only clears this flag. The callback already queued runs once more and exits
            // here, which ends the loop, unless start() removed it first.
            if (!running) return;
            float amp = 0f;
            for (int i = 0; i < BAR_COUNT; i++) {
                targets[i] = (float) Math.random();
                amplitudes[i] = SMOOTHING * amplitudes[i] + (1 - SMOOTHING) * targets[i];
                amp += amplitudes[i];
            }
            amp /= BAR_COUNT;
            if (amplitudeListener != null) {
                amplitudeListener.onAmplitude(amp);
            }
            invalidate();
            postDelayed(this, 33); // ~30 FPS
        }
    };

    public interface OnAmplitudeListener {
        void onAmplitude(float amplitude);
    }

    public FakeWaveformView(Context context) {
        super(context);
        init(null);
    }

    public FakeWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FakeWaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void setOnAmplitudeListener(OnAmplitudeListener l) {
        this.amplitudeListener = l;
    }

    private void init(AttributeSet attrs) {
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2f);
    }

    public void start() {
        // Without this guard, a second start() would post a second animator and double the frame
        // rate.
        if (running) return;
        running = true;
        // A frame still queued from before a stop(), and a fade that stop() began, would
        // otherwise run on: a second loop, and the bars fading out while they animate.
        removeCallbacks(animator);
        post(animator);
        animate().cancel();
        setAlpha(1f);
    }

    public void stop() {
        running = false;
        // The bars freeze at their last heights while the view fades out over 200 ms.
        animate().alpha(0f).setDuration(200).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float barWidth = w / (float) BAR_COUNT;

        for (int i = 0; i < BAR_COUNT; i++) {
            float x = i * barWidth + barWidth / 2f;
            // Bars use 80% of the height, centred. With h = 100 and an amplitude of 0.5, the line
            // runs from y = 30 to y = 70.
            float amp = amplitudes[i] * h * 0.8f;
            float top = (h - amp) / 2f;
            float bot = (h + amp) / 2f;
            canvas.drawLine(x, top, x, bot, paint);
        }
    }

    private float dp(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
