/*
 * Checks that Device loads its native library, that JARLibUtil names the linux64 library files,
 * and that Device.loadLib copies a library out of a jar.
 */
package com.quatetix.device.sds.local;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The native library stand-in of stubs/ is on java.library.path (see the pom's argLine).
 */
public class DeviceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsTheNativeLibraryAndNamesTheLinux64Files() {
		Device.initializeLib();
		assertEquals("lib/linux64/libdevice.so", JARLibUtil.getJniLibName());
		assertEquals("lib/linux64/libswsds.so", JARLibUtil.getSwsdsLibName());
	}

	@Test
	public void loadLibCopiesTheJarEntryEvenAfterAnEarlierCopyFailedHalfway() throws Exception {
		byte[] lib = Files.readAllBytes(new File(System.getProperty("java.library.path"),
				"libdevice.so").toPath());
		File tmp = folder.newFolder();
		// A 32-byte truncated copy under the same name is what an earlier copy cut off halfway
		// would leave behind.
		Files.write(new File(tmp, "libdevice.so").toPath(), Arrays.copyOf(lib, 32));
		File jar = folder.newFile("device.jar");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("lib/linux64/libdevice.so"));
		out.write(lib);
		out.close();
		String tmpdir = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir points at that folder only while loadLib runs; the finally block restores
		// it.
		System.setProperty("java.io.tmpdir", tmp.getPath());
		try (ZipFile zf = new ZipFile(jar)) {
			// The test passes only if loadLib returns without throwing despite the truncated file.
			Device.loadLib(zf, "lib/linux64/libdevice.so");
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}
}
