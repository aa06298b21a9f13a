package com.quatetix.jce.provider;

import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * An SM2 private key: keyIndex 0 carries the scalar, 1..50 names a key pair held in the HSM. It
 * also keeps the public point, which SM3WithSM2 hashes in front of the message.
 */
public class JCESM2PrivateKey implements ECPrivateKey {
	static final long serialVersionUID = 1L;

	private int keyIndex;
	private int keyType;
	private BigInteger d;
	private BigInteger x;
	private BigInteger y;

	/**
	 * @param publicKey the public half, or null when it is not known
	 */
	public JCESM2PrivateKey(SM2PrivateKeyParameters key, SM2PublicKeyParameters publicKey) {
		this.keyIndex = key.getKeyIndex();
		this.keyType = key.getKeyType();
		this.d = key.getD();
		if (publicKey != null) {
			this.x = publicKey.getX();
			this.y = publicKey.getY();
		}
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyType() {
		return keyType;
	}

	public BigInteger getS() {
		return d;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return null;
	}

	/**
	 * A key held in the HSM cannot leave it, so no key has an encoding.
	 */
	public byte[] getEncoded() {
		return null;
	}

	public ECParameterSpec getParams() {
		return null;
	}
}
