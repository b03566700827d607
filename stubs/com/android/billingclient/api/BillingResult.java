// Stand-in for the Google Play Billing Library, which no registry here serves: only the members
// that IABillingManager, its example and its tests call. See BillingClient for how it behaves.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
