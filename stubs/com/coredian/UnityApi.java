// Stand-in for the game's host helper com.coredian.UnityApi (part of the Unity game, not of this
// repository): it answers the Unity player's current Activity.
package com.coredian;

import android.app.Activity;
import com.unity3d.player.UnityPlayer;

public final class UnityApi {
    private UnityApi() {
    }

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
