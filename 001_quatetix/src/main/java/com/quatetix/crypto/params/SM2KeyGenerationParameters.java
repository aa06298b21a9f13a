package com.quatetix.crypto.params;

import org.bouncycastle.crypto.KeyGenerationParameters;

import java.security.SecureRandom;

/**
 * strength: the key size in bits, or (keyIndex << 16) to take the HSM's signing pair keyIndex.
 */
public class SM2KeyGenerationParameters extends KeyGenerationParameters {

	public SM2KeyGenerationParameters(SecureRandom random, int strength) {
		super(random, strength);
	}
}
