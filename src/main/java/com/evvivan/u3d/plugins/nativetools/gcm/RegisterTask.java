package com.evvivan.u3d.plugins.nativetools.gcm;

import android.os.AsyncTask;

/**
 * Registers with the sender IDs off the UI thread. The result is null on success, otherwise the
 * error code that register returned.
 */
class RegisterTask extends AsyncTask<String[], Void, String> {
	
	final NativeGcmAgent agent;

	RegisterTask(NativeGcmAgent agent) {
		super();
		this.agent = agent;
	}
	
	@Override
	protected String doInBackground(String[]... params) {
		return agent.register(params[0]);
	}
	
	@Override
	protected void onPostExecute(String error) {
		super.onPostExecute(error);
		if (error!= null) {
			agent.sendError(error);
			return;
		}
		agent.sendRegistered(agent.registrationId);
		// With a post URL the new ID goes to the server too.
		agent.sendRegistrationPost();
	}

}
