/*
 * Finds the owned purchase whose JSON equals the receipt exactly and consumes it, reporting to the
 * agent's notificationObserver.
 */
package com.evvivan.u3d.plugins.google.iab;

/**
 * Consumes the owned purchase whose JSON is the given receipt.
 */
class ConsumeItemTask implements Runnable {
	final SmartIapAgent agent;
	private final String receipt;

	ConsumeItemTask(SmartIapAgent agent, String receipt) {
		this.agent = agent;
		this.receipt = receipt;
	}

	@Override
	public void run() {
		for (Purchase purchase : agent.inventory.getAllPurchases()) {
			if (receipt.equals(purchase.getOriginalJson())) {
				agent.helper.consume(purchase, purchase.getSku(), agent.notificationObserver);
				// Stops at the first match; when nothing matches, nothing is consumed and no
				// result is reported.
				return;
			}
		}
	}
}
