/*
 * Adapts BouncyCastle's BlockCipher interface to the device for SM4: init accepts only a 16-byte
 * KeyParameter and records the direction, and processBlock checks the buffer bounds and passes one
 * 16-byte block to desFunc. desFunc copies the block out, chooses between addressing a device key
 * by index and sending the raw key, and writes the first 16 bytes of the device's reply. No
 * chaining state is kept between blocks, so reset has nothing to clear. Any failure inside desFunc
 * reaches the caller as a RuntimeCryptoException.
 */
package com.quatetix.crypto.engines;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.params.KeyParameter;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.crypto.ISDSCrypto;

import java.util.Arrays;

public class SM4Engine implements BlockCipher {

	protected static final int BLOCK_SIZE = 16;
	private byte[] workingKey = null;

	private boolean forEncryption;

	/**
	 * 初始化
	 * 
	 * @param encrypting
	 *            boolean型；true标识加密模式；false标识解密模式
	 * @param params
	 *            CipherParameters型；KeyParameter密钥
	 */
	public void init(boolean encrypting, CipherParameters params) {

		this.forEncryption = encrypting;

		if (params instanceof KeyParameter) {
			if (((KeyParameter) params).getKey().length != 16) {
				throw new IllegalArgumentException(
						"SM4 key error - should be 16 bytes");
			}

			// Any other parameter type, such as a ParametersWithIV, is rejected by the else
			// branch.
			this.workingKey = ((KeyParameter) params).getKey();
		} else {
			throw new IllegalArgumentException(
					"invalid parameter passed to SM4 init - "
							+ params.getClass().getName());
		}
	}

	public String getAlgorithmName() {
		return "SM4";
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {

		if (workingKey == null) {
			throw new IllegalStateException("SM4 engine not initialised");
		}
		// Only the upper bound is checked; a negative offset fails later inside System.arraycopy.
		if ((inOff + BLOCK_SIZE) > in.length) {
			throw new DataLengthException("input buffer too short");
		}
		if ((outOff + BLOCK_SIZE) > out.length) {
			throw new DataLengthException("output buffer too short");
		}

		try {
			desFunc(workingKey, in, inOff, out, outOff);
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}

		// Always one block, since the device handles exactly one block per call.
		return BLOCK_SIZE;
	}

	/**
	 * Nothing to reset: each block is independent and head is rewritten on every call.
	 */
	public void reset() {

	}

	byte[] head = new byte[16];

	protected void desFunc(byte[] wKey, byte[] in, int inOff, byte[] out,
			int outOff) throws Exception {
		// head stays zero except for its last byte, which is copied from the key. The equality
		// below therefore holds exactly when the key's first 15 bytes are zero. Each instance has
		// its own head.
		head[15] = wKey[15];

		byte[] tIn = new byte[BLOCK_SIZE];
		System.arraycopy(in, inOff, tIn, 0, BLOCK_SIZE);
		byte[] tmp = null;
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		// 前15字节全为0时，最后一字节视为设备内部密钥索引
		if (Arrays.equals(head, wKey)) {
			// A Java byte widens with its sign, so 0x05 gives index 5 and 0x85 gives -123.
			int keyIndex = wKey[15];
			if (this.forEncryption) { // 加密
				tmp = device.encrypt(8193, keyIndex, null, tIn);
			} else {
				tmp = device.decrypt(8193, keyIndex, null, tIn);
			}
		} else {
			if (this.forEncryption) { // 加密
				tmp = device.encrypt(8193, wKey, null, tIn);
			} else {
				tmp = device.decrypt(8193, wKey, null, tIn);
			}
		}
		// Copies only the first 16 bytes of the reply, so the device must return at least a full
		// block.
		System.arraycopy(tmp, 0, out, outOff, BLOCK_SIZE);
	}

}
