/*
 * Tests SM2SignEngine's signature forms, which follow the SM2 signature type of the settings file
 * named by a system property. Type 1 and type 4 give a DER SEQUENCE, type 2 gives two bare DER
 * INTEGERs, and type 3 gives 64 raw bytes of r and s. Verification is expected to accept each form
 * and to throw RuntimeCryptoException, rather than return false, on unreadable or wrong
 * signatures. One pair made in @BeforeClass is shared; useType switches the settings and the
 * @After hook puts type 1 back.
 */
package com.quatetix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.engines.SM2SignEngine;
import com.quatetix.crypto.generators.SM2KeyPairGenerator;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.jce.provider.QuatetixProvider;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.ConfigFileUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 002's SM2SignEngine in the signature forms of the settings' SM2 signature type.
 */
public class SM2SignEngineTest {
	private static final byte[] HASH = "thirty-two bytes of a hash value".getBytes();
	private static AsymmetricCipherKeyPair pair;

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
		SM2KeyPairGenerator generator = new SM2KeyPairGenerator();
		generator.init(new SM2KeyGenerationParameters(new SecureRandom(), 256));
		pair = generator.generateKeyPair();
	}

	@After
	public void backToType1() throws Exception {
		// Tests that never call useType, such as the type 1 test, rely on this reset when JUnit
		// runs them after one that switched type.
		System.setProperty(ConfigFileUtil.CONFIG_PROPERTY, HsmStandIn.settings(1));
	}

	private static void useType(int type) throws Exception {
		System.setProperty(ConfigFileUtil.CONFIG_PROPERTY, HsmStandIn.settings(type));
	}

	private static byte[] sign() {
		SM2SignEngine engine = new SM2SignEngine();
		engine.init(true, pair.getPrivate());
		return engine.sign(HASH, 0, HASH.length);
	}

	private static boolean verify(byte[] sig) {
		SM2SignEngine engine = new SM2SignEngine();
		engine.init(false, pair.getPublic());
		return engine.veryfiy(HASH, 0, HASH.length, sig, 0, sig.length);
	}

	@Test
	public void type1SignsSequenceAndReadsAllThreeForms() throws Exception {
		byte[] sig = sign();
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(sig));
		assertEquals(2, seq.size());
		// getDEREncoded keeps each INTEGER's tag and length, so joining r and s gives the type 2
		// form.
		byte[] r = ((DERInteger) seq.getObjectAt(0)).getDEREncoded();
		byte[] s = ((DERInteger) seq.getObjectAt(1)).getDEREncoded();
		byte[] integers = new byte[r.length + s.length];
		System.arraycopy(r, 0, integers, 0, r.length);
		System.arraycopy(s, 0, integers, r.length, s.length);
		byte[] rs = new byte[64];
		// As fixed 32-byte unsigned values, r followed by s makes the 64-byte type 3 form.
		byte[] rv = BigIntegerUitl.asUnsigned32ByteArray(((DERInteger) seq.getObjectAt(0)).getPositiveValue());
		byte[] sv = BigIntegerUitl.asUnsigned32ByteArray(((DERInteger) seq.getObjectAt(1)).getPositiveValue());
		System.arraycopy(rv, 0, rs, 0, 32);
		System.arraycopy(sv, 0, rs, 32, 32);
		assertTrue(verify(sig));
		assertTrue(verify(integers));
		assertTrue(verify(rs));
		try {
			// Three bytes fit none of the three forms.
			verify(new byte[] { 1, 2, 3 });
			fail();
		} catch (RuntimeCryptoException expected) {
		}
		// Flipping one bit of r leaves a well-formed signature that no longer matches, and the
		// engine is expected to throw here too.
		rs[5] ^= 1;
		try {
			verify(rs);
			fail();
		} catch (RuntimeCryptoException expected) {
		}
	}

	@Test
	public void type2SignsTwoConcatenatedIntegers() throws Exception {
		useType(2);
		byte[] sig = sign();
		ASN1InputStream in = new ASN1InputStream(sig);
		DERInteger.getInstance(in.readObject());
		DERInteger.getInstance(in.readObject());
		// Null from readObject shows that nothing follows the two INTEGERs.
		assertEquals(null, in.readObject());
		assertTrue(verify(sig));
	}

	@Test
	public void type3SignsSixtyFourBytes() throws Exception {
		useType(3);
		byte[] sig = sign();
		assertEquals(64, sig.length);
		assertTrue(verify(sig));
	}

	@Test
	public void otherTypesSignSequenceAndVerifyIt() throws Exception {
		useType(4);
		byte[] sig = sign();
		assertEquals(0x30, sig[0]);
		assertTrue(verify(sig));
	}

	@Test
	public void signAndVerifyTakeOnlyTheGivenRanges() {
		// HASH sits at offset 4 of the buffer, so verifying over plain HASH succeeds only if sign
		// read just those 32 bytes.
		byte[] buffer = ("...." + new String(HASH) + "....").getBytes();
		SM2SignEngine engine = new SM2SignEngine();
		engine.init(true, pair.getPrivate());
		byte[] sig = engine.sign(buffer, 4, HASH.length);
		assertTrue(verify(sig));
		// Five bytes before the signature and four after it check that veryfiy reads only its
		// given offset and length.
		byte[] padded = new byte[sig.length + 9];
		System.arraycopy(sig, 0, padded, 5, sig.length);
		engine.init(false, pair.getPublic());
		assertTrue(engine.veryfiy(buffer, 4, HASH.length, padded, 5, sig.length));
	}

	@Test
	public void providerSignatureRunsThroughThisEngine() throws Exception {
		QuatetixProvider provider = new QuatetixProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", provider);
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		// The type is switched after the keys are made; the 0x02 check below expects the
		// provider's signature to follow the type in force when it signs.
		useType(2);
		Signature signature = Signature.getInstance("SM3WithSM2", provider);
		signature.initSign(keys.getPrivate());
		signature.update(HASH);
		byte[] sig = signature.sign();
		// only this part's engine writes two bare INTEGERs
		assertEquals(0x02, sig[0]);
		signature.initVerify(keys.getPublic());
		signature.update(HASH);
		assertTrue(signature.verify(sig));
		// verify resets the Signature, so this second check covers only the new bytes. Unlike the
		// engine, which throws, the provider is expected to return false.
		signature.update("another message".getBytes());
		assertFalse(signature.verify(sig));
	}
}
