/*
 * Loads the device native library and declares the Java entry points into it. initializeLib loads
 * the library by name from java.library.path. loadLib instead copies a jar entry to a temporary
 * directory and loads that file. The native methods below can be called only after one of these
 * has loaded a library that binds them. Each native method takes only ints and byte arrays, if any
 * arguments, and returns an int or a byte array.
 */
package com.quatetix.device.sds.local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

public class Device {

	/**
	 * Prints the search path that initializeLib relies on, so a failed System.loadLibrary can be
	 * checked by hand.
	 */
	public static void main(String[] args) {
		System.out.println(System.getProperty("java.library.path"));
	}

	/**
	 * Copies the jar entry under its base name into a new directory of its own, readable by this
	 * user alone, in java.io.tmpdir, and loads it from there. Any failure becomes a
	 * RuntimeException that carries only the original message.
	 */
	static void loadLib(ZipFile zf, String filename) {
		File f;
		try {
			// The substring keeps the leading slash, so "lib/linux64/libdevice.so" becomes the new
			// directory + "/libdevice.so". A name with no "/" makes substring(-1) throw.
			f = new File(Files.createTempDirectory(Paths.get(System.getProperty("java.io.tmpdir")),
					"device").toString() + filename.substring(filename.lastIndexOf("/")));
			// The copy and the chmod run only when the file is absent. The load and deletion below
			// run either way.
			if (f.exists() == false) {
				// If the jar has no such entry, getEntry returns null and opening the stream
				// fails. The catch below turns that into a RuntimeException.
				try (InputStream in = zf.getInputStream(zf.getEntry(filename));
						FileOutputStream out = new FileOutputStream(f)) {
					byte[] buf = new byte[1024];
					int len = -1;
					// Copies in chunks of at most 1024 bytes until read returns -1. A 2500-byte
					// entry, for example, is written as 1024, 1024 and 452 bytes.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				// The file must be fully written and closed by the try-with-resources above before
				// its mode is changed.
				JARLibUtil.addExec(f.getAbsolutePath());
			}
			// System.load needs an absolute file path, unlike System.loadLibrary, which takes a
			// bare name.
			System.load(f.getAbsolutePath());
			// The copy and its directory are removed once loaded, so the next call extracts it
			// again. The results of delete are ignored.
			f.delete();
			f.getParentFile().delete();
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * System.loadLibrary maps "device" to the platform file name, such as libdevice.so on Linux or
	 * device.dll on Windows. On failure it prints the path and rethrows with the original error
	 * appended.
	 */
	public static void initializeLib() {
		String provider = "device";
		try {
			System.loadLibrary(provider);
		} catch (UnsatisfiedLinkError e) {
			System.out.println("native lib( " + provider
					+ " ) not found in java.library.path: "
					+ System.getProperty("java.library.path"));
			throw new UnsatisfiedLinkError("native lib( " + provider
					+ " ) not found in java.library.path: "
					+ System.getProperty("java.library.path") + "\n" + e);
		}
	}

	/**
	 * Every native method here throws UnsatisfiedLinkError if called before a library that binds
	 * it has been loaded.
	 */
	public native byte[] getVerision();

	public native int openDevice();

	public native int coseDevice();

	public native byte[] getDeviceInfo();

	public native byte[] generateRandom(int length);

	public native byte[] getKeyStatus(int container);

	public native byte[] rsaGenerateKeyPair(int container);

	public native byte[] rsaExportPublicKey(int container, int algorithm);

	public native byte[] sm2GenerateKeyPair(int container);

	public native byte[] sm2ExportPublicKey(int container, int algorithm);

	public native byte[] getSymmKeyHandle(int container);

	public native byte[] importKey(byte[] param);

	public native byte[] destroyKey(byte[] param);

	public native byte[] deleteKey(byte[] param);

	public native byte[] rsaExternalPublicKeyOperation(byte[] pk, byte[] data);

	public native byte[] rsaExternalPrivateKeyOperation(byte[] pk, byte[] data);

	public native byte[] rsaInternalPublicKeyOperation(int container, int SM2,
			byte[] data);

	public native byte[] rsaInternalPrivateKeyOperation(int container, int SM2,
			byte[] data);

	public native byte[] sm2InternalEncrypt(int container, int SM2, byte[] data);

	public native byte[] sm2InternalDecrypt(int container, int SM2, byte[] data);

	public native byte[] sm2InternalSign(int container, int SM2, byte[] data);

	public native byte[] sm2InternalVerify(int container, int SM2, byte[] data,
			byte[] signdata);

	public native byte[] sm2ExternalEncrypt(byte[] pk, byte[] data);

	public native byte[] sm2ExternalDecrypt(byte[] pk, byte[] data);

	public native byte[] sm2ExternalSign(byte[] pk, byte[] data);

	public native byte[] sm2ExternalVerify(byte[] pk, byte[] data,
			byte[] signdata);

	public native byte[] encrypt(byte[] param, int algorithm, byte[] key,
			byte[] keyparam);

	public native byte[] decrypt(byte[] param, int algorithm, byte[] key,
			byte[] keyparam);

	public native byte[] externalEncrypt(byte[] param, int algorithm,
			byte[] key, byte[] keyparam);

	public native byte[] externalDecrypt(byte[] param, int algorithm,
			byte[] key, byte[] keyparam);

	public native byte[] internalEncrypt(int container, int algorithm,
			byte[] param, byte[] keyparam);

	public native byte[] internalDecrypt(int container, int algorithm,
			byte[] param, byte[] keyparam);

	public native byte[] importKeyPair(int container, int algorithm,
			byte[] publickey, byte[] prikey);

	public native byte[] backup(byte[] oldpwd);

	public native byte[] recovery(byte[] backupedData, byte[] oldpwd);

	public native byte[] generateRsaKeyPair(int nSignIndex, int nKeyBits,
			int nEnableExport);

	public native byte[] generateSm2KeyPair(int nSignIndex, int nEnableExport);

	public native byte[] login(byte[] param);

	public native byte[] initDevice(int isRefresh);

	public native byte[] initPassword(byte[] param);

}
