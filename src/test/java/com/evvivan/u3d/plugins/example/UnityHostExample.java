/*
 * Runs each plug-in in turn: Google push messaging, then Google billing, then Amazon purchasing.
 * Each section runs only when its trigger property (gcm.senders, iab.publicKey or amazon.skus) is
 * set, and every collected Unity message is printed at the end. Each section calls device.settle()
 * after a plug-in call and before any later call that depends on its answer.
 */
package com.evvivan.u3d.plugins.example;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BillingService;
import com.evvivan.u3d.plugins.Device;
import com.evvivan.u3d.plugins.amazon.iap.AmazonIapAgent;
import com.evvivan.u3d.plugins.google.iab.SmartIapAgent;
import com.evvivan.u3d.plugins.nativetools.gcm.GCMReceiver;
import com.evvivan.u3d.plugins.nativetools.gcm.NativeGcmAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the device's part and the engine's part, calls the plug-ins' public methods with
 * the values given as -D properties, and prints every UnitySendMessage. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Returns fallback when the -D property is not set.
	 */
	private static String property(String name, String fallback) {
		return System.getProperty(name, fallback);
	}

	@Test
	public void run() {
		// Declares the permissions that all three sections need.
		Device device = new Device(true, "android.permission.INTERNET", "android.permission.GET_ACCOUNTS",
				"com.google.android.c2dm.permission.RECEIVE", "com.evvivan.u3d.plugins.permission.C2D_MESSAGE",
				"com.android.vending.BILLING");
		if (System.getProperty("gcm.senders") != null) {
			pushMessages(device);
		}
		if (System.getProperty("iab.publicKey") != null) {
			googleBilling(device);
		}
		if (System.getProperty("amazon.skus") != null) {
			amazonPurchasing(device);
		}
		for (String message : Device.unityMessages()) {
			System.out.println("Unity <- " + message);
		}
	}

	private void pushMessages(Device device) {

		NativeGcmAgent gcm = NativeGcmAgent.getInstance();
		// Sender ids are comma separated; without gcm.postUrl the URL is empty.
		gcm.configure(property("gcm.senders", "").split(","), true, property("gcm.postUrl", ""));
		device.settle();
		gcm.sendMessageAsync(property("gcm.to", ""), property("gcm.message", ""), 60, property("gcm.data", ""));
		device.settle();
		String push = property("gcm.push", "");
		if (push.length() > 0) {
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			// gcm.push is "key=value" pairs joined by "&". Splitting with limit 2 keeps any later
			// "=" in the value, so "a=1=2" gives a the value "1=2", and a pair with no "=" gets an
			// empty value.
			for (String pair : push.split("&")) {
				String[] kv = pair.split("=", 2);
				intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
			}
			new GCMReceiver().onReceive(device.activity, intent);
			gcm.flushNotifications();
		}
		gcm.flushPendingRegistration();
		device.settle();
	}

	/** The catalogue is "sku:TYPE:price:title:description" entries separated by ";". */
	private void amazonPurchasing(Device device) {
		for (String product : property("amazon.catalogue", "").split(";")) {
			// Appending "::::" and splitting with limit -1 always yields at least five fields:
			// "sword:ENTITLED" gives sword, ENTITLED and three empty strings. The type must be an
			// exact ItemType name, since valueOf throws otherwise.
			String[] p = (product + "::::").split(":", -1);
			PurchasingManager.addItem(new Item(p[0], Item.ItemType.valueOf(p[1]), p[2], p[3], p[4]));
		}
		// Without amazon.user the store user is null, so the user id request answers FAILED.
		PurchasingManager.setUser(property("amazon.user", null));
		String[] skus = property("amazon.skus", "").split(",");
		AmazonIapAgent amazon = AmazonIapAgent.getInstance();
		amazon.initialize(skus, "SmartIAPAgent");
		device.settle();
		// Only the first sku is looked up and bought.
		System.out.println("getItemInfo(" + skus[0] + ") = " + amazon.getItemInfo(skus[0]));
		amazon.purchase(skus[0]);
		device.settle();
		amazon.requestUserId();
		device.settle();
	}

	/** The catalogue is "sku:type:price:title:description" entries separated by ";". */
	private void googleBilling(Device device) {
		BillingService store = device.installBilling();
		for (String product : property("iab.catalogue", "").split(";")) {
			String[] p = (product + "::::").split(":", -1);
			store.addProduct(p[0], p[1], p[2], p[3], p[4]);
		}
		String[] inApps = property("iab.inApps", "").split(",");
		String[] subs = property("iab.subs", "").split(",");
		SmartIapAgent iab = SmartIapAgent.getInstance();
		// The fourth argument is an empty array, and the payload defaults to player-1.
		iab.initialize(property("iab.publicKey", ""), inApps, subs, new String[0], property("iab.payload", "player-1"));
		device.settle();
		System.out.println("getPurchaseRecord(" + inApps[0] + ") = " + iab.getPurchaseRecord(inApps[0]));
		iab.purchase(inApps[0], 1, "example");
		device.settle();
		device.finishBuyFlow();
		device.settle();
	}
}
