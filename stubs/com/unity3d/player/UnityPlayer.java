/*
 * Stand-in for the Unity engine's player (the engine is not served): each message meant for a
 * Unity object is written to the log under the tag "UnitySendMessage", so a run shows what Unity
 * receives.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + message + ")");
    }
}
