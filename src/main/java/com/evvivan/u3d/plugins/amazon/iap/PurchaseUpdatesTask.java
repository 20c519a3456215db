/*
 * Handles one purchase updates response in the background, but only for the observer's current
 * user; a response for anyone else is dropped and returns false. On success each receipt is routed
 * by item type to the agent, then passed to the observer's processReceipt. It returns true only
 * for SUCCESSFUL, so a failed response leaves all state untouched.
 */
package com.evvivan.u3d.plugins.amazon.iap;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Task for handling responses to <code>PurchaseUpdatesRequest</code> calls.
 * Processes PurchaseUpdatesResponses on background threads. Initiates iterative
 * calls to the <code>getPurchaseUpdates</code> API if there is remaining data
 * available.
 * 
 */
class PurchaseUpdatesTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
	final PurchasingObserver owner;

	PurchaseUpdatesTask(PurchasingObserver po ) {
		owner = po;
	}
	
	protected Boolean processUpdatesResponse(PurchaseUpdatesResponse... response) {
		final PurchaseUpdatesResponse purchaseUpdatesResponse = response[0];
		
	    boolean callServerCalled = false;
		final String requestUserId = purchaseUpdatesResponse.getUserId();
		final String currentUserId = owner.userId;

		// Compares against the id that a purchase response may just have replaced, so pages still
		// arriving for a previous user are ignored.
		if (!requestUserId.equals(currentUserId)) {
			return Boolean.valueOf(callServerCalled);
		}

		PurchaseUpdatesRequestStatus requestStatus = purchaseUpdatesResponse
				.getPurchaseUpdatesRequestStatus();

		switch (requestStatus) {
		case SUCCESSFUL:
			SubscriptionPeriod latestSubscription = null;
			List<SubscriptionPeriod> conSubscriptions = new LinkedList<SubscriptionPeriod>();
			for (Receipt aReceipt : purchaseUpdatesResponse.getReceipts()) {
				String sku = aReceipt.getSku();
				SubscriptionPeriod p;
				switch (aReceipt.getItemType()) {
				// Entitled receipts go to the agent, which reports each SKU only once.
				case ENTITLED:
					AmazonIapAgent.getInstance().onEntitlementRestored(sku);
					break;

				case SUBSCRIPTION:
					p = aReceipt.getSubscriptionPeriod();
					Date startDate = p.getStartDate();
					// Keeps in conSubscriptions the periods that share the latest start seen so
					// far: starts t1, t2, t2 with t1 before t2 leave the two t2 periods.
					if (latestSubscription == null
							|| startDate.after(latestSubscription
									.getStartDate())) {
						conSubscriptions.clear();
						conSubscriptions.add(p);
						latestSubscription = p;
					} else if (startDate.equals(latestSubscription
							.getStartDate())) {
						conSubscriptions.add(aReceipt.getSubscriptionPeriod());
					}

					// Every subscription period is stored with the agent, not only the latest one.
					AmazonIapAgent.getInstance().addSubscriptionPeriod(sku, p);
					break;
				}
				// Runs for every receipt, whatever its type, after the agent has been updated.
				owner.processReceipt(aReceipt);
			}

			final Offset offset = purchaseUpdatesResponse.getOffset();

			if (purchaseUpdatesResponse.isMore()) {
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}		
      
			callServerCalled = true;
			break;

		case FAILED:
		    break;
		}

		return Boolean.valueOf(callServerCalled);

	}

	protected void handleResult(Boolean result) {
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
		return processUpdatesResponse(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
}
