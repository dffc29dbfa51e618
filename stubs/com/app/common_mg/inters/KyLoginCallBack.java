/*
 * Stand-in for the publisher SDK (com.app.common_mg): a plain replacement that lets the game run.
 */
package com.app.common_mg.inters;

import com.app.common_mg.bean.KyUserInfo;

public interface KyLoginCallBack {
    void onLoginSuccess(KyUserInfo userInfo);

    void onLoginFailure(int code, String errorMsg);

    void onLogout();

    void exitGame();
}
