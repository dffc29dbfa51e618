/*
 * Stand-in for the publisher SDK (com.app.common_mg): a plain replacement that lets the game run.
 */
package com.app.common_mg.bean;

/** A signed-in SDK user. */
public class KyUserInfo {
    private final String userId;
    private final String accessToken;

    public KyUserInfo(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccess_token() {
        return accessToken;
    }
}
