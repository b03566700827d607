/*
 * Wraps a Google Play Billing client for one activity. It connects the client, loads product
 * details for the configured subscription and one-time product ids into an ordered in-memory
 * inventory, and caches the user's owned purchases. From there it launches purchase, consume,
 * acknowledge and subscription-change flows. Most requests pass through executeServiceRequest,
 * which runs them at once while the service is connected and otherwise reconnects first, running
 * them on a successful setup. Results arrive on asynchronous billing callbacks, which update the
 * shared caches and token sets and report to a BillingUpdatesListener, with failures mapped
 * through logErrorType. The isDoing flag marks outstanding work for isBusy, and the subscription
 * expiry lookups need checkSubscriptions to run after both product details and purchases are
 * loaded.
 */
package Extensions;

import Util.Security;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as the client's purchase listener in the constructor, so the result of every launched
 * billing flow comes back through onPurchasesUpdated.
 */
@SuppressWarnings("unused")
public class IABillingManager implements PurchasesUpdatedListener {
    // Default value of mBillingClientResponseCode until BillingManager was not yeat initialized
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private static final String TAG = "BillingManager";
    /**
     * Matches the leading part of an ISO 8601 period such as P1M, P2W or P1Y2M. Groups 2, 4, 6 and
     * 8 capture the year, month, week and day counts, and groups 1, 3, 5 and 7 wrap them with
     * their unit letter, so parseDuration can test a unit for null. For P1M, group 3 is "1M" and
     * group 4 is "1", and all other groups are null. Hour and smaller units are not matched.
     */
    private static final String REGEX = "^P((\\d*)Y)?((\\d*)M)?((\\d*)W)?((\\d*)D)?";
    // Sku list for create subscriptions and inapp arrays
    private static List<String> SUBSCRIPTIONS_SKU;
    /**
     * Both id lists are static, so a setter called on any instance replaces the lists used by
     * querySkuDetails on every instance.
     */
    private static List<String> IN_APP_SKU;
    // Public key for verify the signature of transaction
    private static String BASE_64_ENCODED_PUBLIC_KEY = "";
    // Custom error codes for internal error handling
    public static final int ERROR_BASE = -10000;
    /**
     * logErrorType sends USER_CANCELLED, REMOTE_EXCEPTION, SEND_INTENT_FAILED and
     * UNKNOWN_PURCHASE_RESPONSE to OnBillingError in place of some Play codes, and ERROR_BASE as
     * its fallback, so listeners must accept both Play codes and these negative values.
     */
    public static final int REMOTE_EXCEPTION = -10001;
    public static final int BAD_RESPONSE = -10002;
    public static final int VERIFICATION_FAILED = -10003;
    public static final int SEND_INTENT_FAILED = -10004;
    public static final int USER_CANCELLED = -10005;
    public static final int UNKNOWN_PURCHASE_RESPONSE = -10006;
    public static final int MISSING_TOKEN = -10007;
    public static final int UNKNOWN_ERROR = -10008;
    public static final int SUBSCRIPTIONS_NOT_AVAILABLE = -10009;
    public static final int INVALID_CONSUMPTION = -10010;
    public static final int SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -10011;
    // Calling activity
    private final Activity mActivity;
    /**
     * When true, each OK purchase update also counts down pendingCount, may auto-acknowledge
     * queued pending tokens, and may show the pending toast.
     */
    private boolean outOfFrame;
    /**
     * Only together with a non-null pendingMessage does this allow the toast shown when
     * pendingCount reaches zero.
     */
    private boolean enable_message;
    /**
     * Seeded from the size of mPendingToBeAcknowledged by updatePending, reset to zero when
     * initiatePurchaseFlow(activity, sku, id) starts, and decremented once per OK update while
     * outOfFrame. For example, with two pending tokens updatePending sets 2, and two OK updates
     * bring it to 0 and show the message.
     */
    private int pendingCount;
    /**
     * Text of the toast shown when the pending countdown reaches zero; while it is null, no toast
     * appears.
     */
    private String pendingMessage;
    // Sets of tokens scheduled to be consumed or acknowledged
    private Set<String> mTokensToBeConsumed;
    /**
     * Tokens with an acknowledge request in flight, so acknowledgeAsync can skip a repeat; a token
     * leaves the set only on an OK reply.
     */
    private Set<String> mTokensToBeAcknowledged;
    // Local storage map for available products by memory cache
    // Using LinkedHashMap for keep list of inventory in order
    private LinkedHashMap<String, ProductDetails> mProductDetails = new LinkedHashMap<>();
    // Local storage list for purchases for check the order status
    private List<Purchase> mPurchases = new ArrayList<>();
    // Local storage list for purchase history records
    private List<PurchaseHistoryRecord> mHistoryRecords = new ArrayList<>();
    // Reference for BillingClient wrapper
    private BillingClient mBillingClient;
    // Flag for know billing status after initialise is succeeded
    private boolean isStarted;
    // Listener for billing events
    private BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Holds the code of the most recent onBillingSetupFinished, whether it succeeded or not, and
     * stays -1 until the first setup completes.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    private Context mContext;
    /**
     * Tokens of PENDING purchases found by queryPurchasesAsync. The set is cleared each time the
     * subscription query returns and drained by handleAcknowledge when auto_acknowledge is on.
     */
    private Set<String> mPendingToBeAcknowledged;
    private String obfuscateAccountId;
    /**
     * When true, an OK purchase update in out-of-frame mode acknowledges every token queued in
     * mPendingToBeAcknowledged.
     */
    private boolean auto_acknowledge;
    private String obfuscateProfileId;
    /**
     * Rebuilt by checkSubscriptions. The period, expiry and token lookups read it first, so they
     * find nothing until checkSubscriptions has run with both caches filled.
     */
    private List<Subscription> mSubscriptions = new ArrayList<>();
    /**
     * Set true on an OK setup and false on a disconnect, and a failed setup leaves it unchanged.
     * executeServiceRequest uses it to choose between running a request now and reconnecting
     * first.
     */
    private boolean mIsServiceConnected;
    /**
     * Product type of the most recent flow, passed back to the listener by onPurchasesUpdated,
     * because the client's purchase callback carries no caller context.
     */
    private String lastType;
    /**
     * Raised while a request is outstanding and lowered in its callback or by logErrorType; isBusy
     * reports it.
     */
    private boolean isDoing;
    /**
     * Caller-chosen id of the most recent flow, echoed to the listener by onPurchasesUpdated and
     * used as the id for errors reported from it.
     */
    private int lastID;

    /**
     * Builds the client with pending purchases enabled and this object as purchase listener, then
     * starts connecting. Only after an OK setup does it query owned purchases, tell the listener
     * that setup finished and set isStarted. The setup callback is asynchronous, so isReady and
     * isBillingOn report false until it has run.
     */
    public IABillingManager(Activity activity, String publicKey,
                            BillingUpdatesListener updatesListener,
                            boolean acknowledge) {
        Log.d(TAG, "Creating Billing client.");
        isStarted = false;
        pendingCount = 0;
        // Save reference of calling activity and application context for later usage
        mActivity = activity;
        mContext = activity.getApplicationContext();
        auto_acknowledge = acknowledge;
        // Initialise public key for signature parse
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
        mBillingUpdatesListener = updatesListener;
        // enablePendingPurchases lets purchases arrive in PENDING state, which queryPurchasesAsync
        // then queues for later acknowledgement.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this).build();
        Log.d(TAG, "Starting setup.");
        // Once connected, query the purchases and notify that setup finished
        startServiceConnection(() -> {
            // This call runs before OnClientSetupFinished, but the query is itself asynchronous,
            // so the listener can hear that setup finished before any purchases are cached.
            queryPurchaseDetails();
            Log.d(TAG, "Setup successful. Querying purchase.");
            if (mBillingUpdatesListener != null)
                mBillingUpdatesListener.OnClientSetupFinished(BillingClient.BillingResponseCode.OK);
            // Set last, so isReady still reports false while the setup work above runs.
            isStarted = true;
        });
        // Initialise the set of pending purchase tokens to acknowledge
        if (mPendingToBeAcknowledged == null)
            mPendingToBeAcknowledged = new HashSet<>();
        else mPendingToBeAcknowledged.clear();
    }

    /**
     * True only after the setup callback ran and while the client reports CONNECTED. A later
     * disconnect makes it false without resetting isStarted, and a reconnect makes it true again.
     */
    public boolean isBillingOn() {
        return isStarted && mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    public void setOutsideFrame(boolean outFrame) {
        outOfFrame = outFrame;
    }

    public void pendingMessageMode(boolean enableMessage) {
        enable_message = enableMessage;
    }

    public void setUpdateListener(BillingUpdatesListener buListener) {
        // Set billing manager callback manager for get delegated callbacks
        mBillingUpdatesListener = buListener;
    }

    /**
     * Call this before out-of-app pending purchases complete, so the countdown in
     * onPurchasesUpdated starts from the number of queued pending tokens.
     */
    public void updatePending() {
        pendingCount = mPendingToBeAcknowledged.size();
    }

    /**
     * Ends the connection when the object is collected if destroy was not called. A second destroy
     * does nothing, because the first one sets the client to null.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * Checks a purchase's JSON against its signature with the given base64 public key by
     * delegating to Security.verifyPurchase. Both processPurchases and filterVerifiedPurchases
     * pass every purchase through this check.
     */
    private boolean verifyValidSignature(String base64PublicKey,
                                         String signedData, String signature) {
        return Security.verifyPurchase(base64PublicKey, signedData, signature);
    }

    /**
     * Needs a client that exists, a finished setup callback and a client that reports ready; it
     * reads false after destroy.
     */
    public boolean isReady() {
        return (mBillingClient != null && isStarted) && mBillingClient.isReady();
    }

    /**
     * True only while isDoing is set and the client is ready, so a disconnected client reads as
     * not busy even in the middle of a request.
     */
    public boolean isBusy() {
        return (mBillingClient != null && mBillingClient.isReady()) && isDoing;
    }

    /**
     * Splits a slash-separated id string into a mutable list. Only the whole string is trimmed,
     * not each item: " a/b " yields [a, b], while "a / b" yields ["a ", " b"]. An all-whitespace
     * string returns null.
     */
    private List<String> getListSku(String products) {
        String trimmedProducts = products.trim();
        List<String> listProducts = null;
        int len = trimmedProducts.length();
        if (len > 0) {
            listProducts = new ArrayList<>(Arrays.asList(trimmedProducts.split("/")));
        }
        return listProducts;
    }

    /**
     * Replaces the static list for the given type, which is compared with the SkuType constants,
     * so any other type leaves both lists unchanged. A null or empty string is ignored, but a
     * whitespace-only string makes getListSku return null and requireNonNull throw a
     * NullPointerException.
     */
    public void setListSku(String skuType, String skuList) {
        if (!(skuList == null || skuList.length() == 0) && skuType != null) {
            if (skuType.contentEquals(BillingClient.SkuType.INAPP)) {
                if (IN_APP_SKU == null)
                    IN_APP_SKU = new ArrayList<>();
                IN_APP_SKU.clear();
                IN_APP_SKU.addAll(Objects.requireNonNull(getListSku(skuList)));
            }
            if (skuType.contentEquals(BillingClient.SkuType.SUBS)) {
                if (SUBSCRIPTIONS_SKU == null)
                    SUBSCRIPTIONS_SKU = new ArrayList<>();
                SUBSCRIPTIONS_SKU.clear();
                SUBSCRIPTIONS_SKU.addAll(Objects.requireNonNull(getListSku(skuList)));
            }
        }
    }

    /**
     * Works like setListSku with the INAPP type, including the NullPointerException on a
     * whitespace-only string.
     */
    public void setListInAppSku(String skuList) {
        if (skuList != null && skuList.length() != 0) {
            if (IN_APP_SKU == null)
                IN_APP_SKU = new ArrayList<>();
            IN_APP_SKU.clear();
            IN_APP_SKU.addAll(Objects.requireNonNull(getListSku(skuList)));
        }
    }

    public void setPendingMessage(String message) {
        pendingMessage = message;
    }

    /**
     * Works like setListSku with the SUBS type, including the NullPointerException on a
     * whitespace-only string.
     */
    public void setListSubsSku(String skuList) {
        if (skuList != null && skuList.length() != 0) {
            if (SUBSCRIPTIONS_SKU == null)
                SUBSCRIPTIONS_SKU = new ArrayList<>();
            SUBSCRIPTIONS_SKU.clear();
            SUBSCRIPTIONS_SKU.addAll(Objects.requireNonNull(getListSku(skuList)));
        }
    }

    public void setObfuscateAccountId(String accountId) {
        obfuscateAccountId = accountId;
    }

    public void setObfuscateProfileId(String profileId) {
        obfuscateProfileId = profileId;
    }

    public void setObfuscateIds(String accountId, String profileId) {
        obfuscateAccountId = accountId;
        obfuscateProfileId = profileId;
    }

    /**
     * Returns the live cache, not a copy. querySkuDetails clears and refills it, subscriptions
     * first when both lists are set.
     */
    public Map<String, ProductDetails> getSkuDetailsList() {
        // Return map list for inapp purchase and subscriptions categorized by type
        return mProductDetails;
    }

    /**
     * Returns the live list, which queryPurchasesAsync clears and rebuilds and
     * handleBillingPurchase appends to.
     */
    public List<Purchase> getPurchaseDetailsList() {
        return mPurchases;
    }

    public List<PurchaseHistoryRecord> getPurchaseHistoryList() {
        return mHistoryRecords;
    }

    /**
     * The id stored by the most recent flow that accepts one.
     */
    public int getLastOperationID() {
        return lastID;
    }

    /**
     * Queries the client synchronously. Any code other than OK is logged and reported as false,
     * which stops the subscription-change flows and the SUBS history query.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Does nothing unless the id is in the loaded inventory, so querySkuDetails must have finished
     * first. Subscriptions use the first offer's token, and one-time products need no token.
     * lastID is stored here and lastType in the launched runnable, so onPurchasesUpdated can
     * report both.
     */
    public void initiatePurchaseFlow(final Activity activity, final String sku, int id) {
        if (mProductDetails.containsKey(sku)) {
            // Reset the pending counter as a new purchase is started
            pendingCount = 0;
            lastID = id;

            final ProductDetails skuDetail = mProductDetails.get(sku);
            // Use product details to construct BillingFlowParams for calling billing client
            final List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            final ProductDetailsParams.Builder builder =
                    ProductDetailsParams.newBuilder().setProductDetails(skuDetail);

            // The type is tested with contains; requireNonNull throws if a subscription product
            // has no offer list.
            if (skuDetail.getProductType().contains(BillingClient.SkuType.SUBS)) {
                builder.setOfferToken(Objects.requireNonNull(skuDetail.getSubscriptionOfferDetails()).get(0).getOfferToken());
            }
            productDetailsParamsList.add(builder.build());

            initiatePurchaseFlow(activity, skuDetail.getProductType(), productDetailsParamsList);
        }
    }


    public void initiatePurchaseFlow(final Activity activity, final String skuType,
                                     final List<ProductDetailsParams> productDetailsParamsList) {
        Runnable purchaseFlowRequest = () -> {
            Log.d(TAG, "Launching in-app purchase flow.");
            BillingFlowParams purchaseParams;
            isDoing = true;
            lastType = skuType;
            if (obfuscateAccountId != null && obfuscateProfileId != null) {
                // Add obfuscated account and profile ids
                purchaseParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedProfileId(obfuscateProfileId)
                        .setObfuscatedAccountId(obfuscateAccountId).build();
                mBillingClient.launchBillingFlow(activity, purchaseParams);
            } else if (obfuscateAccountId != null) {
                // Add obfuscated account id
                purchaseParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(obfuscateAccountId).build();
                mBillingClient.launchBillingFlow(activity, purchaseParams);
            } else if (obfuscateProfileId != null) {
                // Add obfuscated profile id
                purchaseParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedProfileId(obfuscateProfileId).build();
                mBillingClient.launchBillingFlow(activity, purchaseParams);
            } else {
                purchaseParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList).build();
                mBillingClient.launchBillingFlow(activity, purchaseParams);
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }


    /**
     * Called by the client with each flow result. On OK, purchases are verified and cached, and in
     * out-of-frame mode queued pending tokens may be acknowledged and a toast shown. Any other
     * code goes to logErrorType with lastID. In every case the listener then gets OnProductUpdates
     * and OnPurchaseUpdateFinished with the same signature-checked list (null when the client sent
     * none), the raw code, lastType and lastID.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        isDoing = true;
        int billingResponseCode = result.getResponseCode();
        Log.i(TAG, "onPurchasesUpdated() - starting check procedures ...");

        if (billingResponseCode == BillingResponseCode.OK) {
            // Verify signatures and update the local cache
            Log.i(TAG, "onPurchasesUpdated. purchase: ");
            // Passes quick as false, so a PENDING purchase from a flow is cached but not queued
            // here; only queryPurchasesAsync queues pending tokens.
            processPurchases(purchases, false);
            if (outOfFrame) {
                // One step of the countdown begun by updatePending. Each OK update counts once,
                // however many purchases it carries.
                pendingCount--;
                // Acknowledges only tokens queued by an earlier purchase query, not purchases
                // arriving in this update.
                if (auto_acknowledge && mPendingToBeAcknowledged.size() > 0) {
                    Log.i(TAG, "onPurchasesUpdated() - acknowledging purchases from pending state ...");
                    handleAcknowledge();
                }
                // Requires exactly zero. For example, after initiatePurchaseFlow resets the count
                // to 0 with no later updatePending, one update leaves -1 and no toast appears.
                if (enable_message && pendingMessage != null && pendingCount == 0) {
                    Toast toast = Toast.makeText(mActivity, pendingMessage, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
                    toast.show();
                    pendingCount = 0;
                }
            }
        } else if (billingResponseCode == BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // USER_CANCELED reaches the listener as USER_CANCELLED through logErrorType, followed
            // by the two update callbacks below.
            logErrorType(billingResponseCode, lastID);
        } else if (billingResponseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.i(TAG, "onPurchasesUpdated() - item already owned flow - skipping");
            logErrorType(billingResponseCode, lastID);
        } else if (billingResponseCode == BillingResponseCode.DEVELOPER_ERROR) {
            Log.e(TAG, "onPurchasesUpdated: Developer error");
            logErrorType(billingResponseCode, lastID);
        } else {
            // These response codes are not expected.
            Log.e(TAG, "onPurchasesUpdated: Other Errors");
            logErrorType(billingResponseCode, lastID);
        }
        if (mBillingUpdatesListener != null) {
            // The signatures are checked again here, separately from processPurchases, so the
            // listener receives the filtered list even for codes other than OK.
            final List<Purchase> verifiedPurchases = filterVerifiedPurchases(purchases);
            mBillingUpdatesListener.OnProductUpdates(verifiedPurchases, result.getResponseCode(), lastType, lastID);
            mBillingUpdatesListener.OnPurchaseUpdateFinished(verifiedPurchases, result.getResponseCode(), lastType, lastID);
        }
        isDoing = false;
    }

    /**
     * Keeps the non-null purchases whose signature checks out, in their original order. A null
     * list gives null, and an empty list gives an empty list.
     */
    private List<Purchase> filterVerifiedPurchases(List<Purchase> purchasesList) {
        if (purchasesList == null) return null;
        final List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchasesList) {
            if (purchase != null && verifyValidSignature(BASE_64_ENCODED_PUBLIC_KEY,
                    purchase.getOriginalJson(), purchase.getSignature())) {
                verified.add(purchase);
            }
        }
        return verified;
    }

    /**
     * quick is true only for results of queryPurchasesAsync; it is the only case in which PENDING
     * purchases are queued for acknowledgement.
     */
    private void processPurchases(List<Purchase> purchasesList, boolean quick) {
        if (purchasesList == null) return;
        for (Purchase purchase : purchasesList) {
            handleBillingPurchase(purchase, quick);
        }
    }

    /**
     * Skips a purchase with a bad signature after logging its first product id. Otherwise it adds
     * a new purchase to mPurchases and, when quick is true, queues the token of a PENDING
     * purchase. The duplicate test uses List.contains, that is Purchase.equals, so a purchase
     * already cached is neither added again nor queued again.
     */
    private void handleBillingPurchase(Purchase purchase, boolean quick) {
        boolean validSignature = verifyValidSignature(
                BASE_64_ENCODED_PUBLIC_KEY,
                purchase.getOriginalJson(),
                purchase.getSignature());

        if (!validSignature) {
            Log.i(TAG, "Got a purchase: " + purchase.getProducts().get(0) + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase.getProducts().get(0));
        // Record the purchase locally; pending ones from queries are queued for acknowledge
        if (!mPurchases.contains(purchase)) {
            mPurchases.add(purchase);
            if (quick && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                if (mPendingToBeAcknowledged != null) {
                    mPendingToBeAcknowledged.add(purchase.getPurchaseToken());
                }
            }
        }
    }

    /**
     * Starts one sequential acknowledge chain over a snapshot of the queue. isDoing is cleared as
     * soon as the first request is sent, and the chain's callbacks toggle it afterwards.
     */
    private void handleAcknowledge() {
        if (mPendingToBeAcknowledged != null && mPendingToBeAcknowledged.size() > 0) {
            // Acknowledge all items in pending in delivery state; iterate over a copy
            // since acknowledged tokens are removed from the set
            acknowledgePendingPurchase(new ArrayList<>(mPendingToBeAcknowledged).iterator());
            isDoing = false;
        }
    }

    /**
     * Acknowledges one token per step. Each callback removes the token on OK or reports the code
     * to logErrorType with id -1, then recurses to the next token, so requests never overlap. A
     * failed token stays queued for a later pass; for example, tokens [a, b] where a fails leave
     * the set as {a}.
     */
    private void acknowledgePendingPurchase(Iterator<String> iter) {
        if (iter.hasNext()) {
            final String purchaseToken = iter.next();
            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken).build();
            isDoing = true;
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                isDoing = false;
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    mPendingToBeAcknowledged.remove(purchaseToken);
                    Log.i(TAG, "Auto Acknowledge for :" + purchaseToken + " went OK");
                } else logErrorType(result.getResponseCode(), -1);
                acknowledgePendingPurchase(iter);
                isDoing = false;
            });
        }
    }

    /**
     * The INAPP query starts from the SUBS callback, so the SUBS callback's clearing of mPurchases
     * happens before any one-time purchase is added. OnQueryPurchasesFinished is sent once, after
     * the INAPP query, with that query's code.
     */
    public void queryPurchaseDetails() {
        // Query subscriptions first, then one-time purchases
        queryPurchasesAsync(BillingClient.SkuType.SUBS, () -> queryPurchasesAsync(BillingClient.SkuType.INAPP, null));
    }

    /**
     * A follow-up runnable continues the chain; without one, this query is the last and reports
     * OnQueryPurchasesFinished. The follow-up runs even when this query failed.
     */
    private void queryPurchasesAsync(final String billingType, final Runnable executeWhenFinished) {
        // Run the query through executeServiceRequest, which connects the billing client first if needed
        executeServiceRequest(() -> {
            isDoing = true;
            // Check if Billing Client is not null
            if (mBillingClient != null) {
                mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(billingType).build(),
                        (billingResult, purchasesList) -> {
                            // Clear the cached purchases on the first (subs) query so the list is rebuilt
                            isDoing = false;
                            // Any query whose type contains SUBS resets both caches before adding
                            // its results, so a SUBS-only query also drops cached one-time
                            // purchases and queued pending tokens.
                            if (billingType.contains(BillingClient.SkuType.SUBS)) {
                                mPurchases.clear();
                                mPendingToBeAcknowledged.clear();
                            }
                            // On a failed query nothing is cached, and the chain still continues
                            // below.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "Unsuccessful query for type: " + billingType
                                        + ". Error code: " + billingResult.getResponseCode());
                            } else if (purchasesList != null && purchasesList.size() > 0) {
                                // If we have some purchases, let's add them to a list
                                // to be acknowledged
                                processPurchases(purchasesList, true);
                                Log.d(TAG, "storing purchase list locally");
                            }
                            if (executeWhenFinished != null) executeWhenFinished.run();
                            else {
                                Log.d(TAG, "Query purchases ended ...");
                                if (mBillingUpdatesListener != null)
                                    mBillingUpdatesListener.OnQueryPurchasesFinished(billingResult.getResponseCode());
                            }
                        });
            }
            // This runs right after the query is issued and before its callback, so isDoing is not
            // held raised for the query's whole duration.
            isDoing = false;
        });
    }

    /**
     * Chooses among three cases by which id lists are non-empty. With both lists, SUBS is queried
     * first and INAPP from its callback; otherwise only the non-empty list is queried; with
     * neither, nothing happens and no callback fires. The cache is cleared up front, so lookups
     * see an empty inventory until results arrive.
     */
    public void querySkuDetails() {
        if (SUBSCRIPTIONS_SKU != null && SUBSCRIPTIONS_SKU.size() > 0) {
            if (IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
                mProductDetails.clear();
                isDoing = true;
                final List<String> skuList = SUBSCRIPTIONS_SKU;
                final QueryProductDetailsParams.Builder subsRequestBuilder = QueryProductDetailsParams.newBuilder();
                final List<Product> products = new ArrayList<>();
                for (String sku : skuList) {
                    products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(BillingClient.SkuType.SUBS)
                                    .build()
                    );
                }
                subsRequestBuilder.setProductList(products);
                // Chaining the INAPP query behind the SUBS callback keeps subscriptions first in
                // the LinkedHashMap, which the index-based getters depend on. Only the final INAPP
                // query reports to the listener.
                queryProductDetailsAsync(subsRequestBuilder.build(), BillingClient.SkuType.SUBS, () -> {
                    // Tested again here because the static list may have changed while the SUBS
                    // query was running.
                    if (IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
                        isDoing = true;
                        final List<String> inappList = IN_APP_SKU;
                        final QueryProductDetailsParams.Builder inappRequestBuilder = QueryProductDetailsParams.newBuilder();
                        final List<Product> inAppProducts = new ArrayList<>();
                        for (String sku : inappList) {
                            inAppProducts.add(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sku)
                                            .setProductType(BillingClient.SkuType.INAPP)
                                            .build()
                            );
                        }
                        inappRequestBuilder.setProductList(inAppProducts);
                        queryProductDetailsAsync(inappRequestBuilder.build(), BillingClient.SkuType.INAPP, null);
                    }
                });
            } else {
                // Init subs inventory
                mProductDetails.clear();
                isDoing = true;
                final List<String> skuList = SUBSCRIPTIONS_SKU;
                final QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
                final List<Product> products = new ArrayList<>();
                for (String sku : skuList) {
                    products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(BillingClient.SkuType.SUBS)
                                    .build()
                    );
                }
                builder.setProductList(products);
                queryProductDetailsAsync(builder.build(), BillingClient.SkuType.SUBS, null);
            }
        } else if (IN_APP_SKU != null && IN_APP_SKU.size() > 0) {
            // Init inapp inventory
            mProductDetails.clear();
            isDoing = true;
            final List<String> skuList = IN_APP_SKU;
            final QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
            final List<Product> products = new ArrayList<>();
            for (String sku : skuList) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.SkuType.INAPP)
                                .build()
                );
            }
            builder.setProductList(products);
            queryProductDetailsAsync(builder.build(), BillingClient.SkuType.INAPP, null);
        }
    }

    /**
     * Stores each returned product under its product id, replacing any entry with the same id.
     * Only a query with no follow-up clears isDoing and reports. An empty list goes to
     * logErrorType with id -5 and the query's code, so an OK reply with no matching ids sends
     * OnBillingError(0, "Ok", -5). Otherwise OnQueryProductDetailsFinished fires, including on a
     * failed code with a null list.
     */
    private void queryProductDetailsAsync(final QueryProductDetailsParams productDetailsParams,
                                          final String billingType,
                                          final Runnable executeWhenFinished) {
        // Run the query through executeServiceRequest, which connects the billing client first if needed
        executeServiceRequest(() -> mBillingClient.queryProductDetailsAsync(productDetailsParams,
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Unsuccessful query for type: " + billingType
                                + ". Error code: " + billingResult.getResponseCode());
                    } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (ProductDetails details : skuDetailsList) {
                            // Sku details loaded go to in-memory storage for easy access
                            mProductDetails.put(details.getProductId(), details);
                        }
                    }
                    if (executeWhenFinished != null) executeWhenFinished.run();
                    else {
                        isDoing = false;
                        if (skuDetailsList != null && skuDetailsList.size() == 0) {
                            Log.d(TAG, "sku error: sku not found");
                            logErrorType(billingResult.getResponseCode(), -5);
                        } else {
                            Log.d(TAG, "storing sku list locally");
                            if (mBillingUpdatesListener != null)
                                mBillingUpdatesListener.OnQueryProductDetailsFinished(billingResult.getResponseCode());
                        }
                    }
                }));
    }

    /**
     * Needs both purchases and inventory cached, and takes the product type from the inventory.
     * Every cached purchase whose first product id matches is consumed, so several matches send
     * several requests. Nothing is reported when the id is missing from either cache.
     */
    public void initiateConsumeFlow(String sku, int id) {
        if (mPurchases != null && mPurchases.size() != 0) {
            if (mProductDetails != null && mProductDetails.size() > 0) {
                if (mProductDetails.containsKey(sku)) {
                    final ProductDetails skuDetails = mProductDetails.get(sku);
                    String type = Objects.requireNonNull(skuDetails).getProductType();
                    if (mPurchases != null && mPurchases.size() > 0) {
                        for (Purchase purchase : mPurchases) {
                            // Only the first product id of each purchase is compared.
                            if (purchase.getProducts().get(0).contentEquals(sku)) {
                                consumeAsync(purchase.getPurchaseToken(), type, id);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Keeps a token in mTokensToBeConsumed from send until an OK reply. A repeat call is skipped,
     * but it schedules the token's release 15 seconds later on the calling thread's Looper, after
     * which a consume whose reply failed can be retried. On OK, OnConsumeFinished reports the type
     * and id captured here. A failure goes to logErrorType with the caller's id.
     */
    private void consumeAsync(final String purchaseToken, String skuType, int id) {
        if (mTokensToBeConsumed == null)
            mTokensToBeConsumed = new HashSet<>();
        else if (mTokensToBeConsumed.contains(purchaseToken)) {
            // Free the token again after 15 seconds
            new Handler().postAtTime(() -> mTokensToBeConsumed.remove(purchaseToken),
                    SystemClock.uptimeMillis() + 15 * 1000);
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);
        isDoing = true;
        lastID = id;
        lastType = skuType;
        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = (billingResult, consumedToken) -> {
            isDoing = false;
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                mTokensToBeConsumed.remove(consumedToken);
                if (mBillingUpdatesListener != null)
                    mBillingUpdatesListener.OnConsumeFinished(consumedToken, billingResult.getResponseCode(), skuType, id);
            } else logErrorType(billingResult.getResponseCode(), id);
        };
        // Run the consume request once the service is connected
        executeServiceRequest(() -> {
            // Generate a consume object from current token provided
            final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken).build();
            mBillingClient.consumeAsync(consumeParams, onConsumeListener);
        });
    }

    /**
     * Clears the history cache, then queries INAPP and, from its callback, SUBS only when
     * subscriptions are supported. OnQueryHistoryFinished comes only from the SUBS query, so it is
     * sent only where subscriptions are supported and the INAPP query succeeded.
     */
    public void queryHistoryPurchases() {
        mHistoryRecords.clear();
        isDoing = true;
        queryPurchaseHistoryAsync(
                BillingClient.SkuType.INAPP, () -> {
                    if (areSubscriptionsSupported())
                        queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, null);
                }
        );
    }

    /**
     * On a failed code or a null list, it reports to logErrorType with id -1 and does not run the
     * follow-up. Otherwise it appends the records and runs the follow-up. A query with no
     * follow-up also sends OnQueryHistoryFinished with its code, even after an error.
     */
    private void queryPurchaseHistoryAsync(final String billingType, final Runnable executeWhenFinished) {
        executeServiceRequest(() -> {
            QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(billingType)
                    .build();
            mBillingClient.queryPurchaseHistoryAsync(params, (billingResult, purchaseHistoryRecordList) -> {
                // On a bad result code or missing list report the error
                if (billingResult.getResponseCode() != BillingResponseCode.OK || purchaseHistoryRecordList == null) {
                    isDoing = false;
                    Log.d(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                    logErrorType(billingResult.getResponseCode(), -1);
                } else {
                    mHistoryRecords.addAll(purchaseHistoryRecordList);
                    // Execute callback from caller
                    if (executeWhenFinished != null)
                        executeWhenFinished.run();
                }
                if (executeWhenFinished == null) {
                    isDoing = false;
                    if (mBillingUpdatesListener != null)
                        mBillingUpdatesListener.OnQueryHistoryFinished(billingResult.getResponseCode());
                }
            });
        });
    }


    /**
     * Only the first cached purchase whose first product id matches is examined. If it is already
     * acknowledged, nothing is sent or reported. An id missing from the inventory reports code
     * 100, which logErrorType turns into ERROR_BASE, while empty caches report nothing.
     */
    public void initiateAcknowledgeFlow(String sku, int id) {
        if (mPurchases != null && mPurchases.size() > 0) {
            if (mProductDetails != null && mProductDetails.size() > 0) {
                if (mProductDetails.containsKey(sku)) {
                    final ProductDetails skuDetails = mProductDetails.get(sku);
                    String type = Objects.requireNonNull(skuDetails).getProductType();
                    String token = null;
                    boolean isAcknowledged = false;
                    for (Purchase purchase : mPurchases) {
                        if (purchase != null && purchase.getProducts().get(0).contentEquals(sku)) {
                            token = purchase.getPurchaseToken();
                            isAcknowledged = purchase.isAcknowledged();
                            break;
                        }
                    }
                    Log.w(TAG, "Checking for acknowledge");
                    if (!isAcknowledged) {
                        acknowledgeAsync(token, type, id);
                    }
                } else logErrorType(100, -1); // Product not in the loaded inventory
            }
        }
    }

    /**
     * Unlike consumeAsync, a repeated token is never released on a timer. It leaves
     * mTokensToBeAcknowledged only on an OK reply, so after a failed acknowledge this method skips
     * that token on every later call. On OK, OnAcknowledgeFinished reports the captured type and
     * ID.
     */
    private void acknowledgeAsync(final String purchaseToken, final String skuType, final int ID) {
        if (mTokensToBeAcknowledged == null)
            mTokensToBeAcknowledged = new HashSet<>();
        else if (mTokensToBeAcknowledged.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeAcknowledged.add(purchaseToken);
        isDoing = true;
        lastID = ID;
        lastType = skuType;
        final AcknowledgePurchaseResponseListener onAcknowledgeListener = billingResult -> {
            isDoing = false;
            Log.w(TAG, "item from: " + ID + " acknowledged ...");
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                mTokensToBeAcknowledged.remove(purchaseToken);
                if (mBillingUpdatesListener != null)
                    mBillingUpdatesListener.OnAcknowledgeFinished(purchaseToken, billingResult.getResponseCode(), skuType, ID);
            } else logErrorType(billingResult.getResponseCode(), -1);
        };
        executeServiceRequest(() -> {
            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken).build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, onAcknowledgeListener);
        });
    }

    /**
     * Launches the subscription's own product as a replacement for its owned purchase, using the
     * first offer's token and the token from getSubscriptionToken. A missing old token reports
     * ITEM_NOT_OWNED with the stored id. launchBillingFlow is called directly rather than through
     * executeServiceRequest, so the client must already be connected.
     */
    public void initiateUpdatePrice(final Activity activity, final String subscriptionSkuId, int id) {
        if (mProductDetails.size() > 0) {
            if (mProductDetails.containsKey(subscriptionSkuId)) {
                lastID = id;
                lastType = BillingClient.SkuType.SUBS;
                // Get sku product details from sku id of subscriptions
                final ProductDetails skuDetail = mProductDetails.get(subscriptionSkuId);
                if (this.areSubscriptionsSupported() && skuDetail.getProductType().equals(BillingClient.SkuType.SUBS)) {
                    final String offerToken = skuDetail.getSubscriptionOfferDetails().get(0).getOfferToken();
                    final String oldSkuToken = getSubscriptionToken(subscriptionSkuId);
                    if (oldSkuToken == null) {
                        Log.w(TAG, "Initiate subscription update price but not old token");
                        logErrorType(BillingResponseCode.ITEM_NOT_OWNED, lastID);
                        return;
                    }
                    final SubscriptionUpdateParams oldSkuToUpdateParams =
                            SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(oldSkuToken)
                                    // Proration mode 1: immediate replacement with time proration
                                    .setReplaceProrationMode(1)
                                    .build();
                    final ProductDetailsParams.Builder builder = ProductDetailsParams.newBuilder();
                    builder.setProductDetails(skuDetail);
                    if (offerToken != null) {
                        builder.setOfferToken(offerToken);
                    }
                    List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(builder.build());
                    final BillingFlowParams billingParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setSubscriptionUpdateParams(oldSkuToUpdateParams)
                                    .build();
                    // Updating purchase from old subscription to new one trough SkuDetail information
                    mBillingClient.launchBillingFlow(activity, billingParams);
                }

            }
        }
    }

    /**
     * The new product must be in the inventory; otherwise nothing happens and nothing is reported.
     * The old subscription's token comes from getSubscriptionToken, and mode is passed through as
     * the replace proration mode.
     */
    public void initiateUpDowngradeFlow(final Activity activity,
                                        final String oldSKU,
                                        final String newSKU,
                                        final int mode, int id) {
        if (mProductDetails.containsKey(newSKU)) {
            lastID = id;
            lastType = BillingClient.SkuType.SUBS;

            final ProductDetails skuDetails = mProductDetails.get(newSKU);
            // Get the purchase token of the old subscription
            final String oldSkuToken = getSubscriptionToken(oldSKU);
            if (oldSkuToken != null)
                initiateUpDowngradeFlow(activity, oldSKU, oldSkuToken, skuDetails, mode);
            else {
                Log.w(TAG, "Initiate subscription update price but not old token");
                logErrorType(BillingResponseCode.ITEM_NOT_OWNED, lastID);
            }

        }
    }

    /**
     * Nothing happens when subscriptions are unsupported. The launch runs through
     * executeServiceRequest. If the new product's first offer has a null token, it returns without
     * launching or reporting.
     */
    public void initiateUpDowngradeFlow(final Activity activity, final String oldSKU, final String oldSkuToken,
                                        final ProductDetails skuDetails, final int mode) {
        if (this.areSubscriptionsSupported()) {
            executeServiceRequest(() -> {
                Log.d(TAG, "Launching in-app purchase flow.");
                final String offerToken = skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                if (offerToken == null) return;
                final ProductDetailsParams.Builder builder = ProductDetailsParams.newBuilder();
                List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                builder.setProductDetails(skuDetails);
                builder.setOfferToken(offerToken);
                productDetailsParamsList.add(builder.build());
                final SubscriptionUpdateParams.Builder updateParamsBuilder =
                        SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(oldSkuToken)
                                .setReplaceProrationMode(mode);

                final SubscriptionUpdateParams subscribeParams = updateParamsBuilder.build();
                final BillingFlowParams billingParams =
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setSubscriptionUpdateParams(subscribeParams).build();
                mBillingClient.launchBillingFlow(activity, billingParams);

            });
        }
    }

    public void initiateSubscriptionByOffer(final Activity activity, final String sku, final String offer, final int id) {
        if (mProductDetails.size() > 0 && mProductDetails.containsKey(sku)) {
            lastID = id;
            lastType = BillingClient.SkuType.SUBS;
            // Get sku product details from sku id of products
            final ProductDetails skuDetail = mProductDetails.get(sku);
            // Check subscription compatibility and product type integrity
            if (this.areSubscriptionsSupported() && skuDetail.getProductType().equals(BillingClient.SkuType.SUBS)) {
                final ProductDetailsParams.Builder builder = ProductDetailsParams.newBuilder();
                builder.setProductDetails(skuDetail);
                if (offer != null) {
                    builder.setOfferToken(offer);
                }
                List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(builder.build());
                final BillingFlowParams.Builder billingBuilder = BillingFlowParams
                        .newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList);
                if (obfuscateAccountId != null)
                    billingBuilder.setObfuscatedAccountId(obfuscateAccountId);
                if (obfuscateProfileId != null)
                    billingBuilder.setObfuscatedProfileId(obfuscateProfileId);
                final BillingFlowParams billing = billingBuilder.build();

                mBillingClient.launchBillingFlow(activity, billing);
            }
        }
    }

    /**
     * Changes the offer of an owned subscription.
     * The mode is passed as subscription replacement mode, e.g.
     * WITH_TIME_PRORATION, WITHOUT_TIME_PRORATION, CHARGE_FULL_PRICE, CHARGE_PRORATED_PRICE.
     */
    public void initiateSubscriptionOfferChange(final Activity activity, final String subscriptionSkuId,
                                                final String subscriptionOfferId, final int mode, int id) {
        // Besides the inventory, this needs cached purchases. It replaces the owned purchase of
        // the same product with the given offer token and passes mode to
        // setSubscriptionReplacementMode. A missing old token reports ITEM_NOT_OWNED with the
        // stored id, and the launch is direct.
        if (mProductDetails.size() > 0 && mPurchases != null && mPurchases.size() > 0) {
            if (mProductDetails.containsKey(subscriptionSkuId)) {
                lastID = id;
                lastType = BillingClient.SkuType.SUBS;
                // Get sku product details from sku id of subscriptions
                final ProductDetails skuDetail = mProductDetails.get(subscriptionSkuId);
                // Build purchase request params with old subscription change forces
                if (this.areSubscriptionsSupported() && skuDetail.getProductType().equals(BillingClient.SkuType.SUBS)) {
                    final String oldSkuToken = getSubscriptionToken(subscriptionSkuId);
                    if (oldSkuToken == null) {
                        Log.w(TAG, "Initiate subscription offer change but not old token");
                        logErrorType(BillingResponseCode.ITEM_NOT_OWNED, lastID);
                        return;
                    }
                    final SubscriptionUpdateParams oldSkuToUpdateParams =
                            SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(oldSkuToken)
                                    .setSubscriptionReplacementMode(mode)
                                    .build();

                    final ProductDetailsParams.Builder builder = ProductDetailsParams.newBuilder();
                    builder.setProductDetails(skuDetail);
                    builder.setOfferToken(subscriptionOfferId);
                    List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(builder.build());
                    final BillingFlowParams billingParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setSubscriptionUpdateParams(oldSkuToUpdateParams)
                                    .build();
                    // Updating purchase from old subscription to new one trough SkuDetail information
                    mBillingClient.launchBillingFlow(activity, billingParams);
                }

            }
        }
    }

    /**
     * executeOnSuccess runs on the client's setup callback only when setup returns OK. On any
     * other code the runnable is dropped and only the code is recorded. A disconnect just clears
     * mIsServiceConnected, so the next executeServiceRequest reconnects.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Recorded after the success runnable has run, so that work still sees the
                // previous code.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Each call made while disconnected starts its own connection attempt. If that setup fails,
     * the request is dropped without any listener call.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Returns the billing period of the first offer's first pricing phase, such as P7D, when that
     * phase is free (zero micros or a currency code containing FREE). It returns an empty string
     * for a paid first phase or a product that is not a subscription.
     */
    private String freeTrialPeriod(ProductDetails skuDetails) {
        if (BillingClient.SkuType.SUBS.equals(skuDetails.getProductType())) {
            final ProductDetails.PricingPhase phase = Objects.requireNonNull(skuDetails.getSubscriptionOfferDetails()).get(0).getPricingPhases().getPricingPhaseList().get(0);
            if (phase.getPriceAmountMicros() == 0 || phase.getPriceCurrencyCode().contains("FREE"))
                return phase.getBillingPeriod();
        }
        return "";
    }

    /**
     * When the first phase is free, the second phase's billing period is used, otherwise the first
     * phase's. For example, free P7D followed by paid P1M gives P1M, so the offer must then have at
     * least two phases.
     */
    private String subscriptionPeriod(ProductDetails skuDetails) {
        // Products that are not subscriptions return an empty string, which parseDuration turns
        // back into the unchanged purchase time.
        if (BillingClient.SkuType.SUBS.equals(skuDetails.getProductType())) {
            final ProductDetails.SubscriptionOfferDetails details = skuDetails.getSubscriptionOfferDetails().get(0);
            final ProductDetails.PricingPhase phase = details.getPricingPhases().getPricingPhaseList().get(0);
            if (phase.getPriceAmountMicros() == 0 || phase.getPriceCurrencyCode().contains("FREE"))
                return details.getPricingPhases().getPricingPhaseList().get(1).getBillingPeriod();
            return phase.getBillingPeriod();
        }
        return "";
    }

    /**
     * Rebuilds mSubscriptions from the inventory and the cached purchases, and does nothing unless
     * both are non-empty. Every subscription product gets an entry even when not owned, with null
     * token and expiry fields. For an owned product, the last matching purchase that is PURCHASED
     * and acknowledged wins. The anonymous Runnable runs inline on the calling thread.
     */
    public void checkSubscriptions() {
        if (mProductDetails != null && mProductDetails.size() > 0 && mPurchases != null && mPurchases.size() > 0) {
            if (mSubscriptions == null) {
                mSubscriptions = new ArrayList<>();
            } else mSubscriptions.clear();
            new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, ProductDetails> entry : mProductDetails.entrySet()) {
                        final ProductDetails skuDetails = entry.getValue();
                        if (skuDetails.getProductType().contentEquals(BillingClient.SkuType.SUBS)) {
                            Subscription subscription = new Subscription();
                            subscription.ProductId = skuDetails.getProductId();
                            for (final Purchase purchase : mPurchases) {
                                if (purchase.getProducts().get(0).contentEquals(skuDetails.getProductId())
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                        && purchase.isAcknowledged()) {
                                    subscription.OrderId = purchase.getOrderId();
                                    subscription.Token = purchase.getPurchaseToken();
                                    subscription.nPurchaseTime = purchase.getPurchaseTime();
                                    // Both expiry values are epoch milliseconds as strings. For a
                                    // free P7D phase followed by P1M, the trial expiry is the
                                    // purchase time plus 7 days and the period expiry is the
                                    // purchase time plus one month, each cut to the start of its
                                    // hour. With no free phase, the trial expiry equals the raw
                                    // purchase time.
                                    subscription.ExpireFreeTrialPeriod = parseDuration(subscription.nPurchaseTime,
                                            freeTrialPeriod(skuDetails));
                                    subscription.ExpireSubscriptionPeriod = parseDuration(subscription.nPurchaseTime,
                                            subscriptionPeriod(skuDetails));
                                }
                            }
                            mSubscriptions.add(subscription);
                        }
                    }
                }
            }.run();
        }
    }

    /**
     * Maps a Play response code, or the local codes 100 and 17, to a message and the code sent to
     * OnBillingError, and clears isDoing first. Some codes pass through unchanged. USER_CANCELED
     * becomes USER_CANCELLED, SERVICE_DISCONNECTED becomes REMOTE_EXCEPTION, SERVICE_UNAVAILABLE
     * becomes SEND_INTENT_FAILED, ERROR becomes UNKNOWN_PURCHASE_RESPONSE, OK gives 0, and any
     * unlisted code gives ERROR_BASE. The id passes through unchanged, and internal callers use -1
     * or -5.
     */
    private void logErrorType(int errorType, int id) {
        String message;
        int responseCode = 0;
        // By default disable status for billing objects available
        isDoing = false;
        switch (errorType) {
            case BillingResponseCode.OK:  // BILLING_RESPONSE_RESULT_OK - success
                message = "Ok";
                Log.d(TAG, "Ok");
                break;
            case BillingResponseCode.USER_CANCELED:
                message = "User has cancelled Purchase!";
                responseCode = USER_CANCELLED;
                Log.d(TAG, "User has cancelled Purchase!");
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                message = "Billing unavailable. A user billing error occurred.";
                responseCode = BillingResponseCode.BILLING_UNAVAILABLE;
                Log.d(TAG, "Billing unavailable. A user billing error occurred.");
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "Billing feature not supported. ";
                responseCode = BillingResponseCode.FEATURE_NOT_SUPPORTED;
                Log.d(TAG, "Billing feature not supported. ");
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = "Billing service timeout. ";
                responseCode = BillingClient.BillingResponseCode.SERVICE_TIMEOUT;
                Log.d(TAG, "Billing service timeout. ");
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED: // no connection to Google billing service
                message = "Billing service disconnected.";
                responseCode = REMOTE_EXCEPTION;
                Log.d(TAG, "Billing service disconnected.");
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                message = "Billing error, no Internet.";
                responseCode = SEND_INTENT_FAILED;
                Log.d(TAG, "Billing error, no Internet.");
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                message = "Product is not available for purchase";
                responseCode = BillingResponseCode.ITEM_UNAVAILABLE;
                Log.d(TAG, "Product is not available for purchase");
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                message = "Developer error. Make sure your Google Play app is setup correctly.";
                responseCode = BillingResponseCode.DEVELOPER_ERROR;
                Log.d(TAG, "Developer error. Make sure your Google Play app is setup correctly.");
                break;
            case BillingResponseCode.ERROR:
                message = "Fatal error during flow process action";
                responseCode = UNKNOWN_PURCHASE_RESPONSE;
                Log.d(TAG, "Fatal error during flow process action");
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "Failure to purchase since item is already owned";
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
                Log.d(TAG, "Failure to purchase since item is already owned");
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                message = "Failure to consume since item is not owned.";
                responseCode = BillingResponseCode.ITEM_NOT_OWNED;
                Log.d(TAG, "Failure to consume since item is not owned.");
                break;
            // Local code sent by initiateAcknowledgeFlow for a product id that is not in the
            // inventory.
            case 100:
                message = "Read inventory or sku details first.";
                responseCode = ERROR_BASE;
                Log.d(TAG, "Read inventory or sku details first.");
                break;
            case 17:
                message = "No Purchase available or pending.";
                responseCode = 17;
                Log.d(TAG, "No Purchase available or pending.");
                break;
            default:
                message = "Billing unavailable. Please check your device.";
                responseCode = ERROR_BASE;
                Log.d(TAG, "Billing unavailable. Please check your device.");
                break;
        }
        if (mBillingUpdatesListener != null)
            mBillingUpdatesListener.OnBillingError(responseCode, message, id);
    }

    /**
     * Derived from the activity on each call rather than from the cached mContext.
     */
    public Context getContext() {
        return mActivity.getApplicationContext();
    }

    /**
     * Ends and drops the client only when it is ready, and keeps a client that is not ready.
     * isReady and isBusy check for a null client, but the request methods call it directly, so no
     * request should follow a destroy that nulled it.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * True when any cached purchase's first product matches and is PURCHASED; a pending or missing
     * purchase gives false.
     */
    public boolean hasPurchased(String skuId) {
        if (mPurchases != null && mPurchases.size() > 0) {//Check if item is purchased
            for (Purchase purchase : mPurchases) {
                if (purchase.getProducts().get(0).equals(skuId)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false as soon as a matching PURCHASED purchase is found, and true in every other
     * case, including an absent id, a pending-only purchase or an empty cache.
     */
    public boolean hasRefunded(String skuId) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getProducts().get(0).equals(skuId)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * True when a matching purchase is PURCHASED but no longer auto-renewing.
     */
    public boolean hasCanceled(String skuId) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getProducts().get(0).equals(skuId)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && !purchase.isAutoRenewing())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any matching cached purchase is in PENDING state.
     */
    public boolean isPending(String skuId) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getProducts().get(0).equals(skuId)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Infers consumption from absence. It returns false if the id is cached, true if a non-empty
     * cache lacks it, and false for an empty cache. For example, with a cache holding a and b,
     * hasConsumed("c") is true.
     */
    public boolean hasConsumed(String skuId) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getProducts().get(0).equals(skuId)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when any matching cached purchase is acknowledged, whatever its state.
     */
    public boolean hasAcknowledged(String skuId) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getProducts().get(0).equals(skuId)) {
                    if (purchase.isAcknowledged()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for any id that has an entry in mSubscriptions, which checkSubscriptions
     * creates for every subscription product. It returns false before checkSubscriptions has run
     * or when no entry exists.
     */
    public boolean isPeriodGrace(String SKU) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(SKU)) {
                    final Calendar c = Calendar.getInstance();
                    final long nCurrentTimeMillis = c.getTimeInMillis();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the stored expiry with now plus daysToExpiration days in milliseconds and returns
     * true when the expiry falls at or before that point. For example, 3 days adds 3 × 86,400,000
     * = 259,200,000 ms. An entry built for an unowned product holds a null expiry, which
     * Long.valueOf rejects with a NumberFormatException.
     */
    public boolean isPeriodEnding(String SKU, long daysToExpiration) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(SKU)) {
                    final Calendar c = Calendar.getInstance();
                    final long nCurrentTimeMillis = c.getTimeInMillis();
                    final long nDaysToExpire = nCurrentTimeMillis + daysToExpiration * 24 * 60
                            * 60 * 1000;
                    if (Long.valueOf(subscription.ExpireSubscriptionPeriod) <= nDaysToExpire)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns epoch milliseconds as a string, null for an unowned product's entry, and an empty
     * string when there is no entry.
     */
    public String getSubscriptionExpireEndingTime(String SKU) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(SKU)) {
                    return subscription.ExpireSubscriptionPeriod;
                }
            }
        }
        return "";
    }

    /**
     * Returns the trial expiry in epoch milliseconds, which equals the purchase time when there
     * was no free phase. It returns null for an unowned entry and an empty string when there is no
     * entry.
     */
    public String getSubscriptionExpireFreeTrialTime(String SKU) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(SKU)) {
                    return subscription.ExpireFreeTrialPeriod;
                }
            }
        }
        return "";
    }

    /**
     * Reads mSubscriptions first. Only when that list is empty does it fall back to the first
     * cached purchase whose first product matches. If mSubscriptions is non-empty but lacks the
     * id, the purchase cache is not consulted and null is returned, and an unowned entry also
     * yields null.
     */
    public String getSubscriptionToken(String SKU) {
        if (mSubscriptions != null && mSubscriptions.size() > 0) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.ProductId.contentEquals(SKU)) {
                    return subscription.Token;
                }
            }
        } else if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase != null && purchase.getProducts().get(0).contentEquals(SKU)) {
                    return purchase.getPurchaseToken();
                }
            }
        }
        return null;
    }

    /**
     * Returns the base plan id of the first subscription offer, or null for a missing product or a
     * product without subscription offers.
     */
    public String getSubscriptionPeriod(ProductDetails skuDetails) {
        if (skuDetails != null && skuDetails.getSubscriptionOfferDetails() != null && skuDetails.getSubscriptionOfferDetails().get(0) != null) {
            return Objects.requireNonNull(skuDetails.getSubscriptionOfferDetails()).get(0).getBasePlanId();
        }
        return null;
    }

    /**
     * Walks the inventory in insertion order to the entry at the given index, so index 0 is the
     * first subscription when both types were loaded. It returns the base plan id of that entry's
     * first offer, or null when the entry has no offers or the index is out of range.
     */
    public String getSubscriptionPeriod(int index) {
        if (mProductDetails != null && index >= 0 && index < mProductDetails.size()) {
            int i = 0;
            for (Map.Entry<String, ProductDetails> stringSkuDetailsEntry : mProductDetails.entrySet()) {
                if (index == i) {
                    final ProductDetails skuDetails = stringSkuDetailsEntry.getValue();
                    if (skuDetails.getSubscriptionOfferDetails() != null && skuDetails.getSubscriptionOfferDetails().get(0) != null) {
                        return Objects.requireNonNull(skuDetails.getSubscriptionOfferDetails()).get(0).getBasePlanId();
                    } else return null;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Returns the offer id of the first subscription offer at that inventory position, null for a
     * one-time product or an index out of range.
     */
    public String getFreeTrialPeriod(int index) {
        if (mProductDetails != null && index >= 0 && index < mProductDetails.size()) {
            int i = 0;
            for (Map.Entry<String, ProductDetails> stringSkuDetailsEntry : mProductDetails.entrySet()) {
                if (index == i) {
                    final ProductDetails skuDetails = stringSkuDetailsEntry.getValue();
                    if (skuDetails.getSubscriptionOfferDetails() != null && skuDetails.getSubscriptionOfferDetails().get(0) != null) {
                        return Objects.requireNonNull(skuDetails.getSubscriptionOfferDetails()).get(0).getOfferId();
                    } else return null;
                }
                i++;
            }
        }
        return null;
    }


    /**
     * Returns the formatted price of the first pricing phase of the first offer at that inventory
     * position. An empty formatted price, a one-time product or an index out of range gives null.
     */
    public String getIntroductoryPrice(int index) {
        if (mProductDetails != null && index >= 0 && index < mProductDetails.size()) {
            int i = 0;
            for (Map.Entry<String, ProductDetails> stringSkuDetailsEntry : mProductDetails.entrySet()) {
                if (index == i) {
                    final ProductDetails skuDetails = stringSkuDetailsEntry.getValue();
                    if (skuDetails != null && skuDetails.getSubscriptionOfferDetails() != null && skuDetails.getSubscriptionOfferDetails().get(0) != null) {
                        final ProductDetails.PricingPhase mainPricingPhase = Objects.requireNonNull(skuDetails.getSubscriptionOfferDetails()).get(0).getPricingPhases().getPricingPhaseList().get(0);
                        if (mainPricingPhase != null && mainPricingPhase.getFormattedPrice().length() > 0) {
                            return mainPricingPhase.getFormattedPrice();
                        } else return null;
                    } else return null;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Position of the first cached purchase whose first product matches. It returns 0 when none
     * matches, which cannot be told apart from a match at index 0.
     */
    public int getIndexfromIDs(String sku) {
        if (mPurchases != null && mPurchases.size() > 0) {
            for (Purchase purchase : mPurchases) {
                if (purchase.getProducts().get(0).equals(sku)) {
                    return mPurchases.indexOf(purchase);
                }
            }
        }
        return 0;
    }

    /**
     * One-time products use the one-time offer's formatted price. Subscriptions use the first
     * pricing phase of the first offer, which is the free phase when one exists. Any other type,
     * or a subscription without offers, gives null.
     */
    public String getProductDetailsPrice(ProductDetails sku) {
        String price = null;
        if (BillingClient.SkuType.INAPP.equals(sku.getProductType()))
            return Objects.requireNonNull(sku.getOneTimePurchaseOfferDetails()).getFormattedPrice();
        else {
            if (BillingClient.SkuType.SUBS.equals(sku.getProductType()) && Objects.requireNonNull(sku).getSubscriptionOfferDetails() != null) {
                final ProductDetails.PricingPhase pricingPhase = Objects.requireNonNull(sku.getSubscriptionOfferDetails()).get(0).getPricingPhases().getPricingPhaseList().get(0);
                if (pricingPhase != null) price = pricingPhase.getFormattedPrice();
            }
        }
        return price;
    }

    /**
     * Amount in micros, where 1,000,000 micros is one currency unit, so 990000 means 0.99. It
     * reads the same phase as getProductDetailsPrice and returns -1 when no amount is available.
     */
    public long getProductDetailsAmount(ProductDetails sku) {
        long amount = -1L;
        if (BillingClient.SkuType.INAPP.equals(sku.getProductType()))
            return Objects.requireNonNull(sku.getOneTimePurchaseOfferDetails()).getPriceAmountMicros();
        else {
            if (BillingClient.SkuType.SUBS.equals(sku.getProductType()) && Objects.requireNonNull(sku).getSubscriptionOfferDetails() != null) {
                final ProductDetails.PricingPhase pricingPhase = Objects.requireNonNull(sku.getSubscriptionOfferDetails()).get(0).getPricingPhases().getPricingPhaseList().get(0);
                if (pricingPhase != null) amount = pricingPhase.getPriceAmountMicros();
            }
        }
        return amount;
    }

    /**
     * Currency code from the same offer or phase as getProductDetailsPrice, or null when there is
     * none.
     */
    public String getProductDetailsCurrency(ProductDetails sku) {
        String symbol = null;
        if (BillingClient.SkuType.INAPP.equals(sku.getProductType()))
            return Objects.requireNonNull(sku.getOneTimePurchaseOfferDetails()).getPriceCurrencyCode();
        else {
            if (BillingClient.SkuType.SUBS.equals(sku.getProductType()) && Objects.requireNonNull(sku).getSubscriptionOfferDetails() != null) {
                final ProductDetails.PricingPhase pricingPhase = Objects.requireNonNull(sku.getSubscriptionOfferDetails()).get(0).getPricingPhases().getPricingPhaseList().get(0);
                if (pricingPhase != null) symbol = pricingPhase.getPriceCurrencyCode();
            }
        }
        return symbol;
    }

    /**
     * Inventory entry at that position in insertion order, or null for an index out of range.
     */
    public ProductDetails getSkuDetails(int index) {
        if (mProductDetails != null && index >= 0 && index < mProductDetails.size()) {
            int i = 0;
            for (Map.Entry<String, ProductDetails> stringSkuDetailsEntry : mProductDetails.entrySet()) {
                if (index == i) {
                    return stringSkuDetailsEntry.getValue();
                }
                i++;
            }
        }
        return null;
    }

    public int getInventorySize() {
        if (mProductDetails != null) {
            return mProductDetails.size();
        }
        return 0;
    }

    /**
     * Walks the list to the index and returns the same element as mPurchases.get(index), or null
     * for an index out of range.
     */
    public Purchase getPurchaseDetails(int index) {
        if (mPurchases != null && index >= 0 && index < mPurchases.size()) {
            int i = 0;
            for (Purchase item : mPurchases) {
                if (index == i) {
                    return item;
                }
                i++;
            }
        }
        return null;
    }

    public int getPurchaseSize() {
        if (mPurchases != null) {
            return mPurchases.size();
        }
        return 0;
    }

    /**
     * Walks the history list to the index and returns that record, or null for an index out of
     * range.
     */
    public PurchaseHistoryRecord getPurchaseHistoryDetails(int index) {
        if (mHistoryRecords != null && index >= 0 && index < mHistoryRecords.size()) {
            int i = 0;
            for (PurchaseHistoryRecord item : mHistoryRecords) {
                if (index == i) {
                    return item;
                }
                i++;
            }
        }
        return null;
    }

    public int getPurchaseHistorySize() {
        if (mHistoryRecords != null) {
            return mHistoryRecords.size();
        }
        return 0;
    }

    // Adds an ISO 8601 period (e.g. P1M, P1W, P3D) to the given time in millis
    private String parseDuration(long duration, String durationPeriod) {
        // Each captured count is added to the time through computeValidTime. P1M adds one month,
        // P2W adds 14 days, and P1Y2M adds one year and then two months. The pattern is anchored,
        // so at most one match occurs, and a period that does not start with P returns the time
        // unchanged and not cut to the hour. A unit with no digits, such as PY, leaves an empty
        // group, and Integer.valueOf throws a NumberFormatException.
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(durationPeriod);
        int minusYears, minusMonths, minusDays;
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                minusYears = Integer.valueOf(matcher.group(2));
                duration = computeValidTime(duration, minusYears, 0, 0);
            }
            if (matcher.group(3) != null) {
                minusMonths = Integer.valueOf(matcher.group(4));
                duration = computeValidTime(duration, 0, minusMonths, 0);
            }
            if (matcher.group(5) != null) {
                minusDays = 7 * Integer.valueOf(matcher.group(6));
                duration = computeValidTime(duration, 0, 0, minusDays);
            }
            if (matcher.group(7) != null) {
                minusDays = Integer.valueOf(matcher.group(8));
                duration = computeValidTime(duration, 0, 0, minusDays);
            }
        }
        return String.valueOf(duration);
    }

    /**
     * The pattern needs a leading P, so this overload always returns the input time unchanged, as
     * a decimal string.
     */
    private String parseDuration(long duration) {
        return parseDuration(duration, "");
    }

    /**
     * Adds years, months and days in the default time zone through Calendar, which clamps to the
     * month end; for example, one month after the 31st lands on the last day of the next month. It
     * then zeroes minutes, seconds and milliseconds, so the result is the start of its hour, and
     * adding zero hours changes nothing.
     */
    private long computeValidTime(long duration, int minusYears, int minusMonths, int minusDays) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(duration);
        c.add(Calendar.YEAR, minusYears);
        c.add(Calendar.MONTH, minusMonths);
        c.add(Calendar.DATE, minusDays);
        c.add(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Receives the manager's results: setup completion, the end of each query chain, purchase
     * updates (OnProductUpdates then OnPurchaseUpdateFinished with the same list), consume and
     * acknowledge results, and errors mapped by logErrorType with the caller's id or -1 or -5.
     */
    public interface BillingUpdatesListener {
        void OnBillingError(int billingResponse, String message, int id);

        void OnClientSetupFinished(int billingResponse);

        void OnPurchaseUpdateFinished(List<Purchase> purchases, int billingResponse, String type, int id);

        void OnSubsPriceChangeFinished(int billingResponse, int id);

        void OnQueryProductDetailsFinished(int billingResponse);

        void OnQueryPurchasesFinished(int billingResponse);

        void OnQueryHistoryFinished(int billingResponse);

        void OnProductUpdates(List<Purchase> purchases, int responseCode, String type, int id);

        void OnConsumeFinished(String token, int result, String type, int id);

        void OnAcknowledgeFinished(String token, int result, String type, int id);
    }

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Per-product record built by checkSubscriptions. When the product has no purchase that is
     * both PURCHASED and acknowledged, every field except ProductId stays null or zero. The expiry
     * fields hold epoch milliseconds as decimal strings.
     */
    static class Subscription {
        String ProductId;
        String OrderId;
        String Token;
        String ExpireFreeTrialPeriod;
        String ExpireSubscriptionPeriod;
        long nPurchaseTime;
    }
}
