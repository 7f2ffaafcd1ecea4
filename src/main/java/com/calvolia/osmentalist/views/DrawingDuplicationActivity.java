/*
 * Turns a spectator's sketch, received as an entry through the ThoughtWireActivity hooks, into a
 * slightly altered charcoal drawing that the performer's finger reveals on a toy-like screen. show
 * parses entry field 1 into strokes of 0..1 points and passes them to SketchView, which builds a
 * Charcoal of stretched, drifted and simplified lines plus hatching; finger travel then uncovers
 * those lines in order. ERASE and a face-down shake reset only the reveal, while NEW also drops
 * the strokes and brings back the QR code. The accelerometer listener is registered only between
 * onResume and onPause.
 */
package com.calvolia.osmentalist.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvolia.osmentalist.core.Brand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Magi-a-Sketch: the spectator draws on the toy on their phone; the performer "draws" on this one
 * and a charcoal version of their drawing appears along the finger's path, their own strokes never
 * shown. The drawing arrives as an entry: word = strokes since their last erase ("x,y x,y;x,y ..."
 * in 0..1000), key = "done" once they tap DONE.
 */
public class DrawingDuplicationActivity extends ThoughtWireActivity implements SensorEventListener {
    public static final String SKETCH_PAGE = "/data/mental/sketch.html";
    public static final String FX_SKETCH = "sketch";
    private static final int FRAME_RED = 0xFFC62828;
    private static final int SCREEN_GRAY = 0xFFD8D8D0;
    /** Face down (z below this, m/s^2) and shaken (a jolt above this) wipes the sketch. */
    private static final float FACE_DOWN_Z = -7f, SHAKE_JOLT = 6f;

    SketchView sketch;
    /**
     * NaN until the first reading, so the first sample can never count as the second face-down
     * one.
     */
    private float lastZ = Float.NaN;

    @Override protected String effectKind() { return FX_SKETCH; }
    @Override protected String screenTitle() { return "Magi-a-Sketch"; }
    @Override protected String pagePath() { return SKETCH_PAGE; }
    /**
     * An empty peek text and a no-op output keep the drawing out of those hooks; it appears only
     * through the sketch.
     */
    @Override protected String peekText(String word, String title, String key) { return ""; }
    @Override protected void output(String word, String title, String key, boolean repeat) { }

    /** The toy: a red frame with its name, a gray screen holding the QR code, ERASE and NEW. */
    @Override
    protected View buildScreen() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable red = new GradientDrawable();
        red.setColor(FRAME_RED);
        red.setCornerRadius(Brand.dp(this, 28));
        frame.setBackground(red);
        int pad = Brand.dp(this, 18);
        frame.setPadding(pad, pad / 2, pad, pad);

        titleView = Brand.title(this, screenTitle(), 26);
        titleView.setTextColor(Brand.GOLD_LIGHT);
        // A long press on the title runs shareLink; returning true consumes it so no click
        // follows.
        titleView.setOnLongClickListener(v -> {
            shareLink();
            return true;
        });
        frame.addView(titleView);

        FrameLayout screen = new FrameLayout(this);
        screen.setBackgroundColor(SCREEN_GRAY);
        sketch = new SketchView(this);
        screen.addView(sketch);
        qr = new ImageView(this);
        // The QR bitmap is rendered at 512 pixels and scaled into a 220dp square over the sketch.
        qr.setImageBitmap(qrCode(link, 512));
        int size = Brand.dp(this, 220);
        screen.addView(qr, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // onDown must return true or the detector never sees the second tap.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                qr.setVisibility(View.GONE);
                return true;
            }
        });
        // Only the QR view gets this listener, so a double tap hides it while touches elsewhere
        // reach the SketchView beneath.
        qr.setOnTouchListener((v, e) -> taps.onTouchEvent(e));
        // Height 0 with weight 1 gives the gray screen all the vertical space the title and knobs
        // leave.
        frame.addView(screen, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout knobs = new LinearLayout(this);
        knobs.setGravity(Gravity.CENTER);
        knobs.setPadding(0, Brand.dp(this, 10), 0, 0);
        // ERASE keeps the spectator's strokes and the current Charcoal; NEW goes through clear.
        knobs.addView(button("ERASE", v -> sketch.erase()));
        knobs.addView(button("NEW", v -> clear()));
        frame.addView(knobs);
        root.addView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    /** Their drawing arrived: one period once strokes come in, two once they tap DONE. */
    @Override
    protected void show(String[] e, boolean deliver) {
        // Keeps the whole entry as the current one; e[1] carries the drawing and e[3] the key.
        entry = e;
        List<List<PointF>> theirs = parse(e[1]);
        // Strokes without the key give Magi-a-Sketch., the key done gives Magi-a-Sketch.. whether
        // or not strokes parsed, and no strokes give the bare title.
        titleView.setText(screenTitle() + ("done".equalsIgnoreCase(e[3]) ? ".." : theirs.isEmpty() ? "" : "."));
        // Every call builds a fresh Charcoal, so each update redraws with new random variations
        // and the reveal starts from zero.
        sketch.setTheirs(theirs);
    }

    /** NEW: everything goes and the QR code comes back for the next performance. */
    @Override
    protected void clear() {
        // The base class clears first; then the sketch is emptied, which sets charcoal to null.
        super.clear();
        sketch.setTheirs(new ArrayList<>());
        qr.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accel = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer no listener is registered and the shake wipe never happens.
        if (accel != null) sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Unregistering before super.onPause stops readings once the activity leaves the
        // foreground.
        if (sm != null) sm.unregisterListener(this);
        super.onPause();
    }

    // Turned over (screen down) and shaken, like the toy: the performer's sketch is wiped.
    @Override
    public void onSensorChanged(SensorEvent event) {
        float z = event.values[2];
        // Two readings in a row must both be below -7 m/s^2 on z, which holds only with the screen
        // facing the floor, where gravity gives about -9.8.
        if (z < FACE_DOWN_Z && !Float.isNaN(lastZ) && lastZ < FACE_DOWN_Z) {
            // jolt is the acceleration magnitude minus standard gravity; for example (0, 0, -17)
            // gives 17 - 9.81 = 7.19, above 6, so the sketch is erased, while (3, 2, -12) gives
            // about 2.72 and nothing happens.
            float jolt = (float) Math.sqrt(event.values[0] * event.values[0]
                    + event.values[1] * event.values[1] + z * z) - SensorManager.GRAVITY_EARTH;
            if (Math.abs(jolt) > SHAKE_JOLT) sketch.erase();
        }
        // Stored on every reading so the face-down test always compares consecutive samples.
        lastZ = z;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /** "x,y x,y;x,y ..." in 0..1000 into strokes of points in 0..1; bad points are skipped. */
    static List<List<PointF>> parse(String drawing) {
        List<List<PointF>> strokes = new ArrayList<>();
        // Null gives no strokes; an empty string also gives none, since its only point fails the
        // two-part check.
        if (drawing == null) return strokes;
        for (String stroke : drawing.split(";")) {
            List<PointF> points = new ArrayList<>();
            // Points are separated by any run of whitespace; for example 500,250 600,250 becomes
            // (0.5, 0.25) and (0.6, 0.25).
            for (String point : stroke.trim().split("\\s+")) {
                String[] xy = point.split(",");
                if (xy.length != 2) continue;
                try {
                    points.add(new PointF(Float.parseFloat(xy[0]) / 1000f, Float.parseFloat(xy[1]) / 1000f));
                } catch (NumberFormatException ignored) { }
            }
            // A stroke needs two surviving points to make a line, and the drawing code reads the
            // first point of every list.
            if (points.size() > 1) strokes.add(points);
        }
        return strokes;
    }

    /**
     * The charcoal version of their drawing, in 0..1: each stroke simplified, the whole a little
     * wider or taller about its centre, each part drifting slightly, strokes much smaller than
     * the drawing left out, and light hatching over the larger shapes.
     */
    static final class Charcoal {
        /** Strokes whose extent is below this share of the drawing's are small details. */
        static final float DETAIL = 0.06f;
        /** A part drifts at most this share of the drawing's size. */
        static final float DRIFT = 0.03f;
        /** Shapes whose box covers more than this share of the drawing's box get shading. */
        static final float LARGE = 0.15f;

        /**
         * Both lists hold points as 0..1 view fractions: lines keep the order of the original
         * strokes, and SketchView draws shading only after them.
         */
        final List<List<PointF>> lines = new ArrayList<>();
        final List<List<PointF>> shading = new ArrayList<>();

        /**
         * Built only with at least one stroke, since setTheirs checks, so bounds returns a real
         * box.
         */
        Charcoal(List<List<PointF>> theirs, Random rng) {
            float[] all = bounds(theirs);
            // size is the larger side of the drawing's box and the unit for every threshold; a
            // drawing spanning 0.2..0.8 both ways has size 0.6, centre 0.5, a detail cut of 0.036,
            // drift up to 0.018 and a simplify tolerance of 0.006.
            float size = Math.max(all[2] - all[0], all[3] - all[1]);
            float cx = (all[0] + all[2]) / 2, cy = (all[1] + all[3]) / 2;
            boolean wider = rng.nextBoolean();
            // Stretch is 1.05 to 1.12, applied to one axis only, chosen by the coin flip.
            float stretch = 1.05f + rng.nextFloat() * 0.07f;
            float sx = wider ? stretch : 1f, sy = wider ? 1f : stretch;
            for (List<PointF> stroke : theirs) {
                float[] b = bounds(Collections.singletonList(stroke));
                // Compares the stroke's larger extent, so a long thin line is kept however narrow
                // it is.
                if (Math.max(b[2] - b[0], b[3] - b[1]) < DETAIL * size) continue;
                // One drift per stroke, within plus or minus DRIFT times size on each axis, so a
                // whole stroke moves together without changing shape.
                float dx = (rng.nextFloat() * 2 - 1) * DRIFT * size, dy = (rng.nextFloat() * 2 - 1) * DRIFT * size;
                List<PointF> line = new ArrayList<>();
                for (PointF p : simplify(stroke, size * 0.01f))
                    line.add(new PointF(cx + (p.x - cx) * sx + dx, cy + (p.y - cy) * sy + dy));
                lines.add(line);
                // The area test uses the stroke's original box against the whole drawing's; a 0.3
                // by 0.3 stroke in a 0.6 by 0.6 drawing covers 0.09 against a cut of 0.054 and is
                // shaded.
                float boxArea = (b[2] - b[0]) * (b[3] - b[1]);
                // The floor keeps a drawing with zero box area, such as one straight horizontal
                // line, from comparing against zero.
                float allArea = Math.max(1e-6f, (all[2] - all[0]) * (all[3] - all[1]));
                if (boxArea > LARGE * allArea) shade(line, rng);
            }
        }

        // A few soft diagonal strokes across the middle of a large shape's box.
        private void shade(List<PointF> line, Random rng) {
            // Uses the transformed line's box so the hatching sits on the drawn shape, not the
            // original.
            float[] b = bounds(Collections.singletonList(line));
            float w = b[2] - b[0], h = b[3] - b[1];
            for (int i = 1; i <= 4; i++) {
                // t is about 0.2, 0.4, 0.6 and 0.8, each jittered by up to 0.025; t = 0.4 gives a
                // hatch from 24% to 54% of the box width while dropping from 30% to 70% of its
                // height.
                float t = i / 5f + (rng.nextFloat() - 0.5f) * 0.05f;
                List<PointF> hatch = new ArrayList<>();
                hatch.add(new PointF(b[0] + w * t * 0.6f, b[1] + h * 0.3f));
                hatch.add(new PointF(b[0] + w * (t * 0.6f + 0.3f), b[1] + h * 0.7f));
                shading.add(hatch);
            }
        }

        /** minX, minY, maxX, maxY over every point. */
        static float[] bounds(List<List<PointF>> strokes) {
            // Starts inverted so the first point sets all four values; with no points the inverted
            // box comes back as is.
            float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (List<PointF> s : strokes)
                for (PointF p : s) {
                    b[0] = Math.min(b[0], p.x); b[1] = Math.min(b[1], p.y);
                    b[2] = Math.max(b[2], p.x); b[3] = Math.max(b[3], p.y);
                }
            return b;
        }

        /** Ramer-Douglas-Peucker: drops points closer than tolerance to the line they sit on. */
        static List<PointF> simplify(List<PointF> pts, float tolerance) {
            // Two points or fewer come back as a new list, unchanged.
            if (pts.size() < 3) return new ArrayList<>(pts);
            PointF a = pts.get(0), b = pts.get(pts.size() - 1);
            int far = 0;
            float farthest = -1;
            // Finds the interior point farthest from the chord between the first and last points.
            for (int i = 1; i < pts.size() - 1; i++) {
                float d = distanceToLine(pts.get(i), a, b);
                if (d > farthest) { farthest = d; far = i; }
            }
            List<PointF> out = new ArrayList<>();
            // If everything is within tolerance of the chord, only the endpoints stay; (0,0),
            // (1,0.001), (2,0) with tolerance 0.006 keeps only (0,0) and (2,0).
            if (farthest <= tolerance) {
                out.add(a);
                out.add(b);
                return out;
            }
            out.addAll(simplify(pts.subList(0, far + 1), tolerance));
            // The split point ends the first half and starts the second, so one copy is removed to
            // avoid a duplicate.
            out.remove(out.size() - 1);
            out.addAll(simplify(pts.subList(far, pts.size()), tolerance));
            return out;
        }

        private static float distanceToLine(PointF p, PointF a, PointF b) {
            float dx = b.x - a.x, dy = b.y - a.y;
            float len = (float) Math.hypot(dx, dy);
            if (len == 0) return (float) Math.hypot(p.x - a.x, p.y - a.y);
            // Cross-product form of the distance from p to the infinite line through a and b; a
            // (0,0), b (2,0), p (1,1) gives |0 - 2 + 0 - 0| / 2 = 1.
            return Math.abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / len;
        }
    }

    /**
     * The toy's screen. The finger's own path is never drawn: the distance it moves reveals the
     * charcoal version stroke by stroke. Holding the top-left corner shows theirs faintly.
     */
    static class SketchView extends View {
        /**
         * Share of width and height that forms the top-left peek corner; a touch that starts there
         * shows theirs instead of drawing.
         */
        private static final float CORNER = 0.15f;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Random rng = new Random();
        /**
         * Normalised 0..1 strokes; an empty list means nothing has arrived and charcoal is null.
         */
        List<List<PointF>> theirs = new ArrayList<>();
        Charcoal charcoal;
        /** How far along the charcoal lines (in pixels) the finger has revealed. */
        float revealed;
        boolean peeking;
        private float lastX, lastY;
        private boolean drawing;

        SketchView(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setTheirs(List<List<PointF>> strokes) {
            theirs = strokes;
            // rng is kept across calls, so each new set of strokes gets fresh random choices.
            charcoal = strokes.isEmpty() ? null : new Charcoal(strokes, rng);
            revealed = 0;
            invalidate();
        }

        /** ERASE: only the performer's sketch goes; theirs is kept to draw again. */
        void erase() {
            // charcoal is kept, so drawing again reveals the same lines in the same order.
            revealed = 0;
            invalidate();
        }

        /** The charcoal lines' whole length in pixels on this view. */
        float totalLength() {
            // Recomputed from the current size on every call, so it stays right after a resize; x
            // and y fractions are scaled separately by width and height.
            if (charcoal == null) return 0;
            float total = 0;
            for (List<PointF> line : charcoal.lines) total += length(line);
            return total;
        }

        private float length(List<PointF> line) {
            float len = 0;
            for (int i = 1; i < line.size(); i++)
                len += Math.hypot((line.get(i).x - line.get(i - 1).x) * getWidth(),
                        (line.get(i).y - line.get(i - 1).y) * getHeight());
            return len;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    peeking = e.getX() < getWidth() * CORNER && e.getY() < getHeight() * CORNER;
                    drawing = !peeking;
                    lastX = e.getX();
                    lastY = e.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (drawing && charcoal != null) {
                        // Capped at the full length so travel past the end is not stored and the
                        // shading test in onDraw is met exactly.
                        revealed = Math.min(totalLength(),
                                revealed + (float) Math.hypot(e.getX() - lastX, e.getY() - lastY));
                    }
                    // Updated even while peeking or idle, so the next move always measures from
                    // the latest position.
                    lastX = e.getX();
                    lastY = e.getY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the finger pauses the drawing where it is.
                    peeking = false;
                    drawing = false;
                    break;
                default:
                    break;
            }
            // Every event redraws, so peeking appears and disappears at once.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            if (peeking) {
                paint.setColor(0x40303030);
                paint.setStrokeWidth(Brand.dp(getContext(), 2));
                // Peek strokes get no length budget and are drawn whole.
                for (List<PointF> s : theirs) canvas.drawPath(path(s, w, h, Float.MAX_VALUE), paint);
            }
            if (charcoal == null || revealed <= 0) return;
            float left = revealed;
            paint.setColor(0xE0262626);
            paint.setStrokeWidth(Brand.dp(getContext(), 3));
            // The lines share one budget in order; with lines of 300 and 200 pixels and 350
            // revealed, the first is drawn whole and 50 pixels of the second.
            for (List<PointF> line : charcoal.lines) {
                if (left <= 0) break;
                canvas.drawPath(path(line, w, h, left), paint);
                left -= length(line);
            }
            // The shading comes in once the lines are complete.
            if (revealed >= totalLength()) {
                paint.setColor(0x30262626);
                // A wide, pale 10dp stroke gives the hatching its soft look.
                paint.setStrokeWidth(Brand.dp(getContext(), 10));
                for (List<PointF> hatch : charcoal.shading) canvas.drawPath(path(hatch, w, h, Float.MAX_VALUE), paint);
            }
        }

        /** The stroke on the view, cut off after budget pixels. */
        private static Path path(List<PointF> pts, float w, float h, float budget) {
            Path p = new Path();
            // Needs at least one point; every list passed here has two or more.
            p.moveTo(pts.get(0).x * w, pts.get(0).y * h);
            for (int i = 1; i < pts.size() && budget > 0; i++) {
                float x0 = pts.get(i - 1).x * w, y0 = pts.get(i - 1).y * h;
                float x1 = pts.get(i).x * w, y1 = pts.get(i).y * h;
                float seg = (float) Math.hypot(x1 - x0, y1 - y0);
                // The last segment is cut in proportion; a 100-pixel segment with 40 left is drawn
                // to 40% of its length, then budget goes negative and the loop stops.
                float t = seg <= budget ? 1f : budget / seg;
                p.lineTo(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
                budget -= seg;
            }
            return p;
        }
    }
}
