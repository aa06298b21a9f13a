package com.quatetix.crypto.params;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

/**
 * An RSA private key that may be held in the HSM: keyIndex 0 carries its key material.
 */
public class SwRSAPrivateCrtKeyParameters extends RSAPrivateCrtKeyParameters {
	private int keyIndex;

	public SwRSAPrivateCrtKeyParameters(int keyIndex, BigInteger modulus,
			BigInteger publicExponent, BigInteger privateExponent, BigInteger p, BigInteger q,
			BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
		this.keyIndex = keyIndex;
	}

	public int getKeyIndex() {
		return keyIndex;
	}
}
