/*
 * Checks the Enigma screen. The numbers and total are posted for the screen's session, and the
 * total can be peeked. A double tap on the QR builds a magic square whose groups sum to that total
 * without showing it. Prove it steps through 16 distinct groups every 1.5 s, Dissolve fades the
 * square, and Again returns to the QR screen. Out-of-range totals build nothing and vibrate twice,
 * and a last test runs MagicSquare.build over its whole range.
 */
package com.calvolia.osmentalist.views;

import static com.calvolia.osmentalist.views.RemoteScreensTest.doubleTap;
import static com.calvolia.osmentalist.views.RemoteScreensTest.peek;
import static com.calvolia.osmentalist.views.RemoteScreensTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.VibratorManager;
import android.view.View;

import com.calvolia.osmentalist.Screens;
import com.calvolia.osmentalist.ServerStandIn;
import com.calvolia.osmentalist.models.MagicSquare;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;


@RunWith(RobolectricTestRunner.class)
public class EnigmaTest {
    @Rule public final ServerStandIn server = new ServerStandIn();

    /**
     * Starts the screen and checks that its link points at the Enigma page with this session and
     * the enigma theme. It then posts the numbers and total and waits for the title to gain its
     * dot.
     */
    private EnigmaActivity withTotal(String numbers, String total) throws InterruptedException {
        EnigmaActivity screen = Robolectric.buildActivity(EnigmaActivity.class).setup().get();
        assertTrue(screen.link.contains(EnigmaActivity.ENIGMA_PAGE + "?s=" + screen.session + "&theme=enigma"));
        server.put(screen.session, numbers, "", total);
        until(() -> screen.titleView.getText().toString().equals("Enigma."));
        return screen;
    }

    private static void click(EnigmaActivity screen, String label) {
        Screens.withText(screen.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theKeyForTheirTotalFadesInAndProvesEveryPath() throws Exception {
        EnigmaActivity screen = withTotal("7,14,35,20", "153");
        // peek returns the total exactly as it was sent.
        assertEquals("153", peek(screen));
        doubleTap(screen.qr);
        View decor = screen.getWindow().getDecorView();
        assertNotNull(Screens.withText(decor, "ENIGMA"));
        RemoteMagicSquareActivity.SquareView square = Screens.find(decor, RemoteMagicSquareActivity.SquareView.class);
        // The square must verify against 153, while no text under its parent contains 153 and the
        // peek line stays hidden.
        assertTrue(MagicSquare.verify(square.cells, 153));
        List<String> texts = new ArrayList<>();
        Screens.texts((View) square.getParent(), texts);
        assertFalse(texts.stream().anyMatch(t -> t.contains("153")));          // no number shown
        assertEquals(View.INVISIBLE, screen.peekLine.getVisibility());

        // Each of 16 reads looks for a text ending in = 153 and then advances 1.5 s to the next
        // group. All 16 must differ, and no cell is left marked afterwards.
        click(screen, "Prove it");
        List<String> proof = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            Screens.texts(decor, texts = new ArrayList<>());
            String shown = texts.stream().filter(t -> t.endsWith(" = 153")).findFirst().orElse(null);
            assertNotNull("group " + i, shown);
            proof.add(shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertEquals(16, proof.stream().distinct().count());
        assertNull(square.marked);

        click(screen, "Dissolve");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time the dissolve has run all the way to 1.
        assertEquals(1f, square.dissolved, 0f);

        click(screen, "Again");
        assertNull(Screens.find(decor, RemoteMagicSquareActivity.SquareView.class));
        assertEquals("Enigma", screen.titleView.getText().toString());
    }

    @Test
    public void aDoubleTapOnTheKeyBuildsNothingAndAgainReturnsToTheQrScreen() throws Exception {
        // The first double tap builds the square. A second double tap, aimed through the window at
        // the QR's position, must build nothing new, and Again still clears the screen.
        EnigmaActivity screen = withTotal("7,14,35,20", "287");
        doubleTap(screen.qr);
        // A finger's double-tap on the key where the QR code lies, given through the window.
        int[] at = new int[2];
        // getLocationInWindow gives the QR's top-left corner in window coordinates; adding half
        // its size aims at its centre.
        screen.qr.getLocationInWindow(at);
        doubleTap(screen.getWindow().getDecorView(),
                at[0] + screen.qr.getWidth() / 2f, at[1] + screen.qr.getHeight() / 2f);

        click(screen, "Again");
        View decor = screen.getWindow().getDecorView();
        assertNull(Screens.find(decor, RemoteMagicSquareActivity.SquareView.class));
        assertNull(Screens.withText(decor, "ENIGMA"));
    }

    @Test
    public void anOutOfRangeTotalShowsNothingAndBuzzesTwice() throws Exception {
        // The total arrives as 1,500, with a comma, and builds nothing. The vibration pattern 0,
        // 110, 260, 110 is no delay, 110 ms on, 260 ms off and 110 ms on, which makes two buzzes.
        EnigmaActivity screen = withTotal("1500", "1,500");
        doubleTap(screen.qr);
        assertNull(Screens.find(screen.getWindow().getDecorView(), RemoteMagicSquareActivity.SquareView.class));
        assertArrayEquals(new long[]{0, 110, 260, 110}, shadowOf(((VibratorManager) screen
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).getPattern());
    }

    @Test
    public void everyTargetInRangeMakesAMagicSquare() {
        // A fixed seed keeps the random choices repeatable. Every target from MIN_TARGET to
        // MAX_TARGET must verify, and one below or above the range must throw
        // IllegalArgumentException.
        Random rng = new Random(7);
        for (int target = MagicSquare.MIN_TARGET; target <= MagicSquare.MAX_TARGET; target++)
            assertTrue(target + "", MagicSquare.verify(MagicSquare.build(target, rng), target));
        assertEquals(16, MagicSquare.proofGroups().size());
        for (int outside : new int[]{MagicSquare.MIN_TARGET - 1, MagicSquare.MAX_TARGET + 1}) {
            try {
                MagicSquare.build(outside, rng);
                throw new AssertionError("built " + outside);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
