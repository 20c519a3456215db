package com.evvivan.u3d.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.evvivan.u3d.plugins.common.NPUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's and the engine's part, shared by the example and the tests: the installed packages,
 * the granted permissions, the started game activity, and the loopers and tasks run to the end.
 */
public class Device {
	private final PausedExecutorService tasks = new PausedExecutorService();
	public final NPUnityPlayerActivity activity;

	public Device(boolean playServices, String... permissions) {
		Application app = RuntimeEnvironment.getApplication();
		if (playServices) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		shadowOf(app).grantPermissions(permissions);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		activity = Robolectric.setupActivity(NPUnityPlayerActivity.class);
	}

	/** Forgets a plug-in's singleton (and a static flag), which Robolectric keeps from one test to the next. */
	public static void resetStatic(Class<?> owner, String field, Object value) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the queued tasks and the main looper until both are empty. */
	public void settle() {
		do {
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.hasQueuedTasks());
	}

	/** Installs Play's billing service (the stand-in) so that the billing helper can bind to it. */
	public BillingService installBilling() {
		BillingService service = new BillingService(activity);
		Intent bind = new Intent(BillingService.BIND_ACTION).setPackage(BillingService.PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(BillingService.PACKAGE, BillingService.class.getName()), service);
		return service;
	}

	/** Plays Play's buy screen: it ends with the result the billing service put in the buy intent. */
	public void finishBuyFlow() {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, screen);
	}

	/** Waits for plug-in threads until Unity has count messages, or a few seconds have passed. */
	public List<String> awaitUnity(int count) throws InterruptedException {
		for (int i = 0; i < 200 && unityMessages().size() < count; i++) {
			Thread.sleep(10);
			settle();
		}
		return unityMessages();
	}

	/** Every UnitySendMessage so far, as "object.letter: payload". */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
