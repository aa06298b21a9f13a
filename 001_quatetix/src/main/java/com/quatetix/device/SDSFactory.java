package com.quatetix.device;

import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.sds.SDSCrypto;
import com.quatetix.device.socket.HSMPool;
import com.quatetix.util.ConfigFileUtil;

/**
 * Hands out the HSM's operations; the first call connects the pool to the HSMs of the settings.
 */
public class SDSFactory {
	private static final ISDSCrypto crypto = new SDSCrypto();

	public static ISDSCrypto getInstance() throws CryptoException {
		HSMPool pool = HSMPool.getPool();
		if (!pool.isInitialize()) {
			pool.initialize(ConfigFileUtil.getPoolSize(), ConfigFileUtil.getHSMList(),
					ConfigFileUtil.getConnectTimeout(), ConfigFileUtil.getServiceTimeout());
		}
		return crypto;
	}
}
