/*
 * Holds an SM2 public key as an elliptic-curve point plus a key index, exposed through the
 * standard ECPublicKey interface. It can be built from internal SM2 key parameters or from an
 * ECPublicKeySpec whose cofactor carries the index. It can also be built from a
 * SubjectPublicKeyInfo, in which case the index stays 0. getEncoded writes the point back into an
 * X.509 SubjectPublicKeyInfo tagged with the EC public key and SM2 identifiers. equals and
 * hashCode both take the index into account, so the same point under two indices counts as two
 * different keys.
 */
package com.quatetix.jce.provider;

import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.quatetix.asn1.pkcs.SM2PublicKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.quatetix.crypto.params.SM2PublicKeyParameters;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

public class JCESM2PublicKey implements ECPublicKey
{
	
	
	static final long serialVersionUID = -8145849727580266753L;

	
	/**
	 * 
	 * 可反射获得的非静态成员变量
	 * 1.keyIndex   密钥索引       
	 *           
	 * 2.w          ECPoint point
	 */
	private  int keyIndex;// 密钥数组的下标
	
	/**
	 * @return 密钥数组的下标
	 */
	public int  getKeyIndex(){
		return keyIndex;
	}
	
	
	    private ECPoint w;//椭圆曲线上的一个点

	    /**
	     * from internal transparent spec - convert to Public version.
	     */
	    JCESM2PublicKey(
	        SM2PublicKeyParameters key)
	    {
	    	this.keyIndex=key.getKeyIndex();
	        this.w = new ECPoint(key.getX(), key.getY());
	    }

	    public JCESM2PublicKey(
	        ECPublicKeySpec   spec)
	    {
	        this.w = spec.getW();
	        // eccUnwrap subtracts 65536 from the cofactor, so a spec whose cofactor is 65539
	        // yields key index 3.
	        this.keyIndex=KeyIndexWrap.eccUnwrap(spec.getParams());
	    }


	    public JCESM2PublicKey(
	        SubjectPublicKeyInfo    info)
	    {
	        try
	        {
	            // Any failure while parsing the key bit string is turned into
	            // IllegalArgumentException. On success only the point is set, and keyIndex keeps
	            // its default of 0.
	            SM2PublicKeyStructure       pubKey = new SM2PublicKeyStructure(info.getPublicKeyData());
	            this.w = pubKey.getQ();
	        }
	        catch (Exception e)
	        {
	            throw new IllegalArgumentException("invalid info structure in SM2 public key");
	        }
	    }

	    public String getAlgorithm()
	    {
	        return "SM2";
	    }

	    public String getFormat()
	    {
	        return "X.509";
	    }

	    public byte[] getEncoded()
	    {
	        SubjectPublicKeyInfo    info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GBObjectIdentifiers.sm2), new SM2PublicKeyStructure(this.w).getPublicKey());

	        return info.getDEREncoded();
	    }

	    @Override
	    public int hashCode()
	    {
	        // XOR-ing the point's hash with the index keeps hashCode consistent with equals, which
	        // also compares the index.
	        return this.getW().hashCode()^ this.getKeyIndex();
	    }

	    @Override
	    public boolean equals(
	        Object o)
	    {
	        if (o == this)
	        {
	            return true;
	        }

	        if (!(o instanceof JCESM2PublicKey))
	        {
	            return false;
	        }

	        JCESM2PublicKey    other = (JCESM2PublicKey)o;

	        // The key is compared by its affine coordinates rather than by ECPoint identity, and
	        // the key index must match as well.
	        return other.getW().getAffineX().equals(this.w.getAffineX())
	                        && other.getW().getAffineY().equals(this.w.getAffineY())
	                        && this.getKeyIndex() ==other.getKeyIndex();
	    }

	    @Override
	    public String toString()
		{
			
			String str = "";
			// Index 0 is printed as its affine coordinates in hexadecimal. Any other index is
			// printed by its number alone, without coordinates.
			if (this.keyIndex == 0) {
				StringBuffer buf = new StringBuffer();
				String nl = System.getProperty("line.separator");
				buf.append("SM2 Public Key").append(nl);
				buf.append("      AffineX: ").append(w.getAffineX().toString(16)).append(nl);
				buf.append("      AffineY: ").append(w.getAffineY().toString(16)).append(nl);
				str =buf.toString();
			} else {
				str = "内部SM2公钥[ " + this.keyIndex+" ]";
			}
			return str;
		}

		public ECPoint getW() {
			return w;
		}

		
	    public ECParameterSpec getParams()
	    {
	        return null ; 
	    }
}
