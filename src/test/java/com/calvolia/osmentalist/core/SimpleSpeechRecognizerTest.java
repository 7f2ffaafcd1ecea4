/*
 * Checks SimpleSpeechRecognizer's timing against Robolectric's ShadowSpeechRecognizer, with
 * results collected through setCallback. Time moves only when idleFor advances the main looper, so
 * each check lands just before or after a timeout. The tests cover a recognizer that never becomes
 * ready, which is rebuilt and then reports ERROR_NO_MATCH; silence after ready, which times out,
 * while a result cancels that timer; and a new start from inside the result callback, which keeps
 * the recognizer active.
 */
package com.calvolia.osmentalist.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.calvolia.osmentalist.models.SpeechResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleSpeechRecognizerTest {
    private final List<SpeechResult> results = new ArrayList<>();
    private final SimpleSpeechRecognizer ssr = new SimpleSpeechRecognizer(RuntimeEnvironment.getApplication());

    /**
     * Advances the main looper's clock by ms and runs every task due in that time.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aMicThatNeverGetsReadyIsRebuiltTwiceThenReportsNoMatch() {
        ssr.setCallback(results::add);
        ssr.start();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // After 1.6 s without ready, the latest recognizer differs from the first and the session
        // is still active.
        idleFor(1600);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(ssr.isActive());
        idleFor(1600);
        assertTrue(results.isEmpty());
        // At 4.8 s, three periods of 1.6 s, exactly one failure with ERROR_NO_MATCH arrives and
        // the session is no longer active.
        idleFor(1600);
        assertEquals(1, results.size());
        assertFalse(results.get(0).success);
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, results.get(0).errorCode);
        assertFalse(ssr.isActive());
    }

    @Test
    public void silenceAfterReadyTimesOutAndAResultStopsTheTimer() {
        ssr.setCallback(results::add);
        ssr.setSilenceTimeout(3000);
        ssr.start();
        ShadowSpeechRecognizer mic = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        mic.triggerOnReadyForSpeech(new Bundle());
        // The timer counts from ready: nothing at 2.9 s, and the timeout result by 3.1 s, with
        // null text.
        idleFor(2900);
        assertTrue(results.isEmpty());
        idleFor(200);
        assertEquals("Silence timeout", results.get(0).msg);
        assertNull(results.get(0).text);

        ssr.start();
        mic = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        mic.triggerOnReadyForSpeech(new Bundle());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("yes")));
        mic.triggerOnResults(heard);
        // 5 s is well past the 3 s timeout, so a timeout still pending would add a third result;
        // exactly two shows the result cancelled it.
        idleFor(5000);
        assertEquals(2, results.size());
        assertTrue(results.get(1).success);
        assertFalse(ssr.isActive());
    }

    @Test
    public void listeningAgainFromTheResultKeepsTheNewSession() {
        // The callback starts listening again from inside the first result, before that result's
        // handling has finished.
        ssr.setCallback(result -> { results.add(result); if (results.size() == 1) ssr.start(); });
        ssr.start();
        ShadowSpeechRecognizer mic = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        mic.triggerOnReadyForSpeech(new Bundle());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("yes")));
        mic.triggerOnResults(heard);
        idleFor(100);
        assertTrue(ssr.isActive());
        assertFalse(mic.isDestroyed());                     // the mic listening now stays open
    }
}
