package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * BouncyCastle's PKCS identifiers, with the EC public key identifier beside them.
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {
	DERObjectIdentifier ecPublicKey = X9ObjectIdentifiers.id_ecPublicKey;
}
