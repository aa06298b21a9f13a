package com.quatetix.device.socket.bean;

/**
 * A command with its parameters: header, then the parameter bytes.
 */
public class Request extends ReqHeader {
	/** SDSCmd's import of a key pair: the one command that writes into the HSMs' key storage. */
	private static final int SWC_IMP_KEY_PAIR = 0x0004000F;

	private byte[] param;

	public Request(int command) {
		this(command, new byte[0]);
	}

	public Request(int command, byte[] param) {
		super(12 + param.length, command);
		this.param = param;
	}

	@Override
	public byte[] encode() {
		byte[] header = super.encode();
		byte[] out = new byte[header.length + param.length];
		System.arraycopy(header, 0, out, 0, header.length);
		System.arraycopy(param, 0, out, header.length, param.length);
		return out;
	}

	/**
	 * True when the command must reach every HSM, so that all of them keep the same keys.
	 */
	public boolean forSync() {
		return nCommand == SWC_IMP_KEY_PAIR;
	}
}
