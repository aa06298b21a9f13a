package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Object identifiers of the Chinese national standards.
 */
public interface GBObjectIdentifiers {
	/** SM2 elliptic curve public key algorithm. */
	DERObjectIdentifier sm2 = new DERObjectIdentifier("1.2.156.10197.1.301");
}
