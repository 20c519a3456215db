package com.evvivan.u3d.plugins.google.iab;

import android.util.Base64;

class Base64Codec {
	/**
	 * Decodes Base64 text, as the billing service writes keys and signatures.
	 */
	static byte[] decode(String s) throws Base64DecodeException {
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecodeException(e);
		}
	}
}
