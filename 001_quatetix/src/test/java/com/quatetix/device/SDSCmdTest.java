/*
 * Runs SDSCmd commands, HSMSession logins and HSMPool release against the two HSM ports of
 * HsmStandIn. connect writes the settings and calls SDSFactory.getInstance() once, so every test
 * after it shares that setup. The last test swaps HSMPool's static pool for its own instance and
 * puts the shared one back afterwards.
 */
package com.quatetix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatetix.HsmStandIn;
import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.sds.SDSCrypto;
import com.quatetix.device.sds.cmd.SDSCmd;
import com.quatetix.device.socket.HSMPool;
import com.quatetix.device.socket.HSMSession;
import com.quatetix.device.socket.bean.HSMInfo;
import com.quatetix.util.PrintUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HSM's commands through SDSFactory's pool, against the stand-in's two HSMs.
 */
public class SDSCmdTest {
	private static final int SM2_SIGN = SDSCrypto.KP_SM2 | 2;

	@BeforeClass
	public static void connect() throws Exception {
		HsmStandIn.start();
		SDSFactory.getInstance();
	}

	/**
	 * Parses hex at two characters per byte; an odd last character is ignored.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void randomAndDeviceInfo() throws Exception {
		byte[] a = SDSCmd.generateRandom(24);
		assertEquals(24, a.length);
		// Two equal 24-byte draws would fail the test.
		assertFalse(Arrays.equals(a, SDSCmd.generateRandom(24)));
		assertTrue(SDSCmd.getDeviceInfo().length > 0);
	}

	@Test
	public void importedPairReachesBothHsms() throws Exception {
		// Importing at index 40 and then signing with index 40 four times, on both HSMs in turn,
		// succeeds only if the import reached both.
		ByteKeyPair pair = SDSCmd.generateKeyPair(256, SM2_SIGN);
		SDSCmd.importKeyPair(SM2_SIGN, 40, 256, pair.getPublicKey(), pair.getPrivateKey());
		SM2refPublicKey publicKey = new SM2refPublicKey();
		publicKey.decode(pair.getPublicKey());
		byte[] hash = SDSCmd.generateRandom(32);
		// round robin: successive commands go to the two HSMs in turn
		for (int i = 0; i < 4; i++) {
			SM2refSignature sig = SDSCmd.sm2Sign(2, 40, null, hash);
			// Verification passes index 0 with the public half given explicitly, which checks the
			// HSM's signature against the imported key.
			assertTrue(SDSCmd.sm2Verify(2, 0, publicKey, hash, sig));
		}
	}

	@Test
	public void sm2EncryptDecryptAndRsaOnInternalKeys() throws Exception {
		byte[] data = "plain text for the HSM".getBytes();
		SM2refCipher cipher = SDSCmd.sm2Encrypt(1, 5, null, data);
		assertArrayEquals(data, SDSCmd.sm2Decrypt(1, 5, null, cipher));

		byte[] input = SDSCmd.generateRandom(256);
		// A zero first byte keeps the 256-byte value below any 2048-bit modulus, so the private
		// operation can restore it.
		input[0] = 0;
		byte[] out = SDSCmd.rsaPublicKeyOperation(3, 2, null, input);
		assertFalse(Arrays.equals(input, out));
		assertArrayEquals(input, SDSCmd.rsaPrivateKeyOperation(3, 2, null, out));
	}

	@Test
	public void sm4GivesTheStandardVector() throws Exception {
		byte[] key = hex("0123456789abcdeffedcba9876543210");
		// The key encrypts itself as one 16-byte block, and decryption must give the key back.
		byte[] cipher = SDSCmd.encrypt(8193, 0, key, null, key);
		assertEquals("681edf34d206965e86b3e94f536e4246", PrintUtil.toHexString(cipher));
		assertArrayEquals(key, SDSCmd.decrypt(8193, 0, key, null, cipher));
	}

	@Test
	public void deviceErrorNamesItsCode() {
		try {
			// Index 99 must be refused, and the message must carry the text that
			// RespHeader.getErrorInfo builds.
			SDSCmd.exportPublicKey(99, SM2_SIGN);
			fail();
		} catch (CryptoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("error code 0x"));
		}
	}

	@Test
	public void wrongPasswordAndSilentHsmFail() throws Exception {
		// start returns the cached ports, so no second process is launched.
		int[] ports = HsmStandIn.start();
		try {
			new HSMSession(Collections.singletonList(new HSMInfo("127.0.0.1", ports[0], "wrong")), 2, 5);
			fail();
		} catch (CryptoException expected) {
		}
		try {
			// freePort closes its socket before returning, so nothing listens on this port and the
			// connection fails.
			new HSMSession(Collections.singletonList(new HSMInfo("127.0.0.1",
					HsmStandIn.freePort(), HsmStandIn.PASSWORD)), 2, 5);
			fail();
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void releaseIsNotHeldUpWhileThePoolBuildsItsOtherSessions() throws Exception {
		// the silent HSM accepts connections and never answers: each login waits 1 s
		ServerSocket silent = new ServerSocket(0);
		// Reflection swaps the static pool field for a private HSMPool; the finally block restores
		// the shared pool for the other tests.
		Field shared = HSMPool.class.getDeclaredField("pool");
		shared.setAccessible(true);
		Object sharedPool = shared.get(null);
		Constructor<HSMPool> constructor = HSMPool.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		HSMPool pool = constructor.newInstance();
		shared.set(null, pool);
		try {
			pool.initialize(3, Arrays.asList(new HSMInfo("127.0.0.1", HsmStandIn.start()[0],
					HsmStandIn.PASSWORD), new HSMInfo("127.0.0.1", silent.getLocalPort(),
					HsmStandIn.PASSWORD)), 5, 1);
			HSMSession session = pool.getSession();
			// The pause lets the pool move on to its other sessions, including those on the silent
			// socket, before release is timed.
			Thread.sleep(200);
			long start = System.currentTimeMillis();
			pool.release(session);
			// A release under 500 ms, half of a single login wait, shows that release does not
			// wait on those sessions.
			assertTrue(System.currentTimeMillis() - start < 500);
		} finally {
			shared.set(null, sharedPool);
			silent.close();
		}
	}
}
