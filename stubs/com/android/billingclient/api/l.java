/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

/** A purchase: c() is its token, f() whether it is acknowledged. */
public class l {
    private final String token = UUID.randomUUID().toString();
    final String type;
    boolean acknowledged;

    l(String type) {
        this.type = type;
    }

    public String c() {
        return token;
    }

    public boolean f() {
        return acknowledged;
    }

    /** The purchases held: a() is the list. */
    public static class a_2 {
        private final List<l> purchases;

        a_2(List<l> purchases) {
            this.purchases = purchases;
        }

        public List<l> a() {
            return purchases;
        }
    }
}
