package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

/**
 * The 12-byte header of a reply: total length, task number, error code.
 */
public class RespHeader {
	protected int nTotalLength;
	protected int nTaskSN;
	protected int nErrorCode;

	public RespHeader(byte[] bytes) {
		nTotalLength = Bytes.bytes2int(bytes, 0);
		nTaskSN = Bytes.bytes2int(bytes, 4);
		nErrorCode = Bytes.bytes2int(bytes, 8);
	}

	public int getTotalLength() {
		return nTotalLength;
	}

	public int getTaskSN() {
		return nTaskSN;
	}

	public int getErrorCode() {
		return nErrorCode;
	}

	/**
	 * The error code as text; the reply carries no message of its own.
	 */
	public String getErrorInfo() {
		return "error code 0x" + Integer.toHexString(nErrorCode);
	}

	public int size() {
		return 12;
	}
}
