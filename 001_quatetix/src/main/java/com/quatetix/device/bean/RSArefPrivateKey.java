package com.quatetix.device.bean;

import com.quatetix.device.bean.inf.IRSArefPrivateKey;

/**
 * RSA private key in the device's encoding: n, e, d, then p, q, dp, dq and qinv at half length.
 */
public class RSArefPrivateKey extends RSArefPublicKey implements IRSArefPrivateKey {

	public RSArefPrivateKey(byte[] encoded) {
		super(encoded, new boolean[] { false, false, false, true, true, true, true, true });
	}

	public byte[] getD() {
		return fields[2];
	}

	public byte[] getPrime1() {
		return fields[3];
	}

	public byte[] getPrime2() {
		return fields[4];
	}

	public byte[] getDPrime1() {
		return fields[5];
	}

	public byte[] getDPrime2() {
		return fields[6];
	}

	public byte[] getCoef() {
		return fields[7];
	}
}
