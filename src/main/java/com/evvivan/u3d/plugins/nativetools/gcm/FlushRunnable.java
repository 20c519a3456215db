/*
 * When run, creates a FlushTask for the stored agent and calls its execute method.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

class FlushRunnable implements Runnable {
	
	final NativeGcmAgent agent;
	
	FlushRunnable(NativeGcmAgent agent) {
		this.agent = agent;
	}
	
	@Override
	public void run() {
		FlushTask task = new FlushTask(this.agent);
		task.execute();
	}
	
}
