/*
 * Picks the jar-internal path of a native library from the os.name and sun.arch.data.model system
 * properties, and marks an extracted file executable. Only Windows and Linux on 32- or 64-bit JVMs
 * are handled. Any other combination throws a RuntimeException. Device.loadLib calls addExec after
 * copying a library out of the jar.
 */
package com.quatetix.device.sds.local;

import java.io.IOException;

public class JARLibUtil {
	/**
	 * Path of the device JNI library inside the jar for the current OS and JVM architecture.
	 */
	public static String getJniLibName() {
		// A missing or non-numeric property makes parseInt throw NumberFormatException before any
		// OS check is made.
		int jvmArch = Integer
				.parseInt(System.getProperty("sun.arch.data.model"));

		// Windows is tested before Linux, and every other os.name, for example one starting with
		// "Mac", falls to the final else.
		if (isWindowsOS()) // windows
		{
			switch (jvmArch) {
			case 32:
				return "lib/win32/device.dll";
			case 64:
				return "lib/win64/device.dll";
			default:
				throw new RuntimeException(
						"不支持的虚拟机架构(System.getProperty(\"sun.arch.data.model\") = "
								+ jvmArch + ")");
			}
		} else if (isLinuxOS()) // linux
		{
			switch (jvmArch) {
			case 32:
				return "lib/linux32/libdevice.so";
			case 64:
				return "lib/linux64/libdevice.so";
			default:
				throw new RuntimeException(
						"不支持的虚拟机架构(System.getProperty(\"sun.arch.data.model\") = "
								+ jvmArch + ")");
			}
		} else {
			throw new RuntimeException("不支持的操作系统(System.getProperty(\"os.name\") = "
					+ System.getProperty("os.name") + ")");
		}
	}

	/**
	 * Path of the swsds native library inside the jar for the current OS and JVM architecture.
	 */
	public static String getSwsdsLibName() {
		int jvmArch = Integer
				.parseInt(System.getProperty("sun.arch.data.model"));

		if (isWindowsOS()) // windows
		{
			switch (jvmArch) {
			case 32:
				return "lib/win32/swsds.dll";
			case 64:
				return "lib/win64/swsds.dll";
			default:
				throw new RuntimeException(
						"不支持的虚拟机架构(System.getProperty(\"sun.arch.data.model\") = "
								+ jvmArch + ")");
			}
		} else if (isLinuxOS()) {
			// Same layout as getJniLibName. Only the file names differ: swsds instead of device.
			switch (jvmArch) {
			case 32:
				return "lib/linux32/libswsds.so";
			case 64:
				return "lib/linux64/libswsds.so";
			default:
				throw new RuntimeException(
						"不支持的虚拟机架构(System.getProperty(\"sun.arch.data.model\") = "
								+ jvmArch + ")");
			}
		} else {
			throw new RuntimeException("不支持的操作系统(System.getProperty(\"os.name\") = "
					+ System.getProperty("os.name") + ")");
		}
	}

	public static void addExec(String file) throws IOException {
		// argument array keeps paths containing spaces as a single argument
		String[] cmd = { "chmod", "a+x", file };
		// exec starts chmod and returns at once. The code neither waits for chmod to finish nor
		// checks its exit code.
		Runtime.getRuntime().exec(cmd);
	}

	private static boolean isWindowsOS() {
		boolean isWindowsOS = false;
		String osName = System.getProperty("os.name");
		// The match is on a lower-cased prefix, so "Windows 10" and "Windows Server 2019" both
		// count. A null os.name would throw NullPointerException here.
		if (osName.toLowerCase().startsWith("windows")) {
			isWindowsOS = true;
		}
		return isWindowsOS;
	}

	private static boolean isLinuxOS() {
		boolean isLinuxOS = false;
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().startsWith("linux")) {
			isLinuxOS = true;
		}
		return isLinuxOS;
	}
}
