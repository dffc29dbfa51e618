/*
 * Drives BillingManager through init, launchBillingFlow, consumeAsync, acknowledgePurchase and
 * destroy. Each listener and pay callback is logged as a string in heard, and whole sequences are
 * compared. Static switches on d, reset in setUp, choose the setup response, subscription support
 * and whether products are found. Purchase type 1 and type 2 follow different paths.
 */
package com.solmera.pay.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.d;
import com.android.billingclient.api.g;
import com.android.billingclient.api.l;
import com.app.common_mg.inters.KyPayCallback;
import com.app.pay_ky.inters.PayDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** BillingManager as its pay module calls it, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Shared by the billing listener and the pay callback, so the order across both is checked.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Kept from the last onPurchasesUpdated so later steps can take a token or item from it.
     */
    private List<l> lastPurchases;
    private Activity activity;

    private final BillingListener listener = new BillingListener() {
        public void onBillingClientSetupFinished(int responseCode) {
            heard.add("setup " + responseCode);
        }

        public void onQueryPurchasesFinished(List<l> purchases) {
            heard.add("held " + (purchases == null ? "null" : purchases.size()));
        }

        public void onPurchasesUpdated(g billingResult, List<l> purchases) {
            lastPurchases = purchases;
            heard.add("updated " + billingResult.b());
        }

        public void onConsumeFinished(String purchaseToken, int responseCode) {
            heard.add("consumed " + responseCode);
        }

        public void onAcknowledge(g billingResult) {
            heard.add("acknowledged " + billingResult.b());
        }
    };

    @Before
    public void setUp() {
        // These are static and outlive a test, so each test starts from the same values.
        d.paid = true;
        d.setupResponse = 0;
        d.subscriptionsSupported = true;
        d.productsFound = true;
        // The pay callback is static too and is replaced so that failures land in heard.
        PayDelegate.mCallBack = new KyPayCallback() {
            public void onPaySuccess() {
                heard.add("pay success");
            }

            public void onPayFailure(String code, String message) {
                heard.add("pay failure " + code);
            }
        };
        // A fresh activity, because the failure paths finish it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every call builds and inits a new manager on the shared listener, so reconnecting appends
     * its own setup and query entries.
     */
    private BillingManager connect(String productId, int purchaseType) {
        BillingManager manager = new BillingManager(productId, purchaseType);
        manager.init(activity, listener);
        return manager;
    }

    /**
     * Reads the private billingClient by reflection so the effect of destroy can be seen.
     */
    private static Object client(BillingManager manager) throws Exception {
        Field field = BillingManager.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        return field.get(manager);
    }

    @Test
    public void inAppProductsAreStoredByIdAndPurchasesHeldAreReported() throws Exception {
        BillingManager manager = connect("gem60", 1);
        // An unknown id gives "updated 1" and "gem60" gives "updated 0". A new connection then
        // reports one held item, and consuming the same token twice answers 0, then 8.
        manager.launchBillingFlow("other");
        manager.launchBillingFlow("gem60");
        String token = lastPurchases.get(0).c();
        connect("gem60", 1);
        manager.consumeAsync(token, "order");
        manager.consumeAsync(token, "order");
        assertEquals(List.of("setup 0", "held 0", "updated 1", "updated 0", "setup 0", "held 1", "consumed 0", "consumed 8"), heard);
    }

    @Test
    public void subscriptionIsStoredUnderTheRequestedIdAndAcknowledged() {
        // For type 2, the query after setup reports null. Once an item is bought it is reported as
        // held (1), and after acknowledging, the next connection is back to null.
        BillingManager manager = connect("vip", 2);
        manager.launchBillingFlow("vip");
        l purchase = lastPurchases.get(0);
        connect("vip", 2);
        manager.acknowledgePurchase(purchase, "order");
        connect("vip", 2);
        assertEquals(List.of("setup 0", "held null", "updated 0", "setup 0", "held 1", "acknowledged 0", "setup 0", "held null"), heard);
        // Consuming a subscription token after the checks must not throw.
        manager.consumeAsync(purchase.c(), "order");
    }

    @Test
    public void subscriptionFailuresReportTheirCodesAndFinish() {
        // Missing products fail with 100022 and finish the activity; when subscriptions are
        // unsupported the failure is 100021.
        d.productsFound = false;
        connect("vip", 2);
        assertEquals(List.of("setup 0", "pay failure 100022"), heard);
        assertTrue(activity.isFinishing());

        heard.clear();
        d.productsFound = true;
        d.subscriptionsSupported = false;
        // The earlier activity is finishing, so a new one is needed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        connect("vip", 2);
        assertEquals(List.of("setup 0", "pay failure 100021"), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupFailureTellsNothingAndDisconnectionReportsMinusOne() throws Exception {
        // Setup code 3 reports nothing and destroy leaves the client in place. Code -1 is still
        // reported. After a successful setup, destroy clears the client.
        d.setupResponse = 3;
        BillingManager unconnected = connect("gem60", 1);
        assertEquals(List.of(), heard);
        unconnected.destroy();
        assertNotNull(client(unconnected));

        d.setupResponse = -1;
        connect("gem60", 1);
        assertEquals(List.of("setup -1"), heard);

        d.setupResponse = 0;
        BillingManager connected = connect("gem60", 1);
        connected.destroy();
        assertNull(client(connected));
    }
}
