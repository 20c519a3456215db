/*
 * Starts a RegisterTask on the agent's sender list, copied into an array that is its single
 * parameter.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

class RegisterRunnable implements Runnable {
	final NativeGcmAgent agent;

	RegisterRunnable(NativeGcmAgent agent) {
		this.agent = agent;
	}

	@Override
	public void run() {
		(new RegisterTask(this.agent)).execute(new String[][]{this.agent.senders.toArray(new String[this.agent.senders.size()])});
	}
}
