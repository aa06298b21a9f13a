/*
 * Converts SM2 ciphertexts and signatures between the ASN.1 classes, which hold BigInteger values,
 * and the HSM byte classes. Each coordinate passes through BigIntegerUitl.asUnsigned32ByteArray on
 * the way to the device and through BigInteger(1, ...) on the way back.
 */
package com.quatetix.asn1.pkcs;

import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.util.BigIntegerUitl;

import java.math.BigInteger;

/**
 * Between the ASN.1 structures and the HSM's encoding of SM2 ciphertexts and signatures.
 */
public class SM2StructureUtil {

	public static SM2refCipher convert(SM2Cipher cipher) {
		return new SM2refCipher(BigIntegerUitl.asUnsigned32ByteArray(cipher.getX()),
				BigIntegerUitl.asUnsigned32ByteArray(cipher.getY()), cipher.getHash(),
				cipher.getCipherText());
	}

	/**
	 * The device's M becomes the ASN.1 hash and its C the cipherText, which is the reverse of the
	 * mapping in convert(SM2Cipher).
	 */
	public static SM2Cipher convertExt(SM2refCipher cipher) {
		return new SM2Cipher(new BigInteger(1, cipher.getX()), new BigInteger(1, cipher.getY()),
				cipher.getM(), cipher.getC());
	}

	public static SM2SignStructure convert(SM2refSignature signature) {
		return new SM2SignStructure(new BigInteger(1, signature.getR()),
				new BigInteger(1, signature.getS()));
	}

	public static SM2refSignature convert(SM2SignStructure signature) {
		return new SM2refSignature(BigIntegerUitl.asUnsigned32ByteArray(signature.getR()),
				BigIntegerUitl.asUnsigned32ByteArray(signature.getS()));
	}
}
