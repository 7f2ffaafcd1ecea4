package com.calvolia.osmentalist.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/** Speaks found secrets, ONLY through headphones: with no headphones connected it stays silent.
 *  The last finding can be re-spoken, and a persistent mute silences it; a short buzz cue
 *  confirms each mute toggle. */
public class SecretSpeaker {
    static private final String TAG = "GCSDEBUG";
    static private final String PREFS = "SecretSpeaker";
    static private final String KEY_MUTED = "muted";

    private final Context ctx;
    private final AudioManager audio;
    private TextToSpeech tts;
    private boolean ready = false;
    private String pending;   // spoken as soon as the engine reports ready
    private String last;      // the last spoken finding - what REPEAT re-speaks

    public SecretSpeaker(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        audio = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(this.ctx, status -> {
            // tts is null after shutdown(), so an init result that arrives later configures
            // nothing.
            if (status == TextToSpeech.SUCCESS && tts != null) {
                tts.setLanguage(Locale.US);
                tts.setSpeechRate(0.9f);
                tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                ready = true;
                // Only the latest queued finding survives, because each speak() before ready
                // overwrites pending.
                if (pending != null) {
                    String p = pending;
                    pending = null;
                    // Goes back through speak(), so mute and headphones are checked again at the
                    // moment it is actually spoken.
                    speak(p);
                }
            } else
                Log.w(TAG, "SecretSpeaker: text-to-speech not available");
        });
    }

    public boolean isMuted() {
        SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_MUTED, false);
    }

    /** Toggles the mute; returns the new state (true = muted now). Always buzzes the state:
     *  one short buzz = "speaking again", two short = "muted". */
    public boolean toggleMute() {
        // The state lives in shared preferences, so it persists across instances and restarts.
        boolean nowMuted = !isMuted();
        SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        pref.edit().putBoolean(KEY_MUTED, nowMuted).apply();
        // Muting also cuts off speech already in progress.
        if (nowMuted && tts != null)
            tts.stop();
        buzz(nowMuted ? 2 : 1);
        Log.d(TAG, "SecretSpeaker: " + (nowMuted ? "muted" : "speech on"));
        return nowMuted;
    }

    /** Speaks the finding when headphones are connected and not muted; returns if it spoke. */
    public boolean speak(String text) {
        if (text == null || text.isEmpty())
            return false;
        // Recorded before the mute and headphone checks, so repeat() can speak it after unmuting
        // or connecting earbuds.
        last = text;
        if (isMuted())
            return false;
        if (!headphonesConnected()) {
            Log.d(TAG, "SecretSpeaker: no earbuds - staying silent");
            return false;
        }
        if (!ready) {
            pending = text;
            // Returns true even though nothing is heard yet. If the engine never reports SUCCESS,
            // the text is never spoken.
            return true;   // queued - spoken once the engine is up
        }
        // QUEUE_FLUSH drops whatever is still being spoken in favour of the new finding.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "secret");
        return true;
    }

    /** Re-speaks the last finding (honors mute + the headphones gate). */
    public boolean repeat() {
        return last != null && speak(last);
    }

    /** Names each character ("Adler. A, D, L, E, R.") so a name can be checked by ear. */
    static public String spelled(String name) {
        // name must not be null. An empty name gives ". .".
        StringBuilder sb = new StringBuilder(name).append(". ");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c))
                sb.append(Character.toUpperCase(c)).append(", ");
        }
        // Removes the trailing ", " left after the last character.
        if (sb.length() >= 2 && sb.charAt(sb.length() - 2) == ',')
            sb.setLength(sb.length() - 2);
        return sb.append('.').toString();
    }

    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        ready = false;
    }

    /** Any headset-class output device connected (wired, Bluetooth, USB headset, hearing aid or BLE). */
    public boolean headphonesConnected() {
        if (audio == null)
            return false;
        // Any single matching output device is enough, even if audio is currently routed
        // elsewhere.
        for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || t == AudioDeviceInfo.TYPE_USB_HEADSET)
                return true;
            // These device types exist only from the API level in each check, so they are compared
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && t == AudioDeviceInfo.TYPE_HEARING_AID)
                return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (t == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || t == AudioDeviceInfo.TYPE_BLE_SPEAKER))
                return true;
        }
        return false;
    }

    /** cue 1 = short buzz (speaking again), 2 = double buzz (muted) */
    private void buzz(int cue) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator())
            return;
        // cue 1 is a 60 ms buzz. Any other cue is two 60 ms buzzes 120 ms apart.
        long[] pattern = cue == 1 ? new long[]{0, 60} : new long[]{0, 60, 120, 60};
        try {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } catch (SecurityException e) {
            Log.w(TAG, "SecretSpeaker: add the VIBRATE permission to the manifest for mute cues");
        }
    }
}
