package com.evvivan.u3d.plugins.amazon.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Receives the purchasing SDK's callbacks and hands each response to its task. callbackName is the
 * object name given to initialize.
 */
class PurchasingObserver extends BasePurchasingObserver {
	final Activity activity;
	final String callbackName;
	/** The user the purchase responses are for; responses for another user are dropped. */
	String userId = null;

	PurchasingObserver(Activity activity, String callbackName) {
		this.activity = activity;
		this.callbackName = callbackName;
	}

	/**
	 * Starts the restore: the stored batches' item data and the user id are requested.
	 */
	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		AmazonIapAgent.getInstance().onRestoreStarted(true);
		AmazonIapAgent.getInstance().requestItemData();
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		new UserIdTask(this).execute(response.getUserIdRequestStatus().name(), response.getUserId());
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		new ItemDataTask(this).execute(response);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		new PurchaseTask(this).execute(response);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		new PurchaseUpdatesTask(this).execute(response);
	}

	/**
	 * Returns the user id of a successful response, or null. The user's purchases are then requested
	 * from the offset kept for that user.
	 */
	String sendUserIdRequest(String callbackName, String status, String requestUserId) {
		if (!GetUserIdRequestStatus.SUCCESSFUL.name().equals(status) || requestUserId == null) {
			return null;
		}
		this.userId = requestUserId;
		SharedPreferences prefs = activity.getSharedPreferences(requestUserId, Context.MODE_PRIVATE);
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(prefs.getString("offset",
				Offset.BEGINNING.toString())));
		return requestUserId;
	}

	/**
	 * A subscription that is still running counts as an entitlement of the user.
	 */
	void processReceipt(Receipt receipt) {
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION && receipt.getSubscriptionPeriod() != null
				&& receipt.getSubscriptionPeriod().getEndDate() == null) {
			AmazonIapAgent.getInstance().onEntitlementRestored(receipt.getSku());
		}
	}
}
