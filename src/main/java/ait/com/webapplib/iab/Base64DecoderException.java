/*
 * Signals Base64 text that cannot be decoded.
 */
package ait.com.webapplib.iab;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message) {
		super(message);
	}
}
