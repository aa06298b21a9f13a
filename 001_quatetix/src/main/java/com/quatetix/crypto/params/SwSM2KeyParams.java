package com.quatetix.crypto.params;

import org.bouncycastle.crypto.CipherParameters;

/**
 * An SM2 key: keyIndex 0 carries its key material, 1..50 names a key pair held in the HSM, of
 * keyType 1 (encryption) or 2 (signing).
 */
public class SwSM2KeyParams implements CipherParameters {
	private int keyIndex;
	private int keyType;
	private int bits;

	public SwSM2KeyParams(int keyIndex, int keyType, int bits) {
		this.keyIndex = keyIndex;
		this.keyType = keyType;
		this.bits = bits;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyType() {
		return keyType;
	}

	public int getBits() {
		return bits;
	}
}
