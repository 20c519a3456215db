/*
 * Wraps Google Play's billing service, API version 3, for the plug-in's tasks. startSetup binds
 * and, once connected, reports in-app support to a listener. The service field is set only in
 * onServiceConnected, so the query, buy and consume calls expect setup to have connected first.
 * queryInventory fills an Inventory with product details and owned purchases whose signatures
 * verify. launchPurchaseFlow keeps the listener, sku and tag until handleActivityResult takes them
 * back, once, when the buy screen returns. consume reports each result to its listener, and
 * dispose unbinds and clears the state.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service (API 3): binds to it, asks what it supports, loads the
 * inventory, runs the buy flow and consumes. Purchases are verified with the app's public key.
 */
class BillingHelper {
	/**
	 * Type strings sent to the service to tell products from subscriptions.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Request code of the buy screen: handleActivityResult accepts only results with this code,
	 * and any other result falls through to the activity's own handling.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * Sent as the first argument of every service call.
	 */
	private static final int API_VERSION = 3;

	/**
	 * The application context, so the binding does not depend on the activity passed in.
	 */
	private final Context context;
	private final String publicKey;
	/**
	 * Null until onServiceConnected and again after a disconnect or dispose; only
	 * isBillingSupported checks it before use.
	 */
	private IInAppBillingService service = null;
	private ServiceConnection connection = null;
	/**
	 * Pending buy flow, set when the buy screen starts and cleared when its result arrives; only
	 * one flow is tracked, so a second launch replaces the first.
	 */
	private BillingListener purchaseListener = null;
	private String purchaseSku = null;
	private int purchaseTag = 0;
	/** The payload given at initialize, reported as the user of a purchase. */
	String developerPayload = null;
	String serverUrl = null;

	BillingHelper(Context context, String publicKey) {
		// Binding and service calls use the application context, not the caller's activity.
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	/**
	 * Binds to the billing service, then tells the listener whether in-app billing is supported.
	 */
	void startSetup(final BillingListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = isBillingSupported(ITEM_TYPE_INAPP);
				// Setup reports in-app support only: code OK (0) means supported, and the listener
				// gets a null sku and purchase.
				listener.onResponse(new BillingResult(response, "Billing setup: " + response), null, null);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After this, isBillingSupported answers BILLING_UNAVAILABLE until a new
				// connection.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the bind intent explicit, which newer Android versions require
		// to bind a service.
		intent.setPackage("com.android.vending");
		// When bindService returns false, onServiceConnected never runs, so the listener is told
		// here instead.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onResponse(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing service unavailable."), null, null);
		}
	}

	int isBillingSupported(String type) {
		// A missing service and a RemoteException both become BILLING_UNAVAILABLE (3); otherwise
		// the service's own code is returned.
		if (service == null) {
			return BillingResult.BILLING_UNAVAILABLE;
		}
		try {
			return service.isBillingSupported(API_VERSION, context.getPackageName(), type);
		} catch (RemoteException e) {
			return BillingResult.BILLING_UNAVAILABLE;
		}
	}

	boolean verify(Purchase purchase) {
		return SignatureVerifier.verifyPurchase(purchase.getSku(), publicKey, purchase.getOriginalJson(),
				purchase.getSignature());
	}

	/**
	 * Loads the details of the given skus and every owned purchase whose signature verifies into inv.
	 */
	void queryInventory(Inventory inv, List<String> inApps, List<String> subs) throws RemoteException, JSONException {
		// Details come before owned purchases, for both types; an exception from any step stops
		// the rest and leaves inv partly filled.
		querySkuDetails(inv, ITEM_TYPE_INAPP, inApps);
		querySkuDetails(inv, ITEM_TYPE_SUBS, subs);
		queryPurchases(inv, ITEM_TYPE_INAPP);
		queryPurchases(inv, ITEM_TYPE_SUBS);
	}

	private void querySkuDetails(Inventory inv, String type, List<String> skus) throws RemoteException, JSONException {
		// An empty list sends no request for that type.
		if (skus.isEmpty()) {
			return;
		}
		Bundle query = new Bundle();
		// putStringArrayList takes an ArrayList, so the list is copied into one.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), type, query);
		// Any other response code leaves inv without details of this type, and nothing is
		// reported.
		if (details.getInt("RESPONSE_CODE") == BillingResult.OK) {
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				// Records are keyed by productId, so a repeated sku replaces the earlier record.
				inv.addProductRecord(new ProductRecord(json));
			}
		}
	}

	private void queryPurchases(Inventory inv, String type) throws RemoteException, JSONException {
		// The null continuation token asks for owned purchases from the start; no further pages
		// are requested here.
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
		if (owned.getInt("RESPONSE_CODE") != BillingResult.OK) {
			return;
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The data and signature lists run in parallel: entry i of one belongs to entry i of the
		// other.
		for (int i = 0; i < data.size(); i++) {
			Purchase purchase = new Purchase(data.get(i), signatures.get(i));
			// A purchase whose signature fails is left out of the inventory without any report.
			if (verify(purchase)) {
				inv.addPurchase(purchase);
			}
		}
	}

	/**
	 * Starts the buy screen for result from the activity; its result comes back through
	 * handleActivityResult. tag goes with the purchase to tell which call bought it.
	 */
	void launchPurchaseFlow(Activity activity, String sku, String type, int tag, BillingListener listener, String payload) {
		try {
			// The payload is stored with the purchase and comes back in its JSON as
			// developerPayload.
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, payload);
			int response = buy.getInt("RESPONSE_CODE");
			// On refusal the listener gets the code with the sku and a null purchase, and the
			// pending state stays untouched.
			if (response != BillingResult.OK) {
				listener.onResponse(new BillingResult(response, "Unable to buy item, response " + response), sku, null);
				return;
			}
			// Stored before the screen starts so that handleActivityResult can find the listener,
			// sku and tag.
			purchaseListener = listener;
			purchaseSku = sku;
			purchaseTag = tag;
			// A missing BUY_INTENT gives null here, and the resulting NullPointerException is
			// caught below as a RuntimeException.
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException | RuntimeException e) {
			// Cleared so that a later result with RC_REQUEST is not taken as this failed flow's.
			purchaseListener = null;
			listener.onResponse(new BillingResult(BillingResult.ERROR, "Failed to start the purchase."), sku, null);
		}
	}

	/**
	 * Returns false for a result that is not the buy flow's.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also false when no flow is pending, which leaves the result to the activity.
		if (requestCode != RC_REQUEST || purchaseListener == null) {
			return false;
		}
		BillingListener listener = purchaseListener;
		// Cleared before calling the listener, so each flow is answered once.
		purchaseListener = null;
		// Missing data counts as ERROR (6); a missing code extra counts as OK.
		int response = data == null ? BillingResult.ERROR : data.getIntExtra("RESPONSE_CODE", BillingResult.OK);
		// RESULT_CANCELED wins over any code, so the cancel is reported with USER_CANCELED.
		if (resultCode == Activity.RESULT_CANCELED || response == BillingResult.USER_CANCELED) {
			listener.onResponse(new BillingResult(BillingResult.USER_CANCELED, "User canceled."), purchaseSku, null);
		} else if (resultCode != Activity.RESULT_OK || response != BillingResult.OK) {
			listener.onResponse(new BillingResult(response, "Problem purchasing item, response " + response), purchaseSku, null);
		} else {
			try {
				// The signature is not checked here; the listener gets the parsed purchase, and
				// missing or bad data becomes ERROR below.
				Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				// Carries the tag given to launchPurchaseFlow; purchases loaded from the inventory
				// keep 0.
				purchase.tag = purchaseTag;
				listener.onResponse(new BillingResult(BillingResult.OK, "Success"), purchaseSku, purchase);
			} catch (JSONException | NullPointerException e) {
				listener.onResponse(new BillingResult(BillingResult.ERROR, "Failed to parse purchase data."), purchaseSku, null);
			}
		}
		return true;
	}

	/**
	 * Consumes the purchase and tells the listener. A null purchase is not owned.
	 */
	void consume(Purchase purchase, String sku, BillingListener listener) {
		// A null purchase reports ITEM_NOT_OWNED (8) without calling the service.
		int response = BillingResult.ITEM_NOT_OWNED;
		if (purchase != null) {
			try {
				response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			} catch (RemoteException e) {
				response = BillingResult.ERROR;
			}
		}
		// The listener is called exactly once, with the caller's sku even when the purchase is
		// null.
		listener.onResponse(new BillingResult(response, response == BillingResult.OK ? "Consumed."
				: "Error consuming, response " + response), sku, purchase);
	}

	void dispose() {
		if (connection != null) {
			context.unbindService(connection);
		}
		// After dispose, startSetup is needed before any other service call.
		service = null;
		connection = null;
		purchaseListener = null;
	}

	/**
	 * POSTs the two values to url. Returns the body of the answer, or null when the server can't be
	 * reached.
	 */
	static String requestServer(BillingHelper helper, String url, String data, String signature) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			OutputStream os = c.getOutputStream();
			// Form-encoded body: String.valueOf turns null into the text "null", and URLEncoder
			// writes a space as "+", so "a b" is sent as "a+b".
			os.write(("data=" + URLEncoder.encode(String.valueOf(data), "utf-8") + "&signature="
					+ URLEncoder.encode(String.valueOf(signature), "utf-8")).getBytes());
			os.close();
			// With a status of 400 or more, the error body is read, so it is returned like a
			// normal answer.
			InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			StringBuilder body = new StringBuilder();
			// When there is no error stream, an empty string is returned.
			if (is != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = rd.readLine()) != null) {
					// Lines are joined without their line breaks.
					body.append(line);
				}
				rd.close();
			}
			return body.toString();
		} catch (Exception e) {
			// Any failure is logged and gives null, so callers cannot tell why it failed.
			e.printStackTrace();
			return null;
		} finally {
			// Disconnects in every case, after success or failure.
			if (c != null) {
				c.disconnect();
			}
		}
	}
}
