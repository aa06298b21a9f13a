package com.quatetix;

import com.quatetix.util.ConfigFileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the HSM stand-in of stubs/ once per test JVM (one process, two ports: two HSMs), points
 * the library's settings at it, and stops it when the JVM ends.
 */
public final class HsmStandIn {
	public static final String PASSWORD = "11111111";
	private static int[] ports;

	private HsmStandIn() {
	}

	public static synchronized int[] start() throws Exception {
		if (ports != null) {
			return ports;
		}
		int[] p = { freePort(), freePort() };
		File jar = new File(System.getProperty("user.dir"), "../stubs/target/hsm-stub.jar");
		final Process process = new ProcessBuilder(
				System.getProperty("java.home") + "/bin/java", "-Dhsm.password=" + PASSWORD,
				"-jar", jar.getPath(), "" + p[0], "" + p[1]).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				process.destroy();
			}
		});
		for (int port : p) {
			awaitListening(port, process);
		}
		ports = p;
		System.setProperty(ConfigFileUtil.CONFIG_PROPERTY, settings(1));
		return ports;
	}

	/**
	 * Writes settings that point at the stand-in, with the given SM2 signature type, and returns
	 * the file's path.
	 */
	public static String settings(int sm2SignatureType) throws IOException {
		File file = new File("target/hsm-stand-in-" + sm2SignatureType + ".properties");
		FileWriter out = new FileWriter(file);
		out.write("hsm.hosts=127.0.0.1:" + ports[0] + ",127.0.0.1:" + ports[1] + "\n"
				+ "hsm.password=" + PASSWORD + "\npool.size=2\ntimeout.connect=5\n"
				+ "timeout.service=30\nsm2.signature.type=" + sm2SignatureType + "\n");
		out.close();
		return file.getAbsolutePath();
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static void awaitListening(int port, Process process) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				if (!process.isAlive()) {
					throw new IllegalStateException("HSM stand-in ended: " + process.exitValue());
				}
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("HSM stand-in does not listen on " + port);
	}
}
