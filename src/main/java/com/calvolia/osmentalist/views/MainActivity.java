/*
 * Builds the launcher list. onCreate sets up an empty padded scroll column once, and onResume
 * refills it with a heading, the count of free effects and one tappable row for each entry of
 * EffectCatalog.all(). The lock label comes from EffectActivity.isLocked, and each row opens
 * EffectActivity for its effect.
 */
package com.calvolia.osmentalist.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvolia.osmentalist.core.Brand;
import com.calvolia.osmentalist.core.EffectCatalog;

/** The start: every active effect in title order, each opening its own page. */
public class MainActivity extends Activity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.applyWindow(this);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Brand.dp(this, 16);
        list.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(Brand.background());
        scroll.addView(list);
        setContentView(scroll);
    }

    // Filled on every return, so an effect unlocked meanwhile loses its lock mark.
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first, or each resume would append a second copy of every row.
        list.removeAllViews();
        list.addView(Brand.title(this, "OsMentalist", 32));
        TextView free = Brand.text(this, EffectCatalog.freeCount() + " effects free - unlock the rest once",
                14, Brand.TEXT_DIM);
        free.setGravity(Gravity.CENTER);
        list.addView(free);

        for (EffectCatalog.Effect effect : EffectCatalog.all()) {
            list.addView(row(effect));
        }
    }

    private LinearLayout row(EffectCatalog.Effect effect) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Brand.panel(this));
        int pad = Brand.dp(this, 12);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gap above each row is the same 12dp as its padding.
        lp.topMargin = pad;
        row.setLayoutParams(lp);

        ImageView icon = new ImageView(this);
        icon.setImageResource(effect.iconRes);
        int size = Brand.dp(this, 56);
        row.addView(icon, new LinearLayout.LayoutParams(size, size));

        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(pad, 0, 0, 0);
        TextView title = Brand.title(this, effect.title, 20);
        title.setGravity(Gravity.START);
        words.addView(title);
        words.addView(Brand.text(this, effect.blurb, 14, Brand.TEXT_DIM));
        if (EffectActivity.isLocked(effect)) words.addView(Brand.text(this, "Locked", 12, Brand.GOLD_DIM));
        // Width 0 with weight 1 lets the words take all the space the 56dp icon leaves.
        row.addView(words, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        row.setClickable(true);
        // The row opens that effect's page through the intent EffectActivity.open builds.
        row.setOnClickListener(v -> startActivity(EffectActivity.open(this, effect)));
        return row;
    }
}
