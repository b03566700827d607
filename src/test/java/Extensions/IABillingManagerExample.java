/*
 * Takes IABillingManager from connection to teardown against the in-memory store, printing every
 * listener callback so the output shows the order in which answers arrive. The two products go
 * into the store's catalogue before the manager is built. Each request is followed by idle(),
 * because the store posts every answer to the main looper and nothing is delivered until it runs.
 * No payment ever completes, so both purchase flows end as user cancellations and the counts of
 * owned purchases and history stay at zero. The manager is destroyed last.
 */
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The library at work for a user who pays nothing, with Robolectric as the host app. Run it with
 * mvn -B test -Dtest=IABillingManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class IABillingManagerExample {
    private static final String KEY = "the app's Base64 public key from the Play Console";

    /**
     * Arrays.toString prints the varargs as a bracketed list, so a null purchase list shows as
     * null inside the brackets.
     */
    private static void print(String callback, Object... arguments) {
        System.out.println(callback + " " + Arrays.toString(arguments));
    }

    // Lets the billing service answer what was asked
    private static void idle() {
        // Robolectric keeps the main looper paused. Running its queue here delivers the posted
        // setup, query and flow answers before the next step reads the manager's state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The store answers product queries only from CATALOGUE, so products must be added before
        // querySkuDetails. For example, 1990000 micros is 1.99 USD, since micros are millionths of
        // the currency unit.
        BillingClient.CATALOGUE.add(new ProductDetails("{\"productId\":\"gems\",\"productType\":\"inapp\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}}"));
        // A single offer with two pricing phases: a free week (P1W, 0 micros), then 4.99 per month
        // (P1M). The getters below report monthly as the subscription period, free-week as the
        // trial and Free as the introductory price.
        BillingClient.CATALOGUE.add(new ProductDetails("{\"productId\":\"premium\",\"productType\":\"subs\",\"subscriptionOfferDetails\":"
                + "[{\"offerToken\":\"premium-trial\",\"basePlanId\":\"monthly\",\"offerId\":\"free-week\",\"pricingPhases\":["
                + "{\"formattedPrice\":\"Free\",\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1W\"},"
                + "{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\"}]}]}"));
        // setup() takes the activity through create, start and resume, so it can host the billing
        // flows launched below.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The final true turns automatic acknowledgement on. The constructor starts the
        // connection, but its answer waits for the idle() that follows.
        final IABillingManager billing = new IABillingManager(activity, KEY, new IABillingManager.BillingUpdatesListener() {
            public void OnBillingError(int billingResponse, String message, int id) {
                print("OnBillingError", billingResponse, message, id);
            }

            public void OnClientSetupFinished(int billingResponse) {
                print("OnClientSetupFinished", billingResponse);
            }

            public void OnPurchaseUpdateFinished(List<Purchase> purchases, int billingResponse, String type, int id) {
                print("OnPurchaseUpdateFinished", purchases, billingResponse, type, id);
            }

            public void OnSubsPriceChangeFinished(int billingResponse, int id) {
                print("OnSubsPriceChangeFinished", billingResponse, id);
            }

            public void OnQueryProductDetailsFinished(int billingResponse) {
                print("OnQueryProductDetailsFinished", billingResponse);
            }

            public void OnQueryPurchasesFinished(int billingResponse) {
                print("OnQueryPurchasesFinished", billingResponse);
            }

            public void OnQueryHistoryFinished(int billingResponse) {
                print("OnQueryHistoryFinished", billingResponse);
            }

            public void OnProductUpdates(List<Purchase> purchases, int responseCode, String type, int id) {
                print("OnProductUpdates", purchases, responseCode, type, id);
            }

            public void OnConsumeFinished(String token, int result, String type, int id) {
                print("OnConsumeFinished", token, result, type, id);
            }

            public void OnAcknowledgeFinished(String token, int result, String type, int id) {
                print("OnAcknowledgeFinished", token, result, type, id);
            }
        }, true);
        // Prints OnClientSetupFinished and then OnQueryPurchasesFinished, because a finished
        // connection also loads the owned purchases.
        idle();

        billing.setListInAppSku("gems");
        billing.setListSubsSku("premium");
        billing.querySkuDetails();
        idle();
        // Subscriptions load ahead of in-app products, so index 0 is premium and index 1 is gems.
        // The index-based getters use these positions.
        for (int i = 0; i < billing.getInventorySize(); i++) {
            final ProductDetails product = billing.getSkuDetails(i);
            print("Product " + product.getProductId(), billing.getProductDetailsPrice(product),
                    billing.getProductDetailsAmount(product), billing.getProductDetailsCurrency(product),
                    billing.getSubscriptionPeriod(i), billing.getFreeTrialPeriod(i), billing.getIntroductoryPrice(i));
        }

        // The user leaves each payment screen without paying
        billing.initiatePurchaseFlow(activity, "gems", 1);
        // The store passes the checks and answers USER_CANCELED. This prints OnBillingError with
        // -10005 and id 1, then OnProductUpdates and OnPurchaseUpdateFinished with code 1 and no
        // purchases.
        idle();
        // premium is requested with its first offer token, premium-trial, which the store checks
        // against the product's own offers.
        billing.initiatePurchaseFlow(activity, "premium", 2);
        idle();

        billing.queryPurchaseDetails();
        idle();
        // Prints 0: no flow completed and the store owns nothing.
        print("Owned purchases", billing.getPurchaseSize());
        billing.queryHistoryPurchases();
        idle();
        // History joins owned and consumed purchases. Both are empty here, so it prints 0.
        print("History records", billing.getPurchaseHistorySize());
        // The store answers every feature check with the current code, so this is true while
        // connected.
        print("Subscriptions supported", billing.areSubscriptionsSupported());

        // Changing plans needs an owned subscription
        billing.initiateUpDowngradeFlow(activity, "basic", "premium", 1, 3);
        // No token is owned for basic, the old plan, so this is expected to print OnBillingError
        // with 8 (ITEM_NOT_OWNED) and id 3.
        idle();
        // Ends the connection, after which isReady answers false.
        billing.destroy();
    }
}
