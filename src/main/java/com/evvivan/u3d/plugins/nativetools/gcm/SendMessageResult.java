package com.evvivan.u3d.plugins.nativetools.gcm;

/**
 * error stays null when the message was handed to GCM.
 */
class SendMessageResult {
	
	final NativeGcmAgent agent;
	
	public String messageId;
	public String error;
	
	SendMessageResult(NativeGcmAgent agent) {
		this.agent = agent;
		this.messageId = null;
		this.error = null;
	}
	
}
