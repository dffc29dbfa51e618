/*
 * Stand-in for the TapDB analytics SDK: it records what it is given, nothing more.
 */
package com.tapdb.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TapDB {
    /** The last value given under each name (appId, channel, version, user, name, level, server, state). */
    public static final Map<String, Object> recorded = new ConcurrentHashMap<String, Object>();

    public static void init(Context context, String appId, String channel, String version) {
        recorded.put("appId", appId);
        recorded.put("channel", channel);
        recorded.put("version", version);
    }

    public static void setUser(String userId) {
        recorded.put("user", userId);
    }

    public static void setName(String name) {
        recorded.put("name", name);
    }

    public static void setLevel(int level) {
        recorded.put("level", level);
    }

    public static void setServer(String server) {
        recorded.put("server", server);
    }

    public static void onResume(Activity activity) {
        recorded.put("state", "resumed");
    }

    public static void onStop(Activity activity) {
        recorded.put("state", "stopped");
    }
}
