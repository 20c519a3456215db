// Stand-in for the Amazon purchasing SDK (stubs/): the store answers through the registered observer on
// the main thread, from a catalogue (items, the signed-in user, that user's receipts) that the example
// or a test fills. Unknown skus come back unavailable or INVALID_SKU. A purchase answers FAILED (unpaid)
// unless a test's own call marks the sku paid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
	/** How many receipts one page of purchase updates holds. */
	private static final int PAGE_SIZE = 10;

	private static BasePurchasingObserver observer = null;
	private static final Map<String, Item> items = new HashMap<String, Item>();
	private static final List<Receipt> receipts = new ArrayList<Receipt>();
	private static final Set<String> paid = new HashSet<String>();
	private static String userId = null;
	private static boolean itemDataFailing = false;
	private static int requests = 0;

	/** Empties the catalogue and forgets the observer. */
	public static void clear() {
		observer = null;
		items.clear();
		receipts.clear();
		paid.clear();
		userId = null;
		itemDataFailing = false;
	}

	public static void addItem(Item item) {
		items.put(item.getSku(), item);
	}

	/** The user signed in to the store; null for none. */
	public static void setUser(String user) {
		userId = user;
	}

	/** A receipt the user already holds. */
	public static void addReceipt(Receipt receipt) {
		receipts.add(receipt);
	}

	/** A test's own call: the next purchase of sku is paid. */
	public static void markPaid(String sku) {
		paid.add(sku);
	}

	/** While true, item data requests fail. */
	public static void setItemDataFailing(boolean failing) {
		itemDataFailing = failing;
	}

	private static String answer(String requestId, Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
		return requestId;
	}

	private static String nextRequestId() {
		return "request-" + (++requests);
	}

	public static void registerObserver(final BasePurchasingObserver o) {
		observer = o;
		answer(nextRequestId(), () -> o.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		final GetUserIdResponse.GetUserIdRequestStatus status = userId == null
				? GetUserIdResponse.GetUserIdRequestStatus.FAILED : GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL;
		final String user = userId;
		return answer(requestId, () -> observer.onGetUserIdResponse(new GetUserIdResponse(requestId, status, user)));
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> found = new HashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (items.containsKey(sku)) {
				found.put(sku, items.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		ItemDataResponse.ItemDataRequestStatus status = itemDataFailing ? ItemDataResponse.ItemDataRequestStatus.FAILED
				: unavailable.size() > 0 ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
		final ItemDataResponse response = new ItemDataResponse(status, found, unavailable);
		return answer(nextRequestId(), () -> observer.onItemDataResponse(response));
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		Item item = items.get(sku);
		Receipt receipt = null;
		PurchaseResponse.PurchaseRequestStatus status;
		if (item == null) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (item.getItemType() != Item.ItemType.CONSUMABLE && owns(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (!paid.remove(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, item.getItemType(), "token-" + requestId, item.getItemType() == Item.ItemType.SUBSCRIPTION
					? new SubscriptionPeriod(new Date(), null) : null);
			receipts.add(receipt);
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, userId, status, receipt);
		return answer(requestId, () -> observer.onPurchaseResponse(response));
	}

	private static boolean owns(String sku) {
		for (Receipt r : receipts) {
			if (r.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		int end = Math.min(offset.index + PAGE_SIZE, receipts.size());
		Set<Receipt> page = new LinkedHashSet<Receipt>(receipts.subList(Math.min(offset.index, end), end));
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(userId,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, page, new Offset(end), end < receipts.size());
		return answer(nextRequestId(), () -> observer.onPurchaseUpdatesResponse(response));
	}
}
