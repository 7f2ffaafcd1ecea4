// Stand-in for the Play billing library (not served by any reachable registry): see BillingClient.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) { this.productType = productType; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String type;
        public Builder setProductType(String type) { this.type = type; return this; }
        /**
         * Accepts a null type, which the library's build rejects.
         */
        public QueryPurchasesParams build() { return new QueryPurchasesParams(type); }
    }
}
