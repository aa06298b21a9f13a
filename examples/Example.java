/*
 * Shows how the library is used: it registers the provider and makes an SM2 pair. It then signs
 * and verifies a message with SM3WithSM2 through two Signature objects, and encrypts and decrypts
 * one 16-byte SM4 block, printing each result.
 */
import com.quatetix.crypto.engines.SM4Engine;
import com.quatetix.jce.provider.QuatetixProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * What a caller of the library does: SM2 keys and signatures through the provider, and one SM4
 * block, all carried out by the HSM of the settings (sds.properties: 127.0.0.1:8008).
 */
public class Example {

	/**
	 * Two lowercase hex digits per byte; Formatter prints a negative byte as unsigned, so (byte)
	 * 0xff gives ff.
	 */
	private static String hex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			buf.append(String.format("%02x", b));
		}
		return buf.toString();
	}

	public static void main(String[] args) throws Exception {
		// This must come first, since the lookups below find the provider by its name.
		Security.addProvider(new QuatetixProvider());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", "Quatetix");
		generator.initialize(256);
		KeyPair pair = generator.generateKeyPair();
		System.out.println(pair.getPublic());

		byte[] message = "Hello, SM2".getBytes("UTF-8");
		Signature signer = Signature.getInstance("SM3WithSM2", "Quatetix");
		signer.initSign(pair.getPrivate());
		signer.update(message);
		byte[] signature = signer.sign();
		System.out.println("signature: " + hex(signature));

		Signature verifier = Signature.getInstance("SM3WithSM2", "Quatetix");
		verifier.initVerify(pair.getPublic());
		verifier.update(message);
		System.out.println("verified: " + verifier.verify(signature));

		// Sixteen ASCII bytes, not the zero-filled form that SymmetricEngineTest uses to name a
		// device key; the block is also exactly 16 bytes.
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		byte[] block = "one SM4 block!!!".getBytes("UTF-8");
		SM4Engine sm4 = new SM4Engine();
		sm4.init(true, new KeyParameter(key));
		byte[] cipher = new byte[16];
		sm4.processBlock(block, 0, cipher, 0);
		System.out.println("SM4 ciphertext: " + hex(cipher));
		sm4.init(false, new KeyParameter(key));
		byte[] plain = new byte[16];
		sm4.processBlock(cipher, 0, plain, 0);
		System.out.println("SM4 decrypted: " + new String(plain, "UTF-8"));
	}
}
