/*
 * HSM stand-in, for tests only: the real hardware security module cannot be had here.
 * It speaks the client library's wire protocol over TCP and does real SM2/SM3/SM4/RSA
 * cryptography with BouncyCastle, computed from each request (no canned answers).
 * SSF33 has no public specification, so its transform is a plain keyed stand-in (see Crypto).
 *
 * Start: java -jar hsm-stub.jar <port> [<port>...]   (one HSM per port, bound to 127.0.0.1)
 * The password is the system property hsm.password (default 11111111).
 */
package com.quatetix.stub;

import static com.quatetix.stub.Crypto.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.*;

/**
 * Runs one loopback TCP server per port given to main, each with its own accept thread and a new
 * thread per connection, and answers length-prefixed request frames with SM2, RSA and symmetric
 * cryptography from Crypto. serve reads a 4-byte total length, a task serial number and a command
 * code, and requires a successful LOGIN on that connection before any other command. It passes the
 * rest of the frame to handle through In, then writes the length, the same serial number, a status
 * code and, only when the code is 0, the reply data built in Out. HsmException supplies error
 * codes, buffer underflow becomes BAD_PARAM and other runtime exceptions become GENERAL, while a
 * total below 12 or above 16 MiB closes the connection. pair looks up keys: a pair imported on
 * this port replaces the slot's pair of the same type, while the slot keys in SHARED are created
 * on first use and shared by every port.
 */
public final class HsmStub {
    static final int LOGIN = 0x00010001, INFO = 0x00020001, RANDOM = 0x00020002, EXPORT = 0x00040001,
            GENERATE = 0x00040002, IMPORT = 0x0004000F, AGREE = 0x00040008, RSA_PUB = 0x00080001,
            RSA_PRI = 0x00080002, SM2_SIGN = 0x00080003, SM2_VERIFY = 0x00080004, SM2_ENC = 0x00080005,
            SM2_DEC = 0x00080006, SYM_ENC = 0x00100001, SYM_DEC = 0x00100002;
    static final int SLOTS = 50, MAX_FRAME = 16 << 20;
    static final String PASSWORD = System.getProperty("hsm.password", "11111111");

    /** Internal keys of slot 1..50, generated lazily and shared by every port of the process. */
    static final class Slot {
        private AsymmetricCipherKeyPair sm2Enc, sm2Sign, rsa;
        private byte[] sym;

        synchronized AsymmetricCipherKeyPair sm2(int keyType) {
            if (keyType == 1) return sm2Enc != null ? sm2Enc : (sm2Enc = genSm2());
            return sm2Sign != null ? sm2Sign : (sm2Sign = genSm2());
        }

        synchronized AsymmetricCipherKeyPair rsa() { return rsa != null ? rsa : (rsa = genRsa(2048)); }

        synchronized byte[] sym() {
            if (sym == null) RND.nextBytes(sym = new byte[16]);
            return sym;
        }
    }

    static final Slot[] SHARED = new Slot[SLOTS + 1];
    static {
        for (int i = 1; i <= SLOTS; i++) SHARED[i] = new Slot();
    }

    /** One HSM (one port): the shared keys, overridden by the pairs imported on this port. */
    final int port;
    final Map<String, AsymmetricCipherKeyPair> imported = new ConcurrentHashMap<>();

    HsmStub(int port) { this.port = port; }

    static int slot(int keyIndex) {
        check(keyIndex >= 1 && keyIndex <= SLOTS, NO_KEY);
        return keyIndex;
    }

    /** The pair for kpTypeCode (0x201/0x202 SM2 encryption/signing, 0x1xx RSA) at slot keyIndex. */
    AsymmetricCipherKeyPair pair(int keyIndex, int kpType) {
        String id = pairId(keyIndex, kpType);
        AsymmetricCipherKeyPair p = imported.get(id);
        if (p != null) return p;
        return isRsa(kpType) ? SHARED[keyIndex].rsa() : SHARED[keyIndex].sm2(kpType & 0xFF);
    }

    static String pairId(int keyIndex, int kpType) {
        slot(keyIndex);
        check(isRsa(kpType) || kpType == 0x201 || kpType == 0x202, BAD_PARAM);
        return isRsa(kpType) ? "rsa/" + keyIndex : "sm2/" + (kpType & 0xFF) + "/" + keyIndex;
    }

    static boolean isRsa(int kpType) { return (kpType & ~0xFF) == 0x100; }

    /** Reads the params of one request. */
    static final class In {
        final ByteBuffer b;
        In(ByteBuffer b) { this.b = b; }
        int i() { return b.getInt(); }
        byte[] bytes() {
            int n = b.getInt();
            check(n >= 0 && n <= b.remaining(), BAD_PARAM);
            byte[] r = new byte[n];
            b.get(r);
            return r;
        }
        void end() { check(!b.hasRemaining(), BAD_PARAM); }
    }

    /** Builds the data of one reply. */
    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);
        Out put(byte[] b) throws IOException { d.writeInt(b.length); d.write(b); return this; }
    }

    /** Serves one request; throws HsmException for an error reply. */
    void handle(int cmd, In in, Out out) throws IOException {
        switch (cmd) {
            case INFO -> { in.end(); out.put(("HSM stand-in, port " + port).getBytes(StandardCharsets.US_ASCII)); }
            case RANDOM -> {
                int n = in.i();
                in.end();
                check(n > 0 && n <= 1 << 20, BAD_PARAM);
                byte[] r = new byte[n];
                RND.nextBytes(r);
                out.put(r);
            }
            case EXPORT -> {
                int keyIndex = in.i(), kpType = in.i();
                in.end();
                AsymmetricCipherKeyPair p = pair(keyIndex, kpType);
                out.put(isRsa(kpType) ? rsaPub((RSAKeyParameters) p.getPublic()) : sm2Pub((ECPublicKeyParameters) p.getPublic()));
            }
            case GENERATE -> {
                int kpType = in.i(), bits = in.i();
                in.end();
                pairId(1, kpType); // validates the type code
                if (isRsa(kpType)) {
                    AsymmetricCipherKeyPair p = genRsa(bits);
                    out.put(rsaPub((RSAKeyParameters) p.getPublic())).put(rsaPriv((RSAPrivateCrtKeyParameters) p.getPrivate()));
                } else {
                    check(bits == 256, BAD_PARAM);
                    AsymmetricCipherKeyPair p = genSm2();
                    out.put(sm2Pub((ECPublicKeyParameters) p.getPublic())).put(sm2Priv((ECPrivateKeyParameters) p.getPrivate()));
                }
            }
            case IMPORT -> {
                int kpType = in.i(), bits = in.i(), keyIndex = in.i();
                byte[] pub = in.bytes(), pri = in.bytes();
                in.end();
                String id = pairId(keyIndex, kpType);
                AsymmetricCipherKeyPair p;
                if (isRsa(kpType)) {
                    RSAKeyParameters k = readRsaPub(pub);
                    RSAPrivateCrtKeyParameters d = readRsaPriv(pri);
                    check(bits == k.getModulus().bitLength() && k.getModulus().equals(d.getModulus()), BAD_PARAM);
                    p = new AsymmetricCipherKeyPair(k, d);
                } else {
                    ECPublicKeyParameters k = readSm2Pub(pub);
                    ECPrivateKeyParameters d = readSm2Priv(pri);
                    check(bits == 256 && SM2.getG().multiply(d.getD()).equals(k.getQ()), BAD_PARAM);
                    p = new AsymmetricCipherKeyPair(k, d);
                }
                imported.put(id, p);
            }
            case RSA_PUB, RSA_PRI -> {
                int keyIndex = in.i();
                in.i(); // keyUsage: a slot holds one RSA pair
                in.i();
                byte[] bean = in.bytes(), data = in.bytes();
                in.end();
                if (cmd == RSA_PUB) {
                    RSAKeyParameters k = keyIndex == 0 ? readRsaPub(bean) : (RSAKeyParameters) pair(keyIndex, 0x100).getPublic();
                    out.put(rsaRaw(data, k.getExponent(), k.getModulus()));
                } else {
                    RSAKeyParameters k = keyIndex == 0 ? readRsaPriv(bean) : (RSAKeyParameters) pair(keyIndex, 0x100).getPrivate();
                    out.put(rsaRaw(data, k.getExponent(), k.getModulus()));
                }
            }
            case SM2_SIGN, SM2_VERIFY, SM2_ENC, SM2_DEC -> {
                int keyIndex = in.i(), keyType = in.i();
                in.i();
                byte[] bean = in.bytes(), data = in.bytes(), sig = cmd == SM2_VERIFY ? in.bytes() : null;
                in.end();
                boolean pub = cmd == SM2_VERIFY || cmd == SM2_ENC;
                AsymmetricCipherKeyPair p = keyIndex == 0 ? null : pair(keyIndex, 0x200 | keyType);
                ECPublicKeyParameters k = pub ? (p == null ? readSm2Pub(bean) : (ECPublicKeyParameters) p.getPublic()) : null;
                ECPrivateKeyParameters d = pub ? null : p == null ? readSm2Priv(bean) : (ECPrivateKeyParameters) p.getPrivate();
                switch (cmd) {
                    case SM2_SIGN -> out.put(sm2Sign(d, data));
                    case SM2_VERIFY -> check(sm2Verify(k, data, sig), VERIFY_FAILED);
                    case SM2_ENC -> out.put(sm2Encrypt(k, data));
                    default -> out.put(sm2Decrypt(d, data));
                }
            }
            case SYM_ENC, SYM_DEC -> {
                int algo = in.i(), keySource = in.i(), keyIndex = in.i();
                byte[] key = in.bytes(), iv = in.bytes(), data = in.bytes();
                in.end();
                check(keySource == 1 || keySource == 2, BAD_PARAM);
                if (keySource == 2) key = SHARED[slot(keyIndex)].sym();
                out.put(symmetric(algo, cmd == SYM_ENC, key, iv, data));
            }
            case AGREE -> {
                int flag = in.i(), keyIndex = in.i(), keyBits = in.i();
                byte[] tmpPub = in.bytes(), tmpPri = in.bytes(), peer = in.bytes(), peerTmp = in.bytes(),
                        ownId = in.bytes(), peerId = in.bytes();
                in.end();
                check(flag == 0 || flag == 1, BAD_PARAM);
                out.put(sm2Agree(flag == 1, pair(keyIndex, 0x201), readSm2Pub(tmpPub), readSm2Priv(tmpPri),
                        readSm2Pub(peer), readSm2Pub(peerTmp), ownId, peerId, keyBits));
            }
            default -> throw fail(GENERAL);
        }
    }

    /** Serves the requests of one connection, one after another, until it is closed. */
    void serve(Socket s) {
        try (s; InputStream is = s.getInputStream(); OutputStream os = s.getOutputStream()) {
            DataInputStream in = new DataInputStream(is);
            DataOutputStream out = new DataOutputStream(os);
            boolean loggedIn = false;
            while (true) {
                int total;
                try {
                    total = in.readInt();
                } catch (IOException eof) {
                    return;
                }
                if (total < 12 || total > MAX_FRAME) return; // framing is lost: drop the connection
                byte[] frame = new byte[total - 4];
                in.readFully(frame);
                ByteBuffer b = ByteBuffer.wrap(frame);
                int taskSN = b.getInt(), cmd = b.getInt();
                Out data = new Out();
                int code = 0;
                try {
                    if (cmd == LOGIN) {
                        In p = new In(b);
                        byte[] pwd = p.bytes();
                        p.end();
                        loggedIn = new String(pwd, StandardCharsets.UTF_8).equals(PASSWORD);
                        check(loggedIn, BAD_PWD);
                    } else {
                        check(loggedIn, BAD_PWD);
                        handle(cmd, new In(b), data);
                    }
                } catch (HsmException e) {
                    code = e.code;
                } catch (BufferUnderflowException e) {
                    code = BAD_PARAM;
                } catch (RuntimeException e) {
                    code = GENERAL;
                }
                byte[] body = code == 0 ? data.bytes.toByteArray() : new byte[0];
                out.writeInt(12 + body.length);
                out.writeInt(taskSN);
                out.writeInt(code);
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // connection closed by the peer
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java -jar hsm-stub.jar <port> [<port>...]");
            System.exit(2);
        }
        List<ServerSocket> servers = new ArrayList<>();
        for (String a : args) {
            servers.add(new ServerSocket(Integer.parseInt(a), 50, InetAddress.getLoopbackAddress()));
        }
        for (ServerSocket server : servers) {
            HsmStub hsm = new HsmStub(server.getLocalPort());
            new Thread(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        new Thread(() -> hsm.serve(s), "hsm-" + hsm.port + "-conn").start();
                    } catch (IOException e) {
                        System.err.println("accept failed on port " + hsm.port + ": " + e);
                    }
                }
            }, "hsm-" + hsm.port).start();
        }
        StringBuilder ports = new StringBuilder();
        for (ServerSocket server : servers) ports.append(ports.length() == 0 ? "" : " ").append(server.getLocalPort());
        System.out.println("HSM stand-in listening on " + ports);
        System.out.flush();
    }
}
