/*
 * Stand-in for the publisher SDK (com.app.common_mg): a plain replacement that lets the game run.
 * Sign-in gives this install's guest user (it needs a network); logout calls back onLogout; the
 * store reward answers "no reward"; pay runs the pay module (PayDelegate) and the project's
 * BillingManager. Events, the float ball, touches and activity results are only recorded.
 */
package com.app.common_mg;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.app.common_mg.bean.KyPayInfo;
import com.app.common_mg.bean.KyUserInfo;
import com.app.common_mg.inters.KyLoginCallBack;
import com.app.common_mg.inters.KyPayCallback;
import com.app.common_mg.inters.KySdkCallBack;
import com.app.pay_ky.inters.PayDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The activity and callback from the latest login live in static fields: pay runs the pay module
 * on that activity and logout calls that callback, so both expect a login first. The guest id is
 * saved once under sdk_guest and reused, while each login gets a fresh access token. checkReward
 * answers on the main thread after rewardDelayMillis and, unlike the other calls, adds nothing to
 * records.
 */
public class KingNetSdk {
    /** What the SDK was told, in order. */
    public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    /** Set by tests only: how long the store takes to answer checkReward. */
    public static long rewardDelayMillis = 0;

    private static Activity activity;
    private static KyLoginCallBack loginCallBack;

    public static void init(Application application) {
        records.add("init");
    }

    public static void login(KyLoginCallBack callBack, Activity loginActivity) {
        activity = loginActivity;
        loginCallBack = callBack;
        records.add("login");
        ConnectivityManager cm = (ConnectivityManager) loginActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callBack.onLoginFailure(-1, "network unavailable");
            return;
        }
        SharedPreferences guest = loginActivity.getSharedPreferences("sdk_guest", Context.MODE_PRIVATE);
        String userId = guest.getString("user_id", null);
        if (userId == null) {
            userId = "guest-" + UUID.randomUUID();
            guest.edit().putString("user_id", userId).commit();
        }
        callBack.onLoginSuccess(new KyUserInfo(userId, UUID.randomUUID().toString()));
    }

    public static void logout(Context context) {
        records.add("logout");
        loginCallBack.onLogout();
    }

    public static void checkReward(String productId, final KySdkCallBack callBack) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callBack.onCallBack(0, "no reward");
            }
        }, rewardDelayMillis);
    }

    public static void sendReward(KyPayInfo payInfo, KySdkCallBack callBack) {
        records.add("sendReward " + payInfo.app_order_id);
        callBack.onCallBack(0, "no reward");
    }

    public static void pay(KyPayInfo payInfo, KyPayCallback callBack) {
        records.add("pay " + payInfo.pay_id + " " + payInfo.app_order_id);
        PayDelegate.pay(activity, payInfo, callBack);
    }

    public static void sendGameEvent(String action, HashMap<String, Object> values) {
        records.add("gameEvent " + action + " " + new TreeMap<String, Object>(values));
    }

    public static void sendObjectEvent(Activity eventActivity, String eventName, Map<String, Object> values, boolean once) {
        records.add("objectEvent " + eventName + " " + new TreeMap<String, Object>(values));
    }

    public static void sendHotUpdateStartEvent() {
        records.add("hotUpdateStart");
    }

    public static void sendHotUpdateEndEvent() {
        records.add("hotUpdateEnd");
    }

    public static void showFloatBall(Context context) {
        records.add("showFloatBall");
    }

    public static void hideFloatBall(Context context) {
        records.add("hideFloatBall");
    }

    public static void dispatchTouchEvent() {
        records.add("touch");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        records.add("activityResult " + requestCode + " " + resultCode);
    }
}
