package com.quatetix.device.bean.inf;

/**
 * RSA public key as the device encodes it: bits, then n and e right-aligned in fields of 256
 * bytes (keys of 1024 to 2048 bits) or 512 bytes (other sizes).
 */
public interface IRSArefPublicKey {
	int size();

	byte[] encode();

	byte[] getN();

	byte[] getE();
}
