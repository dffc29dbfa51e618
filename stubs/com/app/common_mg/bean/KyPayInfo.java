/*
 * Stand-in for the publisher SDK (com.app.common_mg): a plain replacement that lets the game run.
 */
package com.app.common_mg.bean;

/** A purchase as the game hands it to the SDK. */
public class KyPayInfo {
    public int purchase_type;
    public String role_id;
    public String role_name;
    public String server_id;
    public String product_name;
    public String pay_id;
    public String pay_amount;
    public String app_order_id;
    public String notify_url;
}
