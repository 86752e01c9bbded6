/*
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves. It holds only what the
 * plug-ins read: the engine sets currentActivity to the game's activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
