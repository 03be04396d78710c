/*
 * Plain stand-in for Unity's player class, which the Unity engine brings when it loads this plugin.
 * Unity can't run here, so this holds only the two members the plugin uses: the activity that
 * Unity's player sets, and UnitySendMessage, which logs what the game would receive under the tag
 * "UnityPlayer" (read back through Robolectric's ShadowLog).
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
	}
}
