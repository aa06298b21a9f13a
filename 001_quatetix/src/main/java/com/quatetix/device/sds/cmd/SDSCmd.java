/*
 * Sends cryptographic commands to a remote device and decodes its replies. Each public static
 * method packs its arguments into a byte array made of 4-byte integers and length-prefixed blobs,
 * then wraps that array with a function code in a Request. It sends the request through a new
 * NetCommunication and turns any non-zero error code in the Response into a CryptoException. When
 * data is read back, it is a 4-byte length followed by that many bytes, cut out through getBytes;
 * generateKeyPair reads two such fields in a row, while importKeyPair and sm2Verify read no data
 * at all. The class keeps no per-call state beyond its static constants and logger.
 */
package com.quatetix.device.sds.cmd;

import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.NetCommunication;
import com.quatetix.device.socket.bean.Request;
import com.quatetix.device.socket.bean.Response;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * 此类实现了SDS版的会话命令,完成命令与远端设备的会话。
 * 
 */
public class SDSCmd {
	// function code
	// 设备管理类
	static final int SWC_GET_DEVICE_INFO =(0x00020001);
	/**
	 * Most function codes put their command group in the upper 16 bits (0x0002 device management,
	 * 0x0004 key management, 0x0008 asymmetric, 0x0010 symmetric, 0x0020 hash) and the command
	 * number in the lower 16 bits; the logout code has 0x0001 in its upper half instead.
	 */
	static final int SWC_GEN_RANDOM = (0x00020002);
	static final int SWC_GET_PRI_KEY_ACCESS = (0x00020003);
	static final int SWC_REL_PRI_KEY_ACCESS = (0x00020004);
	static final int SWC_GET_KEY_STATUS = (0x00020005);
	static final int SWC_LOG_OUT = (0x00010000);
 
	// 密钥管理类
	static final int SWC_EXP_PUB_KEY =(0x00040001);
	static final int SWC_GEN_KEY_PAIR =(0x00040002);
	static final int SWC_GEN_KEY_WITH_PUK =(0x00040003);
	static final int SWC_IMP_KEY_WITH_PRK =(0x00040004);
	static final int SWC_EXG_DIGIT_ENVELOP=(0x00040005);
	static final int SWC_GEN_AGMT_DATA = (0x00040006);
	static final int SWC_GEN_AGMT_KEY=(0x00040007);
	static final int SWC_GEN_AGMT_D_AND_K = (0x00040008);
	static final int SWC_IMPORT_KEY = (0x00040009);
	static final int SWC_DESTROY_KEY = (0x0004000A);
	static final int SWC_GEN_KEY_WITH_KEK = (0x0004000B);
	static final int SWC_IMP_KEY_WITH_KEK = (0x0004000C);
	static final int SWC_GET_KEY_HANDLE = (0x0004000D);
	static final int SWC_GEN_INT_KEY_PAIR = (0x0004000E);
	static final int SWC_IMP_KEY_PAIR = (0x0004000F);
	static final int SWC_SET_SK_PWD =(0x00040010);
	static final int SWC_GEN_KEK = (0x00040011);
	static final int SWC_IMP_KEK = (0x00040012);
 
	// 非对称运算类
	static final int SWC_RSA_PUB_KEY_OPT=(0x00080001);
	static final int SWC_RSA_PRI_KEY_OPT=(0x00080002);
	static final int SWC_ECC_SIGN =(0x00080003);
	static final int SWC_ECC_VERIFY = (0x00080004);
	static final int SWC_ECC_ENCRYPT = (0x00080005);
	static final int SWC_ECC_DECRYPT = (0x00080006);
 
	// 对称运算类
	static final int SWC_SYMM_ENCRYPT = (0x00100001);
	static final int SWC_SYMM_DECRYPT = (0x00100002);
 
	// HASH运算类
	static final int SWC_HASH_INIT = (0x00200001);
	static final int SWC_HASH_UPDATE= (0x00200002);
	static final int SWC_HASH_FINAL = (0x00200003);
	static final int SWC_HASH_SIGNAL =(0x00200004);
 

	/**
	 * Shares the logger held in GlobalData rather than creating one for this class.
	 */
	static Logger logger = GlobalData.logger;
 
	/**
	 * Sends a request with no parameter block. This is the only method here that wraps failures
	 * from creating or using NetCommunication in a CryptoException itself.
	 */
	public static byte[] getDeviceInfo() throws CryptoException {
		Request request =new Request(SWC_GET_DEVICE_INFO);
		Response response = null;
		try{
			NetCommunication net = new NetCommunication();
			response = net.socketCommunication(request);
		} catch(Exception  e){
			throw new CryptoException(e);
		}
		// The error code is reported in hex, so a code of 255 shows up as 0xff in the message.
		if (response.getErrorCode() !=0) {
			throw new CryptoException(
					"获取设备信息错误: 0x"+ Integer.toHexString(response.getErrorCode()));
		}
		// The reply data starts with a 4-byte length, and the info bytes follow it; a length of 40
		// yields bytes 4 through 43 of the data.
		int infoLen = Bytes.bytes2int(response.getData());
		byte[] info =getBytes(response.getData(),4,infoLen);
 
		return info;
	}
 
	/**
	 * The only parameter sent is the requested length, as one 4-byte integer.
	 */
	public static byte[] generateRandom(int length)throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			out.write(Bytes.int2bytes(length));
		} catch(Exception e){}
		byte[] param = out.toByteArray();
		// 传送命令
		Request request =new Request(SWC_GEN_RANDOM,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
 
		// 处理返回结果
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// The returned array's size comes from the device's length prefix, not from the requested
		// length, so a caller that needs exactly that many bytes must check it.
		int rndLen = Bytes.bytes2int(response.getData());
		byte[] rnd = getBytes(response.getData(),4, rndLen);
		return rnd;
	}
 
	/**
	 * @param keyIndex
	 * @param kpTypeCode 密钥对类型
	 * @return 公钥明文
	 * @throws CryptoException
	 */
	public static byte[] exportPublicKey(int keyIndex,int kpTypeCode) throws CryptoException {
		// 组织命令数据,发送命令,处理返回结果
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The wire order is keyIndex then kpTypeCode. The public key comes back as raw encoded
		// bytes and is not decoded into a key structure.
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(kpTypeCode));
		} catch (Exception e) {
		}
		byte[] param =out.toByteArray();
		Request request = new Request(SWC_EXP_PUB_KEY, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		int pubKeyLen =Bytes.bytes2int(response.getData());
		byte[] pubKeyData = getBytes(response.getData(), 4, pubKeyLen);
		return pubKeyData;
	}
  
	/**
	 * 生成密钥对
	 * @param keyBits
	 * @param kpTypeCode 密钥对类型
	 * @return 密钥对
	 * @throws CryptoException
	 */
	public static ByteKeyPair generateKeyPair(int keyBits,int kpTypeCode) throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// kpTypeCode is written before keyBits, the reverse of the argument order, so the layout
		// must stay in step with the device if either argument changes.
		try {
			out.write(Bytes.int2bytes(kpTypeCode));
			out.write(Bytes.int2bytes(keyBits));
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		// 传送命令
		Request request = new Request(SWC_GEN_KEY_PAIR,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
			 
		// 处理返回结果
		if (response.getErrorCode() != 0) {
		throw new CryptoException(response.getErrorInfo());
		}
		// 解析公钥数据
		int pubKeyLen =Bytes.bytes2int(response.getData());
		byte[]pubKeyData =getBytes(response.getData(),4,pubKeyLen);
		// 解析私钥数据
		int priKeyLen =Bytes.bytes2int(response.getData(),4+pubKeyLen);
		byte[]priKeyData =getBytes(response.getData(),4+pubKeyLen+4,priKeyLen);
 
		// Both halves stay in their encoded byte form; ByteKeyPair only pairs them.
		return new ByteKeyPair(pubKeyData,priKeyData);
	}
 
	/**
	 * The parameter layout is keyIndex, keyUsage, a fixed zero word, the key length plus the
	 * encoded key, then the data length plus the data.
	 */
	public static byte[]rsaPublicKeyOperation(int keyIndex, int keyUsage,
			IRSArefPublicKey publicKey, byte[]dataInput)throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
 
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			// A null key sends a zero length and no key bytes. The field stays framed, so the data
			// length that follows still sits where the device expects it.
			if (publicKey == null) {
			out.write(Bytes.int2bytes(0));
			} else {
			out.write(Bytes.int2bytes(publicKey.size()));
			out.write(publicKey.encode());
			}
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_RSA_PUB_KEY_OPT,param);
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
 
		// 处理返回结果
		if (response.getErrorCode() != 0) {
			throw new CryptoException(
			"RSA公钥运算: 0x" +Integer.toHexString(response.getErrorCode()));
		}
		// The result length is taken from the reply prefix, since the output size depends on the
		// key and the device, not on dataInput.
		int dataLen =Bytes.bytes2int(response.getData());
		byte[] dataOutput =getBytes(response.getData(), 4,dataLen);
		return dataOutput;
	}
 
	/**
	 * Uses the same layout as rsaPublicKeyOperation, but with the private key structure and
	 * SWC_RSA_PRI_KEY_OPT.
	 */
	public static byte[]rsaPrivateKeyOperation(int keyIndex, int keyUsage,
			IRSArefPrivateKey privateKey, byte[] input)throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
 
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if (privateKey == null) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(privateKey.size()));
				out.write(privateKey.encode());
			}
			out.write(Bytes.int2bytes(input.length));
			out.write(input);
		} catch (Exception e) {
		}
		Request request = new Request(SWC_RSA_PRI_KEY_OPT,out.toByteArray());
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if (response.getErrorCode() != 0) {
			throw new CryptoException(
			"RSA私钥运算: 0x" +Integer.toHexString(response.getErrorCode()));
		}
		int dataLen =Bytes.bytes2int(response.getData());
		byte[] dataOutput =getBytes(response.getData(), 4,dataLen);
		return dataOutput;
	}
	
	/**
	 * sm2加密,传入数据为明文数据
	 * @param keyIndex
	 * @param keyUsage
	 * @param publicKey 公钥结构体
	 * @param dataInput
	 * @return sm2密文结构体
	 * @throws CryptoException
	 */
	public static SM2refCipher sm2Encrypt(int keyUsage,int keyIndex,SM2refPublicKey publicKey, 
			byte[] dataInput) throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The declared order puts keyUsage first, but keyIndex is written first on the wire, as in
		// the other SM2 methods. Callers must pass arguments in the declared order, not the wire
		// order.
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if (publicKey == null) {
			out.write(Bytes.int2bytes(0));
			} else {
			out.write(Bytes.int2bytes(publicKey.size()));
			out.write(publicKey.encode());
			}
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_ENCRYPT,param);
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
 
		// 处理返回结果
		if (response.getErrorCode() != 0) {
			throw new CryptoException("SM2加密运算: " + response.getErrorInfo());
		}
//		处理返回的密文
		int dataLen = Bytes.bytes2int(response.getData());
	    // The length-prefixed reply is decoded into an SM2refCipher structure instead of being
	    // returned as raw bytes.
	    SM2refCipher refCipher = new SM2refCipher();
	    byte[] bytes =getBytes(response.getData(), 4,dataLen);
	    refCipher.decode(bytes);
	    // In SM2 the ciphertext part C has the same length as the plaintext, so a decoded C length
	    // that differs from dataInput.length is rejected. This raises an unchecked
	    // RuntimeException, not a CryptoException.
	    if(refCipher.getCLength()!=dataInput.length){
	          throw new RuntimeException();
	    }
	    return refCipher;
	 }
	
	/**
	 * sm2解密,传入数据为sm2密文结构体
	 * @param keyIndex
	 * @param keyUsage
	 * @param privateKey 私钥结构体
	 * @param cipher sm2密文结构体
	 * @return 返回解密后的原始数据
	 * @throws CryptoException
	 */
	public static byte[] sm2Decrypt(int keyUsage,int keyIndex,SM2refPrivateKey privateKey,
			SM2refCipher cipher) throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Sends the whole cipher structure with a size prefix and returns the recovered plaintext
		// as plain bytes.
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if (privateKey == null) {
			out.write(Bytes.int2bytes(0));
			} else {
			out.write(Bytes.int2bytes(privateKey.size()));
			out.write(privateKey.encode());
			}
			// size() supplies the length prefix for the bytes that encode() writes, so the two
			// must agree for the device to find where the field ends.
			out.write(Bytes.int2bytes(cipher.size()));
			out.write(cipher.encode());
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_DECRYPT,param);
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
 
		// 处理返回结果
		if (response.getErrorCode() != 0) {
			throw new CryptoException("SM2解密运算: " + response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		return dataOutput;
	}
	/**
	 * SM2签名,传入数据为杂凑值
	 * @param keyUsage
	 * @param keyIndex
	 * @param privateKey
	 * @param hash
	 * @return 签名结构体
	 * @throws CryptoException
	 */
	public static SM2refSignature sm2Sign(int keyUsage,int keyIndex,SM2refPrivateKey privateKey,byte[] hash) 
			throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The hash is sent as given, so the caller must supply the digest already computed; this
		// method does no hashing.
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if (privateKey == null) {
			out.write(Bytes.int2bytes(0));
			} else {
			out.write(Bytes.int2bytes(privateKey.size()));
			out.write(privateKey.encode());
			}
			out.write(Bytes.int2bytes(hash.length));
			out.write(hash);		
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_SIGN,param);
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
 
		// 处理返回结果
		if (response.getErrorCode() != 0) {
			throw new CryptoException("SM2签名运算: " + response.getErrorInfo());
		}
		int dataLen = Bytes.bytes2int(response.getData());
		byte[] data = getBytes(response.getData(), 4, dataLen);
		// The reply bytes are decoded into a signature structure, which sm2Verify can later encode
		// back through size() and encode().
		SM2refSignature sigData = new SM2refSignature();
		sigData.decode(data);
		return sigData;
	}
	/**
	 * 
	 * @param keyUsage
	 * @param keyIndex
	 * @param publicKey
	 * @param hash
	 * @param sigData
	 * @return 验签通过返回true,失败时抛出异常
	 * @throws CryptoException
	 */
	public static boolean sm2Verify(int keyUsage,int keyIndex,SM2refPublicKey publicKey,
			byte[] hash,SM2refSignature sigData) throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The layout matches sm2Sign up to the hash, then adds the signature with its own size
		// prefix.
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if (publicKey == null) {
			out.write(Bytes.int2bytes(0));
			} else {
			out.write(Bytes.int2bytes(publicKey.size()));
			out.write(publicKey.encode());
			}
			out.write(Bytes.int2bytes(hash.length));
			out.write(hash);
			out.write(Bytes.int2bytes(sigData.size()));
			out.write(sigData.encode());
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_VERIFY,param);
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
 
		// 处理返回结果
		if (response.getErrorCode() != 0) {
			// A failed verification comes back as a non-zero error code and is thrown. The only
			// value this method returns is true, so callers must catch the exception to detect a
			// mismatch.
			throw new CryptoException("SM2验签运算: " + response.getErrorInfo());
		}else{
			return true;
		}
	}
	
	/**
	 * The key type depends on whether a key is given. A null key selects KEY_TYPE_KEK and sends an
	 * empty key field; otherwise KEY_TYPE_EXTERNAL_KEY is sent with the key bytes inline.
	 */
	public static byte[] encrypt(int algoType,int keyIndex,byte[]key,
			byte[]iv, byte[]dataInput) throws CryptoException {
			// 组织命令数据
		int type =GlobalData.KEY_TYPE_EXTERNAL_KEY;
		if(key==null){ 
			type=GlobalData.KEY_TYPE_KEK;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a 16-byte key, a 16-byte iv and 32 bytes of data, the parameter block is 12 +
		// (4+16) + (4+16) + (4+32) = 88 bytes.
		try {
			out.write(Bytes.int2bytes(algoType));
			out.write(Bytes.int2bytes(type));
			out.write(Bytes.int2bytes(keyIndex));
			if (key == null) {
			out.write(Bytes.int2bytes(0));
			} else {
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
			}
			// A null iv is sent as a zero length with no bytes, the same way as a null key.
			if (iv == null) {
			out.write(Bytes.int2bytes(0));
			} else {
			out.write(Bytes.int2bytes(iv.length));
			out.write(iv);
			}
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SYMM_ENCRYPT,param);
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// 处理返回结果
		if (response.getErrorCode() != 0){
			throw new CryptoException("对称加密运算: " + response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		return dataOutput;
	}
 
	/**
	 * Mirrors the encrypt layout and key-type rule under SWC_SYMM_DECRYPT, so the same key, iv and
	 * algoType arguments line up with an earlier encrypt call.
	 */
	public static byte[] decrypt(int algoType, int keyIndex, byte[] key,byte[]iv,
			byte[]dataInput) throws CryptoException {
		int type =GlobalData.KEY_TYPE_EXTERNAL_KEY;
		if(key==null){ 
			type=GlobalData.KEY_TYPE_KEK;
		}
	// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algoType));
			out.write(Bytes.int2bytes(type));
			out.write(Bytes.int2bytes(keyIndex));
			if (key == null) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(key.length));
				out.write(key);
			}
			if (iv == null) {
				out.write(Bytes.int2bytes(0));
			} else {
				out.write(Bytes.int2bytes(iv.length));
				out.write(iv);
			}
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SYMM_DECRYPT,param);
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
 
		 // 处理返回结果
		if (response.getErrorCode() != 0) {
			throw new CryptoException("对称解密运算: " + response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		return dataOutput;
	}
 
	/**
	 * The wire order is algoType, keysize, keyIndex, which differs from the argument order
	 * (algoType, keyIndex, keysize).
	 */
	public static void importKeyPair(int algoType, int keyIndex,int keysize,byte[]pubkey,
			byte[] prikey) throws CryptoException {
		// 组织命令数据,发送命令,处理返回结果
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algoType));
			out.write(Bytes.int2bytes(keysize));
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(pubkey.length));
			out.write(pubkey);
			out.write(Bytes.int2bytes(prikey.length));
			out.write(prikey);
		} catch (Exception e) {}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_IMP_KEY_PAIR,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// A successful reply carries no data, so only the error code is checked.
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
	}
 
	/**
	 * SM2密钥协商
	 * @param flag 1 发起方, 0 响应方
	 * @param keyIndex 本方加密密钥对的索引
	 * @return 协商密钥, keyBits/8 字节
	 * @throws CryptoException
	 */
	public static byte[] keyAgreement(int flag, int keyIndex, int keyBits,
			SM2refPublicKey tmpPubA, SM2refPrivateKey tmpPriA, SM2refPublicKey pubB,
			SM2refPublicKey tmpPubB, byte[] ownId, byte[] opId) throws CryptoException {
		// 组织命令数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The layout is flag, keyIndex and keyBits, then the four SM2 key structures in the order
		// tmpPubA, tmpPriA, pubB, tmpPubB, each with a size prefix, and finally ownId and opId
		// with length prefixes. The single command SWC_GEN_AGMT_D_AND_K covers the whole agreement
		// in one round trip.
		try {
			out.write(Bytes.int2bytes(flag));
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyBits));
			out.write(Bytes.int2bytes(tmpPubA.size()));
			out.write(tmpPubA.encode());
			out.write(Bytes.int2bytes(tmpPriA.size()));
			out.write(tmpPriA.encode());
			out.write(Bytes.int2bytes(pubB.size()));
			out.write(pubB.encode());
			out.write(Bytes.int2bytes(tmpPubB.size()));
			out.write(tmpPubB.encode());
			out.write(Bytes.int2bytes(ownId.length));
			out.write(ownId);
			out.write(Bytes.int2bytes(opId.length));
			out.write(opId);
		} catch (Exception e) {
		}
		Request request = new Request(SWC_GEN_AGMT_D_AND_K, out.toByteArray());
		// 传送命令
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		// 处理返回结果
		if (response.getErrorCode() != 0) {
			throw new CryptoException("SM2密钥协商: " + response.getErrorInfo());
		}
		// The key length comes from the device's prefix and is not computed from keyBits; for
		// example, a keyBits of 128 yields 16 bytes only if the device reports 16.
		int keyLen = Bytes.bytes2int(response.getData());
		return getBytes(response.getData(), 4, keyLen);
	}

	/**
	 * Every caller passes an offset and a length read from the reply's own prefixes, and the
	 * slicing itself is delegated to Bytes.subbytes.
	 */
	private static byte[] getBytes(byte[] bytesResponse, int offset,int length) {
		return Bytes.subbytes(bytesResponse,offset,length);
	}
}
