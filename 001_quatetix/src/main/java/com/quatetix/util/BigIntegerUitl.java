package com.quatetix.util;

import java.math.BigInteger;

public class BigIntegerUitl {

	/**
	 * Reads the bytes as an unsigned big-endian number.
	 */
	public static BigInteger toPositiveInteger(byte[] in) {
		return new BigInteger(1, in);
	}

	/**
	 * The value as exactly 32 unsigned big-endian bytes, left-padded with zeros.
	 */
	public static byte[] asUnsigned32ByteArray(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] out = new byte[32];
		int len = Math.min(bytes.length, 32);
		System.arraycopy(bytes, bytes.length - len, out, 32 - len, len);
		return out;
	}
}
