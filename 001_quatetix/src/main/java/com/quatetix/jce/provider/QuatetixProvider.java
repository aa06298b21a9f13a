package com.quatetix.jce.provider;

import java.security.Provider;

/**
 * The JCA provider of the library: SM2 signatures, SM2 key pairs and SM2 key agreement, carried
 * out by the HSM.
 */
public class QuatetixProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "Quatetix";

	public QuatetixProvider() {
		super(PROVIDER_NAME, 1.0, "Quatetix HSM provider (SM2 signatures, key pairs, key agreement)");
		String sig = JDKSM2Signature.class.getName();
		put("Signature.SM3WithSM2", sig + "$SM3WithSM2Encryption");
		put("Signature.NONEWithSM2", sig + "$noneSM2");
		put("Signature.SHA1WithSM2", sig + "$SHA1WithSM2Encryption");
		put("Signature.SHA224WithSM2", sig + "$SHA224WithSM2Encryption");
		put("Signature.SHA256WithSM2", sig + "$SHA256WithSM2Encryption");
		put("Signature.SHA384WithSM2", sig + "$SHA384WithSM2Encryption");
		put("Signature.SHA512WithSM2", sig + "$SHA512WithSM2Encryption");
		put("Signature.MD2WithSM2", sig + "$MD2WithSM2Encryption");
		put("Signature.MD4WithSM2", sig + "$MD4WithSM2Encryption");
		put("Signature.MD5WithSM2", sig + "$MD5WithSM2Encryption");
		put("Signature.RIPEMD128WithSM2", sig + "$RIPEMD128WithSM2Encryption");
		put("Signature.RIPEMD160WithSM2", sig + "$RIPEMD160WithSM2Encryption");
		put("Signature.RIPEMD256WithSM2", sig + "$RIPEMD256WithSM2Encryption");
		put("KeyPairGenerator.SM2", SM2KeyPairGeneratorSpi.class.getName());
		// JCESM2KeyAgreement lives in the second part, so it is named, not referenced
		put("KeyAgreement.SM2", "com.quatetix.jce.provider.JCESM2KeyAgreement");
	}
}
