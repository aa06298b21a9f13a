/*
 * Private half of an SM2 key: it adds the scalar d to the slot, key type and size fields held by
 * SwSM2KeyParams.
 */
package com.quatetix.crypto.params;

import java.math.BigInteger;

public class SM2PrivateKeyParameters extends SwSM2KeyParams {
	private BigInteger d;

	/**
	 * A signing key pair's private key.
	 */
	public SM2PrivateKeyParameters(int keyIndex, int bits, BigInteger d) {
		// Fixes keyType at 2, the signing pair.
		this(keyIndex, 2, bits, d);
	}

	public SM2PrivateKeyParameters(int keyIndex, int keyType, int bits, BigInteger d) {
		super(keyIndex, keyType, bits);
		this.d = d;
	}

	public BigInteger getD() {
		return d;
	}
}
