package com.quatetix.crypto.params;

import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

/**
 * An RSA key that may be held in the HSM: keyIndex 0 carries its key material.
 */
public class SwRSAKeyParameters extends RSAKeyParameters {
	private int keyIndex;

	public SwRSAKeyParameters(int keyIndex, boolean isPrivate, BigInteger modulus,
			BigInteger exponent) {
		super(isPrivate, modulus, exponent);
		this.keyIndex = keyIndex;
	}

	public int getKeyIndex() {
		return keyIndex;
	}
}
