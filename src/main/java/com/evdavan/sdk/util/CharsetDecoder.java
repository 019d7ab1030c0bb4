/*
 * Turns bytes into text in a named charset; unknown names throw.
 */
package com.evdavan.sdk.util;

import java.io.UnsupportedEncodingException;

public class CharsetDecoder {

	public static String decode(byte[] data, String charsetName) throws UnsupportedEncodingException {
		return new String(data, charsetName);
	}
}
