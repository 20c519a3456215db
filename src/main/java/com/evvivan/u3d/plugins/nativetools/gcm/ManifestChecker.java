/*
 * Static helpers that inspect the running app's package. They read the version name and code and
 * manifest meta-data. They check declared permissions, activities, receivers and services, and
 * whether a class can be loaded. Each check logs a message under LOG_TAG when something is
 * missing. When asError is true, it also shows a long toast on the UI thread through showToast.
 * Most methods read UnityPlayer.currentActivity, so they need a live Unity activity.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class ManifestChecker {
	static final String LOG_TAG = "EvviVan-Native-GCM";

	/**
	 * When false, showToast does nothing, but messages are still logged.
	 */
	static boolean showErrors = true;

	/**
	 * Returns "" when the package lookup fails.
	 */
	static String getAppVersionName() {
		String versionName = "";
		try {
			PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Returns null when the lookup throws, when the app has no meta-data, or when the key is
	 * absent. It also returns null when the value is not a string, because getString gives null
	 * for other types.
	 */
	static String getMetaDataString(String key) {
		String result = null;
		ApplicationInfo info = null;
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		try {
			info = pm.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				Bundle data = info.metaData;
				if (data != null) {
					result = data.getString(key);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static void showToast(String msg, int duration) {
		if (ManifestChecker.showErrors) {
			// A Toast must be shown from the UI thread, so the message is wrapped in a ToastTask
			// and posted there.
			UnityPlayer.currentActivity.runOnUiThread(new ToastTask(msg, duration));
		}
	}
	
	/**
	 * Passes only when the permission is granted to this process. On a miss the message is always
	 * logged, and shown as a toast only when asError is true.
	 */
	public static boolean checkPermissionDeclared(String permissionName, boolean asError, String link) {
		boolean result = false;
		if (UnityPlayer.currentActivity.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
			result = true;
		} else {
			// Example: with asError true and link "IAB won't work", the text reads '... Error:
			// Permission "X" is not declared in AndroidManifest.xml, IAB won't work.' followed by
			// the closing question.
			String msg = "EvviVan-Native-GCM " + (asError?"Error":"Warning") + ": Permission \"" + permissionName + "\" is not declared in AndroidManifest.xml";
			if (link != null) {
				msg += ", " + link + ".";
			} else {
				msg += ".";
			}
			msg += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(ManifestChecker.LOG_TAG, msg);
			if (asError) {
				ManifestChecker.showToast(msg, Toast.LENGTH_LONG);
			}
		}
		return result;
	}
	
	/**
	 * Returns 0 when the package lookup fails.
	 */
	static int getAppVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	static boolean isClassAvailable(String className) {
		boolean result = true;
		try {
			// Loading the class this way also runs its static initializer. An exception from the
			// load counts as not available.
			Class.forName(className);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * As isClassAvailable, with the checkers' message when the class is missing.
	 */
	public static boolean checkClassExists(String className, boolean asError, String link) {
		// Builds its message the same way as the manifest checks. A null link ends the sentence
		// with a plain period.
		boolean result = isClassAvailable(className);
		if (!result) {
			String msg = "EvviVan-Native-GCM " + (asError?"Error":"Warning") + ": Class \"" + className + "\" is not found";
			if (link != null) {
				msg += ", " + link + ".";
			} else {
				msg += ".";
			}
			msg += " Did you forget to add the library that holds it?";
			Log.i(ManifestChecker.LOG_TAG, msg);
			if (asError) {
				ManifestChecker.showToast(msg, Toast.LENGTH_LONG);
			}
		}
		return result;
	}
	
	/**
	 * Uses the same getActivityInfo lookup as checkActivityDeclared. Only the message text
	 * differs.
	 */
	static boolean checkActivityInfo(String activityName, boolean asError, String link) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		boolean result = false;
		try {
			pm.getActivityInfo(new ComponentName(UnityPlayer.currentActivity, activityName), PackageManager.GET_META_DATA);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			String msg = "EvviVan-Native-GCM " + (asError?"Error":"Warning") + ": Permission \"" + activityName + "\" is not declared in AndroidManifest.xml";
			if (link != null) {
				msg += ", " + link + ".";
			} else {
				msg += ".";
			}
			msg += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(ManifestChecker.LOG_TAG, msg);
			if (asError) {
				ManifestChecker.showToast(msg, Toast.LENGTH_LONG);
			}
		}
		return result;
	}
	
	/**
	 * Always logs, and also shows a long toast whenever showErrors is on, whatever the severity.
	 */
	public static void logMessage(String msg) {
		Log.i(ManifestChecker.LOG_TAG, msg);
		ManifestChecker.showToast(msg, Toast.LENGTH_LONG);
	}
	
	/**
	 * getActivityInfo throws NameNotFoundException when the activity is not declared. That is the
	 * only failure caught here, and it leaves the result false.
	 */
	static boolean checkActivityDeclared(String activityName, boolean asError, String link) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		boolean result = false;
		try {
			pm.getActivityInfo(new ComponentName(UnityPlayer.currentActivity, activityName), PackageManager.GET_META_DATA);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			String msg = "EvviVan-Native-GCM " + (asError?"Error":"Warning") + ": Activity \"" + activityName + "\" is not declared in AndroidManifest.xml";
			if (link != null) {
				msg += ", " + link + ".";
			} else {
				msg += ".";
			}
			msg += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(ManifestChecker.LOG_TAG, msg);
			if (asError) {
				ManifestChecker.showToast(msg, Toast.LENGTH_LONG);
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as checkActivityDeclared, but uses getReceiverInfo.
	 */
	static boolean checkReceiverDeclared(String receiverName, boolean asError, String link) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		boolean result = false;
		try {
			pm.getReceiverInfo(new ComponentName(UnityPlayer.currentActivity, receiverName), PackageManager.GET_META_DATA);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			String msg = "EvviVan-Native-GCM " + (asError?"Error":"Warning") + ": Receiver \"" + receiverName + "\" is not declared in AndroidManifest.xml";
			if (link != null) {
				msg += ", " + link + ".";
			} else {
				msg += ".";
			}
			msg += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(ManifestChecker.LOG_TAG, msg);
			if (asError) {
				ManifestChecker.showToast(msg, Toast.LENGTH_LONG);
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as checkActivityDeclared, but uses getServiceInfo.
	 */
	static boolean checkServiceDeclared(String serviceName, boolean asError, String link) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		boolean result = false;
		try {
			pm.getServiceInfo(new ComponentName(UnityPlayer.currentActivity, serviceName), PackageManager.GET_META_DATA);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			String msg = "EvviVan-Native-GCM " + (asError?"Error":"Warning") + ": Service \"" + serviceName + "\" is not declared in AndroidManifest.xml";
			if (link != null) {
				msg += ", " + link + ".";
			} else {
				msg += ".";
			}
			msg += " Did you forget to run \"Patch Android Configuration\" from EvviVan Unity menu?";
			Log.i(ManifestChecker.LOG_TAG, msg);
			if (asError) {
				ManifestChecker.showToast(msg, Toast.LENGTH_LONG);
			}
		}
		return result;
	}
}
