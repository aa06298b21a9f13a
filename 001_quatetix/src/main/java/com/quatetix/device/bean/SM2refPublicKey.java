/*
 * Holds an SM2 public key in the device's 68-byte layout: bits at offset 0, x at offset 4 and y at
 * offset 36. encode writes these fields and decode reads them back at the same offsets. SDSCrypto
 * fills an empty instance through decode with the bytes the HSM exports.
 */
package com.quatetix.device.bean;

import com.quatetix.util.Bytes;
import com.quatetix.util.PrintUtil;

/**
 * SM2 public key as the device encodes it: bits, x (32 bytes), y (32 bytes).
 */
public class SM2refPublicKey {
	private int bits = 256;
	private byte[] x = new byte[32];
	private byte[] y = new byte[32];

	public SM2refPublicKey() {
	}

	public SM2refPublicKey(byte[] x, byte[] y) {
		this.x = x;
		this.y = y;
	}

	public int getBits() {
		return bits;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	/**
	 * A fixed 4 + 32 + 32 = 68 bytes, whatever the lengths of x and y.
	 */
	public int size() {
		return 4 + 32 + 32;
	}

	public byte[] encode() {
		byte[] out = new byte[size()];
		System.arraycopy(Bytes.int2bytes(bits), 0, out, 0, 4);
		System.arraycopy(x, 0, out, 4, 32);
		// Each coordinate must have at least 32 bytes, or System.arraycopy throws, and only its
		// first 32 bytes are written.
		System.arraycopy(y, 0, out, 36, 32);
		return out;
	}

	public void decode(byte[] in) {
		bits = Bytes.bytes2int(in);
		x = Bytes.subbytes(in, 4, 32);
		y = Bytes.subbytes(in, 36, 32);
	}

	@Override
	public String toString() {
		return "SM2refPublicKey bits=" + bits + " x=" + PrintUtil.toHexString(x) + " y="
				+ PrintUtil.toHexString(y);
	}
}
