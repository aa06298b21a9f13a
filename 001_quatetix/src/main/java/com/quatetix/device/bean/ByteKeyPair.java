package com.quatetix.device.bean;

/**
 * A key pair as the device encodes it.
 */
public class ByteKeyPair {
	private byte[] publicKey;
	private byte[] privateKey;

	public ByteKeyPair(byte[] publicKey, byte[] privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}
}
