/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

/** Acknowledge listener. */
public interface b {
    void onAcknowledgePurchaseResponse(g billingResult);
}
