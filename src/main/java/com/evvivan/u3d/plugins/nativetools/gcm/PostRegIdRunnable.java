/*
 * When run, executes a PostRegistrationTask with a PostRequest holding the stored ID and the
 * agent's URL.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

class PostRegIdRunnable implements Runnable {
	
	final NativeGcmAgent agent;
	
	private final String regId;

	PostRegIdRunnable(NativeGcmAgent agent, String regId)
	{
		this.agent = agent;
		this.regId = regId;
	}

	@Override
	public void run() {
		PostRegistrationTask task = new PostRegistrationTask(this.agent);
		// postUrl is read when the runnable runs.
		PostRequest req = new PostRequest(this.agent, this.regId, agent.postUrl);
		task.execute(req);

	}
	
}
