// Stand-in for Google Play Billing, which is not served here: only what BillingManager calls.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> products;
    QueryProductDetailsResult(List<ProductDetails> products) { this.products = products; }
    public List<ProductDetails> getProductDetailsList() { return products; }
}
