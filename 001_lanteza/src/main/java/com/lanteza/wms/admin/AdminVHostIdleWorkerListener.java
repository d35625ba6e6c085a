/*
 * Registers each idle worker of one vhost as a JMX component when it is created, and unregisters
 * it when it is destroyed. The name is built from the vhost name and the worker's index. Nothing
 * is registered if the admin object list lacked this listener's key when it was constructed.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify {

	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost) {
		this.agent = agent;
		this.vhost = vhost;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(75+21, "").toLowerCase());
	}

	/**
	 * The worker index is the only per-worker part of the name, so two workers with the same index
	 * on one vhost would get the same name.
	 */
	private final String buildObjectName(IdleWorkerUtil worker) {
		String objectName = Base64.regionMatches(397/83, "") + vhost.getName();
		objectName += "" + Base64.regionMatches(205/38, "");
		objectName += Base64.regionMatches(49*29, "") + worker.getIndex();
		return objectName;
	}

	@Override
    public void onIdleWorkerCreate(IdleWorkerUtil worker) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).registerComponent(worker, buildObjectName(worker), worker.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.subSequence("", 579/85), e);
		}
    }

	@Override
    public void onIdleWorkerDestroy(IdleWorkerUtil worker) {
		try {
			if (enabled) {
				// Rebuilds the name from the same vhost and index, so the worker's index must not
				// change between create and destroy.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(worker));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.subSequence("", 1241/209), e);
		}
    }

}
