// Stand-in for Google Play Billing, which is not served here: only what BillingManager calls.
// No payment is taken here, so the flow's choices are not kept.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        public static final class Builder {
            public Builder setProductDetails(ProductDetails product) { return this; }
            public Builder setOfferToken(String offerToken) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
        private ProductDetailsParams() {}
        public static Builder newBuilder() { return new Builder(); }
    }

    public static final class Builder {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    private BillingFlowParams() {}
    public static Builder newBuilder() { return new Builder(); }
}
