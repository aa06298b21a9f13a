package com.quatetix.crypto.engines;

import com.quatetix.asn1.pkcs.SM2Cipher;
import com.quatetix.asn1.pkcs.SM2StructureUtil;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.crypto.params.SwSM2KeyParams;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;

import java.util.Arrays;

/**
 * 
 * <p>
 * Title: SM2EncryptOldEngine
 * </p>
 * <p>
 * Description: SM2加密旧引擎
 * </p>
 * 
 */
public class SM2EncryptOldEngine implements AsymmetricBlockCipher {
	/**
	 * These sizes are only reported through getInputBlockSize and getOutputBlockSize; processBlock
	 * does not check lengths against them.
	 */
	private static final int CIPHER_LENGTH = 500;
	private static final int PLAIN_LENGTH = 136;
	private SwSM2KeyParams key;
	private boolean forEncryption;

	/**
	 * Called or init the engine
	 * 
	 * @param forEncryption
	 *            true to encrypt false to decrypt
	 * @param param
	 *            the parameters required to set up the cipher
	 */
	public void init(boolean forEncryption, CipherParameters param) {
		// Only the wrapped key is kept; the random source is never used by this engine. Any
		// parameter that is not a SwSM2KeyParams fails the cast with ClassCastException.
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;
			key = (SwSM2KeyParams) rParam.getParameters();
		} else {
			key = (SwSM2KeyParams) param;
		}
		// This flag only selects the reported block sizes. processBlock chooses between encryption
		// and decryption by the key's type.
		this.forEncryption = forEncryption;
	}

	/**
	 * Returns the input block size of this cipher
	 * 
	 * @return the input block size
	 */
	public int getInputBlockSize() {
		if (forEncryption) {
			return PLAIN_LENGTH;
		} else {
			return CIPHER_LENGTH;
		}
	}

	/**
	 * Returns the output block size of the cipher
	 * 
	 * @return the output block size
	 */
	public int getOutputBlockSize() {
		if (forEncryption) {
			return CIPHER_LENGTH;
		} else {
			return PLAIN_LENGTH;
		}
	}

	/**
	 * Process a single block using the basic SM2 algorithm.
	 * 
	 * @param in
	 *            the input array
	 * @param inOff
	 *            the offset into the input buffer where the data starts
	 * @param inLen
	 *            the length of the data to be processed
	 * @return the processed block
	 */
	public byte[] processBlock(byte[] in, int inOff, int inLen) {
		if (key == null) {
			throw new IllegalStateException("SM2 engine not initialised");
		}

		byte[] out = null;
		int keyIndex = 0;
		// The same key type is passed to every index-based device call in both branches.
		int keyType = 2;
		byte[] dataInput = Arrays.copyOfRange(in, inOff, inOff + inLen);
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}

		// A private key always means decryption, whatever forEncryption was set to.
		if (key instanceof SM2PrivateKeyParameters) {
			// private key decryption
			SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) key;

			keyIndex = keyParam.getKeyIndex();
			keyType = 2;
			// 将输入数据转为SM2Cipher
			SM2Cipher cipherSt = new SM2Cipher(dataInput);
			SM2refCipher cipher = SM2StructureUtil.convert(cipherSt);
			// Index 0 means the key material is held in the parameters and sent to the device as
			// raw bytes. Any other index names a key held inside the device.
			if (keyIndex == 0) {
				// d is sent as exactly 32 unsigned bytes.
				byte[] d = BigIntegerUitl
						.asUnsigned32ByteArray(keyParam.getD());
				SM2refPrivateKey privateKey = new SM2refPrivateKey(d);

				try {
					out = device.sm2Decrypt(privateKey, cipher);
				} catch (Exception e) {
					Debug.println(Debug.ERROR, "sm2PrivateKeyDecryption error");
					System.out.println(cipher);
					throw new RuntimeCryptoException(e.getMessage());
				}

			} else {
				try {
					out = device.sm2Decrypt(keyIndex, keyType, cipher);
				} catch (Exception e) {
					Debug.println(Debug.ERROR, "sm2PrivateKeyDecryption error");
					System.out.println(cipher);
					System.out
							.println("***********************************");
					throw new RuntimeCryptoException(e.getMessage());
				}

			}

			return out;
		} else {
			// public key encryption
			SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters) key;

			keyIndex = keyParam.getKeyIndex();
			keyType = 2;

			SM2refCipher cipher = null;
			// Same rule as for decryption: index 0 sends x and y as 32 unsigned bytes each;
			// otherwise the device key at keyIndex is used.
			if (keyIndex == 0) {
				byte[] x = BigIntegerUitl
						.asUnsigned32ByteArray(keyParam.getX());
				byte[] y = BigIntegerUitl
						.asUnsigned32ByteArray(keyParam.getY());

				SM2refPublicKey publicKey = new SM2refPublicKey(x, y);

				Debug.println(Debug.DEBUG, "public key info");

				try {
					cipher = device.sm2Encrypt(publicKey, dataInput);
				} catch (Exception e) {
					Debug.println(Debug.ERROR, "sm2PublicKeyEncryption error");
					System.err.println(publicKey);
					System.err.println(cipher);
					System.out
							.println("***********************************");
					throw new RuntimeCryptoException(e.getMessage());
				}
			} else {

				try {
					cipher = device.sm2Encrypt(keyIndex, keyType, dataInput);
				} catch (Exception e) {
					Debug.println(Debug.ERROR, "sm2PublicKeyEncryption error");
					System.out
							.println("***********************************");
					throw new RuntimeCryptoException(e.getMessage());
				}
			}

			Debug.println(Debug.DEBUG, "cipher info");
			// The output uses the same SM2Cipher encoding that decryption parses, so the two
			// directions round-trip.
			SM2Cipher cipherSt = SM2StructureUtil.convertExt(cipher);
			out = cipherSt.toByteSequence();

			return out;
		}
	}

}
