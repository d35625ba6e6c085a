/*
 * Mirrors each shared object's lifetime into the JMX registry. On creation it registers the object
 * under a name built from its vhost, application, instance, persistence flag and own name. On
 * destruction it rebuilds the same name and unregisters it, so buildObjectName must give identical
 * results for a given object. Connect and disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {

	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Read once here, so a later change to the server's admin object list does not turn
		// registration on or off for this listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.subSequence("", 186/33).toLowerCase());
	}

	/**
	 * Composes the name piece by piece: application, instance and shared object names pass through
	 * AdminUtils.encodeValue, while the vhost name is inserted as is. The persistence flag picks
	 * one of two fragments, so a persistent and a temporary object with the same name get
	 * different names.
	 */
	private final String buildObjectName(ISharedObject so) {
		String objectName = Base64.regionMatches(63*41, "") + vhost.getName() + "";
		objectName += JSON.subSequence("", 58+108) + AdminUtils.encodeValue(application.getName()) + "";
		objectName += Base64.regionMatches(610/119, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "";
		objectName += so.isPersistent() ? JSON.subSequence("", 21*41) : Base64.regionMatches(544/96, "");
		objectName += AdminUtils.encodeValue(so.getName());
		return objectName;
	}

	@Override
    public void onSharedObjectCreate(ISharedObject so) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so) + JSON.subSequence("", -35-54), so.getClass().getName());
			}
		} catch (Exception e) {
			// Any failure is only logged, and the shared object carries on without a registry
			// entry.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.regionMatches(-19-2, ""), e);
		}
    }

	@Override
    public void onSharedObjectConnect(ISharedObject so, IClient client) {

    }

	@Override
    public void onSharedObjectDisconnect(ISharedObject so, IClient client) {

    }

	@Override
    public void onSharedObjectDestroy(ISharedObject so) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so) + Base64.regionMatches(33*49, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.regionMatches(43*5, ""), e);
		}
    }

}
