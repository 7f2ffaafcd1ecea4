/*
 * Runs a full-screen camera effect: a tap arms the rear camera, each YUV frame is scored on a
 * background thread, and the best non-dark frame is copied aside. Covering the lens, or a second
 * tap, turns that copy into an upright card bitmap with rounded corners. The bitmap is posted back
 * to the main thread, where a further tap plays the reveal on the inner StageView and a share
 * button later saves the card to the media store and opens a share chooser. A four-value state
 * field decides what a tap does and sets the color of a small cue dot, and a long press resets
 * everything. Camera objects, the background HandlerThread and the kept frame buffers are shared
 * between the main and camera threads, and the volatile watching flag stops frame handling before
 * the buffers are read to build the card.
 */
package com.calvolia.osmentalist.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvolia.osmentalist.models.CardFinder;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Signed-card effect: the rear camera watches for a card and keeps the
 * sharpest frame; once the lens is covered (or on a tap) the card is cut out
 * of that frame and revealed on a dark stage, ready to be shared.
 */
public class SignedCardActivity extends Activity {
    private static final String TAG = "GCSDEBUG";

    /**
     * Request code matched in onRequestPermissionsResult; only a reply to this request can arm the
     * camera.
     */
    private static final int REQ_CAMERA = 4714;
    /**
     * Arming lasts at most 90 seconds; armTimeout then drops back to IDLE and stops the camera.
     */
    private static final long ARM_TIMEOUT_MS = 90_000;

    /** Mean Y below this counts as a covered lens. */
    private static final double DARK_LUMA = 22.0;
    /**
     * Consecutive dark frames needed to count the lens as covered; one bright frame resets the
     * count to zero, so a brief shadow does not end the capture.
     */
    private static final int DARK_FRAMES = 3;
    /** Best score needed before a capture may finish. */
    private static final double MIN_SCORE = 20.0;

    /**
     * IDLE waits for a tap, ARMED runs the camera, CAPTURED holds a built card not yet shown, and
     * REVEALED shows it; handleTap moves through them and a long press returns to IDLE from any of
     * them.
     */
    private enum State { IDLE, ARMED, CAPTURED, REVEALED }

    /**
     * Main-thread handler for the arm timeout, the delayed share button and results posted from
     * the camera thread; onDestroy clears everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private StageView stage;
    private TextView shareBtn;

    private State state = State.IDLE;
    /**
     * Finished card bitmap; it is set only when a capture arrives while ARMED, and it is cleared
     * on re-arm, on reset or after the sharing fade.
     */
    private Bitmap card;
    /** Set while the share chooser is open; on return the card fades out. */
    private boolean sharing = false;

    // ── Camera plumbing ─────────────────────────────────────────────────────
    private HandlerThread backgroundThread;
    /**
     * Handler on backgroundThread; frame callbacks, session callbacks and the repeating request
     * all run on it, and stopCamera nulls it together with the thread.
     */
    private Handler backgroundHandler;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Degrees the sensor image is turned from upright, read from the chosen camera; 90 is used
     * when the camera does not report it.
     */
    private int sensorOrientation = 90;

    // Capture state: the best-scoring frame so far is kept for building the card.
    private double bestScore;
    /**
     * Set by a tap on the main thread and read on the camera thread, hence volatile; it only ends
     * a capture once bestScore has reached MIN_SCORE.
     */
    private volatile boolean finishNow;
    /**
     * True while frames should be scored; stopCamera clears it on main, and onFrame clears it
     * before building the card so no later frame overwrites the kept buffers.
     */
    private volatile boolean watching;
    /**
     * Length of the current run of dark frames, touched only on the camera thread.
     */
    private int darkCount;
    /**
     * Copies of the best frame's planes; the arrays are reused between frames when large enough,
     * so they can be longer than the frame data.
     */
    private byte[] keptY, keptU, keptV;
    /**
     * Layout of the kept planes, needed to read the copies back, since rows can be padded past the
     * width and chroma samples can be interleaved.
     */
    private int keptWidth, keptHeight, keptYRowStride, keptUvRowStride, keptUvPixelStride;

    /** Gives up if nothing is captured in time. */
    private final Runnable armTimeout = () -> {
        // Only an armed run is cancelled; if a card was captured in the meantime the timeout does
        // nothing.
        if (state == State.ARMED) {
            Log.d(TAG, "SignedCard: arm timed out");
            setState(State.IDLE);
            stopCamera();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, since the phone can sit untouched while armed for up to
        // ARM_TIMEOUT_MS.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        stage = new StageView(this);
        // Every gesture lands on the stage: a tap advances the state and a long press resets.
        stage.host = new StageView.Host() {
            @Override public void onTap() { handleTap(); }
            @Override public void onLongPress() { resetAll(); }
        };
        root.addView(stage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        shareBtn = new TextView(this);
        shareBtn.setText("Send it to you");
        shareBtn.setTextColor(0xFFFFFFFF);
        shareBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        shareBtn.setTypeface(Typeface.DEFAULT_BOLD);
        shareBtn.setGravity(Gravity.CENTER);
        shareBtn.setClickable(true);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0x33FFFFFF);
        btnBg.setCornerRadius(dp(26));
        btnBg.setStroke(dp(2), 0x99FFD54F);
        shareBtn.setBackground(btnBg);
        // Hidden until a card has been revealed and has settled.
        shareBtn.setVisibility(View.GONE);
        shareBtn.setOnClickListener(view -> shareCard());
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                dp(220), dp(54), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        btnLp.bottomMargin = dp(48);
        root.addView(shareBtn, btnLp);

        setContentView(root);
        setState(State.IDLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        // sharing is set just before the chooser opens, so returning here means the share finished
        // or was dismissed; the card then fades out and the effect goes back to IDLE for another
        // run.
        if (sharing) {
            sharing = false;
            shareBtn.setVisibility(View.GONE);
            stage.fadeOutCard(() -> { card = null; setState(State.IDLE); });
        }
    }

    @Override
    protected void onPause() {
        // An armed run is dropped so that a result still queued from the camera thread is ignored
        // by onCaptured; a captured or revealed card is kept across the pause.
        if (state == State.ARMED) setState(State.IDLE);
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timeout, the delayed share button and any card posted from the
        // camera thread, so none of them runs after the activity is gone.
        main.removeCallbacksAndMessages(null);
        stage.cancelAnimations();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] granted) {
        super.onRequestPermissionsResult(requestCode, permissions, granted);
        if (requestCode != REQ_CAMERA) return;
        // An interrupted request can come back with an empty result array, which counts as a
        // denial here.
        if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
            arm();
        } else {
            Toast.makeText(this, "Camera permission is needed for this effect", Toast.LENGTH_LONG).show();
        }
    }

    // ── State driver ──────────────────────────────────────────────────────────

    private void handleTap() {
        // Example: a tap while IDLE starts the camera, a second tap while ARMED asks to finish,
        // and a tap while CAPTURED plays the reveal.
        switch (state) {
            case IDLE: arm(); break;
            // Tap again to finish with the best frame so far.
            case ARMED: finishNow = true; break;
            case CAPTURED: reveal(); break;
            case REVEALED: break; // long-press resets
        }
    }

    /**
     * Every state change goes through here, so the cue dot always matches the state; REVEALED
     * passes 0, which the stage treats as no dot.
     */
    private void setState(State next) {
        state = next;
        switch (next) {
            case IDLE: stage.setCue(0x2EFFFFFF); break;
            case ARMED: stage.setCue(0x553D8BFF); break;
            case CAPTURED: stage.setCue(0x553DDC84); break;
            case REVEALED: stage.setCue(0); break;
        }
    }

    /**
     * Works from any state. The timeout is removed so it cannot fire later, and a frame still
     * being built posts a result that onCaptured drops, because the state is IDLE by then.
     */
    private void resetAll() {
        main.removeCallbacks(armTimeout);
        stopCamera();
        sharing = false;
        card = null;
        shareBtn.setVisibility(View.GONE);
        stage.clearCard();
        setState(State.IDLE);
        Log.d(TAG, "SignedCard: reset");
    }

    // ── Camera ────────────────────────────────────────────────────────────────

    private void arm() {
        // Without the permission it only asks; onRequestPermissionsResult calls arm again once it
        // is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
            return;
        }
        // A new run discards any previous card.
        card = null;
        setState(State.ARMED);
        startCamera();
        // Removing before posting leaves a single timeout pending even when arm runs twice.
        main.removeCallbacks(armTimeout);
        main.postDelayed(armTimeout, ARM_TIMEOUT_MS);
        Log.d(TAG, "SignedCard: armed");
    }

    /** Runs on main with the finished card. */
    private void onCaptured(Bitmap cardBitmap) {
        // The camera is stopped before the state check, so a late result still releases the camera
        // even when the run was abandoned.
        main.removeCallbacks(armTimeout);
        stopCamera();
        if (state != State.ARMED) return; // reset while in flight
        card = cardBitmap;
        setState(State.CAPTURED);
        Log.d(TAG, "SignedCard: captured " + cardBitmap.getWidth() + "x" + cardBitmap.getHeight());
    }

    private void reveal() {
        // Nothing to reveal until a capture has completed.
        if (card == null) return;
        setState(State.REVEALED);
        stage.reveal(card);
        // Show the share button once the card has settled.
        main.postDelayed(() -> { if (state == State.REVEALED) shareBtn.setVisibility(View.VISIBLE); }, 2600);
    }

    private void shareCard() {
        // Read into a local so the null check and the save use the same bitmap.
        Bitmap toSend = card;
        if (toSend == null) return;
        // Each tap writes a new file, since the name carries the current time.
        Uri uri = saveToGallery(this, toSend);
        if (uri == null) {
            Toast.makeText(this, "Could not prepare the photo", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the media-store URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Set before the chooser starts so onResume can tell that the return follows a share.
        sharing = true;
        startActivity(Intent.createChooser(send, "Send the card"));
    }

    // Ghost in Photo saves its photo the same way.
    static Uri saveToGallery(Context c, Bitmap bitmap) {
        // Returns a content URI for the saved PNG, or null when any step fails; every exception is
        // logged and turned into null, so callers need only a null check.
        String name = "OsMentalist_Card_" + System.currentTimeMillis() + ".png";
        try {
            // From Android 10 the entry is inserted with a relative path under
            // Pictures/OsMentalist and written through the returned URI; older versions hand the
            // bitmap to the legacy insertImage call and parse the string it returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/OsMentalist");
                Uri uri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return null;
                // try-with-resources closes the stream even if compression throws.
                try (OutputStream os = c.getContentResolver().openOutputStream(uri)) {
                    if (os == null) return null;
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                return uri;
            }
            String saved = MediaStore.Images.Media.insertImage(c.getContentResolver(), bitmap, name, "Card");
            return saved == null ? null : Uri.parse(saved);
        } catch (Exception e) {
            Log.e(TAG, "SignedCard: save failed", e);
            return null;
        }
    }

    /**
     * Opens the first back-facing camera with a YUV ImageReader at the size chooseSize picks, then
     * starts a repeating preview request into it. The capture state is reset here so each arm
     * starts from zero. Device callbacks arrive on main; session and frame callbacks arrive on the
     * camera thread.
     */
    @SuppressLint("MissingPermission") // checked in arm()
    private void startCamera() {
        // An open device means the camera is already running, so no second thread is started.
        if (camera != null) return;
        backgroundThread = new HandlerThread("SignedCardCam");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        bestScore = 0;
        darkCount = 0;
        finishNow = false;
        watching = true;
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String camId = null;
            // Takes the first camera that reports a back-facing lens; cameras that report no
            // facing are skipped.
            for (String id : cm.getCameraIdList()) {
                Integer facing = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    camId = id;
                    break;
                }
            }
            // Without a rear camera the state stays ARMED with no frames until armTimeout or a
            // long press ends it.
            if (camId == null) {
                Log.e(TAG, "SignedCard: no rear camera");
                return;
            }
            CameraCharacteristics chars = cm.getCameraCharacteristics(camId);
            Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = chooseSize(map != null ? map.getOutputSizes(ImageFormat.YUV_420_888) : null);

            // Up to three images can be held; onFrame takes only the latest and closes it, so slow
            // scoring drops frames rather than queueing them.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            reader.setOnImageAvailableListener(this::onFrame, backgroundHandler);

            // Device callbacks run on main, the same thread as stopCamera, so onOpened sees reader
            // and camera as stopCamera left them.
            cm.openCamera(camId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // Runs on main, as stopCamera does: a device that opens after the camera was
                    // stopped, or after a second open, is closed at once.
                    if (reader == null || camera != null) { device.close(); return; }
                    camera = device;
                    try {
                        // A preview template with continuous autofocus keeps frames flowing and in
                        // focus for scoring; the reader surface is the only output.
                        CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        b.addTarget(reader.getSurface());
                        b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        device.createCaptureSession(Collections.singletonList(reader.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession sess) {
                                        // The device was closed while the session was being
                                        // configured, so the session is not used.
                                        if (camera == null) return;
                                        session = sess;
                                        try {
                                            // No capture callback is given; frames arrive through
                                            // the reader's listener.
                                            sess.setRepeatingRequest(b.build(), null, backgroundHandler);
                                        } catch (CameraAccessException | IllegalStateException e) {
                                            Log.e(TAG, "SignedCard: repeat failed", e);
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession sess) {
                                        Log.e(TAG, "SignedCard: session configure failed");
                                    }
                                }, backgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "SignedCard: session failed", e);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    // Clearing camera lets a later startCamera open the device again.
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Log.e(TAG, "SignedCard: camera error " + error);
                    device.close();
                    camera = null;
                }
            }, main);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "SignedCard: open failed", e);
        }
    }

    /** Largest YUV size at or under 1.3MP: plenty for a perspective warp and
     *  the edge detector stays cheap. */
    private static Size chooseSize(Size[] sizes) {
        // With no size list at all, 1280x720 is requested.
        if (sizes == null || sizes.length == 0) return new Size(1280, 720);
        Size best = null;
        long bestPixels = 0;
        // Example: from 1920x1080, 1280x960 and 1280x720, the 2,073,600-pixel size is over the
        // limit and 1,228,800 beats 921,600, so 1280x960 is chosen.
        for (Size s : sizes) {
            long pixels = (long) s.getWidth() * s.getHeight();
            if (pixels <= 1_300_000 && pixels > bestPixels) {
                best = s;
                bestPixels = pixels;
            }
        }
        // When every size is above 1.3MP, the last listed size is used.
        return best != null ? best : sizes[sizes.length - 1];
    }

    private void stopCamera() {
        // Cleared first so a frame already in onFrame stops scoring as soon as it checks the flag.
        watching = false;
        if (session != null) {
            // Close errors are ignored; the session is dropped either way.
            try { session.close(); } catch (Exception ignored) {}
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            // Closed on the camera thread, after any frame it is reading from the reader.
            backgroundHandler.post(reader::close);
            reader = null;
        }
        if (backgroundThread != null) {
            // quitSafely still runs messages that are already queued, so the reader close posted
            // above runs before the thread ends.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /** Keeps the best-scoring non-dark frame. Once a good enough frame was
     *  seen and the lens stays dark for a few frames (or a tap asks), the card
     *  is built from the kept frame and handed to main. */
    private void onFrame(ImageReader reader) {
        Image image = null;
        try {
            // Only the newest image is taken, so older queued frames are skipped.
            image = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
            // The reader could not hand out an image; this frame is skipped.
            return;
        }
        if (image == null) return;
        try {
            // Checked after acquiring so the image is still closed in finally when watching is
            // off.
            if (!watching) return;
            Image.Plane[] planes = image.getPlanes();
            int w = image.getWidth();
            int h = image.getHeight();

            // Only the Y plane is analysed: stats[0] is compared with DARK_LUMA and stats[1]
            // serves as the frame's score.
            double[] stats = CardFinder.analyzeY(planes[0].getBuffer(), w, h,
                    planes[0].getRowStride());
            boolean dark = stats[0] < DARK_LUMA;
            // Example: luma readings 40, 15, 12, 10 give counts 0, 1, 2, 3, so the fourth frame
            // can finish the capture.
            darkCount = dark ? darkCount + 1 : 0;

            // The finish test runs before the dark skip so that covered-lens frames count toward
            // ending; until a kept frame has scored at least MIN_SCORE, neither a covered lens nor
            // a tap can finish.
            if (bestScore >= MIN_SCORE && (darkCount >= DARK_FRAMES || finishNow)) {
                // Cleared before building so no later frame touches the kept buffers while
                // buildCard reads them.
                watching = false;
                Log.d(TAG, "SignedCard: finishing, best score " + Math.round(bestScore)
                        + (finishNow ? " (tap)" : " (lens covered)"));
                // The card is built on the camera thread and only the finished bitmap crosses to
                // main.
                Bitmap result = buildCard();
                main.post(() -> onCaptured(result));
                return;
            }
            // A tap seen before any frame reaches MIN_SCORE is cleared rather than held. Example:
            // with bestScore 12 when the tap is seen, watching simply continues and a later tap is
            // needed.
            finishNow = false;
            if (dark) return; // black frames are never the sighting

            double score = stats[1];
            // Strictly greater, so a tie keeps the earlier frame; the planes are copied only when
            // the best score rises.
            if (score > bestScore) {
                bestScore = score;
                keep(planes, w, h);
            }
        } catch (Exception e) {
            Log.e(TAG, "SignedCard: frame failed", e);
        } finally {
            // Closed on every path after a successful acquire, returning the image to the reader.
            image.close();
        }
    }

    /** Copies the frame's planes, since the Image is closed after this frame. */
    private void keep(Image.Plane[] planes, int w, int h) {
        // Buffers are copied whole, including any row padding, which the saved strides describe.
        keptY = copy(planes[0].getBuffer(), keptY);
        keptU = copy(planes[1].getBuffer(), keptU);
        keptV = copy(planes[2].getBuffer(), keptV);
        keptWidth = w;
        keptHeight = h;
        // V is read back with the strides of the U plane.
        keptYRowStride = planes[0].getRowStride();
        keptUvRowStride = planes[1].getRowStride();
        keptUvPixelStride = planes[1].getPixelStride();
    }

    /** Copies the whole buffer, reusing the given array when it is big enough. */
    private static byte[] copy(ByteBuffer src, byte[] reuse) {
        // Working on a duplicate leaves the source buffer's position untouched, and rewinding
        // starts the copy at index 0.
        ByteBuffer dup = src.duplicate();
        dup.rewind();
        int need = dup.remaining();
        // The old array is reused only when large enough; a bigger frame allocates a fresh one.
        byte[] out = reuse != null && reuse.length >= need ? reuse : new byte[need];
        dup.get(out, 0, need);
        return out;
    }

    // ── Card building (background thread) ─────────────────────────────────────

    /** Pixels to upright card. Runs on the camera thread after watching=false,
     *  so the keep() buffers are stable. A 320-wide copy does the edge search;
     *  the warp samples full res. */
    private Bitmap buildCard() {
        // Converts the kept planes back into packed ARGB pixels at the sensor's size.
        int[] argb = CardFinder.yuvToArgb(keptY, keptU, keptV, keptWidth, keptHeight,
                keptYRowStride, keptUvRowStride, keptUvPixelStride);
        Bitmap full = Bitmap.createBitmap(argb, keptWidth, keptHeight, Bitmap.Config.ARGB_8888);

        Matrix rot = new Matrix();
        // Example: a 1280x960 frame with sensorOrientation 90 becomes a 960x1280 portrait bitmap.
        rot.postRotate(sensorOrientation);
        Bitmap upright = Bitmap.createBitmap(full, 0, 0, keptWidth, keptHeight, rot, true);
        // createBitmap can return its source when nothing changes, so full is recycled only when a
        // new bitmap came back.
        if (upright != full) full.recycle();

        int scaledW = 320;
        // Keeps the aspect ratio at width 320, with a height of at least 1. Example: a 960x1280
        // upright bitmap gives round(1280 * 320 / 960) = 427.
        int scaledH = Math.max(1, Math.round(upright.getHeight() * 320f / upright.getWidth()));
        Bitmap small = Bitmap.createScaledBitmap(upright, scaledW, scaledH, true);
        int[] smallPx = new int[scaledW * scaledH];
        small.getPixels(smallPx, 0, scaledW, 0, 0, scaledW, scaledH);
        small.recycle();

        // Eight values, x and y for four corners in the small image, or null when no outline is
        // found.
        float[] corners = CardFinder.findQuad(smallPx, scaledW, scaledH);
        Bitmap cut;
        if (corners != null) {
            // Example: an upright width of 960 gives scale 3, so a corner at (100, 150) in the
            // small image becomes (300, 450); one factor serves both axes because the small copy
            // kept the aspect ratio.
            float scale = upright.getWidth() / (float) scaledW;
            for (int i = 0; i < 8; i++) corners[i] *= scale;
            cut = warp(upright, corners);
        } else {
            Log.w(TAG, "SignedCard: card outline not found, using center crop");
            cut = centerCrop(upright);
        }
        upright.recycle();
        return rounded(cut);
    }

    /** Perspective-correct the quad to a 500x700 card. When the quad's first
     *  edge is the longer one it is warped landscape and then turned 90
     *  degrees upright. */
    private static Bitmap warp(Bitmap src, float[] q) {
        // Compares the edge from corner 0 to corner 1 with the edge from corner 0 to corner 3 to
        // choose the orientation.
        double len01 = Math.hypot(q[2] - q[0], q[3] - q[1]);
        double len03 = Math.hypot(q[6] - q[0], q[7] - q[1]);
        boolean landscape = len01 > len03;
        int outW = landscape ? 700 : 500;
        int outH = landscape ? 500 : 700;

        // Corners 0 to 3 map to the output's top-left, top-right, bottom-right and bottom-left, so
        // the quad's point order sets the card's rotation.
        float[] dst = { 0, 0, outW, 0, outW, outH, 0, outH };
        Matrix m = new Matrix();
        // Four point pairs give a full perspective matrix from frame coordinates to card
        // coordinates.
        m.setPolyToPoly(q, 0, dst, 0, 4);
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (!landscape) return out;

        Matrix up = new Matrix();
        up.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(out, 0, 0, outW, outH, up, true);
        out.recycle();
        return rotated;
    }

    /** Fallback when no quad is found: a card-shaped (5x7) crop of the middle
     *  of the frame, with margins. */
    private static Bitmap centerCrop(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Taking the smaller of h and w * 1.4 keeps the crop inside both sides with a quarter left
        // as margin. Example: a 960x1280 frame gives min(1280, 1344) * 0.75 = 960 high and
        // round(960 / 1.4) = 686 wide, cut from (137, 160).
        int cropH = Math.round(Math.min(h, w * 1.4f) * 0.75f);
        int cropW = Math.round(cropH / 1.4f);

        Bitmap cropped = Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        // Scaled to the same 500x700 size as a warped card.
        Bitmap out = Bitmap.createScaledBitmap(cropped, 500, 700, true);
        // createBitmap can hand back src itself, and the caller recycles src, so only a separate
        // crop is recycled here.
        if (cropped != src) cropped.recycle();
        return out;
    }

    /** Rounded corners, transparent outside, so the card sits on the stage
     *  instead of in a square. */
    private static Bitmap rounded(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The corner radius is 6% of the width, 30 pixels on a 500-wide card.
        float r = src.getWidth() * 0.06f;
        canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), r, r, paint);
        // The source is consumed here; the caller keeps only the rounded copy.
        src.recycle();
        return out;
    }

    // ── System bars --------------------------------------------------------

    /** Full immersive: the bars are hidden and come back only transiently on swipe. */
    private void hideSystemBars() {
        // Android 11 and later use the insets controller; earlier versions set the legacy
        // immersive flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private int dp(int value) {
        // Example: at density 2.75, dp(26) is 71.5, rounded to 72 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  StageView
    // ══════════════════════════════════════════════════════════════════════════

    private static final class StageView extends View {

        /**
         * Receives the stage's tap and long press; the activity sets it right after construction.
         */
        interface Host {
            void onTap();
            void onLongPress();
        }

        /**
         * May be null, in which case gestures do nothing.
         */
        Host host;

        private int cueColor = 0; // 0 = no cue dot (revealed state)
        private Bitmap card;
        private float cardIn = 0f;    // 0..1 entrance progress
        private float ripple = -1f;   // -1 = none, else wave progress
        private ValueAnimator inAnim;
        private ValueAnimator rippleAnim;
        /**
         * Kept so cancelAnimations can stop any of them before a new animation or a clear.
         */
        private ValueAnimator outAnim;

        private final Paint cuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final GestureDetector gestures;

        StageView(Context context) {
            super(context);
            setBackgroundColor(0xFF000000);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(0xFFFFE082);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown claims the gesture, which the detector needs before
                // it reports taps or long presses.
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    if (host != null) host.onTap();
                    return true;
                }
                @Override public void onLongPress(MotionEvent e) {
                    if (host != null) host.onLongPress();
                }
            });
        }

        void setCue(int color) {
            cueColor = color;
            invalidate();
        }

        /**
         * ValueAnimator.cancel also calls onAnimationEnd on a running animator, so cancelling
         * resets ripple to -1 and, during a fade-out, clears the card and runs its done action.
         */
        void cancelAnimations() {
            if (inAnim != null) inAnim.cancel();
            if (rippleAnim != null) rippleAnim.cancel();
            if (outAnim != null) outAnim.cancel();
        }

        void clearCard() {
            // Animations stop first so their listeners cannot write the fields back after they are
            // reset.
            cancelAnimations();
            card = null;
            cardIn = 0f;
            ripple = -1f;
            invalidate();
        }

        /** Ripple rings, then the card fades and scales in after a short delay. */
        void reveal(Bitmap bitmap) {
            cancelAnimations();
            card = bitmap;
            cardIn = 0f;
            rippleAnim = ValueAnimator.ofFloat(0f, 1f);
            rippleAnim.setDuration(1400);
            rippleAnim.setInterpolator(new DecelerateInterpolator());
            rippleAnim.addUpdateListener(a -> {
                // ripple runs from 0 to 1, and onDraw offsets three rings from it.
                ripple = (float) a.getAnimatedValue();
                invalidate();
            });
            rippleAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // Back to -1 so onDraw stops drawing rings.
                    ripple = -1f;
                    invalidate();
                }
            });
            rippleAnim.start();

            inAnim = ValueAnimator.ofFloat(0f, 1f);
            // The entrance starts 250 ms into the ripple and ends at 2250 ms.
            inAnim.setStartDelay(250);
            inAnim.setDuration(2000);
            inAnim.setInterpolator(new DecelerateInterpolator(1.5f));
            inAnim.addUpdateListener(a -> {
                cardIn = (float) a.getAnimatedValue();
                invalidate();
            });
            inAnim.start();
        }

        /** Fades the card out, clears it, then runs done. */
        void fadeOutCard(Runnable done) {
            // Without a card, done runs at once.
            if (card == null) { done.run(); return; }
            cancelAnimations();
            // Starts from the current entrance value so a fade begun mid-entrance does not jump to
            // full opacity.
            outAnim = ValueAnimator.ofFloat(cardIn, 0f);
            outAnim.setDuration(1600);
            outAnim.addUpdateListener(a -> {
                cardIn = (float) a.getAnimatedValue();
                invalidate();
            });
            outAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    card = null;
                    cardIn = 0f;
                    invalidate();
                    done.run();
                }
            });
            outAnim.start();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every touch is consumed by the stage and handed to the detector.
            gestures.onTouchEvent(event);
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            float cx = w / 2f;
            // The card and rings are centred slightly above the middle, at 44% of the height.
            float cy = h * 0.44f;

            if (card != null && cardIn > 0f) {
                // Warm glow behind, then the card, scaled up slightly as it fades in.
                float maxW = w * 0.66f;
                float maxH = h * 0.55f;
                // The width is limited by 66% of the view width and by what a 1.4-tall card allows
                // within 55% of the height. Example: a 1080x2340 view gives min(712.8, 919.3) =
                // 712.8, and a 500x700 card is drawn 997.9 high.
                float drawW = Math.min(maxW, maxH / 1.4f);
                float drawH = drawW * card.getHeight() / card.getWidth();
                // The glow reaches 95% of the card's longer side, about 948 pixels in that
                // example, and fades to transparent at its edge.
                float radius = Math.max(drawW, drawH) * 0.95f;
                glowPaint.setShader(new RadialGradient(cx, cy, radius,
                        0x55FFD54F, 0x00000000, Shader.TileMode.CLAMP));
                // Glow and card alpha both follow cardIn, so they fade together.
                glowPaint.setAlpha(Math.round(255 * cardIn));
                canvas.drawCircle(cx, cy, radius, glowPaint);

                // Scale grows from 0.86 at cardIn 0 to 1 at cardIn 1, around the card's centre.
                float scale = 0.86f + 0.14f * cardIn;
                canvas.save();
                canvas.scale(scale, scale, cx, cy);
                rect.set(cx - drawW / 2f, cy - drawH / 2f, cx + drawW / 2f, cy + drawH / 2f);
                bmpPaint.setAlpha(Math.round(255 * cardIn));
                canvas.drawBitmap(card, null, rect, bmpPaint);
                canvas.restore();
            }

            if (ripple >= 0f) {
                // Rings grow to 60% of the view's diagonal.
                float maxR = (float) Math.hypot(w, h) * 0.6f;
                ringPaint.setStrokeWidth(w * 0.008f);
                for (int i = 0; i < 3; i++) {
                    // Each ring trails the one before by 0.15. Example: at ripple 0.5 the rings
                    // sit at 0.5, 0.35 and 0.2 of maxR with alpha 85, 111 and 136; the last ring
                    // reaches only 0.7 when ripple hits 1.
                    float progress = ripple - i * 0.15f;
                    if (progress <= 0f) continue;
                    ringPaint.setAlpha(Math.round(170 * (1f - progress)));
                    canvas.drawCircle(cx, cy, progress * maxR, ringPaint);
                }
            }

            if (cueColor != 0) {
                // The dot's radius is at least 3 pixels, 6.48 at width 1080, and its centre sits
                // six radii in from the bottom-right corner.
                float dot = Math.max(3, w * 0.006f);
                cuePaint.setColor(cueColor);
                canvas.drawCircle(w - dot * 6f, h - dot * 6f, dot, cuePaint);
            }
        }
    }
}
