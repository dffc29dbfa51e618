/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The billing client. The stand-in store connects, answers a product for each id asked and
 * answers every purchase as not bought (response 1), unless a test sets it paid.
 */
public class d {
    /** Set by tests only: purchases go through and are held until consumed. */
    public static boolean paid = false;
    /** Set by tests only: the setup response; -1 reports a disconnection instead. */
    public static int setupResponse = 0;
    /** Set by tests only: whether subscriptions are supported. */
    public static boolean subscriptionsSupported = true;
    /** Set by tests only: whether product queries find the ids asked. */
    public static boolean productsFound = true;
    /** Purchases made and not consumed. */
    static final List<l> held = Collections.synchronizedList(new ArrayList<l>());

    private final n purchasesListener;
    private boolean connected;

    private d(n purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder a(Context context) {
        return new Builder();
    }

    public static class Builder {
        private n listener;

        public Builder b() {
            return this;
        }

        public Builder a(n listener) {
            this.listener = listener;
            return this;
        }

        public d a() {
            return new d(listener);
        }
    }

    /** Starts the connection. */
    public void a(e listener) {
        if (setupResponse == -1) {
            listener.onBillingServiceDisconnected();
            return;
        }
        connected = setupResponse == 0;
        listener.onBillingSetupFinished(new g(setupResponse));
    }

    /** Whether the client is connected. */
    public boolean b() {
        return connected;
    }

    /** Ends the connection. */
    public void a() {
        connected = false;
    }

    /** Whether a feature ("subscriptions") is supported. */
    public g a(String feature) {
        return new g(subscriptionsSupported ? 0 : -2);
    }

    /** Product query: a product for each id asked. */
    public void a(p params, q listener) {
        List<o> products = new ArrayList<o>();
        if (productsFound) {
            for (String id : params.ids) {
                products.add(new o(id, params.type));
            }
        }
        listener.onSkuDetailsResponse(new g(0), products);
    }

    /** The purchases held of one type ("inapp" or "subs"). */
    public l.a_2 b(String type) {
        List<l> list = new ArrayList<l>();
        synchronized (held) {
            for (l purchase : held) {
                if (purchase.type.equals(type)) {
                    list.add(purchase);
                }
            }
        }
        return new l.a_2(list);
    }

    /** Launches the purchase flow; the outcome goes to the purchase listener. */
    public g a(Activity activity, f params) {
        if (!paid || params.product == null) {
            purchasesListener.onPurchasesUpdated(new g(1), null);
            return new g(1);
        }
        l purchase = new l(params.product.type);
        held.add(purchase);
        List<l> list = new ArrayList<l>();
        list.add(purchase);
        purchasesListener.onPurchasesUpdated(new g(0), list);
        return new g(0);
    }

    /** Consumes a held purchase. */
    public void a(i params, j listener) {
        l purchase = find(params.token);
        listener.onConsumeResponse(new g(purchase != null && held.remove(purchase) ? 0 : 8), params.token);
    }

    /** Acknowledges a held purchase. */
    public void a(a_2 params, b listener) {
        l purchase = find(params.token);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(new g(purchase != null ? 0 : 8));
    }

    /** The held purchase with this token, or null. */
    private static l find(String token) {
        synchronized (held) {
            for (l purchase : held) {
                if (purchase.c().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
