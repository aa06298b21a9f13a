package com.quatetix.jce.provider.keystore;

import java.util.Comparator;

/**
 * This class compares two byte[] for lexical order. Byte values are used as
 * unsigned when comparing the byte arrays.
 */
public class ByteArrayLexOrder implements Comparator {
    @Override
    public final int compare(final Object obj1, final Object obj2) {
        final byte[] o1 = (byte[]) obj1;
        final byte[] o2 = (byte[]) obj2;
        for (int counter = 0; counter < o1.length && counter < o2.length; counter++) {
            // Masking with 0xff reads bytes as unsigned, so 0x80 sorts after 0x7f.
            final int diff = (o1[counter] & 0xff) - (o2[counter] & 0xff);
            if (diff != 0) {
                return diff;
            }
        }
        // Equal prefixes: the shorter array sorts first.
        return o1.length - o2.length;
    }
}
