package com.solmera.pay.google.billing;

import com.android.billingclient.api.g;
import com.android.billingclient.api.l;

import java.util.List;

/**
 * What BillingManager reports to the pay module that drives it.
 */
public interface BillingListener {
    void onBillingClientSetupFinished(int responseCode);

    void onQueryPurchasesFinished(List<l> purchases);

    void onPurchasesUpdated(g billingResult, List<l> purchases);

    void onConsumeFinished(String purchaseToken, int responseCode);

    void onAcknowledge(g billingResult);
}
