package com.quatetix.device.socket;

/**
 * A broken connection that could not be opened and logged in again.
 */
public class SocketRepairException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketRepairException(String message) {
		super(message);
	}
}
