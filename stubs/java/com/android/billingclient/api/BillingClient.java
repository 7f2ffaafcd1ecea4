// Stand-in for the Play billing library's client, which no reachable registry serves. It holds
// only the members BillingManager calls and answers as an account that has paid for nothing: no
// product is offered, nothing is owned and a billing flow ends as cancelled. Only a test's own
// call to setPurchaseForTest makes it offer a product and hold a purchase; a flow for a product
// owned already answers ITEM_ALREADY_OWNED, as Play does. Answers come on the main looper, as the
// real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> list;

        QueryProductDetailsResult(List<ProductDetails> list) { this.list = list; }

        public List<ProductDetails> getProductDetailsList() { return list; }
    }

    // What a test set: the purchase on offer, its price, and whether it is owned already.
    private static Purchase testPurchase;
    private static String testPrice;
    private static boolean testOwned;

    /** Test hook: offer purchase's product at price, owned already or bought by the next flow. */
    public static synchronized void setPurchaseForTest(Purchase purchase, String price, boolean owned) {
        testPurchase = purchase;
        testPrice = price;
        testOwned = owned;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored here, while Play's client binds to the billing service through it.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { this.listener = l; return this; }
        /**
         * The pending-purchases params are ignored.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code) { return new BillingResult(code, ""); }

    /**
     * Setup here always succeeds after one main-looper turn, and onBillingServiceDisconnected is
     * never called; Play's setup can fail or disconnect later.
     */
    public void startConnection(BillingClientStateListener l) {
        main.post(() -> {
            ready = true;
            l.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product p : params.products) {
                if (testPurchase != null && testPurchase.getProducts().contains(p.productId))
                    found.add(new ProductDetails(p.productId, testPrice));
            }
        }
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK),
                new QueryProductDetailsResult(found)));
    }

    /**
     * No purchase screen is shown and only the first product in params is read. The outcome goes
     * to the listener at once, while Play's waits for the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = null;
        boolean owned = false;
        synchronized (BillingClient.class) {
            String id = params.params.get(0).details.getProductId();
            if (testPurchase != null && testPurchase.getProducts().contains(id)) {
                // A product owned already is not bought again: Play answers ITEM_ALREADY_OWNED.
                owned = testOwned;
                testOwned = true;
                bought = testPurchase;
            }
        }
        if (bought == null || owned) {
            int code = owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED;
            main.post(() -> listener.onPurchasesUpdated(result(code), null));
            return result(code);
        }
        List<Purchase> purchases = Collections.singletonList(bought);
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        return result(BillingResponseCode.OK);
    }

    /**
     * The product type in params is ignored, while Play answers only for the type asked.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (testPurchase != null && testOwned) owned.add(testPurchase);
        }
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            if (testPurchase != null && testOwned
                    && testPurchase.getPurchaseToken().equals(params.purchaseToken)) {
                testPurchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        int answer = code;
        main.post(() -> l.onAcknowledgePurchaseResponse(result(answer)));
    }
}
