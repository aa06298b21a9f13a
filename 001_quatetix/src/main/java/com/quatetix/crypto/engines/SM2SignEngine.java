package com.quatetix.crypto.engines;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.crypto.params.SwSM2KeyParams;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;
import com.quatetix.util.PrintUtil;

import java.util.Arrays;

/**
 * 
 * SM2SignEngine.java<br>
 * 
 * SM2签名引擎，支持自定义密钥的签名,签名结果为r，s
 * 
 * 
 */
public class SM2SignEngine {
	/**
	 * This size is only reported for verify input and sign output; sign itself always returns 64
	 * bytes.
	 */
	private static final int SIGNATURE_LENGTH = 247;
	private SwSM2KeyParams key;
	private boolean forSign;

	/**
	 * 签名与验签的初始化
	 * 
	 * @param forSign
	 *            true 签名 false 验签
	 * @param param
	 */
	public void init(boolean forSign, CipherParameters param) {
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;

			key = (SwSM2KeyParams) rParam.getParameters();
		} else {
			key = (SwSM2KeyParams) param;
		}

		this.forSign = forSign;
	}

	/**
	 * Returns the input block size of this cipher
	 * 
	 * @return the input block size
	 */
	public int getInputBlockSize() {
		if (forSign) {
			// For signing, the input size is the key size in bytes, e.g. 256 bits gives 32. This
			// needs init first, or key is null.
			return key.getBits() / 8;
		} else {
			return SIGNATURE_LENGTH;
		}
	}

	/**
	 * Returns the output block size of the cipher
	 * 
	 * @return the output block size
	 */
	public int getOutputBlockSize() {
		if (forSign) {
			return SIGNATURE_LENGTH;
		} else {
			return 1;
		}
	}

	/**
	 * 
	 * <h1>sign(签名)</h1>
	 * <p>
	 * 使用自定义密钥的签名
	 * </p>
	 * 
	 * @param in
	 *            输入数据
	 * @param inOff
	 *            输入数据起始偏移位置
	 * @param inLen
	 *            输入数据长度
	 * @return byte[]
	 */
	public byte[] sign(byte[] in, int inOff, int inLen) {
		if (key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}

		SM2refSignature signature = null;
		int keyIndex = 0;

		byte[] dataInput = Arrays.copyOfRange(in, inOff, inOff + inLen);
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		// Signing needs a private key; a public key fails this cast with ClassCastException.
		SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) key;

		keyIndex = keyParam.getKeyIndex();

		// Index 0 means d is carried in the parameters; any other index names a signing key held
		// in the device.
		if (keyIndex == 0) {
			// 输出型密钥
			byte[] d = BigIntegerUitl
					.asUnsigned32ByteArray(keyParam.getD());
			SM2refPrivateKey privateKey = new SM2refPrivateKey(d);

			Debug.println(Debug.DEBUG, "private key info");

			try {
				signature = device.sm2Sign(privateKey, dataInput);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Sign error");
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(dataInput));
				throw new RuntimeCryptoException(e.getMessage());
			}
		} else {
			try {
				signature = device.sm2Sign(keyIndex, dataInput);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Sign error");
				System.err.println("keyIndex = " + keyIndex);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(dataInput));
				throw new RuntimeCryptoException(e.getMessage());
			}
		}

		Debug.println(Debug.DEBUG, "sign signature value info");

		// r and s, 32 bytes each
		byte[] buffer = new byte[64];
		// The output is r followed by s, 64 bytes in all, which veryfiy splits back at offset 32.
		// getR and getS must each hold at least 32 bytes.
		System.arraycopy(signature.getR(), 0, buffer, 0, 32);
		System.arraycopy(signature.getS(), 0, buffer, 32, 32);
		return buffer;

	}

	/**
	 * 
	 * <h1>veryfiy(验签)</h1>
	 * <p>
	 * 自定义密钥的验签
	 * </p>
	 * 
	 * @param in
	 *            输入数据
	 * @param inOff
	 *            输入数据起始偏移位置
	 * @param inLen
	 *            输入数据长度
	 * @param sigBytes
	 *            签名值
	 * @param sigOff
	 *            签名值偏移位置
	 * @param sigLen
	 *            签名值长度
	 * @return boolean
	 */
	public boolean veryfiy(byte[] in, int inOff, int inLen, byte[] sigBytes,
			int sigOff, int sigLen) {
		if (key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}

		int keyIndex = 0;
		byte[] dataInput = Arrays.copyOfRange(in, inOff, inOff + inLen);
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		// Verification needs a public key; a private key fails this cast.
		SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters) key;

		keyIndex = keyParam.getKeyIndex();
		byte[] r = new byte[32];
		// The signature is read from sigOff, so sigBytes must hold at least 64 bytes from there,
		// laid out as r then s.
		System.arraycopy(sigBytes, sigOff, r, 0, 32);
		byte[] s = new byte[32];
		System.arraycopy(sigBytes, sigOff + 32, s, 0, 32);
		SM2refSignature signature = new SM2refSignature(r, s);
		boolean flag = false;
		if (keyIndex == 0) {
			byte[] x = BigIntegerUitl
					.asUnsigned32ByteArray(keyParam.getX());
			byte[] y = BigIntegerUitl
					.asUnsigned32ByteArray(keyParam.getY());
			SM2refPublicKey publicKey = new SM2refPublicKey(x, y);
			Debug.println(Debug.DEBUG, "public key info");

			try {
				flag = device.sm2Verify(publicKey, dataInput, signature);
			} catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			}
		} else {

			try {
				flag = device.sm2Verify(keyIndex, dataInput, signature);
			} catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			}
		}
		// A device error is thrown as RuntimeCryptoException rather than returned as false.
		return flag;
	}
}
