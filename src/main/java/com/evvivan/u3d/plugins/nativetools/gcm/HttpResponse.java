/*
 * Carries the outcome of postRequest; status 0 and a null body remain when the request throws.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

class HttpResponse {
	
	final NativeGcmAgent agent;
	
	public int statusCode;
	public String body;
	
	HttpResponse(NativeGcmAgent agent) {
		this.agent = agent;
		this.statusCode= 0;
		this.body = null;
	}
	
}
