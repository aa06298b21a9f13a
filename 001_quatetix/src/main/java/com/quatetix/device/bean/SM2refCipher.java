package com.quatetix.device.bean;

import com.quatetix.util.Bytes;
import com.quatetix.util.PrintUtil;

/**
 * SM2 ciphertext as the device encodes it: x, y (the point C1, 32 bytes each), M (the hash C3,
 * 32 bytes), L (the length of C), C (the ciphertext C2).
 */
public class SM2refCipher {
	private byte[] x = new byte[32];
	private byte[] y = new byte[32];
	private byte[] M = new byte[32];
	private byte[] C = new byte[0];

	public SM2refCipher() {
	}

	public SM2refCipher(byte[] x, byte[] y, byte[] M, byte[] C) {
		this.x = x;
		this.y = y;
		this.M = M;
		this.C = C;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getM() {
		return M;
	}

	public byte[] getC() {
		return C;
	}

	public int getCLength() {
		return C.length;
	}

	public int size() {
		return 32 * 3 + 4 + C.length;
	}

	public byte[] encode() {
		byte[] out = new byte[size()];
		System.arraycopy(x, 0, out, 0, 32);
		System.arraycopy(y, 0, out, 32, 32);
		System.arraycopy(M, 0, out, 64, 32);
		System.arraycopy(Bytes.int2bytes(C.length), 0, out, 96, 4);
		System.arraycopy(C, 0, out, 100, C.length);
		return out;
	}

	public void decode(byte[] in) {
		x = Bytes.subbytes(in, 0, 32);
		y = Bytes.subbytes(in, 32, 32);
		M = Bytes.subbytes(in, 64, 32);
		C = Bytes.subbytes(in, 100, Bytes.bytes2int(in, 96));
	}

	@Override
	public String toString() {
		return "SM2refCipher x=" + PrintUtil.toHexString(x) + " y=" + PrintUtil.toHexString(y)
				+ " M=" + PrintUtil.toHexString(M) + " C=" + PrintUtil.toHexString(C);
	}
}
