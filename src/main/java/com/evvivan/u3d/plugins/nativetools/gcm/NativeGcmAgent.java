/*
 * Singleton bridge between Unity and Google Cloud Messaging. On construction it checks that Play
 * Services and the required manifest entries are present, and it keeps GCM usable only if every
 * check passes. It then registers, unregisters and sends upstream messages, and reports results to
 * the Unity object NativeGCMAgent under single-letter method names. The registration ID, sender
 * list, post URL and received notification IDs persist in one private SharedPreferences file,
 * which both instance methods and the static notification handlers read and write. Public entry
 * points post Runnables to the UI thread, while package-private methods such as register,
 * sendMessage and postRegistrationId do the blocking GCM and HTTP work.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NativeGcmAgent
{
	private static final String TAG = "NativeGCMAgent";
	/**
	 * Method names invoked on the Unity object by sendUnityMessage, one per kind of callback sent
	 * below.
	 */
	private static final String MSG_REGISTRATION_ID = "a";
	private static final String MSG_ERROR = "b";
	private static final String MSG_UNREGISTERED = "c";
	private static final String MSG_FAILURE = "d";
	private static final String MSG_RECEIVED = "e";
	private static final String MSG_REGISTRATION_PAIR = "f";
	private static final String MSG_ERROR_PAIR = "g";
	private static final String MSG_FAILURE_PAIR = "h";
	private static final String MSG_NOTIFICATION = "i";
	/**
	 * Joins the two halves of every *Pair callback; getSeparator returns it to callers.
	 */
	private static final String SEPARATOR = "|||";
	
	/**
	 * Name of the private preferences file holding all persisted state; every key below is
	 * prefixed with it.
	 */
	private static final String PREFS_NAME = "com.evvivan.prefs.nativegcm";
	private static final String PREF_KEY_REG_ID = PREFS_NAME + ".key.reg.id";
	private static final String PREF_KEY_REG_SENDERS = PREFS_NAME + ".key.reg.senders";
	private static final String PREF_KEY_REG_POSTED = PREFS_NAME + ".key.reg.posted";
	private static final String PREF_KEY_REG_POSTURL = PREFS_NAME + ".key.reg.posturl";
	private static final String PREF_KEY_REG_APPVER = PREFS_NAME + ".key.reg.appver";
	/**
	 * Comma-joined notification IDs queued by handleNotification while not paused, drained by
	 * flushPendingNotifications.
	 */
	private static final String PREF_KEY_RECEIVED_NOTIFS = PREFS_NAME+".key.notif.receivednotifs";
	
	/**
	 * Millisecond timeouts (10 s each) applied to the registration POST connection.
	 */
	private static int CONNECT_TIMEOUT = 10000;
	private static int READ_TIMEOUT = 10000;
	private static NativeGcmAgent instance = null;
	/**
	 * Static so the static handleNotification can read it without an instance; when true,
	 * notification IDs go straight to Unity instead of the queue.
	 */
	private static boolean paused = false;
	
	private Activity activity;
	/**
	 * False when any constructor check fails; public entry points then return early and the worker
	 * methods report NOT_INITIALIZED.
	 */
	private boolean available;
	/**
	 * Set only when every check passes, so a null here also means GCM is unusable.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Trimmed, non-blank IDs from configure; sendMessage falls back to the first one when no
	 * sender is given.
	 */
	ArrayList<String> senders;
	/**
	 * ID from the last successful register; every error return from register leaves it null, and
	 * sendRegistrationPost then falls back to the stored ID.
	 */
	String registrationId;
	private boolean autoRegister;
	/**
	 * Trimmed URL or null; saveRegistration persists it and PostRegIdRunnable reads it when it
	 * runs.
	 */
	String postUrl;

	private NativeGcmAgent()
	{
		// Bound once at construction; every preferences access and UI-thread hand-off uses this
		// activity.
		this.activity = UnityPlayer.currentActivity;
		this.available = true;
		this.gcm = null;
		this.senders = new ArrayList<String>();
		this.registrationId = null;
		this.autoRegister = false;
		this.postUrl = null;
		
		// Checks run in order and stop at the first failure; only the Play Services failure is
		// sent to Unity via sendError here.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.activity)!= ConnectionResult.SUCCESS)
		{
			sendError("GOOGLE_PLAY_SERVICES_NOT_AVAILABLE");
			this.available = false;
		}
		else if (!ManifestChecker.checkPermissionDeclared(
				android.Manifest.permission.INTERNET, true, "GCM won't work"))
		{
			this.available = false;
		}
		else if (!ManifestChecker.checkPermissionDeclared(
				android.Manifest.permission.GET_ACCOUNTS, true, "GCM won't work"))
		{
			this.available = false;
		}
		else if (!ManifestChecker.checkPermissionDeclared(
				"com.google.android.c2dm.permission.RECEIVE", true, "GCM won't work"))
		{
			this.available = false;
		}
		else if (!ManifestChecker.checkPermissionDeclared(
				this.activity.getPackageName()+".permission.C2D_MESSAGE", true, "GCM won't work"))
		{
			this.available = false;
		}
		else if (!ManifestChecker.checkReceiverDeclared(
				"com.evvivan.u3d.plugins.nativetools.gcm.GCMReceiver", true, "GCM won't work"))
		{
			this.available = false;
		}
		else 
		{
			this.gcm = GoogleCloudMessaging.getInstance(this.activity);
		}
	}
	
	/**
	 * Posts the params form-encoded and reads the whole reply line by line, dropping the line
	 * breaks. Any exception is only printed, and it leaves status 0 and a null body, so callers
	 * detect failure by the null body.
	 */
	private HttpResponse postRequest(String url, List<NameValuePair> params) {
		
		HttpResponse response = new HttpResponse(this);
		HttpURLConnection c = null;
		try {
			
			String data = encodeParams(params);
			
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
			c.setReadTimeout(READ_TIMEOUT);
			c.setConnectTimeout(CONNECT_TIMEOUT);
			c.setRequestMethod("POST");
			c.setDoInput(true);
			c.setDoOutput(true);
	 
			c.connect();
			
			// Nothing is written when encodeParams returns null or empty, as it does for an empty
			// list.
			if (data!= null && data.length()>0) {
				OutputStream os = c.getOutputStream();
				if (os!= null) {
				    os.write(data.getBytes());
				    os.flush();
					os.close();
				}
		    }

			InputStream is = null;
			int code = c.getResponseCode();
			// Replies with status 400 or above are read from the error stream, so the server's
			// error text still ends up in the body.
			if (code>= 400) {
			  is = c.getErrorStream();
			} else {
			  is = c.getInputStream();
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer body = new StringBuffer();
			while ((line = rd.readLine())!= null) {
				body.append(line);
			}
			rd.close();
			response.statusCode = code;
			response.body = body.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c!= null) {
				c.disconnect();
			}
		}
		return response;
	}
	
	/**
	 * Validates the request, then posts regId, timestamp and checksum. An empty ID returns with
	 * only errorMessage set. An empty URL also sets regId, so PostRegistrationTask can report the
	 * failure together with the ID.
	 */
	PostResult postRegistrationId(PostRequest req)
	{
		PostResult res = new PostResult(this);
		String regId = null;
		String url = null;
		if (req!= null) {
			regId = req.regId;
			url = req.postUrl;
		}
		if (regId== null || regId.trim().length()== 0) {
			res.errorMessage = "Invalid registration ID.";
			return res;
		}
		res.regId = regId;
		if (url== null || url.length()==0) {
			res.errorMessage = "Invalid URL.";
			return res;
		}
		// If the signature lookup fails, String.valueOf turns the null hash into the text "null",
		// so the checksum is still computed.
		String senderHash = String.valueOf(getSignatureHash());
		String timeStamp = String.valueOf(System.currentTimeMillis());
		//checksum= sha1(regId + appId + senderHash + timeStamp)
		String checkSum = sha1Hex(regId + activity.getPackageName() + senderHash + timeStamp);
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("regId", String.valueOf(regId)));
		p.add(new BasicNameValuePair("timestamp", timeStamp));
		p.add(new BasicNameValuePair("checksum", checkSum));
		
		HttpResponse response = postRequest(url, p);
		
		if (response!= null) {
			res.body = response.body;
			res.statusCode = response.statusCode;
		}
		
		return res;
	}
	
	/**
	 * msg is used as the GCM message ID and echoed back in res.messageId.
	 */
	SendMessageResult sendMessage(SendMessageRequest req)
	{
		SendMessageResult res = new SendMessageResult(this);
		// A null request or a blank message returns before the availability check with an empty
		// messageId; later errors echo the trimmed message.
		if (req== null) {
			res.error = "INVALID_PARAM";
			res.messageId = "";
			return res;
		}
		String senderId = req.senderId;
		String msg = req.message;
		long timeToLive = req.timeToLive;
		String[] data = req.data;
		if (msg== null || msg.trim().length()== 0) {
			res.error = "INVALID_MESSAGEID";
			res.messageId = "";
			return res;
		}
		msg = msg.trim();
		res.messageId = msg;
		if (!available || gcm== null) {
			res.error = "NOT_INITIALIZED";
			return res;
		}
		// A blank senderId falls back to the first configured sender; for example, configure({"
		// 123 "}) makes it "123".
		if ((senderId== null || senderId.trim().length()== 0) && this.senders!= null && this.senders.size()> 0) {
			senderId = this.senders.get(0);
		}
		if (senderId== null || senderId.trim().length()== 0) {
			res.error = "INVALID_SENDERID";
			return res;
		}
		senderId = senderId.trim();
		Bundle mData = new Bundle();
		// Each entry is split on '=': "k=v" stores key k, a bare "v" gets keys param0, param1 and
		// so on in order, and "k=a=b" keeps only k→a. "k=" loses its trailing empty piece and is
		// stored as a bare value k, and "" becomes an empty paramN.
		if (data!= null && data.length> 0) {
			int pcount = 0;
			for (int i=0; i<data.length; i++) {
				String p = data[i];
				if (p!= null) {
					String[] p2 = p.split("=");
					if (p2.length> 1) {
						mData.putString(p2[0], p2[1]);
					} else if (p2.length == 1) {
						mData.putString("param"+String.valueOf(pcount),p2[0]);
						pcount++;
					}
				}
			}
		}
		
		try {
			// The upstream address is the sender ID at gcm.googleapis.com; only an IOException
			// becomes an error code.
			gcm.send(senderId+"@gcm.googleapis.com", msg, timeToLive, mData);
		} catch (IOException e) {
			e.printStackTrace();
			res.error = "IO_EXCEPTION";
		}
		return res;
	}
	
	/**
	 * Returns null for an empty list. Null pairs, names or values are skipped. For example
	 * [("regId","a b"), ("timestamp","1")] encodes to "regId=a+b&timestamp=1". Because '&' depends
	 * on the index, skipping the last pair leaves a trailing '&'.
	 */
	private String encodeParams(List<NameValuePair> nvps) {
		String p = null;
		if (nvps== null || nvps.size() == 0) {
			return p;
		}
		p = "";
		for (int i=0; i<nvps.size(); i++) {
			NameValuePair nvp = nvps.get(i);
			if (nvp== null) {
				continue;
			}
			String n = nvp.getName();
			String v = nvp.getValue();
			if (n== null || v== null) {
				continue;
			}
			try {
				n = URLEncoder.encode(n, "utf-8");
				v = URLEncoder.encode(v, "utf-8");
				p += n + "=" + v;
				if (i<nvps.size()-1) {
					p += "&";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return p;
	}
	
    /**
     * Two hex digits per byte, high nibble first, lowercased at the end; for example, bytes {0x0A,
     * 0xFF} give "0aff", and a null array gives null.
     */
    private String bytesToHex(byte[] a)
    {
    	if (a== null) {
    		return null;
    	}
    	final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[a.length * 2];
        int v;
        for ( int j = 0; j < a.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibble indexes
            // stay within 0–15.
            v = a[j] & 0xFF;
            hexChars[j*2] = HEX_ARRAY[v>>>4];
            hexChars[j*2 + 1] = HEX_ARRAY[v&0x0F];
        }
        return new String(hexChars).toLowerCase();
    }
    
	/**
	 * Posts a notification that opens the activity class looked up by name. It does nothing when
	 * the context is null, when that class is not on the classpath, or when no icon resource is
	 * found.
	 */
	static void showNotification(Context c, String title, 
			String message, String ticker) 
	{
		if (c== null) {
			return;
		}
		if (title== null || title.trim().length()== 0) title = "";
		if (message== null || message.trim().length()== 0) message = "";
		if (ticker== null || ticker.trim().length()== 0) ticker = "";
		//try to get main activity first
		Class<?> mainActivity = null;
		// 9999 serves as notify ID, request code and action suffix, so each new notification
		// replaces the last one shown and FLAG_UPDATE_CURRENT refreshes the existing
		// PendingIntent.
		int notifyId = 9999;
		//check NPUnityPlayerActivity
		try {
			mainActivity = Class.forName("com.evvivan.u3d.plugins.common.NPUnityPlayerActivity");
		} catch (ClassNotFoundException e) {}
		
		//check if we have the info we need (main activity class)
		if (mainActivity== null) {
			return;
		}
		//showNotification
		title = title.trim();
		message = message.trim();
		ticker = ticker.trim();
		// Tries the app_icon drawable first, then the plugin's small icon; a result of 0 or less
		// counts as missing.
		int appIconId = ResourceLookup.getResourceId(c, "app_icon", "drawable");
		if (appIconId<= 0) {
			appIconId = ResourceLookup.getResourceId(c, "com_evvivan_notification_icon_small", "drawable");
		}
		if (appIconId>0) 
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
					.setSmallIcon(appIconId)
					.setContentTitle(title)
					.setContentText(message);
			Notification theNotification = builder.build();
			theNotification.defaults |= Notification.DEFAULT_SOUND;
			theNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			theNotification.tickerText = ticker;
			Intent intent = new Intent(c, mainActivity);
			Bundle mybundle = new Bundle();
			mybundle.putString("notifyId", String.valueOf(notifyId));
			intent.putExtras(mybundle);
			intent.setAction("com.evvivan.u3d.plugins.nativetools.notification.notify"+String.valueOf(notifyId));
			// NEW_TASK is needed to start an activity from a non-Activity context; SINGLE_TOP
			// reuses an instance already at the top of the stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 
					notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			theNotification.contentIntent = contentIntent;
			NotificationManager theNotificationManager = (NotificationManager) 
					c.getSystemService(Activity.NOTIFICATION_SERVICE);
			theNotificationManager.notify(notifyId, theNotification);
		}
	}
    
	/**
	 * When paused, the ID goes straight to Unity and nothing is shown or stored. Otherwise the
	 * notification is optionally shown and its ID is appended to the queue in preferences.
	 */
	static void handleNotification(Context c, String notificationId, 
			String title, String message, String ticker, String showNotification)
	{
		if (notificationId== null || c== null) {
			return;
		}
		if (paused) {
			//send to unity now, before everything else
			sendNotificationToUnity(notificationId);
			return;
		}
		boolean bShow = false;
		if (showNotification!= null) {
			showNotification = showNotification.trim();
			// After trimming, "true" in any case or "1" enables display; anything else, including
			// null, keeps the notification hidden.
			if (showNotification.equalsIgnoreCase("true")|| showNotification.equals("1")) {
				bShow = true;
			}
		}
		if (bShow) 
		{
			showNotification(c, title, message, ticker);
		}
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!= null) {
			String notifs = prefs.getString(PREF_KEY_RECEIVED_NOTIFS, null);
			if (notifs!= null) {
				// For example, a stored "n1" plus n2 becomes "n1,n2"; flushPendingNotifications
				// splits on the same comma.
				notifs += "," + notificationId;
			} else {
				notifs = notificationId;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!= null) {
				editor.putString(PREF_KEY_RECEIVED_NOTIFS, notifs);
				// commit writes synchronously, so the queued ID is persisted before the method
				// returns.
				editor.commit();
			}
		}
	}
	
    /**
     * Stores the ID, the comma-joined senders, the post URL if set, a posted flag of 0 and the
     * current app version code. Nothing is written for a null ID or an empty sender list.
     */
    private void saveRegistration(String regId, String[] senders) 
    {
    	if (regId== null || senders== null || senders.length== 0)
    		return;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs== null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor== null) {
			return;
		}
		String strSenders = "";
		for (int i=0; i<senders.length; i++) {
			strSenders += senders[i];
			if (i<senders.length-1) {
				strSenders += ",";
			}
		}
		editor.putString(PREF_KEY_REG_ID, regId);
		editor.putString(PREF_KEY_REG_SENDERS, strSenders);
		// A null postUrl leaves any earlier stored URL in place.
		if (this.postUrl!= null) {
			editor.putString(PREF_KEY_REG_POSTURL, this.postUrl);
		}
		editor.putInt(PREF_KEY_REG_POSTED, 0);
		editor.putInt(PREF_KEY_REG_APPVER, ManifestChecker.getAppVersionCode());
		editor.commit();
	}

	/**
	 * True only when the stored sender string, split on commas, matches the requested IDs per
	 * sameSenders; the stored ID itself is not checked. Because clearRegistration removes the
	 * senders, this is false after unregister.
	 */
	private boolean isAlreadyRegistered(String[] senderIds) {
		boolean bRet = false;
		if (senderIds!= null && senderIds.length> 0) {
			SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs!= null) {
				String strSenders = prefs.getString(PREF_KEY_REG_SENDERS, null);
				if (strSenders!= null) {
					String[] savedSenders = strSenders.split(",");
					if (savedSenders!= null && savedSenders.length> 0) 
					{
						bRet = sameSenders(savedSenders, senderIds);
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Requires equal, non-zero lengths and that every entry of senders1 appear in senders2,
	 * ignoring case but without trimming, so order does not matter: {"1","2"} vs {"2","1"} is
	 * true. A null or blank entry in senders1, or a null or empty entry in senders2 reached before
	 * a match, fails the comparison.
	 */
	private boolean sameSenders(String[] senders1, String[] senders2) {
		boolean bRet = false;
		if (senders1== null || senders2== null) {
			return(bRet);
		}
		if (senders1.length!= senders2.length || senders1.length== 0) {
			return(bRet);
		}
		for (int i=0; i<senders1.length; i++) {
			bRet = false;
			String a = senders1[i];
			if (a== null || a.trim().length()<= 0) {
				//invalid sender to consider
				return(bRet);
			}
			for (int j=0; j<senders2.length; j++) {
				String b = senders2[j];
				if (b== null || b.length()<= 0) {
					//invalid sender to consider
					return(bRet);
				}
				if (b.equalsIgnoreCase(a)) {
					bRet = true;
					break;
				}
			}
			if (!bRet) {
				return(bRet);
			}
		}
		return(bRet);
	}
	
	/**
	 * Returns null on success, or an error code. When the sender IDs match the stored ones, it
	 * returns DEVICE_ALREADY_REGISTERED without calling GCM. Otherwise it drops any previous
	 * registration, ignoring errors, then blocks on gcm.register and saves the new ID.
	 */
	String register(String[] senderIds) 
	{
		String oper = null;
		if (!available || gcm== null) {
			oper = "NOT_INITIALIZED";
			return oper;
		}
		if (senderIds== null || senderIds.length== 0) {
			oper = "INVALID_SENDERIDS";
			return oper;
		}
		this.registrationId = null;
		//already registered?
		if (isAlreadyRegistered(senderIds)) {
			oper = "DEVICE_ALREADY_REGISTERED";
			return oper;
		}
		try { gcm.unregister(); } 
		catch (Exception e1) {}
		try {
			this.registrationId = gcm.register(senderIds);
			if (this.registrationId != null) {
				saveRegistration(this.registrationId, senderIds);
			} else {
				oper = "INVALID_REGISTRATIONID";
			}
		} catch (IOException e) {
			e.printStackTrace();
			oper = "IO_EXCEPTION";
		}
		return oper;
	}
	
	private static void sendUnityMessage(String func, String param) 
	{
		// Targets the Unity GameObject named NativeGCMAgent; func is one of the single-letter
		// names above.
		UnityPlayer.UnitySendMessage("NativeGCMAgent", func, param);
	}
	
	static void sendNotificationToUnity(String notifId)
	{
		if (notifId== null) {
			notifId = "";
		}
		sendUnityMessage(MSG_NOTIFICATION, notifId);
	}
    
    /**
     * Hashes the UTF-8 bytes with SHA-1 and renders them through bytesToHex as 40 lowercase hex
     * characters; null input or a failed digest gives null.
     */
    private String sha1Hex(String str) {
		if (str== null) {
			return(null);
		}
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (md!= null) {
			md.reset();
			byte[] digest = null;
			try {				
				digest = md.digest(str.getBytes("UTF-8"));	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (digest!= null) {
				return bytesToHex(digest);
			}
		}
		return(null);
	}
    
    /**
     * Clears the in-memory ID and the stored ID, senders and URL. putString with null removes a
     * key, so later reads return their defaults. The app version key is left as it is.
     */
    private void clearRegistration() 
    {
		this.registrationId = null;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs== null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor== null) {
			return;
		}
		editor.putString(PREF_KEY_REG_ID, null);
		editor.putString(PREF_KEY_REG_SENDERS, null);
		editor.putString(PREF_KEY_REG_POSTURL, null);
		editor.putInt(PREF_KEY_REG_POSTED, 0);
		editor.commit();
	}

	/**
	 * Constructs lazily on the first call, which runs all availability checks and binds the
	 * singleton to the activity that is current at that moment.
	 */
	public static NativeGcmAgent getInstance()
	{
		if (instance== null) {
			instance = new NativeGcmAgent();
		}
		return(instance);
	}
	
	/**
	 * ID persisted by saveRegistration; null when none has been saved or after clearRegistration.
	 */
	String getSavedRegistrationId() {
		String regId = null;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!= null) {
			regId = prefs.getString(PREF_KEY_REG_ID, null);
		}
		return(regId);
	}
	
	/**
	 * Hex digest with the "SHA" algorithm of each signing signature. Each pass overwrites hash, so
	 * with several signatures only the last one's digest is returned. An exception is printed and
	 * leaves the hash from the last completed pass, or null if none completed.
	 */
	private String getSignatureHash() {
		String hash = null;
		Signature[] sigs = null;
		try {
			sigs= activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for (Signature sig: sigs) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sig.toByteArray());
				hash= bytesToHex(md.digest());
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return(hash);
	}
	
	/**
	 * Returns null on success. Stored data is cleared only after gcm.unregister succeeds; an
	 * IOException keeps it and returns IO_EXCEPTION.
	 */
	final String unregister()
	{
		String oper = null;
		if (!this.available || this.gcm== null) {
			oper = "NOT_INITIALIZED";
			return(oper);
		}
		try {
			gcm.unregister();
			clearRegistration();
			
		} catch (IOException e) {
			e.printStackTrace();
			oper = "IO_EXCEPTION";
		}
		return(oper);
	}
	
	/**
	 * Sends every queued ID to Unity in arrival order and removes the list. It then sets paused,
	 * even when nothing was queued, so later notifications bypass the queue until
	 * resumeNotifications.
	 */
	private void flushPendingNotifications()
	{
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!= null) {
			String notifs = prefs.getString(PREF_KEY_RECEIVED_NOTIFS, null);
			if (notifs!= null) {
				String[] notifArray = notifs.split(",");
				for (int i=0; i<notifArray.length; i++) {
					String notif = notifArray[i];
					if (notif!= null) {
						sendNotificationToUnity(notif);
					}
				}
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!= null) {
					editor.putString(PREF_KEY_RECEIVED_NOTIFS, null);
					editor.commit();
				}
			}
		}
		paused = true;
	}
	
	GoogleCloudMessaging getGcm() {
		return this.gcm;
	}

	void sendRegistered(String regId) {
		// Null parts become empty strings in every sender, so Unity always receives a string.
		if (regId== null) {
			regId = "";
		}
		sendUnityMessage(MSG_REGISTRATION_ID, regId);
	}
	
	void sendRegisteredPair(String regId, String postUrl) {
		if (regId== null) {
			regId = "";
		}
		if (postUrl== null) {
			postUrl = "";
		}
		// For example, "id1" and "ok" give "id1|||ok"; PostRegistrationTask passes the server body
		// as the second part.
		String p = regId+SEPARATOR+postUrl;
		sendUnityMessage(MSG_REGISTRATION_PAIR, p);
	}
	
	void sendError(String errorText) {
		if (errorText== null) {
			errorText = "";
		}
		sendUnityMessage(MSG_ERROR, errorText);
	}
	
	void sendErrorPair(String parm1, String parm2) {
		if (parm1== null) {
			parm1 = "";
		}
		if (parm2== null) {
			parm2 = "";
		}
		String p = parm1+SEPARATOR+parm2;
		sendUnityMessage(MSG_ERROR_PAIR, p);
	}
	
	void sendFailure(String errorText) {
		if (errorText== null) {
			errorText = "";
		}
		sendUnityMessage(MSG_FAILURE, errorText);
	}
	
	void sendFailurePair(String parm1, String parm2) {
		if (parm1== null) {
			parm1 = "";
		}
		if (parm2== null) {
			parm2 = "";
		}
		String p = parm1+SEPARATOR+parm2;
		sendUnityMessage(MSG_FAILURE_PAIR, p);
	}
	
	void sendUnregistered() {
		sendUnityMessage(MSG_UNREGISTERED, "");
	}
		
	void sendReceived(String msg) {
		if (msg== null) {
			msg = "";
		}
		sendUnityMessage(MSG_RECEIVED, msg);
	}

	/**
	 * Replaces the sender list with trimmed, non-blank entries ({" 12 ", "", null} becomes ["12"])
	 * and sets or clears postUrl; with autoRegister it queues registration on the UI thread. It
	 * does nothing when unavailable.
	 */
	public void configure(String[] senders, boolean autoRegister, String postUrl) {
		if (!this.available) {
			return;
		}
		this.senders.clear();
		if (senders!= null && senders.length>0) {
			for (int i=0; i<senders.length; i++) {
				String s = senders[i];
				if (s!= null && s.trim().length()> 0) {
					this.senders.add(s.trim());
				}
			}
		}
		if (postUrl!= null && postUrl.trim().length()> 0) {
			this.postUrl = postUrl.trim();
		} else {
			this.postUrl = null;
		}
		this.autoRegister = autoRegister;
		if (this.autoRegister) {
			registerOnUiThread();
		}
	}

	public void registerOnUiThread() {
		if (!this.available) {
			return;
		}
		this.activity.runOnUiThread(new RegisterRunnable(this));
	}
	
	/**
	 * data is an '&'-joined list. For example, "k=v&x" becomes {"k=v","x"}, which sendMessage's
	 * parsing maps to k→v and param0→x, while null data gives an empty array.
	 */
	public void sendMessageAsync(String senderId, String message, long timeToLive, String data)
	{
		if (!this.available) {
			return;
		}
		String[] m;
		if (data== null) {
			m = new String[0];
		} else {
			m = data.split("&");
		}
		this.activity.runOnUiThread(
				new SendMessageRunnable(this, senderId, message, timeToLive, m));
	}

	/**
	 * Needs a post URL. It uses the in-memory ID, else the stored one, and does nothing when
	 * neither exists.
	 */
	public void sendRegistrationPost() {
		if (!this.available || this.postUrl== null) {
			return;
		}
		String regId = this.registrationId;
		if (regId== null) {
			regId = getSavedRegistrationId();
		}
		if (regId== null) {
			//no current cached registration ID
			return;
		}
		this.activity.runOnUiThread(new PostRegIdRunnable(this, regId));
	}

	public void flushNotifications() {
		flushPendingNotifications();
	}
	
	public void resumeNotifications() {
		// Clears paused, so handleNotification queues IDs again instead of sending them at once.
		paused = false;
	}

	public void flushPendingRegistration() {
		if (!this.available) 
			return;
		this.activity.runOnUiThread(new FlushRunnable(this));
	}
	
	public String getSeparator() {
		return SEPARATOR;
	}
	
}
