/*
 * Every reader shares one static deque of frames. deliver adds a frame there and posts the
 * reader's listener on the handler it registered; the app's listener then pulls the frame back out
 * through acquireLatestImage. Only the newest reader to register a listener is fed, so deliver
 * needs a screen to have set its reader up first.
 */
package com.calvolia.osmentalist.views;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Test helper: the camera stand-in's frames. Robolectric's camera sends no pixels, so this shadow
 * of ImageReader plays YUV frames the test makes into the reader, on the reader's handler, as the
 * camera would.
 */
@Implements(ImageReader.class)
public class CameraFrames extends ShadowImageReader {
    /**
     * Guarded by its own lock, since deliver runs on the test thread while acquireLatestImage runs
     * on the camera thread.
     */
    private static final Deque<Image> frames = new ArrayDeque<>();
    /**
     * Replaced each time a listener is set, so older readers get no more frames.
     */
    private static CameraFrames latest;
    /** Set by a test: the camera thread is kept busy a moment once the reader is set up. */
    static boolean stallThread;

    @RealObject private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) {
        listener = l;
        handler = h;
        latest = this;
        // The stall is posted to the same handler that frames go to, so delivery waits behind it.
        if (stallThread) CameraEffectsTest.stall(h);
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (frames) {
            // Frames come back in the order they were delivered, one per call, and null once the
            // queue is empty.
            return frames.poll();
        }
    }

    /** The camera delivers one frame to the newest reader. */
    static void deliver(Image frame) {
        synchronized (frames) {
            frames.add(frame);
        }
        CameraFrames to = latest;
        to.handler.post(() -> to.listener.onImageAvailable(to.reader));
    }

    /** A frame of luma values (w x h), with neutral chroma. */
    static Image yuv(int[] luma, int w, int h) {
        byte[] y = new byte[w * h];
        for (int i = 0; i < y.length; i++) y[i] = (byte) luma[i];
        // Chroma is a quarter of the luma size: for 1280 x 720, the Y plane is 921600 bytes and
        // each chroma plane is 640 x 360, or 230400 bytes, all set to 128.
        byte[] uv = new byte[(w / 2) * (h / 2)];
        java.util.Arrays.fill(uv, (byte) 128);
        // Every plane is packed, with a row stride equal to its width and a pixel stride of 1; V
        // gets its own copy of the chroma bytes.
        Image.Plane[] planes = {plane(y, w, 1), plane(uv, w / 2, 1), plane(uv.clone(), w / 2, 1)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(byte[] data, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            // Each call returns a new wrapper starting at position 0, so reading one buffer does
            // not move another, though they share the same bytes.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }
}
