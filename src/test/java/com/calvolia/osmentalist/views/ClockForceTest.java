/*
 * Drives the clock force screen, both by touch and through its Performance object directly, and
 * checks that a performance walks the jewel the chosen number of spots and back before landing on
 * the stored force card. The first test sets the number with the on-screen minus control and
 * places the jewel. It then drags the jewel forward and back, vanishes a card with a tap, and
 * finishes. The second test checks the step count and the landing spot for every number and every
 * entry. The third checks that only a completed performance advances the force-card index, which
 * persists through the application context across activities.
 */
package com.calvolia.osmentalist.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvolia.osmentalist.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClockForceTest {

    /**
     * Builds a single-pointer event at at[0], at[1] with down time 0 and the current uptime as its
     * event time. It dispatches the event through the view's normal touch path and then recycles
     * it, because MotionEvent.obtain draws from a shared pool.
     */
    private static void touch(View v, int action, float[] at) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * One down, one move straight to the target, and one up. The main looper is then idled so that
     * anything the view posts on release has run before the caller reads clock.path.
     */
    private static void drag(ClockForce.ClockView clock, float[] from, float[] to) {
        touch(clock, MotionEvent.ACTION_DOWN, from);
        touch(clock, MotionEvent.ACTION_MOVE, to);
        touch(clock, MotionEvent.ACTION_UP, to);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static ClockForce.ClockView clockOf(ClockForce screen) {
        return Screens.find(screen.getWindow().getDecorView(), ClockForce.ClockView.class);
    }

    @Test
    public void aPerformanceByTouchEndsOnTheForceCard() {
        // Stores 7s in force slot 0 before the activity starts, so setup reads it. The final
        // assert expects the stored code to come back upper-cased as 7S.
        ClockForce.setForceCard(RuntimeEnvironment.getApplication(), 0, "7s");
        ClockForce screen = Robolectric.buildActivity(ClockForce.class).setup().get();
        View decor = screen.getWindow().getDecorView();
        // Five presses of the minus control, then OK. The assert below expects the path number to
        // be 5 by then.
        for (int i = 0; i < 5; i++) Screens.withText(decor, "-").performClick();
        Screens.withText(decor, "OK").performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        ClockForce.ClockView clock = clockOf(screen);
        assertEquals(5, clock.path.number);
        int entry = clock.path.entry;
        // The jewel starts at the view's middle. Every drop target comes from clock.center(spot,
        // true).
        float[] jewel = {clock.getWidth() / 2f, clock.getHeight() / 2f};
        // Dropping three spots past the entry leaves the jewel unplaced, so path.jewel stays -1.
        drag(clock, jewel, clock.center((entry + 3) % 12, true));      // not the glowing spot
        assertEquals(-1, clock.path.jewel);
        drag(clock, jewel, clock.center(entry, true));

        // Each step first tries a drag one spot back, since (spot + 11) % 12 is spot - 1 modulo
        // 12. That drag must leave the jewel where it was. A drag one spot forward follows, so
        // after five steps the jewel sits at entry + 5.
        for (int step = 0; step < 5; step++) {
            int spot = clock.path.jewel;
            drag(clock, clock.center(spot, true), clock.center((spot + 11) % 12, true));  // wrong way
            assertEquals(spot, clock.path.jewel);
            drag(clock, clock.center(spot, true), clock.center((spot + 1) % 12, true));
        }
        // Five drags back retrace the count to the entry. For example, entry 10 went out to 3 and
        // now comes back through 2, 1, 0, 11, 10.
        for (int step = 0; step < 5; step++) {
            int spot = clock.path.jewel;
            drag(clock, clock.center(spot, true), clock.center((spot + 11) % 12, true));
        }
        assertEquals(entry, clock.path.jewel);

        // A plain tap, with no move, at center(other, false) four spots ahead marks that card as
        // vanished.
        int other = (entry + 4) % 12;
        touch(clock, MotionEvent.ACTION_DOWN, clock.center(other, false));
        touch(clock, MotionEvent.ACTION_UP, clock.center(other, false));
        assertTrue(clock.vanished[other]);

        // Six more forward drags complete the entry, out, back and six shape that the second test
        // counts as 1 + 2n + 6 steps.
        for (int step = 0; step < 6; step++) {
            int spot = clock.path.jewel;
            drag(clock, clock.center(spot, true), clock.center((spot + 1) % 12, true));
        }
        assertEquals(ClockForce.Performance.Phase.DONE, clock.path.phase);
        // The card under the final jewel is the force card, and finishing moves the next index
        // from 0 to 1.
        assertEquals("7S", clock.cards[clock.path.jewel].code);
        assertEquals(1, ClockForce.getNextIndex(screen));
    }

    @Test
    public void everyNumberAndEveryEntryEndsOnTheForceSpot() {
        // Runs Performance without the view. For every number in range and all 12 entries, each
        // step first drops five spots away from expected, which must be refused, and then on
        // expected, which must be accepted.
        for (int n = ClockForce.MIN_NUMBER; n <= ClockForce.MAX_NUMBER; n++) {
            for (int entry = 0; entry < 12; entry++) {
                ClockForce.Performance p = new ClockForce.Performance(n, entry);
                int steps = 0;
                while (p.phase != ClockForce.Performance.Phase.DONE) {
                    assertFalse(p.drop((p.expected() + 5) % 12));
                    assertTrue(p.drop(p.expected()));
                    steps++;
                }
                // One entry drop, n steps out, n back and six more. For n = 5 that is 17 steps,
                // ending six spots past the entry; entry 9, for example, gives force spot 3.
                assertEquals(1 + 2 * n + 6, steps);
                assertEquals(p.forceSpot(), p.jewel);
                assertEquals((entry + 6) % 12, p.forceSpot());
            }
        }
    }

    @Test
    public void onlyAFinishedPerformanceMovesToTheNextForceCard() {
        // An activity that is set up and OK'd but destroyed without finishing must leave the index
        // at 0.
        ActivityController<ClockForce> unfinished = Robolectric.buildActivity(ClockForce.class).setup();
        Screens.withText(unfinished.get().getWindow().getDecorView(), "OK").performClick();
        unfinished.pause().stop().destroy();
        assertEquals(0, ClockForce.getNextIndex(RuntimeEnvironment.getApplication()));

        // Three advances starting from 0 land back on 0, so the index wraps around the force-card
        // list.
        ClockForce.advance(RuntimeEnvironment.getApplication());
        ClockForce.advance(RuntimeEnvironment.getApplication());
        ClockForce.advance(RuntimeEnvironment.getApplication());
        assertEquals(0, ClockForce.getNextIndex(RuntimeEnvironment.getApplication()));
    }
}
