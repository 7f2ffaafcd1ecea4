/*
 * Immutable value for one recognition outcome: the heard alternatives, a success flag, the
 * recognizer error code and a message, all set once by the constructor and read through public
 * final fields.
 */
package com.calvolia.osmentalist.models;

/** One listen cycle's outcome from SimpleSpeechRecognizer. */
public class SpeechResult {
    /** The alternatives heard, best first; null or empty when nothing was heard. */
    public final String[] text;
    public final boolean success;
    /** A SpeechRecognizer.ERROR_* code, 0 on success. */
    public final int errorCode;
    public final String msg;

    public SpeechResult(String[] text, boolean success, int errorCode, String msg) {
        this.text = text;
        this.success = success;
        this.errorCode = errorCode;
        this.msg = msg;
    }
}
