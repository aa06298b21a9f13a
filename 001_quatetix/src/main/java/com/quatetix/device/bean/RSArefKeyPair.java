/*
 * Pairs an RSA public key and private key in the device's encoding, as
 * SDSCrypto.generateRSAKeyPair returns them. It stores the references exactly as given.
 */
package com.quatetix.device.bean;

import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;

public class RSArefKeyPair {
	private IRSArefPublicKey publicKey;
	private IRSArefPrivateKey privateKey;

	public RSArefKeyPair(IRSArefPublicKey publicKey, IRSArefPrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public IRSArefPublicKey getPublicKey() {
		return publicKey;
	}

	public IRSArefPrivateKey getPrivateKey() {
		return privateKey;
	}
}
