package com.evvivan.u3d.plugins.google.iab;

/**
 * Starts the buy flow for purchase(sku, pid, payload). The code in front of the payload's first
 * "|||" tells later which call bought it ("0" here), and pid goes with the purchase as its tag.
 */
class PurchaseTask implements Runnable {
	final SmartIapAgent agent;
	private final String sku;
	private final String payload;
	private final int pid;
	private final String code;

	PurchaseTask(SmartIapAgent agent, String sku, String payload, int pid) {
		this(agent, sku, payload, pid, "0");
	}

	PurchaseTask(SmartIapAgent agent, String sku, String payload, int pid, String code) {
		this.agent = agent;
		this.sku = sku;
		this.payload = payload;
		this.pid = pid;
		this.code = code;
	}

	@Override
	public void run() {
		ProductRecord record = agent.inventory == null ? null : agent.inventory.getProductRecord(sku);
		String type = record == null ? BillingHelper.ITEM_TYPE_INAPP : record.getType();
		agent.helper.launchPurchaseFlow(agent.activity, sku, type, pid, agent.responseObserver,
				code + "|||" + (payload == null ? "" : payload));
	}
}
