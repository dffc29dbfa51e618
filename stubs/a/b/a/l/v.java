/*
 * Stand-in for the pay module's toast helper (shrunk name a.b.a.l.v) that BillingManager calls.
 */
package a.b.a.l;

import android.app.Activity;
import android.widget.Toast;

public class v {
    public static void a(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
