/*
 * Runs SM2 key agreement through the provider's KeyAgreement, with long-term keys held on the HSM.
 * Each side inits with its device private key and an SM2ParameterSpec. It then gives the peer's
 * long-term encryption public key in a non-final doPhase and the peer's temporary public key in
 * the final one, before calling generateSecret. The tests expect the initiator and responder to
 * reach the same secret, InvalidKeyException for keys that are not encryption keys of slots 1 to
 * 50, and IllegalStateException when phases are skipped.
 */
package com.quatetix.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.params.SM2ParameterSpec;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SM2 key agreement through the provider, on the HSM's encryption keys of slots 1 and 2.
 */
public class JCESM2KeyAgreementTest {
	private static final QuatetixProvider PROVIDER = new QuatetixProvider();
	private static final byte[] ID_A = "alice@example".getBytes();
	private static final byte[] ID_B = "bob@example".getBytes();

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
	}

	/**
	 * Holds no scalar (zero); the index and type are what the test uses to pick a device key.
	 */
	private static JCESM2PrivateKey deviceKey(int index, int type) {
		return new JCESM2PrivateKey(new SM2PrivateKeyParameters(index, type, 256, BigInteger.ZERO),
				null);
	}

	private static JCESM2PublicKey encryptionPublicKey(int index) throws Exception {
		// Type 1 is the key the test treats as the slot's encryption key. It is read from the
		// device and wrapped as a software public key.
		SM2refPublicKey key = SDSFactory.getInstance().getSM2PublicKey(index, 1);
		return new JCESM2PublicKey(new SM2PublicKeyParameters(0, 256,
				new BigInteger(1, key.getX()), new BigInteger(1, key.getY())));
	}

	private static KeyPair temporaryPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", PROVIDER);
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	private static byte[] agree(int flag, int slot, KeyPair tmp, byte[] ownId, byte[] opId,
			int peerSlot, KeyPair peerTmp) throws Exception {
		KeyAgreement agreement = KeyAgreement.getInstance("SM2", PROVIDER);
		// 128 key bits and version 1.2, so the secret is 2 + 16 = 18 bytes beginning 1, 2.
		agreement.init(deviceKey(slot, 1), new SM2ParameterSpec(flag, 128, 1, 2, tmp, ownId, opId));
		agreement.doPhase(encryptionPublicKey(peerSlot), false);
		agreement.doPhase(peerTmp.getPublic(), true);
		return agreement.generateSecret();
	}

	@Test
	public void bothPartiesReachTheSameSecret() throws Exception {
		KeyPair tmpA = temporaryPair();
		KeyPair tmpB = temporaryPair();
		byte[] a = agree(1, 1, tmpA, ID_A, ID_B, 2, tmpB);
		// B responds with flag 0, its own slot and temporary pair, and the IDs swapped.
		byte[] b = agree(0, 2, tmpB, ID_B, ID_A, 1, tmpA);
		assertEquals(2 + 128 / 8, a.length);
		assertEquals(1, a[0]);
		assertEquals(2, a[1]);
		assertArrayEquals(a, b);
	}

	@Test
	public void onlyEncryptionKeysOfSlots1To50() throws Exception {
		KeyPair tmp = temporaryPair();
		// A type 2 key of slot 1 and a type 1 key of slot 51 must both be refused at init.
		for (JCESM2PrivateKey key : new JCESM2PrivateKey[] { deviceKey(1, 2), deviceKey(51, 1) }) {
			try {
				KeyAgreement.getInstance("SM2", PROVIDER).init(key,
						new SM2ParameterSpec(1, 128, 1, 2, tmp, ID_A, ID_B));
				fail();
			} catch (InvalidKeyException expected) {
			}
		}
	}

	@Test(expected = IllegalStateException.class)
	public void lastPhaseNeedsTheFirst() throws Exception {
		KeyPair tmp = temporaryPair();
		KeyAgreement agreement = KeyAgreement.getInstance("SM2", PROVIDER);
		agreement.init(deviceKey(1, 1), new SM2ParameterSpec(1, 128, 1, 2, tmp, ID_A, ID_B));
		agreement.doPhase(temporaryPair().getPublic(), true);
	}

	@Test(expected = IllegalStateException.class)
	public void aNewInitGivesNoSecretBeforeItsLastPhase() throws Exception {
		KeyPair tmp = temporaryPair();
		SM2ParameterSpec spec = new SM2ParameterSpec(1, 128, 1, 2, tmp, ID_A, ID_B);
		KeyAgreement agreement = KeyAgreement.getInstance("SM2", PROVIDER);
		agreement.init(deviceKey(1, 1), spec);
		agreement.doPhase(encryptionPublicKey(2), false);
		agreement.doPhase(temporaryPair().getPublic(), true);
		agreement.generateSecret();
		// Re-initialising clears the finished agreement, so generateSecret has no phases to work
		// from.
		agreement.init(deviceKey(1, 1), spec);
		agreement.generateSecret();
	}
}
