/*
 * Passes init, sign and verify straight on to the SM2SignEngine it is given, which holds all the
 * state.
 */
package com.quatetix.crypto.encodings;

import com.quatetix.crypto.engines.SM2SignEngine;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Hands signing and verification of a hash on to the SM2 sign engine.
 */
public class SM2SignatureEncoding {
	private SM2SignEngine engine;

	public SM2SignatureEncoding(SM2SignEngine engine) {
		this.engine = engine;
	}

	public void init(boolean forSigning, CipherParameters param) {
		engine.init(forSigning, param);
	}

	public byte[] sign(byte[] in, int inOff, int inLen) {
		return engine.sign(in, inOff, inLen);
	}

	public boolean verify(byte[] sig, int sigOff, int sigLen, byte[] hash, int hashOff,
			int hashLen) {
		// The engine takes the hash first and the signature second, the reverse of this method's
		// parameter order.
		return engine.veryfiy(hash, hashOff, hashLen, sig, sigOff, sigLen);
	}
}
