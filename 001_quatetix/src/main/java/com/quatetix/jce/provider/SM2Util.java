/*
 * Converts the provider's SM2 JCE key objects into engine parameter objects. Each carries the key
 * index and a fixed 256-bit size, together with the public point or the private scalar.
 */
package com.quatetix.jce.provider;

import org.bouncycastle.crypto.CipherParameters;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;

public class SM2Util {

	/** 椭圆曲线密钥位数 */
	public static final int BITS = 256;

	/**
	 * 初始化加解密用的公钥参数
	 */
	public static CipherParameters generatePublicKeyParameter(JCESM2PublicKey key) {
		SM2PublicKeyParameters paramKey = new SM2PublicKeyParameters(key.getKeyIndex(),BITS,
				key.getW().getAffineX(), key.getW().getAffineY());
		return paramKey;
	}

	/**
	 * 初始化加解密用的私钥参数
	 */
	public static CipherParameters generatePrivateKeyParameter(JCESM2PrivateKey key) {
		
		// Only the index, the bit size and the private scalar are passed; the private key's public
		// coordinates are not included.
		SM2PrivateKeyParameters paramKey = new SM2PrivateKeyParameters(key.getKeyIndex(),BITS, key.getS());
		

		return paramKey;
	}

}
