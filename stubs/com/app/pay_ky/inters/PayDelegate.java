/*
 * Stand-in for the publisher SDK's pay module. It holds the game's pay callback (mCallBack) and
 * runs a purchase through the project's BillingManager: product query, purchase flow, then
 * consume (in-app) or acknowledge (subscription), and reports the outcome to mCallBack.
 */
package com.app.pay_ky.inters;

import android.app.Activity;

import com.android.billingclient.api.g;
import com.android.billingclient.api.l;
import com.app.common_mg.bean.KyPayInfo;
import com.app.common_mg.inters.KyPayCallback;
import com.solmera.pay.google.billing.BillingListener;
import com.solmera.pay.google.billing.BillingManager;

import java.util.List;

/**
 * Each pay builds a new delegate and BillingManager, yet mCallBack is static, so a later pay
 * replaces the callback that an earlier one reports to. Type 1 purchases are consumed and all
 * others acknowledged, and finish destroys the manager before reporting.
 */
public class PayDelegate implements BillingListener {
    public static KyPayCallback mCallBack;

    private final KyPayInfo payInfo;
    private final BillingManager billingManager;

    private PayDelegate(KyPayInfo payInfo) {
        this.payInfo = payInfo;
        this.billingManager = new BillingManager(payInfo.pay_id, payInfo.purchase_type);
    }

    public static void pay(Activity activity, KyPayInfo payInfo, KyPayCallback callBack) {
        mCallBack = callBack;
        PayDelegate delegate = new PayDelegate(payInfo);
        delegate.billingManager.init(activity, delegate);
    }

    @Override
    public void onBillingClientSetupFinished(int responseCode) {
        if (responseCode != 0) {
            mCallBack.onPayFailure("" + responseCode, "billing service disconnected");
        }
    }

    @Override
    public void onQueryPurchasesFinished(List<l> purchases) {
        billingManager.launchBillingFlow(payInfo.pay_id);
    }

    @Override
    public void onPurchasesUpdated(g billingResult, List<l> purchases) {
        if (billingResult.b() != 0 || purchases == null) {
            mCallBack.onPayFailure("" + billingResult.b(), "purchase not completed");
            return;
        }
        for (l purchase : purchases) {
            if (payInfo.purchase_type == 1) {
                billingManager.consumeAsync(purchase.c(), payInfo.app_order_id);
            } else {
                billingManager.acknowledgePurchase(purchase, payInfo.app_order_id);
            }
        }
    }

    @Override
    public void onConsumeFinished(String purchaseToken, int responseCode) {
        finish(responseCode);
    }

    @Override
    public void onAcknowledge(g billingResult) {
        finish(billingResult.b());
    }

    private void finish(int responseCode) {
        billingManager.destroy();
        if (responseCode == 0) {
            mCallBack.onPaySuccess();
        } else {
            mCallBack.onPayFailure("" + responseCode, "purchase not finished");
        }
    }
}
