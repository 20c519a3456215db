/*
 * Sends one upstream message through the agent off the UI thread, then reports the outcome on the
 * UI thread as received or failed.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

import android.os.AsyncTask;

class SendMessageTask extends AsyncTask<SendMessageRequest, Void, SendMessageResult> {
	
	final NativeGcmAgent agent;

	SendMessageTask(NativeGcmAgent agent) {
		super();
		this.agent = agent;
	}
	
	@Override
	protected SendMessageResult doInBackground(SendMessageRequest... params) {
		// gcm.send blocks, so it runs off the UI thread.
		return agent.sendMessage(params[0]);
	}
	
	@Override
	protected void onPostExecute(SendMessageResult result) {
		super.onPostExecute(result);
		// A null result reports nothing.
		if (result== null) {
			return;
		}
		// A null error means the message was handed over, so only its id is sent; otherwise the id
		// goes with the error.
		if (result.error== null) {
			agent.sendReceived(result.messageId);
		} else {
			agent.sendFailurePair(result.messageId, result.error);
		}
	}

}
