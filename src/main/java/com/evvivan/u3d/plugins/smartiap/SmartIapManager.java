package com.evvivan.u3d.plugins.smartiap;

import com.unity3d.player.UnityPlayer;

/**
 * Receives each store's billing (restore) status and subscription status and tells Unity, on the
 * object SmartIAPAgent, as "store|||1 or 0|||code". Store 2 is Google Play, 3 is Amazon.
 */
public class SmartIapManager {
	private static final String UNITY_OBJECT_NAME = "SmartIAPAgent";
	private static final String MSG_BILLING_STATUS = "k";
	private static final String MSG_SUBSCRIPTION_STATUS = "l";
	private static final String SEPARATOR = "|||";

	private static SmartIapManager instance = null;

	public static SmartIapManager getInstance() {
		if (instance == null) {
			instance = new SmartIapManager();
		}
		return instance;
	}

	private static void send(String methodName, int store, boolean supported, String code) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, methodName,
				store + SEPARATOR + (supported ? "1" : "0") + SEPARATOR + code);
	}

	public void onBillingSupported(int store, boolean supported, String code) {
		send(MSG_BILLING_STATUS, store, supported, code);
	}

	public void onSubscriptionsSupported(int store, boolean supported, String code) {
		send(MSG_SUBSCRIPTION_STATUS, store, supported, code);
	}
}
