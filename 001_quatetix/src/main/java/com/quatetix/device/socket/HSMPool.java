/*
 * Holds one process-wide pool of HSM sessions. initialize builds the first session on the calling
 * thread and starts a thread that adds the other poolsize-1 sessions. getSession hands out the
 * oldest idle session, blocking while none is idle, and release returns it. The list of idle
 * sessions is guarded by its own monitor, while the initialize flag is guarded by the pool's
 * monitor.
 */
package com.quatetix.device.socket;

import com.quatetix.device.crypto.CryptoException;

import java.util.ArrayList;
import java.util.List;

public class HSMPool {

	/**
	 * Contains only idle sessions: a session is absent from the list while a caller holds it
	 * between getSession and release.
	 */
	private List sessions = new ArrayList();
	private static HSMPool pool = new HSMPool();
	private boolean initialize = false;

	private HSMPool() {
	}

	public static HSMPool getPool() {
		return pool;
	}

	public synchronized void initialize(int poolsize, List allHsm,
			int connectTimeout, int serviceTimeout) throws CryptoException {
		// Later calls return without effect, even when they pass different HSM lists or sizes.
		if (initialize == true)
			return;

		try {
			HSMSession session = new HSMSession(allHsm, connectTimeout,
					serviceTimeout);
			sessions.add(session);
		} catch (Exception e) {
			// A failed first attempt is retried once. If the retry also fails, its CryptoException
			// leaves initialize false, so a later call can try again.
			HSMSession session = new HSMSession(allHsm, connectTimeout,
					serviceTimeout);
			sessions.add(session);
		}
		initialize = true;

		try {
			// With poolsize 5, one session exists on return and the thread adds four more. With
			// poolsize 1 or less, the thread adds none. If a build fails in that thread, its
			// RuntimeException ends the thread, and sessions added earlier stay in the pool.
			new Thread(new Pool(poolsize, allHsm, connectTimeout, serviceTimeout)).start();
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	private class Pool implements Runnable {

		private int poolsize = 0;
		private int connectTimeout = 0;
		private int serviceTimeout = 0;
		private List allHsm;

		public Pool(int poolsize, List allHsm, int connectTimeout,
				int serviceTimeout) {
			this.poolsize = poolsize;
			this.connectTimeout = connectTimeout;
			this.serviceTimeout = serviceTimeout;
			this.allHsm = allHsm;
		}

		@Override
		public void run() {
			// Only the sessions list is locked, and only to add a built session, so initialize,
			// release and isInitialize do not wait for the build.
			for (int i = 0; i < poolsize - 1; i++) {
				try {
					HSMSession session = new HSMSession(allHsm,
							connectTimeout, serviceTimeout);
					synchronized (sessions) {
						sessions.add(session);
						// Wakes callers blocked in getSession as soon as each new session is
						// available.
						sessions.notifyAll();
					}
				} catch (CryptoException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/**
	 * Blocks until a session is idle. An interrupt ends the wait with a CryptoException and keeps
	 * the thread's interrupt status.
	 */
	public HSMSession getSession() throws CryptoException {
		HSMSession session = null;
		synchronized (sessions) {
			while (sessions.size() == 0) {
				try {
					sessions.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new CryptoException(e);
				}
			}
			// Removing index 0 takes the session idle longest, since release and the builder
			// thread append at the end.
			session = (HSMSession) sessions.remove(0);
		}
		return session;
	}

	public synchronized void release(HSMSession session) {
		synchronized (sessions) {
			sessions.add(session);
			// getSession waits only while the list is empty, so only the add that makes it
			// non-empty needs to wake waiters.
			if (sessions.size() == 1) {
				sessions.notifyAll();
			}
		}
	}

	public synchronized boolean isInitialize() {
		return initialize;
	}
}
