package com.evvivan.u3d.plugins.google.iab;

/**
 * Starts the buy flow for purchaseItem(sku, payload): code "1", reported as an owned item.
 */
class PurchaseItemTask extends PurchaseTask {

	PurchaseItemTask(SmartIapAgent agent, String sku, String payload) {
		super(agent, sku, payload, 0, "1");
	}
}
