package ait.com.webapplib.iab;

/**
 * Decodes the Base64 text of keys and signatures.
 */
public class Base64 {

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
