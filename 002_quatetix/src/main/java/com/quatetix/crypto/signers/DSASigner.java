/*
 * Signs and verifies with either textbook DSA arithmetic or an SM2 operation on a device, deciding
 * per call from the key's DSAParameters. When g's int value lies in 0..100 and no validation
 * parameters are present, the parameters are read as the layout DSAKeyPairGenerator builds for
 * device keys. In that layout g is a key index parsed by KeyIndexUtil, p and q hold the SM2 public
 * point's X and Y, and x holds a raw private scalar for index 0. Otherwise generateSignature and
 * verifySignature run DSA over p, q and g with the key's x or y. init must be called first and
 * decides whether a private or public key is held.
 */
package com.quatetix.crypto.signers;

import com.quatetix.asn1.pkcs.SM2SignStructure;
import com.quatetix.asn1.pkcs.SM2StructureUtil;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.BigIntegerUitl;
import com.quatetix.util.Debug;
import com.quatetix.util.KeyIndexUtil;
import com.quatetix.util.PrintUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DSASigner
    implements DSA
{
    /**
     * Holds DSAPrivateKeyParameters after init for signing and DSAPublicKeyParameters after init
     * for verification; the sign and verify paths cast it to the matching subtype.
     */
    DSAKeyParameters key;
    SecureRandom random;

    public DSASigner()
    {
    }

    /**
     * Initialise the DSA signer.
     * 
     * @param forSigning true if for signing, false otherwise
     * @param param key parameters for signature generation.
     */
    public void init(
        boolean             forSigning,
        CipherParameters    param)
    {
        if (forSigning)
        {
            // A key of the wrong subtype fails with ClassCastException; without
            // ParametersWithRandom a new SecureRandom is supplied, so the software path has a
            // source for k.
            if (param instanceof ParametersWithRandom)
            {
                ParametersWithRandom    rParam = (ParametersWithRandom)param;

                this.random = rParam.getRandom();
                this.key = (DSAPrivateKeyParameters)rParam.getParameters();
            }
            else
            {
            	this.random = new SecureRandom();
            	this.key = (DSAPrivateKeyParameters)param;            	
            }
        }
        else
        {
            this.key = (DSAPublicKeyParameters)param;
        }
	}

    /**
     * generate a signature for the given message using the key we were
     * initialised with. For conventional DSA the message should be a SHA-1 
     * hash of the message of interest.
     *
     * @param message the message that will be verified later.
     */
    public BigInteger[] generateSignature(
    	byte[]              message)
    {
	  //判断是否标准黑匣子commond
	  DSAParameters dsaParams = key.getParameters();
	  boolean DSACommand = true;
	  // The device route is taken only when g's int value is in 0..100 and no validation
	  // parameters are set.
	  int index = dsaParams.getG().intValue();
	  if(index<0 || index>100) DSACommand = false;
	  if(dsaParams.getValidationParameters()!=null) DSACommand = false;
	  if(DSACommand)return sm2Sign(message);
	  //系统软件实现
      BigInteger m = calculateE(key.getParameters().getQ(), message);
      // The message has already been cut down to q's size by calculateE.
      int qBitLength = key.getParameters().getQ().bitLength();

      BigInteger k;
    
      // k is drawn with q's bit length and redrawn until k < q; since q's top bit is set, at least
      // half of the draws pass.
      do
      {
          k = new BigInteger(qBitLength, random);
      }
      while (k.compareTo(key.getParameters().getQ()) >= 0);

      // r = (g^k mod p) mod q, then s = k^-1 (m + x·r) mod q, with k reused for the product; e.g.
      // p = 23, q = 11, g = 4, x = 3, k = 2, m = 5 gives r = 16 mod 11 = 5 and s = 6·20 mod 11 =
      // 10.
      BigInteger r = key.getParameters().getG().modPow(k, key.getParameters().getP()).mod(key.getParameters().getQ());

      k = k.modInverse(key.getParameters().getQ()).multiply(m.add(((DSAPrivateKeyParameters)key).getX().multiply(r)));

      BigInteger  s = k.mod(key.getParameters().getQ());
  
      BigInteger[]  res = new BigInteger[2];
      res[0] = r;
      res[1] = s;
      return res;
    }

    /**
     * return true if the value r and s represent a DSA signature for
     * the passed in message for standard DSA the message should be a
     * SHA-1 hash of the real message to be verified.
     */
    public boolean verifySignature(
    	byte[]      message,
        BigInteger  r,
        BigInteger  s)
    {
		//判断是否标准黑匣子commond
	      DSAParameters dsaParams = key.getParameters();
		  boolean DSACommand = true;
		  int index = dsaParams.getG().intValue();
		  if(index<0 || index>100) DSACommand = false;
		  if(dsaParams.getValidationParameters()!=null) DSACommand = false;
		  if(DSACommand)return sm2Verf(message, r, s);
		  
          BigInteger m = calculateE(key.getParameters().getQ(), message);
          BigInteger zero = BigInteger.valueOf(0);

          // r and s outside 1..q-1 are rejected before any inverse is taken; an s of zero would
          // have no modular inverse.
          if (zero.compareTo(r) >= 0 || key.getParameters().getQ().compareTo(r) <= 0)
          {
              return false;
          }
          if (zero.compareTo(s) >= 0 || key.getParameters().getQ().compareTo(s) <= 0)
          {
              return false;
          }

          BigInteger w = s.modInverse(key.getParameters().getQ());
          
          BigInteger  u1 = m.multiply(w).mod(key.getParameters().getQ());
          BigInteger  u2 = r.multiply(w).mod(key.getParameters().getQ());

          u1 = key.getParameters().getG().modPow(u1, key.getParameters().getP());
          u2 = ((DSAPublicKeyParameters)key).getY().modPow(u2, key.getParameters().getP());
          // With the signing example, w = 10, u1 = u2 = 6, y = 18, g^u1 = 2 and y^u2 = 8 mod 23,
          // so v = 16 mod 11 = 5, which equals r.
          BigInteger  v = u1.multiply(u2).mod(key.getParameters().getP()).mod(key.getParameters().getQ());

          return v.equals(r);
    }

    private BigInteger calculateE(
        BigInteger n,
        byte[]      message)
    {
        // Messages longer than q are cut to their leftmost q.bitLength()/8 bytes; e.g. a 160-bit q
        // and a 32-byte digest keep the first 20 bytes, while a 20-byte digest is used whole.
        if (n.bitLength() >= message.length * 8)
        {
            return new BigInteger(1, message);
        }
        else
        {
            byte[]  trunc = new byte[n.bitLength() / 8];

            System.arraycopy(message, 0, trunc, 0, trunc.length);

            return new BigInteger(1, trunc);
        }
    }
    
    
	    
    /**
     * parse2KeyIndex splits g into key index and type. Key index 0 signs with the scalar x packed
     * as 32 unsigned bytes, and any other index signs with a key stored in the device. The
     * device's SM2 signature is converted to r and s, so callers get the same two-element array as
     * on the DSA path.
     */
    private BigInteger[] sm2Sign(byte[] message) {	    	
	      if (key==null) throw new IllegalStateException("SM2 sign engine not initialised");
	      SM2refSignature signature = null;
	      ISDSCrypto device = null;
	      try {
	        device = SDSFactory.getInstance();
	      } catch (Exception e) {
	        throw new RuntimeCryptoException(e.getMessage());
	      }
	      DSAParameters params = key.getParameters();
	      KeyIndexUtil.KeyIndexStruct struct = null;
	      try {
	        struct = KeyIndexUtil.parse2KeyIndex(params.getG().intValue());
	      } catch (Exception e) {
	        throw new RuntimeCryptoException(e.getMessage());
	      }
	      int keyIndex = struct.keyIndex;
	      int keyType = struct.keyType;
	      if(keyIndex == 0){
	    	     byte[] d = BigIntegerUitl.asUnsigned32ByteArray(((DSAPrivateKeyParameters)key).getX());
	    	     SM2refPrivateKey privateKey = new SM2refPrivateKey(d);
	    	     try {
					signature = device.sm2Sign(privateKey, message);
				} catch (Exception e) {
					// On failure the input is printed in hex to standard error before being
					// rethrown as RuntimeCryptoException.
					Debug.println(Debug.ERROR, "sm2Sign error");
					System.err.println("data input");
					System.err.println(PrintUtil.toHexString(message));
					
					throw new RuntimeCryptoException(e.getMessage());
				}
	    	     
	      }
	      else{
	          try {
				signature = device.sm2Sign(keyIndex, keyType, message);
			} catch (Exception e) {
	    	    Debug.println(Debug.ERROR, "sm2Sign error");					
				System.err.println("keyIndex = "+keyIndex);
				System.err.println("data input");
				System.err.println(PrintUtil.toHexString(message));
				throw new RuntimeCryptoException(e.getMessage());
			}
	      }
	      SM2SignStructure signatureSt = SM2StructureUtil.convert(signature);
	      BigInteger[] rs = new BigInteger[2];
	      rs[0] = signatureSt.getR();
	      rs[1] = signatureSt.getS();
	      return rs;
    }
	  
    private boolean sm2Verf(byte[] message, BigInteger r, BigInteger s) {
		if (key == null) throw new IllegalStateException("SM2 sign engine not initialised");
		ISDSCrypto device = null;
		try {
			device = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		DSAParameters params = key.getParameters();
		KeyIndexUtil.KeyIndexStruct struct = null;
		try {
			struct = KeyIndexUtil.parse2KeyIndex(params.getG().intValue());
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		int keyIndex = struct.keyIndex;
		int keyType = struct.keyType;
		// r and s are each packed as 32 unsigned bytes into the device's signature structure.
		SM2refSignature signature = new SM2refSignature(BigIntegerUitl.asUnsigned32ByteArray(r), BigIntegerUitl.asUnsigned32ByteArray(s));
		boolean flag = true;
		if(keyIndex == 0){
	           //外部签名验签，使用公钥进行验证
	           byte[] x = BigIntegerUitl.asUnsigned32ByteArray(params.getP());
	           byte[] y = BigIntegerUitl.asUnsigned32ByteArray(params.getQ());
	    	   SM2refPublicKey publicKey = new SM2refPublicKey(x, y);
	           try {
				flag = device.sm2Verify(publicKey, message, signature);
	           } catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			   }
		}
		else{
			try {
				flag = device.sm2Verify(keyIndex, keyType, message, signature);
			} catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			}
		}
		return flag;
    }

}
