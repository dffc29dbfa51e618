/*
 * Stand-in for the HTML5 engine's native-interface type (see EgretNativeAndroid).
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    /** A native interface that the game calls by name with one message. */
    interface INativeInterface {
        void callback(String message);
    }
}
