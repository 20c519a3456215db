package com.evvivan.u3d.plugins.google.iab;

/**
 * Thrown when a string is not valid Base64.
 */
class Base64DecodeException extends Exception {
	private static final long serialVersionUID = 1L;

	Base64DecodeException(Throwable cause) {
		super(cause);
	}
}
