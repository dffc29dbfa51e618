/*
 * Wraps one billing client for a single product id. init connects, then, depending on
 * purchase_type, looks up that product's details under the "inapp" or "subs" type, followed by the
 * existing purchases of that type, and reports each step to the BillingListener given to init. The
 * details found are cached in mSkuDetailsMap so that launchBillingFlow can start a purchase.
 * Purchase updates, acknowledgements and consumptions arrive on asynchronous callbacks and are
 * forwarded to the same listener. init must run before the other public methods, because
 * billingClient, mActivity and the listener are set there.
 */
package com.solmera.pay.google.billing;

import a.b.a.l.v;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.g;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.app.commom_ky.entity.pay.CurrencyBean;
import com.app.pay_ky.inters.PayDelegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingManager implements n, Serializable {
    private String SKU_GAS = ""; // 商品id
    private BillingListener mBillingListener;
    private Activity mActivity;
    private static final String TAG = "BillingManager";
    /**
     * Keyed by the id each returned detail gives from a(), except on the subscription path, which
     * stores its first result under SKU_GAS; launchBillingFlow reads from it.
     */
    private HashMap<String, o> mSkuDetailsMap = new HashMap();

    private com.android.billingclient.api.f flowParams;

    /** 明确说明是订阅的还是一次性购买的  */
    private int purchase_type = 1;

    /**
     * Built in init and set to null by destroy, so calls made before init or after a successful
     * destroy reach a null reference.
     */
    private d billingClient;

    /**
     * The constructor only stores values and no connection is made until init; purchase_type 1
     * selects the "inapp" path, and any other value selects the "subs" path.
     */
    public BillingManager(String productid, int purchase_type) {
        this.SKU_GAS = productid;
        this.purchase_type = purchase_type;
    }

    /**
     * 连接服务，查询商品信息
     * 
     * @param activity
     */
    public void init(Activity activity, final BillingListener listener) {
        this.mActivity = activity;
        this.mBillingListener = listener;

        // Passing this to a(this) makes purchase updates come back through onPurchasesUpdated
        // below.
        billingClient = d.a(mActivity)
                .b()
                .a(this)
                .a();

        billingClient.a(new e() {
            @Override
            public void onBillingSetupFinished(g billingResult) {
                // Only result code 0 moves on; any other code reports nothing to the listener and
                // queries nothing.
                if (billingResult.b() == 0) {
                    mBillingListener.onBillingClientSetupFinished(0);
                    if (purchase_type == 1) {
                        queryInAppSku();
                    } else {
                        queratSubSku();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is reported as -1, and nothing here reconnects.
                mBillingListener.onBillingClientSetupFinished(-1);
            }
        });
    }

    /**
     * ซื้อสินค้าเสร็จแล้ว
     * 
     * @param purchase
     * @param developerPayload
     */
    public void acknowledgePurchase(l purchase,
            String developerPayload) {
        // Built from purchase.c() and the payload; the result is handed to the listener unchanged.
        a_2 acknowledgeParams = a_2.c()
                .b(purchase.c())
                .a(developerPayload)
                .a();
        billingClient.a(acknowledgeParams, new b() {
            @Override
            public void onAcknowledgePurchaseResponse(g billingResult) {
                mBillingListener.onAcknowledge(billingResult);
            }
        });
    }

    /**
     * ซื้อ
     * 
     * @param productid 商品id
     */
    public void launchBillingFlow(String productid) {
        // Looks up the cached detail for productid; with no entry stored, the map returns null, so
        // this should follow a finished detail query for the same id.
        flowParams = com.android.billingclient.api.f.j()
                .a(mSkuDetailsMap.get(productid))
                .a();
        billingClient.a(mActivity, flowParams);
    }

    @Override
    public void onPurchasesUpdated(g billingResult,
            List<l> list) {
        mBillingListener.onPurchasesUpdated(billingResult, list);
    }

    /** 消耗商品 */
    public void consumeAsync(String purchaseToken, String developerPayload) {
        // Reports the token and only the numeric code from b(), not the whole result object.
        j listener = new j() {
            @Override
            public void onConsumeResponse(g billingResult, String purchaseToken) {
                mBillingListener.onConsumeFinished(purchaseToken, billingResult.b());
            }
        };
        i consumeParams = i.c()
                .b(purchaseToken)
                .a(developerPayload)
                .a();

        billingClient.a(consumeParams, listener);
    }

    public void destroy() {
        // Ends the connection only when the client exists and b() is true; otherwise the reference
        // is kept.
        if (billingClient != null && billingClient.b()) {
            billingClient.a();
            billingClient = null;
        }
    }

    /** 查询消耗品商品信息 */
    private void queryInAppSku() {
        p.b params = p.c();
        List<String> slist = new ArrayList<>();
        slist.add(SKU_GAS);
        params.a("inapp")
                .a(slist);
        billingClient.a(params.a(), new q() {
            @Override
            public void onSkuDetailsResponse(
                    g responseCode,
                    List<o> list) {
                if (responseCode.b() == 0) {
                    // Every returned detail is cached before the purchase query runs, so the map
                    // is filled by the time the listener hears about existing purchases.
                    for (o sku : list) {
                        String sku2 = sku.a();
                        mSkuDetailsMap.put(sku2, sku);
                    }
                    queryPurchases();
                }
            }
        });
    }

    /** 查询消耗品已购商品 */
    private void queryPurchases() {
        // Reads "inapp" purchases synchronously; a null result is passed on as null.
        l.a_2 purchasesResult =
                billingClient.b("inapp");
        if (mBillingListener != null) {
            if (purchasesResult != null) {
                mBillingListener.onQueryPurchasesFinished(purchasesResult.a());
            } else {
                mBillingListener.onQueryPurchasesFinished(null);
            }
        } else {
            // With no listener set, the outcome goes through v.a and a.b.a.f.d.a instead of a
            // callback.
            v.a(mActivity, "Pay exception,Please back to game.");
            a.b.a.f.d.a("", CurrencyBean.KRW_TYPE, "", 1, "",
                    "mBillingListener is null ");
        }
    }

    /**
     * 订阅商品查询
     */
    private void queratSubSku() {
        final p.b params = p.c();
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_GAS);
        params.a("subs").
                a(skuList);
        billingClient.a(params.a(), new q() {
            @Override
            public void onSkuDetailsResponse(
                    g responseCode,
                    List<o> skuDetailsList) {
                if (responseCode.b() == 0) {
                    // A null or empty list on a successful response ends the payment: failure
                    // "100022" is sent when a callback is set, and the activity is finished.
                    if (skuDetailsList == null || skuDetailsList.size() < 1) {
                        a.b.a.f.d.a("", CurrencyBean.KRW_TYPE, "", 1, "",
                                "google not found sku");
                        if (PayDelegate.mCallBack != null) {
                            PayDelegate.mCallBack.onPayFailure("100022",
                                    "Please check your skuId.");
                        }
                        mActivity.finish();
                        return;
                    }
                    // Only the first returned detail is kept, and it is stored under SKU_GAS
                    // rather than under its own id.
                    mSkuDetailsMap.put(SKU_GAS, skuDetailsList.get(0));
                    querySubsPurchase();
                }
            }
        });
    }

    /**
     * 查询已经订阅的商品
     */
    private void querySubsPurchase() {
        // Support is checked before "subs" purchases are read; when it is missing, the activity is
        // finished and failure "100021" is reported.
        if (areSubscriptionsSupported()) {
            l.a_2 purchasesResult =
                    billingClient.b("subs");
            if (mBillingListener != null) {
                // A null result, a null list and an empty list all report null.
                if (purchasesResult == null || purchasesResult.a() == null
                        || purchasesResult.a().size() <= 0) {
                    mBillingListener.onQueryPurchasesFinished(null);
                } else {
                    // Only the first purchase is inspected: if its f() is false the whole list is
                    // passed on, otherwise the listener gets null; for example, [p1 with f() true,
                    // p2] reports null.
                    if (!purchasesResult.a().get(0).f()) {
                        mBillingListener.onQueryPurchasesFinished(purchasesResult.a());
                    } else {
                        mBillingListener.onQueryPurchasesFinished(null);
                    }
                }
            } else {
                v.a(mActivity, "Pay exception,Please back to game.");
                a.b.a.f.d.a("", CurrencyBean.KRW_TYPE, "", 1, "",
                        "mBillingListener is null ");
            }
        } else {
            mActivity.finish();
            PayDelegate.mCallBack.onPayFailure("100021",
                    "UnSupport subscriptionPurchase.");
        }
    }

    /**
     * Checks if subscriptions are supported for current client. <p>Note: This method does not
     * automatically retry for RESULT_SERVICE_DISCONNECTED.
     */
    public boolean areSubscriptionsSupported() {
        g responseCode = billingClient
                .a("subscriptions");
        // A nonzero code is only logged, and the boolean returned below comes from the same code.
        if (responseCode.b() != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: "
                    + responseCode.b());
        }
        return responseCode.b() == 0;
    }

}
