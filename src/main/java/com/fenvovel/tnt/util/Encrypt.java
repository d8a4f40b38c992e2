package com.fenvovel.tnt.util;

import java.nio.charset.StandardCharsets;

/**
 * Reversible obfuscation of locally stored credentials: UTF-8 bytes XORed with a fixed key, as
 * lowercase hex. Null stays null.
 */
public class Encrypt {

	/**
	 * Byte i of the input is XORed with key byte i mod the key length.
	 */
	private static final byte[] KEY = "fenvovel-tnt".getBytes(StandardCharsets.US_ASCII);

	public Encrypt() {
	}

	public String encryptString(String s) {
		if (s == null) {
			return null;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		StringBuilder hex = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The mask maps the signed XOR result into 0..255. For example, 0xA7 then yields the
			// digits 'a' and '7'.
			int v = (b[i] ^ KEY[i % KEY.length]) & 0xFF;
			hex.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xF, 16));
		}
		return hex.toString();
	}

	public String decryptString(String s) {
		if (s == null) {
			return null;
		}
		// An odd-length input drops its last character, and a non-hex pair makes parseInt throw.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int v = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
			// The same key byte at the same index undoes encryptString's XOR.
			b[i] = (byte) (v ^ KEY[i % KEY.length]);
		}
		return new String(b, StandardCharsets.UTF_8);
	}
}
