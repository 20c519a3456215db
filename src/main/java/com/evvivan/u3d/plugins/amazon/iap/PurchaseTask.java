/*
 * Processes one purchase response in the background. If the response belongs to a user other than
 * the observer's current one, it stores the new user id and requests purchase updates for that
 * user before the status is handled. SUCCESSFUL and ALREADY_ENTITLED return true. INVALID_SKU and
 * FAILED are both reported to the agent as cancellations and return false.
 */
package com.evvivan.u3d.plugins.amazon.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

class PurchaseTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

	final PurchasingObserver owner;

	PurchaseTask(PurchasingObserver po) {
		owner = po;
	}

	protected Boolean processPurchaseResponse(PurchaseResponse... response) {
		boolean callServerCalled = false;
		PurchaseResponse purchaseResponse = response[0];
		String requestId = null;
		final String requestUserId = purchaseResponse.getUserId();
		final String currentUserId = owner.userId;
		// A change of user starts a purchase-updates pass for the new user, so that user's
		// entitlements and subscriptions are loaded too.
		if (!requestUserId.equals(currentUserId)) {
			owner.userId = requestUserId;
			initiateGetPurchaseUpdates(owner.userId);
		}

		requestId = purchaseResponse.getRequestId();
		PurchaseRequestStatus requestStatus = purchaseResponse
				.getPurchaseRequestStatus();
		switch (requestStatus) {
		case SUCCESSFUL:
			final Receipt receipt = purchaseResponse.getReceipt();
			AmazonIapAgent.getInstance().onPurchaseSucceeded(requestId, receipt);
			callServerCalled = true;
			break;

		case ALREADY_ENTITLED:
			AmazonIapAgent.getInstance().onPurchaseAlreadyEntitled(requestId);
			callServerCalled = true;
			break;

		// An unknown SKU reaches Unity the same way as a cancelled purchase.
		case INVALID_SKU:
			AmazonIapAgent.getInstance().onPurchaseCancelled(requestId);
			break;

		case FAILED:
			AmazonIapAgent.getInstance().onPurchaseCancelled(requestId);
			break;
		}

		return Boolean.valueOf(callServerCalled);
	}

	// Requests purchase updates starting from the offset stored for this user
	private void initiateGetPurchaseUpdates(final String purchaseUserId) {

		// Offsets are read from a preferences file named after the user id, under the key
		// "offset"; with none stored, updates start from Offset.BEGINNING.
		final SharedPreferences sharedPreferences = owner.activity
				.getSharedPreferences(purchaseUserId, Context.MODE_PRIVATE);

		final Offset currentOffset = Offset.fromString(sharedPreferences
				.getString("offset", Offset.BEGINNING.toString()));

		PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
	}

	protected void handleResult(Boolean result) {
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(PurchaseResponse... params) {
		return processPurchaseResponse(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
}
