/*
 * Wraps a Play Billing client for one annual subscription. connectAndLoad connects, queries that
 * product by id and caches its details, and startAnnualPurchase later launches the purchase flow
 * from that cache. Setup, query and purchase outcomes reach the caller only as message strings
 * through the Listener. The cached product is null until a query succeeds, so connectAndLoad must
 * run and finish before a purchase can start.
 */
package com.vellatec.aees71;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/** Loads and starts Google Play subscriptions without ever granting access locally. */
public final class BillingManager implements PurchasesUpdatedListener {
    /**
     * Sole output channel: every outcome of connecting, querying and purchasing is reported as a
     * message string.
     */
    public interface Listener {
        void onMessage(String message);
    }

    private final BillingClient client;
    private final Listener listener;
    /**
     * Written by the product query callback and read by startAnnualPurchase; stays null until a
     * query returns a product, and becomes null again if a later query returns none.
     */
    private ProductDetails annualProduct;

    public BillingManager(Context context, Listener listener) {
        this.listener = listener;
        // Registers this object as the purchase listener, so results of launchBillingFlow arrive
        // in onPurchasesUpdated; pending purchases are enabled for one-time products.
        client = BillingClient.newBuilder(context).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public void connectAndLoad() {
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // Any non-OK setup code stops here with a message, so no query runs and
                // annualProduct keeps its previous value.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    tell("Google Play Billing není nyní dostupné.");
                    return;
                }
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PublicationConfig.ANNUAL_SUBSCRIPTION_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(product)).build();
                // The query is asynchronous, so a purchase started before this callback runs is
                // told the product is still loading.
                client.queryProductDetailsAsync(query, (queryResult, details) -> {
                    if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        tell("Cenu předplatného se nepodařilo načíst.");
                        return;
                    }
                    List<ProductDetails> products = details.getProductDetailsList();
                    // Only the first entry is kept, matching the single product id requested.
                    annualProduct = products.isEmpty() ? null : products.get(0);
                    tell(annualProduct == null
                            ? "Roční předplatné zatím není vytvořeno v Google Play Console."
                            : "Roční předplatné je připraveno k nákupu.");
                });
            }

            // Only reports the disconnect; nothing reconnects, so connectAndLoad must be called
            // again.
            @Override public void onBillingServiceDisconnected() {
                tell("Spojení s Google Play bylo přerušeno. Zkuste to později.");
            }
        });
    }

    public void startAnnualPurchase(Activity activity) {
        // Reads the field once, so the null check and the later use see the same product even if
        // the query callback replaces it meanwhile.
        ProductDetails product = annualProduct;
        if (product == null) { tell("Nejdříve se načítá produkt předplatného."); return; }
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            tell("Pro účet není dostupná nabídka ročního předplatného."); return;
        }
        BillingFlowParams.ProductDetailsParams selected = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offers.get(0).getOfferToken()).build();
        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(selected)).build();
        client.launchBillingFlow(activity, flow);
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // OK with a non-null list counts as received; the message leaves activation to Google
        // Play.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            tell("Nákup přijat. Aktivaci předplatného ověří Google Play.");
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            tell("Nákup se nepodařilo dokončit.");
        }
    }

    /**
     * Ends the billing connection; annualProduct stays cached.
     */
    public void close() { client.endConnection(); }
    private void tell(String message) { listener.onMessage(message); }
}
