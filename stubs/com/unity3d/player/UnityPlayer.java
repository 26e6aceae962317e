// Stand-in for the Unity engine's UnityPlayer, so the plug-in builds and runs without Unity. A Unity
// build brings the real class; this one only holds the current activity and logs each message that
// Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
