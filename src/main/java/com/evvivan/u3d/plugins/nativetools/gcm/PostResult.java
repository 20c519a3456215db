/*
 * Outcome of postRegistrationId: errorMessage is set for invalid input; otherwise statusCode and
 * body are copied from the HTTP response.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

class PostResult {
	
	final NativeGcmAgent agent;
	
	public int statusCode;
	public String regId;
	public String body;
	public String errorMessage;
	
	PostResult(NativeGcmAgent agent) {
		this.agent = agent;
		this.statusCode= 0;
		this.regId = null;
		this.body = null;
		this.errorMessage = null;
	}
	
}
