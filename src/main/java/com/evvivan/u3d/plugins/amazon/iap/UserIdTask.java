/*
 * Fetches a user id through the observer in the background, passing its callbackName and the first
 * two task parameters. It then reports the id to the agent, or reports an error when the result is
 * null.
 */
package com.evvivan.u3d.plugins.amazon.iap;

import android.os.AsyncTask;

class UserIdTask extends AsyncTask<String, Void, String> {
	final PurchasingObserver owner;

	UserIdTask(PurchasingObserver po) {
		owner = po;
	}

	protected String fetchUserId(String... params) {
		// Callers must pass at least two parameters.
		return owner.sendUserIdRequest(owner.callbackName, params[0],
				params[1]);
	}

	protected void handleUserId(String result) {
		super.onPostExecute(result);
		if (result != null) {
			AmazonIapAgent.getInstance().onUserIdReceived(result);
		} else {
			AmazonIapAgent.getInstance().onError("Failed to connect to server.");
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchUserId(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleUserId(result);
	}
}
