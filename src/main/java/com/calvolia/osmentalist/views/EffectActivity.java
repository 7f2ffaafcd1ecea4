/*
 * Shows one catalogue effect as a scrolling page that is torn down and rebuilt on each resume and
 * after most setting changes, so it always reflects stored settings and the current lock state.
 * onCreate resolves the effect from the intent extra and creates the BillingManager only if the
 * effect is locked at that moment. The billing callbacks fill in the price and report purchase
 * results in the shared message line. The Setup panel picks its rows from the effect's setup kind,
 * and each row writes straight to its own settings store. PeekSmith answers come back under
 * REQ_PEEK and restart prepare.
 */
package com.calvolia.osmentalist.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.calvolia.osmentalist.OsMentalist;
import com.calvolia.osmentalist.R;
import com.calvolia.osmentalist.core.BillingManager;
import com.calvolia.osmentalist.core.Brand;
import com.calvolia.osmentalist.core.EffectCatalog;
import com.calvolia.osmentalist.models.EffectCardSettings;
import com.calvolia.osmentalist.models.PokerDeck;
import com.calvolia.osmentalist.models.User;
import com.calvolia.osmentalist.peek.PeekDevice;
import com.calvolia.osmentalist.peek.PeekManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One effect's page: its title, Perform (or Unlock while it is locked), its Setup and its learn
 * text. The page sells the unlock, so it owns the BillingManager while it is open.
 */
public class EffectActivity extends Activity implements BillingManager.BillingListener {
    /**
     * Key of the effect id in the launching intent: open writes it and onCreate reads it back.
     */
    public static final String EXTRA_EFFECT = "effect";
    /**
     * Request code handed to PeekManager.prepare; onRequestPermissionsResult and onActivityResult
     * only act on answers that carry it.
     */
    private static final int REQ_PEEK = 4712;
    /**
     * Stored mode values in the same order as the Birthday, Number, Tape, Total labels in addCalc,
     * so a button's index is also its mode's index here.
     */
    private static final String[] CALC_MODES = {CalcSecret.MODE_BIRTHDAY, CalcSecret.MODE_NUMBER,
            CalcSecret.MODE_TAPE, CalcSecret.MODE_TOTAL};

    private EffectCatalog.Effect effect;
    private BillingManager billing;
    private LinearLayout page;
    /**
     * message keeps its text across rebuilds; peekStatus is null whenever the current page has no
     * PeekSmith status line.
     */
    private TextView unlockButton, message, peekStatus;
    /**
     * Null until the billing price query answers, and unlockLabel leaves the price off while it is
     * null.
     */
    private String price;

    /**
     * Moves to the UI thread before touching the view, and the null check skips pages built
     * without a status line.
     */
    private final PeekDevice.Listener peekListener = new PeekDevice.Adapter() {
        @Override public void onStateChanged(PeekDevice.State state, String msg) {
            runOnUiThread(() -> { if (peekStatus != null) peekStatus.setText(peekStatusText()); });
        }
    };

    /** Locked: not free, and the saved user has not bought the unlock. */
    public static boolean isLocked(EffectCatalog.Effect effect) {
        // A free effect is never locked, whoever is signed in.
        if (effect.free) return false;
        User user = OsMentalist.getInstance().getSavedUser();
        // With no saved user the effect counts as locked.
        return user == null || !user.hasFeature(EffectCatalog.UNLOCK_PRODUCT_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.applyWindow(this);
        effect = EffectCatalog.byId(getIntent().getStringExtra(EXTRA_EFFECT));
        // With no matching effect the activity closes before any view or billing exists, so build
        // never runs on a null page.
        if (effect == null) { finish(); return; }

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Brand.dp(this, 16);
        page.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(Brand.background());
        scroll.addView(page);
        setContentView(scroll);

        // Billing exists only when the effect is locked here; the Unlock button that uses it also
        // appears only on locked pages.
        if (isLocked(effect)) billing = new BillingManager(this, this);
        // Paired with the removal in onDestroy, so the listener lives exactly as long as the page.
        PeekManager.get(this).addListener(peekListener);
    }

    // Built on every return, so the page shows what changed meanwhile (Clock Force's next card).
    @Override
    protected void onResume() {
        super.onResume();
        build();
    }

    @Override
    protected void onDestroy() {
        // Billing and the listener are released before super, while the activity is still whole.
        if (billing != null) billing.destroy();
        PeekManager.get(this).removeListener(peekListener);
        super.onDestroy();
    }

    private void build() {
        page.removeAllViews();
        // Cleared so the PeekSmith listener cannot write into the removed line; addOutputs sets it
        // again only when PeekSmith is on.
        peekStatus = null;
        page.addView(Brand.title(this, effect.title, 30));

        // Perform stays closed while the effect is locked; a purchase builds the page again.
        boolean locked = isLocked(effect);
        TextView perform = Brand.goldButton(this, "Perform");
        // The click checks the locked value captured at this build, so a purchase changes it only
        // through the rebuild.
        perform.setOnClickListener(v -> {
            if (!locked) startActivity(new Intent(this, effect.screen));
        });
        perform.setAlpha(locked ? 0.4f : 1f);
        page.addView(perform, spaced());

        if (locked) {
            // Reads "Unlock" until the price arrives, then "Unlock - " followed by the store's
            // price string.
            unlockButton = Brand.outlineButton(this, unlockLabel());
            unlockButton.setOnClickListener(v -> {
                // Clears the last result before a new attempt; the outcome comes back through the
                // onPurchase callbacks.
                message.setText("");
                billing.purchase(EffectCatalog.UNLOCK_PRODUCT_ID);
            });
            page.addView(unlockButton, spaced());
        }
        // What the page said (e.g. after a purchase) stays through a rebuild.
        message = Brand.text(this, message == null ? "" : message.getText().toString(), 14, Brand.GOLD_LIGHT);
        page.addView(message);

        // Effects whose setup is NONE get no Setup panel at all.
        if (effect.setup != EffectCatalog.Setup.NONE) {
            LinearLayout setup = new LinearLayout(this);
            setup.setOrientation(LinearLayout.VERTICAL);
            setup.setBackground(Brand.panel(this));
            int pad = Brand.dp(this, 12);
            setup.setPadding(pad, pad, pad, pad);
            setup.addView(Brand.title(this, "Setup", 20));
            addSetup(setup);
            page.addView(setup, spaced());
        }
        page.addView(Brand.text(this, effect.learn, 15, Brand.TEXT), spaced());
    }

    private LinearLayout.LayoutParams spaced() {
        // Full width with a 12dp gap above; every row on the page uses it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Brand.dp(this, 12);
        return lp;
    }

    private String unlockLabel() {
        return price == null ? "Unlock" : "Unlock - " + price;
    }

    // ---- Setup ---------------------------------------------------------------

    private void addSetup(LinearLayout setup) {
        // CALC shows its mode and position choices and then the same outputs list as OUTPUTS,
        // keyed by the effect's settingsKey.
        switch (effect.setup) {
            case CARD:
                addCardRow(setup);
                break;
            case CARD_COVERT:
                addCardRow(setup);
                Switch covert = switchRow(setup, "Covert mode (two taps name the card)",
                        EffectCardSettings.isCovert(this, effect.settingsKey));
                // Each flip is saved at once under the effect's key; nothing is rebuilt.
                covert.setOnCheckedChangeListener((b, on) ->
                        EffectCardSettings.setCovert(this, effect.settingsKey, on));
                break;
            case CLOCK:
                addClockRows(setup);
                break;
            case OUTPUTS:
                addOutputs(setup, effect.settingsKey);
                break;
            case CALC:
                addCalc(setup);
                addOutputs(setup, effect.settingsKey);
                break;
            default:
                break;
        }
    }

    private void addCardRow(LinearLayout setup) {
        // The chosen card is stored per effect under its settingsKey.
        String code = EffectCardSettings.getCardCode(this, effect.settingsKey);
        TextView card = Brand.outlineButton(this, "Card: " + EffectCardSettings.nameOf(this, code));
        // After a pick the row's label is updated in place, without a rebuild.
        card.setOnClickListener(v -> chooseCard(picked -> {
            EffectCardSettings.setCardCode(this, effect.settingsKey, picked);
            card.setText("Card: " + EffectCardSettings.nameOf(this, picked));
        }));
        setup.addView(card, spaced());
    }

    private void addClockRows(LinearLayout setup) {
        String[] cards = ClockForce.getForceCards(this);
        // The row at the next index gets a star: with next = 2, the third row reads "3. <card
        // name> ★".
        int next = ClockForce.getNextIndex(this);
        for (int i = 0; i < cards.length; i++) {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable
            // i.
            int index = i;
            TextView row = Brand.outlineButton(this, (i + 1) + ". "
                    + EffectCardSettings.nameOf(this, cards[i]) + (i == next ? "  \u2605" : ""));
            row.setOnClickListener(v -> chooseCard(picked -> {
                ClockForce.setForceCard(this, index, picked);
                // Rebuilt so the new name and the star both show.
                build();
            }));
            setup.addView(row, spaced());
        }
    }

    private interface CardPicked { void onPicked(String code); }

    /** A list of the 52 cards by name; the chosen card's code goes to picked. */
    private void chooseCard(CardPicked picked) {
        Map<String, String> names = new PokerDeck(this, R.drawable.back).getNameMap();
        // The dialog's which is taken as a position in codes, so codes and the shown names must
        // follow the one map's order.
        List<String> codes = new ArrayList<>(names.keySet());
        new AlertDialog.Builder(this)
                .setTitle("Choose the card")
                .setItems(names.values().toArray(new String[0]),
                        (d, which) -> picked.onPicked(codes.get(which)))
                .show();
    }

    private Switch switchRow(LinearLayout parent, String label, boolean on) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setTextColor(Brand.TEXT);
        s.setChecked(on);
        parent.addView(s, spaced());
        return s;
    }

    private void addOutputs(LinearLayout setup, String kind) {
        // One switch per output this kind offers, each saved at once under the kind.
        for (String output : SecretOutputs.offered(kind)) {
            Switch s = switchRow(setup, SecretOutputs.label(output), SecretOutputs.isOn(this, kind, output));
            s.setOnCheckedChangeListener((b, on) -> {
                SecretOutputs.setOn(this, kind, output, on);
                // Only the PeekSmith switch connects or disconnects and rebuilds, to add or drop
                // the status line below.
                if (SecretOutputs.PEEKSMITH.equals(output)) {
                    if (on) PeekManager.get(this).prepare(this, REQ_PEEK);
                    else PeekManager.get(this).disconnectIfUnused();
                    build();
                }
            });
        }
        TextView buzz = Brand.outlineButton(this, "Test buzz");
        buzz.setOnClickListener(v -> SecretOutputs.testBuzz(this, kind));
        setup.addView(buzz, spaced());

        // The status line appears only while PeekSmith is on; tapping it retries prepare.
        if (SecretOutputs.isOn(this, kind, SecretOutputs.PEEKSMITH)) {
            peekStatus = Brand.text(this, peekStatusText(), 14, Brand.TEXT_DIM);
            peekStatus.setOnClickListener(v -> PeekManager.get(this).prepare(this, REQ_PEEK));
            setup.addView(peekStatus, spaced());
        }
    }

    private String peekStatusText() {
        return "PeekSmith: " + PeekManager.get(this).statusText();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Prepare is retried only once the permissions are actually granted.
        if (requestCode == REQ_PEEK && PeekManager.get(this).hasPermissions())
            PeekManager.get(this).prepare(this, REQ_PEEK);
    }

    // The answer to prepare's Bluetooth enable request: once it is on, prepare goes on to connect.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK answer continues; a refusal leaves PeekSmith unprepared.
        if (requestCode == REQ_PEEK && resultCode == RESULT_OK) PeekManager.get(this).prepare(this, REQ_PEEK);
    }

    private void addCalc(LinearLayout setup) {
        String mode = CalcSecret.getMode(this);
        int modeIndex = 0;
        // A stored mode that matches none keeps index 0, so Birthday shows as chosen.
        for (int i = 0; i < CALC_MODES.length; i++) if (CALC_MODES[i].equals(mode)) modeIndex = i;
        choiceRow(setup, "Mode", new String[]{"Birthday", "Number", "Tape", "Total"}, modeIndex,
                i -> CalcSecret.setMode(this, CALC_MODES[i]));
        // Positions are stored from 1 while buttons count from 0: a stored month position of 3
        // lights button index 2, and tapping index 4 stores 5.
        String[] positions = new String[CalcSecret.MAX_POS];
        for (int i = 0; i < positions.length; i++) positions[i] = String.valueOf(i + 1);
        choiceRow(setup, "Month = entry", positions, CalcSecret.getMonthPos(this) - 1,
                i -> CalcSecret.setMonthPos(this, i + 1));
        choiceRow(setup, "Day = entry", positions, CalcSecret.getDayPos(this) - 1,
                i -> CalcSecret.setDayPos(this, i + 1));
        choiceRow(setup, "Number = entry", positions, CalcSecret.getNumberPos(this) - 1,
                i -> CalcSecret.setNumberPos(this, i + 1));
    }

    private interface Picked { void onPicked(int index); }

    /** A label and one button per option; the chosen one is gold. */
    private void choiceRow(LinearLayout parent, String label, String[] options, int selected, Picked picked) {
        parent.addView(Brand.text(this, label, 14, Brand.TEXT_DIM), spaced());
        LinearLayout row = new LinearLayout(this);
        // A selected value outside the options, such as -1 from a stored 0, leaves no button gold.
        for (int i = 0; i < options.length; i++) {
            int index = i;
            TextView b = i == selected ? Brand.goldButton(this, options[i]) : Brand.outlineButton(this, options[i]);
            b.setTextSize(14);
            row.addView(Brand.inRow(this, b, v -> {
                picked.onPicked(index);
                // Rebuilt so the gold moves to the new choice.
                build();
            }));
        }
        parent.addView(row);
    }

    // ---- Billing -------------------------------------------------------------

    @Override
    public void onBillingReady() {
        billing.queryPrices(Collections.singletonList(EffectCatalog.UNLOCK_PRODUCT_ID), prices -> {
            // A price missing from the answer leaves price null and the label plain "Unlock".
            price = prices.get(EffectCatalog.UNLOCK_PRODUCT_ID);
            if (unlockButton != null) unlockButton.setText(unlockLabel());
        });
    }

    @Override
    public void onPurchaseSuccess(String skuId) {
        // The rebuild drops the Unlock row if the effect is no longer locked and carries the old
        // message over; the success text then replaces it.
        build();
        message.setText("Unlocked - every effect is yours");
    }

    @Override
    public void onPurchaseFailed(String error) {
        message.setText(error);
    }

    @Override
    public void onPurchasePending(String skuId) {
        message.setText("Purchase pending - it unlocks once paid");
    }

    static Intent open(Context c, EffectCatalog.Effect effect) {
        // Only the id travels; onCreate looks the effect up again.
        return new Intent(c, EffectActivity.class).putExtra(EXTRA_EFFECT, effect.id);
    }
}
