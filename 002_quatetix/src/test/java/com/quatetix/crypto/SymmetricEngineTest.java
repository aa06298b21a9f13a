/*
 * Tests SM4Engine and SSF33Engine as BouncyCastle block ciphers. A 16-byte key of 15 zero bytes
 * followed by an index makes the engine use that HSM key, any other 16-byte key is used directly,
 * and other key lengths are refused at init. Results are checked against a known SM4 output,
 * against SDSFactory's own encryption, and by CBC round trips.
 */
package com.quatetix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.quatetix.HsmStandIn;
import com.quatetix.crypto.engines.SM4Engine;
import com.quatetix.crypto.engines.SSF33Engine;
import com.quatetix.device.SDSFactory;
import com.quatetix.util.PrintUtil;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SM4Engine and SSF33Engine on external keys and on the HSM's keys.
 */
public class SymmetricEngineTest {
	private static final byte[] KEY = { 0x3D, 0x40, 0x1E, 0x64, (byte) 0xEA, (byte) 0x84,
			(byte) 0xd0, (byte) 0xc7, (byte) 0xd7, (byte) 0xb2, (byte) 0xfe, (byte) 0xF3, 0x72,
			0x74, 0x2F, 0x03 };

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
	}

	/**
	 * Reinitialises the engine on each call, so one instance can switch key and direction.
	 */
	private static byte[] block(BlockCipher engine, boolean encrypt, byte[] key, byte[] in) {
		engine.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[16];
		engine.processBlock(in, 0, out, 0);
		return out;
	}

	@Test
	public void sm4ExternalKeyGivesTheStandardVector() {
		// Key and plaintext are the same 16 bytes here.
		byte[] cipher = block(new SM4Engine(), true, KEY, KEY);
		assertEquals("681edf34d206965e86b3e94f536e4246", PrintUtil.toHexString(cipher));
		assertArrayEquals(KEY, block(new SM4Engine(), false, KEY, cipher));
	}

	@Test
	public void keyOfZerosNamesTheHsmKey() throws Exception {
		byte[] indexKey = new byte[16];
		// Fifteen zero bytes followed by 7: the test expects device key 7, not these bytes, to act
		// as the key.
		indexKey[15] = 7;
		for (BlockCipher engine : new BlockCipher[] { new SM4Engine(), new SSF33Engine() }) {
			// These are the same values the stub's Crypto uses for SM4 and SSF33.
			int algorithm = engine instanceof SM4Engine ? 8193 : 513;
			byte[] cipher = block(engine, true, indexKey, KEY);
			assertArrayEquals(SDSFactory.getInstance().encrypt(algorithm, 7, null, KEY), cipher);
			// Encrypting the same block under KEY itself must give different bytes.
			assertFalse(Arrays.equals(cipher, block(engine, true, KEY, KEY)));
			assertArrayEquals(KEY, block(engine, false, indexKey, cipher));
		}
	}

	@Test
	public void cbcOverSeveralBlocks() {
		// 31 bytes of text are padded with zeros to 48, which makes three 16-byte blocks.
		byte[] message = Arrays.copyOf("three blocks of message for CBC".getBytes(), 48);
		byte[] iv = new byte[16];
		iv[3] = 9;
		for (BlockCipher engine : new BlockCipher[] { new SM4Engine(), new SSF33Engine() }) {
			CBCBlockCipher cbc = new CBCBlockCipher(engine);
			byte[] cipher = new byte[48];
			cbc.init(true, new ParametersWithIV(new KeyParameter(KEY), iv));
			// CBCBlockCipher does the chaining itself, so the 16-byte steps must be fed in order.
			for (int off = 0; off < 48; off += 16) {
				cbc.processBlock(message, off, cipher, off);
			}
			byte[] back = new byte[48];
			cbc.init(false, new ParametersWithIV(new KeyParameter(KEY), iv));
			for (int off = 0; off < 48; off += 16) {
				cbc.processBlock(cipher, off, back, off);
			}
			assertArrayEquals(message, back);
		}
	}

	@Test
	public void otherKeyLengthsAreRefused() {
		for (BlockCipher engine : new BlockCipher[] { new SM4Engine(), new SSF33Engine() }) {
			try {
				engine.init(true, new KeyParameter(new byte[24]));
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
