/*
 * Serves typed settings from one cached Properties object: the HSM list with its shared password,
 * the pool size, the timeouts and the SM2 signature form. Every getter calls settings(), which
 * loads again whenever the source name differs from the one last loaded. Failures to find or read
 * the file surface as CryptoException.
 */
package com.quatetix.util;

import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.HSMInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The library's settings: sds.properties on the classpath, or the file that the system property
 * quatetix.config names. The file is read again when that property changes.
 */
public class ConfigFileUtil {
	public static final String CONFIG_PROPERTY = "quatetix.config";

	private static Properties settings;
	private static String loadedFrom;

	private static synchronized Properties settings() throws CryptoException {
		String file = System.getProperty(CONFIG_PROPERTY);
		String source = file == null ? "classpath:sds.properties" : file;
		// Only the source name is compared, so edits to a file that is already loaded are not seen
		// until the property names another source.
		if (settings == null || !source.equals(loadedFrom)) {
			Properties props = new Properties();
			InputStream in = null;
			try {
				in = file == null ? ConfigFileUtil.class.getResourceAsStream("/sds.properties")
						: new FileInputStream(file);
				if (in == null) {
					throw new CryptoException("settings not found: " + source);
				}
				props.load(in);
				in.close();
			} catch (CryptoException e) {
				throw e;
			} catch (Exception e) {
				throw new CryptoException(e);
			}
			settings = props;
			loadedFrom = source;
		}
		return settings;
	}

	private static int getInt(String key) throws CryptoException {
		String value = settings().getProperty(key);
		if (value == null) {
			throw new CryptoException("setting missing: " + key);
		}
		// A value that is not a number throws NumberFormatException, not CryptoException.
		return Integer.parseInt(value.trim());
	}

	public static List<HSMInfo> getHSMList() throws CryptoException {
		String password = settings().getProperty("hsm.password", "");
		List<HSMInfo> list = new ArrayList<HSMInfo>();
		// Without hsm.hosts the split yields one empty entry, which is skipped, so the result is
		// an empty list.
		for (String host : settings().getProperty("hsm.hosts", "").split(",")) {
			if (host.trim().length() == 0) {
				continue;
			}
			// Splits at the last colon, so hsmA:8008 gives host hsmA and port 8008; an entry with
			// no colon makes substring throw.
			int colon = host.lastIndexOf(':');
			list.add(new HSMInfo(host.substring(0, colon).trim(),
					Integer.parseInt(host.substring(colon + 1).trim()), password));
		}
		return list;
	}

	public static int getPoolSize() throws CryptoException {
		return getInt("pool.size");
	}

	public static int getConnectTimeout() throws CryptoException {
		return getInt("timeout.connect");
	}

	public static int getServiceTimeout() throws CryptoException {
		return getInt("timeout.service");
	}

	/**
	 * The SM2 signature form: 1 DER SEQUENCE, 2 two DER INTEGERs, 3 r||s in 64 bytes. Unreadable
	 * settings give 1.
	 */
	public static int getSM2SignatureType() {
		try {
			return getInt("sm2.signature.type");
		} catch (CryptoException e) {
			// Only a missing file or a missing key reaches this point; a value that is not a
			// number still throws.
			return 1;
		}
	}
}
