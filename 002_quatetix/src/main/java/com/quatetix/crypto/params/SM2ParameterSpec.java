package com.quatetix.crypto.params;

import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of an SM2 key agreement: flag 1 when this side initiates, 0 when it responds; the
 * key length in bits; the version written in front of the result; this side's temporary key
 * pair; this side's and the peer's IDs (null keeps the default).
 */
public class SM2ParameterSpec implements AlgorithmParameterSpec {
	private int flag;
	private int keyBits;
	private int majorVersion;
	private int minorVersion;
	private KeyPair keyPair;
	private byte[] ownId;
	private byte[] opId;

	public SM2ParameterSpec(int flag, int keyBits, int majorVersion, int minorVersion,
			KeyPair keyPair, byte[] ownId, byte[] opId) {
		this.flag = flag;
		this.keyBits = keyBits;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.keyPair = keyPair;
		this.ownId = ownId;
		this.opId = opId;
	}

	public int getFlag() {
		return flag;
	}

	public int getKeyBits() {
		return keyBits;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	public byte[] getOwnId() {
		return ownId;
	}

	public byte[] getOpId() {
		return opId;
	}
}
