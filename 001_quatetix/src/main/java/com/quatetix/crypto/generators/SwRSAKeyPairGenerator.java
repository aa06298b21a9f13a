/*
 * Builds RSA key pairs for the BouncyCastle generator interface from the device returned by
 * SDSFactory, using the parameters stored by init. A strength of 65536 or more fetches the modulus
 * and exponent of a key held in the device. It returns CRT private parameters whose d is only the
 * key index. Smaller strengths ask the device for new keys of that bit length, repeating until the
 * modulus passes a leading-byte test, then copy every component as an unsigned integer with index
 * 0.
 */
package com.quatetix.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.quatetix.crypto.params.SwRSAKeyParameters;
import com.quatetix.crypto.params.SwRSAPrivateCrtKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;

import java.math.BigInteger;

public class SwRSAKeyPairGenerator extends RSAKeyPairGenerator {
	
	private RSAKeyGenerationParameters param;

	@Override
	public AsymmetricCipherKeyPair generateKeyPair() {
		int strength = param.getStrength();

		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception ex) {
			throw new RuntimeCryptoException(ex.getMessage());
		}

		BigInteger e = null;
		BigInteger n = null;
		BigInteger d = null;
		BigInteger p1 = null;
		BigInteger p2 = null;
		BigInteger dp1 = null;
		BigInteger dp2 = null;
		BigInteger coef = null;

		// a strength of 65536 or more carries an internal key index in its upper bits
		if (strength >= 65536) {
			int kpType = 2;
			// The index sits above the low 16 bits, which this branch ignores: a strength of
			// 0x50000 (327680) gives key index 5.
			int keyIndex = strength >> 16;

			Debug.println(Debug.INFO, "生成内部密钥 : KeyIndex " + keyIndex);
			IRSArefPublicKey publicKey = null;
			try {
				publicKey = device.getRSAPublicKey(keyIndex, kpType);
				e = BigIntegerUitl.toPositiveInteger(publicKey.getE());
				n = BigIntegerUitl.toPositiveInteger(publicKey.getN());
			} catch (Exception ex) {
				throw new RuntimeCryptoException(ex.getMessage());
			}

			// d holds the key index; the CRT fields are fixed filler values
			d = new BigInteger(keyIndex + "");
			p1 = new BigInteger(
					("233563654cf386303bf992e36d247c426a49582bce1176ef0141e07c"
							+ "a5cebe36f1bfd17168d93bebe4f793f138426f25271111bbbde41b26"
							+ "ae5b0e08ad34e29d").getBytes());
			p2 = new BigInteger(
					("2efc3edef58e42763465786a4249c9ed74edf7121cb76198c840f5c4"
							+ "7f60ce5e420ef1a99e6ca5eaa643059dec32db231225e58aafeaaf00"
							+ "972ddbbee0799ed9").getBytes());
			dp1 = new BigInteger(
					("567770b31f3ca54498ce0e4f150a97b2f51ec65e2c9140fb9032dfa0"
							+ "f14223965d34993dfcccdee4eb2eaa46647e1a0dd769d6282d46dff0"
							+ "4ca4cac482effe71").getBytes());
			dp2 = new BigInteger(
					("2a56191b994dacb8a275c2e594d14f1cda5e3955324f2d8fcdca7ab5"
							+ "d093108961e7fbe304e44eb8f838b247f37aaf6f343169974e6a8b127"
							+ "7b6b3867f2744d9").getBytes());
			coef = new BigInteger(
					("750602341519eb77e4311c9e91a31c5677d3b6e88d8be594436b11057"
							+ "3afc8a5e4e4957495ad88624958ff732f97f0d71a37cd64abbf260ff9"
							+ "907a0c68c027f4").getBytes());
			return new AsymmetricCipherKeyPair(new SwRSAKeyParameters(
					keyIndex, false, n, e), new SwRSAPrivateCrtKeyParameters(
					keyIndex, n, e, d, p1, p2, dp1, dp2, coef));
		}
		boolean isFilter = true;
		boolean isOk = false;
		IRSArefPrivateKey refPrivateKey = null;
		// regenerate while the modulus has a leading zero byte followed by a non-negative byte
		while (!isOk) {
			RSArefKeyPair keyPair = null; 
			try {
				keyPair = device.generateRSAKeyPair(strength);
			} catch (Exception ex) {
				throw new RuntimeCryptoException(ex.getMessage());
			}

			Debug.println(Debug.INFO, "生成外部密钥 : KeyBits " + strength);

			refPrivateKey = keyPair.getPrivateKey();

			int bits = refPrivateKey.getBits();
			int header = 0;
			// header is the byte offset in the device's modulus array that the check below
			// inspects. For example, 1024 bits gives (2048-1024)/8 = 128 and 2048 gives 0, while
			// 3072 falls outside the first range and gives (4096-3072)/8 = 128.
			if (bits >= 1024 && bits <= 2048) {
				header = (2048 - bits) / 8;
			} else {
				header = (4096 - bits) / 8;
			}

			byte[] nb = refPrivateKey.getN();

			// A zero byte at header followed by a byte with its top bit clear sends the loop round
			// for a new pair. With 2048 bits this means nb[0] == 0 and nb[1] between 0 and 127.
			if (isFilter && nb[header] == 0 && nb[header + 1] >= 0) {
				isOk = false;
			} else {
				isOk = true;
			}
		}

		// The signum-1 constructor reads each array as unsigned big-endian, so a leading byte of
		// 0x80 or above still gives a positive value.
		n = new BigInteger(1, refPrivateKey.getN());
		e = new BigInteger(1, refPrivateKey.getE());
		d = new BigInteger(1, refPrivateKey.getD());

		p1 = new BigInteger(1, refPrivateKey.getPrime1());
		p2 = new BigInteger(1, refPrivateKey.getPrime2());
		dp1 = new BigInteger(1, refPrivateKey.getDPrime1());
		dp2 = new BigInteger(1, refPrivateKey.getDPrime2());
		coef = new BigInteger(1, refPrivateKey.getCoef());
		return new AsymmetricCipherKeyPair(new SwRSAKeyParameters(0, false, n,
				e), new SwRSAPrivateCrtKeyParameters(0, n, e, d, p1, p2, dp1,
				dp2, coef));
	}

	@Override
	public void init(KeyGenerationParameters param) {
		// Both the parent generator and this field receive the parameters. init must run before
		// generateKeyPair, which reads strength from this.param.
		super.init(param);
		this.param = (RSAKeyGenerationParameters)param;
	}

}
