package com.quatetix.device.sds.local;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The native library stand-in of stubs/ is on java.library.path (see the pom's argLine).
 */
public class DeviceTest {

	@Test
	public void loadsTheNativeLibraryAndNamesTheLinux64Files() {
		Device.initializeLib();
		assertEquals("lib/linux64/libdevice.so", JARLibUtil.getJniLibName());
		assertEquals("lib/linux64/libswsds.so", JARLibUtil.getSwsdsLibName());
	}
}
