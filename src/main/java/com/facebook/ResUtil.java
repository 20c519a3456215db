/*
 * Looks up resources in the running Unity activity's package by name and type, returning 0 or null
 * when there is no activity or no resources.
 */
package com.facebook;

import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

public class ResUtil {
	public static int getResId(String resName, String resType) {
		Resources resources;
		if (UnityPlayer.currentActivity == null
				|| (resources = UnityPlayer.currentActivity.getResources()) == null)
			return 0;
		return resources.getIdentifier(resName, resType,UnityPlayer.currentActivity.getPackageName());
	}

	public static int[] getResIds(String resName, String resType) {
		Resources resources;
		if (UnityPlayer.currentActivity == null
				|| (resources = UnityPlayer.currentActivity.getResources()) == null)
			return null;

		// getIntArray throws Resources.NotFoundException when no resource has that name, because
		// getIdentifier then returns 0.
		return resources.getIntArray(resources.getIdentifier(resName, resType,
				UnityPlayer.currentActivity.getPackageName()));
	}
}
