/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

/** A product: a() is its id. */
public class o {
    private final String id;
    final String type;

    o(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String a() {
        return id;
    }
}
