package com.evvivan.u3d.plugins.nativetools.gcm;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Shows a checker's message as a toast. It must run on the UI thread.
 */
class ToastTask implements Runnable {
	
	private final String msg;
	private final int duration;
	
	ToastTask(String msg, int duration) {
		this.msg = msg;
		this.duration = duration;
	}
	
	@Override
	public void run() {
		Toast.makeText(UnityPlayer.currentActivity, this.msg, this.duration).show();
	}
	
}
