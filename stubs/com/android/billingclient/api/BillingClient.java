// Stand-in for the Google Play Billing Library, which no registry here serves: only the members
// that IABillingManager, its example and its tests call. See BillingClient for how it behaves.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The store and the user's account, in memory. It takes no payment and signs nothing: a billing
 * flow that passes its checks ends with the user leaving the payment screen without paying
 * (USER_CANCELED, no purchases). Every answer is posted to the main looper, as the real service
 * answers later.
 */
public final class BillingClient {
    // The store's products; any caller may fill it
    public static final List<ProductDetails> CATALOGUE = new ArrayList<>();
    // What the account owns: nothing is paid, so it stays empty unless a test adds to it
    public static final List<Purchase> OWNED = new ArrayList<>();
    // Owned purchases that were consumed, kept for the history
    public static final List<Purchase> CONSUMED = new ArrayList<>();
    // What a request answers when nothing else goes wrong; tests set another to follow error paths
    public static int responseCode = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Never calls the state listener's onBillingServiceDisconnected, which the Play Billing
     * Library calls when the service connection drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = responseCode == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(new BillingResult(responseCode));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Only CONNECTED or DISCONNECTED come back here. The Play Billing Library also reports
     * CONNECTING during setup and CLOSED after endConnection.
     */
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    /**
     * The feature argument is ignored, so every feature gets the current code. The Play Billing
     * Library answers per feature, with FEATURE_NOT_SUPPORTED where the device lacks one.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(code());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code = checkFlow(params);
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(
                code == BillingResponseCode.OK ? BillingResponseCode.USER_CANCELED : code), null));
        return new BillingResult(code);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        handler.post(() -> {
            final List<ProductDetails> found = new ArrayList<>();
            if (code() == BillingResponseCode.OK) {
                for (QueryProductDetailsParams.Product wanted : params.productList) {
                    final ProductDetails product = find(wanted.productId);
                    if (product != null && product.getProductType().equals(wanted.productType)) found.add(product);
                }
            }
            responseListener.onProductDetailsResponse(new BillingResult(code()), found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(code()),
                code() == BillingResponseCode.OK ? ofType(OWNED, params.productType) : new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        handler.post(() -> {
            List<PurchaseHistoryRecord> records = null;
            if (code() == BillingResponseCode.OK) {
                records = new ArrayList<>();
                final List<Purchase> made = new ArrayList<>(OWNED);
                made.addAll(CONSUMED);
                for (Purchase purchase : ofType(made, params.productType))
                    records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
            }
            responseListener.onPurchaseHistoryResponse(new BillingResult(code()), records);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> {
            final int code = ownedAnswer(params.purchaseToken);
            if (code == BillingResponseCode.OK) {
                final Purchase purchase = owned(params.purchaseToken);
                OWNED.remove(purchase);
                CONSUMED.add(purchase);
            }
            responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(ownedAnswer(params.purchaseToken))));
    }

    private int code() {
        return ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private int ownedAnswer(String purchaseToken) {
        if (code() != BillingResponseCode.OK) return code();
        return owned(purchaseToken) == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
    }

    // The request must name catalogue products, a subscription one of its own offers, an old
    // subscription an owned token, and an in-app product one that is not owned yet
    private int checkFlow(BillingFlowParams params) {
        if (code() != BillingResponseCode.OK) return code();
        for (ProductDetailsParams item : params.productDetailsParamsList) {
            final ProductDetails product = find(item.productDetails.getProductId());
            if (product == null) return BillingResponseCode.ITEM_UNAVAILABLE;
            if (SkuType.SUBS.equals(product.getProductType())) {
                boolean offered = false;
                for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails())
                    offered |= Objects.equals(offer.getOfferToken(), item.offerToken);
                if (!offered) return BillingResponseCode.DEVELOPER_ERROR;
            } else {
                for (Purchase purchase : OWNED)
                    if (purchase.getProducts().contains(product.getProductId()))
                        return BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        if (params.subscriptionUpdateParams != null && owned(params.subscriptionUpdateParams.oldPurchaseToken) == null)
            return BillingResponseCode.ITEM_NOT_OWNED;
        return BillingResponseCode.OK;
    }

    private static ProductDetails find(String productId) {
        for (ProductDetails product : CATALOGUE)
            if (product.getProductId().equals(productId)) return product;
        return null;
    }

    private static Purchase owned(String purchaseToken) {
        for (Purchase purchase : OWNED)
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        return null;
    }

    // The purchases whose product the catalogue lists with this type
    private static List<Purchase> ofType(List<Purchase> purchases, String productType) {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            final ProductDetails product = find(purchase.getProducts().get(0));
            if (product != null && product.getProductType().equals(productType)) found.add(purchase);
        }
        return found;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases. The Play Billing
         * Library's build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTED = 2;
    }
}
