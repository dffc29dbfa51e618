/*
 * Stand-in for the Google Play billing client, under the shrunk names that BillingManager calls.
 * See d for how the stand-in store answers.
 */
package com.android.billingclient.api;

/** Purchase flow parameters: the product to buy. */
public class f {
    final o product;

    private f(o product) {
        this.product = product;
    }

    public static Builder j() {
        return new Builder();
    }

    public static class Builder {
        private o product;

        public Builder a(o product) {
            this.product = product;
            return this;
        }

        public f a() {
            return new f(product);
        }
    }
}
