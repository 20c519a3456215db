/*
 * Carries a service response code and its message to BillingListener callbacks; isSuccess is true
 * only for OK (0).
 */
package com.evvivan.u3d.plugins.google.iab;

/**
 * A billing service response code with its message. 0 is success.
 */
class BillingResult {
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	/**
	 * Also given by consume for a null purchase, while ERROR marks failures found on the device.
	 */
	static final int ITEM_NOT_OWNED = 8;
	static final int ERROR = 6;

	private final int response;
	private final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	int getResponse() {
		return response;
	}

	String getMessage() {
		return message;
	}

	boolean isSuccess() {
		return response == OK;
	}
}
