/*
 * Sends one request to the server on a background thread, then reports the reply to Unity on the
 * UI thread through the agent.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.os.AsyncTask;

class ServerRequestTask extends AsyncTask<String, Void, String> {
	final BillingHelper helper;

	ServerRequestTask(BillingHelper helper) {
		this.helper = helper;
	}

	/**
	 * Uses the first two arguments with the helper's serverUrl. Fewer than two arguments throws,
	 * and any extra arguments are ignored.
	 */
	protected String runRequest(String... requests) {
		return BillingHelper.requestServer(this.helper, this.helper.serverUrl, requests[0], requests[1]);
	}

	/**
	 * A null reply means no answer came back, so a fixed connection message is sent as a restore
	 * error instead.
	 */
	protected void handleResult(String str) {
		super.onPostExecute(str);
		if (str != null) {
			SmartIapAgent.getInstance().sendErrorText(str); 
		} else {
			SmartIapAgent.getInstance().sendRestoreError("Failed to connect to server.");
		}
	}

	@Override
	protected String doInBackground(String... requests) {
		return this.runRequest(requests);
	}

	@Override
	protected void onPostExecute(String result) {
		this.handleResult(result);
	}
}
