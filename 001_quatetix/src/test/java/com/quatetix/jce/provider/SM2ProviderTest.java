/*
 * Uses JCA getInstance calls with a QuatetixProvider instance, which is not registered globally,
 * to generate SM2 pairs and to sign and verify. Several tests run once with an external pair from
 * strength 256 and once with HSM pair 3 from 3 << 16. Together they cover key indexes, DER and raw
 * r||s signatures, range handling in SM2SignEngine, verification by an external copy of a device
 * key, other digests and the public key's encoding.
 */
package com.quatetix.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.engines.SM2SignEngine;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.util.BigIntegerUitl;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SM2 key pairs and signatures through the JCA provider, against the HSM stand-in.
 */
public class SM2ProviderTest {
	private static final QuatetixProvider PROVIDER = new QuatetixProvider();
	/**
	 * MESSAGE is 32 bytes long, the same length as the zero array that otherDigests uses as a
	 * wrong message.
	 */
	private static final byte[] MESSAGE = "a message of 32 bytes to sign!!!".getBytes();

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
	}

	static KeyPair generate(int strength) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", PROVIDER);
		generator.initialize(strength);
		return generator.generateKeyPair();
	}

	private static byte[] sign(String algorithm, PrivateKey key, byte[] message) throws Exception {
		Signature signature = Signature.getInstance(algorithm, PROVIDER);
		signature.initSign(key);
		signature.update(message);
		return signature.sign();
	}

	private static boolean verify(String algorithm, PublicKey key, byte[] message, byte[] sig)
			throws Exception {
		Signature signature = Signature.getInstance(algorithm, PROVIDER);
		signature.initVerify(key);
		signature.update(message);
		return signature.verify(sig);
	}

	/**
	 * Rebuilds the raw form from a DER signature: r then s, each padded or trimmed to 32 bytes, 64
	 * bytes in all.
	 */
	private static byte[] rs(byte[] der) throws Exception {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(der));
		assertEquals(2, seq.size());
		byte[] rs = new byte[64];
		for (int i = 0; i < 2; i++) {
			BigInteger v = ((org.bouncycastle.asn1.DERInteger) seq.getObjectAt(i)).getValue();
			System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(v), 0, rs, 32 * i, 32);
		}
		return rs;
	}

	@Test
	public void keyPairGeneratorGivesExternalAndDeviceKeys() throws Exception {
		KeyPair external = generate(256);
		JCESM2PrivateKey priv = (JCESM2PrivateKey) external.getPrivate();
		assertEquals(0, priv.getKeyIndex());
		// The external private scalar must be positive and fit in 256 bits.
		assertTrue(priv.getS().signum() > 0 && priv.getS().bitLength() <= 256);

		// 3 << 16 is 196608; both halves must report HSM key index 3.
		KeyPair device = generate(3 << 16);
		JCESM2PublicKey pub = (JCESM2PublicKey) device.getPublic();
		assertEquals(3, pub.getKeyIndex());
		assertEquals(3, ((JCESM2PrivateKey) device.getPrivate()).getKeyIndex());
		// The generated point must equal index 3's public key exported with type 2, read as
		// unsigned big-endian.
		SM2refPublicKey exported = SDSFactory.getInstance().getSM2PublicKey(3, 2);
		assertEquals(new BigInteger(1, exported.getX()), pub.getW().getAffineX());
		assertEquals(new BigInteger(1, exported.getY()), pub.getW().getAffineY());
	}

	@Test
	public void sm3WithSM2SignsAndVerifies() throws Exception {
		for (KeyPair pair : new KeyPair[] { generate(256), generate(3 << 16) }) {
			// HsmStandIn.start writes signature type 1, so sign returns DER, which rs turns into
			// the 64-byte form.
			byte[] sig = sign("SM3WithSM2", pair.getPrivate(), MESSAGE);
			byte[] rs = rs(sig);
			assertTrue(verify("SM3WithSM2", pair.getPublic(), MESSAGE, sig));
			// verify must accept both forms of the same signature.
			assertTrue(verify("SM3WithSM2", pair.getPublic(), MESSAGE, rs));
			assertFalse(verify("SM3WithSM2", pair.getPublic(), "another message".getBytes(), sig));
			// Flipping the lowest bit of s must break the signature.
			rs[63] ^= 1;
			assertFalse(verify("SM3WithSM2", pair.getPublic(), MESSAGE, rs));
		}
	}

	@Test
	public void signEngineTakesOnlyTheGivenRanges() throws Exception {
		// Four dots pad each side, so MESSAGE sits at offset 4 of the buffer.
		byte[] buffer = ("...." + new String(MESSAGE) + "....").getBytes();
		for (KeyPair pair : new KeyPair[] { generate(256), generate(3 << 16) }) {
			SM2SignEngine engine = new SM2SignEngine();
			// SM2Util turns the JCA keys into the engine's parameter objects.
			engine.init(true, SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) pair.getPrivate()));
			byte[] sig = engine.sign(buffer, 4, MESSAGE.length);
			// Copied to offset 5 of a 70-byte buffer, the signature has 5 bytes before it and 1
			// after it.
			byte[] padded = new byte[70];
			System.arraycopy(sig, 0, padded, 5, 64);
			engine.init(false, SM2Util.generatePublicKeyParameter((JCESM2PublicKey) pair.getPublic()));
			assertTrue(engine.veryfiy(MESSAGE, 0, MESSAGE.length, sig, 0, 64));
			// Both calls must succeed: one on bare arrays, one on the offsets inside the padded
			// buffers.
			assertTrue(engine.veryfiy(buffer, 4, MESSAGE.length, padded, 5, 64));
		}
	}

	@Test
	public void deviceSignatureVerifiesWithExternalKeyOfSamePoint() throws Exception {
		KeyPair device = generate(3 << 16);
		byte[] sig = sign("SM3WithSM2", device.getPrivate(), MESSAGE);
		JCESM2PublicKey pub = (JCESM2PublicKey) device.getPublic();
		// Decoding the encoding yields a key with index 0 but the same point, and it must still
		// verify the HSM's signature.
		JCESM2PublicKey external = new JCESM2PublicKey(
				SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pub.getEncoded())));
		assertEquals(0, external.getKeyIndex());
		assertTrue(verify("SM3WithSM2", external, MESSAGE, sig));
	}

	@Test
	public void otherDigests() throws Exception {
		KeyPair pair = generate(256);
		for (String algorithm : new String[] { "SHA256WithSM2", "NONEWithSM2" }) {
			byte[] sig = sign(algorithm, pair.getPrivate(), MESSAGE);
			assertTrue(algorithm, verify(algorithm, pair.getPublic(), MESSAGE, sig));
			// A 32-byte zero array used as the wrong message must fail for both algorithms.
			assertFalse(algorithm, verify(algorithm, pair.getPublic(), new byte[32], sig));
		}
	}

	@Test(expected = InvalidKeyException.class)
	public void privateKeyWithoutPublicPointCannotSignSM3WithSM2() throws Exception {
		// No public point is given, so initSign must throw InvalidKeyException.
		JCESM2PrivateKey key = new JCESM2PrivateKey(
				new SM2PrivateKeyParameters(0, 256, BigInteger.TEN), null);
		Signature.getInstance("SM3WithSM2", PROVIDER).initSign(key);
	}

	@Test
	public void publicKeyEncodingAndKeyIndexFromCofactor() throws Exception {
		JCESM2PublicKey pub = (JCESM2PublicKey) generate(256).getPublic();
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(
				ASN1Object.fromByteArray(pub.getEncoded()));
		// The encoding must carry these identifiers and decode back to an equal key.
		assertEquals("1.2.840.10045.2.1", info.getAlgorithmId().getObjectId().getId());
		assertEquals("1.2.156.10197.1.301", info.getAlgorithmId().getParameters().toString());
		assertEquals(pub, new JCESM2PublicKey(info));

		BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
		// Builds a curve over the prime p, with a = p - 3 and b = 1, to hold the generator point
		// and the cofactor.
		EllipticCurve curve = new EllipticCurve(new ECFieldFp(p), p.subtract(BigInteger.valueOf(3)),
				BigInteger.ONE);
		// A cofactor of 65536 + 7 = 65543 must give key index 7.
		ECParameterSpec params = new ECParameterSpec(curve, pub.getW(), BigInteger.TEN, 65536 + 7);
		assertEquals(7, new JCESM2PublicKey(new ECPublicKeySpec(pub.getW(), params)).getKeyIndex());
	}
}
