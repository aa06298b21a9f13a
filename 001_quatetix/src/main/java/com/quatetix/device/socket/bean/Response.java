package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

/**
 * A whole reply: the header, then the data.
 */
public class Response extends RespHeader {
	private byte[] data;

	public Response(byte[] bytes) {
		super(bytes);
		data = Bytes.subbytes(bytes, size(), bytes.length - size());
	}

	public byte[] getData() {
		return data;
	}
}
