/*
 * Produces SM2 key pairs from the device returned by SDSFactory, reading the parameters that init
 * must have stored first. A strength of 65536 or more selects a key already held in the device,
 * while a smaller one asks the device to create a pair of that size. Both paths wrap the results
 * in SM2PublicKeyParameters and SM2PrivateKeyParameters that share one key index, which the SM2
 * engines check: zero makes them pass the key values to the device, anything else makes them pass
 * the index.
 */
package com.quatetix.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.RuntimeCryptoException;
import com.quatetix.crypto.params.SM2KeyGenerationParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;

import java.math.BigInteger;

/**
 * SM2KeyPairGenerator.java<br>
 * SM2密钥对生成器
 * 
 * 
 */
public class SM2KeyPairGenerator implements AsymmetricCipherKeyPairGenerator {

	private SM2KeyGenerationParameters param;

	/**
	 * Generate a SM2 key pair.
	 * 
	 * @return a SM2 key pair parameters
	 */
	public AsymmetricCipherKeyPair generateKeyPair() {
		int strength = param.getStrength();
		int keyBits = 0;
		
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}

		// a strength of 65536 or more carries an internal key index in its upper bits
		if (strength >= 65536) {
			int keyType = 2;
			// Only the bits above the low 16 count here: a strength of 196608 (0x30000) gives key
			// index 3.
			int keyIndex = strength >> 16;
			Debug.println(Debug.DEBUG, "生成内部密钥 : KeyIndex " + keyIndex);
			BigInteger x = null;
			BigInteger y = null;
			try {
				SM2refPublicKey publicKey = device.getSM2PublicKey(
						keyIndex, keyType);
				keyBits = publicKey.getBits();
				x = BigIntegerUitl.toPositiveInteger(publicKey.getX());
				y = BigIntegerUitl.toPositiveInteger(publicKey.getY());
			} catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			}

			// No private scalar is read from the device in this branch, so d just carries the key
			// index. The engines only use d when the index is zero, and this branch cannot produce
			// zero because strength is at least 65536.
			BigInteger d = new BigInteger(keyIndex + "");

			return new AsymmetricCipherKeyPair(new SM2PublicKeyParameters(
					keyIndex, keyBits, x, y), new SM2PrivateKeyParameters(
					keyIndex, keyBits, d));
		}

		SM2refKeyPair keyPair = null;
		try {
			keyPair = device.generateSM2KeyPair(strength);
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}

		BigInteger d = null;
		BigInteger x = null;
		BigInteger y = null;

		SM2refPrivateKey privateKey = keyPair.getPrivateKey();
		d = BigIntegerUitl.toPositiveInteger(privateKey.getD());

		SM2refPublicKey publicKey = keyPair.getPublicKey();

		x = BigIntegerUitl.toPositiveInteger(publicKey.getX());

		y = BigIntegerUitl.toPositiveInteger(publicKey.getY());

		keyBits = publicKey.getBits();

		Debug.println(Debug.DEBUG, "生成外部密钥 : KeyBits " + strength);

		// Index 0 on both parameter objects tells the engines to send d, x and y themselves rather
		// than a device key index.
		return new AsymmetricCipherKeyPair(new SM2PublicKeyParameters(0,
				keyBits, x, y), new SM2PrivateKeyParameters(0, keyBits, d));
	}

	/**
	 * The cast throws ClassCastException for any other parameter type, and generateKeyPair reads
	 * this field without a null check.
	 */
	public void init(KeyGenerationParameters param) {
		this.param = (SM2KeyGenerationParameters)param;
	}

}
