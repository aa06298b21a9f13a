/*
 * Implements ISDSCrypto by turning each call into an SDSCmd command and the returned bytes into
 * the device classes. A key pair type code is built by OR-ing KP_SM2 or KP_RSA with the key type.
 * Each pair of overloads shares one command. The form that takes a key passes key index 0 and the
 * key. The form that takes a slot passes the slot and a null key. The class keeps no state of its
 * own.
 */
package com.quatetix.device.sds;

import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.RSArefPrivateKey;
import com.quatetix.device.bean.RSArefPublicKey;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.sds.cmd.SDSCmd;

/**
 * ISDSCrypto over the HSM's commands in SDSCmd.
 */
public class SDSCrypto implements ISDSCrypto {
	/** Key pair type codes: the algorithm, or'ed with the key type (1 encryption, 2 signing). */
	public static final int KP_RSA = 0x100;
	public static final int KP_SM2 = 0x200;
	/**
	 * Key type 2, the signing pair. It is also the key type that the key-carrying SM2 forms and
	 * both generate methods send.
	 */
	private static final int SIGN = 2;

	public SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType) throws CryptoException {
		SM2refPublicKey key = new SM2refPublicKey();
		// For keyType 1 the code sent is 0x200 | 1 = 0x201, and for keyType 2 it is 0x202. The
		// returned bytes are decoded in the SM2refPublicKey layout.
		key.decode(SDSCmd.exportPublicKey(keyIndex, KP_SM2 | keyType));
		return key;
	}

	public SM2refKeyPair generateSM2KeyPair(int bits) throws CryptoException {
		// Always asks for type code 0x202 (SM2 with the signing type). It splits the device's two
		// byte arrays into the public and private layouts.
		ByteKeyPair pair = SDSCmd.generateKeyPair(bits, KP_SM2 | SIGN);
		SM2refPublicKey publicKey = new SM2refPublicKey();
		publicKey.decode(pair.getPublicKey());
		SM2refPrivateKey privateKey = new SM2refPrivateKey();
		privateKey.decode(pair.getPrivateKey());
		return new SM2refKeyPair(publicKey, privateKey);
	}

	public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType) throws CryptoException {
		// Reads n and e in the field width that RSArefPublicKey derives from the key's bits.
		return new RSArefPublicKey(SDSCmd.exportPublicKey(keyIndex, KP_RSA | keyType));
	}

	public RSArefKeyPair generateRSAKeyPair(int bits) throws CryptoException {
		// Uses code 0x102 (RSA with the signing type). The private bytes are read as n, e and d at
		// full length, then five fields at half length.
		ByteKeyPair pair = SDSCmd.generateKeyPair(bits, KP_RSA | SIGN);
		return new RSArefKeyPair(new RSArefPublicKey(pair.getPublicKey()),
				new RSArefPrivateKey(pair.getPrivateKey()));
	}

	public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] data) throws CryptoException {
		// Sends key index 0 together with the key, with SIGN as the key type.
		return SDSCmd.sm2Encrypt(SIGN, 0, publicKey, data);
	}

	public SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] data) throws CryptoException {
		// Passes a null key, so the HSM's key at keyIndex of the given type is used.
		return SDSCmd.sm2Encrypt(keyType, keyIndex, null, data);
	}

	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher)
			throws CryptoException {
		return SDSCmd.sm2Decrypt(SIGN, 0, privateKey, cipher);
	}

	public byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher cipher)
			throws CryptoException {
		return SDSCmd.sm2Decrypt(keyType, keyIndex, null, cipher);
	}

	public SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] hash)
			throws CryptoException {
		return SDSCmd.sm2Sign(SIGN, 0, privateKey, hash);
	}

	public SM2refSignature sm2Sign(int keyIndex, byte[] hash) throws CryptoException {
		// Fills in SIGN as the key type and goes through the three-argument form.
		return sm2Sign(keyIndex, SIGN, hash);
	}

	public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] hash)
			throws CryptoException {
		return SDSCmd.sm2Sign(keyType, keyIndex, null, hash);
	}

	public boolean sm2Verify(SM2refPublicKey publicKey, byte[] hash, SM2refSignature signature)
			throws CryptoException {
		return SDSCmd.sm2Verify(SIGN, 0, publicKey, hash, signature);
	}

	public boolean sm2Verify(int keyIndex, byte[] hash, SM2refSignature signature)
			throws CryptoException {
		// Fills in SIGN as the key type and goes through the four-argument form.
		return sm2Verify(keyIndex, SIGN, hash, signature);
	}

	public boolean sm2Verify(int keyIndex, int keyType, byte[] hash, SM2refSignature signature)
			throws CryptoException {
		return SDSCmd.sm2Verify(keyType, keyIndex, null, hash, signature);
	}

	public byte[] encrypt(int algorithm, int keyIndex, byte[] iv, byte[] data)
			throws CryptoException {
		// A null key together with keyIndex selects the HSM's stored key.
		return SDSCmd.encrypt(algorithm, keyIndex, null, iv, data);
	}

	public byte[] decrypt(int algorithm, int keyIndex, byte[] iv, byte[] data)
			throws CryptoException {
		return SDSCmd.decrypt(algorithm, keyIndex, null, iv, data);
	}

	public byte[] encrypt(int algorithm, byte[] key, byte[] iv, byte[] data)
			throws CryptoException {
		// Key index 0 together with the caller's key sends that key in the request.
		return SDSCmd.encrypt(algorithm, 0, key, iv, data);
	}

	public byte[] decrypt(int algorithm, byte[] key, byte[] iv, byte[] data)
			throws CryptoException {
		return SDSCmd.decrypt(algorithm, 0, key, iv, data);
	}

	public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey tmpPubA,
			SM2refPrivateKey tmpPriA, SM2refPublicKey pubB, SM2refPublicKey tmpPubB, int keyBits,
			byte[] ownId, byte[] opId) throws CryptoException {
		byte[] key = SDSCmd.keyAgreement(flag, keyIndex, keyBits, tmpPubA, tmpPriA, pubB,
				tmpPubB, ownId, opId);
		// the two leading bytes are where the caller writes its version
		byte[] result = new byte[2 + key.length];
		// Copies the key in from offset 2 and leaves bytes 0 and 1 at zero. A 16-byte key from
		// SDSCmd gives an 18-byte result.
		System.arraycopy(key, 0, result, 2, key.length);
		return result;
	}
}
