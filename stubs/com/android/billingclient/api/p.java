/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

import java.util.List;

/** Product query parameters: the type ("inapp" or "subs") and the ids. */
public class p {
    final String type;
    final List<String> ids;

    private p(String type, List<String> ids) {
        this.type = type;
        this.ids = ids;
    }

    public static b c() {
        return new b();
    }

    public static class b {
        private String type;
        private List<String> ids;

        public b a(String type) {
            this.type = type;
            return this;
        }

        public b a(List<String> ids) {
            this.ids = ids;
            return this;
        }

        public p a() {
            return new p(type, ids);
        }
    }
}
