/*
 * Sends one request to the HSMs through a session borrowed from HSMPool and always returns that
 * session afterwards. A request whose forSync is true goes to every socket of the session once,
 * and the last reply is returned. Any other request is returned by the first socket that answers,
 * moving on only when a repair fails. A failed send, or a reply whose task number differs from the
 * request's, makes reSocketCommunication repair that connection and resend.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.Request;
import com.quatetix.device.socket.bean.Response;

import java.util.logging.Logger;

public class NetCommunication {
	Logger logger = GlobalData.logger;
	private int[] resHeader = new int[3];
	private byte[] resParams = null;

	private HSMPool pool = HSMPool.getPool();

	public int[] getResHeader() {
		return this.resHeader;
	}

	public byte[] getResParams() {
		return this.resParams;
	}

	public int getReturenValue() {
		return this.resHeader[2];
	}

	/**
	 * Returns a copy of len bytes from offset. With ten bytes, offset 4 and len 6 copies bytes 4
	 * to 9, while len 7 gives null.
	 */
	public byte[] getResParams(int offset, int len) {
		if (offset < 0) {
			return null;
		}
		if ((null != resParams) && (offset + len <= resParams.length)) {
			byte[] datas = new byte[len];
			System.arraycopy(resParams, offset, datas, 0, len);
			return datas;
		} else {
			return null;
		}
	}

	public Response socketCommunication(Request request) throws CryptoException {
		Response response = null;
		HSMSession session = pool.getSession();
		int size = session.getSize();
		try {
			if (request.forSync()) {
				// The loop runs size times and getHsmSocket rotates, so each socket is visited
				// once, whatever index the rotation starts from.
				for (int i = 0; i < size; i++) {
					HSMSocket hsmSocket = session.getHsmSocket();

					byte[] revBuffer = null;
					try {
						revBuffer = hsmSocket.sendAndReceive(request.encode());
					} catch (CryptoException ex) {
						//发送失败或者读取失败，立即修复该连接
						response = reSocketCommunication(session, hsmSocket,request);
						continue;
					}
					response = new Response(revBuffer);

					// In sync mode a nonzero error code stops the loop, so the remaining sockets
					// never receive the request.
					if (response.getErrorCode() != 0) {
						throw new CryptoException(hsmSocket + " Return( "
								+ response.getErrorInfo() + " )");
					}

					// A different task number means the bytes read belong to another request, so
					// the connection is rebuilt and the request sent again.
					if (response.getTaskSN() != request.getnTaskSN()) {
						response = reSocketCommunication(session, hsmSocket,
								request);
					}
				}
			} else {
				for (int i = 0; i < size; i++) {
					try {
						HSMSocket hsmSocket = session.getHsmSocket();

						byte[] revBuffer = null;
						try {
							revBuffer = hsmSocket
									.sendAndReceive(request.encode());
						} catch (CryptoException ex) {
							//发送失败或者读取失败，立即修复该连接
							return reSocketCommunication(session, hsmSocket,request);
						}

						response = new Response(revBuffer);

						if (response.getErrorCode() != 0) {
							throw new CryptoException(hsmSocket + " Return( "
									+ response.getErrorInfo() + " )");
						}

						if (response.getTaskSN() != request.getnTaskSN()) {
							return reSocketCommunication(session, hsmSocket,
									request);
						} else {
							return response;
						}
					} catch (SocketRepairException ex) {
						if (i == size - 1) {
							throw new CryptoException("运算 -- 所有密码机连接不上");
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including the one for all HSMs being unreachable, is rethrown with
			// only its message.
			throw new CryptoException(e.getMessage());
		} finally {
			// Runs on return as well as on failure, so the session always goes back to the pool.
			pool.release(session);
		}

		// Reached in sync mode, where it holds the last socket's response.
		return response;
	}

	/**
	 * Repairs the connection and sends the request again on it.
	 */
	private Response reSocketCommunication(HSMSession session,
			HSMSocket hsmSocket, Request request) throws CryptoException,
			SocketRepairException {
		try {
			hsmSocket.repair();
		} catch (CryptoException ex) {
			logger.warning("IP( " + hsmSocket.getIp() + " )修复失败: " + ex.getMessage());
			// A distinct exception type lets socketCommunication try the next socket instead of
			// failing the whole request.
			throw new SocketRepairException("IP( " + hsmSocket.getIp() + " )修复失败: " + ex.getMessage());
		}

		// This resend is attempted once; its failure propagates as a CryptoException.
		byte[] revBuffer = hsmSocket.sendAndReceive(request.encode());

		Response response = new Response(revBuffer);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(hsmSocket + " Return( "
					+ response.getErrorInfo() + " )");
		}

		if (response.getTaskSN() != request.getnTaskSN()) {
			throw new CryptoException(hsmSocket + " task not equal");
		}

		return response;
	}
}
