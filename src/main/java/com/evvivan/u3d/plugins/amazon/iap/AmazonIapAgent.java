/*
 * Connects the Amazon in-app purchasing library to a Unity script. Unity calls the public methods.
 * The library's responses come back through the task classes, which call the package-private on...
 * methods. Results leave as UnitySendMessage calls or as SEPARATOR-joined strings. One lazily
 * built instance holds the pending purchase requests, loaded items, restored entitlements and
 * subscription periods that the callbacks fill and the getters read. initialize must run first to
 * register the observer and store the SKU batches, and no item data is requested until
 * onRestoreStarted has set restoreRequested.
 */
package com.evvivan.u3d.plugins.amazon.iap;

import android.app.Activity;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evvivan.u3d.plugins.nativetools.gcm.ManifestChecker;
import com.evvivan.u3d.plugins.smartiap.SmartIapManager;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AmazonIapAgent {
	/**
	 * Each MSG_ value is passed to UnitySendMessage as the method name, so it must match a method
	 * on the Unity object named by UNITY_OBJECT_NAME.
	 */
	private static final String MSG_RECEIPT_VERIFY = "a";
	private static final String MSG_RESERVED_B = "b";

	private static final String MSG_ITEMS_LOADED = "c";
	private static final String MSG_ITEM_UNAVAILABLE = "d";
	private static final String MSG_ENTITLEMENT_RESTORED = "e";
	private static final String MSG_PURCHASE_SUCCESS = "f";
	private static final String MSG_PURCHASE_CANCELLED = "g";
	private static final String MSG_RESTORE_DONE = "h";
	private static final String MSG_ALREADY_ENTITLED = "i";
	private static final String MSG_SUBSCRIPTION_DONE = "j";

	private static final String MSG_RESERVED_K = "k";
	private static final String MSG_RESERVED_L = "l";
	private static final String MSG_USER_ID = "m";
	private static final String MSG_ERROR = "n";
	
	private static final String UNITY_OBJECT_NAME = "SmartIAPAgent";
	
	/**
	 * Field separator for every string sent to Unity or returned by the getters; getDelimiter
	 * hands it out so callers split on the same token.
	 */
	private static final String SEPARATOR = "|||";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	
	private void sendMessage(String methodName, String message){
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, methodName, message);
	}
	
	private static AmazonIapAgent instance = null;
	/**
	 * Creates the single agent on the first call; the constructor reads
	 * UnityPlayer.currentActivity at that moment and keeps it for later package-name lookups.
	 */
	public static AmazonIapAgent getInstance() {
		if (instance == null) {
			instance = new AmazonIapAgent();
		}

		return instance;
	}
	
	private Activity activity = null;
	
	/**
	 * Maps the request id from initiatePurchaseRequest to the SKU bought, so cancel and
	 * already-entitled results, which give only the id, can still name the SKU; each purchase
	 * result handler removes the entry.
	 */
	private HashMap<String, String> requestToSku = null;
	/**
	 * Latest Item per SKU, written and read only inside the synchronized methods
	 * onItemDataReceived and getItemInfo.
	 */
	private HashMap<String, Item> itemsBySku = null;
	/**
	 * SKUs already reported as restored, so each entitlement reaches Unity at most once for this
	 * instance's lifetime.
	 */
	private HashSet<String> grantedSkus = null;
	private HashMap<String, ArrayList<SubscriptionPeriod>> periodsBySku = null;
	private ArrayList<String[]> skuBatches = null;

	/**
	 * Set by onRestoreStarted; both item data request methods do nothing until it is true.
	 */
	private boolean restoreRequested = false;
	/**
	 * Makes MSG_ITEMS_LOADED go out only for the first non-empty item data response.
	 */
	private boolean itemsReported = false;
	
	private boolean iapAvailable = true;
	
	private AmazonIapAgent() {
		activity = UnityPlayer.currentActivity;
		
		requestToSku = new HashMap<String, String>();
		itemsBySku = new HashMap<String, Item>();
		grantedSkus = new HashSet<String>();
		periodsBySku = new HashMap<String, ArrayList<SubscriptionPeriod>>();
		skuBatches = new ArrayList<String[]>();
		
		// If the Amazon response receiver class is missing, IAP is marked unavailable, and most
		// public methods then return empty results or report failure instead of calling the
		// library.
		boolean amazonIapAvailable = ManifestChecker.checkClassExists("com.amazon.inapp.purchasing.ResponseReceiver",
  				true, "IAP won't work");
		if (!amazonIapAvailable) {
			iapAvailable = false;
		}
	}
	
	public ArrayList<String[]> getSkuBatches(){
		return skuBatches;
	}

	/**
	 * Sends the SKU followed by SEPARATOR, e.g. "gems|||"; the request entry is removed even when
	 * no SKU was mapped to it.
	 */
	void onPurchaseCancelled(String requestID) {
		if (requestID != null) {
			String sku = requestToSku.get(requestID);
			if (sku != null) {
				StringBuilder message = new StringBuilder();
				message.append(sku);
				message.append(SEPARATOR);
				sendMessage(MSG_PURCHASE_CANCELLED, message.toString());
			}
			requestToSku.remove(requestID);
		}
	}

	/**
	 * Takes the SKU from the receipt rather than from requestToSku; a failure to read the package
	 * name is printed and replaced by an empty string.
	 */
	void onPurchaseSucceeded(String requestID, Receipt purchasedReceipt) {
		if (requestID != null && purchasedReceipt != null) {
			String sku = purchasedReceipt.getSku();
			if (sku != null) {
				String packageName = null;
				try {
					packageName = activity.getPackageName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (packageName == null) {
					packageName = "";
				}
				
				// Seven fields, each followed by SEPARATOR: sku, 0, request id, purchase token, 0,
				// package name, empty, giving e.g. "gems|||0|||r1|||t1|||0|||pkg||||||".
				StringBuilder message = new StringBuilder();
				message.append(sku);
				message.append(SEPARATOR);
				message.append(String.valueOf(0));
				message.append(SEPARATOR);
				message.append(requestID);
				message.append(SEPARATOR);
				message.append(String.valueOf(purchasedReceipt.getPurchaseToken()));
				message.append(SEPARATOR);
				message.append(String.valueOf(0));
				message.append(SEPARATOR);
				message.append(packageName);
				message.append(SEPARATOR);
				message.append("");
				message.append(SEPARATOR);
				sendMessage(MSG_PURCHASE_SUCCESS, message.toString());
			}
			requestToSku.remove(requestID);
		}
	}

	/**
	 * Appends a period to the SKU's list unless an equal one is already there; a null SKU or
	 * period is ignored.
	 */
	void addSubscriptionPeriod(String sku, SubscriptionPeriod period) {
		if (sku == null || period == null) {
			return;
		}

		if (periodsBySku.containsKey(sku)) {
			ArrayList<SubscriptionPeriod> periods = periodsBySku.get(sku);
			boolean foundMatch = false;
			for (int periodIndex = 0; periodIndex < periods.size(); ++periodIndex) {
				SubscriptionPeriod p = periods.get(periodIndex);
				if (p != null) {
					Date pStartDate = p.getStartDate();
					Date pEndDate = p.getEndDate();
					Date periodStartDate = period.getStartDate();
					Date periodEndDate = period.getEndDate();
					// Periods match when both starts are non-null and equal and the ends are
					// either equal or both null, so a period with a null start is always added.
					if (pStartDate != null
							&& periodStartDate != null
							&& (pStartDate.compareTo(periodStartDate) == 0)) {
						if (pEndDate != null && periodEndDate != null) {
							if (pEndDate.compareTo(periodEndDate) == 0) {
								foundMatch = true;
								break;
							}
						} else if (pEndDate == null && periodEndDate == null) {
							foundMatch = true;
							break;
						}
					}
				}
			}

			if (!foundMatch) {
				periods.add(period);
			}
		} else {
			ArrayList<SubscriptionPeriod> periods = new ArrayList<SubscriptionPeriod>();
			periods.add(period);
			periodsBySku.put(sku, periods);
		}
	}

	/**
	 * Merges the received items into itemsBySu, keyed by each item's own SKU rather than the map
	 * key, and replaces older entries; a null or empty map sends nothing.
	 */
	synchronized void onItemDataReceived(Map<String, Item> itemData) {
		if (itemData != null && itemData.size() > 0) {
			for (String sku : itemData.keySet()) {
				Item item = itemData.get(sku);
				if (item != null) {
					if (itemsBySku.containsKey(item.getSku())) {
						itemsBySku.remove(item.getSku());
					}
					itemsBySku.put(item.getSku(), item);
				}
			}
			if (!itemsReported) {
				sendMessage(MSG_ITEMS_LOADED, "");
				itemsReported = true;
			}			
		}
	}
	
	/**
	 * Marks restore as requested, then reports to SmartIapManager on both the billing and
	 * subscription calls with code 3, success true, and "1" or "0" for restoreResult.
	 */
	void onRestoreStarted(boolean restoreResult) {
		restoreRequested = true;
		
		SmartIapManager.getInstance().onBillingSupported(3,
				true, String.valueOf(restoreResult ? 1 : 0));
		SmartIapManager.getInstance().onSubscriptionsSupported(3,
				true, String.valueOf(restoreResult ? 1 : 0));
	}
	
	void sendRestoreStatus(boolean restoreResult, int status) {
		SmartIapManager.getInstance().onBillingSupported(3,
				restoreResult, String.valueOf(status));
	}
	
	void sendSubscriptionStatus(boolean restoreResult, int status) {
		SmartIapManager.getInstance().onSubscriptionsSupported(3,
				restoreResult, String.valueOf(status));
	}
	
	/**
	 * Without IAP it reports failure with status -9999 on both calls; otherwise it registers a new
	 * observer built with objectName and rebuilds skuBatches.
	 */
	public void initialize(String[] inSkus, String objectName) {

		if (!iapAvailable) {
			sendRestoreStatus(false, -9999);
			sendSubscriptionStatus(false, -9999);
		} else {
			final PurchasingObserver purchasingObserver = new PurchasingObserver(
					UnityPlayer.currentActivity, objectName);
			PurchasingManager.registerObserver(purchasingObserver);
			
			if (inSkus != null) {
				// Old batches are dropped only when the new list is non-empty, so passing an empty
				// array keeps the previous SKUs.
				if ( skuBatches.size() > 0 && inSkus.length > 0) {
					skuBatches.clear();
				}
				
				// split the SKUs into batches of at most 100
				for (int offset = 0; offset < inSkus.length; offset += 100) {
					// With 250 SKUs, offsets 0 and 100 take 100 each and offset 200 takes 250 -
					// 200 = 50; with exactly 100, 100 > 99, so the single batch takes all 100.
					int baseCount = (offset + 100 > inSkus.length - 1) ?
							(inSkus.length - offset) : 100;
					String[] skuSet = new String[baseCount];
					System.arraycopy(inSkus, offset, skuSet, 0, baseCount);
					skuBatches.add(skuSet);
				}
			}
		}
	}

	/**
	 * Sends one item data request per stored batch.
	 */
	void requestItemData() {
		if ( skuBatches.size() > 0 && restoreRequested) {
			for (int index = 0; index < skuBatches.size(); ++index) {
				String[] skuArray = skuBatches.get(index);
				final Set<String> skuSet = new HashSet<String>();
				for (int i = 0; i < skuArray.length; ++i) {
					skuSet.add(skuArray[i]);
				}
				
				PurchasingManager.initiateItemDataRequest(skuSet);
			}
		}
	}
	
	/**
	 * Records the returned request id so later results can be tied back to this SKU.
	 */
	public void purchase(String inSku) {
		if (!iapAvailable || inSku == null) {
			return;
		}
		
		String requestID = PurchasingManager.initiatePurchaseRequest(inSku);
		requestToSku.put(requestID, inSku);
	}


	void onItemDataFailed(Map<String, Item> itemData) {
		if (itemData != null && itemData.size() > 0) {
			Iterator<String> iterator = itemData.keySet().iterator();
			while(iterator.hasNext()) {
				String sku = iterator.next();
				Item item = itemData.get(sku);
				if (item != null) {
					sendMessage(MSG_ITEM_UNAVAILABLE, item.getSku());
				}
			}			
		}
	}

	void onItemsUnavailable(Set<String> skus) {
		if (skus != null) {
			for (String sku : skus) {
				sendMessage(MSG_ITEM_UNAVAILABLE, sku);
			}
		}
	}

	public void requestUserId(){
		if (!iapAvailable) {
			return;
		}
		PurchasingManager.initiateGetUserIdRequest();
	}

	void onPurchaseAlreadyEntitled(String requestID) {
		if (requestID != null) {
			String sku = requestToSku.get(requestID);
			if (sku != null) {
				sendMessage(MSG_ALREADY_ENTITLED, sku);
			}
			requestToSku.remove(requestID);
		}
	}

	void onEntitlementRestored(String sku) {
		if (sku != null && !grantedSkus.contains(sku)) {
			sendMessage(MSG_ENTITLEMENT_RESTORED, sku);
			grantedSkus.add(sku);
		}
	}
	
	void onUserIdReceived(String userId){
		sendMessage(MSG_USER_ID, userId != null ? userId:"");
	}
	
	/**
	 * Uses the same split into chunks of at most 100 as initialize, but sends each chunk at once
	 * without storing it in skuBatches.
	 */
	public void requestItemDataFor(String[] productIDs) {
		if (iapAvailable && productIDs != null
				&& restoreRequested) {
			for (int offset = 0; offset < productIDs.length; offset += 100) {
				int baseCount = (offset + 100 > productIDs.length - 1) ?
						(productIDs.length - offset) : 100;
				String[] skuSet = new String[baseCount];
				System.arraycopy(productIDs, offset, skuSet, 0, baseCount);
				final Set<String> skuSetToRequest = new HashSet<String>();
				for (int i = 0; i < skuSet.length; ++i) {
					skuSetToRequest.add(skuSet[i]);
				}
				
				PurchasingManager.initiateItemDataRequest(skuSetToRequest);
			}
		}
	}
	
	/**
	 * Returns title, description, price and item type name joined by SEPARATOR, e.g. "Gems|||100
	 * gems|||$0.99|||CONSUMABLE"; an unknown SKU or missing IAP gives an empty string.
	 */
	public synchronized String getItemInfo(String inSku) {
		String itemInfo = null;
		if (iapAvailable && inSku != null) {
			Item item = itemsBySku.get(inSku);
			if (item != null) {
				StringBuilder itemInfoBuilder = new StringBuilder("");
				itemInfoBuilder.append(item.getTitle());
				itemInfoBuilder.append(SEPARATOR);
				itemInfoBuilder.append(item.getDescription());
				itemInfoBuilder.append(SEPARATOR);
				itemInfoBuilder.append(item.getPrice());
				itemInfoBuilder.append(SEPARATOR);
				itemInfoBuilder.append(item.getItemType().name());
				itemInfo = itemInfoBuilder.toString();
			} else {
				itemInfo = "";
			}
			
		} else {
			itemInfo = "";
		}
		return itemInfo;
	}

	/**
	 * Formats each stored period as start SEPARATOR end in DATE_FORMAT, with empty text for a null
	 * date, and joins the pairs with SEPARATOR, so two periods give "s1|||e1|||s2|||e2".
	 */
	public String getSubscriptionPeriods(String inSku) {
		String periodString = "";
		if (iapAvailable && inSku != null
				&& periodsBySku.containsKey(inSku)) {
			ArrayList<SubscriptionPeriod> periods = periodsBySku.get(inSku);
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);				
			for (int periodIndex = 0; periodIndex < periods.size(); ++periodIndex) {
				SubscriptionPeriod p = periods.get(periodIndex);
				if (p != null) {
					Date start = p.getStartDate();
					Date end = p.getEndDate();
					String startDateStr = "";
					String endDateStr = "";
					if (start != null) {
						startDateStr = sdf.format(start);
					}
					if (end != null) {
						endDateStr = sdf.format(end);
					}
					periodString = periodString + startDateStr + SEPARATOR + endDateStr;
					if (periodIndex < periods.size() - 1) {
						periodString += SEPARATOR;
					}
				}
			}
		} else {
			periodString = "";
		}
		return periodString;
	}
	void onError(String errorMsg){
		sendMessage(MSG_ERROR, errorMsg);
	}
	public String getDelimiter(){
		return SEPARATOR;
	}
}
