/*
 * Holds an SM2 ciphertext as four values and moves it to and from DER. The byte constructor parses
 * a SEQUENCE of x, y, hash and cipherText, the other constructor takes the four values directly,
 * and toByteSequence writes them back in that same order.
 */
package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;
import java.math.BigInteger;

/**
 * An SM2 ciphertext: SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING, cipherText OCTET STRING }.
 */
public class SM2Cipher {
	private BigInteger x;
	private BigInteger y;
	private byte[] hash;
	private byte[] cipherText;

	/**
	 * Reads elements 0 to 3 as x, y, hash and cipherText, and getPositiveValue takes each
	 * INTEGER's bytes as an unsigned magnitude. An IOException from parsing reaches the caller as
	 * an IllegalArgumentException that carries the parser's message.
	 */
	public SM2Cipher(byte[] der) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(der));
			x = DERInteger.getInstance(seq.getObjectAt(0)).getPositiveValue();
			y = DERInteger.getInstance(seq.getObjectAt(1)).getPositiveValue();
			hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
			cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
		} catch (IOException e) {
			throw new IllegalArgumentException("not an SM2 ciphertext: " + e.getMessage());
		}
	}

	/**
	 * Stores the given references unchanged, and the getters return these same objects.
	 */
	public SM2Cipher(BigInteger x, BigInteger y, byte[] hash, byte[] cipherText) {
		this.x = x;
		this.y = y;
		this.hash = hash;
		this.cipherText = cipherText;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public byte[] getHash() {
		return hash;
	}

	public byte[] getCipherText() {
		return cipherText;
	}

	public byte[] toByteSequence() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(x));
		v.add(new DERInteger(y));
		v.add(new DEROctetString(hash));
		v.add(new DEROctetString(cipherText));
		return new DERSequence(v).getDEREncoded();
	}
}
