/*
 * Tests SM2 encryption with SM2EncryptOldEngine and RSA key generation with SwRSAKeyPairGenerator
 * against the HSM processes of HsmStandIn. Each is tried with an external key, from strength 256
 * or 2048, and with a device key chosen by index << 16.
 */
package com.quatetix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetix.HsmStandIn;
import com.quatetix.asn1.pkcs.SM2Cipher;
import com.quatetix.crypto.engines.SM2EncryptOldEngine;
import com.quatetix.crypto.generators.SM2KeyPairGenerator;
import com.quatetix.crypto.generators.SwRSAKeyPairGenerator;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.crypto.params.SwRSAKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.util.PrintUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SM2 encryption and RSA key pairs through the lightweight classes, against the HSM stand-in.
 */
public class SM2EncryptAndRSATest {

	@BeforeClass
	public static void connect() throws Exception {
		// start also points the library's settings at the two HSM ports, so every device call in
		// this class reaches them.
		HsmStandIn.start();
	}

	private static AsymmetricCipherKeyPair sm2Pair(int strength) {
		SM2KeyPairGenerator generator = new SM2KeyPairGenerator();
		generator.init(new SM2KeyGenerationParameters(new SecureRandom(), strength));
		return generator.generateKeyPair();
	}

	@Test
	public void sm2EncryptionRoundTrips() {
		byte[] plain = "SM2 plaintext, external and device keys".getBytes();
		for (AsymmetricCipherKeyPair pair : new AsymmetricCipherKeyPair[] { sm2Pair(256),
				sm2Pair(5 << 16) }) {
			SM2EncryptOldEngine engine = new SM2EncryptOldEngine();
			engine.init(true, pair.getPublic());
			byte[] cipher = engine.processBlock(plain, 0, plain.length);
			SM2Cipher parsed = new SM2Cipher(cipher);
			assertEquals(plain.length, parsed.getCipherText().length);
			// Checks that the plaintext's hex appears nowhere in the ciphertext's hex.
			assertFalse(PrintUtil.toHexString(cipher).contains(PrintUtil.toHexString(plain)));
			engine.init(false, pair.getPrivate());
			assertArrayEquals(plain, engine.processBlock(cipher, 0, cipher.length));
			// only the given ranges are encrypted and decrypted
			engine.init(true, pair.getPublic());
			// Offset 4 and length 9 pick the word plaintext out of the message.
			cipher = engine.processBlock(plain, 4, 9);
			// A zeroed buffer of cipher.length + 7 bytes holds the ciphertext at offset 3, leaving
			// 3 bytes before it and 4 after it that decryption must ignore.
			byte[] padded = Arrays.copyOf(new byte[3], cipher.length + 7);
			System.arraycopy(cipher, 0, padded, 3, cipher.length);
			engine.init(false, pair.getPrivate());
			assertEquals("plaintext", new String(engine.processBlock(padded, 3, cipher.length)));
		}
		assertEquals(5, ((SM2PublicKeyParameters) sm2Pair(5 << 16).getPublic()).getKeyIndex());
		assertEquals(0, ((SM2PrivateKeyParameters) sm2Pair(256).getPrivate()).getKeyIndex());
	}

	private static AsymmetricCipherKeyPair rsaPair(int strength) {
		SwRSAKeyPairGenerator generator = new SwRSAKeyPairGenerator();
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537),
				new SecureRandom(), strength, 80));
		return generator.generateKeyPair();
	}

	@Test
	public void rsaPairsFromTheHsm() throws Exception {
		// Checks the 2048-bit CRT key: n equals p times q, e times d is 1 modulo lcm(p - 1, q -
		// 1), and dP equals d mod (p - 1).
		RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) rsaPair(2048).getPrivate();
		BigInteger p = priv.getP(), q = priv.getQ();
		assertEquals(2048, priv.getModulus().bitLength());
		assertEquals(priv.getModulus(), p.multiply(q));
		BigInteger p1 = p.subtract(BigInteger.ONE), q1 = q.subtract(BigInteger.ONE);
		BigInteger lcm = p1.multiply(q1).divide(p1.gcd(q1));
		BigInteger ed = priv.getPublicExponent().multiply(priv.getExponent());
		assertTrue(ed.mod(lcm).equals(BigInteger.ONE));
		assertEquals(priv.getDP(), priv.getExponent().mod(p1));

		SwRSAKeyParameters device = (SwRSAKeyParameters) rsaPair(4 << 16).getPublic();
		assertEquals(4, device.getKeyIndex());
		// The modulus that the factory exports for index 4 with type 2, read as unsigned, must
		// match the generator's device key.
		byte[] n = SDSFactory.getInstance().getRSAPublicKey(4, 2).getN();
		assertEquals(new BigInteger(1, n), device.getModulus());
	}
}
