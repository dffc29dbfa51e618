/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

/** A billing result: b() is its response code, 0 for OK. */
public class g {
    private final int code;

    public g(int code) {
        this.code = code;
    }

    public int b() {
        return code;
    }
}
