package com.evvivan.u3d.plugins.google.iab;

/**
 * Tells Unity, on the UI thread, that the inventory is loaded and can be read.
 */
class ListenerNotifyTask implements Runnable {
	final SmartIapAgent agent;

	ListenerNotifyTask(SmartIapAgent agent) {
		this.agent = agent;
	}

	@Override
	public void run() {
		agent.sendSetupComplete();
	}
}
