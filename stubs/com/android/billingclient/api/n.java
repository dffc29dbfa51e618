/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

import java.util.List;

/** Purchase listener. */
public interface n {
    void onPurchasesUpdated(g billingResult, List<l> purchases);
}
