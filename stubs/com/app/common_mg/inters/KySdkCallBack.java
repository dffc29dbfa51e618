/*
 * Stand-in for the publisher SDK (com.app.common_mg): a plain replacement that lets the game run.
 */
package com.app.common_mg.inters;

public interface KySdkCallBack {
    void onCallBack(int code, String message);
}
