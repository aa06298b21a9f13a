/*
 * Cryptography and byte encodings ("beans") of the HSM stand-in, see HsmStub.
 * Real SM2/SM3/SM4/RSA with BouncyCastle; SSF33 is only a plain keyed stand-in transform.
 */
package com.quatetix.stub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

final class Crypto {
    static final int GENERAL = 0x01000001, BAD_PWD = 0x01000002, NO_KEY = 0x01000003,
            VERIFY_FAILED = 0x01000004, BAD_PARAM = 0x01000005, DECRYPT_FAILED = 0x01000006;
    static final int SM4 = 8193, SSF33 = 513;
    static final SecureRandom RND = new SecureRandom();
    static final ECDomainParameters SM2;
    static {
        X9ECParameters x = GMNamedCurves.getByName("sm2p256v1");
        SM2 = new ECDomainParameters(x.getCurve(), x.getG(), x.getN(), x.getH());
    }
    private static final BigInteger E = BigInteger.valueOf(65537);

    /** A protocol failure carrying the reply's errorCode. */
    static final class HsmException extends RuntimeException {
        final int code;
        HsmException(int code) { super(null, null, false, false); this.code = code; }
    }

    static HsmException fail(int code) { return new HsmException(code); }

    static void check(boolean ok, int code) { if (!ok) throw fail(code); }

    // ---- key generation ----

    static AsymmetricCipherKeyPair genSm2() {
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(SM2, RND));
        return g.generateKeyPair();
    }

    static AsymmetricCipherKeyPair genRsa(int bits) {
        check(bits >= 512 && bits <= 4096, BAD_PARAM);
        RSAKeyPairGenerator g = new RSAKeyPairGenerator();
        g.init(new RSAKeyGenerationParameters(E, RND, bits, 100));
        return g.generateKeyPair();
    }

    // ---- beans ----

    static byte[] num(BigInteger v, int len) { return BigIntegers.asUnsignedByteArray(len, v); }

    static byte[] sm2Pub(ECPublicKeyParameters k) {
        ECPoint q = k.getQ().normalize();
        return ByteBuffer.allocate(68).putInt(256).put(num(q.getAffineXCoord().toBigInteger(), 32))
                .put(num(q.getAffineYCoord().toBigInteger(), 32)).array();
    }

    static byte[] sm2Priv(ECPrivateKeyParameters k) {
        return ByteBuffer.allocate(36).putInt(256).put(num(k.getD(), 32)).array();
    }

    static ECPublicKeyParameters readSm2Pub(byte[] b) {
        check(b.length == 68 && ByteBuffer.wrap(b).getInt() == 256, BAD_PARAM);
        try {
            ECPoint q = SM2.getCurve().validatePoint(big(b, 4, 32), big(b, 36, 32));
            return new ECPublicKeyParameters(q, SM2);
        } catch (IllegalArgumentException e) {
            throw fail(BAD_PARAM);
        }
    }

    static ECPrivateKeyParameters readSm2Priv(byte[] b) {
        check(b.length == 36 && ByteBuffer.wrap(b).getInt() == 256, BAD_PARAM);
        BigInteger d = big(b, 4, 32);
        check(d.signum() > 0 && d.compareTo(SM2.getN()) < 0, BAD_PARAM);
        return new ECPrivateKeyParameters(d, SM2);
    }

    static int rsaLen(int bits) { return bits >= 1024 && bits <= 2048 ? 256 : 512; }

    static byte[] rsaPub(RSAKeyParameters k) {
        int bits = k.getModulus().bitLength(), len = rsaLen(bits);
        return ByteBuffer.allocate(4 + 2 * len).putInt(bits).put(num(k.getModulus(), len))
                .put(num(k.getExponent(), len)).array();
    }

    static byte[] rsaPriv(RSAPrivateCrtKeyParameters k) {
        int bits = k.getModulus().bitLength(), len = rsaLen(bits), h = len / 2;
        return ByteBuffer.allocate(4 + 3 * len + 5 * h).putInt(bits).put(num(k.getModulus(), len))
                .put(num(k.getPublicExponent(), len)).put(num(k.getExponent(), len))
                .put(num(k.getP(), h)).put(num(k.getQ(), h)).put(num(k.getDP(), h))
                .put(num(k.getDQ(), h)).put(num(k.getQInv(), h)).array();
    }

    static RSAKeyParameters readRsaPub(byte[] b) {
        BigInteger[] v = readRsa(b, 2);
        return new RSAKeyParameters(false, v[0], v[1]);
    }

    static RSAPrivateCrtKeyParameters readRsaPriv(byte[] b) {
        BigInteger[] v = readRsa(b, 8);
        return new RSAPrivateCrtKeyParameters(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
    }

    /** Reads bits | n | e [| d | p | q | dp | dq | qinv]: the first three numbers LEN bytes, the rest LEN/2. */
    private static BigInteger[] readRsa(byte[] b, int count) {
        check(b.length >= 4, BAD_PARAM);
        int bits = ByteBuffer.wrap(b).getInt(), len = rsaLen(bits);
        int size = 4 + Math.min(count, 3) * len + Math.max(count - 3, 0) * len / 2;
        check(bits >= 512 && bits <= 4096 && b.length == size, BAD_PARAM);
        BigInteger[] v = new BigInteger[count];
        for (int i = 0, off = 4; i < count; off += i < 3 ? len : len / 2, i++) {
            v[i] = big(b, off, i < 3 ? len : len / 2);
        }
        check(v[0].bitLength() == bits && v[1].signum() > 0, BAD_PARAM);
        return v;
    }

    static BigInteger big(byte[] b, int off, int len) { return new BigInteger(1, Arrays.copyOfRange(b, off, off + len)); }

    // ---- RSA ----

    /** Raw RSA: data^exp mod n, left-padded to the modulus byte length. */
    static byte[] rsaRaw(byte[] data, BigInteger exp, BigInteger n) {
        BigInteger m = new BigInteger(1, data);
        check(data.length > 0 && m.compareTo(n) < 0, BAD_PARAM);
        return num(m.modPow(exp, n), (n.bitLength() + 7) / 8);
    }

    // ---- SM2 (raw sign/verify over e = the given hash; no Z is computed here) ----

    static byte[] sm2Sign(ECPrivateKeyParameters key, byte[] hash) {
        check(hash.length > 0, BAD_PARAM);
        BigInteger n = SM2.getN(), d = key.getD(), e = new BigInteger(1, hash);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RND);
            BigInteger x1 = SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) continue;
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) return ByteBuffer.allocate(64).put(num(r, 32)).put(num(s, 32)).array();
        }
    }

    static boolean sm2Verify(ECPublicKeyParameters key, byte[] hash, byte[] sig) {
        check(hash.length > 0 && sig.length == 64, BAD_PARAM);
        BigInteger n = SM2.getN(), e = new BigInteger(1, hash), r = big(sig, 0, 32), s = big(sig, 32, 32);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) return false;
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) return false;
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, key.getQ(), t).normalize();
        return !p.isInfinity() && e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** SM2 encryption; the bean is x | y | C3 | L | C2. */
    static byte[] sm2Encrypt(ECPublicKeyParameters key, byte[] data) {
        check(data.length > 0, BAD_PARAM);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, RND));
        try {
            byte[] c = engine.processBlock(data, 0, data.length); // 04 | x | y | C3 | C2
            return ByteBuffer.allocate(100 + data.length).put(c, 1, 96).putInt(data.length)
                    .put(c, 97, data.length).array();
        } catch (InvalidCipherTextException e) {
            throw fail(GENERAL);
        }
    }

    static byte[] sm2Decrypt(ECPrivateKeyParameters key, byte[] bean) {
        check(bean.length > 100, BAD_PARAM);
        int len = ByteBuffer.wrap(bean, 96, 4).getInt();
        check(len == bean.length - 100, BAD_PARAM);
        byte[] c = ByteBuffer.allocate(97 + len).put((byte) 4).put(bean, 0, 96).put(bean, 100, len).array();
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, key);
        try {
            return engine.processBlock(c, 0, c.length);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw fail(DECRYPT_FAILED);
        }
    }

    /** SM2 key agreement (GB/T 32918.3); returns keyBits/8 bytes. */
    static byte[] sm2Agree(boolean initiator, AsymmetricCipherKeyPair own, ECPublicKeyParameters tmpPub,
                           ECPrivateKeyParameters tmpPri, ECPublicKeyParameters peer, ECPublicKeyParameters peerTmp,
                           byte[] ownId, byte[] peerId, int keyBits) {
        check(keyBits > 0 && keyBits % 8 == 0 && keyBits <= 65536, BAD_PARAM);
        check(SM2.getG().multiply(tmpPri.getD()).equals(tmpPub.getQ()), BAD_PARAM);
        SM2KeyExchange kx = new SM2KeyExchange();
        kx.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator,
                (ECPrivateKeyParameters) own.getPrivate(), tmpPri), ownId));
        return kx.calculateKey(keyBits, new ParametersWithID(new SM2KeyExchangePublicParameters(peer, peerTmp), peerId));
    }

    // ---- symmetric ----

    static byte[] symmetric(int algo, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        check(key.length == 16 && data.length > 0 && data.length % 16 == 0, BAD_PARAM);
        byte[] out = new byte[data.length];
        if (algo == SSF33) {
            // SSF33 has no public specification: this is a plain keyed stand-in transform,
            // data XOR the first 16 bytes of SM3(key) per block (its own inverse; the IV is unused).
            SM3Digest sm3 = new SM3Digest();
            byte[] mask = new byte[32];
            sm3.update(key, 0, 16);
            sm3.doFinal(mask, 0);
            for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ mask[i % 16]);
            return out;
        }
        check(algo == SM4 && (iv.length == 0 || iv.length == 16), BAD_PARAM);
        BlockCipher c = iv.length == 0 ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine());
        c.init(encrypt, iv.length == 0 ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        for (int off = 0; off < data.length; off += 16) c.processBlock(data, off, out, off);
        return out;
    }

    private Crypto() {}
}
