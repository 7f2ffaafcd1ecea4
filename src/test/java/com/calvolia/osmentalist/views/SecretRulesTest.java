/*
 * Tests the rules behind the secret outputs without any screen. CalcSecret reads the entered
 * numbers by mode and position, SecretOutputs turns books, cards and counts into vibration
 * patterns, and SecretSpeaker speaks only with a headset, unmuted and with a ready voice.
 * CalcSecret settings are stored on the app and persist within a test, so each assert depends on
 * the setMode and position calls made above it.
 */
package com.calvolia.osmentalist.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecretRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void calcSecretReadsEachModeAtItsPositions() {
        // The default mode reads the month at position 1 and the day at position 2; spaces after
        // commas are tolerated.
        assertEquals("May 23", CalcSecret.display(app, "5, 23"));
        // The total is trimmed and joined after two spaces, an equals sign and two more spaces.
        assertEquals("May 23  =  1,403", CalcSecret.display(app, "5,23", " 1,403 "));
        assertEquals("13, 5", CalcSecret.display(app, "13,5"));              // no 13th month
        assertNull(CalcSecret.complete(app, "13,5"));
        assertEquals("Total, 1,403.", CalcSecret.spokenRepeat(app, "", "1,403"));

        CalcSecret.setMode(app, CalcSecret.MODE_NUMBER);
        CalcSecret.setNumberPos(app, 9);                                      // clamped to 4
        assertEquals(CalcSecret.MAX_POS, CalcSecret.getNumberPos(app));
        // Empty entries between commas are dropped, so "1,,2,3" is three numbers.
        assertEquals("1, 2, 3", CalcSecret.display(app, "1,,2,3"));          // no 4th: all of them
        assertNull(CalcSecret.complete(app, "1,2,3"));
        // Completes only once a number sits at the chosen position, 4 here.
        assertEquals("4.", CalcSecret.complete(app, "1,2,3,4"));

        CalcSecret.setMode(app, CalcSecret.MODE_TOTAL);
        assertEquals("21", CalcSecret.display(app, "7,14", "21"));
        // In total mode the numbers alone never give a spoken result.
        assertNull(CalcSecret.complete(app, "7,14"));

        CalcSecret.setMode(app, CalcSecret.MODE_BIRTHDAY);
        CalcSecret.setMonthPos(app, 0);                                       // clamped to 1
        CalcSecret.setDayPos(app, 3);
        // Month from position 1 and day from position 3, so the 99 between them is ignored.
        // Ordinals follow English: 1st, 11th (not 11st), 22nd, 23rd.
        assertEquals("March 1st.", CalcSecret.complete(app, "3,99,1"));
        assertEquals("March 11th.", CalcSecret.complete(app, "3,0,11"));
        assertEquals("March 22nd.", CalcSecret.complete(app, "3,0,22"));
        assertEquals("March 23rd.", CalcSecret.complete(app, "3,0,23"));
        // A day that is not a whole number gives null.
        assertNull(CalcSecret.complete(app, "3,0,2.5"));
    }

    /**
     * Pulses within a group are 260 ms apart and groups 1000 ms apart. Morse uses 110 for short
     * and 380 for long; counts use 500 for each five and 110 for each one, so 6 is 500 then 110.
     */
    @Test
    public void buzzPatternsSpellBooksCardsAndCounts() {
        // Dracula (three flashes), G in Morse (long long short), six letters (long short).
        assertArrayEquals(new long[]{0, 110, 260, 110, 260, 110, 1000, 380, 260, 380, 260, 110, 1000, 500, 260, 110},
                SecretOutputs.bookPattern("Dracula", "garden"));
        // With no title there is no title group: only E in Morse and a count of one.
        assertArrayEquals(new long[]{0, 110, 1000, 110}, SecretOutputs.bookPattern(null, "e"));
        // The "!" is neither spelled nor counted, so the word counts one letter.
        assertArrayEquals(new long[]{0, 500, 1000, 110, 1000, 110}, SecretOutputs.bookPattern("A Dictionary", "e!"));
        // A word with no letters gives no pattern.
        assertNull(SecretOutputs.bookPattern("Dracula", "42"));

        // Queen of Hearts: two flashes, then 12 as long long short short.
        assertArrayEquals(new long[]{0, 110, 260, 110, 1000, 500, 260, 500, 260, 110, 260, 110},
                SecretOutputs.cardPattern(" qh"));
        // One flash for clubs, then 10 as two longs.
        assertArrayEquals(new long[]{0, 110, 1000, 500, 260, 500}, SecretOutputs.cardPattern("10C"));
        assertArrayEquals(SecretOutputs.cardPattern("AS"), SecretOutputs.cardPattern("1S"));
        // Rank 11 and suit X are both rejected with null.
        assertNull(SecretOutputs.cardPattern("11H"));
        assertNull(SecretOutputs.cardPattern("QX"));

        // A count of zero buzzes as ten: two longs.
        SecretOutputs.vibrateCounts(app, 0);                                  // a zero buzzes as 10
        assertArrayEquals(new long[]{0, 500, 260, 500}, shadowOf(((VibratorManager)
                app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).getPattern());
    }

    @Test
    public void theSpeakerNeedsEarbudsNoMuteAndAReadyVoice() {
        SecretSpeaker speaker = new SecretSpeaker(app);
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // This test has no setUp, so no output device exists and nothing is spoken.
        assertFalse(speaker.speak("Dracula"));                                // no headphones

        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        assertTrue(speaker.speak("first"));
        // Before onInit, speak still returns true and waits. Only the latest word is kept, so
        // "first" is never said.
        assertTrue(speaker.speak("garden"));                                  // waits for the voice
        assertNull(voice.getLastSpokenText());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("garden"), voice.getSpokenTextList());

        // toggleMute returns the new muted state. A repeat while muted returns false and says
        // nothing; once unmuted, it says the last word again.
        assertTrue(speaker.toggleMute());
        assertFalse(speaker.repeat());
        assertFalse(speaker.toggleMute());
        assertTrue(speaker.repeat());
        assertEquals(List.of("garden", "garden"), voice.getSpokenTextList());
    }
}
