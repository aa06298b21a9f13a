/*
 * Converts ints to and from four big-endian bytes and copies byte ranges, for encoding and
 * decoding device messages.
 */
package com.quatetix.util;

/**
 * Big-endian conversions between ints and bytes, as the device protocol sends them.
 */
public class Bytes {

	public static byte[] int2bytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	public static int bytes2int(byte[] b) {
		return bytes2int(b, 0);
	}

	public static int bytes2int(byte[] b, int offset) {
		// Masking with 0xff stops sign extension: the bytes 0x00 0x00 0x00 0x80 give 128, not
		// -128.
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
				| ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	public static byte[] subbytes(byte[] b, int offset, int length) {
		byte[] sub = new byte[length];
		System.arraycopy(b, offset, sub, 0, length);
		return sub;
	}
}
