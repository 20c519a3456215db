package com.evvivan.u3d.plugins.nativetools.gcm;

import android.content.Context;
import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

public class ResourceLookup {
	/**
	 * Find and return the resource ID associated with a given resource name
	 * and type. 
	 * 
	 * If the resource is not found, 0 is returned.
	 */
	public static int getResourceId(Context context, String resName, String resType) {
		return context.getResources().getIdentifier(resName, resType, context.getPackageName());
	}
	public static int getAppResourceId(String resName, String resType) {
		return UnityPlayer.currentActivity.getResources().getIdentifier(resName, resType, UnityPlayer.currentActivity.getPackageName());
	}
	public static int[] getIntArrayResource(String resName, String resType) {
		Resources resource = UnityPlayer.currentActivity.getResources();
		return resource.getIntArray(resource.getIdentifier(resName, resType, UnityPlayer.currentActivity.getPackageName()));
	}
}
