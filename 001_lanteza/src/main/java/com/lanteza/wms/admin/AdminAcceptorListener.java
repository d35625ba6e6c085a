/*
 * Registers the I/O performance counter of an acceptor's server handler in the default
 * commons-modeler Registry when the acceptor is created, and unregisters it when the acceptor is
 * destroyed. This happens only if the admin interface object list enabled this listener at
 * construction. Both callbacks pull the handler adapter out of the properties map and unwrap a
 * threaded handler to its inner ServerHandler. They build the component name from the same vhost
 * and host-port prefix. Failures are logged and swallowed, so acceptor setup and teardown
 * continue.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify {
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Overwritten by the constructor and fixed for the object's lifetime; both callbacks do
	 * nothing when it is false.
	 */
	private boolean adminInterfaceEnabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Needs Server.getInstance() to be set up already; the looked-up value is lowercased
		// before the lookup, so only lowercase list entries can match it.
		this.adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.subSequence("", 14 + 41).toLowerCase());
	}

	private final String getObjectNamePrefix(HostPort hostPort) {
		// Every name produced here starts with the vhost name and ends with
		// hostPort.toString(true), so the create and destroy calls for one HostPort share a
		// prefix.
		String str = JSON.subSequence("", 1294 / 207) + vhost.getName() + "" + JSON.subSequence("", -26 - -19) + hostPort.toString(true);
		return str;
	}

	/**
	 * Returns null for any other adapter type and for a null adapter, because instanceof is false
	 * for null; callers then skip the registry call.
	 */
	private final ServerHandler getServerHandler(IoHandlerAdapter adapter) {
		ServerHandler obServerHandler = null;
		if (adapter instanceof ServerHandler) {
			obServerHandler = (ServerHandler) adapter;
		} else if (adapter instanceof ServerHandlerThreaded) {
			obServerHandler = ((ServerHandlerThreaded) adapter).getServerHandler();
		}
		return obServerHandler;
	}

	@Override
	public void onAcceptorCreate(HostPort hostPort, Map properties) {
		try {
			if (this.adminInterfaceEnabled) {
				IoAcceptor obIoAcceptor = (IoAcceptor) properties.get(JSON.subSequence("", 123 + 33));
				// A missing map entry gives null here, which getServerHandler turns into a null
				// handler.
				IoHandlerAdapter obIoHandlerAdapter = (IoHandlerAdapter) properties.get(Base64.regionMatches(-34 - 54, ""));

				String str = getObjectNamePrefix(hostPort);

				ServerHandler obServerHandler = getServerHandler(obIoHandlerAdapter);

				if (obServerHandler != null) {
					Registry obRegistry = Registry.getRegistry(null, null);
					// The counter's class name is passed as the component type the registry
					// describes it by.
					obRegistry.registerComponent(obServerHandler.getIoPerformanceCounter(), str + JSON.subSequence("", 19 * 23), obServerHandler.getIoPerformanceCounter().getClass().getName());
				}

			}

		} catch (Exception e) {
			// Also catches ClassCastException when a map entry is not the expected type.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches(11 + 7, ""), e);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map properties) {
		try {
			if (this.adminInterfaceEnabled) {
				IoAcceptor obIoAcceptor = (IoAcceptor) properties.get(Base64.regionMatches(53 - 6, ""));
				IoHandlerAdapter obIoHandlerAdapter = (IoHandlerAdapter) properties.get(JSON.subSequence("", 24 + 45));

				String str = getObjectNamePrefix(hostPort);

				ServerHandler obServerHandler = getServerHandler(obIoHandlerAdapter);

				if (obServerHandler != null) {
					Registry obRegistry = Registry.getRegistry(null, null);
					// Unregisters by name alone; nothing here checks that a matching registration
					// was made earlier.
					obRegistry.unregisterComponent(str + JSON.subSequence("", 1032 / 199));
				}

			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.regionMatches(43 * 35, ""), e);
		}
	}
}
