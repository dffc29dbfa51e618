/*
 * Stand-in for the HTML5 engine: no renderer. It holds the native interfaces that the app
 * registers, lets the game side call them (callFromGame), keeps what native sends to the game,
 * gives a root FrameLayout and keeps the pause state. The GL ES check reads the device's
 * configuration; initialize fails when the preload folder cannot be made.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EgretNativeAndroid {
    /** The engine that was initialised last, for the game side. */
    public static EgretNativeAndroid current;

    public final Config config = new Config();
    /** What native sent to the game, each as "name:message". */
    public final List<String> sentToGame = Collections.synchronizedList(new ArrayList<String>());
    public boolean paused;

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces =
            new ConcurrentHashMap<String, INativePlayer.INativeInterface>();
    private FrameLayout rootFrameLayout;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        File preload = new File(config.preloadPath);
        if (!preload.isDirectory() && !preload.mkdirs()) {
            return false;
        }
        rootFrameLayout = new FrameLayout(context);
        current = this;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        sentToGame.add(name + ":" + message);
    }

    /** The game side calls a registered native interface; false when none has that name. */
    public boolean callFromGame(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface == null) {
            return false;
        }
        nativeInterface.callback(message);
        return true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
