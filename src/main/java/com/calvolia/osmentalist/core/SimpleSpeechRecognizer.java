package com.calvolia.osmentalist.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.calvolia.osmentalist.models.SpeechResult;

import java.util.ArrayList;
import java.util.Locale;

/**
 * SimpleSpeechRecognizer
 *
 * One-shot model: after a result is delivered, the mic closes completely.
 * The caller decides when to listen again.
 *
 * WHAT THIS CLASS OWNS:
 *   - SpeechRecognizer create / start / stop / destroy
 *   - 1500ms activation watchdog (retries when onReadyForSpeech never arrives)
 *   - Silence timeout (configurable, default 8000ms)
 *   - Zombie state recovery (stop/cancel then rebuild)
 *   - Diagnostics: "✅ onReadyForSpeech — mic is hot"
 *
 * LIFECYCLE:
 *   1. Construct
 *   2. setCallback()
 *   3. setSilenceTimeout()
 *   4. prewarm()          ← build the recognizer ahead of the listen window
 *   5. start()            ← call when you want to hear something
 *   6. On callback        ← mic is CLOSED
 *   7. release()          ← full teardown
 */
public class SimpleSpeechRecognizer {

    private static final String TAG = "SSR";

    // How long to wait for onReadyForSpeech before declaring the mic stuck.
    private static final long READY_TIMEOUT_MS = 1500L;

    // Maximum retries on stuck-mic before delivering an error.
    private static final int  MAX_ACTIVATION_RETRIES = 2;

    // ── Internal state ────────────────────────────────────────────────────────

    private final Context        context;
    /**
     * SpeechRecognizer must be driven from the main thread, so the timers and the recycle step are
     * posted here.
     */
    private final Handler        mainHandler  = new Handler(Looper.getMainLooper());

    private SpeechRecognizer               speechRecognizer;
    private SimpleSpeechRecognizerCallback callback;
    /**
     * Applied in onReadyForSpeech; zero or a negative value makes the timeout run on the next loop
     * pass.
     */
    private int                            silenceTimeoutMs = 8000;

    // TRUE from start() until a result, an error, a timeout or a stop.
    private boolean recognizerActive = false;

    // Set once a result has been delivered; suppresses the silence timeout.
    private boolean hasDeliveredText = false;

    // Zombie recovery tracking
    private boolean micIsHot              = false;
    /**
     * Counts consecutive stuck starts; reset when the mic goes hot or after the failure is
     * delivered.
     */
    private int     activationRetries     = 0;

    private Runnable onReadyCallback;

    // Pending runnables — tracked so they can be cancelled cleanly.
    private Runnable activationWatchdog;   // 1500ms — fires if onReadyForSpeech never arrives
    private Runnable silenceTimeoutRunnable;



    // ── Constructor ───────────────────────────────────────────────────────────

    public SimpleSpeechRecognizer(Context context) {
        this.context = context;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void setCallback(SimpleSpeechRecognizerCallback callback) {
        this.callback = callback;
    }

    public void setOnReadyForSpeech(Runnable runnable) {
        this.onReadyCallback = runnable;
    }

    public void setSilenceTimeout(int ms) {
        this.silenceTimeoutMs = ms;
    }

    /**
     * Pre-build the recognizer and warm the OS binding.
     * Call this before you intend to call start().
     * Safe to call multiple times — destroys old instance first.
     */
    public void prewarm() {
        log("prewarm()");
        destroyRecognizer();
        buildRecognizer();
        // Don't start listening yet — caller controls when the window opens.
    }

    /**
     * Open the mic. Fires callback when the result is ready.
     * Mic is CLOSED after this fires.
     *
     * Safe to call after prewarm() or cold (will build on the fly).
     */
    public void start() {
        // Blocks a second startListening on the same session; the watchdog clears this flag before
        // calling start() to retry.
        if (recognizerActive) {
            log("start() ignored — already active");
            return;
        }
        if (speechRecognizer == null) {
            log("start() — recognizer null, building now");
            buildRecognizer();
        }

        hasDeliveredText = false;
        micIsHot         = false;
        recognizerActive = true;

        speechRecognizer.startListening(buildIntent());
        log("startListening() called");

        // Activation watchdog: if onReadyForSpeech doesn't fire in 1500ms,
        // rebuild and retry.
        activationWatchdog = () -> {
            // The count is raised before the check, so a limit of 2 allows three attempts and the
            // error arrives about 4500ms after the first start.
            if (!micIsHot && recognizerActive) {
                activationRetries++;
                log("⚠️ Activation watchdog fired (retry " + activationRetries + ")");
                if (activationRetries <= MAX_ACTIVATION_RETRIES) {
                    recognizerActive = false;
                    destroyRecognizer();
                    buildRecognizer();
                    start();
                } else {
                    log("❌ Max activation retries exceeded — delivering error");
                    activationRetries = 0;
                    recognizerActive  = false;
                    destroyRecognizer();
                    // Rebuilt even on failure, so the next start() finds a recognizer ready.
                    buildRecognizer();
                    if (callback != null) {
                        callback.onSpeechResult(new SpeechResult(
                                null, false,
                                SpeechRecognizer.ERROR_NO_MATCH,
                                "Mic activation failed after retries"));
                    }
                }
            }
        };
        mainHandler.postDelayed(activationWatchdog, READY_TIMEOUT_MS);
    }

    /**
     * Force-stop the mic.
     * Cancels all pending timers. Does NOT destroy the recognizer.
     * Safe to call at any time including from callbacks.
     */
    public void stop() {
        stopInternal(false);
    }

    /**
     * Full teardown.
     * Stops everything and destroys the SpeechRecognizer instance.
     */
    public void release() {
        log("release()");
        stopInternal(true);
        destroyRecognizer();
    }

    public boolean isActive()            { return recognizerActive; }
    public boolean isMicHot()            { return micIsHot; }
    public boolean hasDeliveredText()    { return hasDeliveredText; }

    // ── Core internals ────────────────────────────────────────────────────────

    /**
     * The single RecognitionListener attached to this recognizer instance.
     * Condition: recognizerActive = true → process. That's the only gate.
     */
    private final RecognitionListener listener = new RecognitionListener() {

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Late events from a stopped session are dropped; onError and onResults use the same
            // gate.
            if (!recognizerActive) return;

            micIsHot          = true;
            activationRetries = 0;

            cancelWatchdog();
            log("✅ onReadyForSpeech — mic is hot");

            // Schedule silence timeout: if no speech arrives within silenceTimeoutMs,
            // stop and deliver an error result.
            silenceTimeoutRunnable = () -> {
                // State is checked again when the timer fires, since a result or a stop may land
                // between posting and running.
                if (!hasDeliveredText && recognizerActive) {
                    log("🔇 Silence timeout fired");
                    stopInternal(false);
                    if (callback != null) {
                        callback.onSpeechResult(new SpeechResult(
                                null, false,
                                SpeechRecognizer.ERROR_NO_MATCH,
                                "Silence timeout"));
                    }
                }
            };
            mainHandler.postDelayed(silenceTimeoutRunnable, silenceTimeoutMs);

            // Posted rather than run inline, so caller code runs after this listener method has
            // returned.
            if (onReadyCallback != null) mainHandler.post(onReadyCallback);
        }

        @Override
        public void onBeginningOfSpeech() {
            log("onBeginningOfSpeech");
            // Once speech begins there is no timeout of ours; the recognizer's own end-of-speech
            // decides.
            cancelSilenceTimer();
        }

        @Override
        public void onRmsChanged(float rmsdB) {}

        @Override
        public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {
            log("onEndOfSpeech");
        }

        @Override
        public void onError(int error) {
            if (!recognizerActive) return;
            log("onError: " + error);
            // Stopped before the callback, so recognizerActive is false and the callee can call
            // start() again.
            stopInternal(false);
            hasDeliveredText = false;

            if (callback != null) {
                callback.onSpeechResult(new SpeechResult(
                        null, false, error,
                        "SpeechRecognizer error " + error));
            }
        }

        @Override
        public void onResults(Bundle results) {
            if (!recognizerActive) return;

            // Close the mic FIRST, before delivering to callback.
            stopInternal(false);

            // A missing list becomes an empty array; success is then false while the error code
            // stays 0.
            ArrayList<String> matches = results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
            String[] heard = matches != null
                    ? matches.toArray(new String[0]) : new String[0];

            hasDeliveredText = true;
            log("onResults: " + (heard.length > 0 ? heard[0] : "(empty)"));

            // Recycle the recognizer instance after each result.
            mainHandler.post(() -> {
                // Posted so destroy() is not called from inside this listener method; it runs
                // after the callback below has returned. A callback that started listening again
                // keeps this recognizer for its new session.
                if (recognizerActive) return;
                destroyRecognizer();
                buildRecognizer();
            });

            if (callback != null) {
                callback.onSpeechResult(new SpeechResult(
                        heard, heard.length > 0,
                        0,
                        "SpeechRecognizer success"));
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {}

        @Override
        public void onEvent(int eventType, Bundle params) {}
    };

    private void buildRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        speechRecognizer.setRecognitionListener(listener);
        log("buildRecognizer() — service bound");
    }

    private void destroyRecognizer() {
        if (speechRecognizer != null) {
            // Each call has its own try, so a failing cancel() still lets destroy() run and the
            // field is always nulled.
            try { speechRecognizer.cancel();  } catch (Exception ignored) {}
            try { speechRecognizer.destroy(); } catch (Exception ignored) {}
            speechRecognizer = null;
        }
    }

    /**
     * One-shot intent with 1500ms silence thresholds.
     */
    private Intent buildIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra("android.speech.extra.DICTATION_MODE", true);

        // Both silence thresholds are 1500ms and are passed as long values.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",          1500L);

        return intent;
    }

    private void stopInternal(boolean releasing) {
        // Timers are cleared before the active check, so even a stop that does nothing else
        // removes pending runnables.
        cancelWatchdog();
        cancelSilenceTimer();

        // release passes true to force stopListening and cancel even when no session is active.
        if (!recognizerActive && !releasing) return;
        recognizerActive = false;
        micIsHot         = false;

        if (speechRecognizer != null) {
            try { speechRecognizer.stopListening(); } catch (Exception ignored) {}
            try { speechRecognizer.cancel(); }        catch (Exception ignored) {}
        }
        log("stopInternal(destroying=" + releasing + ")");
    }

    private void cancelWatchdog() {
        if (activationWatchdog != null) {
            // removeCallbacks needs the same Runnable instance, which is why both timers are kept
            // in fields.
            mainHandler.removeCallbacks(activationWatchdog);
            activationWatchdog = null;
        }
    }

    private void cancelSilenceTimer() {
        if (silenceTimeoutRunnable != null) {
            mainHandler.removeCallbacks(silenceTimeoutRunnable);
            silenceTimeoutRunnable = null;
        }
    }

    private void log(String msg) {
        Log.i(TAG, msg);
    }
}
