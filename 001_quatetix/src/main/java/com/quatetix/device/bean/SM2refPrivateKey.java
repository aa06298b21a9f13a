/*
 * Holds an SM2 private key in the device's 36-byte layout: 4 bytes of bits, then 32 bytes of d.
 * decode reads back the offsets that encode writes.
 */
package com.quatetix.device.bean;

import com.quatetix.util.Bytes;

/**
 * SM2 private key as the device encodes it: bits, d (32 bytes).
 */
public class SM2refPrivateKey {
	/**
	 * Stays 256 unless decode reads another value, and the byte[] constructor does not change it.
	 */
	private int bits = 256;
	private byte[] d = new byte[32];

	public SM2refPrivateKey() {
	}

	public SM2refPrivateKey(byte[] d) {
		this.d = d;
	}

	public int getBits() {
		return bits;
	}

	public byte[] getD() {
		return d;
	}

	public int size() {
		return 4 + 32;
	}

	public byte[] encode() {
		byte[] out = new byte[size()];
		System.arraycopy(Bytes.int2bytes(bits), 0, out, 0, 4);
		// System.arraycopy throws if d has fewer than 32 bytes. Bytes past 32 are dropped.
		System.arraycopy(d, 0, out, 4, 32);
		return out;
	}

	public void decode(byte[] in) {
		bits = Bytes.bytes2int(in);
		d = Bytes.subbytes(in, 4, 32);
	}
}
