package com.evvivan.u3d.plugins.google.iab;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class SignatureVerifier {
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	private static final String KEY_FACTORY_ALGORITHM = "RSA";

	/**
	 * Decodes Base64 encoded public key into a Java Security PublicKey.
	 * @param encodedPublicKey
	 * @return public key
	 */
	public static PublicKey decodePublicKey(String encodedPublicKey) {
		PublicKey publicKey = null;
		try {
			byte[] decodedKey = Base64Codec.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
			return publicKey;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (Base64DecodeException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the receipt was signed with the given signature.
	 * Unsigned receipts are accepted only for "android.test." skus.
	 * 
	 * @param sku
	 *            the sku.
	 * @param base64PublicKey
	 *            the base64-encoded public key to use for verifying.
	 * @param receipt
	 *            the signed data
	 * @param signature
	 *            the signature for the data
	 * @return true if the receipt is accepted
	 */
	public static boolean verifyPurchase(String sku, String base64PublicKey,
			String receipt, String signature){
		if (receipt == null || sku == null) {
			return false;
		}

		if (!TextUtils.isEmpty(signature)) {
			PublicKey key = null;
			try {
				key = SignatureVerifier.decodePublicKey(base64PublicKey);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (key != null) {
				return SignatureVerifier.verifySignature(key, receipt, signature);
			} else {
				return false;
			}
		} else {
			return sku.startsWith("android.test.");
		}
	}

	/**
	 * Verifies that the signature matches the computed signature on the data.
	 * Returns true if the data is correctly signed.
	 * 
	 * @param publicKey
	 *            public key to verify with
	 * @param signedData
	 *            signed data
	 * @param signature
	 *            base64-encoded signature
	 * @return true if the data and signature match
	 */
	public static boolean verifySignature(PublicKey publicKey,
			String signedData, String signature) {
		boolean result = false;
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (sig.verify(Base64Codec.decode(signature))) {
				result = true;
			}
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (SignatureException e) {
		} catch (Base64DecodeException e) {
		}
		return result;
	}
}
