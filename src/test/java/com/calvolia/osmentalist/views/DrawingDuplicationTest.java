/*
 * Tests the sketch duplication screen. A sketch posted for the screen's session becomes theirs,
 * and the performer's finger reveals it along its total length. A charcoal copy adds shading and
 * drops small details. The first test uses the live activity: the peek corner, a double tap on the
 * QR, dragging, erasing both by button and by a face-down shake, and starting anew. The second
 * test feeds parse and Charcoal directly across twenty fixed random seeds.
 */
package com.calvolia.osmentalist.views;

import static com.calvolia.osmentalist.views.RemoteScreensTest.doubleTap;
import static com.calvolia.osmentalist.views.RemoteScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvolia.osmentalist.Screens;
import com.calvolia.osmentalist.ServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.Random;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingDuplicationTest {
    // A big round face, a smile, and one tiny dot of a freckle. The screen is drawn the face alone:
    // with one stroke, the end of the lines does not hang on how their lengths round.
    private static final String FACE, ROUND;
    static {
        // Builds 37 points on a circle of radius 300 around 500,500, written as space-separated
        // x,y pairs. The last point repeats the first, so the ring closes.
        StringBuilder circle = new StringBuilder();
        for (int i = 0; i <= 36; i++) {
            double a = Math.PI * 2 * i / 36;
            circle.append(Math.round(500 + 300 * Math.cos(a))).append(',')
                    .append(Math.round(500 + 300 * Math.sin(a))).append(' ');
        }
        ROUND = circle.toString().trim();
        // Strokes are separated by semicolons: the circle, a four-point smile, and a two-point
        // freckle about 5.7 units long. Unlike the trimmed ROUND, circle still ends with a space
        // before the first semicolon.
        FACE = circle + ";380,580 450,640 550,640 620,580;600,420 604,424";
    }

    /**
     * Each test posts session data through this rule with put, keyed by the screen's session.
     */
    @Rule public final ServerStandIn server = new ServerStandIn();

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Ten equal move steps along the horizontal midline, from from to from + by, so the view sees
     * a continuous drag rather than a single jump.
     */
    private static void drag(View v, float from, float by) {
        touch(v, MotionEvent.ACTION_DOWN, from, v.getHeight() / 2f);
        for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, from + by * i / 10, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, from + by, v.getHeight() / 2f);
    }

    /** The toy's screen as drawn: the pixel at the middle of each shading stroke, then a blank one. */
    private static int[] atShading(DrawingDuplicationActivity.SketchView sketch) {
        // Draws the sketch's parent, so anything layered over the sketch is captured too. Shading
        // endpoints are scaled by the sketch's width and height, so they are stored as fractions
        // of its size.
        View screen = (View) sketch.getParent();
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        List<List<PointF>> shading = sketch.charcoal.shading;
        int[] px = new int[shading.size() + 1];
        for (int i = 0; i < shading.size(); i++) {
            PointF a = shading.get(i).get(0), z = shading.get(i).get(1);
            px[i] = b.getPixel((int) ((a.x + z.x) / 2 * sketch.getWidth()), (int) ((a.y + z.y) / 2 * sketch.getHeight()));
        }
        // Pixel 2,2 is taken as the background reference and placed last in the array.
        px[shading.size()] = b.getPixel(2, 2);
        return px;
    }

    @Test
    public void theirSketchComesOutAsTheFingerDraws() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        DrawingDuplicationActivity screen = Robolectric.buildActivity(DrawingDuplicationActivity.class).setup().get();
        assertTrue(screen.link.contains(DrawingDuplicationActivity.SKETCH_PAGE));

        // Two session states in turn. The drawing state adds one dot to the title, and the done
        // state adds a second.
        server.put(screen.session, ROUND, "", "drawing");
        until(() -> screen.titleView.getText().toString().equals("Magi-a-Sketch."));
        server.put(screen.session, ROUND, "", "done");
        until(() -> screen.titleView.getText().toString().equals("Magi-a-Sketch.."));

        DrawingDuplicationActivity.SketchView sketch = screen.sketch;
        // Holding at 5,5 peeks only while the finger is down and reveals nothing.
        touch(sketch, MotionEvent.ACTION_DOWN, 5, 5);                         // the peek corner
        assertTrue(sketch.peeking);
        touch(sketch, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(sketch.peeking);
        assertEquals(0f, sketch.revealed, 0f);

        // Double-tapping the QR hides it before any drawing.
        doubleTap(screen.qr);
        assertEquals(View.GONE, screen.qr.getVisibility());
        // A 100-pixel drag reveals about 100 units of their drawing. No shading shows yet, so
        // every sampled stroke midpoint still matches the background.
        drag(sketch, 10, 100);
        assertEquals(100f, sketch.revealed, 0.5f);
        int[] before = atShading(sketch);
        int blank = before[before.length - 1];
        for (int px : before) assertEquals(blank, px);                      // no shading yet
        // Forty wide drags go far beyond the whole length, and revealed is capped at totalLength.
        // Only then is every shading stroke drawn, while the background corner stays blank.
        float whole = sketch.totalLength();
        assertTrue(whole > 100);
        for (int i = 0; i < 40; i++) drag(sketch, 10, sketch.getWidth() - 20);
        assertEquals(whole, sketch.revealed, 0.01f);
        int[] after = atShading(sketch);
        assertEquals(blank, after[after.length - 1]);
        for (int i = 0; i < after.length - 1; i++) assertTrue("shading " + i, after[i] != blank);

        // ERASE zeros the reveal but keeps their sketch, which is ROUND's single stroke.
        Screens.withText(screen.getWindow().getDecorView(), "ERASE").performClick();
        assertEquals(0f, sketch.revealed, 0f);
        assertEquals(1, sketch.theirs.size());                                // theirs is kept
        drag(sketch, 10, 50);
        // Two face-down readings followed by a strong z value also erase what the 50-pixel drag
        // revealed.
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float z : new float[]{-9.8f, -9.8f, -19f})                       // face down, then a shake
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[]{0, 0, z}).build());
        assertEquals(0f, sketch.revealed, 0f);

        // NEW starts over: the QR shows again, their sketch is dropped, and the title loses its
        // dots.
        Screens.withText(screen.getWindow().getDecorView(), "NEW").performClick();
        assertEquals(View.VISIBLE, screen.qr.getVisibility());
        assertTrue(sketch.theirs.isEmpty());
        assertEquals("Magi-a-Sketch", screen.titleView.getText().toString());
    }

    @Test
    public void theCharcoalVersionLeavesOutDetailsAndStaysNearTheirs() {
        // parse drops both appended strokes, bad and 1,2,3 7,7, leaving FACE's three strokes.
        List<List<PointF>> theirs = DrawingDuplicationActivity.parse(FACE + ";bad;1,2,3 7,7");
        assertEquals(3, theirs.size());
        // Twenty seeds cover the randomness. Each charcoal copy keeps the circle and the smile,
        // thins the circle's 37 points, and keeps every point within 0.08 of some point of theirs.
        for (int seed = 0; seed < 20; seed++) {
            DrawingDuplicationActivity.Charcoal charcoal = new DrawingDuplicationActivity.Charcoal(theirs, new Random(seed));
            assertEquals(2, charcoal.lines.size());                          // the freckle is gone
            assertEquals(4, charcoal.shading.size());                        // only the face is shaded
            assertTrue(charcoal.lines.get(0).size() < theirs.get(0).size());  // simplified
            for (List<PointF> line : charcoal.lines)
                for (PointF p : line) {
                    double nearest = Double.MAX_VALUE;
                    for (List<PointF> s : theirs)
                        for (PointF q : s) nearest = Math.min(nearest, Math.hypot(p.x - q.x, p.y - q.y));
                    assertTrue("drifted " + nearest, nearest < 0.08);
                }
        }
    }
}
