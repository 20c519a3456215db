package com.evvivan.u3d.plugins.nativetools.gcm;

import android.os.AsyncTask;

/**
 * Reads the registration the agent holds (in memory, else saved) off the UI thread, and sends it
 * with the post URL. Nothing is sent when there is none.
 */
class FlushTask extends AsyncTask<Void, Void, String> {
	
	final NativeGcmAgent agent;

	FlushTask(NativeGcmAgent agent) {
		super();
		this.agent = agent;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String regId = agent.registrationId;
		if (regId== null) {
			regId = agent.getSavedRegistrationId();
		}
		return regId;
	}
	
	@Override
	protected void onPostExecute(String regId) {
		super.onPostExecute(regId);
		if (regId!= null) {
			agent.sendRegisteredPair(regId, agent.postUrl);
		}
	}

}
