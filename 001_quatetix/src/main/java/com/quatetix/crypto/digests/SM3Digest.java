package com.quatetix.crypto.digests;

import com.quatetix.util.BigIntegerUitl;

import java.math.BigInteger;

/**
 * SM3 for SM2 signatures: after addId, every message is hashed behind the signer's
 * Z = SM3(ENTL || ID || a || b || Gx || Gy || x || y) on the SM2 recommended curve (GB/T 32918),
 * and Z stays in front after each reset.
 */
public class SM3Digest extends SM3Digest1 {
	private static final BigInteger A = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
	private static final BigInteger B = new BigInteger(
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
	private static final BigInteger GX = new BigInteger(
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
	private static final BigInteger GY = new BigInteger(
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

	private byte[] z;

	public void addId(BigInteger x, BigInteger y, byte[] id) {
		SM3Digest1 zDigest = new SM3Digest1();
		int entl = id.length * 8;
		zDigest.update((byte) (entl >> 8));
		zDigest.update((byte) entl);
		zDigest.update(id, 0, id.length);
		for (BigInteger value : new BigInteger[] { A, B, GX, GY, x, y }) {
			zDigest.update(BigIntegerUitl.asUnsigned32ByteArray(value), 0, 32);
		}
		byte[] newZ = new byte[32];
		zDigest.doFinal(newZ, 0);
		z = newZ;
		reset();
	}

	@Override
	public void reset() {
		super.reset();
		if (z != null) {
			update(z, 0, z.length);
		}
	}
}
