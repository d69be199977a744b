/*
 * Checks the messages BillingManager sends to its listener, collected in order in a list. It
 * covers a purchase started before any product is loaded and three kinds of purchase update.
 */
package com.vellatec.aees71;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The purchase rules that the screen's jobs rest on. */
public class BillingManagerTest {
    private final List<String> messages = new ArrayList<>();
    /**
     * The stub client ignores the context, so null works here; messages keeps each text in the
     * order it was sent.
     */
    private final BillingManager billing = new BillingManager(null, messages::add);

    private static BillingResult result(int code) { return BillingResult.newBuilder().setResponseCode(code).build(); }

    @Test public void purchaseBeforeProductLoadsIsRefused() {
        billing.startAnnualPurchase(null);
        assertEquals(Collections.singletonList("Nejdříve se načítá produkt předplatného."), messages);
    }

    /** A paid purchase is set here by test code alone; the billing stand-in always answers unpaid. */
    @Test public void purchaseResultsTellAcceptedFailedOrNothingOnCancel() {
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase("{}", "")));
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        // Three updates give two messages: OK with a purchase is accepted, a cancel adds nothing,
        // and OK with no purchase list counts as a failure.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        assertEquals(List.of("Nákup přijat. Aktivaci předplatného ověří Google Play.", "Nákup se nepodařilo dokončit."), messages);
    }
}
