// Stand-in for Google Play Billing, which is not served here: only what BillingManager calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        SubscriptionOfferDetails(String offerToken) { this.offerToken = offerToken; }
        public String getOfferToken() { return offerToken; }
    }

    private final List<SubscriptionOfferDetails> offers;

    /** A subscription gets one offer; other products have none, as in Play. */
    ProductDetails(QueryProductDetailsParams.Product product) {
        offers = BillingClient.ProductType.SUBS.equals(product.productType)
                ? Collections.singletonList(new SubscriptionOfferDetails("offer:" + product.productId)) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }
}
