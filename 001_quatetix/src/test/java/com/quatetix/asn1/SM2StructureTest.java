/*
 * Round-trips SM2 signatures and ciphertexts between the device structures and their DER forms
 * through SM2StructureUtil, and checks that no byte changes.
 */
package com.quatetix.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quatetix.asn1.pkcs.SM2Cipher;
import com.quatetix.asn1.pkcs.SM2SignStructure;
import com.quatetix.asn1.pkcs.SM2StructureUtil;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refSignature;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Test;

public class SM2StructureTest {

	/**
	 * Fills length bytes counting up from first, so bytes(32, 0x80) gives 0x80 through 0x9f.
	 */
	private static byte[] bytes(int length, int first) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte) (first + i);
		}
		return b;
	}

	@Test
	public void signatureRoundTripsThroughDer() throws Exception {
		// r with the top bit set needs a leading zero in DER; s has leading zero bytes
		byte[] r = bytes(32, 0x80);
		byte[] s = bytes(32, 0);
		// With its first two bytes zero, s becomes a shorter integer in DER, so converting back
		// must pad it to 32 bytes again.
		s[1] = 0;
		SM2SignStructure st = SM2StructureUtil.convert(new SM2refSignature(r, s));
		byte[] der = st.getDEREncoded();
		SM2SignStructure parsed = new SM2SignStructure(
				ASN1Sequence.getInstance(ASN1Object.fromByteArray(der)));
		assertEquals(new BigInteger(1, r), parsed.getR());
		SM2refSignature back = SM2StructureUtil.convert(parsed);
		assertArrayEquals(r, back.getR());
		assertArrayEquals(s, back.getS());
	}

	@Test
	public void cipherRoundTripsThroughDer() {
		SM2refCipher ref = new SM2refCipher(bytes(32, 0x90), bytes(32, 1), bytes(32, 7),
				bytes(5, 0x33));
		byte[] der = SM2StructureUtil.convertExt(ref).toByteSequence();
		SM2refCipher back = SM2StructureUtil.convert(new SM2Cipher(der));
		// Comparing the encoded forms checks every field at once; the length must come back as the
		// 5 ciphertext bytes.
		assertArrayEquals(ref.encode(), back.encode());
		assertEquals(5, back.getCLength());
	}
}
