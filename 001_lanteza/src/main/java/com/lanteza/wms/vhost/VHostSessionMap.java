/*
 * Tracks the network sessions of one virtual host, each wrapped in a holder that records when it
 * was added and, later, its client, protocol type and idle notifier. addSession stamps a start
 * time. notifySessionOpen, once a session's protocol is known, clears that time and registers a
 * protocol-specific idle notifier with the host's idle workers. removeSession drops the holder and
 * unregisters any such notifier. getUnidentifiedSessions finds sessions that never got a notifier,
 * and the remaining methods copy the key set under the map's lock, then sum, count or take the
 * maximum of pending read and write figures outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap {

	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself; every method that reads or changes it locks on this map
	 * instance.
	 */
	private Map<Object, VHostSessionHolder> sessions = null;

	public VHostSessionMap(IVHost vhost) {
		sessions = new HashMap<Object, VHostSessionHolder>();
		this.vhost = vhost;
	}

	public synchronized void addSession(Object vhostSession) {
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The cast means only BaseIoSession objects get in; any other type throws
		// ClassCastException before the put. Adding the same session again replaces its holder
		// with a fresh one.
		sessionHolder.session = (BaseIoSession) vhostSession;
		sessionHolder.vhost = vhost;
		sessionHolder.startTime = System.currentTimeMillis();
		sessions.put(vhostSession, sessionHolder);
	}

	/**
	 * Lists sessions with no idle notifier whose start time is negative or more than
	 * sessionTimeout milliseconds old, and returns null rather than an empty list when none
	 * qualify. For example, a session added at 1000 and checked at 7000 with a timeout of 5000 is
	 * listed, because 6000 > 5000. A session opened with a type the switch does not map keeps a
	 * null notifier and a start time of -1, so it is listed at once.
	 */
	public List<Object> getUnidentifiedSessions(int sessionTimeout) {
		List<Object> sessionList = null;
		List<VHostSessionHolder> sessionHolders = new ArrayList<VHostSessionHolder>();
		synchronized (this) {
			// Copying the holders under the lock lets the timeout scan run without blocking adds
			// and removes.
			sessionHolders.addAll(sessions.values());
		}
		long curtime = System.currentTimeMillis();
		for (VHostSessionHolder sessionHolder : sessionHolders) {
			if (sessionHolder.idleNotify != null)
				continue;
			// a negative start time marks an opened session that is not timed out here
			if (sessionHolder.startTime >= 0 && curtime - sessionHolder.startTime <= sessionTimeout)
				continue;

			if (sessionList == null)
				sessionList = new ArrayList<Object>();

			sessionList.add(sessionHolder.session);
		}

		return sessionList;
	}

	/**
	 * Removing an unknown session does nothing; a notifier is unregistered only if
	 * notifySessionOpen registered one.
	 */
	public synchronized void removeSession(Object vhostSession) {
		VHostSessionHolder sessionHolder = sessions.remove(vhostSession);
		if (sessionHolder != null) {
			if (sessionHolder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	/**
	 * Only the first call per known session takes effect; later calls return once a notifier is
	 * set. The type picks the notifier class: 1 or 4 gives the RTMP one, 40 the SIP one, and any
	 * unlisted type leaves the notifier null, so nothing is registered.
	 */
	public synchronized void notifySessionOpen(Object vhostSession, int type, IClient client) {
		VHostSessionHolder sessionHolder = sessions.get(vhostSession);
		if (sessionHolder == null)
			return;

		if (sessionHolder.idleNotify != null)
			return;

		sessionHolder.startTime = -1;

		IIdleNotify idleNotify = null;

		switch (type) {
		case 3:
		case 32:
		case 33:
			idleNotify = new VHostSessionIdleHTTP(sessionHolder);
			break;
		case 1:
		case 4:
			idleNotify = new VHostSessionIdleRTMP(sessionHolder);
			break;
		case 34:
		case 38:
			idleNotify = new VHostSessionIdleRTSP(sessionHolder);
			break;
		case 40:
			idleNotify = new VHostSessionIdleSIP(sessionHolder);
			break;
		case 17:
			idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
			break;
		case 16:
			idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
			break;
		case 37:
			idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
			break;
		}

		// Client, protocol and notifier are set together under the holder's own monitor, so code
		// that locks the holder sees all three or none.
		synchronized (sessionHolder) {
			sessionHolder.client = (Client) client;
			sessionHolder.protocol = type;
			sessionHolder.idleNotify = idleNotify;
		}

		// Registration happens only after the holder is fully filled in.
		if (idleNotify != null)
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
	}

	public synchronized List<Object> getSessions() {
		return new ArrayList<Object>(sessions.keySet());
	}

	/**
	 * Returns the largest scheduled-write byte count over all sessions, or 0 when there are none.
	 */
	public long getScheduledWriteMaxSessionBytes() {
		List<IoSession> sessionList = null;
		long maxSize = 0;

		synchronized (this) {
			// Every key was a BaseIoSession when addSession put it, so the unchecked copy into an
			// IoSession list holds.
			sessionList = new ArrayList<IoSession>((java.util.Set)sessions.keySet());
		}

		if (sessionList != null) {
			for (IoSession session : sessionList) {
				int size = session.getScheduledWriteBytes();
				if (size > maxSize) {
					maxSize = size;
				}
			}
		}

		return maxSize;
	}

	/**
	 * Follows the session with the most scheduled write bytes and returns the client id from its
	 * session-info attribute, or 0 if that attribute is absent. Ties keep the earlier session:
	 * with sizes 10, 30 and 30, the second session's id is returned. If every size is 0, the
	 * result is 0.
	 */
	public int getScheduledWriteMaxSessionClientId() {
		List<IoSession> sessionList = null;
		long maxSize = 0;
		int clientId = 0;

		synchronized (this) {
			sessionList = new ArrayList<IoSession>((java.util.Set)sessions.keySet());
		}

		if (sessionList != null) {
			for (IoSession session : sessionList) {
				int size = session.getScheduledWriteBytes();
				if (size > maxSize) {
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(7 * 35, ""));
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;
					maxSize = size;
				}
			}
		}

		return clientId;
	}

	/**
	 * Uses the same maximum scan as the write case, over bytes waiting to be read.
	 */
	public long getScheduledReadMaxSessionBytes() {
		List<IoSession> sessionList = null;
		long maxSize = 0;

		synchronized (this) {
			sessionList = new ArrayList<IoSession>((java.util.Set)sessions.keySet());
		}

		if (sessionList != null) {
			for (IoSession session : sessionList) {
				long size = session.getMessageBytesWaiting();
				if (size > maxSize) {
					maxSize = size;
				}
			}
		}

		return maxSize;
	}

	/**
	 * Counts the sessions that have at least one scheduled write request, not the requests
	 * themselves.
	 */
	public long getScheduledWriteSessions() {
		List<IoSession> sessionList = null;
		long sessionCount = 0;

		synchronized (this) {
			sessionList = new ArrayList<IoSession>((java.util.Set)sessions.keySet());
		}

		if (sessionList != null) {
			for (IoSession session : sessionList) {
				if (session.getScheduledWriteRequests() > 0)
					sessionCount++;
			}
		}

		return sessionCount;
	}

	/**
	 * Sums the scheduled write requests across all sessions.
	 */
	public long getScheduledWriteRequests() {
		List<IoSession> sessionList = null;
		long writeRequests = 0;

		synchronized (this) {
			sessionList = new ArrayList<IoSession>((java.util.Set)sessions.keySet());
		}

		if (sessionList != null) {
			for (IoSession session : sessionList) {
				writeRequests += session.getScheduledWriteRequests();
			}
		}

		return writeRequests;
	}

	/**
	 * Sums the scheduled write bytes across all sessions.
	 */
	public long getScheduledWriteBytes() {
		List<IoSession> sessionList = null;
		long writeBytes = 0;

		synchronized (this) {
			sessionList = new ArrayList<IoSession>((java.util.Set)sessions.keySet());
		}

		if (sessionList != null) {
			for (IoSession session : sessionList) {
				writeBytes += session.getScheduledWriteBytes();
			}
		}

		return writeBytes;
	}

	/**
	 * Sums the bytes waiting to be read across all sessions.
	 */
	public long getWaitingReadBytes() {
		List<IoSession> sessionList = null;
		long waitingBytes = 0;

		synchronized (this) {
			sessionList = new ArrayList<IoSession>((java.util.Set)sessions.keySet());
		}

		if (sessionList != null) {
			for (IoSession session : sessionList) {
				waitingBytes += session.getMessageBytesWaiting();
			}
		}

		return waitingBytes;
	}
}
