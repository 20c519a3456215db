package com.evvivan.u3d.plugins.google.iab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binds the billing service, reports billing and subscription support, loads the inventory of the
 * given skus, reports each owned purchase, then tells Unity that setup is complete.
 */
class SetupTask implements Runnable, BillingListener {
	final SmartIapAgent agent;
	private final String developerPayload;
	private final String[] inApps;
	private final String[] subs;
	private final String[] allIaps;

	SetupTask(SmartIapAgent agent, String developerPayload, String[] inApps, String[] subs, String[] allIaps) {
		this.agent = agent;
		this.developerPayload = developerPayload;
		this.inApps = inApps;
		this.subs = subs;
		this.allIaps = allIaps;
	}

	@Override
	public void run() {
		agent.helper = new BillingHelper(agent.activity, agent.publicKey);
		agent.helper.developerPayload = developerPayload;
		agent.helper.startSetup(this);
	}

	private static List<String> list(String[] skus) {
		return skus == null ? new ArrayList<String>() : Arrays.asList(skus);
	}

	@Override
	public void onResponse(BillingResult result, String sku, Purchase purchase) {
		agent.setBillingSupported(result.isSuccess(), result.getResponse());
		int subsResponse = agent.helper.isBillingSupported(BillingHelper.ITEM_TYPE_SUBS);
		agent.setSubscriptionsSupported(subsResponse == BillingResult.OK, subsResponse);
		if (!result.isSuccess()) {
			return;
		}
		// allIaps holds every sku: those not listed as subscriptions are in-app products.
		List<String> products = new ArrayList<String>(list(inApps));
		for (String s : list(allIaps)) {
			if (!products.contains(s) && !list(subs).contains(s)) {
				products.add(s);
			}
		}
		Inventory inv = new Inventory();
		try {
			agent.helper.queryInventory(inv, products, list(subs));
		} catch (Exception e) {
			e.printStackTrace();
			agent.sendStatus("Failed to query inventory.");
			return;
		}
		agent.inventory = inv;
		for (Purchase owned : inv.getAllPurchases()) {
			agent.sendOwnedItem(owned.getSku(), owned.getOriginalJson());
		}
		agent.notifyListener();
	}
}
