/*
 * Serializes the login request as the inherited header bytes, then the password's length as 4
 * big-endian bytes from Bytes.int2bytes, then the password bytes.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;

/**
 * The login, first request on every connection: header, then the password with its length.
 */
public class ReqLogin extends ReqHeader {
	static final int SWC_LOG_IN = 0x00010001;

	private byte[] connectPwd = new byte[0];

	public ReqLogin() {
		super(12 + 4, SWC_LOG_IN);
	}

	public void setConnectPwd(byte[] connectPwd) {
		this.connectPwd = connectPwd;
		// The total is 12 header bytes, 4 length bytes and the password: an 8-byte password gives
		// 24, and the empty default gives the constructor's 16.
		this.nTotalLength = 12 + 4 + connectPwd.length;
	}

	@Override
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = super.encode();
		out.write(header, 0, header.length);
		out.write(Bytes.int2bytes(connectPwd.length), 0, 4);
		out.write(connectPwd, 0, connectPwd.length);
		return out.toByteArray();
	}
}
