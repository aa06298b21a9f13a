/*
 * Public half of an SM2 key: the point's x and y, with keyType fixed at 2 (signing) and the slot
 * and size passed to SwSM2KeyParams.
 */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class SM2PublicKeyParameters extends SwSM2KeyParams {
	private BigInteger x;
	private BigInteger y;

	/**
	 * A signing key pair's public key.
	 */
	public SM2PublicKeyParameters(int keyIndex, int bits, BigInteger x, BigInteger y) {
		super(keyIndex, 2, bits);
		this.x = x;
		this.y = y;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}
}
