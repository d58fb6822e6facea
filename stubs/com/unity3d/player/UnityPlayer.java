// Stand-in for Unity's player class, which the Unity engine provides in a game: only the activity
// that the game runs in, set by the host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
