/*
 * Exercises DSAKeyPairGenerator and DSASigner in two modes chosen by the parameters. Generated P,
 * Q and G give software DSA, while P = Q = 0 yields an SM2 pair on the HSM. With a nonzero G, the
 * test expects the public parameters' P and Q to hold the X and Y of an existing device key. Each
 * case generates a pair and runs signAndVerify over one fixed hash.
 */
package com.quatetix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.generators.DSAKeyPairGenerator;
import com.quatetix.crypto.signers.DSASigner;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refPublicKey;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DSAKeyPairGenerator and DSASigner: software DSA, and SM2 on the HSM when P = Q = 0.
 */
public class DSATest {
	/**
	 * Exactly 32 bytes. The other message in softwareDsa is also 32 bytes, so its failed check
	 * comes from a different hash, not a different length.
	 */
	private static final byte[] HASH = "thirty-two bytes of a hash value".getBytes();
	private static final SecureRandom RANDOM = new SecureRandom();

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
	}

	private static AsymmetricCipherKeyPair generate(DSAParameters params) {
		DSAKeyPairGenerator generator = new DSAKeyPairGenerator();
		generator.init(new DSAKeyGenerationParameters(RANDOM, params));
		return generator.generateKeyPair();
	}

	/**
	 * Always signs HASH, then reinitialises the same signer for verification and checks r and s
	 * against the bytes given, which may differ from HASH.
	 */
	private static boolean signAndVerify(AsymmetricCipherKeyPair pair, byte[] verified) {
		DSASigner signer = new DSASigner();
		signer.init(true, pair.getPrivate());
		BigInteger[] rs = signer.generateSignature(HASH);
		signer.init(false, pair.getPublic());
		return signer.verifySignature(verified, rs[0], rs[1]);
	}

	@Test
	public void softwareDsa() {
		DSAParametersGenerator paramGen = new DSAParametersGenerator();
		paramGen.init(512, 20, RANDOM);
		AsymmetricCipherKeyPair pair = generate(paramGen.generateParameters());
		assertTrue(signAndVerify(pair, HASH));
		assertFalse(signAndVerify(pair, "another hash of thirty-two bytes".getBytes()));
	}

	@Test
	public void zeroParametersMakeAnSM2PairOnTheHsm() {
		AsymmetricCipherKeyPair pair = generate(new DSAParameters(BigInteger.ZERO,
				BigInteger.ZERO, BigInteger.ZERO));
		assertTrue(((DSAPublicKeyParameters) pair.getPublic()).getParameters().getP().signum() > 0);
		assertTrue(signAndVerify(pair, HASH));
	}

	@Test
	public void gNamesTheHsmKeyOfThatSlotAndType() throws Exception {
		// Each row is G, then the slot and key type whose device public key the pair should match:
		// G 5 with slot 5 type 2, and G 55 with slot 5 type 1.
		int[][] cases = { { 5, 5, 2 }, { 55, 5, 1 } };
		for (int[] c : cases) {
			AsymmetricCipherKeyPair pair = generate(new DSAParameters(BigInteger.ZERO,
					BigInteger.ZERO, BigInteger.valueOf(c[0])));
			SM2refPublicKey expected = SDSFactory.getInstance().getSM2PublicKey(c[1], c[2]);
			DSAParameters params = ((DSAPublicKeyParameters) pair.getPublic()).getParameters();
			assertEquals(new BigInteger(1, expected.getX()), params.getP());
			assertEquals(new BigInteger(1, expected.getY()), params.getQ());
			assertTrue(signAndVerify(pair, HASH));
		}
	}
}
