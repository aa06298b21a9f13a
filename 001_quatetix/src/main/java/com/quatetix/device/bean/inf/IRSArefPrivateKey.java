package com.quatetix.device.bean.inf;

/**
 * RSA private key as the device encodes it: bits, n, e, d in full-length fields, then the primes,
 * their exponents and the coefficient in half-length fields, each right-aligned.
 */
public interface IRSArefPrivateKey {
	int size();

	byte[] encode();

	int getBits();

	byte[] getN();

	byte[] getE();

	byte[] getD();

	byte[] getPrime1();

	byte[] getPrime2();

	byte[] getDPrime1();

	byte[] getDPrime2();

	byte[] getCoef();
}
