/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

/** Acknowledge parameters: the purchase token and the developer payload. */
public class a_2 {
    final String token;

    private a_2(String token) {
        this.token = token;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        public Builder b(String token) {
            this.token = token;
            return this;
        }

        public Builder a(String developerPayload) {
            return this;
        }

        public a_2 a() {
            return new a_2(token);
        }
    }
}
