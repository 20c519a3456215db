package com.evvivan.u3d.plugins.google.iab;

/**
 * Takes a purchase off the UI thread: verifies its signature, adds it to the inventory and reports
 * it with sendPurchaseResult. A purchase whose signature fails is reported as a failure.
 */
class PurchaseWorker implements Runnable {
	final SmartIapAgent agent;
	final Purchase purchase;

	PurchaseWorker(SmartIapAgent agent, Purchase purchase) {
		this.agent = agent;
		this.purchase = purchase;
	}

	@Override
	public void run() {
		if (!agent.helper.verify(purchase)) {
			agent.sendOwnedItem(purchase.getSku(), "Signature verification failed.");
			return;
		}
		agent.inventory.addPurchase(purchase);
		report();
	}

	void report() {
		agent.sendPurchaseResult(purchase.getSku(), purchase.getPurchaseTime(), purchase.getOrderId(),
				purchase.getOriginalJson(), purchase.tag, agent.helper.developerPayload,
				purchase.getOriginalJson(), purchase.getSignature());
	}
}
