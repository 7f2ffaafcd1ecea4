// Stand-in for the Play billing library (not served by any reachable registry): see BillingClient.
// Only a test makes one, and hands it to BillingClient.setPurchaseForTest.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId, orderId, token;
    private final int state;
    private final long time;
    boolean acknowledged;

    /**
     * The library's Purchase is built from purchase JSON and a signature, not from these fields.
     */
    public Purchase(String productId, String orderId, String token, int state, long time) {
        this.productId = productId;
        this.orderId = orderId;
        this.token = token;
        this.state = state;
        this.time = time;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }
    public String getOrderId() { return orderId; }
    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return state; }
    public long getPurchaseTime() { return time; }
    public boolean isAcknowledged() { return acknowledged; }
}
