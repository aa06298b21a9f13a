/*
 * Turns SM2 key parameters into the device's ref key beans. The public X and Y and the private D
 * each go through BigIntegerUitl.asUnsigned32ByteArray.
 */
package com.quatetix.crypto.params;

import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.util.BigIntegerUitl;

/**
 * SM2 key parameters in the HSM's encoding.
 */
public class SM2KeyUtil {

	public static SM2refPublicKey convert(SM2PublicKeyParameters key) {
		return new SM2refPublicKey(BigIntegerUitl.asUnsigned32ByteArray(key.getX()),
				BigIntegerUitl.asUnsigned32ByteArray(key.getY()));
	}

	public static SM2refPrivateKey convert(SM2PrivateKeyParameters key) {
		return new SM2refPrivateKey(BigIntegerUitl.asUnsigned32ByteArray(key.getD()));
	}
}
