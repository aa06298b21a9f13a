/*
 * Holds an SM2 signature as r and s, and as an ASN1Encodable it turns into the DER SEQUENCE { r, s
 * } through toASN1Object. Its sequence constructor reads the same two-element layout back.
 */
package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

/**
 * An SM2 signature: SEQUENCE { r INTEGER, s INTEGER }.
 */
public class SM2SignStructure extends ASN1Encodable {
	private BigInteger r;
	private BigInteger s;

	public SM2SignStructure(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	public SM2SignStructure(ASN1Sequence seq) {
		// Any size other than exactly two elements is rejected before either element is read.
		if (seq.size() != 2) {
			throw new IllegalArgumentException("Bad sequence size: " + seq.size());
		}
		r = DERInteger.getInstance(seq.getObjectAt(0)).getPositiveValue();
		s = DERInteger.getInstance(seq.getObjectAt(1)).getPositiveValue();
	}

	public BigInteger getR() {
		return r;
	}

	public BigInteger getS() {
		return s;
	}

	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(r));
		v.add(new DERInteger(s));
		return new DERSequence(v);
	}
}
