/*
 * Checks SM3Digest against two expected digests, one for a three-byte message and one for a
 * 64-byte message. It also checks that addId puts a prefix depending on the point and the
 * identifier in front of every message, through doFinal and reset.
 */
package com.quatetix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quatetix.crypto.digests.SM3Digest;
import com.quatetix.util.PrintUtil;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class SM3DigestTest {

	/**
	 * Feeds in the whole message and returns the 32-byte digest.
	 */
	private static byte[] hash(SM3Digest digest, byte[] message) {
		digest.update(message, 0, message.length);
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}

	@Test
	public void abcGivesThePublishedVector() {
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				PrintUtil.toHexString(hash(new SM3Digest(), "abc".getBytes())));
		// a message over one block
		byte[] abcd = new byte[64];
		// Sixty-four bytes fill a whole block, so the length padding has to go into a second
		// block.
		for (int i = 0; i < 64; i++) {
			abcd[i] = (byte) "abcd".charAt(i % 4);
		}
		assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
				PrintUtil.toHexString(hash(new SM3Digest(), abcd)));
	}

	@Test
	public void addIdPrefixesZAndKeepsItAcrossReset() {
		byte[] message = "message digest".getBytes();
		byte[] plain = hash(new SM3Digest(), message);
		SM3Digest digest = new SM3Digest();
		digest.addId(BigInteger.valueOf(3), BigInteger.valueOf(5), "1234567812345678".getBytes());
		byte[] withId = hash(digest, message);
		assertFalse(Arrays.equals(plain, withId));
		// doFinal resets; Z must still be in front
		assertArrayEquals(withId, hash(digest, message));
		// reset must drop the stray byte while keeping the prefix.
		digest.update((byte) 1);
		digest.reset();
		assertArrayEquals(withId, hash(digest, message));
		SM3Digest other = new SM3Digest();
		// Only y differs, 6 instead of 5, so a different digest shows that the point enters the
		// prefix.
		other.addId(BigInteger.valueOf(3), BigInteger.valueOf(6), "1234567812345678".getBytes());
		assertFalse(Arrays.equals(withId, hash(other, message)));
	}
}
