/*
 * Runs a two-party SM2 key exchange on the cryptographic device behind a JCE KeyAgreementSpi. Init
 * with an SM2ParameterSpec stores the protocol flag, output length, version bytes, the caller's
 * temporary key pair and both IDs. It then checks that the long-term private key is a device
 * encryption key at index 1..50. The first non-final doPhase stores the peer's long-term public
 * key, and the final doPhase takes the peer's temporary public key and runs the exchange on the
 * device. A generateSecret call hands out the result and drops the cached keys, so the sequence
 * must restart with init.
 */
package com.quatetix.jce.provider;

import org.bouncycastle.crypto.RuntimeCryptoException;
import com.quatetix.crypto.params.SM2KeyUtil;
import com.quatetix.crypto.params.SM2ParameterSpec;
import com.quatetix.crypto.params.SM2PrivateKeyParameters;
import com.quatetix.crypto.params.SM2PublicKeyParameters;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.ISDSCrypto;
import org.bouncycastle.util.Strings;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class JCESM2KeyAgreement
    extends KeyAgreementSpi
{
	
    /**
     * Secret from the last device call; its first two bytes are overwritten with the major and
     * minor version.
     */
    private byte[] result;
	private SecureRandom         random;
    private JCESM2PrivateKey priKey; 
    /**
     * tmpPriKey_a and tmpPubKey_a are the caller's temporary pair from the parameter spec;
     * pubKey_b is the peer's long-term key from the first phase and tmpPubKey_b the peer's
     * temporary key from the last phase.
     */
    private JCESM2PrivateKey tmpPriKey_a; 
    private JCESM2PublicKey pubKey_b;  
    private JCESM2PublicKey tmpPubKey_a;
    private JCESM2PublicKey tmpPubKey_b;
    private ISDSCrypto crypto = null;
    /**
     * flag and keyBits are passed to the device as the SM2ParameterSpec gives them; majorVersion
     * and minorVersion are written into the result.
     */
    private int flag = 0;
    private int keyBits = 384;
    private int majorVersion;
    private int minorVersion;
    /**
     * These IDs apply unless the parameter spec supplies its own.
     */
    private byte[] ownId = "1234567812345678".getBytes() ;
    private byte[] opId = "1234567812345678".getBytes();

    private static final Hashtable<String, Integer> algorithms = new Hashtable<String, Integer>();


 
    static
    {
        Integer i64 = new Integer(64);
        Integer i192 = new Integer(192);
        Integer i128 = new Integer(128);
        algorithms.put("DES", i64);
        algorithms.put("DESEDE", i192);
        algorithms.put("BLOWFISH", i128);
    }

    public JCESM2KeyAgreement() throws CryptoException
    {
        // The device handle is obtained once at construction; a CryptoException from SDSFactory
        // makes the constructor fail.
        crypto = SDSFactory.getInstance();
    }

    protected Key engineDoPhase(
        Key             key,
        boolean         lastPhase) throws InvalidKeyException, IllegalStateException
    {
    	// Both phases need init to have stored the long-term private key first.
    	if (priKey == null)
    		throw new IllegalStateException("JCESM2KeyAgreement not initialised.");

        if (!(key instanceof JCESM2PublicKey))
        {
            throw new InvalidKeyException("JCESM2KeyAgreement doPhase requires DHPublicKey");
        }

        //如果此阶段为最后的确认阶段 ，所有数据就绪，可以自协商密钥了
        if (lastPhase)
        {
        	// The final phase fails unless a non-final phase has already supplied the peer's
        	// long-term key.
        	if (pubKey_b == null) {
	        throw new IllegalStateException(
	                "JCESM2KeyAgreement must be called one more time before this");
        	}
        	
        	tmpPubKey_b = (JCESM2PublicKey)key;
        	
        	// All four keys are converted to the device's SM2 structures; tmpPubKey_a and
        	// tmpPriKey_a are set only by the parameter-spec form of engineInit.
        	SM2refPublicKey refTmpPubKey_a = SM2KeyUtil.convert((SM2PublicKeyParameters)SM2Util.generatePublicKeyParameter(tmpPubKey_a));
        	
        	SM2refPrivateKey refTmpPriKey_a = SM2KeyUtil.convert((SM2PrivateKeyParameters)SM2Util.generatePrivateKeyParameter(tmpPriKey_a));
        	
        	SM2refPublicKey refPubKey_b = SM2KeyUtil.convert((SM2PublicKeyParameters)SM2Util.generatePublicKeyParameter(pubKey_b));
        	
        	SM2refPublicKey refTmpPubKey_b = SM2KeyUtil.convert((SM2PublicKeyParameters)SM2Util.generatePublicKeyParameter(tmpPubKey_b));
        	
			try {
				// The device derives the secret from the own long-term key by index, the four
				// converted keys, the output length and both IDs. Any failure, including a result
				// shorter than two bytes, surfaces as RuntimeCryptoException.
				result = crypto.keyAgreement_SM2(flag, priKey.getKeyIndex(), 
						refTmpPubKey_a, refTmpPriKey_a, refPubKey_b, refTmpPubKey_b, keyBits, ownId, opId);
				
				//在结果中增加版本号
				result[0] = (byte)majorVersion;
				result[1] = (byte)minorVersion;
			} catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			}
 
        } else {
        	//第一阶段：保存对方公钥
        	pubKey_b = (JCESM2PublicKey)key;
        }

        // Neither phase yields an intermediate key.
        return null;
    }

    protected byte[] engineGenerateSecret()
        throws IllegalStateException
    {
		
         // Each init yields one secret: priKey is cleared here and init clears the result, so a
         // second call throws IllegalStateException until init and the last phase run again.
         if (priKey == null || result == null)
	     {
	         throw new IllegalStateException(
	                 "JCESM2KeyAgreement not initialised.");
	     }
         priKey = null;       //如果返回数据则清空缓存
         tmpPubKey_a = null;
         tmpPubKey_b = null;
         pubKey_b = null;
         tmpPriKey_a = null;
       
         return result;
    }

    protected int engineGenerateSecret(
        byte[]  sharedSecret,
        int     offset)
        throws IllegalStateException, ShortBufferException
    {
        if (priKey == null || result == null)
        {
            throw new IllegalStateException(
                    "JCESM2KeyAgreement not initialised.");
        }
        // E.g. with a 48-byte result, offset 10 in a 50-byte buffer leaves 40 bytes, so
        // ShortBufferException is thrown and the cached state stays in place for another call.
        if ((sharedSecret.length - offset) < result.length)
        {
            throw new ShortBufferException(
                    "JCESM2KeyAgreement - buffer too short");
        }

        System.arraycopy(result, 0, sharedSecret, offset, result.length);
        
        priKey = null;       //如果返回数据则清空缓存
        tmpPubKey_a = null;
        tmpPubKey_b = null;
        pubKey_b = null;
        tmpPriKey_a = null;
        
        return result.length;
    }

    protected SecretKey engineGenerateSecret(
        String  algorithm)
    {
    	if (priKey == null || result == null)
        {
            throw new IllegalStateException(
                    "JCESM2KeyAgreement not initialised.");
        }
    	
        Strings.toUpperCase(algorithm);
        
        priKey = null;       //如果返回数据则清空缓存
        tmpPubKey_a = null;
        tmpPubKey_b = null;
        pubKey_b = null;
        tmpPriKey_a = null;
        // The result bytes are wrapped as a key under the algorithm name as passed in.
        return new SecretKeySpec(result, algorithm);
    }

    protected void engineInit(
		    Key key,
		    AlgorithmParameterSpec params,
		    SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        
        if (!(params instanceof SM2ParameterSpec))
        {
            throw new InvalidAlgorithmParameterException(
                    "JCESM2KeyAgreement requires SM2ParameterSpec");
        }
        SM2ParameterSpec paSpec = (SM2ParameterSpec)params;   
        flag = paSpec.getFlag();
        keyBits = paSpec.getKeyBits();
        majorVersion = paSpec.getMajorVersion();
        minorVersion = paSpec.getMinorVersion();
        
        KeyPair keyPair = paSpec.getKeyPair();
        if (!(keyPair.getPrivate() instanceof JCESM2PrivateKey
        		&& keyPair.getPublic() instanceof JCESM2PublicKey))
        {
            throw new InvalidKeyException(
                    "tmp KeyPair in params is not SM2 keyPair");
        }
        tmpPubKey_a = (JCESM2PublicKey)keyPair.getPublic();
        tmpPriKey_a = (JCESM2PrivateKey)keyPair.getPrivate();
        
        //保存身份ID和业务ID
        if (paSpec.getOwnId() != null) {
        	// The ID arrays are copied, so later changes to the spec's arrays do not reach this
        	// object.
        	byte[] tmpBuf = new byte[paSpec.getOwnId().length];
        	System.arraycopy(paSpec.getOwnId(), 0, tmpBuf, 0, tmpBuf.length);
        	ownId = tmpBuf;
        }
        if (paSpec.getOpId() != null) {
        	byte[] tmpBuf = new byte[paSpec.getOpId().length];
        	System.arraycopy(paSpec.getOpId(), 0, tmpBuf, 0, tmpBuf.length);
        	opId = tmpBuf;
        }
        
        // The key checks and the reset of any earlier result are shared with the plain init.
        engineInit(key, random);
    }

    protected void engineInit(
	    Key key,
	    SecureRandom random)
	    	throws InvalidKeyException
    {
        if (!(key instanceof JCESM2PrivateKey))
        {
            throw new InvalidKeyException(
                    "JCESM2KeyAgreement requires JCESM2PrivateKey");
        }
        this.random = random;
        // Clearing the earlier result means a fresh final phase is needed before a secret can be
        // returned again.
        result = null;
        JCESM2PrivateKey sm2Key = (JCESM2PrivateKey)key;
        
        //内部密钥只能是1--50的内部存储区
        if (!(sm2Key.getKeyIndex() >= 1 && sm2Key.getKeyIndex() <= 50))
        {
            throw new InvalidKeyException(
                    "JCESM2KeyAgreement requires device interl SM2 privateKey");
        }
        
        if (sm2Key.getKeyType() != 1) {  //只能加密密钥
            throw new InvalidKeyException(
                    "JCESM2KeyAgreement requires  SM2 encrypt privateKey");
        } 
        priKey = sm2Key;
    }
}
