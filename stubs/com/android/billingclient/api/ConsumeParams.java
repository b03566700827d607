// Stand-in for the Google Play Billing Library, which no registry here serves: only the members
// that IABillingManager, its example and its tests call. See BillingClient for how it behaves.
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Does no check; the library throws when the purchase token is unset.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
