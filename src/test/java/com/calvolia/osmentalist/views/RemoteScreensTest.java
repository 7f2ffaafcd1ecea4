/*
 * Robolectric tests for the remote screens: the book test, the invisible deck and the calculator.
 * Each test builds a screen and readies the shadow voice. It then puts an answer on the server
 * rule under the screen's session and polls until the screen's title gains a trailing period.
 * After that it checks the peek line, the spoken text and the buzz pattern. The last two tests
 * pause and stop the screen so that EffectWatchService takes over the watch, then bring the screen
 * back. They check that the voice and the buzz are given only once across that hand-over.
 */
package com.calvolia.osmentalist.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.calvolia.osmentalist.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest {
    /**
     * The application all the system services and the SecretOutputs settings are read from;
     * settings written here persist for the rest of the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * put(session, word, title, key) publishes an answer that the screen or the service picks up
     * by its session.
     */
    @Rule public final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        // Earbuds in: SecretSpeaker speaks only through a headset.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
    }

    /**
     * Each pass sleeps 10 ms of real time, so the server thread can answer, and then advances the
     * main looper by 50 ms of fake time, so posted callbacks run. After 1000 passes (about 10 s)
     * it stops, and the final assert fails the test with the condition still false.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    static void touch(View v, int action) {
        // Uses the current uptime for both down time and event time, at the centre of the view.
        touch(v, action, SystemClock.uptimeMillis());
    }

    static void touch(View v, int action, long at) {
        touch(v, action, at, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    static void touch(View v, int action, long at, float x, float y) {
        // Meta state is 0; the event is recycled right after dispatch, so no handler may keep a
        // reference to it.
        MotionEvent e = MotionEvent.obtain(at, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The peek line while a finger holds the QR code; hidden again once it lifts. */
    static String peek(ThoughtWireActivity screen) {
        // No looper idling happens between the press and the checks, so the screen must show the
        // line inside the dispatch itself.
        touch(screen.qr, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, screen.peekLine.getVisibility());
        String shown = screen.peekLine.getText().toString();
        touch(screen.qr, MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, screen.peekLine.getVisibility());
        return shown;
    }

    static void doubleTap(View v) {
        doubleTap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** A double-tap given to v at (x, y) in its own coordinates. */
    static void doubleTap(View v, float x, float y) {
        // The second press comes 100 ms after the first lift, inside the platform double-tap
        // timeout, so a GestureDetector counts it as a double tap. The idle afterwards runs
        // anything the detector posted.
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, x, y);
        touch(v, MotionEvent.ACTION_UP, t + 50, x, y);
        touch(v, MotionEvent.ACTION_DOWN, t + 150, x, y);
        touch(v, MotionEvent.ACTION_UP, t + 200, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowTextToSpeech readyVoice() {
        // Takes the most recently created TextToSpeech, so it must be called right after the
        // screen or service that makes one. onInit is fired by hand because the shadow never
        // reports readiness on its own.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private long[] lastBuzz() {
        Vibrator v = ((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        // Gives null when nothing has buzzed since the last ShadowVibrator.reset; the hand-over
        // tests rely on this to prove silence.
        return shadowOf(v).getPattern();
    }

    private <T extends ThoughtWireActivity> T arrive(Class<T> type, String word, String title, String key)
            throws InterruptedException {
        T screen = Robolectric.buildActivity(type).setup().get();
        assertEquals(screen.screenTitle(), screen.titleView.getText().toString());
        assertNotNull(screen.qr.getDrawable());
        server.put(screen.session, word, title, key);
        until(() -> screen.titleView.getText().toString().equals(screen.screenTitle() + "."));
        return screen;
    }

    @Test
    public void bookTestGivesTheWordAndBook() throws Exception {
        // Switches buzzing on for the book screen so that lastBuzz has a pattern to compare.
        SecretOutputs.setOn(app, "book", SecretOutputs.VIBRATE, true);
        RemoteBookTestActivity screen = Robolectric.buildActivity(RemoteBookTestActivity.class).setup().get();
        ShadowTextToSpeech voice = readyVoice();
        // The link carries the session as its s query parameter, so the page can post to the same
        // session the screen watches.
        assertTrue(screen.link.startsWith(server.url() + RemoteBookTestActivity.BOOK_PAGE + "?s=" + screen.session));
        server.put(screen.session, "garden", "Dracula", "3");
        // The trailing period is the sign that the answer has arrived.
        until(() -> screen.titleView.getText().toString().equals("Book Test."));

        assertEquals("garden  -  Dracula", peek(screen));
        // The spoken form is title, word, then the word spelled letter by letter: garden gives "G,
        // A, R, D, E, N".
        assertEquals("Dracula. garden. G, A, R, D, E, N.", voice.getLastSpokenText());
        assertArrayEquals(SecretOutputs.bookPattern("Dracula", "garden"), lastBuzz());

        screen.titleView.performLongClick();                       // muted: a repeat stays silent
        // Cleared so that a null afterwards proves the double tap spoke nothing while muted.
        voice.clearLastSpokenText();
        doubleTap(screen.qr);
        assertEquals(null, voice.getLastSpokenText());
        // The second long click unmutes again.
        screen.titleView.performLongClick();

        // Clear drops the answer, and the title loses its period.
        com.calvolia.osmentalist.Screens.withText(screen.getWindow().getDecorView(), "Clear").performClick();
        assertEquals("Book Test", screen.titleView.getText().toString());
    }

    @Test
    public void invisibleDeckGivesTheCardAndADoubleTapRepeatsIt() throws Exception {
        SecretOutputs.setOn(app, "deck", SecretOutputs.VIBRATE, true);
        InvisibleDeckActivity screen = Robolectric.buildActivity(InvisibleDeckActivity.class).setup().get();
        ShadowTextToSpeech voice = readyVoice();
        // Cards carry no title; the key QH alone chooses the buzz pattern.
        server.put(screen.session, "Queen of Hearts", "", "QH");
        until(() -> screen.titleView.getText().toString().equals("Invisible Deck."));

        assertEquals("Queen of Hearts", peek(screen));
        assertArrayEquals(SecretOutputs.cardPattern("QH"), lastBuzz());
        doubleTap(screen.qr);
        // One entry comes from the arrival and one from the double-tap repeat.
        assertEquals(List.of("Queen of Hearts", "Queen of Hearts"), voice.getSpokenTextList());
    }

    @Test
    public void calculatorRevealsTheBirthdayOnceItIsComplete() throws Exception {
        SecretOutputs.setOn(app, "calc", SecretOutputs.VIBRATE, true);
        RemoteCalculatorActivity screen = Robolectric.buildActivity(RemoteCalculatorActivity.class).setup().get();
        ShadowTextToSpeech voice = readyVoice();
        // A single number is not a complete birthday: it is shown on the peek line but not spoken.
        server.put(screen.session, "7", "", "7");
        until(() -> screen.titleView.getText().toString().equals("Calculator."));
        assertEquals("7", peek(screen));
        assertEquals(null, voice.getLastSpokenText());

        // Month 7 and day 14 complete the birthday, so it is spoken once; the total 21 is only
        // shown.
        server.put(screen.session, "7,14", "", "21");
        until(() -> "July 14th.".equals(voice.getLastSpokenText()));
        assertEquals("July 14  =  21", peek(screen));
        // July: one long, two short; 14: two long, four short.
        assertArrayEquals(new long[]{0, 500, 260, 110, 260, 110, 1000, 500, 260, 500, 260, 110, 260, 110,
                260, 110, 260, 110}, lastBuzz());
    }

    /** Home pressed: the screen hands the watch to the service, which Android starts. */
    private ServiceController<EffectWatchService> leave(ActivityController<?> screen) {
        // Pausing and stopping stands for the Home press. The screen must start the service here,
        // or getNextStartedService has nothing to return.
        screen.pause().stop();
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(EffectWatchService.class.getName(), watch.getComponent().getClassName());
        // Robolectric does not run started services itself, so the test creates the service from
        // the same intent and delivers one start command (flags 0, startId 1).
        return Robolectric.buildService(EffectWatchService.class, watch).create().startCommand(0, 1);
    }

    /** Back in front: the screen stops the watcher, which Android then destroys. */
    private static void comeBack(ActivityController<?> screen, ServiceController<EffectWatchService> watcher) {
        // restart runs onRestart, onStart and onResume. The watcher is destroyed by hand because
        // Robolectric does not tear down a stopped service.
        screen.restart();
        watcher.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingHandsTheWatchToTheServiceWhichDeliversOnce() throws Exception {
        SecretOutputs.setOn(app, "book", SecretOutputs.VIBRATE, true);
        ActivityController<RemoteBookTestActivity> controller =
                Robolectric.buildActivity(RemoteBookTestActivity.class).setup();
        RemoteBookTestActivity screen = controller.get();
        ShadowTextToSpeech screenVoice = readyVoice();
        ServiceController<EffectWatchService> watcher = leave(controller);
        // The service created its own TextToSpeech after the screen did, so this picks the
        // service's voice, while screenVoice stays the screen's.
        ShadowTextToSpeech voice = readyVoice();
        server.put(screen.session, "island", "Treasure Island", "2");
        // Both the speech and the buzz are awaited, since they may land on different looper turns.
        until(() -> voice.getLastSpokenText() != null && lastBuzz() != null);
        assertEquals("Treasure Island. island. I, S, L, A, N, D.", voice.getLastSpokenText());
        assertArrayEquals(SecretOutputs.bookPattern("Treasure Island", "island"), lastBuzz());
        // Clears the recorded pattern so that assertNull below shows the returning screen buzzed
        // nothing.
        ShadowVibrator.reset();

        comeBack(controller, watcher);
        // The returning screen shows the answer the service already delivered but speaks and
        // buzzes nothing again.
        assertEquals("Book Test.", screen.titleView.getText().toString());
        assertEquals("island  -  Treasure Island", peek(screen));
        assertEquals(List.of(), screenVoice.getSpokenTextList());
        assertNull(lastBuzz());
    }

    @Test
    public void calculatorGivesTheBirthdayOnceAcrossTheHandOver() throws Exception {
        SecretOutputs.setOn(app, "calc", SecretOutputs.VIBRATE, true);
        ActivityController<RemoteCalculatorActivity> controller =
                Robolectric.buildActivity(RemoteCalculatorActivity.class).setup();
        RemoteCalculatorActivity screen = controller.get();
        ShadowTextToSpeech screenVoice = readyVoice();
        // Only the month so far, so nothing is spoken before leaving.
        server.put(screen.session, "11", "", "11");
        until(() -> screen.titleView.getText().toString().equals("Calculator."));

        ServiceController<EffectWatchService> watcher = leave(controller);
        ShadowTextToSpeech voice = readyVoice();
        // The day completes the birthday while the service watches, so the service speaks it.
        server.put(screen.session, "11,23", "", "34");
        until(() -> voice.getLastSpokenText() != null && lastBuzz() != null);
        assertEquals(List.of("November 23rd."), voice.getSpokenTextList());
        ShadowVibrator.reset();

        comeBack(controller, watcher);
        assertEquals("November 23  =  34", peek(screen));
        // A third number changes the total only. The screen updates its peek line but stays
        // silent, because this birthday was already given.
        server.put(screen.session, "11,23,6", "", "40");
        until(() -> "November 23  =  40".equals(screen.peekLine.getText().toString()));
        assertEquals(List.of(), screenVoice.getSpokenTextList());
        assertNull(lastBuzz());
    }
}
