/*
 * Static wrapper that forwards startup, player identity, level, server and lifecycle events to the
 * TapDB SDK. init must run before the other calls; StartActivity.onCreate calls it with the
 * "korea_obt" channel and the current version from Tools.
 */
package com.lanrarex.kr;

import android.app.Activity;
import android.content.Context;

import com.tapdb.sdk.TapDB;

public class TapDbUtil {
    public static void init(Context context) {
        TapDB.init(context, "YOUR_TAPDB_APP_ID", "korea_obt",Tools.getInstance().gerCurVersion());
   }

    public static void onCharge(String orderId, String productId, long price, String currencyType) {
    }


    public static void setUser(String userid) {
        TapDB.setUser(userid);
    }

    public static void setName(String name) {
        TapDB.setName(name);
    }

    public static void setLevel(int level) {
        TapDB.setLevel(level);
    }

    public static  void setServer(String server){
        TapDB.setServer(server);
    }

    public static  void gameResume(Activity activity){
        // Lifecycle hooks that game activities call from their own resume and stop callbacks.
        TapDB.onResume(activity);
    }

    public static void gameStop(Activity activity){
        TapDB.onStop(activity);
    }
}
