package com.evvivan.u3d.plugins.nativetools.gcm;

/**
 * Arguments of one upstream message. data holds the "key=value" data entries.
 */
class SendMessageRequest {
	
	final NativeGcmAgent agent;
	
	public String senderId;
	public String message;
	public long timeToLive;
	public String[] data;
	
	SendMessageRequest(NativeGcmAgent agent, String senderId, String message, long timeToLive, String[] data) {
		this.agent = agent;
		this.senderId = senderId;
		this.message = message;
		this.timeToLive = timeToLive;
		this.data = data;
	}
	
}
