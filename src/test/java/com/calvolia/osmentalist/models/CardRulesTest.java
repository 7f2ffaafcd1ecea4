/*
 * Checks the card rules in the models package against synthetic inputs. A 320x240 luma frame, with
 * or without a bright textured card, goes through CardFinder's luma analysis and its quad finder.
 * Small YUV buffers go through CardFinder's colour conversion. EffectCardSettings is checked for
 * code validation, per-effect storage, card names, and mapping a tap position to a suit or rank.
 * The frame helpers build one int per pixel, so the same scene feeds both the byte-buffer path and
 * the ARGB path.
 */
package com.calvolia.osmentalist.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // 320x240: a textured bright card (x 100..219, y 50..209) on a dark table, or the table alone.
    private static int[] luma(boolean card) {
        int[] l = new int[320 * 240];
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                l[y * 320 + x] = card && x >= 100 && x < 220 && y >= 50 && y < 210 ? ((x + y) % 2 == 0 ? 240 : 200) : 15;
        return l;
    }

    private static double[] analyze(int[] l) {
        byte[] y = new byte[l.length];
        // Casting to byte keeps the low 8 bits, so 240 is stored as -16 but still reads as 240
        // when taken as unsigned.
        for (int i = 0; i < l.length; i++) y[i] = (byte) l[i];
        // The row stride passed equals the width, 320, so the rows are packed with no padding.
        return CardFinder.analyzeY(ByteBuffer.wrap(y), 320, 240, 320);
    }

    private static int[] gray(int[] l) {
        int[] rgb = new int[l.length];
        // Copies the luma into red, green and blue with full alpha, so 200 becomes 0xFFC8C8C8.
        for (int i = 0; i < l.length; i++) rgb[i] = 0xFF000000 | l[i] << 16 | l[i] << 8 | l[i];
        return rgb;
    }

    @Test
    public void aCardOnDarkIsFoundAndScoredAndAnEmptyFrameIsNot() {
        double[] card = analyze(luma(true));
        assertTrue(card[1] > 20);
        float[] quad = CardFinder.findQuad(gray(luma(true)), 320, 240);
        assertNotNull(quad);
        for (int i = 0; i < 8; i += 2) {
            float x = quad[i], y = quad[i + 1];
            // Each returned corner must lie within 8 px of a card edge on both axes, in any order,
            // so a corner at (101, 208) passes.
            assertTrue("corner " + x + "," + y, (Math.abs(x - 100) < 8 || Math.abs(x - 219) < 8)
                    && (Math.abs(y - 50) < 8 || Math.abs(y - 209) < 8));
        }

        double[] empty = analyze(luma(false));
        // Every pixel of the empty frame is 15, so the first result must equal that level and the
        // second must be exactly zero.
        assertEquals(15, empty[0], 0.001);
        assertEquals(0, empty[1], 0);
        assertNull(CardFinder.findQuad(gray(luma(false)), 320, 240));
    }

    @Test
    public void yuvToArgbConvertsLimitedRangeWithEitherChromaLayout() {
        // 2x2 pixels sharing one chroma sample: black, white, below black, and red.
        byte[] y = {16, (byte) 235, 0, 81};
        // Y 81 with the single chroma pair (90, 240) must give pure red at 0xFE. Here each chroma
        // array carries a second byte, and the last two arguments are 4 and 2, against 1 and 1 in
        // the call below; this covers the two chroma layouts.
        int[] red = CardFinder.yuvToArgb(new byte[]{81, 81}, new byte[]{90, 0}, new byte[]{(byte) 240, 0}, 2, 1, 2, 4, 2);
        assertEquals(0xFFFE0000, red[0]);
        assertEquals(red[0], red[1]);
        int[] plain = CardFinder.yuvToArgb(y, new byte[]{(byte) 128}, new byte[]{(byte) 128}, 2, 2, 2, 1, 1);
        assertEquals(0xFF000000, plain[0]);
        assertEquals(0xFFFEFEFE, plain[1]);
        assertEquals(0xFF000000, plain[2]);
        // Limited range maps 16 to 0 and 235 to 254, and 0 clamps to black. Y 81 gives 75 (0x4B),
        // since (81 - 16) times about 1.164 is 75.7, truncated.
        assertEquals(0xFF4B4B4B, plain[3]);
    }

    @Test
    public void cardSettingsValidateNormaliseAndReadTaps() {
        assertEquals("QH", EffectCardSettings.getCardCode(app, "ghost_photo"));
        // A code that is not a known card leaves the stored code unchanged.
        EffectCardSettings.setCardCode(app, "ghost_photo", "ZZ");                   // refused
        assertEquals("QH", EffectCardSettings.getCardCode(app, "ghost_photo"));
        EffectCardSettings.setCardCode(app, "ghost_photo", " 7s ");
        assertEquals("7S", EffectCardSettings.getCardCode(app, "ghost_photo"));
        assertEquals("QH", EffectCardSettings.getCardCode(app, "card_through_phone")); // slots apart
        assertEquals("Seven of Spades", EffectCardSettings.nameOf(app, "7S"));
        assertEquals("7s", EffectCardSettings.nameOf(app, "7s"));

        // The results fit four 100 px columns across a 400 px width: 250 falls in the third
        // column, and the right edge, 400, falls in the last.
        assertEquals('C', EffectCardSettings.suitFromTap(0, 400));
        assertEquals('S', EffectCardSettings.suitFromTap(250, 400));
        assertEquals('D', EffectCardSettings.suitFromTap(400, 400));
        assertEquals('C', EffectCardSettings.suitFromTap(0.1f, 0));            // no divide by zero
        // The results fit 13 bands of 50 px over 650: 300 falls in band 6, which reads "7", and
        // the bottom edge falls in the last band, "K".
        assertEquals("1", EffectCardSettings.rankFromTap(0, 650));
        assertEquals("7", EffectCardSettings.rankFromTap(300, 650));
        assertEquals("K", EffectCardSettings.rankFromTap(650, 650));
        assertEquals("10D", EffectCardSettings.code("10", 'D'));
    }
}
