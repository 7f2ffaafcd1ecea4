/*
 * Turns the live camera into a staged photo: Shutter grabs the current TextureView frame, freezes
 * the preview and shows the frame under an opaque veil. Taps on the frozen photo choose the card,
 * either the stored one or from two covert taps, and develop draws it faintly onto a copy before
 * fading the veil. The fields frozen and developed hold the stage: both null means live, frozen
 * alone means waiting for taps, both set means finished. retake resets them and the buttons.
 */
package com.calvolia.osmentalist.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvolia.osmentalist.core.Brand;
import com.calvolia.osmentalist.models.EffectCardSettings;

/**
 * Ghost in Photo: the shutter freezes the camera picture under a gray veil; a tap (preset card)
 * or two covert taps (column = suit, height = rank) develop it, and the card appears faintly in
 * the background of the photo. Save keeps it in Pictures/OsMentalist; Retake starts again.
 */
public class GhostInPhotoActivity extends Activity {
    private static final String TAG = "GCSDEBUG";
    private static final int REQ_CAMERA = 4713;
    /**
     * Fill of the veil view; takePhoto sets the veil fully opaque and develop fades it out.
     */
    private static final int VEIL_GRAY = 0xB0808080;
    /** How strongly the card shows through the photo: a ghost, not a sticker. */
    private static final int GHOST_ALPHA = 80;

    private CameraPreview preview;
    private TextureView texture;
    private ImageView photo;
    private View veil;
    private TextView shutter, save, retake;
    private Bitmap frozen, developed;
    /**
     * char 0 stands for "no suit yet", so the next covert tap is read as the first.
     */
    private char covertSuit;   // the first covert tap's suit, 0 until it is made

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Children stack in the order added: live texture, then the frozen photo, then the veil,
        // with the button bar added last on top.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        texture = new TextureView(this);
        root.addView(texture, full());
        preview = new CameraPreview(this, texture, false);

        photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_XY);
        photo.setVisibility(View.GONE);
        photo.setOnTouchListener((v, e) -> {
            // Returning true claims the whole gesture so its ACTION_UP arrives; only the lifting
            // finger counts as a tap.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) onPhotoTap(e.getX(), e.getY(), v.getWidth(), v.getHeight());
            return true;
        });
        root.addView(photo, full());
        veil = new View(this);
        veil.setBackgroundColor(VEIL_GRAY);
        veil.setVisibility(View.GONE);
        root.addView(veil, full());

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        shutter = Brand.inRow(this, Brand.goldButton(this, "Shutter"), v -> takePhoto());
        save = Brand.inRow(this, Brand.outlineButton(this, "Save"), v -> savePhoto());
        retake = Brand.inRow(this, Brand.outlineButton(this, "Retake"), v -> retake());
        bar.addView(shutter);
        bar.addView(save);
        bar.addView(retake);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bp.bottomMargin = Brand.dp(this, 24);
        root.addView(bar, bp);
        setContentView(root);
        // Sets the starting state: live preview, Shutter shown, Save and Retake hidden.
        retake();

        if (!CameraPreview.hasPermission(this))
            CameraPreview.requestPermission(this, REQ_CAMERA);
    }

    private static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        preview.onResume();
    }

    @Override
    protected void onPause() {
        preview.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to other request codes are ignored.
        if (requestCode != REQ_CAMERA) return;
        preview.onPermissionResult(grantResults);
    }

    /** The shutter: the picture freezes under the gray veil. */
    private void takePhoto() {
        Bitmap shot = texture.getBitmap();
        // getBitmap gives null while the texture has no surface, so an early tap on Shutter does
        // nothing.
        if (shot == null) return;   // no picture yet
        frozen = shot;
        preview.freeze();
        photo.setImageBitmap(frozen);
        photo.setVisibility(View.VISIBLE);
        veil.setAlpha(1f);
        veil.setVisibility(View.VISIBLE);
        // Nothing covers the photo while it waits for its taps: Save and Retake come once it develops.
        shutter.setVisibility(View.GONE);
    }

    private void onPhotoTap(float x, float y, int width, int height) {
        // Taps before the shutter or after development are ignored, so a finished photo cannot be
        // developed twice.
        if (frozen == null || developed != null) return;
        String slot = EffectCardSettings.EFFECT_GHOST;
        if (!EffectCardSettings.isCovert(this, slot)) {
            develop(EffectCardSettings.getCardCode(this, slot));
        } else if (covertSuit == 0) {
            // The first covert tap reads the suit from x across the width; the second reads the
            // rank from y down the height.
            covertSuit = EffectCardSettings.suitFromTap(x, width);
        } else {
            develop(EffectCardSettings.code(EffectCardSettings.rankFromTap(y, height), covertSuit));
        }
    }

    /** The card, softened and faint, in the upper background of the photo; the veil lifts. */
    private void develop(String code) {
        Log.d(TAG, "GhostInPhoto: developing " + EffectCardSettings.nameOf(this, code));
        int w = frozen.getWidth(), h = frozen.getHeight();
        // The card is loaded at a third of the photo's width before softening.
        Bitmap card = EffectCardSettings.soften(EffectCardSettings.loadFront(this, code, w / 3), 3);
        // A mutable ARGB_8888 copy takes the drawing, so frozen itself is never marked.
        developed = frozen.copy(Bitmap.Config.ARGB_8888, true);
        // If no card image loads, the photo still develops, only without the ghost.
        if (card != null) {
            Canvas canvas = new Canvas(developed);
            // For a 1080 x 1920 frame, cw = 324 and the card is centred at (756, 480); a 200 x 300
            // card gives ch = 486, a rect from 594,237 to 918,723.
            float cw = w * 0.3f, ch = cw * card.getHeight() / card.getWidth();
            canvas.save();
            // Tilts the card 8 degrees counter-clockwise about its own centre; restore undoes the
            // tilt after drawing.
            canvas.rotate(-8f, w * 0.7f, h * 0.25f);
            Paint ghost = new Paint(Paint.FILTER_BITMAP_FLAG);
            ghost.setAlpha(GHOST_ALPHA);
            canvas.drawBitmap(card, null, new RectF(w * 0.7f - cw / 2, h * 0.25f - ch / 2,
                    w * 0.7f + cw / 2, h * 0.25f + ch / 2), ghost);
            canvas.restore();
        }
        photo.setImageBitmap(developed);
        // The veil fades over 2.5 seconds while Save and Retake appear.
        veil.animate().alpha(0f).setDuration(2500).start();
        save.setVisibility(View.VISIBLE);
        retake.setVisibility(View.VISIBLE);
    }

    private void savePhoto() {
        if (developed == null) return;
        // A null uri means the save failed, and the toast says so.
        Uri uri = SignedCardActivity.saveToGallery(this, developed);
        Toast.makeText(this, uri != null ? "Saved to Pictures/OsMentalist" : "Could not save the photo",
                Toast.LENGTH_SHORT).show();
    }

    /** Back to the live camera for a new photo. */
    private void retake() {
        frozen = null;
        developed = null;
        covertSuit = 0;
        // Stops any fade still running, so it cannot keep changing the hidden veil; takePhoto sets
        // the alpha back to 1 itself.
        veil.animate().cancel();
        photo.setVisibility(View.GONE);
        veil.setVisibility(View.GONE);
        shutter.setVisibility(View.VISIBLE);
        save.setVisibility(View.GONE);
        retake.setVisibility(View.GONE);
        preview.resume();
    }
}
