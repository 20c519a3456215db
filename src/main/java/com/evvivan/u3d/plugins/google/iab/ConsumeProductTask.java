/*
 * Consumes the inventory's purchase of the sku; when none is owned, consume gets null and reports
 * ITEM_NOT_OWNED.
 */
package com.evvivan.u3d.plugins.google.iab;

/**
 * Consumes the owned purchase of a sku.
 */
class ConsumeProductTask implements Runnable {
	final SmartIapAgent agent;
	private final String sku;

	ConsumeProductTask(SmartIapAgent agent, String sku) {
		this.agent = agent;
		this.sku = sku;
	}

	@Override
	public void run() {
		agent.helper.consume(agent.inventory.getPurchase(sku), sku, agent.notificationObserver);
	}
}
