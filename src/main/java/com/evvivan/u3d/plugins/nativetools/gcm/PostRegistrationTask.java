/*
 * AsyncTask that runs postRegistrationId off the UI thread, then reports the outcome to Unity
 * through the agent singleton on the UI thread.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

import android.os.AsyncTask;

class PostRegistrationTask extends AsyncTask<PostRequest, Void, PostResult> {
	
	final NativeGcmAgent agent;

	PostRegistrationTask(NativeGcmAgent agent) {
		super();
		this.agent = agent;
	}
	
	@Override
	protected PostResult doInBackground(PostRequest... params) {
		return agent.postRegistrationId(params[0]);
	}
	
	@Override
	protected void onPostExecute(PostResult result) {
		super.onPostExecute(result);
		if (result== null) {
			return;
		}
		String regId = result.regId;
		if (regId== null) {
			regId = "";
		}
		// Order matters: an errorMessage for a bad ID or URL takes precedence. Otherwise HTTP 200
		// with a body is success, any other body is an HTTP failure, and a null body means the
		// request threw before a reply was read.
		if (result.errorMessage!= null) {
			NativeGcmAgent.getInstance().sendFailurePair(regId, result.errorMessage);
			return;
		}
		else if (result.body!= null && result.statusCode== 200) {
			NativeGcmAgent.getInstance().sendRegisteredPair(regId, result.body);
		} else if (result.body!= null) {
			NativeGcmAgent.getInstance().sendFailurePair(regId, "HTTP "+result.statusCode+" - "+result.body);
		} else {
			NativeGcmAgent.getInstance().sendFailurePair(regId, "Failed to connect to server.");
		}
	}

}
