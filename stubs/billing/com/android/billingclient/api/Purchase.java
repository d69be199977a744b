// Stand-in for Google Play Billing, which is not served here: only what BillingManager calls.
// Tests alone create one, to stand for a paid purchase.
package com.android.billingclient.api;

public final class Purchase {
    public Purchase(String originalJson, String signature) {}
}
