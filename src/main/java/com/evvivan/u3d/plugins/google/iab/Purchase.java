package com.evvivan.u3d.plugins.google.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service gives it: its JSON, the signature of that JSON, and the tag of the
 * call that bought it (0 for a purchase found in the inventory).
 */
class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String orderId;
	private final String token;
	private final String payload;
	private final int purchaseState;
	private final long purchaseTime;
	int tag;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.originalJson = json;
		this.signature = signature;
		this.sku = o.optString("productId");
		this.orderId = o.optString("orderId");
		this.token = o.optString("purchaseToken");
		this.payload = o.optString("developerPayload");
		this.purchaseState = o.optInt("purchaseState");
		this.purchaseTime = o.optLong("purchaseTime");
	}

	String getOriginalJson() {
		return originalJson;
	}

	String getSignature() {
		return signature;
	}

	String getSku() {
		return sku;
	}

	String getOrderId() {
		return orderId;
	}

	String getToken() {
		return token;
	}

	String getPayload() {
		return payload;
	}

	int getPurchaseState() {
		return purchaseState;
	}

	long getPurchaseTime() {
		return purchaseTime;
	}
}
