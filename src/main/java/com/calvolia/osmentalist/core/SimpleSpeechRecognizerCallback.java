package com.calvolia.osmentalist.core;

import com.calvolia.osmentalist.models.SpeechResult;

/**
 * Callback interface for SimpleSpeechRecognizer.
 *
 * Receives the outcome of each listen cycle, on success or on failure.
 */
public interface SimpleSpeechRecognizerCallback {
    /**
     * Delivered after the mic has closed, so start() may be called from here.
     */
    void onSpeechResult(SpeechResult result);
}
