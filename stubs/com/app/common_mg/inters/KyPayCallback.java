/*
 * Stand-in for the publisher SDK (com.app.common_mg): a plain replacement that lets the game run.
 */
package com.app.common_mg.inters;

public interface KyPayCallback {
    void onPaySuccess();

    void onPayFailure(String code, String message);
}
