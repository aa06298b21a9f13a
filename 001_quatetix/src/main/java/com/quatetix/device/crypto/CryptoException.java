package com.quatetix.device.crypto;

/**
 * A failure of the device or of the connection to it.
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
