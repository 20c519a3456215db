package com.evvivan.u3d.plugins.google.iab;

/**
 * Receives the end of a consume: a consumed sku is no longer owned. Unity gets
 * "sku|||response code|||message".
 */
class NotificationObserver implements BillingListener {
	final SmartIapAgent agent;

	NotificationObserver(SmartIapAgent agent) {
		this.agent = agent;
	}

	@Override
	public void onResponse(BillingResult result, String sku, Purchase purchase) {
		if (result.isSuccess()) {
			agent.inventory.erasePurchase(sku);
		}
		String sep = agent.getSeparator();
		agent.sendConsumeResult(sku + sep + result.getResponse() + sep + result.getMessage());
	}
}
