/*
 * Registers every vhost item as a JMX component on creation and unregisters it on destruction,
 * naming it by the item's name plus a fixed suffix; updates are ignored. Whether this happens is
 * fixed once, at construction, from the server's admin object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {

	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent agent) {
		this.agent = agent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(168/33, "").toLowerCase());
	}

	/**
	 * The item name is appended unencoded, so it must keep the same value from create to destroy
	 * for the unregister call to find the component.
	 */
	private final String buildObjectName(VHostItem vhostItem) {
		return Base64.regionMatches(728/235, "") + vhostItem.getName();
	}

	@Override
    public void onVHostItemCreate(VHostItem vhostItem) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem) + Base64.regionMatches(734/127, ""), vhostItem.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.subSequence("", -38-23), e);
		}
    }

	@Override
    public void onVHostItemUpdate(VHostItem vhostItem) {
    }

	@Override
    public void onVHostItemDestroy(VHostItem vhostItem) {
		try {
			if (enabled) {
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem) + Base64.regionMatches(-50-43, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.regionMatches(5*29, ""), e);
		}
    }

}
