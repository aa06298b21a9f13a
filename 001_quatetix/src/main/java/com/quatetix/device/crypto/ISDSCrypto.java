package com.quatetix.device.crypto;

import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.inf.IRSArefPublicKey;

/**
 * The cryptographic operations of the HSM. keyIndex 1..50 names a key held in the HSM; keyType 1
 * is its encryption pair, 2 its signing pair. The forms that take a key send it to the HSM.
 */
public interface ISDSCrypto {

	SM2refPublicKey getSM2PublicKey(int keyIndex, int keyType) throws CryptoException;

	SM2refKeyPair generateSM2KeyPair(int bits) throws CryptoException;

	IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyType) throws CryptoException;

	RSArefKeyPair generateRSAKeyPair(int bits) throws CryptoException;

	SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] data) throws CryptoException;

	SM2refCipher sm2Encrypt(int keyIndex, int keyType, byte[] data) throws CryptoException;

	byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException;

	byte[] sm2Decrypt(int keyIndex, int keyType, SM2refCipher cipher) throws CryptoException;

	SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] hash) throws CryptoException;

	/** Signs with the signing pair of the slot. */
	SM2refSignature sm2Sign(int keyIndex, byte[] hash) throws CryptoException;

	SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] hash) throws CryptoException;

	boolean sm2Verify(SM2refPublicKey publicKey, byte[] hash, SM2refSignature signature)
			throws CryptoException;

	/** Verifies with the signing pair of the slot. */
	boolean sm2Verify(int keyIndex, byte[] hash, SM2refSignature signature)
			throws CryptoException;

	boolean sm2Verify(int keyIndex, int keyType, byte[] hash, SM2refSignature signature)
			throws CryptoException;

	/** Symmetric encryption with the HSM's key at keyIndex; iv null means ECB. */
	byte[] encrypt(int algorithm, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

	byte[] decrypt(int algorithm, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

	/** Symmetric encryption with the given key; iv null means ECB. */
	byte[] encrypt(int algorithm, byte[] key, byte[] iv, byte[] data) throws CryptoException;

	byte[] decrypt(int algorithm, byte[] key, byte[] iv, byte[] data) throws CryptoException;

	/**
	 * SM2 key agreement on the encryption pair of slot keyIndex, with a temporary pair, the peer's
	 * public key and temporary public key. flag 1: this side initiates; 0: it responds. Returns
	 * two bytes kept for a version, then the agreed key of keyBits / 8 bytes.
	 */
	byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey tmpPubA,
			SM2refPrivateKey tmpPriA, SM2refPublicKey pubB, SM2refPublicKey tmpPubB, int keyBits,
			byte[] ownId, byte[] opId) throws CryptoException;
}
