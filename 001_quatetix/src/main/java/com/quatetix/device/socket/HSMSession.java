/*
 * Groups one HSMSocket per entry of the HSM list and logs each one in at construction.
 * Construction fails only when no login succeeds. getHsmSocket hands the sockets out in rotation,
 * while repair and close act on every socket in array order.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.HSMInfo;

import java.util.List;
import java.util.logging.Logger;

public class HSMSession {
	private Logger logger = GlobalData.logger;

	private HSMSocket[] sockets = null;
	private int cnt = 0;

	public HSMSession(List allHsm, int connectTimeout, int serviceTimeout)
			throws CryptoException {

		// A socket whose login fails stays in the array in its closed state. A send on it then
		// fails, which lets NetCommunication repair it.
		sockets = new HSMSocket[allHsm.size()];
		boolean connect = false;
		for (int i = 0; i < allHsm.size(); i++) {
			HSMInfo info = (HSMInfo) allHsm.get(i);
			try {
				sockets[i] = new HSMSocket(info.getIp(), info.getConnectPwd(),
						info.getPort(), connectTimeout, serviceTimeout);
				sockets[i].login();
				connect = true;
			} catch (Exception e) {
				logger.warning("初始化 -- IP地址( " + info.getIp() + " )密码机连接不上");
			}
		}

		// An empty HSM list also ends here, because no login was attempted.
		if (!connect) {
			throw new CryptoException("初始化 -- 所有密码机连接不上");
		}
	}

	public void repair() throws CryptoException {
		logger.fine("repair");

		// The first socket whose repair throws stops the loop, so later sockets are left as they
		// were.
		for (int i = 0; i < this.getSize(); i++) {
			sockets[i].repair();
		}

		logger.fine("repair->return");
	}

	public HSMSocket getHsmSocket() {
		HSMSocket socket = sockets[cnt];
		// cnt cycles through the indices; with three sockets, successive calls return sockets 0,
		// 1, 2, 0 and so on.
		cnt = (cnt + 1) % this.getSize();
		return socket;
	}

	public int getSize() {
		return this.sockets.length;
	}

	public void close() {
		for (int i = 0; i < this.getSize(); i++) {
			sockets[i].close();
		}
	}

}
