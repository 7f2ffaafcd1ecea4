/*
 * Exercises the effect page. Settings chosen on it are stored where each effect reads them, and
 * the clock page stars the next force card. A Bluetooth-enable result starts the device search.
 * Locked effects open only after a billing purchase has been verified by the server, granted to
 * the saved user and acknowledged. BillingClient.setPurchaseForTest decides what the billing flow
 * offers and returns; setUp clears it so one test's purchase never reaches the next. The until
 * helper lets worker-thread verification finish while the main looper's clock moves.
 */
package com.calvolia.osmentalist.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calvolia.osmentalist.OsMentalist;
import com.calvolia.osmentalist.Screens;
import com.calvolia.osmentalist.ServerStandIn;
import com.calvolia.osmentalist.core.AuthManager;
import com.calvolia.osmentalist.core.BillingManager;
import com.calvolia.osmentalist.core.EffectCatalog;
import com.calvolia.osmentalist.models.EffectCardSettings;
import com.calvolia.osmentalist.models.User;
import com.calvolia.osmentalist.peek.PeekManager;
import com.calvolia.osmentalist.peek.PeekSmithTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {
    private static final String EMAIL = "performer@example.com";
    @Rule public final ServerStandIn server = new ServerStandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // No purchase, no price and false before each test, so a test that sets nothing sees
        // nothing offered.
        BillingClient.setPurchaseForTest(null, null, false);
    }

    /**
     * Opens EffectActivity for a catalog id passed through EXTRA_EFFECT. It then runs queued
     * main-looper work so the page is fully built before the test reads it.
     */
    private static Activity open(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class)
                .putExtra(EffectActivity.EXTRA_EFFECT, id);
        Activity page = Robolectric.buildActivity(EffectActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static View shown(Activity page, String text) {
        return Screens.withText(page.getWindow().getDecorView(), text);
    }

    private static void click(Activity page, String text) {
        shown(page, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The purchase is verified on worker threads that hand back to the main looper.
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A purchased unlock product whose order id is GPA. followed by the token.
     */
    private static Purchase purchase(String token) {
        return new Purchase(EffectCatalog.UNLOCK_PRODUCT_ID, "GPA." + token, token,
                Purchase.PurchaseState.PURCHASED, 1_700_000_000_000L);
    }

    @Test
    public void setupOnThePageChangesWhatTheEffectsRead() {
        Activity thru = open("card_thru");
        // Choosing item 6 in the card dialog stores 7S under the card-through key and relabels the
        // button.
        click(thru, "Card: Queen of Hearts");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);          // Seven of Spades
        assertEquals("7S", EffectCardSettings.getCardCode(app, EffectCardSettings.EFFECT_CARD_THROUGH));
        assertTrue(shown(thru, "Card: Seven of Spades") != null);

        Activity ghost = open("ghost");
        ((Switch) shown(ghost, "Covert mode (two taps name the card)")).performClick();
        assertTrue(EffectCardSettings.isCovert(app, EffectCardSettings.EFFECT_GHOST));

        // Secret output switches are per effect. Earbuds starts checked on the remote page, and
        // turning vibrate on there stores it under book while deck stays off.
        Activity book = open("remote");
        assertTrue(((Switch) shown(book, SecretOutputs.label(SecretOutputs.EARBUDS))).isChecked());
        ((Switch) shown(book, SecretOutputs.label(SecretOutputs.VIBRATE))).performClick();
        assertTrue(SecretOutputs.isOn(app, "book", SecretOutputs.VIBRATE));
        assertFalse(SecretOutputs.isOn(app, "deck", SecretOutputs.VIBRATE));

        Activity calc = open("calculator");
        click(calc, "Number");
        assertEquals(CalcSecret.MODE_NUMBER, CalcSecret.getMode(app));

        Activity clock = open("clock");
        // The clock page lists each force card with its position, and the star marks the next one.
        // Picking item 0 replaces slot 0 with 1S.
        click(clock, "1. Queen of Hearts  \u2605");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);          // Ace of Spades
        assertEquals("1S", ClockForce.getForceCards(app)[0]);
        assertTrue(shown(clock, "1. Ace of Spades  \u2605") != null);
    }

    @Test
    public void backOnTheClockPageTheStarIsOnTheNextForceCard() {
        ActivityController<EffectActivity> clock = Robolectric.buildActivity(EffectActivity.class,
                EffectActivity.open(app, EffectCatalog.byId("clock"))).setup();
        click(clock.get(), "Perform");
        clock.pause().stop();
        ClockForce.advance(app);                                        // what a finished performance does
        clock.restart().resume();
        assertNull(shown(clock.get(), "1. Queen of Hearts  \u2605"));
        assertTrue(shown(clock.get(), "2. Ace of Spades  \u2605") != null);
    }

    @Test
    public void bluetoothSwitchedOnForPeekSmithStartsTheSearch() throws Exception {
        PeekSmithTest.forgetPeekManager();                              // a new one for this test's application
        // Permissions are granted and the adapter is off, so turning the device output on must
        // first ask the system to enable Bluetooth.
        shadowOf(app).grantPermissions(PeekManager.requiredPermissions());
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        Activity deck = open("invisible");
        click(deck, SecretOutputs.label(SecretOutputs.PEEKSMITH));
        Intent request = shadowOf(deck).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue(shown(deck, "PeekSmith: Not connected") != null);
        // The adapter is enabled before the OK result is delivered, so the page finds Bluetooth on
        // when it reacts and moves to searching.
        shadowOf(adapter).setEnabled(true);
        shadowOf(deck).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(deck, "PeekSmith: Searching for PeekSmith / Bond...") != null);
        // Disconnects the manager shared through PeekManager.get so no search carries on past this
        // test.
        PeekManager.get(app).disconnect();
    }

    @Test
    public void aLockedPageShowsUnlockAndPerformStaysClosed() {
        Activity enigma = open("enigma");
        assertTrue(shown(enigma, "Unlock") != null);                    // nothing offered: no price
        // Perform on a locked page starts nothing, while on the free clock page it starts
        // ClockForce.
        click(enigma, "Perform");
        assertNull(shadowOf(enigma).getNextStartedActivity());

        Activity clock = open("clock");                                  // free
        assertNull(shown(clock, "Unlock"));
        click(clock, "Perform");
        assertEquals(ClockForce.class.getName(),
                shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPurchaseIsVerifiedGrantedAcknowledgedAndUnlocks() throws Exception {
        // A saved local user gives the purchase an account to be granted to. The server is later
        // checked for that user's feature.
        OsMentalist.getInstance().saveLocalUser(new User(EMAIL));
        Purchase bought = purchase("tok-1");
        // The price set here appears in the button label, Unlock - $4.99.
        BillingClient.setPurchaseForTest(bought, "$4.99", false);
        Activity enigma = open("enigma");
        click(enigma, "Unlock - $4.99");
        until(() -> shown(enigma, "Unlocked - every effect is yours") != null);

        // Granted locally, acknowledged with billing, the Unlock button gone, and Perform now
        // opens EnigmaActivity. The server's user record is polled separately, since it may update
        // after the page does.
        assertTrue(OsMentalist.getInstance().getSavedUser().hasFeature(EffectCatalog.UNLOCK_PRODUCT_ID));
        assertTrue(bought.isAcknowledged());
        assertNull(shown(enigma, "Unlock - $4.99"));
        click(enigma, "Perform");
        assertEquals(EnigmaActivity.class.getName(),
                shadowOf(enigma).getNextStartedActivity().getComponent().getClassName());
        until(() -> server.user(EMAIL) != null && server.user(EMAIL).contains(EffectCatalog.UNLOCK_PRODUCT_ID));
    }

    @Test
    public void aRefusedOrUnreachableServerStaysLockedUntilUnlockAgainRestores() throws Exception {
        OsMentalist.getInstance().saveLocalUser(new User(EMAIL));
        // Registers tok-2 for a different user first, so this user's later verification of tok-2
        // comes back rejected and enigma stays locked.
        JSONObject other = new JSONObject().put("token", "tok-2").put("productId", "osmentalist.all")
                .put("userId", "someone.else@example.com");
        AuthManager.sendHttpRequest(server.url() + "/transaction", "POST", other);
        BillingClient.setPurchaseForTest(purchase("tok-2"), "$4.99", false);
        Activity enigma = open("enigma");
        click(enigma, "Unlock - $4.99");
        until(() -> shown(enigma, "Purchase could not be verified: rejected") != null);
        assertTrue(EffectActivity.isLocked(EffectCatalog.byId("enigma")));

        System.setProperty("osmentalist.server", "http://127.0.0.1:9");
        BillingClient.setPurchaseForTest(purchase("tok-3"), "$4.99", false);
        Activity again = open("invisible");
        click(again, "Unlock - $4.99");
        until(() -> {
            List<String> texts = new ArrayList<>();
            Screens.texts(again.getWindow().getDecorView(), texts);
            return texts.stream().anyMatch(t -> t.startsWith("Could not confirm purchase after 3 attempts"));
        });
        assertTrue(EffectActivity.isLocked(EffectCatalog.byId("invisible")));

        // The server back: Unlock again finds the purchase owned, and the restore verifies it.
        System.setProperty("osmentalist.server", server.url());
        click(again, "Unlock - $4.99");
        until(() -> shown(again, "Unlocked - every effect is yours") != null);
        assertFalse(EffectActivity.isLocked(EffectCatalog.byId("invisible")));
    }

    @Test
    public void restoreHandlesAnOwnedPurchaseOnce() throws Exception {
        OsMentalist.getInstance().saveLocalUser(new User(EMAIL));
        Purchase owned = purchase("tok-4");
        // true makes the purchase already owned when the page opens. It is restored and
        // acknowledged without any click, and the server records exactly one transaction.
        BillingClient.setPurchaseForTest(owned, "$4.99", true);
        Activity first = open("card_thru");
        until(owned::isAcknowledged);
        assertFalse(EffectActivity.isLocked(EffectCatalog.byId("card_thru")));
        assertEquals(1, server.transactions());

        // A second restore through a new BillingManager must not send another transaction. The
        // loop gives worker threads 200 ms of real time in which any extra transaction would have
        // arrived.
        new BillingManager(first, (EffectActivity) first).restorePurchases();
        for (int i = 0; i < 20; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(1, server.transactions());
    }
}
