/*
 * Bridges vhost lifecycle events to the JMX registry and to per-vhost admin listeners. On create
 * it attaches an idle worker listener. On init it registers the vhost, its watchdog thread, IO
 * scheduler, thread pools, properties, IO and connection counters, and each stream type definition
 * with its properties; it then attaches application and acceptor listeners. On shutdown complete
 * it unregisters the same names and detaches all three listeners. The three maps are keyed by
 * vhost and guarded by this object's monitor, and they let shutdown find and remove exactly the
 * listener instances that were added.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {

	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent agent = null;

	/**
	 * Each map holds at most one listener per vhost; a new put for the same vhost replaces the
	 * stored one.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();

	/**
	 * Gates only the JMX registration in onVHostInit and onVHostShutdownComplete; the listener
	 * maps are filled whether or not it is set.
	 */
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent) {
		this.agent = agent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(69+112, "").toLowerCase());
	}

	/**
	 * Every vhost-level name starts with this prefix plus the vhost name, and each registered
	 * component adds its own suffix to it.
	 */
	private final String buildObjectName(IVHost vhost) {
		return Base64.regionMatches(3*19, "") + vhost.getName();
	}

	@Override
    public void onVHostCreate(IVHost vhost) {
		// The idle worker listener is attached regardless of enabled; it reads the admin object
		// list itself and decides on its own whether to register workers.
		try {
			synchronized (this) {
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.regionMatches(45-56, ""), e);
		}
    }

	@Override
    public void onVHostInit(IVHost vhost) {
		try {
			// All registrations and the listener attachment below share one try block. The first
			// exception therefore skips every later registration, and the application and acceptor
			// listeners are never attached.
			if (enabled) {
				String objectName = buildObjectName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, objectName + JSON.subSequence("", 43*23), vhost.getClass().getName());
				// The cast to VHost assumes that concrete implementation; any other IVHost throws
				// ClassCastException here, which lands in the catch and skips the rest.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), objectName + JSON.subSequence("", 83+22), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objectName + JSON.subSequence("", 54+60), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objectName + JSON.subSequence("", 35*33), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objectName + JSON.subSequence("", 98+85), vhost.getTransportThreadPool().getClass().getName());

				// The aggregate counter and the indexed counters 0 to 4 each get a distinct
				// suffix, and the shutdown method must unregister each of these same names.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objectName + JSON.subSequence("", -35 - -47), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objectName + Base64.regionMatches(317/89, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objectName + JSON.subSequence("", 20+35), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objectName + Base64.regionMatches(8-30, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objectName + Base64.regionMatches(14-9, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objectName + JSON.subSequence("", 33+11), vhost.getIoPerformanceCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objectName + JSON.subSequence("", -57 - -8), vhost.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objectName + Base64.regionMatches(99+62, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objectName + Base64.regionMatches(62-31, ""), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objectName + Base64.regionMatches(950/253, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objectName + JSON.subSequence("", -57 - -47), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objectName + Base64.regionMatches(96+49, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objectName + Base64.regionMatches(87+91, ""), vhost.getConnectionCounter(3).getClass().getName());

				// A null stream list skips stream registration. Otherwise every named stream type
				// registers two components, its definition and its properties, each with the type
				// name between a prefix and a suffix, so a vhost with three stream types adds six
				// names.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList!=null)
				{
					List<String> streamTypeNames = streamList.getStreamTypeNames();
					for(String streamTypeName : streamTypeNames)
					{
						StreamItem stream = streamList.getStreamDef(streamTypeName);
						Registry.getRegistry(null, null).registerComponent(stream, objectName + Base64.regionMatches(-21-8, "") + streamTypeName+JSON.subSequence("", 64+81), stream.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName + JSON.subSequence("", 17*15) + streamTypeName + JSON.subSequence("", 276/57), stream.getProperties().getClass().getName());
					}
				}
			}

			// Map updates are made under this object's monitor because the HashMaps are not
			// thread-safe and onVHostShutdownComplete removes from them under the same monitor.
			synchronized (this) {
				AdminApplicationListener l = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, l);
				vhost.addApplicationListener(l);
				AdminAcceptorListener al = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, al);
				vhost.addAcceptorListener(al);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.subSequence("", 293/90), e);
		}
    }

	@Override
    public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
    }

	@Override
    public void onVHostShutdownStart(IVHost vhost) {
    }

	@Override
    public void onVHostShutdownComplete(IVHost vhost) {
		try {
			if (enabled) {
				// Unregisters by rebuilding names from the vhost name and fixed suffixes; each
				// suffix must match one used in onVHostInit, or that component stays registered.
				// An exception on any one call stops the rest and also skips the listener removal
				// below.
				String objectName = buildObjectName(vhost);
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 32 - -11));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(952/170, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(54+101, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 55+27));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 101-98));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(120+24, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 208/38));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 38+26));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(-61-35, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 340/89));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(-34 - -55, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(53*35, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 186/50));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 401/63));

				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 22+7));
				Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", 460/124));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(39-30, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(51 - -33, ""));

				// The stream type list is read again now, not remembered from init, so only types
				// still listed at shutdown have their two names unregistered.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList!=null)
				{
					List<String> streamTypeNames = streamList.getStreamTypeNames();
					for(String streamTypeName : streamTypeNames)
					{
						Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.regionMatches(557/137, "") + streamTypeName+JSON.subSequence("", 43*3));
						Registry.getRegistry(null, null).unregisterComponent(objectName + JSON.subSequence("", -39 - -3) + streamTypeName + JSON.subSequence("", -16-35));
					}
				}
			}

			AdminApplicationListener l;
			AdminAcceptorListener al;
			AdminVHostIdleWorkerListener wl;
			// Entries are taken out under the monitor, and the vhost removal calls happen after it
			// is released. remove returns null for a vhost that was never added, and the null
			// checks below skip it.
			synchronized (this) {
				l = (AdminApplicationListener) applicationListeners.remove(vhost);
				al = (AdminAcceptorListener) acceptorListeners.remove(vhost);
				wl = (AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vhost);
			}
			if (l != null) {
				vhost.removeApplicationListener(l);
			}
			if (al != null) {
				vhost.removeAcceptorListener(al);
			}
			if (wl != null) {
				vhost.removeIdleWorkerListener(wl);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.regionMatches(35-44, ""), e);
		}
    }

}
