/*
 * Handles one item data response on a background thread and routes it to the agent. Received items
 * are merged for later lookup, and the items of a failed response are reported as unavailable.
 */
package com.evvivan.u3d.plugins.amazon.iap;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;

import java.util.Map;

class ItemDataTask extends AsyncTask<ItemDataResponse, Void, Void> {
	final PurchasingObserver owner;

	ItemDataTask(final PurchasingObserver po) {
		owner = po;
	}

	protected Void processResponse(ItemDataResponse... response) {
		// Only the first response passed to the task is read.
		ItemDataResponse itemDataResponse = response[0];
		Map<String, Item> itemData = itemDataResponse.getItemData();
		ItemDataRequestStatus status = itemDataResponse
				.getItemDataRequestStatus();
		switch (status) {
		// The unavailable skus are reported, then the items that came are kept as on SUCCESSFUL.
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			AmazonIapAgent.getInstance().onItemsUnavailable(itemDataResponse.getUnavailableSkus());
		case SUCCESSFUL:
			// Runs off the main thread, which is why the agent's merge method is synchronized.
			AmazonIapAgent.getInstance().onItemDataReceived(itemData);
			break;
		case FAILED:
			AmazonIapAgent.getInstance().onItemDataFailed(itemData);
			break;
		}
		return null;
	}

	@Override
	protected Void doInBackground(ItemDataResponse... params) {
		return processResponse(params);
	}

}
