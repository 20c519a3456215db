// Stand-in for Google Play's billing service (stubs/): it answers in memory from a catalogue that the
// example or a test fills. It answers unpaid: a buy ends cancelled unless a test's own call marks the
// sku paid, with the private key the purchase is then signed with.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingService extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final String BUY_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int DEVELOPER_ERROR = 5;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new HashMap<String, JSONObject>();
	private final Map<String, String[]> owned = new HashMap<String, String[]>();
	private final Map<String, PrivateKey> paid = new HashMap<String, PrivateKey>();
	private int orders = 0;

	public BillingService(Context context) {
		this.context = context;
	}

	/** Puts a product in the catalogue; type is "inapp" or "subs". */
	public void addProduct(String sku, String type, String price, String title, String description) {
		try {
			catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
					.put("title", title).put("description", description));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A test's own call: the next buy of sku is paid, and its purchase is signed with key. */
	public void markPaid(String sku, PrivateKey key) {
		paid.put(sku, key);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : DEVELOPER_ERROR;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = catalogue.get(sku);
			if (product != null && type.equals(product.optString("type"))) {
				details.add(product.toString());
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		JSONObject product = catalogue.get(sku);
		if (product == null || !type.equals(product.optString("type"))) {
			return response(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		Intent screen = new Intent(BUY_SCREEN_ACTION).setPackage(PACKAGE);
		// The outcome is fixed when the buy intent is made: a paid purchase is signed and counted
		// as owned here, before any screen shows, unlike Google Play, where what the user does on
		// its purchase screen decides it.
		PrivateKey key = paid.remove(sku);
		if (key == null) {
			screen.putExtra("RESPONSE_CODE", USER_CANCELED);
		} else {
			try {
				orders++;
				String json = new JSONObject().put("orderId", "GPA." + orders).put("packageName", packageName)
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", packageName + "." + sku + "." + orders)
						.toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(key);
				signer.update(json.getBytes());
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				owned.put(sku, new String[] { type, json, signature });
				screen.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
						.putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch (JSONException | GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The continuation token is ignored and every owned item of the type comes back in one
		// bundle, without the INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN entries that
		// Google Play returns.
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (purchase.getValue()[0].equals(type)) {
				data.add(purchase.getValue()[1]);
				signatures.add(purchase.getValue()[2]);
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (purchaseToken.equals(token(purchase.getValue()[1]))) {
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static String token(String json) {
		try {
			return new JSONObject(json).getString("purchaseToken");
		} catch (JSONException e) {
			return null;
		}
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
