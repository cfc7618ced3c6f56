/*
 * Builds an RSA PublicKey from Base64 text by decoding the text and parsing the bytes as an X.509
 * key spec.
 */
package ait.com.webapplib.iab;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {

	/**
	 * The RSA public key from its Base64 X.509 encoding, as Google Play gives it.
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey)
			throws NoSuchAlgorithmException, InvalidKeyException, Base64DecoderException {
		// Undecodable text throws Base64DecoderException before any key parsing.
		byte[] decodedKey = Base64.decode(encodedPublicKey);
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (InvalidKeySpecException e) {
			// Bad key bytes surface as InvalidKeyException, so callers catch a single key error
			// type.
			throw new InvalidKeyException(e);
		}
	}
}
