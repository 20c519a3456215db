// Stand-in for the Unity engine's UnityPlayer (stubs/): the engine is not rebuilt here. It holds the
// current activity and logs each UnitySendMessage, which is how the plug-ins answer the engine.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String LOG_TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String objectName, String methodName, String message) {
		Log.i(LOG_TAG, objectName + "." + methodName + ": " + message);
	}
}
