package com.evvivan.u3d.plugins.google.iab;

/**
 * Receives the end of a buy flow. A failure goes to Unity with its reason; a purchase goes to a
 * worker, chosen by the code of the call that bought it.
 */
class ResponseObserver implements BillingListener {
	final SmartIapAgent agent;

	ResponseObserver(SmartIapAgent agent) {
		this.agent = agent;
	}

	@Override
	public void onResponse(BillingResult result, String sku, Purchase purchase) {
		if (!result.isSuccess() || purchase == null) {
			agent.sendOwnedItem(sku, result.getMessage());
		} else if (agent.responseCode(purchase).equals("0")) {
			agent.startWorker(purchase);
		} else {
			agent.startSyncWorker(purchase);
		}
	}
}
