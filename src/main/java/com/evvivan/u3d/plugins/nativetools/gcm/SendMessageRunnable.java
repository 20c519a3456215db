package com.evvivan.u3d.plugins.nativetools.gcm;

/**
 * Carries the send arguments to the UI thread. senders is the "&"-split data, not a list of sender
 * IDs. The SendMessageRequest is built only when the runnable runs.
 */
class SendMessageRunnable implements Runnable {
	
	final NativeGcmAgent agent;

	private final String regId;
	private final String message;
	private final long timestamp;
	private final String[] senders;
	
	SendMessageRunnable(NativeGcmAgent agent,
			String regId, String message, long timestamp, String[] senders)
	{
		this.agent = agent;
		this.regId = regId;
		this.message = message;
		this.timestamp = timestamp;
		this.senders = senders;
	}
	
	@Override
	public void run() {
		SendMessageTask task = new SendMessageTask(this.agent);
		SendMessageRequest req = new SendMessageRequest(this.agent, this.regId, 
				this.message, this.timestamp, this.senders);
		@SuppressWarnings("unchecked")
		SendMessageRequest data[] = new SendMessageRequest[] { req };
		task.execute(data);

	}
	
}
