/*
 * Converts an SM2 public key between the 65-byte uncompressed form (04, then 32 bytes of x, then
 * 32 bytes of y) and a java.security ECPoint. getPublicKey writes the same layout that the
 * DERBitString constructor reads.
 */
package com.quatetix.asn1.pkcs;

import com.quatetix.util.BigIntegerUitl;

import org.bouncycastle.asn1.DERBitString;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * An SM2 public key as the uncompressed point 04 || x || y.
 */
public class SM2PublicKeyStructure {
	private ECPoint q;

	public SM2PublicKeyStructure(DERBitString key) {
		byte[] bytes = key.getBytes();
		// Accepts only 65 bytes that start with 4, so compressed or otherwise sized points are
		// rejected here.
		if (bytes.length != 65 || bytes[0] != 4) {
			throw new IllegalArgumentException("not an uncompressed SM2 point");
		}
		byte[] x = new byte[32];
		byte[] y = new byte[32];
		System.arraycopy(bytes, 1, x, 0, 32);
		System.arraycopy(bytes, 33, y, 0, 32);
		// BigInteger(1, ...) reads each 32-byte half as unsigned, so a leading byte of 0x80 or
		// more still gives a positive coordinate.
		q = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
	}

	public SM2PublicKeyStructure(ECPoint q) {
		this.q = q;
	}

	public ECPoint getQ() {
		return q;
	}

	public byte[] getPublicKey() {
		byte[] out = new byte[65];
		out[0] = 4;
		System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(q.getAffineX()), 0, out, 1, 32);
		System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(q.getAffineY()), 0, out, 33, 32);
		return out;
	}
}
