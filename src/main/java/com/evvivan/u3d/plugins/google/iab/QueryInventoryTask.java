package com.evvivan.u3d.plugins.google.iab;

import java.util.Collections;

/**
 * Reloads one sku's details (as a product and as a subscription) and the owned purchases, then
 * tells Unity.
 */
class QueryInventoryTask implements Runnable {
	final SmartIapAgent agent;
	private final String sku;

	QueryInventoryTask(SmartIapAgent agent, String sku) {
		this.agent = agent;
		this.sku = sku;
	}

	@Override
	public void run() {
		if (agent.inventory == null) {
			agent.inventory = new Inventory();
		}
		try {
			agent.helper.queryInventory(agent.inventory, Collections.singletonList(sku), Collections.singletonList(sku));
		} catch (Exception e) {
			e.printStackTrace();
			agent.sendStatus("Failed to query inventory.");
			return;
		}
		agent.notifyListener();
	}
}
