/*
 * Keeps a process-wide registry of virtual hosts by name, plus a list of listeners that are told
 * of each host's lifecycle. getInstance with create set builds and registers a host, informs the
 * server when one is set, then fires the create event. init later configures the host, starts its
 * logging and fires the init event. shutdown fires shutdown-start, shuts the host down, removes it
 * from the map and fires shutdown-complete. Each notify method copies the listener list under its
 * lock and calls the listeners outside it, so a listener may add or remove listeners while being
 * notified.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton {
	/**
	 * A synchronized map lets the plain lookups in init, shutdown and remove run without the class
	 * lock.
	 */
	private static Map vhostMap = Collections.synchronizedMap(new HashMap());
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhostName) {
		return getInstance(vhostName, false);
	}

	/**
	 * The class lock keeps two concurrent callers from both creating a host for the same name.
	 * Without create, or when the host already exists, this only looks it up and may return null.
	 */
	public static synchronized IVHost getInstance(String vhostName, boolean create) {
		IVHost vhost = null;
		if (vhostMap.get(vhostName) == null && create) {
			vhost = new VHost(vhostName);
			vhostMap.put(vhostName, vhost);
			if (server != null) {
				((Server)server).onNewVHost(vhost);
			}
			// Listeners run while the class lock is still held.
			notifyVHostCreate(vhost);
		}
		return (IVHost) vhostMap.get(vhostName);
	}

	/**
	 * Does nothing for a name that was never created, so a host must come from getInstance(name,
	 * true) before this.
	 */
	public static void init(String vhostName, String configDir) {
		IVHost vhost = (IVHost) vhostMap.get(vhostName);
		if (vhost != null) {
			vhost.init(configDir);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.regionMatches(9*11, "5,*53"), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server) {
		VHostSingleton.server = server;
	}

	public static void shutdown(String vhostName) {
		IVHost vhost = (IVHost) vhostMap.get(vhostName);
		if (vhost != null) {
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.subSequence("pogz~", -42-(-48)), "vhost-stop", 200, vhostName);
		}
		else {
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, JSON.subSequence("uljus", 239/76), "vhost-stop", 200, vhostName);
		}
		// When the name is unknown, listeners receive null as the host, and the map removal still
		// runs.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();

		vhostMap.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames() {
		// Returns a copy, so callers can iterate it while hosts are added or removed.
		return new ArrayList(vhostMap.keySet());
	}
	
	/**
	 * Removes the entry without shutting the host down or notifying listeners.
	 */
	public static void remove(String vhostName) {
		vhostMap.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes from the same list that addVHostListener fills.
	 */
	public static void removeApplicationListener(IVHostNotify listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client,RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> listGlobal = null;

		synchronized(listeners)
		{
			listGlobal = new ArrayList(listeners);
		}

		for(IVHostNotify listener : listGlobal)
			listener.onVHostClientConnect(vhost, client, function, params);
	}

	public static void notifyVHostCreate(IVHost vhost) {
		ArrayList<IVHostNotify> listGlobal = null;

		synchronized (listeners) {
			listGlobal = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listGlobal)
			listener.onVHostCreate(vhost);
	}

	public static void notifyVHostInit(IVHost vhost) {
		ArrayList<IVHostNotify> listGlobal = null;

		synchronized (listeners) {
			listGlobal = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listGlobal)
			listener.onVHostInit(vhost);
	}

	public static void notifyVHostShutdownStart(IVHost vhost) {
		ArrayList<IVHostNotify> listGlobal = null;

		synchronized (listeners) {
			listGlobal = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listGlobal)
			listener.onVHostShutdownStart(vhost);
	}

	public static void notifyVHostShutdownComplete(IVHost vhost) {
		ArrayList<IVHostNotify> listGlobal = null;

		synchronized (listeners) {
			listGlobal = new ArrayList(listeners);
		}

		for (IVHostNotify listener : listGlobal)
			listener.onVHostShutdownComplete(vhost);
	}
}
