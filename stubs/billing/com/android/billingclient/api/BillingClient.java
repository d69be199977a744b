// Stand-in for Google Play Billing, which is not served here: only what BillingManager calls.
// Play itself can't be had, so no payment is ever taken: every purchase answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesListener) { this.purchasesListener = purchasesListener; }

    /**
     * Ignores the context, so null works here; the Play library throws for a null context.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    /**
     * Calls back with OK before returning; the Play library answers later, once its service
     * connects.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (connected) for (QueryProductDetailsParams.Product product : params.products) found.add(new ProductDetails(product));
        listener.onProductDetailsResponse(result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED),
                new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult unpaid = result(connected ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.SERVICE_DISCONNECTED);
        purchasesListener.onPurchasesUpdated(unpaid, null);
        return unpaid;
    }

    public void endConnection() { connected = false; }

    private static BillingResult result(int code) { return BillingResult.newBuilder().setResponseCode(code).build(); }
}
