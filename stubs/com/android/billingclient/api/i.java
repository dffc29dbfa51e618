/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

/** Consume parameters: the purchase token and the developer payload. */
public class i {
    final String token;

    private i(String token) {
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

        public i a() {
            return new i(token);
        }
    }
}
