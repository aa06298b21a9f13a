/*
 * Value holder for one HSM's host, port and connection password, set once in the constructor;
 * ConfigFileUtil builds these and HSMSession receives them.
 */
package com.quatetix.device.socket.bean;

/**
 * Where one HSM listens and its connection password.
 */
public class HSMInfo {
	private String ip;
	private int port;
	private String connectPwd;

	public HSMInfo(String ip, int port, String connectPwd) {
		this.ip = ip;
		this.port = port;
		this.connectPwd = connectPwd;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getConnectPwd() {
		return connectPwd;
	}
}
