/*
 * Pairs an SM2 public key and private key in the device's encoding, as
 * SDSCrypto.generateSM2KeyPair returns them.
 */
package com.quatetix.device.bean;

public class SM2refKeyPair {
	private SM2refPublicKey publicKey;
	private SM2refPrivateKey privateKey;

	public SM2refKeyPair(SM2refPublicKey publicKey, SM2refPrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public SM2refPublicKey getPublicKey() {
		return publicKey;
	}

	public SM2refPrivateKey getPrivateKey() {
		return privateKey;
	}
}
