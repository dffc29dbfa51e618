/*
 * Tracks the live activities for the static appExit. onCreate stores the application in a static
 * field and registers lifecycle callbacks that add each activity when it is created and remove it
 * when it is destroyed; the other callbacks do nothing. appExit finishes every tracked activity
 * and then kills the process, so onCreate must have run before it is called.
 */
package com.lanrarex.kr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are alive so that appExit can finish them all and end the process.
 */
public class NHBXApplication extends Application {
    private static NHBXApplication selfInstance;
    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        selfInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static void appExit() {
        // Loops over a copy of the list, because finishing an activity can lead to
        // onActivityDestroyed removing entries from it.
        for (Activity activity : new ArrayList<Activity>(selfInstance.activities)) {
            activity.finish();
        }
        // The process is killed only after every tracked activity has been asked to finish.
        Process.killProcess(Process.myPid());
    }
}
