/*
 * Drives the card-through-phone, ghost-photo and signed-card screens end to end under Robolectric,
 * with two cameras installed and native drawing, so pixels can be read back. The camera opens on a
 * background thread, so the helpers mix real sleeps with idling the main looper. They read private
 * fields of the screen and its CameraPreview by reflection to see which camera opened and whether
 * it was closed. Touches use a clock owned by the test, so the gaps between them decide whether a
 * gesture reads as a tap, double-tap, drag or long-press. Two tests swap in CameraFrames to feed
 * YUV frames to the screen's image reader.
 */
package com.calvolia.osmentalist.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvolia.osmentalist.Screens;
import com.calvolia.osmentalist.models.EffectCardSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraEffectsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The event time for the next touch; each touch moves it on by its gap, so events keep
     * strictly increasing times across a test.
     */
    private long clock = SystemClock.uptimeMillis();

    /** The device's stand-in: a front and a back camera with what CameraPreview reads. */
    @Before
    public void installCameras() {
        // Every test starts with the camera permission granted; the permission test denies it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Both cameras share one map offering two output formats at 1280x720, which is the frame
        // size that frame() and CameraFrames.yuv build.
        StreamConfiguration[] sizes = {new StreamConfiguration(0x22, 1280, 720, false),
                new StreamConfiguration(0x23, 1280, 720, false)};
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        StreamConfigurationMap map = new StreamConfigurationMap(sizes, none, none, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, false);
        // Camera "0" faces front and "1" faces back, which is why the tests expect "1"; both
        // report a sensor orientation of 90.
        int[] facings = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK};
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facings[id]);
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
            shadowOf(cm).addCamera(String.valueOf(id), c);
        }
    }

    /** The system's part: the preview surface comes up, and the camera opens on it. */
    private static TextureView surfaceReady(Activity screen) throws Exception {
        TextureView t = surfaceUp(screen);
        // The camera opens a moment later.
        for (int i = 0; i < 100 && openedCamera(previewOf(screen)) == null; i++) settle();
        return t;
    }

    private static TextureView surfaceUp(Activity screen) {
        TextureView t = Screens.find(screen.getWindow().getDecorView(), TextureView.class);
        SurfaceTexture st = new SurfaceTexture(false);
        // Robolectric never makes the surface available by itself, so a new SurfaceTexture is
        // attached and the screen's listener is called directly with the view's current size.
        t.setSurfaceTexture(st);
        t.getSurfaceTextureListener().onSurfaceTextureAvailable(st, t.getWidth(), t.getHeight());
        return t;
    }

    /** A camera thread kept busy for half a second, as by a slow camera service. */
    static void stall(Handler cameraThread) {
        // The sleep runs on the handler's own thread, so any camera work posted after it waits 500
        // ms of real time.
        cameraThread.post(() -> { try { Thread.sleep(500); } catch (InterruptedException ignored) { } });
    }

    /** Whether the app closed the device the camera stand-in opened last. */
    private static boolean lastCameraClosed() {
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // Reads private fields of Robolectric's camera shadows by name, and looks only at the
        // device opened last across all screens.
        return ReflectionHelpers.getField(Shadow.extract(device), "closed");
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            // Each round gives the background thread 20 ms of real time, then runs whatever it
            // posted to the main looper; ten rounds take about 200 ms.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The CameraPreview a screen drives; the camera stand-in shows no other sign of it. */
    private static CameraPreview previewOf(Activity screen) throws Exception {
        // getDeclaredField looks only at the screen's own class, so the field must be declared
        // there and not inherited.
        Field f = screen.getClass().getDeclaredField("preview");
        f.setAccessible(true);
        return (CameraPreview) f.get(screen);
    }

    private static String openedCamera(CameraPreview preview) throws Exception {
        Field f = CameraPreview.class.getDeclaredField("camera");
        f.setAccessible(true);
        CameraDevice device = (CameraDevice) f.get(preview);
        // Null until the camera has opened and the preview has stored its device.
        return device == null ? null : device.getId();
    }

    private void touch(View v, int action, float x, float y, long gapMs) {
        clock += gapMs;
        // Down time and event time are both set to clock, and the event carries no meta state.
        MotionEvent e = MotionEvent.obtain(clock, clock, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(View v, float x, float y) {
        // The down comes 1000 ms after the previous event, so a tap is never taken as the second
        // half of a double-tap; the up follows 50 ms later.
        touch(v, MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(v, MotionEvent.ACTION_UP, x, y, 50);
    }

    /** What the view shows at (x, y): its alpha there, drawn as Android draws it. */
    private static int alphaAt(View v, float x, float y) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The top byte of the ARGB pixel: 0 is fully transparent and 255 fully opaque.
        return b.getPixel((int) x, (int) y) >>> 24;
    }

    @Test
    public void cardThruPhoneFreezesPushesDragsAndPullsOut() throws Exception {
        ShadowLog.clear();
        EffectCardSettings.setCardCode(app, EffectCardSettings.EFFECT_CARD_THROUGH, "7S");
        CardThroughPhoneActivity screen = Robolectric.buildActivity(CardThroughPhoneActivity.class).setup().get();
        // The screen logs the card it loaded under the tag GCSDEBUG, which shows the setting saved
        // above reaches it.
        assertTrue(ShadowLog.getLogsForTag("GCSDEBUG").stream().anyMatch(l -> l.msg.equals("CardThroughPhone: card 7S")));
        surfaceReady(screen);
        CameraPreview preview = previewOf(screen);
        assertEquals("1", openedCamera(preview));                          // the back camera

        View overlay = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The overlay is the second child of the screen's root layout, drawn over the preview.
        overlay = ((ViewGroup) overlay).getChildAt(1);
        float x = overlay.getWidth() / 2f, y = overlay.getHeight() / 2f;
        tap(overlay, x, y);
        assertTrue(preview.isFrozen());
        // The first tap freezes the preview, and the overlay shows nothing at the tap point yet.
        assertEquals(0, alphaAt(overlay, x, y));
        tap(overlay, x, y);                                                  // pushes the card in
        assertFalse(preview.isFrozen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 1 s of animation, the card fully covers the centre.
        assertEquals(255, alphaAt(overlay, x, y));

        touch(overlay, MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(overlay, MotionEvent.ACTION_MOVE, x + 40, y + 60, 50);
        touch(overlay, MotionEvent.ACTION_UP, x + 40, y + 60, 50);
        // After a drag by (40, 60), the card is checked a quarter of the overlay width below the
        // new touch point, so it must have moved with the finger and reach that far down.
        assertEquals(255, alphaAt(overlay, x + 40, y + 60 + overlay.getWidth() * 0.25f));

        tap(overlay, x + 40, y + 60);
        // The down comes 100 ms after the previous up, instead of the 1000 ms that tap() uses,
        // which makes this the second tap of a double-tap.
        touch(overlay, MotionEvent.ACTION_DOWN, x + 40, y + 60, 100);     // a double-tap on it
        touch(overlay, MotionEvent.ACTION_UP, x + 40, y + 60, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The double-tap pulls the card out, and after 1 s nothing shows where it was.
        assertEquals(0, alphaAt(overlay, x + 40, y + 60));
    }

    @Test
    @Config(shadows = CameraFrames.class)
    public void aCameraThatOpensAfterTheScreenPausedIsClosed() throws Exception {
        ActivityController<CardThroughPhoneActivity> thru = Robolectric.buildActivity(CardThroughPhoneActivity.class).setup();
        // The preview's background handler is blocked for 500 ms, so the camera open requested
        // next is still pending when the screen pauses.
        stall(ReflectionHelpers.getField(previewOf(thru.get()), "bgHandler"));
        surfaceUp(thru.get());                                               // the camera is asked for
        thru.pause();
        settle();
        // The device that opened after the pause must have been closed by the app.
        assertTrue(lastCameraClosed());

        ActivityController<SignedCardActivity> signed = Robolectric.buildActivity(SignedCardActivity.class).setup();
        View stage = ((ViewGroup) ((ViewGroup) signed.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Only the arming tap below runs while this is set, so any reader it sets up stalls its
        // camera thread for 500 ms.
        CameraFrames.stallThread = true;
        tap(stage, stage.getWidth() / 2f, stage.getHeight() / 2f);           // armed
        CameraFrames.stallThread = false;
        signed.pause();
        // Five settles take about 1 s, past the 500 ms stall, so the delayed camera work finishes
        // and the close can be seen.
        for (int i = 0; i < 5; i++) settle();
        assertTrue(lastCameraClosed());
    }

    @Test
    public void withoutTheCameraPermissionTheScreenSaysSoAndCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CardThroughPhoneActivity screen = Robolectric.buildActivity(CardThroughPhoneActivity.class).setup().get();
        // When the permission is missing, the screen asks for it at creation; the denied result is
        // then fed back by hand.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed for this effect", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")                              // 1080 x 2400
    public void ghostDevelopsTheCovertCardAndSavesThePhoto() throws Exception {
        ShadowLog.clear();
        EffectCardSettings.setCovert(app, EffectCardSettings.EFFECT_GHOST, true);
        GhostInPhotoActivity screen = Robolectric.buildActivity(GhostInPhotoActivity.class).setup().get();
        surfaceReady(screen);
        assertEquals("1", openedCamera(previewOf(screen)));
        View decor = screen.getWindow().getDecorView();

        // Screens.withText finds the view under decor that shows this text.
        Screens.withText(decor, "Shutter").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(previewOf(screen).isFrozen());
        ImageView photo = Screens.find(decor, ImageView.class);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // Kept so it can be compared with the photo after the card is developed onto it.
        Bitmap frozen = ((BitmapDrawable) photo.getDrawable()).getBitmap();

        // The taps reach the window at screen coordinates, as a finger's do.
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        float w = photo.getWidth(), h = photo.getHeight();
        tap(decor, at[0] + w * 0.1f, at[1] + h * 0.1f);                      // first column: clubs
        // 12.5 / 13 of the height is the middle of the thirteenth equal band, well clear of both
        // its edges.
        tap(decor, at[0] + w * 0.5f, at[1] + h * 12.5f / 13);                // bottom band: King
        assertTrue(ShadowLog.getLogsForTag("GCSDEBUG").stream()
                .anyMatch(l -> l.msg.equals("GhostInPhoto: developing King of Clubs")));
        Bitmap developed = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Developing replaces the drawable with a bitmap whose pixels differ from the frozen shot.
        assertFalse(developed.sameAs(frozen));

        Screens.withText(decor, "Save").performClick();
        ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
        ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
        // The photo goes into the shared external images collection, under Pictures/OsMentalist,
        // and a toast confirms it.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("Pictures/OsMentalist", saved.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertNotNull(ShadowToast.getTextOfLatestToast());

        Screens.withText(decor, "Retake").performClick();
        // Retake hides the photo and lets the preview run again.
        assertEquals(View.GONE, photo.getVisibility());
        assertFalse(previewOf(screen).isFrozen());
    }

    // A signed card held over the lens: a textured bright card on a dark table, 1280x720 (sensor
    // landscape); or a covered lens, all dark.
    private static int[] frame(boolean card) {
        int w = 1280, h = 720;
        int[] luma = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // The strict bounds put the card at x 441..839 and y 151..569, a 399 x 419 patch
                // near the centre of the frame.
                boolean in = card && x > 440 && x < 840 && y > 150 && y < 570;
                // The texture alternates in 3 x 3 blocks of 235 and 195, since x / 3 + y / 3
                // changes parity every third pixel along either axis; the table is 12.
                luma[y * w + x] = in ? ((x / 3 + y / 3) % 2 == 0 ? 235 : 195) : 12;
            }
        return luma;
    }

    private static int cueAt(View stage) {
        Bitmap b = Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.ARGB_8888);
        stage.draw(new Canvas(b));
        // The cue dot scales with the width, with a minimum of 3 px. On a 1080 px stage it is 6.48
        // px, so the sample sits about 39 px in from the right and bottom edges.
        float dot = Math.max(3, stage.getWidth() * 0.006f);
        return b.getPixel((int) (stage.getWidth() - dot * 6), (int) (stage.getHeight() - dot * 6));
    }

    /**
     * A colour counts as blue when its blue channel beats green by more than 20, and as green when
     * green beats blue by more than 10. Red is ignored, so a grey cue is neither.
     */
    private static boolean blue(int c) { return (c & 0xFF) > ((c >> 8) & 0xFF) + 20; }
    private static boolean green(int c) { return ((c >> 8) & 0xFF) > (c & 0xFF) + 10; }

    @Test
    @Config(shadows = CameraFrames.class)
    public void signedCardIsCapturedWhenTheLensIsCoveredAndRevealedAndSent() throws Exception {
        SignedCardActivity screen = Robolectric.buildActivity(SignedCardActivity.class).setup().get();
        View stage = ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        float x = stage.getWidth() / 2f, y = stage.getHeight() / 2f;
        int idle = cueAt(stage);
        // Before arming, the cue is neither blue nor green; its exact colour is kept for
        // comparison after the resets.
        assertFalse(blue(idle) || green(idle));

        tap(stage, x, y);                                                    // armed: blue
        settle();
        assertTrue(blue(cueAt(stage)));
        // One card frame, then three dark frames as the lens is covered, go to the newest reader.
        // Analysis runs off the main thread, so the cue is polled for up to 50 settles, about 10
        // s.
        CameraFrames.deliver(CameraFrames.yuv(frame(true), 1280, 720));
        for (int i = 0; i < 3; i++) CameraFrames.deliver(CameraFrames.yuv(frame(false), 1280, 720));
        for (int i = 0; i < 50 && !green(cueAt(stage)); i++) settle();
        assertTrue(green(cueAt(stage)));                                     // captured: green

        tap(stage, x, y);                                                    // the reveal
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s, the revealed card is opaque on the centre line at 44% of the stage height.
        assertEquals(255, alphaAt(stage, x, stage.getHeight() * 0.44f));
        View send = Screens.withText(screen.getWindow().getDecorView(), "Send it to you");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share is wrapped in a chooser; the inner intent carries the PNG as a stream URI.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));

        touch(stage, MotionEvent.ACTION_DOWN, x, y, 1000);                  // long-press resets
        // The 1 s idle while the finger is down passes the long-press timeout; the up, 1000 ms
        // later, ends the press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(stage, MotionEvent.ACTION_UP, x, y, 1000);
        assertEquals(View.GONE, send.getVisibility());
        // The reset hides the send button and returns the cue to its exact idle colour.
        assertEquals(idle, cueAt(stage));

        tap(stage, x, y);                                                    // armed, then 90 s
        settle();
        assertTrue(blue(cueAt(stage)));
        // Armed but given no frames, the screen disarms within 90 s and shows the idle cue again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(idle, cueAt(stage));
    }
}
