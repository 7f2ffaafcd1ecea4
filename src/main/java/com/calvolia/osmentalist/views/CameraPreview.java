package com.calvolia.osmentalist.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import java.util.Collections;

/**
 * A camera2 preview shown on a TextureView, with its own background thread.
 *
 * Whether the front or back camera is wanted is decided by the caller and handed in.
 */
public class CameraPreview {

    private static final String TAG = "GCSDEBUG";

    private final Activity          activity;
    private final TextureView       texture;
    private final boolean           front;

    private CameraDevice camera;
    private CameraCaptureSession session;
    private Surface surface;
    private CaptureRequest.Builder builder;
    private Size previewSize;
    /**
     * 90 is used until the chosen camera's own orientation is read.
     */
    private int  sensorOrientation = 90;

    private HandlerThread bgThread;
    private Handler       bgHandler;

    // A frozen preview does not start streaming again when its session is
    // configured; it stays stopped until resume().
    private volatile boolean frozen = false;

    public CameraPreview(Activity activity, TextureView texture, boolean front) {
        this.activity = activity;
        this.texture  = texture;
        this.front    = front;
        // The camera opens once the surface exists, whether that happens before or after onResume.
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { openIfReady(); }
            // A new view size changes the crop and rotation, so the transform is redone.
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { configureTransform(); }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }

    // ---- Permission ---------------------------------------------------------

    public static boolean hasPermission(Activity a) {
        return a.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity a, int requestCode) {
        a.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    // ---- Lifecycle ----------------------------------------------------------

    /** Call from the Activity's onResume. */
    public void onResume() {
        // The thread must start first, because openIfReady() does nothing while bgHandler is null.
        startBackground();
        openIfReady();
    }

    /** Call from the Activity's onPause. */
    public void onPause() {
        // The session and device are closed while their handler thread is still running, and only
        // then is the thread stopped.
        close();
        stopBackground();
    }

    /**
     * The answer to the camera permission request: the camera opens, or the screen says why not
     * and closes. An empty result array, as from an interrupted request, counts as a denial.
     */
    public void onPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else {
            Toast.makeText(activity, "Camera permission is needed for this effect", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /** Called once the user grants the camera permission. */
    public void onPermissionGranted() {
        openIfReady();
    }

    /**
     * Freeze on the current frame: stop the repeating request so no more frames
     * reach the preview surface. The texture keeps its last frame until resume().
     */
    public boolean isFrozen() { return frozen; }

    public void freeze() {
        // The flag is set even with no session yet, so a session that finishes configuring later
        // stays stopped.
        frozen = true;
        CameraCaptureSession s = session;
        if (s == null) return;
        try {
            s.stopRepeating();   // sends no more frames; the last frame stays on the texture
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "CameraPreview: freeze failed", e);
        }
    }

    public void resume() {
        // With no session yet, repeat() does nothing, and onConfigured starts streaming instead
        // because frozen is now false.
        frozen = false;
        repeat();
    }

    // ---- Camera open/configure ---------------------------------------------

    private void openIfReady() {
        // Each gate has its own retry: the surface callback, onResume and onPermissionGranted all
        // call this again.
        if (camera != null || bgHandler == null) return;
        if (!texture.isAvailable()) return;
        if (!hasPermission(activity)) return;

        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        int wanted = front ? CameraCharacteristics.LENS_FACING_FRONT
                           : CameraCharacteristics.LENS_FACING_BACK;
        try {
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) { Log.e(TAG, "CameraPreview: no camera"); return; }
            String chosen = null;
            for (String id : ids) {
                CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == wanted) { chosen = id; break; }
            }
            // With no camera facing the wanted way, the first listed camera is used.
            if (chosen == null) chosen = ids[0];

            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(chosen);
            Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = (orientation != null) ? orientation : 90;

            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) { Log.e(TAG, "CameraPreview: no stream map"); return; }
            previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class),
                    texture.getWidth(), texture.getHeight());

            // Runs now that previewSize and sensorOrientation are set for the chosen camera.
            configureTransform();
            cameraManager.openCamera(chosen, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    // These callbacks run on the main thread, which outlives the background one: a
                    // device that opens after onPause, or after a second open, is closed at once.
                    if (bgHandler == null || camera != null) { device.close(); return; }
                    camera = device;
                    startSession();
                }
                @Override public void onDisconnected(CameraDevice device) {
                    device.close();
                    camera = null;
                }
                @Override public void onError(CameraDevice device, int error) {
                    Log.e(TAG, "CameraPreview: camera error " + error);
                    device.close();
                    camera = null;
                }
            }, new Handler(Looper.getMainLooper()));

        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "CameraPreview: open failed", e);
        }
    }

    /** The size closest to the view's aspect with no side above 1920, largest on near ties. */
    private static Size chooseSize(Size[] sizes, int vw, int vh) {
        // 1280x720 is used only when the camera lists no sizes.
        if (sizes == null || sizes.length == 0) return new Size(1280, 720);
        // Long side over short side, so orientation does not matter. max(1, ...) guards a view not
        // yet measured, and 1080x1920 gives 1.778.
        float targetAspect = (float) Math.max(vw, vh) / Math.max(1, Math.min(vw, vh));
        Size best = null;
        float bestScore = Float.MAX_VALUE;
        long bestArea = 0;
        for (Size s : sizes) {
            int w = Math.max(s.getWidth(), s.getHeight());
            int h = Math.min(s.getWidth(), s.getHeight());
            // Sizes with a side above 1920 are never picked. If every size is skipped, sizes[0] is
            // used.
            if (w > 1920 || h == 0) continue;
            float aspect = (float) w / h;
            float score = Math.abs(aspect - targetAspect);
            long area = (long) w * h;
            // Scores within 0.01 count as a tie and the larger area wins. For target 1.778,
            // 1920x1080 beats 1280x720 even though both score 0.
            if (score < bestScore - 0.01f || (Math.abs(score - bestScore) <= 0.01f && area > bestArea)) {
                best = s;
                bestScore = score;
                bestArea = area;
            }
        }
        return best != null ? best : sizes[0];
    }

    private void startSession() {
        if (camera == null || previewSize == null || !texture.isAvailable()) return;
        try {
            SurfaceTexture st = texture.getSurfaceTexture();
            // The buffer must be the chosen size, because configureTransform() scales from
            // previewSize.
            st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            surface = new Surface(st);

            builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            camera.createCaptureSession(Collections.singletonList(surface),
                new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession s) {
                        // camera is null if the device disconnected or failed while the session
                        // was configuring.
                        if (camera == null) return;
                        session = s;
                        // If it was frozen while the session was still opening, do
                        // not let it start streaming.
                        if (!frozen) repeat();
                    }
                    @Override public void onConfigureFailed(CameraCaptureSession s) {
                        Log.e(TAG, "CameraPreview: session configure failed");
                    }
                }, bgHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "CameraPreview: session failed", e);
        }
    }

    /** Starts the repeating preview request, if there is a session. */
    private void repeat() {
        // Local copies, because the session is set on the background thread.
        CameraCaptureSession s = session;
        CaptureRequest.Builder b = builder;
        if (s == null || b == null) return;
        try {
            s.setRepeatingRequest(b.build(), null, bgHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "CameraPreview: repeat failed", e);
        }
    }

    private void close() {
        // The session is closed before the device that owns it.
        if (session != null)  { session.close();  session = null; }
        if (camera  != null)  { camera.close();   camera  = null; }
        if (surface != null)  { surface.release(); surface = null; }
    }

    private void startBackground() {
        // Calling this twice keeps the single thread already running.
        if (bgThread != null) return;
        bgThread = new HandlerThread("OsMentalistCamera");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
    }

    private void stopBackground() {
        if (bgThread == null) return;
        bgThread.quitSafely();
        // Waits for pending camera callbacks to finish. An interrupt ends the wait early.
        try { bgThread.join(); } catch (InterruptedException ignored) {}
        bgThread = null;
        bgHandler = null;
    }

    /** Keeps the preview upright and filling the view regardless of sensor orientation. */
    private void configureTransform() {
        if (previewSize == null) return;
        int vw = texture.getWidth();
        int vh = texture.getHeight();
        if (vw == 0 || vh == 0) return;

        // getRotation() returns 0..3 quarter turns, so 1 becomes 90 degrees.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // A sensor mounted at 90 or 270 delivers buffers with width and height swapped relative to
        // the display's natural orientation.
        boolean swapped = (sensorOrientation == 90 || sensorOrientation == 270);
        float bufW = swapped ? previewSize.getHeight() : previewSize.getWidth();
        float bufH = swapped ? previewSize.getWidth()  : previewSize.getHeight();
        float displayW = (rotation % 180 == 0) ? bufW : bufH;
        float displayH = (rotation % 180 == 0) ? bufH : bufW;

        float cx = vw / 2f, cy = vh / 2f;
        RectF viewRect = new RectF(0, 0, vw, vh);
        RectF bufRect  = new RectF(0, 0, bufW, bufH);
        bufRect.offset(cx - bufRect.centerX(), cy - bufRect.centerY());

        Matrix matrix = new Matrix();
        // Maps the view onto a buffer-shaped rectangle with the same centre, then rotates that
        // back against the display rotation.
        matrix.setRectToRect(viewRect, bufRect, Matrix.ScaleToFit.FILL);
        if (rotation != 0) matrix.postRotate(-rotation, cx, cy);

        // max() scales until both sides cover the view, so the preview fills it and the overflow
        // is cropped rather than letterboxed.
        float scale = Math.max(vw / displayW, vh / displayH);
        matrix.postScale(scale, scale, cx, cy);
        texture.setTransform(matrix);
    }
}
