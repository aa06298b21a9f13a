/*
 * Adapts SM2KeyPairGenerator to the JCA KeyPairGeneratorSpi: initialize hands the strength and
 * random source to the engine, and generateKeyPair wraps the engine's lightweight pair in
 * JCESM2PublicKey and JCESM2PrivateKey.
 */
package com.quatetix.jce.provider;

import com.quatetix.crypto.generators.SM2KeyPairGenerator;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/**
 * KeyPairGenerator SM2: strength 256 makes a new pair on the HSM; (keyIndex << 16) takes the
 * HSM's signing pair keyIndex.
 */
public class SM2KeyPairGeneratorSpi extends KeyPairGeneratorSpi {
	private SM2KeyPairGenerator engine = new SM2KeyPairGenerator();
	private boolean initialised = false;

	@Override
	public void initialize(int strength, SecureRandom random) {
		engine.init(new SM2KeyGenerationParameters(random, strength));
		initialised = true;
	}

	@Override
	public KeyPair generateKeyPair() {
		if (!initialised) {
			// Without an explicit initialize call, SM2Util.BITS and a fresh SecureRandom are used.
			initialize(SM2Util.BITS, new SecureRandom());
		}
		AsymmetricCipherKeyPair pair = engine.generateKeyPair();
		SM2PublicKeyParameters pub = (SM2PublicKeyParameters) pair.getPublic();
		// The public parameters go to the private key as well; a private key built without them is
		// refused for SM3WithSM2 signing, as SM2ProviderTest checks.
		return new KeyPair(new JCESM2PublicKey(pub), new JCESM2PrivateKey(
				(SM2PrivateKeyParameters) pair.getPrivate(), pub));
	}
}
