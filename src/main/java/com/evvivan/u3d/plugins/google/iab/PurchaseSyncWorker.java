package com.evvivan.u3d.plugins.google.iab;

/**
 * As PurchaseWorker, but reports the purchase as an owned item with its JSON.
 */
class PurchaseSyncWorker extends PurchaseWorker {

	PurchaseSyncWorker(SmartIapAgent agent, Purchase purchase) {
		super(agent, purchase);
	}

	@Override
	void report() {
		agent.sendOwnedItem(purchase.getSku(), purchase.getOriginalJson());
	}
}
