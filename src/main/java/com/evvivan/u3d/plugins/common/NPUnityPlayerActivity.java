package com.evvivan.u3d.plugins.common;

import android.content.Intent;

import com.evvivan.u3d.plugins.google.iab.SmartIapAgent;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: the launcher, and the one a push notification opens. The Google Play buy
 * flow ends in its onActivityResult.
 */
public class NPUnityPlayerActivity extends UnityPlayerActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!SmartIapAgent.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
