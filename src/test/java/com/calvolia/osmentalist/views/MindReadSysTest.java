/*
 * Runs the voice-driven reading screen on Robolectric's speech recognizer and media player. The
 * mic button starts listening, and heard phrases are decoded on a worker thread. Each turn plays a
 * suspense sound and a spoken reply, then listens again until the card image is revealed. Every
 * sound source prepared is recorded in played, so tests can assert which sounds ran and in what
 * order. Tests also cover the reset phrase, the back control, the waveform fade, three failed
 * listens, leaving mid-reading and the microphone permission request.
 */
package com.calvolia.osmentalist.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calvolia.osmentalist.R;
import com.calvolia.osmentalist.core.FakeWaveformView;
import static com.calvolia.osmentalist.Screens.find;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MindReadSysTest {
    /**
     * The provider set in setUp appends every prepared source here, in order.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MindReadSys> controller;
    private MindReadSys screen;

    @Before
    public void setUp() {
        // The placeholder sounds play for 400 ms each on Robolectric's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
        // Granted before setup so the mic listens at once; the permission test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MindReadSys.class).setup();
        screen = controller.get();
    }

    private DataSource sound(int rawId) {
        // Builds the android.resource URI for a raw id, so entries in played compare equal to it.
        return DataSource.toDataSource("android.resource://" + screen.getPackageName() + "/" + rawId);
    }

    // The turn is decoded on a worker thread that hands back to the main looper.
    private void settle() throws InterruptedException {
        // Fifty rounds of 10 ms real sleep plus 10 ms of looper time give the worker about half a
        // second.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Idles first so the screen has created its recognizer, then reports ready and delivers the
     * given alternatives as recognition results.
     */
    private void say(String... heard) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer mic = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        mic.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
        mic.triggerOnResults(results);
        settle();
    }

    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Suspense lasts a random 5 to 9 s: step the clock until the reply has played and the mic
    // listens again.
    private void untilListening() {
        // Steps in 100 ms slices until the latest recognizer has been asked to listen again.
        do shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() == null);
    }

    @Test
    public void aFullReadingEndsOnTheQueenOfHearts() throws InterruptedException {
        ImageButton mic = find(screen.getWindow().getDecorView(), ImageButton.class);
        mic.performClick();
        assertEquals(View.GONE, mic.getVisibility());

        say("tell me the name of it");              // hearts, group 712: "the card is red"
        untilListening();
        assertTrue(played.contains(sound(R.raw.suspense)));
        assertTrue(played.contains(sound(R.raw.mr_card_is_red)));

        say("that is correct");                      // right packet: "the card is hearts"
        untilListening();
        assertTrue(played.contains(sound(R.raw.mr_the_card_is_hearts)));

        say("good");                                  // key 2: queen
        // Three seconds of looper time let the reveal show the queen of hearts image, and its
        // sound is the last one played.
        wait(3);
        assertEquals(View.VISIBLE, screen.prestigeCard.getVisibility());
        assertEquals(R.drawable.heart_queen,
                shadowOf(screen.prestigeCard.getDrawable()).getCreatedFromResId());
        assertEquals(sound(R.raw.mr_queen_hearts), played.get(played.size() - 1));
    }

    @Test
    public void resetInAnyAlternativeBringsBackTheMicAndBackCloses() throws InterruptedException {
        ImageButton mic = find(screen.getWindow().getDecorView(), ImageButton.class);
        mic.performClick();
        // reset appears only in the second alternative, yet it still resets: the mic returns and
        // no sound plays.
        say("tell me what", "reset that");
        assertEquals(View.VISIBLE, mic.getVisibility());
        assertTrue(played.isEmpty());

        ImageView back = null;
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The back control is the first clickable ImageView child of the root layout that is not
        // the mic ImageButton.
        for (int i = 0; back == null; i++) {
            View v = ((ViewGroup) content.getChildAt(0)).getChildAt(i);
            if (v instanceof ImageView && !(v instanceof ImageButton) && v.hasOnClickListeners()) back = (ImageView) v;
        }
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theWaveformShowsWhenItStartsAgainWhileFadingOut() {
        FakeWaveformView waveform = find(screen.getWindow().getDecorView(), FakeWaveformView.class);
        // Restarting while the stop fade runs must bring alpha back to full within one second.
        waveform.start();
        waveform.stop();
        waveform.start();
        wait(1);
        assertEquals(1f, waveform.getAlpha(), 0f);
    }

    @Test
    public void theThirdFailedListenClosesTheScreen() throws InterruptedException {
        find(screen.getWindow().getDecorView(), ImageButton.class).performClick();
        // Each round idles first so a recognizer exists, then fails it. Only the third failure
        // closes the screen, after the insufficientsensordata sound has played.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())      // a timeout counts too
                    .triggerOnError(i == 0 ? SpeechRecognizer.ERROR_SPEECH_TIMEOUT : SpeechRecognizer.ERROR_NO_MATCH);
            wait(1);
            assertEquals(i == 2, screen.isFinishing());
        }
        assertTrue(played.contains(sound(R.raw.insufficientsensordata)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSystemBackMidReadingEndsIt() throws InterruptedException {
        // Back in the suspense (steps still to come), then on a new screen while the reply plays.
        ShadowChoreographer.setPaused(true);                // the hypno spins only as the clock moves
        // Two passes: back during the suspense sound, then back on a fresh screen once the reply
        // has started.
        for (int playing : new int[]{R.raw.suspense, R.raw.mr_card_is_red}) {
            if (playing != R.raw.suspense) {
                controller = Robolectric.buildActivity(MindReadSys.class).setup();
                screen = controller.get();
            }
            find(screen.getWindow().getDecorView(), ImageButton.class).performClick();
            say("tell me the name of it");
            while (!played.contains(sound(playing))) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SpeechRecognizer heard = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // The hypno is the content view's second child; its first child's rotation is sampled
            // before and after.
            ViewGroup hypno = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(1);

            // After back and destroy, twenty seconds of looper time must add no sound, start no
            // new recognizer and leave the rotation unchanged.
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
            controller.pause().stop().destroy();
            int sounds = played.size();
            float turned = hypno.getChildAt(0).getRotation();
            wait(20);
            assertEquals(sounds, played.size());                                      // no reply, no prompt
            assertSame(heard, ShadowSpeechRecognizer.getLatestSpeechRecognizer());    // no new listening
            assertEquals(turned, hypno.getChildAt(0).getRotation(), 0f);              // the hypno stands still
        }
    }

    @Test
    public void theMicAsksForTheMicrophoneAndListensOnceGranted() {
        // With the permission denied, tapping the mic requests RECORD_AUDIO and leaves the mic
        // visible. Granting it and replaying the result then starts listening and hides the mic.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ImageButton mic = find(screen.getWindow().getDecorView(), ImageButton.class);
        mic.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        assertEquals(View.VISIBLE, mic.getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mic.getVisibility());
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }
}
