/*
 * Holds an SM2 signature in the device's 64-byte layout: r in bytes 0 to 31 and s in bytes 32 to
 * 63. Unlike the key classes it has no bits prefix. decode reads the same offsets that encode
 * writes.
 */
package com.quatetix.device.bean;

import com.quatetix.util.Bytes;
import com.quatetix.util.PrintUtil;

/**
 * SM2 signature as the device encodes it: r (32 bytes), s (32 bytes).
 */
public class SM2refSignature {
	private byte[] r = new byte[32];
	private byte[] s = new byte[32];

	public SM2refSignature() {
	}

	public SM2refSignature(byte[] r, byte[] s) {
		this.r = r;
		this.s = s;
	}

	public byte[] getR() {
		return r;
	}

	public byte[] getS() {
		return s;
	}

	public int size() {
		return 64;
	}

	public byte[] encode() {
		byte[] out = new byte[64];
		// Each half must have at least 32 bytes, or System.arraycopy throws.
		System.arraycopy(r, 0, out, 0, 32);
		System.arraycopy(s, 0, out, 32, 32);
		return out;
	}

	public void decode(byte[] in) {
		r = Bytes.subbytes(in, 0, 32);
		s = Bytes.subbytes(in, 32, 32);
	}

	@Override
	public String toString() {
		return "SM2refSignature r=" + PrintUtil.toHexString(r) + " s=" + PrintUtil.toHexString(s);
	}
}
