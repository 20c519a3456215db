package com.evvivan.u3d.plugins.nativetools.gcm;

/**
 * Carries the send arguments to the UI thread. data is the "&"-split data. The SendMessageRequest is
 * built only when the runnable runs.
 */
class SendMessageRunnable implements Runnable {
	
	final NativeGcmAgent agent;

	private final String senderId;
	private final String message;
	private final long timeToLive;
	private final String[] data;
	
	SendMessageRunnable(NativeGcmAgent agent,
			String senderId, String message, long timeToLive, String[] data)
	{
		this.agent = agent;
		this.senderId = senderId;
		this.message = message;
		this.timeToLive = timeToLive;
		this.data = data;
	}
	
	@Override
	public void run() {
		SendMessageTask task = new SendMessageTask(this.agent);
		SendMessageRequest req = new SendMessageRequest(this.agent, this.senderId, 
				this.message, this.timeToLive, this.data);
		task.execute(req);

	}
	
}
