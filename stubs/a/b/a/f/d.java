/*
 * Stand-in for the pay module's error report (shrunk name a.b.a.f.d) that BillingManager calls:
 * the report is logged, nothing more.
 */
package a.b.a.f;

import android.util.Log;

public class d {
    public static void a(String orderId, String currency, String productId, int type, String code,
                         String message) {
        Log.e("PayReport", currency + " " + type + " " + orderId + " " + productId + " " + code + " " + message);
    }
}
