// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which ships with Unity and
// can't be had here. The host (the example, a test) sets the current Activity and a listener; each
// UnitySendMessage goes to that listener, as Unity hands it to the named GameObject.
package com.unity3d.player;

import android.app.Activity;

public final class UnityPlayer {
    public interface MessageListener {
        void onMessage(String gameObject, String methodName, String message);
    }

    public static volatile Activity currentActivity;
    public static volatile MessageListener listener;

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        MessageListener current = listener;
        if (current != null) {
            current.onMessage(gameObject, methodName, message);
        }
    }
}
