/*
 * Receives push broadcasts and joins every string extra into a URL-encoded query string. Four
 * known extras are also kept apart as title, message, ticker and local. All of them are then
 * passed to NativeGcmAgent.handleNotification.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class GCMReceiver extends BroadcastReceiver {
	private static final String localExtraKey = "np_notif_local";

	private static final String tickerExtraKey = "np_notif_ticker";

	private static final String titleExtraKey = "np_notif_title";

	private static final String messageExtraKey = "np_notif_message";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing happens without an intent, or when GoogleCloudMessaging gives no instance.
		if ((intent != null) && (GoogleCloudMessaging.getInstance(context) != null)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String params = "";
				String title = "";
				String message = "";
				String ticker = "";
				String local = "";
				Set<String> keys = bundle.keySet();
				if (keys != null && keys.size()>0) {
					String keyArr[] = keys.toArray(new String[keys.size()]);
					if (keyArr != null && keyArr.length > 0) {
						for (int i = 0; i < keyArr.length; i++) {
							String key = keyArr[i];
							if (key != null) {
								// getString gives null for extras that are not strings, and those
								// are skipped completely.
								String val = bundle.getString(key);
								if (val != null) {
									try {
										// Keys match without regard to case, so NP_NOTIF_TITLE
										// also sets title. A matched key is still added to params.
										if (key.equalsIgnoreCase(titleExtraKey)) {
											title = val;
										} else if (key.equalsIgnoreCase(messageExtraKey)) {
											message = val;
										} else if (key.equalsIgnoreCase(tickerExtraKey)) {
											ticker = val;
										} else if (key.equalsIgnoreCase(localExtraKey)) {
											local = val;
										}
										// Both sides are encoded so an "=" or "&" inside them
										// cannot split the pairs. For example a=b&c becomes
										// a%3Db%26c.
										key = URLEncoder.encode(key, "utf-8");
										val = URLEncoder.encode(val, "utf-8");
										params += key + "=" + val;
										// A separator follows each pair except the one at the last
										// array position.
										if (i < keyArr.length - 1) {
											params += "&";
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							}
						}
						// Runs once for each broadcast that has extras, after the loop, even when
						// params stays empty.
						NativeGcmAgent.handleNotification(context, params, title, message, ticker, local);
					}
				}
			}
		}
	}
}
