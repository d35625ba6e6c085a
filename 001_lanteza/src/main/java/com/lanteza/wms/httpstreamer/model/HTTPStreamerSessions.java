/*
 * Keeps a vhost's HTTP streamer sessions by session id and maps HTTP origin ids to stable session
 * ids, all guarded by sessionLock. Session ids come from the server's client id generator and go
 * back to it when a session is removed. Origin sessions are the exception: removing one only
 * stamps a time, and checkHTTPOriginTimeout releases its id an hour later, so the same origin id
 * gets the same session id back in the meantime. checkTimeout shuts down and removes idle
 * sessions, then notifies listeners, the application and its modules outside the lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000): how long an origin mapping outlives
	 * its session's removal.
	 */
	static public final int HTTPORIGINMAP_TIMEOUT = 60 * 60 * 1000;

	private Object sessionLock = new Object();
	private Map<String, IHTTPStreamerSession> sessionsById = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * Both maps hold the same HTTPOriginSession objects, keyed by origin id and by session id, and
	 * this class always updates them together under sessionLock.
	 */
	private Map<String, HTTPOriginSession> httpOriginSessionsByOriginId = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> httpOriginSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vhost = null;
	private List<IHTTPStreamerSessionNotify> sessionNotifyListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches(11 * 63, ""),
					e);
		}
	}

	public Object getLock()
	{
		return sessionLock;
	}

	public void checkHTTPOriginTimeout()
	{
		// The map is copied under the lock and each entry is rechecked under it again, so entries
		// that changed in between are judged on their current state.
		List<HTTPOriginSession> sessionList = null;

		synchronized (sessionLock)
		{
			if (httpOriginSessionsByOriginId.size() > 0)
			{
				sessionList = new ArrayList<HTTPOriginSession>();
				sessionList.addAll(httpOriginSessionsByOriginId.values());
			}
		}

		if (sessionList != null)
		{
			long curTC = System.currentTimeMillis();
			for (HTTPOriginSession origSess : sessionList)
			{
				boolean doRemove = false;
				synchronized (sessionLock)
				{
					// An entry survives while its session has not been removed, while a session
					// with the same id is registered again, or for an hour after removal. For
					// example, an entry removed at time T is kept at T + 59 minutes and dropped at
					// T + 61 minutes.
					if (origSess.lastRemoveTC < 0)
						continue;

					if (sessionsById.containsKey(origSess.sessionId))
						continue;

					if ((curTC - origSess.lastRemoveTC) < HTTPORIGINMAP_TIMEOUT)
						continue;

					httpOriginSessionsByOriginId.remove(origSess.httpOriginId);
					httpOriginSessionsBySessionId.remove(origSess.sessionId);
					doRemove = true;
				}

				// The log and the id release run only for dropped entries, because every skip
				// above continues the loop. Origin session ids are released only here, after both
				// map entries are gone.
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.regionMatches(426 / 138, "")+origSess.httpOriginId+""+origSess.sessionId+Base64.regionMatches(3 * 57, ""));

				if (doRemove)
					this.releaseSessionId(origSess.sessionId);
			}
		}
	}

	public String httpOriginIdToSessionId(String httpOriginId)
	{
		// Get-or-create: a known origin id returns its existing session id. An unknown one gets a
		// fresh id registered in both maps, and its log line waits until the lock is released.
		boolean created = false;
		HTTPOriginSession origSess = null;
		String sessionIdStr = null;

		synchronized (sessionLock)
		{
			origSess = httpOriginSessionsByOriginId.get(httpOriginId);
			if (origSess == null)
			{
				origSess = new HTTPOriginSession();
				origSess.sessionId = getNextSessionId();
				origSess.httpOriginId = httpOriginId;
				httpOriginSessionsByOriginId.put(httpOriginId, origSess);
				httpOriginSessionsBySessionId.put(origSess.sessionId, origSess);
				created = true;
			}
			sessionIdStr = origSess.sessionId;
		}

		if (created)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.regionMatches(751 / 112, "")+origSess.httpOriginId+""+origSess.sessionId+JSON.subSequence("", 169 / 40));
		}

		return sessionIdStr;
	}

	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession origSess = null;

		synchronized (sessionLock)
		{
			// This only stamps the removal time; the mappings stay until checkHTTPOriginTimeout
			// expires them, and an unknown id is ignored.
			origSess = httpOriginSessionsBySessionId.get(sessionId);
			if (origSess != null)
				origSess.lastRemoveTC = System.currentTimeMillis();
		}

		if (origSess != null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.regionMatches(51 * 5, "")+origSess.httpOriginId+""+origSess.sessionId+Base64.regionMatches(307 / 72, ""));
		}
	}

	public void checkTimeout(long timeoutThresholdMS)
	{
		// Works on a snapshot of ids, and an id removed in the meantime is skipped when its lookup
		// returns null.
		List<String> sessionIds = getSessionIds();
		for (String streamerSessionId : sessionIds)
		{
			if (streamerSessionId == null)
				continue;

			boolean doShutdown = false;
			IHTTPStreamerSession streamerSession = null;
			IApplicationInstance appInstance = null;

			synchronized (sessionLock)
			{
				streamerSession = sessionsById.get(streamerSessionId);
				if (streamerSession == null)
					continue;
				// sessionLock is taken before the session's own lock, and shutdownLocked runs with
				// both held. A session that is not an HTTPStreamerSessionBase makes the cast
				// throw; that exception is logged and the session is still removed.
				synchronized (streamerSession.getLock())
				{
					if (streamerSession.isTimeout(timeoutThresholdMS))
					{
						doShutdown = true;
						appInstance = streamerSession.getAppInstance();

						try
						{
							((HTTPStreamerSessionBase)streamerSession).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.subSequence("", 836 / 253), e);
						}
					}
				}

				// Removal happens while sessionLock is still held, so no lookup can return the
				// session between the timeout decision and its removal.
				if (doShutdown)
					removeSession(streamerSessionId);
			}

			// The remaining shutdown and notification steps run outside all locks. Each is in its
			// own try, so one failure does not skip the rest.
			if (doShutdown)
			{
				try
				{
					streamerSession.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches(4 + 107, ""), e);
				}

				try
				{
					notifySessionDestroy(streamerSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches(25 * 21, ""), e);
				}

				if (appInstance != null)
				{
					try
					{
						appInstance.notifyHTTPSessionDestroy(streamerSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.subSequence("", 41 - 15), e);
					}

					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(streamerSession);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches(29 - -13, ""), e);
					}

					if (streamerSession instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify)streamerSession).notifyHTTPSessionDestroy(appInstance, streamerSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.regionMatches(-29 - 13, ""), e);
						}
					}
				}
			}
		}
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	public String getNextSessionId(String cookieId)
	{
		// A positive numeric cookie id is first offered to tryToGetId. A missing, non-numeric or
		// non-positive cookie, or a result of zero or less, falls back to getNextId. For example,
		// cookie "42" asks for id 42, while cookie "abc" gets a fresh id.
		int id = -1;
		try
		{
			if (cookieId != null)
				id = Integer.parseInt(cookieId);
		}
		catch (Exception e)
		{
		}

		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();

		int retId = -1;
		if (id > 0)
			retId = clientIdGenerator.tryToGetId(id);
		if (retId <= 0)
			retId = clientIdGenerator.getNextId();

		return retId + "";
	}

	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}

		// A non-numeric id is ignored, and any id of zero or more goes back to the generator.
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}

	public List<String> getSessionIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized (sessionLock)
		{
			list.addAll(sessionsById.keySet());
		}
		return list;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession streamerSession = null;

		synchronized (sessionLock)
		{
			if (sessionId != null)
				streamerSession = sessionsById.get(sessionId);
		}

		return streamerSession;
	}

	/**
	 * Same lookup as the one-argument overload, except that a found session is also touched with
	 * the current time.
	 */
	public IHTTPStreamerSession getSession(String sessionId, boolean addRef)
	{
		IHTTPStreamerSession streamerSession = null;

		synchronized (sessionLock)
		{
			if (sessionId != null)
				streamerSession = sessionsById.get(sessionId);

			if (streamerSession != null)
				streamerSession.touch(System.currentTimeMillis());
		}

		return streamerSession;
	}

	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession streamerSession = null;

		// Origin sessions keep their id reserved and only get a removal stamp. Any other id,
		// including one not found in the map, is released at once.
		boolean releaseIt = true;
		synchronized (sessionLock)
		{
			streamerSession = sessionsById.remove(sessionId);

			if (streamerSession != null && streamerSession.isHTTPOrigin())
			{
				// removeHTTPOriginSession synchronizes on sessionLock again; Java monitors are
				// reentrant, so this nested call does not block.
				this.removeHTTPOriginSession(sessionId);
				releaseIt = false;
			}
		}

		if (releaseIt)
			this.releaseSessionId(sessionId);

		return streamerSession;
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession streamerSession)
	{
		synchronized (sessionLock)
		{
			streamerSession.setVHost(vhost);

			// A session whose id is already present replaces the earlier entry. Its vhost is set
			// before the session becomes visible to lookups.
			sessionsById.put(streamerSession.getSessionId(), streamerSession);
		}

		return streamerSession;
	}
	
	public IVHost getVHost()
	{
		return this.vhost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify sessionNofity)
	{
		synchronized (sessionNotifyListeners)
		{
			sessionNotifyListeners.add(sessionNofity);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify sessionNofity)
	{
		synchronized (sessionNotifyListeners)
		{
			sessionNotifyListeners.remove(sessionNofity);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> sessionNotifyListenersList = null;

		synchronized (sessionNotifyListeners)
		{
			// Callbacks run on a copy taken under the list's monitor, so listeners may add or
			// remove listeners during a callback. An exception from one listener stops the
			// remaining ones.
			sessionNotifyListenersList = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifyListeners);
		}

		for (IHTTPStreamerSessionNotify sessionNotify : sessionNotifyListenersList)
			sessionNotify.onHTTPStreamerSessionCreate(session);
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> sessionNotifyListenersList = null;

		synchronized (sessionNotifyListeners)
		{
			sessionNotifyListenersList = new ArrayList<IHTTPStreamerSessionNotify>(sessionNotifyListeners);
		}

		for (IHTTPStreamerSessionNotify sessionNotify : sessionNotifyListenersList)
		{
			sessionNotify.onHTTPStreamerSessionDestroy(session);
		}
	}

	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * Holds -1 until the session is removed, then the removal time in milliseconds from which
		 * the hour-long expiry is counted.
		 */
		public long lastRemoveTC = -1;
	}
}
