package com.quatetix.util;

import com.quatetix.device.crypto.CryptoException;

/**
 * Maps one number to a device key: 0 is the external key, 1..50 the signing pair of slot 1..50,
 * 51..100 the encryption pair of slot 1..50.
 */
public class KeyIndexUtil {

	public static class KeyIndexStruct {
		public int keyIndex;
		public int keyType;

		KeyIndexStruct(int keyIndex, int keyType) {
			this.keyIndex = keyIndex;
			this.keyType = keyType;
		}
	}

	public static KeyIndexStruct parse2KeyIndex(int index) throws CryptoException {
		if (index >= 0 && index <= 50) {
			return new KeyIndexStruct(index, 2);
		}
		if (index > 50 && index <= 100) {
			return new KeyIndexStruct(index - 50, 1);
		}
		throw new CryptoException("key index out of range 0..100: " + index);
	}
}
