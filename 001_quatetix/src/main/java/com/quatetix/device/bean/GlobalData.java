package com.quatetix.device.bean;

import java.util.logging.Logger;

public class GlobalData {
	public static final Logger logger = Logger.getLogger("com.quatetix");

	/** The most bytes read from a socket at once. */
	public static final int MAX_BUFFER_SIZE = 8192;

	/** Symmetric key source: the key travels in the request. */
	public static final int KEY_TYPE_EXTERNAL_KEY = 1;
	/** Symmetric key source: the device's key at the key index. */
	public static final int KEY_TYPE_KEK = 2;
}
