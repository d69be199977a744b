/*
 * Holds release constants, including the subscription product id that BillingManager queries, plus
 * checks that the contact values are filled in.
 */
package com.vellatec.aees71;

/** Public release constants. */
public final class PublicationConfig {
    public static final String DEVELOPER_NAME = "Example Developer";
    public static final String SUPPORT_EMAIL = "support@app.example";
    public static final String PRIVACY_POLICY_URL = "";
    public static final String ANNUAL_SUBSCRIPTION_ID = "vellatec_premium_annual";

    private PublicationConfig() {}

    /**
     * Any value containing "@" counts as an email.
     */
    public static boolean hasSupportEmail() { return SUPPORT_EMAIL.contains("@"); }
    public static boolean hasPrivacyPolicyUrl() { return PRIVACY_POLICY_URL.startsWith("https://"); }
}
