// Stand-in for the Play billing library (not served by any reachable registry): see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> params;

    private BillingFlowParams(List<ProductDetailsParams> params) { this.params = params; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<ProductDetailsParams> params = new ArrayList<>();
        /**
         * Repeated calls append here, unlike the library's setter, which replaces the list; build
         * also accepts an empty list, which the library rejects.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { params.addAll(list); return this; }
        public BillingFlowParams build() { return new BillingFlowParams(params); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) { this.details = details; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            public Builder setProductDetails(ProductDetails d) { this.details = d; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}
