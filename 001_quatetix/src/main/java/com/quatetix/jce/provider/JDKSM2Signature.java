/*
 * Implements a JCA Signature engine for SM2, with one nested subclass per hash algorithm; each
 * fixes the digest and supplies an SM2SignatureEncoding over an SM2SignEngine. Every update goes
 * into three digests at once: the chosen one, which for SM3 first receives addId with the public
 * point and a fixed user identifier, a plain SM3Digest, and an SM3Digest1. Signing hashes with the
 * chosen digest, signs the hash and DER-wraps a 64-byte raw result as an r,s sequence.
 * Verification first turns a DER signature into 64 raw bytes and checks it against the main hash.
 * For SM3 it then falls back to the other two digests in turn. Calls must follow the JCA order:
 * init, then update, then sign or verify.
 */
package com.quatetix.jce.provider;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.quatetix.asn1.pkcs.SM2SignStructure;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.RIPEMD256Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import com.quatetix.crypto.digests.SM3Digest;
import com.quatetix.crypto.digests.SM3Digest1;
import com.quatetix.crypto.encodings.SM2SignatureEncoding;
import com.quatetix.crypto.engines.SM2SignEngine;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.util.BigIntegers;
import com.quatetix.util.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

/**
 * SignatureSpi
 *
 */
public class JDKSM2Signature extends SignatureSpi
{
	/**
	 * 用户标识默认为"1234567812345678"
	 */
	private static final byte[] ID = "1234567812345678".getBytes(); 
	/**
	 * This is the main hash used for both sign and verify. When it is an SM3Digest, addId is
	 * applied to it during init, before any message data arrives.
	 */
	private Digest              digest;
	private Digest              digestNoZValue;//去掉认证数据的摘要值，用于SM3WITHSM2  验签 第2次调用
	//不含id的摘要值（用于SM3WITHSM2 验签 )第3次调用
	private Digest              cfcaOldDigest= new SM3Digest1();
	/**
	 * Wraps the SM2 engine; it is put into sign or verify mode by init, and it produces and checks
	 * the raw signature.
	 */
	private SM2SignatureEncoding cipher;
	private AlgorithmIdentifier algId;
	
	/**
	 * Because this is a constant true, every failed SM3 check goes on to the next digest until one
	 * succeeds or all three have failed.
	 */
	private static final boolean compatibleOld = true;//过渡需要，新方法的验签失败后，再用去掉认证数据的老方法验签
	
	
	
	
	 /**
	  * The SM3 variant is the only one whose digest passes the instanceof SM3Digest tests. Only it
	  * therefore gets addId and the two verification fallbacks.
	  */
	 public static class  SM3WithSM2Encryption
	        extends JDKSM2Signature
	    {
	        public SM3WithSM2Encryption()
	        {
	            super( null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	        }
	    }
	
	 /**
	  * NullDigest outputs the bytes it was given without hashing them, so callers of this variant
	  * feed in a hash they have already computed.
	  */
	 public static class noneSM2
     extends JDKSM2Signature
 {
     public noneSM2()
     {
         super(null, new NullDigest(), new SM2SignatureEncoding(new SM2SignEngine()));
     }
 }
	
    public static class SHA224WithSM2Encryption
        extends JDKSM2Signature
    {
        public SHA224WithSM2Encryption()
        {
            super( NISTObjectIdentifiers.id_sha224, new SHA224Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class SHA256WithSM2Encryption
        extends JDKSM2Signature
    {
        public SHA256WithSM2Encryption()
        {
            super( NISTObjectIdentifiers.id_sha256, new SHA256Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class SHA384WithSM2Encryption
        extends JDKSM2Signature
    {
        public SHA384WithSM2Encryption()
        {
            super( NISTObjectIdentifiers.id_sha384, new SHA384Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class SHA512WithSM2Encryption
        extends JDKSM2Signature
    {
        public SHA512WithSM2Encryption()
        {
            super( NISTObjectIdentifiers.id_sha512, new SHA512Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class  MD2WithSM2Encryption
        extends JDKSM2Signature
    {
        public MD2WithSM2Encryption()
        {
            super( PKCSObjectIdentifiers.md2, new MD2Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class  MD4WithSM2Encryption
        extends JDKSM2Signature
    {
        public MD4WithSM2Encryption()
        {
            super( PKCSObjectIdentifiers.md4, new MD4Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    

    public static class  MD5WithSM2Encryption
        extends JDKSM2Signature
    {
        public MD5WithSM2Encryption()
        {
            super( PKCSObjectIdentifiers.md5, new MD5Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class  SHA1WithSM2Encryption
        extends JDKSM2Signature
    {
        public SHA1WithSM2Encryption()
        {
            super( X509ObjectIdentifiers.id_SHA1, new SHA1Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    

  

    public static class  RIPEMD160WithSM2Encryption
        extends JDKSM2Signature
    {
        public RIPEMD160WithSM2Encryption()
        {
            super( TeleTrusTObjectIdentifiers.ripemd160, new RIPEMD160Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class  RIPEMD128WithSM2Encryption
        extends JDKSM2Signature
    {
        public RIPEMD128WithSM2Encryption()
        {
            super( TeleTrusTObjectIdentifiers.ripemd128, new RIPEMD128Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    public static class  RIPEMD256WithSM2Encryption
        extends JDKSM2Signature
    {
        public RIPEMD256WithSM2Encryption()
        {
            super( TeleTrusTObjectIdentifiers.ripemd256, new RIPEMD256Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
        }
    }

    /**
     * Leaves algId null. digestNoZValue is always a fresh SM3Digest, whatever the chosen digest
     * is.
     */
    protected JDKSM2Signature(
        Digest              digest,
        SM2SignatureEncoding        cipher)
    {
        this.digest = digest;
        this.cipher = cipher;
        this.algId = null;
        digestNoZValue=new SM3Digest();
    }

    /**
     * Pairs the hash OID with a DER NULL parameter. Like the two-argument form, it always creates
     * a separate SM3Digest for the second verification attempt.
     */
    protected JDKSM2Signature(
        DERObjectIdentifier objId,
        Digest              digest,
        SM2SignatureEncoding        cipher)
    {
        this.digest = digest;
        this.cipher = cipher;
        this.algId = new AlgorithmIdentifier(objId, DERNull.INSTANCE);
        digestNoZValue=new SM3Digest();
    }

    @Override
    protected void engineInitVerify(
        PublicKey   publicKey)
        throws InvalidKeyException
    {
        // Two separate checks give two different messages: a key that is not an ECPublicKey at
        // all, and an ECPublicKey that is not this provider's SM2 key.
        if (!(publicKey instanceof ECPublicKey))
        {
            throw new InvalidKeyException("Supplied key (" + getType(publicKey) + ") is not a ECPublicKey instance");
        }
        CipherParameters    param = null;

        if (publicKey instanceof JCESM2PublicKey)
        {
        	param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey)publicKey);
        }
        else
        {
            throw new InvalidKeyException("不是合法的SM2公钥");
        }
        // All three digests are reset so that data from an earlier, unfinished operation does not
        // carry into this verification. The main digest is reset before addId, so the identity
        // data is applied to a fresh state.
        cfcaOldDigest.reset();//第3次调用，不含id的摘要值（用于SM3WITHSM2 验签）
        digestNoZValue.reset();//第2次调用，去掉认证数据的Z值计算的摘要值，用于SM3WITHSM2  验签
        digest.reset(); //第1次调用，SM3的摘要值包含用户身份的Z值（用于SM3WITHSM2  验签 ）
        if(digest instanceof SM3Digest){
      		BigInteger   x=((JCESM2PublicKey) publicKey).getW().getAffineX();
    		BigInteger   y=((JCESM2PublicKey) publicKey).getW().getAffineY();
      		((SM3Digest) digest).addId(x, y, ID);
        }
        
       
        // false puts the engine into verification mode with the public-key parameters.
        cipher.init(false, param);
    }

    @Override
    protected void engineInitSign(
        PrivateKey  privateKey)
        throws InvalidKeyException
    {
    	 Utils.printTime("cipher.init0");
        if (!(privateKey instanceof ECPrivateKey))
        {
            throw new InvalidKeyException("Supplied key (" + getType(privateKey) + ") is not a ECPrivateKey instance");
        }
        Utils.printTime("cipher.init1"); 
        CipherParameters    param = null;

        if (privateKey instanceof JCESM2PrivateKey)
        {
            param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey)privateKey);
            Utils.printTime("cipher.init2"); 
          
            // Only the main digest is reset when signing. engineUpdate still feeds the two
            // fallback digests, which are reset only by engineInitVerify and at the end of
            // engineVerify.
            digest.reset(); //1次调用
            if(digest instanceof SM3Digest){
          		BigInteger   x=((JCESM2PrivateKey) privateKey).getX();
        		BigInteger   y=((JCESM2PrivateKey) privateKey).getY();
          		// addId needs the public point, so for SM3 a private key that does not carry its
          		// public coordinates is rejected.
          		if(x==null || y==null ){
          			throw new InvalidKeyException("没有包含公钥数据");}
          		((SM3Digest) digest).addId(x, y, ID);
            }
            
    		
        }
        else
        {
            throw new InvalidKeyException("不是合法的SM2私钥");
        }
        
        // true puts the engine into signing mode with the private-key parameters.
        cipher.init(true, param);
       
        Utils.printTime("cipher.init3"); 
    }

    private String getType(
        Object  o)
    {
        // A null key makes the error message read "Supplied key (null)" rather than throwing
        // NullPointerException.
        if (o == null)
        {
            return null;
        }

        return o.getClass().getName();
    }

    @Override
    protected void engineUpdate(
        byte    b)
        throws SignatureException
    {
    	// Every byte goes to all three digests, whatever the mode or algorithm, so that the
    	// verification fallbacks hash exactly the same message as the main digest.
    	cfcaOldDigest.update(b);
    	digestNoZValue.update(b);
        digest.update(b);
        
    }

    @Override
    protected void engineUpdate(
        byte[]  b,
        int     off,
        int     len)
        throws SignatureException
    {
        cfcaOldDigest.update(b,off,len);
        digestNoZValue.update(b,off,len);
        digest.update(b,off,len);
    }

    @Override
    protected byte[] engineSign()
        throws SignatureException
    {
        // The buffer size follows the chosen digest, for example 32 bytes for SHA-256 or 20 for
        // SHA-1.
        byte[]  hash = new byte[digest.getDigestSize()];
        
        digest.doFinal(hash, 0);

        try
        {
	    Utils.printTime("cipher.sign1");	    
	    byte[] 	tmpSignB = cipher.sign(hash,0,hash.length);
	    Utils.printTime("cipher.sign2");
	    
	  
	    // A 64-byte raw r||s result is converted to DER; a result of any other length is returned
	    // as the engine produced it.
	    tmpSignB=decoration(tmpSignB);
		
	    return tmpSignB;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // An array index overflow inside the engine is reported as a key that is too small for
            // the signature type.
            throw new SignatureException("key too small for signature type");
        }
        catch (Exception e)
        {
            throw new SignatureException(e.toString());
        }
    }
    
    

    @Override
    protected boolean engineVerify(
        byte[]  sigBytes)
        throws SignatureException
    {
    	byte[] hash = null;
    	byte[] hash1 = null;
       // The main digest is finalised before the signature format is checked, so it is consumed
       // even when filter rejects the signature.
       hash = new byte[digest.getDigestSize()];
       digest.doFinal(hash, 0);
       try {
		// A signature that cannot be parsed makes verification return false instead of throwing
		// SignatureException.
		sigBytes=filter(sigBytes);
	} catch (Exception e) {
		return false;
	}
       boolean result = false;
       try{
       // Exceptions from the engine count as a failed check, which lets the fallbacks below still
       // run.
       result=cipher.verify(sigBytes,0,sigBytes.length,hash,0,hash.length);
       }catch(Exception ex){result=false;}
       // The fallbacks apply only to an SM3 main digest. The plain SM3 hash of the data is tried
       // next, then the SM3Digest1 hash, and each runs only if the previous check failed.
       if(digest instanceof SM3Digest){
    	   if (result==false&&compatibleOld){//过渡需要，新方法的验签失败后，再用旧方法验签
    		   hash1 = new byte[digestNoZValue.getDigestSize()];
    		   digestNoZValue.doFinal(hash1, 0);
    		   try{
    		   result=cipher.verify(sigBytes,0,sigBytes.length,hash1,0,hash1.length);
    		   }catch(Exception ex){result=false;}
   	    	}
    	   if (result==false&&compatibleOld){//过渡需要，新方法的验签失败后，再用软方法完全按老的国密标准验签
    		   hash1 = new byte[cfcaOldDigest.getDigestSize()];
    		   cfcaOldDigest.doFinal(hash1, 0);
    		   try{
    		   result=cipher.verify(sigBytes,0,sigBytes.length,hash1,0,hash1.length);
    		   }catch(Exception ex){result=false;}
   	    	}
       }
       // Both fallback digests are reset here as well, because when the first check succeeds or
       // the digest is not SM3 they were never finalised.
       digestNoZValue.reset();
       cfcaOldDigest.reset();
      
       return result;
       
    }


    /**
     * Reads bytes 0 to 31 as r and bytes 32 to 63 as s, each as an unsigned integer, and returns
     * their DER sequence.
     */
    private byte[] decoration(byte[] sign){
    	byte[] d=sign;
    	byte[] r=null;
		byte[] s=null;
    	if(sign.length ==64){
    		r = new byte[32];
    		s = new byte[32];
    		System.arraycopy(sign, 0, r, 0, r.length);
    		System.arraycopy(sign, 32, s, 0, s.length);
    		SM2SignStructure pkcsSign = new SM2SignStructure(new BigInteger(1,r),new BigInteger(1,s));
    		d=pkcsSign.getDEREncoded();
    	}
    	return d;
    } 
    

	/**
	 * A 64-byte input is taken as raw r||s and returned unchanged. Any other length is parsed as
	 * DER and converted to 64 raw bytes.
	 */
	private byte[] filter(byte[] sign) throws IOException{
		byte[] a=sign;
    	if(sign.length !=64){
    		byte[] r=null;
    		byte[] s=null;
    		ASN1InputStream aIn = new ASN1InputStream(sign);
    		Object first = aIn.readObject();
    		// If the top-level object is not a sequence, the bytes are returned unchanged and the
    		// engine decides whether they verify.
    		if (!(first instanceof DERSequence)) return sign;
    		DERSequence seq=(DERSequence)first;
    		SM2SignStructure sigSt;
    		try{
    			// The sequence must hold exactly r and s. If the size is wrong or either element
    			// is not an INTEGER, the catch hands the whole sequence to SM2SignStructure to
    			// extract r and s instead.
    			int size = seq.size();
				if (size != 2)
			    {
			        throw new IllegalArgumentException("Bad sequence size: " + size);
			    }

			    Enumeration e = seq.getObjects();
			    // Converting to unsigned bytes drops the DER sign byte, so a 33-byte integer with
			    // a leading zero becomes 32 bytes.
			    r =BigIntegers.asUnsignedByteArray(DERInteger.getInstance(e.nextElement()).getPositiveValue());
			    s =BigIntegers.asUnsignedByteArray(DERInteger.getInstance(e.nextElement()).getPositiveValue());
    		
    		}catch(Exception e){
    			sigSt = new SM2SignStructure(seq);
    			r = BigIntegers.asUnsignedByteArray(sigSt.getR());
        		s = BigIntegers.asUnsignedByteArray(sigSt.getS());
    		}
			
    		a = new byte[64];
    		// Each value is right-aligned in its 32-byte half with zero padding on the left; for
    		// example, a 31-byte r is copied to offsets 1 to 31. A value longer than 32 bytes
    		// makes arraycopy throw, which engineVerify turns into false.
    		System.arraycopy(r, 0, a, 32-r.length, r.length);
    		System.arraycopy(s, 0, a, 64-s.length, s.length);
    		
    		
    	}
    	return a;
    }
    

    @Override
    protected void engineSetParameter(
        AlgorithmParameterSpec params)
    {
        // No algorithm parameters are accepted, and passing any spec throws instead of being
        // ignored.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * @deprecated Replaced with #engineSetParameter(AlgorithmParameterSpec params)
     */
    @Override
    protected void engineSetParameter(
        String param,
        Object value)
    {
    }

    /**
     * @deprecated
     */
    @Override
    protected Object engineGetParameter(
        String param)
    {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }
}
