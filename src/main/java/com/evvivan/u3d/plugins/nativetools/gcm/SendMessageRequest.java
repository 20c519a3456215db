package com.evvivan.u3d.plugins.nativetools.gcm;

/**
 * Arguments of one upstream message. senders holds the "key=value" data entries.
 */
class SendMessageRequest {
	
	final NativeGcmAgent agent;
	
	public String regId;
	public String message;
	public long timestamp;
	public String[] senders;
	
	SendMessageRequest(NativeGcmAgent agent, String regId, String message, long timestamp, String[] senders) {
		this.agent = agent;
		this.regId = regId;
		this.message = message;
		this.timestamp = timestamp;
		this.senders = senders;
	}
	
}
