/*
 * Holds product details and owned purchases, each keyed by sku, so a sku has at most one of each
 * and adding it again replaces it.
 */
package com.evvivan.u3d.plugins.google.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The product details and the owned purchases, by sku.
 */
class Inventory {
	private final HashMap<String, ProductRecord> records = new HashMap<String, ProductRecord>();
	/**
	 * Only the purchase methods are synchronized; the record methods are not.
	 */
	private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	ProductRecord getProductRecord(String sku) {
		return records.get(sku);
	}

	synchronized Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	synchronized List<Purchase> getAllPurchases() {
		// Returns a copy, so callers can loop over it while purchases are added or erased.
		return new ArrayList<Purchase>(purchases.values());
	}

	void addProductRecord(ProductRecord record) {
		records.put(record.getSku(), record);
	}

	synchronized void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	synchronized void erasePurchase(String sku) {
		purchases.remove(sku);
	}
}
