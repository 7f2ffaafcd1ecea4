/*
 * Runs a full-screen camera screen where a transparent overlay steps through a tap sequence above
 * a live TextureView preview. onCreate stacks the preview texture and the overlay in a
 * FrameLayout, picks the card bitmap, and wires overlay callbacks that freeze and resume the
 * preview. The overlay goes from live to frozen on a single tap, then to inside on the next tap,
 * which starts the ripple, flash and fade-in animators. While inside, the card can be dragged; a
 * double tap on it animates it upward and back to live. Lifecycle methods forward resume, pause
 * and permission results to the preview.
 */
package com.calvolia.osmentalist.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.calvolia.osmentalist.models.EffectCardSettings;

/**
 * Card Through the Phone — immersive camera screen. The first tap freezes the
 * camera image at the touch point; the second tap resumes the live preview and
 * pushes the effect card "into" the picture with a ripple and a white flash.
 * While inside, the card can be dragged around; a double-tap on the card pulls
 * it back out of the screen.
 */
public class CardThroughPhoneActivity extends Activity {

    private static final String TAG = "GCSDEBUG";
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int REQ_CAMERA = 4711;

    /** Optional intent extra: card code to use instead of the assigned card. */
    public static final String EXTRA_CARD = "ctp_card";

    /**
     * Created in onCreate and shared by the host callbacks and every lifecycle method, so those
     * callbacks assume onCreate has run.
     */
    private CameraPreview preview;
    private OverlayView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        TextureView texture = new TextureView(this);
        root.addView(texture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        preview = new CameraPreview(this, texture, false);

        // The extra is used only if EffectCardSettings.isValid accepts it; any rejected code falls
        // back to the card assigned to the through-the-phone effect.
        String code = getIntent().getStringExtra(EXTRA_CARD);
        if (!EffectCardSettings.isValid(this, code)) {
            code = EffectCardSettings.getCardCode(this, EffectCardSettings.EFFECT_CARD_THROUGH);
        }
        Log.d(TAG, "CardThroughPhone: card " + code);

        overlay = new OverlayView(this);
        // The bitmap may stay null; cardH and onDraw both handle a null card, so the taps and
        // ripple still work without one.
        overlay.card = EffectCardSettings.loadFront(this, code, 500);
        overlay.host = new OverlayView.Host() {
            @Override public void onFreezeTap() {
                preview.freeze();
                Log.d(TAG, "CardThroughPhone: frozen");
            }
            @Override public void onPushTap() {
                preview.resume();
                Log.d(TAG, "CardThroughPhone: card inside");
            }
            @Override public void onPulledOut() {
                Log.d(TAG, "CardThroughPhone: card pulled out");
            }
        };
        // Added after the texture so it draws above the preview and receives touches first.
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Requested after the views exist; the answer arrives in onRequestPermissionsResult and is
        // passed on to the preview.
        if (!CameraPreview.hasPermission(this))
            CameraPreview.requestPermission(this, REQ_CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars are hidden again on every resume, since returning from another screen can bring
        // them back.
        hideSystemBars();
        preview.onResume();
    }

    @Override
    protected void onPause() {
        // The preview is paused before super.onPause, the reverse of the order used in onResume.
        preview.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops update listeners from calling invalidate on a view that is being torn down.
        overlay.cancelAnimations();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Swiping shows the bars only transiently, and regaining focus after a dialog or such a
        // swipe hides them again.
        if (hasFocus) hideSystemBars();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        preview.onPermissionResult(grantResults);
    }

    private void hideSystemBars() {
        // API 30 and later use the insets controller; older versions fall back to the deprecated
        // system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Draws the effect while frozen/animating: an expanding ring ripple at the
     * touch point, then the card materialising at the touch point, and finally
     * the card flying off the top of the screen when pulled out.
     */
    private static final class OverlayView extends View {

        /**
         * Lets the overlay report its tap-driven state changes to the activity without knowing
         * about the camera.
         */
        interface Host {
            void onFreezeTap();
            void onPushTap();
            void onPulledOut();
        }

        Host host;
        Bitmap card;

        private static final int ST_LIVE = 0;
        private static final int ST_FROZEN = 1;
        private static final int ST_INSIDE = 2;
        private static final int ST_LEAVING = 3;

        /**
         * Moves LIVE to FROZEN on a tap, FROZEN to INSIDE on the next tap, INSIDE to LEAVING on a
         * double tap on the card, and LEAVING to LIVE when the exit animation ends.
         */
        private int state = ST_LIVE;

        // animated state
        private float cardX, cardY;       // card geometry in view px (center, scale 1)
        /**
         * Zero means the card is not drawn; only inAnim raises it and the end of outAnim resets
         * it.
         */
        private float cardAlpha = 0f;
        private float cardScale = 1f;
        /**
         * Touch point recorded at the freeze tap; it is both the ripple centre and the card's
         * starting centre before clamping.
         */
        private float rippleX, rippleY;
        private float rippleT = -1f;      // 0..1, <0 = not running
        private float flash = 0f;         // white flash on push

        /**
         * Kept so cancelAnimations can stop them; each push or pull replaces the previous
         * instance.
         */
        private ValueAnimator rippleAnim, inAnim, outAnim;

        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint flashPaint = new Paint();
        private final RectF rect = new RectF();

        private final GestureDetector gestures;
        private boolean draggingCard = false;
        /**
         * Offset from the card centre to the finger at ACTION_DOWN, so dragging does not snap the
         * card's centre under the finger.
         */
        private float grabDX, grabDY;

        OverlayView(Context context) {
            super(context);
            shadowPaint.setColor(Color.BLACK);
            ripplePaint.setStyle(Paint.Style.STROKE);
            ripplePaint.setColor(0xFFFFFFFF);
            flashPaint.setColor(0xFFFFFFFF);

            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true here is what lets GestureDetector go on to report taps and double
                // taps for this gesture.
                @Override public boolean onDown(MotionEvent e) { return true; }

                // Fires on every tap, including the first tap of a double tap, so in INSIDE or
                // LEAVING single taps fall through and do nothing.
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    if (state == ST_LIVE) {
                        rippleX = e.getX();
                        rippleY = e.getY();
                        state = ST_FROZEN;
                        if (host != null) host.onFreezeTap();
                        return true;
                    } else if (state == ST_FROZEN) {
                        pushIn();
                        return true;
                    }
                    return false;
                }

                @Override public boolean onDoubleTap(MotionEvent e) {
                    // A double tap only acts while inside and when it lands on the card; elsewhere
                    // it is ignored.
                    if (state == ST_INSIDE && onCard(e.getX(), e.getY())) {
                        pullOut();
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Card width is 42% of the view width; for a 1080 px wide view that is 453.6 px.
         */
        private float cardW() { return getWidth() * 0.42f; }
        /**
         * Height keeps the bitmap's aspect ratio: a 500x700 bitmap on a 1080 px view gives 453.6 *
         * 700 / 500 = 635.04 px. A missing or zero-width bitmap falls back to a 1.4 ratio.
         */
        private float cardH() {
            if (card == null || card.getWidth() <= 0) return cardW() * 1.4f;
            return cardW() * card.getHeight() / (float) card.getWidth();
        }

        /**
         * An axis-aligned hit test at scale 1; it ignores the -4 degree tilt and cardScale used
         * when drawing.
         */
        private boolean onCard(float x, float y) {
            return Math.abs(x - cardX) <= cardW() / 2f && Math.abs(y - cardY) <= cardH() / 2f;
        }

        /**
         * ValueAnimator.cancel also fires onAnimationEnd, so cancelling outAnim still runs its end
         * listener, resetting the card to LIVE and calling host.onPulledOut.
         */
        void cancelAnimations() {
            if (inAnim != null) inAnim.cancel();
            if (outAnim != null) outAnim.cancel();
            if (rippleAnim != null) rippleAnim.cancel();
        }

        private void pushIn() {
            state = ST_INSIDE;

            // clamp the card centre so the whole card stays inside the view
            float hw = cardW() / 2f, hh = cardH() / 2f;
            // With a 1080 px wide view, hw is 226.8, so a tap at x = 100 puts the card centre at
            // 226.8 and keeps its left edge on screen.
            cardX = Math.max(hw, Math.min(getWidth() - hw, rippleX));
            cardY = Math.max(hh, Math.min(getHeight() - hh, rippleY));

            // The preview resumes before the animators start, so the ripple plays over the live
            // image rather than the frozen one.
            if (host != null) host.onPushTap();

            // ripple + screen flash
            rippleAnim = ValueAnimator.ofFloat(0f, 1f);
            rippleAnim.setDuration(900);
            rippleAnim.setInterpolator(new DecelerateInterpolator());
            rippleAnim.addUpdateListener(a -> {
                rippleT = (float) a.getAnimatedValue();
                // Flash starts at 0.55 and reaches zero once rippleT passes 0.55 / 1.4, about
                // 0.39, so it fades well before the rings finish.
                flash = Math.max(0f, 0.55f - rippleT * 1.4f);
                invalidate();
            });
            rippleAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // A negative rippleT turns the ring drawing off in onDraw.
                    rippleT = -1f;
                    flash = 0f;
                    invalidate();
                }
            });
            rippleAnim.start();

            // card fades in and settles — it is now "inside"
            inAnim = ValueAnimator.ofFloat(0f, 1f);
            inAnim.setDuration(700);
            // The short delay lets the ripple and flash begin just before the card starts to
            // appear.
            inAnim.setStartDelay(80);
            inAnim.setInterpolator(new DecelerateInterpolator());
            inAnim.addUpdateListener(a -> {
                cardAlpha = (float) a.getAnimatedValue();
                // Scale shrinks from 1.25 to 1.0 as alpha rises; at alpha 0.5 the scale is 1.125,
                // so the card seems to settle into the picture.
                cardScale = 1.25f - 0.25f * cardAlpha;
                invalidate();
            });
            inAnim.start();
        }

        private void pullOut() {
            state = ST_LEAVING;
            final float startY = cardY;
            // The centre ends one card height above the top; even at the final 1.15 scale the
            // bottom edge sits at -0.425 of the height, off screen.
            final float endY = -cardH();

            outAnim = ValueAnimator.ofFloat(0f, 1f);
            outAnim.setDuration(600);
            outAnim.setInterpolator(new AccelerateInterpolator());
            outAnim.addUpdateListener(a -> {
                float t = (float) a.getAnimatedValue();
                cardY = startY + (endY - startY) * t;
                cardScale = 1f + 0.15f * t;
                invalidate();
            });
            outAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // cardX is kept, so only the state, alpha and scale need restoring before the
                    // next cycle.
                    cardAlpha = 0f;
                    cardScale = 1f;
                    state = ST_LIVE;
                    if (host != null) host.onPulledOut();
                    invalidate();
                }
            });
            outAnim.start();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The detector sees every event first; returning true below claims the whole gesture
            // so ACTION_MOVE and ACTION_UP keep arriving.
            gestures.onTouchEvent(e);
            // Dragging is tied to INSIDE, so touches during freeze, push or exit never move the
            // card.
            if (state == ST_INSIDE) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (onCard(e.getX(), e.getY())) {
                            draggingCard = true;
                            grabDX = e.getX() - cardX;
                            grabDY = e.getY() - cardY;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (draggingCard) {
                            float hw = cardW() / 2f, hh = cardH() / 2f;
                            // Uses the same clamp as pushIn, so a drag can never push any part of
                            // the card past the view edges.
                            cardX = Math.max(hw, Math.min(getWidth() - hw, e.getX() - grabDX));
                            cardY = Math.max(hh, Math.min(getHeight() - hh, e.getY() - grabDY));
                            invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        draggingCard = false;
                        break;
                }
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // the effect card, slightly tilted, with a drop shadow
            if (cardAlpha > 0f && card != null) {
                // The drawn size includes cardScale, unlike the hit box in onCard.
                float w = cardW() * cardScale, h = cardH() * cardScale;
                canvas.save();
                // Canvas rotation is clockwise for positive angles, so -4 tilts the card and its
                // shadow slightly counter-clockwise about the card centre.
                canvas.rotate(-4f, cardX, cardY);

                // The shadow offset is 1.2% of the width to the right and 1.5 times that downward;
                // for 1080 px that is 12.96 px right and 19.44 px down.
                float shadow = getWidth() * 0.012f;
                rect.set(cardX - w / 2f + shadow, cardY - h / 2f + shadow * 1.5f,
                         cardX + w / 2f + shadow, cardY + h / 2f + shadow * 1.5f);
                shadowPaint.setAlpha(Math.round(90 * cardAlpha));
                // Corner radius is 6% of the scaled width; it rounds only the shadow, while the
                // bitmap stays a plain rectangle.
                canvas.drawRoundRect(rect, w * 0.06f, w * 0.06f, shadowPaint);

                rect.set(cardX - w / 2f, cardY - h / 2f, cardX + w / 2f, cardY + h / 2f);
                bmpPaint.setAlpha(Math.round(255 * cardAlpha));
                // A null source rect scales the whole bitmap into the card rectangle.
                canvas.drawBitmap(card, null, rect, bmpPaint);
                canvas.restore();
            }

            // expanding ripple rings at the push point
            if (rippleT >= 0f) {
                // The maximum ring radius is 60% of the diagonal; for a 1080x1920 view that is
                // about 0.6 * 2203 = 1322 px.
                float r = (float) Math.hypot(getWidth(), getHeight()) * 0.6f;
                ripplePaint.setStrokeWidth(getWidth() * 0.012f);
                for (int ring = 0; ring < 3; ring++) {
                    // Each ring lags the one before by 0.12, so at rippleT 0.2 the third ring,
                    // with t = -0.04, is skipped, and at the end it only reaches 76% of the
                    // radius.
                    float t = rippleT - ring * 0.12f;
                    if (t <= 0f) continue;
                    // Each ring fades from alpha 200 toward 0 as its own t approaches 1.
                    ripplePaint.setAlpha(Math.round(200 * (1f - t)));
                    canvas.drawCircle(rippleX, rippleY, r * t, ripplePaint);
                }
            }

            // white flash that fades with the ripple
            if (flash > 0f) {
                // At its 0.55 peak the flash is drawn at alpha 140 over the whole view.
                flashPaint.setAlpha(Math.round(255 * flash));
                canvas.drawRect(0, 0, getWidth(), getHeight(), flashPaint);
            }
        }
    }
}
