/*
 * Checks that ByteArrayLexOrder compares bytes as unsigned, so 0x80 follows 0x7f, and puts a
 * prefix before its longer extension.
 */
package com.quatetix.jce.provider.keystore;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class ByteArrayLexOrderTest {

	@Test
	public void unsignedBytesAndPrefixesFirst() {
		byte[][] arrays = { { (byte) 0x80 }, { 1, 2, 3 }, { 0x7f }, { 1, 2 } };
		Arrays.sort(arrays, new ByteArrayLexOrder());
		assertArrayEquals(new byte[][] { { 1, 2 }, { 1, 2, 3 }, { 0x7f }, { (byte) 0x80 } }, arrays);
	}
}
