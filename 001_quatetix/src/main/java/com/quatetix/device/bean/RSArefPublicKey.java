package com.quatetix.device.bean;

import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;

/**
 * RSA public key in the device's encoding; the fields stay in their fixed-length form.
 */
public class RSArefPublicKey implements IRSArefPublicKey {
	protected int bits;
	protected byte[][] fields;

	/**
	 * Decodes the fields from the device's encoding; halves[i] marks a half-length field.
	 */
	protected RSArefPublicKey(byte[] encoded, boolean[] halves) {
		bits = Bytes.bytes2int(encoded);
		int len = fieldLength(bits);
		fields = new byte[halves.length][];
		int offset = 4;
		for (int i = 0; i < halves.length; i++) {
			int l = halves[i] ? len / 2 : len;
			fields[i] = Bytes.subbytes(encoded, offset, l);
			offset += l;
		}
	}

	public RSArefPublicKey(byte[] encoded) {
		this(encoded, new boolean[] { false, false });
	}

	/**
	 * 256 bytes for keys of 1024 to 2048 bits, 512 bytes otherwise.
	 */
	static int fieldLength(int bits) {
		return bits >= 1024 && bits <= 2048 ? 256 : 512;
	}

	public int getBits() {
		return bits;
	}

	public int size() {
		int size = 4;
		for (byte[] field : fields) {
			size += field.length;
		}
		return size;
	}

	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Bytes.int2bytes(bits), 0, 4);
		for (byte[] field : fields) {
			out.write(field, 0, field.length);
		}
		return out.toByteArray();
	}

	public byte[] getN() {
		return fields[0];
	}

	public byte[] getE() {
		return fields[1];
	}
}
