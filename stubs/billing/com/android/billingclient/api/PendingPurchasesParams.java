// Stand-in for Google Play Billing, which is not served here: only what BillingManager calls.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static final class Builder {
        public Builder enableOneTimeProducts() { return this; }
        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }

    private PendingPurchasesParams() {}
    public static Builder newBuilder() { return new Builder(); }
}
