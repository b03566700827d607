// Stand-in for the Google Play Billing Library, which no registry here serves: only the members
// that IABillingManager, its example and its tests call. See BillingClient for how it behaves.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
