// Stand-in for Google Cloud Messaging's client (stubs/): no GCM server is rebuilt. register computes
// a registration ID from the app and the sender IDs and refuses a sender ID that is not a number, as
// the service does; send only logs the upstream message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
	public static final String ERROR_INVALID_SENDER = "INVALID_SENDER";
	private static final String LOG_TAG = "GCM";

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		this.packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		StringBuilder key = new StringBuilder(packageName);
		for (String senderId : senderIds) {
			if (senderId == null || !senderId.trim().matches("\\d+")) {
				throw new IOException(ERROR_INVALID_SENDER);
			}
			key.append(':').append(senderId.trim());
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes("UTF-8"));
			return "APA91" + new BigInteger(1, digest).toString(36);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public void unregister() throws IOException {
		// No GCM server holds the registration here, so there is nothing to drop.
	}

	public void send(String to, String msgId, long timeToLive, Bundle data) throws IOException {
		Log.i(LOG_TAG, "upstream to " + to + " id " + msgId + " ttl " + timeToLive + " data " + data);
	}
}
