/*
 * Signs data and verifies SM2 signatures through the device returned by SDSFactory.getInstance().
 * init must run first: it stores the key and the mode, and sign and veryfiy both refuse to run
 * while the key is null. sign needs SM2PrivateKeyParameters and veryfiy needs
 * SM2PublicKeyParameters, because each casts the stored key. Both read
 * ConfigFileUtil.getSM2SignatureType() to pick the signature byte layout: 2 means two DER INTEGERs
 * placed end to end, 3 means a raw 64-byte r||s, and any other value means a DER SEQUENCE. A key
 * index of 0 sends the key values themselves to the device; any other index names a key held by
 * the device.
 */
package com.quatetix.crypto.engines;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import com.quatetix.asn1.pkcs.SM2SignStructure;
import com.quatetix.asn1.pkcs.SM2StructureUtil;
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
import com.quatetix.util.ConfigFileUtil;
import com.quatetix.util.Debug;
import com.quatetix.util.PrintUtil;

import java.util.Arrays;

public class SM2SignEngine {

	/**
	 * Cast to the private-key type in sign and to the public-key type in veryfiy, so the wrong
	 * kind of key fails there with a ClassCastException.
	 */
	private SwSM2KeyParams key;// 私钥或者公钥
	private boolean forSign;// 标识签名模式，false为验签模式

	/**
	 * Used as the input size in verify mode and as the output size in sign mode; sign itself does
	 * not size its result from it.
	 */
	private static final int SIGNATURE_LENGTH = 247;

	/**
	 * A ParametersWithRandom is unwrapped and its random source is dropped. Passing null leaves
	 * key null, since null is not an instance of ParametersWithRandom and casting null succeeds,
	 * so later sign or verify calls throw IllegalStateException.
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

	public int getInputBlockSize() {
		if (forSign) { // 签名模式
			// Needs init first, or key is null; for example, a 256-bit key gives 32.
			return (key.getBits() / 8);// 输入为原始数据
		} else { // 验签模式
			return SIGNATURE_LENGTH;// 输入为签名信息
		}
	}

	public int getOutputBlockSize() {
		if (forSign) { // 签名模式
			return SIGNATURE_LENGTH;// 输出为签名信息
		} else { // 验签模式
			return 1;// 输出为字节型的验签结果
		}
	}

	/**
	 * 国密签名
	 * 
	 * @return 返回签名
	 */
	public byte[] sign(byte[] in, int inOff, int inLen) {

		if (key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}
		SM2refSignature signature = null;
		// copyOfRange gives an independent slice. If inOff + inLen runs past the array the copy is
		// padded with zeros, and a negative inLen throws IllegalArgumentException.
		byte[] dataInput = Arrays.copyOfRange(in, inOff, inOff + inLen);
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			// Only the message of the factory's exception is kept.
			throw new RuntimeCryptoException(e.getMessage());
		}
		SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) key;
		int keyIndex = keyParam.getKeyIndex();
		int keyType = keyParam.getKeyType();
		// Index 0 means the private value d comes from the parameters; any other index, with
		// keyType, selects a key stored in the device.
		if (keyIndex == 0) {
			byte[] d = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getD()); // 私钥
			SM2refPrivateKey privateKey = new SM2refPrivateKey(d);
			Debug.println(Debug.DEBUG, "private key info");
			// 先设置用户私钥和数据摘要
			try {
				// The copied bytes go to the device unchanged; this class does no hashing of its
				// own.
				signature = device.sm2Sign(privateKey, dataInput);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Sign error");
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(dataInput));
				throw new RuntimeCryptoException(e.getMessage());
			}
		} else {
			try {
				signature = device.sm2Sign(keyIndex, keyType, dataInput);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Sign error");
				System.err.println("keyIndex = " + keyIndex);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(dataInput));
				throw new RuntimeCryptoException(e.getMessage());
			}
		}
		Debug.println(Debug.DEBUG, "sign signature value info");
		byte[] buffer;
		// A signature written under one setting can only be read back by veryfiy under a
		// compatible setting, because settings 2 and 3 accept only their own layout.
		int sm2SignatureType = ConfigFileUtil.getSM2SignatureType();
		if (sm2SignatureType == 2) {
			// R、S 分别做 DER 整数编码后直接拼接
			SM2SignStructure signatureSt = SM2StructureUtil.convert(signature);
			// Each DER INTEGER is a tag, a length and a signed value, so a 32-byte r whose top bit
			// is set gets a leading zero byte and encodes to 35 bytes. The length of this output
			// therefore varies.
			byte[] r = new DERInteger(signatureSt.getR()).getDEREncoded();
			byte[] s = new DERInteger(signatureSt.getS()).getDEREncoded();

			buffer = new byte[r.length + s.length];
			System.arraycopy(r, 0, buffer, 0, r.length);
			System.arraycopy(s, 0, buffer, r.length, s.length);

		} else if (sm2SignatureType == 3) {
			// 64字节结构，即R，S两个大数 直接拼接
			buffer = new byte[64];

			// Takes the first 32 bytes of r and of s, so each must be at least 32 bytes long.
			System.arraycopy(signature.getR(), 0, buffer, 0, 32);
			System.arraycopy(signature.getS(), 0, buffer, 32, 32);
		} else {
			SM2SignStructure signatureSt = SM2StructureUtil.convert(signature);
			// Returns at once, so buffer is never used on this path.
			return signatureSt.getDEREncoded();
		}

		return buffer;

	}

	/**
	 * 国密验签
	 */

	public boolean veryfiy(byte[] in, int inOff, int inLen, byte[] sigBytes,
			int sigOff, int sigLen) {
		if (key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}

		byte[] dataInput = Arrays.copyOfRange(in, inOff, inOff + inLen);
		// Rebinds the parameter to a private slice, so the caller's array is not touched.
		sigBytes = Arrays.copyOfRange(sigBytes, sigOff, sigOff + sigLen);
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters) key;
		int keyIndex = keyParam.getKeyIndex();
		int keyType = keyParam.getKeyType();
		SM2refSignature signature = null;

		int sm2SignatureType = ConfigFileUtil.getSM2SignatureType();
		// 如果是签名结构为64字节的长度
		if (sm2SignatureType == 3) {
			// Reads exactly 64 bytes: a shorter signature throws an index exception, and any bytes
			// after the 64th are ignored.
			byte[] r = new byte[32];
			byte[] s = new byte[32];

			System.arraycopy(sigBytes, 0, r, 0, 32);
			System.arraycopy(sigBytes, 32, s, 0, 32);

			signature = new SM2refSignature(r, s);
		} else if (sm2SignatureType == 2) {
			// 如果签名结构为两个 DER 整数拼接,则解析R,S,并生成 SM2refSignature 结构
			ASN1InputStream aIn1;
			try {
				// Reads r and then s; any bytes after the second INTEGER are ignored.
				// getPositiveValue reads each value as unsigned before it is converted to 32
				// bytes.
				aIn1 = new ASN1InputStream(sigBytes);
				DERInteger rInteger = DERInteger
						.getInstance(aIn1.readObject());
				DERInteger sInteger = DERInteger
						.getInstance(aIn1.readObject());
				aIn1.close();
				byte[] r = BigIntegerUitl.asUnsigned32ByteArray(rInteger
						.getPositiveValue());
				byte[] s = BigIntegerUitl.asUnsigned32ByteArray(sInteger
						.getPositiveValue());

				signature = new SM2refSignature(r, s);
			} catch (Exception e) {
				// Any parse failure, including a missing second INTEGER, ends up here.
				throw new RuntimeCryptoException("解析SM2签名错误 ："
						+ e.getMessage());
			}
		} else {
			// Setting 1 and every other setting, under which sign writes the DER SEQUENCE form.
			// 依次尝试64字节、sequence结构、两个DER整数拼接三种格式
			if (sigBytes.length == 64) {
				// A signature of exactly 64 bytes is taken as raw r||s without trying any DER
				// parse.
				byte[] r = new byte[32];
				byte[] s = new byte[32];

				System.arraycopy(sigBytes, 0, r, 0, 32);
				System.arraycopy(sigBytes, 32, s, 0, 32);

				signature = new SM2refSignature(r, s);
			} else {
				try {
					// The SEQUENCE form is the one sign writes under this setting.
					ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object
							.fromByteArray(sigBytes));
					SM2SignStructure signatureSt = new SM2SignStructure(seq);
					signature = SM2StructureUtil.convert(signatureSt);
				} catch (Exception e1) {
					System.out
							.println("以sequence结构方式，解析SM2签名错误,尝试r和s BigInteger 拼接");

					// Second fallback, which parses the same two-INTEGER layout as setting 2.
					try {
						ASN1InputStream aIn1;

						aIn1 = new ASN1InputStream(sigBytes);
						DERInteger rInteger = DERInteger
								.getInstance(aIn1.readObject());
						DERInteger sInteger = DERInteger
								.getInstance(aIn1.readObject());
						aIn1.close();
						byte[] r = BigIntegerUitl
								.asUnsigned32ByteArray(rInteger
										.getPositiveValue());
						byte[] s = BigIntegerUitl
								.asUnsigned32ByteArray(sInteger
										.getPositiveValue());

						signature = new SM2refSignature(r, s);
					} catch (Exception e2) {
						System.out
								.println("以2个BigInteger结构方式，解析SM2签名错误。");
						// Reached only after the SEQUENCE parse and the two-INTEGER parse have
						// both failed.
						throw new RuntimeCryptoException("解析SM2签名错误 !三种格式转换都未成功。");
					}
				}

			}
		}

		// 验签
		boolean flag;
		// Uses the same split as sign: index 0 takes the public point X and Y from the parameters,
		// and any other index uses a device key.
		if (keyIndex == 0) {
			byte[] x = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getX()); // 公钥X
			byte[] y = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getY()); // 公钥Y

			SM2refPublicKey publicKey = new SM2refPublicKey(x, y);
			// 先设置用户公钥和数据摘要
			try {
				flag = device.sm2Verify(publicKey, dataInput, signature);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Verify error");
				System.err.println(publicKey);
				System.err.println(signature);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(dataInput));
				throw new RuntimeCryptoException(e.getMessage());
			}

		} else {

			try {
				// The device's boolean is returned as is. A device exception is logged together
				// with the key index and the input, then rethrown as RuntimeCryptoException.
				flag = device.sm2Verify(keyIndex, keyType, dataInput, signature);
			} catch (Exception e) {
				Debug.println(Debug.ERROR, "sm2Verify error");
				System.err.println("keyIndex = " + keyIndex);
				System.err.println(signature);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(dataInput));
				throw new RuntimeCryptoException(e.getMessage());
			}
		}

		return flag;
	}

}
