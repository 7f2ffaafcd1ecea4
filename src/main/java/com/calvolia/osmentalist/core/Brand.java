/*
 * Static helpers for the app's look: palette constants, a title typeface, and factories that build
 * gradient backgrounds, panels, text views and pill buttons entirely from GradientDrawable and
 * RippleDrawable. All sizes are given in dp and converted by dp() using the context's display
 * density, which is why most helpers take a Context. A button is made by baseButton(), styled by
 * goldButton() or outlineButton(), and inRow() then gives it an equal share of a horizontal
 * LinearLayout.
 */
package com.calvolia.osmentalist.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared visual language for every screen: deep purple gradient
 * backgrounds, serif gold title text, rounded panels with gold trim,
 * and gold-accented buttons. All colors/fonts live here.
 *
 * Pure View drawing: every background and panel below is a
 * GradientDrawable, no bitmap assets are used.
 */
public final class Brand {

  /**
   * Holds only static members; the private constructor prevents instances.
   */
  private Brand() {}

  // Palette
  public static final int PURPLE_TOP    = 0xFF2B2350; // deep royal purple
  public static final int PURPLE_BOTTOM = 0xFF120E26; // near-black indigo
  public static final int PURPLE_PANEL  = 0xFF1C1736; // muted panel fill
  public static final int PURPLE_LINE   = 0xFF3A2E78; // hairline borders
  public static final int GOLD          = 0xFFE8C35A; // warm gold accent
  public static final int GOLD_LIGHT    = 0xFFFFE9A8; // highlight shade
  public static final int GOLD_DIM      = 0x99E8C35A; // gold at 60% alpha
  public static final int TEXT          = 0xFFF3EEDC; // warm off-white body
  public static final int TEXT_DIM      = 0xFFB4AACB; // secondary text

  // Bold serif for titles. Body copy stays sans (system default).
  public static final Typeface TITLE_FACE =
      Typeface.create(Typeface.SERIF, Typeface.BOLD);

  // ── Backgrounds & surfaces ───────────────────────────────────────────────

  public static GradientDrawable background() {
    // Fills top to bottom from PURPLE_TOP to PURPLE_BOTTOM; each call returns a new drawable, so
    // views never share one.
    return new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { PURPLE_TOP, PURPLE_BOTTOM });
  }

  /** Rounded-corner panel with a gold trim line - used for section cards. */
  public static GradientDrawable panel(Context ctx) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(PURPLE_PANEL);
    d.setCornerRadius(dp(ctx, 16));
    // The stroke is at least 1 pixel, so the trim still shows on screens where 1 dp would round to
    // 0.
    d.setStroke(Math.max(1, dp(ctx, 1)), GOLD_DIM);
    return d;
  }

  /**
   * Colors a window's status bar and navigation bar to match the screen
   * background instead of defaulting to a mismatched flat color.
   */
  public static void applyWindow(Activity activity) {
    Window window = activity.getWindow();
    window.getDecorView();
    window.setStatusBarColor(PURPLE_TOP);
    window.setNavigationBarColor(PURPLE_BOTTOM);
    // The icon appearance is changed only on API 30 and up, where WindowInsetsController exists;
    // older versions keep the icon style the theme gives.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = window.getDecorView().getWindowInsetsController();
      // The controller may be null, in which case only the bar colors change; passing 0 as the
      // value with both flags in the mask clears them, giving light icons.
      if (c != null) {
        // Light icons over the dark purple bars.
        c.setSystemBarsAppearance(
            0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
      }
    }
  }

  // ── Text ─────────────────────────────────────────────────────────────────

  public static TextView title(Context ctx, String text, float sp) {
    TextView tv = new TextView(ctx);
    tv.setText(text);
    tv.setTextColor(GOLD);
    tv.setTypeface(TITLE_FACE);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    tv.setGravity(Gravity.CENTER);
    // A centered 6 dp glow in GOLD at 40% alpha, i.e. round(0.4 * 255) = 102.
    tv.setShadowLayer(dp(ctx, 6), 0, 0, alpha(GOLD, 0.4f));
    return tv;
  }

  public static TextView text(Context ctx, String text, float sp, int color) {
    TextView tv = new TextView(ctx);
    tv.setText(text);
    tv.setTextColor(color);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    // Adds 15% to the font's normal line height.
    tv.setLineSpacing(0, 1.15f);
    return tv;
  }

  // ── Buttons ──────────────────────────────────────────────────────────────

  /** Solid gold pill button - the primary call-to-action. */
  public static TextView goldButton(Context ctx, String label) {
    TextView b = baseButton(ctx, label);
    GradientDrawable fill = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { GOLD_LIGHT, GOLD });
    fill.setCornerRadius(dp(ctx, 26));
    // Translucent dark indigo ripple over the gold fill; the text uses PURPLE_BOTTOM for contrast.
    b.setBackground(ripple(fill, 0x55120E26));
    b.setTextColor(PURPLE_BOTTOM);
    return b;
  }

  /** Outlined pill button - for secondary/less-prominent actions. */
  public static TextView outlineButton(Context ctx, String label) {
    TextView b = baseButton(ctx, label);
    GradientDrawable fill = new GradientDrawable();
    fill.setColor(PURPLE_PANEL);
    fill.setCornerRadius(dp(ctx, 26));
    fill.setStroke(dp(ctx, 2), GOLD);
    // Translucent gold ripple; the 26 dp corners on a 52 dp minimum height round the ends fully.
    b.setBackground(ripple(fill, 0x44E8C35A));
    b.setTextColor(GOLD);
    return b;
  }

  /**
   * A TextView made to act as a button: clickable and focusable so it takes clicks and focus, with
   * callers adding the background and text color.
   */
  private static TextView baseButton(Context ctx, String label) {
    TextView b = new TextView(ctx);
    b.setText(label);
    b.setAllCaps(false);
    b.setTypeface(TITLE_FACE);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(ctx, 20), dp(ctx, 12), dp(ctx, 20), dp(ctx, 12));
    b.setMinHeight(dp(ctx, 52));
    b.setClickable(true);
    b.setFocusable(true);
    return b;
  }

  /** A button taking an equal share of a row, with a small gap each side. */
  public static TextView inRow(Context ctx, TextView button, View.OnClickListener click) {
    button.setOnClickListener(click);
    // Width 0 with weight 1 makes the buttons in one row split its width equally.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    lp.setMargins(dp(ctx, 4), 0, dp(ctx, 4), 0);
    button.setLayoutParams(lp);
    return button;
  }

  public static RippleDrawable ripple(Drawable content, int rippleColor) {
    // With no mask drawable, the ripple is clipped to the content's shape.
    return new RippleDrawable(
        ColorStateList.valueOf(rippleColor), content, null);
  }

  // ── Dividers & shared widgets ────────────────────────────────────────────

  /** Thin gold rule used between sections. */
  public static View divider(Context ctx) {
    // The caller sets its size; the color is GOLD's RGB at low alpha.
    View v = new View(ctx);
    v.setBackgroundColor(0x33E8C35A);
    return v;
  }

  // ── Helpers ──────────────────────────────────────────────────────────────

  public static int dp(Context ctx, float value) {
    // Example: 16 dp at density 2.0 gives 32 px; 1 dp at density 0.75 rounds to 1 px.
    return Math.round(
        value * ctx.getResources().getDisplayMetrics().density);
  }

  public static int alpha(int color, float a) {
    // Replaces the alpha channel and ignores the original one: alpha(GOLD, 0.4f) gives alpha 102
    // with GOLD's red, green and blue.
    return Color.argb(Math.round(a * 255),
        Color.red(color), Color.green(color), Color.blue(color));
  }
}
