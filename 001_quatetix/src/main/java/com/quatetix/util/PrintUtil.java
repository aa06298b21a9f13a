/*
 * Renders bytes as lowercase hex, two digits per byte with the high nibble first; null gives the
 * text null.
 */
package com.quatetix.util;

public class PrintUtil {

	public static String toHexString(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder(data.length * 2);
		for (byte b : data) {
			buf.append(Character.forDigit((b >> 4) & 0xf, 16)).append(
					Character.forDigit(b & 0xf, 16));
		}
		return buf.toString();
	}
}
