/*
 * Stand-in for the publisher SDK's currency constants that BillingManager calls.
 */
package com.app.commom_ky.entity.pay;

public class CurrencyBean {
    public static final String KRW_TYPE = "KRW";
}
