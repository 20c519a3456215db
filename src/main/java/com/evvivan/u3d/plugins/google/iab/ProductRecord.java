/*
 * Parses one DETAILS_LIST entry from getSkuDetails; its type is what PurchaseTask passes to the
 * buy flow.
 */
package com.evvivan.u3d.plugins.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them.
 */
class ProductRecord {
	private final String sku;
	private final String type;
	private final String price;
	private final String title;
	private final String description;

	ProductRecord(String json) throws JSONException {
		// optString gives an empty string for a missing key, so only malformed JSON throws, and
		// that stops the whole inventory query.
		JSONObject o = new JSONObject(json);
		this.sku = o.optString("productId");
		this.type = o.optString("type");
		this.price = o.optString("price");
		this.title = o.optString("title");
		this.description = o.optString("description");
	}

	String getSku() {
		return sku;
	}

	String getType() {
		return type;
	}

	String getPrice() {
		return price;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}
}
