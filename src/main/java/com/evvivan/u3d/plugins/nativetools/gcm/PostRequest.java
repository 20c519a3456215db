/*
 * Holds the registration ID and URL that postRegistrationId validates and posts.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

class PostRequest {
	
	final NativeGcmAgent agent;
	
	public String regId;
	public String postUrl;
	
	public PostRequest(NativeGcmAgent agent, String regId, String postUrl) {
		this.agent = agent;
		this.regId = regId;
		this.postUrl = postUrl;
	}
	
}
