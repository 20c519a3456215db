/*
 * Singleton that connects Unity script calls to in-app billing and sends the results back to a
 * Unity object. initialize checks the public key and the BILLING and INTERNET permissions, then
 * posts a SetupTask to the UI thread. Purchase, query and consume requests are wrapped in task
 * objects and posted to the UI thread in the same way. Purchases are handed to worker threads.
 * Replies leave through sendToUnity as single-letter commands whose payloads join fields with
 * "|||". Most entry points return silently until enabled is true and helper is non-null. The info
 * getters also need inventory and billing support.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.evvivan.u3d.plugins.nativetools.gcm.ManifestChecker;
import com.evvivan.u3d.plugins.smartiap.SmartIapManager;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.HashSet;

public class SmartIapAgent {
    /**
     * Name of the Unity GameObject that receives every message sent by sendToUnity.
     */
    private static final String unityObjectName = "SmartIAPAgent";
    /**
     * Each key below is the name of the method on that object that gets the message, so the
     * receiving script must use the same letters.
     */
    private static final String setupCompleteKey = "c";
    private static final String responseKeyA = "a";
    private static final String responseKeyB = "b";
    private static final String responseKeyD = "d";
    private static final String responseKeyE = "e";
    private static final String responseKeyK = "k";
    private static final String responseKeyL = "l";
    private static final String statusKey = "h";
    private static final String purchaseKey = "f";
    private static final String purchaseDataKey = "g";
    private static final String restoreKey = "j";
    private static final String consumeKey = "i";
    private static final String errorKey = "m";
    private static final String restoreErrorKey = "n";
    /**
     * Created lazily by getInstance. No code here resets it.
     */
    static private SmartIapAgent instance = null;
    /**
     * Read when the singleton is built, so it holds the Unity activity current at the first
     * getInstance call.
     */
    Activity activity = UnityPlayer.currentActivity;
    String publicKey = "";
    /**
     * Cleared by initialize when the key or a permission is missing. No code here sets it back, so
     * the guarded entry points then do nothing.
     */
    private boolean enabled = true;
    boolean ready = false;
    /**
     * Written only through setBillingSupported, which also reports the value to SmartIapManager.
     */
    private boolean billingSupported = false;
    boolean subscriptionsSupported = false;
    /**
     * While this is null, the getters return "" and the consume calls do nothing.
     */
    Inventory inventory = null;
    /**
     * While this is null, most public entry points return without doing anything.
     */
    BillingHelper helper = null;
    Handler handler = null;
	ResponseObserver responseObserver = null;
	NotificationObserver notificationObserver = null;
	HashSet<String> ownedItems = null;
	HashSet<String> consumedTokens = null; 
    HashSet<String> pendingItems = null;

	static int logLevel = 5;
    
    /**
     * Private, so callers must go through getInstance. Builds both observers around this agent and
     * starts with empty sets.
     */
    private SmartIapAgent() {
		responseObserver = new ResponseObserver(this); 
		notificationObserver = new NotificationObserver(this);
		ownedItems = new HashSet<String>();
		consumedTokens = new HashSet<String>();
		pendingItems = new HashSet<String>();
    }
    
    // Returns the code in front of the first "|||" of the purchase payload, or "-1".
    String responseCode(Purchase purchase) {
		// Example: a payload of "2|||extra" gives "2". "5|||x", "2x" or a null payload give "-1".
		if (purchase==null)
			return "-1";
		String data = purchase.getPayload();
		if (data == null) return "-1";
		int pos = data.indexOf("|||");
		if (pos>=0) data = data.substring(0,pos);
		if (data.equals("0")) return "0";
		if (data.equals("1")) return "1";
		if (data.equals("2")) return "2";
		if (data.equals("3")) return "3";
		return "-1";
    }
	
	final void notifyListener() {
		// Before a helper exists the notification is dropped rather than queued.
		if (this.helper != null) this.activity.runOnUiThread(new ListenerNotifyTask(this));
    }

    void startWorker(final Purchase data) {
    	// Each call starts a new thread, and a null purchase starts nothing.
    	if (data == null) return;
    	new Thread(new PurchaseWorker( this, data)).start();
    }
    
	void startSyncWorker(final Purchase data) {
		// Same as startWorker but runs a PurchaseSyncWorker.
		if (data == null) return;
    	new Thread(new PurchaseSyncWorker( this, data)).start();
	}
    
    final void sendToUnity(String command,String data) {
        // UnitySendMessage delivers data as a string to the method named command on the object
        // named by unityObjectName.
        UnityPlayer.UnitySendMessage(unityObjectName, command, data);
    }
    
    public static SmartIapAgent getInstance() {
    	// Creates the agent on the first call. Later calls return that same object.
    	if (instance == null) {
    		instance = new SmartIapAgent();
    	}
    	return instance;
    }
    
    /**
     * True only when the text decodes to an RSA public key. Decode errors are printed and give
     * false.
     */
    private boolean isValidKey(String key) {
    	PublicKey k = null;
    	try {
    		k = SignatureVerifier.decodePublicKey(key);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    		return k!=null;
    }
    
    void sendSetupComplete() {
		sendToUnity(setupCompleteKey,"");
    }

    void sendStatus(String status) {
    	sendToUnity(statusKey,status);
    }
    
    /**
     * Joins eight fields with "|||" in this order: sku, time in seconds, order, originalJson, tag,
     * user, encoded json and signature. A null sku sends nothing.
     */
    void sendPurchaseResult(String sku, long time, String order, String originalJson, int tag, String user, String json, String signature) {
    	if (sku == null) return;
    	if (signature == null) signature = "";
    	String enc = "";
    	if (json != null) {
    		json = json.trim();
    		// Removes a quote, a digit and "|||" at the first place they occur together and puts
    		// back the quote. For example {"p":"1|||x"} becomes {"p":"x"}, which drops the code
    		// that responseCode reads.
    		json = json.replaceFirst("\"\\d\\|\\|\\|", "\"");
    		try {
				// URL-encoding turns "|" into %7C, so the json cannot add a stray "|||" field
				// break. If encoding fails, an empty field is sent.
				enc = URLEncoder.encode(json,"utf-8");
			} catch (Exception e) {
				enc = "";
				e.printStackTrace();
			}
    	}
		// time is in milliseconds, so 12345678 is sent as 12345.
		String result = sku + "|||" + String.valueOf(time / 1000) + "|||" + order + "|||" + originalJson + "|||" + String.valueOf(tag) + "|||" + user + "|||" + enc + "|||" + signature;
		sendToUnity(purchaseKey, result);
    }

    void sendOwnedItem(String sku,String receipt) {
    	// A null receipt is sent as empty text. A null sku sends nothing.
    	if (receipt == null) receipt = "";
    	if (sku == null) return;
		sendToUnity(purchaseDataKey,sku+"|||"+receipt);
    }
    /**
     * Checks run in order: a non-empty key that decodes, then the BILLING permission, then the
     * INTERNET permission. The first failure disables the agent, reports billing and subscriptions
     * unsupported with code -9999, and returns.
     */
    public void initialize(String publicKey,String[] inApps,String[] subs,String[] allIaps,String developerPayload) {
    	this.publicKey = publicKey;
    	if (this.publicKey != null) this.publicKey = this.publicKey.trim();
		if (this.publicKey == null || this.publicKey.equals("") || !isValidKey(this.publicKey)) {
			this.enabled = false;
			ManifestChecker.logMessage("EvviVan-Google-IAB Error: Please supply the valid public key of your App, it can be got from Google Play Publiser Site.");
            this.setBillingSupported(false, -9999);
            this.setSubscriptionsSupported(false, -9999);
			return;
		}
		// With asError true, a missing permission is also shown as a toast.
		if (ManifestChecker.checkPermissionDeclared("com.android.vending.BILLING",true,"IAB won't work") == false) {
			this.enabled = false;
            this.setBillingSupported(false, -9999);
            this.setSubscriptionsSupported(false, -9999);
			return;
		}
		if (ManifestChecker.checkPermissionDeclared("android.permission.INTERNET",true,"IAB won't work") == false) {
			this.enabled = false;
            this.setBillingSupported(false, -9999);
            this.setSubscriptionsSupported(false, -9999);
			return;
		}
		// Setup runs later on the UI thread, so its outcome is not known when initialize returns.
		this.activity.runOnUiThread(new SetupTask(this, developerPayload, inApps, subs, allIaps));
    }
  
    void setBillingSupported(boolean supported,int code) {
		this.billingSupported = supported;
		// Stores the flag, then passes it to SmartIapManager with the code as text.
		SmartIapManager.getInstance().onBillingSupported(2, supported, String.valueOf(code));
    }

	void sendRestoreStatus(String stat) {
		sendToUnity(restoreKey,stat);
	}

	public void purchase(String sku,int pid,String payload) {   
        if (!this.enabled || this.helper==null || sku == null) return;
        // Without billing support the request is dropped and Unity is not told.
        if (this.billingSupported) {
    		activity.runOnUiThread(new PurchaseTask(this, sku, payload, pid));
        }
	}

	public void purchaseItem(String sku,String payload) {
		if (!this.enabled || this.helper==null || sku == null) return;
		// Unity gets an owned-item message whose receipt field carries the error text, so the
		// script can tell the failure apart.
		if (!this.billingSupported) {
	        this.sendOwnedItem(sku,"Billing is not supported for this package.");
			return;
		}
		activity.runOnUiThread(new PurchaseItemTask(this, sku, payload));
	}
	
	void setSubscriptionsSupported(boolean supported, int code) {
		this.subscriptionsSupported = supported;
		SmartIapManager.getInstance().onSubscriptionsSupported(2, supported, String.valueOf(code));
	}

	public String getPurchaseRecord(String sku) {
		// Returns "sku|||price|||title|||description", or "" when disabled or not ready. A missing
		// record also gives "". String.valueOf turns null fields into "null".
		if (!this.enabled || sku == null || this.inventory==null || !this.billingSupported) return "";
		String result = "";
		ProductRecord record = this.inventory.getProductRecord(sku);
		if (record != null) {
			result += String.valueOf(record.getSku()) + this.getSeparator();
			result += String.valueOf(record.getPrice()) + this.getSeparator();
			result += String.valueOf(record.getTitle()) + this.getSeparator();
			result += String.valueOf(record.getDescription());
		}
		return result;
	}

	public void queryInventory(final String sku) {
		if (!this.enabled || this.helper==null) return;
		if (sku==null) return;
		this.activity.runOnUiThread(new QueryInventoryTask(this, sku));
	}

	/**
	 * The Unity activity hands its onActivityResult here: the buy flow ends in it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Gives false when no helper exists, so the caller treats the result as not handled.
		return this.helper != null && this.helper.handleActivityResult(requestCode, resultCode, data);
	}

	public void disposeListener() {
		if (!this.enabled || this.helper==null) return;
	    this.helper.dispose();
	}

	void sendConsumeResult(String str) {
		this.sendToUnity(consumeKey,str);
	}

	public String getSeparator() {
		return "|||";
	}

	void consumeItem(String receipt) {
		// Unlike consumeProduct, this does not check enabled or helper. It needs only a receipt
		// and an inventory.
		if (receipt == null) return;
		if (this.inventory == null) return;
		this.activity.runOnUiThread(new ConsumeItemTask(this, receipt));
	}

	public void consumeProduct(String sku) {
		if (!this.enabled || this.helper==null || this.inventory==null) return;
		if (this.inventory==null || sku==null) return;
		this.activity.runOnUiThread(new ConsumeProductTask(this, sku));
	}

	public String getPurchaseInfo(String sku) {
		// Returns six fields joined by "|||", with the purchase time turned from milliseconds into
		// seconds as in sendPurchaseResult. Returns "" when there is no purchase for the sku.
		if (!this.enabled || sku == null || this.inventory==null || !this.billingSupported) return "";
		String result = "";
		Purchase record = this.inventory.getPurchase(sku);
		if (record != null) {
			result += String.valueOf(record.getSku()) + this.getSeparator();
			result += String.valueOf(record.getOrderId()) + this.getSeparator();
			result += String.valueOf(record.getToken()) + this.getSeparator();
			result += String.valueOf(record.getPurchaseState()) + this.getSeparator();
			result += String.valueOf(record.getPurchaseTime()/1000) + this.getSeparator();
			result += String.valueOf(record.getPayload());
		}
		return result;
	}

	void sendErrorText(String msg) {
        // A null message is sent as empty text.
        if (msg==null) msg = "";
		this.sendToUnity(errorKey,msg);
	}

	void sendRestoreError(String msg) {
        this.sendToUnity(restoreErrorKey,msg);
	}
}
