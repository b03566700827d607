/*
 * Drives IABillingManager against the in-memory BillingClient and records every listener callback
 * as a short string in events, so each test can assert the exact order and arguments of the
 * answers. setUp resets the store's static lists and response code, then fills the catalogue with
 * one in-app product and two subscriptions. Purchases are signed with a key pair made once for the
 * class, and the manager is given its public half, so only untouched JSON passes the signature
 * check. Each test starts a request, runs idle() to deliver the posted answers, then asserts on
 * events and clears them.
 */
package Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import Util.Security;

@RunWith(RobolectricTestRunner.class)
public class IABillingManagerTest {
    /**
     * 990000 micros is 0.99 USD.
     */
    static final String COINS = "{\"productId\":\"coins\",\"productType\":\"inapp\",\"oneTimePurchaseOfferDetails\":"
            + "{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}";
    /**
     * One offer with a free first week and then 4.99 a month. Its basePlanId and offerId are what
     * getSubscriptionPeriod and getFreeTrialPeriod return.
     */
    static final String TRIAL = "{\"productId\":\"trial\",\"productType\":\"subs\",\"subscriptionOfferDetails\":"
            + "[{\"offerToken\":\"trial-offer\",\"basePlanId\":\"month-plan\",\"offerId\":\"free-week\",\"pricingPhases\":["
            + "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\"},"
            + "{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\"}]}]}";
    /**
     * A single paid phase with no offerId, so this subscription has no free trial, and its price
     * is in EUR.
     */
    static final String MONTHLY = "{\"productId\":\"monthly\",\"productType\":\"subs\",\"subscriptionOfferDetails\":"
            + "[{\"offerToken\":\"monthly-offer\",\"basePlanId\":\"month-plan\",\"pricingPhases\":["
            + "{\"formattedPrice\":\"$2.99\",\"priceAmountMicros\":2990000,\"priceCurrencyCode\":\"EUR\",\"billingPeriod\":\"P1M\"}]}]}";
    // The store's key pair, made for the tests: the library gets the public half
    private static final KeyPair KEYS = newKeys();
    // 2026-01-31 10:37:12.500 in the default time zone
    private static final long BOUGHT = time(Calendar.JANUARY, 31, 10, 37, 12, 500);

    /**
     * One string per callback, such as "error -10005 7". Purchase lists are logged only by their
     * size, or by null.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the text of the latest OnBillingError, since events keeps only the codes.
     */
    private String lastMessage;
    private Activity activity;

    private final IABillingManager.BillingUpdatesListener listener = new IABillingManager.BillingUpdatesListener() {
        public void OnBillingError(int billingResponse, String message, int id) {
            events.add("error " + billingResponse + " " + id);
            lastMessage = message;
        }

        public void OnClientSetupFinished(int billingResponse) {
            events.add("setup " + billingResponse);
        }

        public void OnPurchaseUpdateFinished(List<Purchase> purchases, int billingResponse, String type, int id) {
            events.add("finished " + (purchases == null ? null : purchases.size()) + " " + billingResponse + " " + type + " " + id);
        }

        public void OnSubsPriceChangeFinished(int billingResponse, int id) {
            events.add("price " + billingResponse + " " + id);
        }

        public void OnQueryProductDetailsFinished(int billingResponse) {
            events.add("products " + billingResponse);
        }

        public void OnQueryPurchasesFinished(int billingResponse) {
            events.add("purchases " + billingResponse);
        }

        public void OnQueryHistoryFinished(int billingResponse) {
            events.add("history " + billingResponse);
        }

        public void OnProductUpdates(List<Purchase> purchases, int responseCode, String type, int id) {
            events.add("updates " + (purchases == null ? null : purchases.size()) + " " + responseCode + " " + type + " " + id);
        }

        public void OnConsumeFinished(String token, int result, String type, int id) {
            events.add("consumed " + token + " " + result + " " + type + " " + id);
        }

        public void OnAcknowledgeFinished(String token, int result, String type, int id) {
            events.add("acknowledged " + token + " " + result + " " + type + " " + id);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The store's lists and response code are static and outlive a test. Without this reset, a
        // purchase added by one test would still be owned in the next.
        BillingClient.CATALOGUE.clear();
        BillingClient.OWNED.clear();
        BillingClient.CONSUMED.clear();
        BillingClient.responseCode = BillingResponseCode.OK;
        for (String product : new String[]{COINS, TRIAL, MONTHLY})
            BillingClient.CATALOGUE.add(new ProductDetails(product));
        // Built fresh for each test, so each test launches flows on its own activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each call makes a new pair. The static KEYS signs every valid purchase, and a second call
     * supplies the foreign key in the bad-signature test. Checked exceptions are wrapped so the
     * method can initialise a static field.
     */
    private static KeyPair newKeys() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calendar.getInstance starts at the current instant and set leaves the millisecond alone, so
     * it is set separately or results would vary by run. Months are zero-based, so
     * Calendar.JANUARY is passed as is.
     */
    private static long time(int month, int day, int hour, int minute, int second, int millis) {
        final Calendar c = Calendar.getInstance();
        c.set(2026, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTimeInMillis();
    }

    /**
     * The X.509 Base64 form that Security.verifyPurchase decodes with RSA.
     */
    private static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    /**
     * Uses the same algorithm and default-charset bytes as Security.verifyPurchase, so the
     * signature verifies only for exactly these JSON bytes under the matching public key.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        final Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    // A purchase as the store would sign it, with the token "<product>-token"
    private static Purchase purchase(String product, int state, boolean acknowledged, boolean autoRenewing) throws Exception {
        // %1$s reuses the product without moving the ordinary argument index. For coins this gives
        // coins-token and order-coins, while the plain %s, %d, %b, %b, %d take product, state,
        // acknowledged, autoRenewing and BOUGHT in turn.
        final String json = String.format("{\"products\":[\"%s\"],\"purchaseState\":%d,\"purchaseToken\":\"%1$s-token\","
                        + "\"acknowledged\":%b,\"autoRenewing\":%b,\"orderId\":\"order-%1$s\",\"purchaseTime\":%d}",
                product, state, acknowledged, autoRenewing, BOUGHT);
        return new Purchase(json, sign(KEYS, json));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The idle() delivers both the setup answer and the owned-purchase load, so events then begin
     * with "setup 0" and "purchases 0".
     */
    private IABillingManager connect(boolean autoAcknowledge) {
        final IABillingManager manager = new IABillingManager(activity, publicKey(), listener, autoAcknowledge);
        idle();
        return manager;
    }

    /**
     * Leaves the three products at trial 0, monthly 1 and coins 2, since subscriptions load first
     * in the listed order. Clearing events means each test sees only the callbacks of its own
     * steps.
     */
    private IABillingManager connectWithInventory() {
        final IABillingManager manager = connect(true);
        manager.setListSubsSku("trial/monthly");
        manager.setListInAppSku("coins");
        manager.querySkuDetails();
        idle();
        events.clear();
        return manager;
    }

    @Test
    public void connectReportsSetupAndLoadsOwnedPurchases() throws Exception {
        BillingClient.OWNED.add(purchase("coins", PurchaseState.PURCHASED, true, true));
        final IABillingManager manager = new IABillingManager(activity, publicKey(), listener, true);
        // The connection answer is posted, so the manager is not ready until the looper runs.
        assertFalse(manager.isReady());
        idle();
        // Setup is reported first, then the owned-purchase load that follows it.
        assertEquals(List.of("setup 0", "purchases 0"), events);
        assertTrue(manager.isBillingOn());
        assertTrue(manager.isReady());
        assertFalse(manager.isBusy());
        assertEquals(1, manager.getPurchaseSize());
        manager.destroy();
        // Destroying the manager ends the store connection, so it is no longer ready.
        assertFalse(manager.isReady());
    }

    @Test
    public void skuListsSplitOnSlashAndLoadSubscriptionsFirst() {
        final IABillingManager manager = connect(true);
        // Blank lists throw, after the stored list is cleared
        assertThrows(NullPointerException.class, () -> manager.setListInAppSku("   "));
        // Surrounding spaces and the empty piece after the slash are dropped, leaving just coins.
        manager.setListSku(SkuType.INAPP, " coins/ ");
        manager.setListSku(SkuType.SUBS, "monthly/trial/");
        // A type other than inapp or subs adds nothing to the query.
        manager.setListSku("other", "ghost");
        // null and the empty string do not throw and do not clear a list. The earlier coins,
        // monthly and trial lists are still queried.
        manager.setListInAppSku(null);
        manager.setListSubsSku("");
        manager.querySkuDetails();
        idle();
        // The map keeps load order: subscriptions in the order listed, then in-app products.
        assertEquals(List.of("monthly", "trial", "coins"), new ArrayList<>(manager.getSkuDetailsList().keySet()));
    }

    @Test
    public void inventoryReportsPricesAndPeriods() {
        final IABillingManager manager = connect(true);
        manager.setListSubsSku("trial/monthly");
        manager.setListInAppSku("coins");
        manager.querySkuDetails();
        idle();
        // A single products callback covers the whole query, after the two from connecting.
        assertEquals(List.of("setup 0", "purchases 0", "products 0"), events);
        assertEquals(3, manager.getInventorySize());
        final ProductDetails coins = manager.getSkuDetails(2);
        assertEquals("coins", coins.getProductId());
        assertEquals("$0.99", manager.getProductDetailsPrice(coins));
        assertEquals(990000L, manager.getProductDetailsAmount(coins));
        assertEquals("USD", manager.getProductDetailsCurrency(coins));
        final ProductDetails monthly = manager.getSkuDetails(1);
        assertEquals("$2.99", manager.getProductDetailsPrice(monthly));
        assertEquals(2990000L, manager.getProductDetailsAmount(monthly));
        assertEquals("EUR", manager.getProductDetailsCurrency(monthly));
        // The period getter gives the base plan id, month-plan, not the P1M billing period.
        assertEquals("month-plan", manager.getSubscriptionPeriod(0));
        assertEquals("free-week", manager.getFreeTrialPeriod(0));
        // monthly has no offerId, so it reports no trial.
        assertNull(manager.getFreeTrialPeriod(1));
        assertEquals("Free", manager.getIntroductoryPrice(0));
        // Index 2 is coins, an in-app product, which has no introductory price.
        assertNull(manager.getIntroductoryPrice(2));
    }

    @Test
    public void inventoryWithNoKnownProductReportsOkThroughError() {
        final IABillingManager manager = connect(true);
        manager.setListSubsSku("ghost-subs");
        manager.setListInAppSku("ghost");
        events.clear();
        manager.querySkuDetails();
        idle();
        // When no product is found, the result comes through OnBillingError with code 0, id -5 and
        // the message Ok, instead of OnQueryProductDetailsFinished.
        assertEquals(List.of("error 0 -5"), events);
        assertEquals("Ok", lastMessage);
        assertEquals(0, manager.getInventorySize());
    }

    @Test
    public void purchaseFlowEndsCancelledAndPaidReturnIsReported() throws Exception {
        final IABillingManager manager = connectWithInventory();
        manager.setObfuscateIds("account", "profile");
        manager.initiatePurchaseFlow(activity, "coins", 7);
        idle();
        // The store answers USER_CANCELED (1). The manager reports it as -10005 with the caller's
        // id, then passes code 1 and no purchases to both update callbacks, tagged inapp.
        assertEquals(List.of("error -10005 7", "updates null 1 inapp 7", "finished null 1 inapp 7"), events);
        events.clear();
        // A subscription is bought with its first offer's token, which the store checks
        manager.initiatePurchaseFlow(activity, "trial", 8);
        idle();
        // The trial flow passes the store's offer check, so it too ends as a cancellation, tagged
        // subs with id 8.
        assertEquals(List.of("error -10005 8", "updates null 1 subs 8", "finished null 1 subs 8"), events);
        events.clear();
        // The store's answer to a paid flow
        manager.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                List.of(purchase("coins", PurchaseState.PURCHASED, false, false)));
        // A direct call carries no flow of its own, so type and id are those of the last flow,
        // subs 8, even though the purchase is coins.
        assertEquals(List.of("updates 1 0 subs 8", "finished 1 0 subs 8"), events);
        assertTrue(manager.hasPurchased("coins"));
    }

    @Test
    public void purchasesWithBadSignaturesAreDropped() throws Exception {
        final Purchase good = purchase("coins", PurchaseState.PURCHASED, true, true);
        final String json = good.getOriginalJson();
        // The original signature over JSON with a changed token.
        final Purchase tampered = new Purchase(json.replace("coins-token", "free-token"), good.getSignature());
        // A valid signature, but made by a key the manager does not know.
        final Purchase otherKey = new Purchase(json, sign(newKeys(), json));
        final Purchase unsigned = new Purchase(json, "");
        BillingClient.OWNED.add(tampered);
        final IABillingManager manager = connect(true);
        // The tampered owned purchase is dropped when loading at connect.
        assertEquals(0, manager.getPurchaseSize());
        events.clear();
        manager.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(tampered, otherKey, unsigned, good));
        // Only good survives. The type is null and the id 0 because no flow has run yet.
        assertEquals(List.of("updates 1 0 null 0", "finished 1 0 null 0"), events);
        assertEquals(List.of(good), manager.getPurchaseDetailsList());
        // Security.verifyPurchase returns false for an empty key, a key it cannot read, and a
        // signature that is not valid Base64.
        assertFalse(Security.verifyPurchase("", json, good.getSignature()));
        assertFalse(Security.verifyPurchase("not a key", json, good.getSignature()));
        assertFalse(Security.verifyPurchase(publicKey(), json, "not a signature"));
    }

    @Test
    public void ownedPurchaseStatesAnswerTheChecks() throws Exception {
        BillingClient.OWNED.add(purchase("coins", PurchaseState.PURCHASED, true, true));
        BillingClient.OWNED.add(purchase("trial", PurchaseState.PURCHASED, false, false));
        BillingClient.OWNED.add(purchase("monthly", PurchaseState.PENDING, false, true));
        final IABillingManager manager = connect(true);
        manager.queryPurchaseDetails();
        idle();
        // The explicit query reports a second purchases 0 after the one from connecting.
        assertEquals(List.of("setup 0", "purchases 0", "purchases 0"), events);
        // Subscriptions are loaded first, and a second query does not add them again
        assertEquals(3, manager.getPurchaseSize());
        // OWNED[0] is coins, the only in-app purchase, so it sits after the two subscriptions at
        // index 2.
        assertEquals(BillingClient.OWNED.get(0), manager.getPurchaseDetails(2));
        assertEquals(2, manager.getIndexfromIDs("coins"));
        // An unknown product also gives 0, the index of the first entry.
        assertEquals(0, manager.getIndexfromIDs("ghost"));
        assertTrue(manager.hasPurchased("coins"));
        assertFalse(manager.hasPurchased("monthly"));
        // By these checks, the PENDING monthly purchase counts as refunded and not as purchased.
        assertTrue(manager.hasRefunded("monthly"));
        assertFalse(manager.hasRefunded("coins"));
        // trial is PURCHASED but neither acknowledged nor auto-renewing, and it counts as
        // canceled.
        assertTrue(manager.hasCanceled("trial"));
        assertFalse(manager.hasCanceled("coins"));
        assertTrue(manager.isPending("monthly"));
        assertFalse(manager.isPending("coins"));
        // ghost has no owned purchase and answers true, while owned coins answers false.
        assertTrue(manager.hasConsumed("ghost"));
        assertFalse(manager.hasConsumed("coins"));
        assertTrue(manager.hasAcknowledged("coins"));
        assertFalse(manager.hasAcknowledged("trial"));
    }

    @Test
    public void pendingTokensAreAcknowledgedOnOkUpdatesUntilOneSucceeds() throws Exception {
        BillingClient.OWNED.add(purchase("monthly", PurchaseState.PENDING, false, true));
        final IABillingManager manager = connect(true);
        manager.setOutsideFrame(true);
        manager.pendingMessageMode(true);
        manager.setPendingMessage("Purchase completed");
        manager.updatePending();
        events.clear();
        final BillingResult ok = new BillingResult(BillingResponseCode.OK);
        // With ERROR, every acknowledgement fails. The queued monthly token then stays queued, and
        // each failure comes back as -10006 with id -1.
        BillingClient.responseCode = BillingResponseCode.ERROR;
        // An OK update with no purchases still retries the queued tokens.
        manager.onPurchasesUpdated(ok, null);
        idle();
        assertTrue(events.contains("error -10006 -1"));
        // The pending message set above appears as a toast.
        assertEquals("Purchase completed", ShadowToast.getTextOfLatestToast());
        events.clear();
        BillingClient.responseCode = BillingResponseCode.OK;
        // Now the acknowledgement succeeds and the token leaves the queue, so the ERROR round
        // below has nothing left to retry.
        manager.onPurchasesUpdated(ok, null);
        idle();
        BillingClient.responseCode = BillingResponseCode.ERROR;
        manager.onPurchasesUpdated(ok, null);
        idle();
        // The token left the queue once acknowledged, and the countdown passed zero only once
        assertFalse(events.contains("error -10006 -1"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pendingTokensWaitWithoutAutoAcknowledge() throws Exception {
        BillingClient.OWNED.add(purchase("monthly", PurchaseState.PENDING, false, true));
        final IABillingManager manager = connect(false);
        manager.setOutsideFrame(true);
        events.clear();
        BillingClient.responseCode = BillingResponseCode.ERROR;
        manager.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), null);
        idle();
        // Without auto-acknowledge, an OK update only reports. No acknowledgement is tried, so the
        // ERROR response never surfaces.
        assertEquals(List.of("updates null 0 null 0", "finished null 0 null 0"), events);
    }

    @Test
    public void consumeReportsTokenOnceAndANotOwnedTokenAsError() throws Exception {
        BillingClient.OWNED.add(purchase("coins", PurchaseState.PURCHASED, true, true));
        final IABillingManager manager = connectWithInventory();
        // The second request for a token still being consumed is skipped
        manager.initiateConsumeFlow("coins", 3);
        manager.initiateConsumeFlow("coins", 3);
        idle();
        // The answer carries the token coins-token, code 0, type inapp and id 3.
        assertEquals(List.of("consumed coins-token 0 inapp 3"), events);
        events.clear();
        // The store moved coins out of OWNED when it was consumed, so a second consume of the same
        // token gets ITEM_NOT_OWNED (8) with id 4.
        manager.initiateConsumeFlow("coins", 4);
        idle();
        assertEquals(List.of("error 8 4"), events);
    }

    @Test
    public void acknowledgeReportsTokenAndUnknownSkuGivesError100() throws Exception {
        BillingClient.OWNED.add(purchase("trial", PurchaseState.PURCHASED, false, true));
        BillingClient.OWNED.add(purchase("coins", PurchaseState.PURCHASED, true, true));
        final IABillingManager manager = connectWithInventory();
        manager.initiateAcknowledgeFlow("trial", 4);
        // coins is already acknowledged, so no callback comes for it.
        manager.initiateAcknowledgeFlow("coins", 5);
        idle();
        assertEquals(List.of("acknowledged trial-token 0 subs 4"), events);
        events.clear();
        // ghost is not in the inventory, so this fails at once, with no idle(), reporting -10000
        // with id -1.
        manager.initiateAcknowledgeFlow("ghost", 6);
        assertEquals(List.of("error -10000 -1"), events);
        assertEquals("Read inventory or sku details first.", lastMessage);
    }

    @Test
    public void historyListsPurchasesAndReportsFailure() throws Exception {
        BillingClient.OWNED.add(purchase("trial", PurchaseState.PURCHASED, true, true));
        BillingClient.OWNED.add(purchase("coins", PurchaseState.PURCHASED, true, true));
        final IABillingManager manager = connect(true);
        events.clear();
        manager.queryHistoryPurchases();
        idle();
        assertEquals(List.of("history 0"), events);
        // History joins the store's owned and consumed purchases, two here.
        assertEquals(2, manager.getPurchaseHistorySize());
        // History puts coins, the in-app purchase, first even though it was added to OWNED second.
        assertEquals(BillingClient.OWNED.get(1).getOriginalJson(), manager.getPurchaseHistoryDetails(0).getOriginalJson());
        events.clear();
        BillingClient.responseCode = BillingResponseCode.ERROR;
        manager.queryHistoryPurchases();
        idle();
        // A failed history query is reported as -10006 with id -1, not through
        // OnQueryHistoryFinished.
        assertEquals(List.of("error -10006 -1"), events);
    }

    @Test
    public void subscriptionChangesWithoutOwnedTokenReportItemNotOwned() {
        final IABillingManager manager = connectWithInventory();
        manager.initiateUpDowngradeFlow(activity, "monthly", "trial", 1, 9);
        manager.initiateUpdatePrice(activity, "monthly", 10);
        // Both calls fail before reaching the store, with no idle() needed. No token is owned for
        // monthly, so each gets 8 with its own id.
        assertEquals(List.of("error 8 9", "error 8 10"), events);
    }

    @Test
    public void subscriptionChangesLaunchForOwnedSubscriptionAndStoreChecksThem() throws Exception {
        BillingClient.OWNED.add(purchase("monthly", PurchaseState.PURCHASED, true, true));
        final IABillingManager manager = connectWithInventory();
        manager.initiateUpDowngradeFlow(activity, "monthly", "trial", 1, 9);
        idle();
        // With monthly owned, the store passes the change, and the flow ends as a cancellation
        // like any other.
        assertEquals(List.of("error -10005 9", "updates null 1 subs 9", "finished null 1 subs 9"), events);
        events.clear();
        manager.initiateUpdatePrice(activity, "monthly", 10);
        idle();
        manager.initiateSubscriptionOfferChange(activity, "monthly", "monthly-offer", 2, 11);
        idle();
        manager.initiateSubscriptionByOffer(activity, "trial", "trial-offer", 12);
        idle();
        // The store refuses an offer of another product, an old token not owned and an unknown product
        manager.initiateSubscriptionByOffer(activity, "trial", "monthly-offer", 13);
        idle();
        manager.initiateUpDowngradeFlow(activity, "monthly", "made-up-token", manager.getSkuDetails(0), 1);
        idle();
        manager.initiatePurchaseFlow(activity, SkuType.INAPP, List.of(ProductDetailsParams.newBuilder()
                .setProductDetails(new ProductDetails("{\"productId\":\"ghost\",\"productType\":\"inapp\"}")).build()));
        idle();
        events.removeIf(event -> !event.startsWith("error"));
        // Ids 10 to 12 pass the store and end as cancellations. Id 13 meets three refusals: an
        // offer of another product is DEVELOPER_ERROR (5), an unowned old token is ITEM_NOT_OWNED
        // (8), and ghost is ITEM_UNAVAILABLE (4). The last two flows take no id and report the one
        // from the previous flow.
        assertEquals(List.of("error -10005 10", "error -10005 11", "error -10005 12",
                "error 5 13", "error 8 13", "error 4 13"), events);
    }

    @Test
    public void checkSubscriptionsGivesTrialAndPaidExpiry() throws Exception {
        BillingClient.OWNED.add(purchase("trial", PurchaseState.PURCHASED, true, true));
        BillingClient.OWNED.add(purchase("monthly", PurchaseState.PURCHASED, true, true));
        final IABillingManager manager = connectWithInventory();
        assertTrue(manager.areSubscriptionsSupported());
        manager.checkSubscriptions();
        // BOUGHT is Jan 31 at 10:37:12.500. The trial expiry is one week on at Feb 7 10:00, and
        // the paid expiry is Feb 28 10:00, because one month from Jan 31 lands on Feb 28 in 2026.
        // Minutes and smaller units are dropped.
        final String feb28 = String.valueOf(time(Calendar.FEBRUARY, 28, 10, 0, 0, 0));
        assertEquals(String.valueOf(time(Calendar.FEBRUARY, 7, 10, 0, 0, 0)), manager.getSubscriptionExpireFreeTrialTime("trial"));
        assertEquals(feb28, manager.getSubscriptionExpireEndingTime("trial"));
        // monthly has no free phase, so its trial expiry is the purchase time itself, with minutes
        // and milliseconds kept.
        assertEquals(String.valueOf(BOUGHT), manager.getSubscriptionExpireFreeTrialTime("monthly"));
        assertEquals(feb28, manager.getSubscriptionExpireEndingTime("monthly"));
        assertEquals("monthly-token", manager.getSubscriptionToken("monthly"));
        assertTrue(manager.isPeriodEnding("monthly", 3));
        assertFalse(manager.isPeriodEnding("coins", 3));
        assertTrue(manager.isPeriodGrace("trial"));
        assertFalse(manager.isPeriodGrace("coins"));
    }

    @Test
    public void errorCodesMapToListenerCodes() {
        final IABillingManager manager = connect(true);
        // Pairs of a store code and the code OnBillingError receives. Four codes map to the
        // manager's own constants, known codes such as 5, 7 and -3, and also 17, pass through
        // unchanged, and the unmapped 99 becomes ERROR_BASE.
        final int[][] mapping = {
                {BillingResponseCode.USER_CANCELED, IABillingManager.USER_CANCELLED},
                {BillingResponseCode.SERVICE_DISCONNECTED, IABillingManager.REMOTE_EXCEPTION},
                {BillingResponseCode.SERVICE_UNAVAILABLE, IABillingManager.SEND_INTENT_FAILED},
                {BillingResponseCode.ERROR, IABillingManager.UNKNOWN_PURCHASE_RESPONSE},
                {BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.ITEM_ALREADY_OWNED},
                {BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.DEVELOPER_ERROR},
                {BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.SERVICE_TIMEOUT},
                {17, 17},
                {99, IABillingManager.ERROR_BASE}};
        for (int[] codes : mapping) {
            events.clear();
            manager.onPurchasesUpdated(new BillingResult(codes[0]), null);
            // The error is the first callback, with id 0 because no flow has run.
            assertEquals("code " + codes[0], "error " + codes[1] + " 0", events.get(0));
        }
        // This is the message for the last pair, 99.
        assertEquals("Billing unavailable. Please check your device.", lastMessage);
    }
}
