/*
 * Produces DSA-shaped key pairs either in software or through a cryptographic device reached via
 * SDSFactory, choosing by the domain parameters given to init. When p and q are both zero and no
 * validation parameters are set, g carries a device key index. Index 0 asks the device for a fresh
 * 256-bit SM2 pair, and any other index fetches the public key stored for that index. In both
 * device branches the SM2 public point's X and Y go into the p and q slots of DSAParameters and g
 * holds the index, which is the layout DSASigner reads back. Otherwise a standard DSA pair is
 * derived from the given p, q and g.
 */
package com.quatetix.crypto.generators;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;
import org.bouncycastle.util.BigIntegers;
import com.quatetix.util.KeyIndexUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DSAKeyPairGenerator
    implements AsymmetricCipherKeyPairGenerator
{
  
    private static final BigInteger ONE = BigInteger.valueOf(1);
    private static final BigInteger ZERO = BigInteger.valueOf(0);


    private DSAKeyGenerationParameters param;

    public DSAKeyPairGenerator()
    {
    }

    public void init(
        KeyGenerationParameters param)
    {
    	// init must run before generateKeyPair; an argument that is not DSAKeyGenerationParameters
    	// fails here with ClassCastException.
    	this.param = (DSAKeyGenerationParameters)param;
    }

    public AsymmetricCipherKeyPair generateKeyPair()
    {
      ISDSCrypto device = null;
      DSAParameters dsaParams = param.getParameters();
      //判断是否标准黑匣子commond
      boolean DSACommand = false;
      // Zero p and q cannot be real DSA primes, so together they mark a device request; the
      // validation-parameter check keeps ordinary parameter sets out.
      if(dsaParams.getQ().equals(ZERO) && dsaParams.getP().equals(ZERO) && dsaParams.getValidationParameters() == null) DSACommand = true;

      if(DSACommand){//密码机命令，密钥索引存储在g中
	        try {
	          device = SDSFactory.getInstance();
	        } catch (Exception e) {
	          throw new RuntimeCryptoException(e.getMessage());
	        }
	        int index = dsaParams.getG().intValue();
	        if(index==0){//产生SM2密钥对
	            //产生SM2密钥
	          SM2refKeyPair keyPair = null;
	          try {
	            keyPair = device.generateSM2KeyPair(256);
	          } catch (Exception e) {
	            throw new RuntimeCryptoException(e.getMessage());
	          }
	          BigInteger x = null;//私钥
	          BigInteger y = ZERO;//使用默认公钥
	          BigInteger p = null;
	          BigInteger q = null;
	          BigInteger g = ZERO;//使用默认公钥
	          SM2refPrivateKey privateKey = keyPair.getPrivateKey();
	          // The device's private scalar d goes into x and the public point (X, Y) into p and
	          // q, while y and g are zero; a g of zero is what selects index 0 in DSASigner's
	          // device path.
	          x = BigIntegerUitl.toPositiveInteger(privateKey.getD());
	          SM2refPublicKey publicKey = keyPair.getPublicKey();
	          p = BigIntegerUitl.toPositiveInteger(publicKey.getX());
	          q = BigIntegerUitl.toPositiveInteger(publicKey.getY());
	          DSAParameters params = new DSAParameters(p, q, g);
	          return new AsymmetricCipherKeyPair(new DSAPublicKeyParameters(y, params), new DSAPrivateKeyParameters(x, params));
	        }
	        else {
	          KeyIndexUtil.KeyIndexStruct struct = null;
	          try {
	            // A non-zero index is split by KeyIndexUtil into device key index and key type; a
	            // parse failure is rethrown as RuntimeCryptoException.
	            struct = KeyIndexUtil.parse2KeyIndex(index);
	          } catch (Exception e) {
	            throw new RuntimeCryptoException(e.getMessage());
	          }
	          BigInteger p = null;
	          BigInteger q = null;
	          BigInteger g = BigInteger.valueOf(index);//索引存储在g中
	          // Only the public point is fetched; x and y stay zero, so the private key is
	          // referenced purely by the index kept in g.
	          BigInteger x = ZERO;//x使用默认私钥
	          BigInteger y = ZERO;//y使用默认公钥
	          try {
	            SM2refPublicKey publicKey = device.getSM2PublicKey(struct.keyIndex, struct.keyType);
	            p = BigIntegerUitl.toPositiveInteger(publicKey.getX());
	            q = BigIntegerUitl.toPositiveInteger(publicKey.getY());
	          } catch (Exception e) {
	            throw new RuntimeCryptoException(e.getMessage());
	          }
	          DSAParameters params = new DSAParameters(p, q, g);
	          return new AsymmetricCipherKeyPair(new DSAPublicKeyParameters(y, params), new DSAPrivateKeyParameters(x, params));
	        }
      }
      BigInteger x = generatePrivateKey(dsaParams.getQ(), param.getRandom());
      BigInteger y = calculatePublicKey(dsaParams.getP(), dsaParams.getG(), x);

    return new AsymmetricCipherKeyPair(
                new DSAPublicKeyParameters(y, dsaParams),
                new DSAPrivateKeyParameters(x, dsaParams));
    }

    private static BigInteger generatePrivateKey(
    	BigInteger q,
        SecureRandom random)
    {
    	// Generate a random integer x from [1..q-1]
    	return BigIntegers.createRandomInRange(ONE, q.subtract(ONE), random);
    }

    private static BigInteger calculatePublicKey(
    	BigInteger p,
        BigInteger g,
        BigInteger x)
    {
        // y = g^x mod p; e.g. p = 23, g = 5, x = 6 gives 5^6 = 15625, and 15625 mod 23 = 8.
        return g.modPow(x, p);
    }
}
