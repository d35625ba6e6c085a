/*
 * Registers each loaded module in the Apache Commons Modeler registry, along with its instance
 * object when it has one, and unregisters them when the module unloads. Names come from
 * buildObjectName, which joins the vhost name, the encoded application and instance names and the
 * module name. Both callbacks do nothing unless adminEnabled was true at construction, and any
 * exception is logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Fixed in the constructor; later changes to the server's admin interface object list do not
	 * affect this listener.
	 */
	private boolean adminEnabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.subSequence("", 859 / 242).toLowerCase());
	}

	/**
	 * The module name is appended without AdminUtils.encodeValue, unlike the application and
	 * instance names.
	 */
	private final String buildObjectName(ModuleItem module)
	{
		String objectName = JSON.subSequence("", 124 + 48) +
				vhost.getName() + "" + 
				JSON.subSequence("", 357 / 61) + AdminUtils.encodeValue(application.getName()) + "" +
				Base64.regionMatches(59 * 55, "") + AdminUtils.encodeValue(applicationInstance.getName()) + "" + 
				Base64.regionMatches(-21 - -32, "") + module.getName();
		return objectName;
	}

	public void onModuleLoad(ModuleItem module)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null,null).registerComponent(module,buildObjectName(module)+JSON.subSequence("", -25 - -59), module.getClass().getName());
				// A module with no instance gets only the first registration.
				Object moduleInstance = module.getInstance();
				if (moduleInstance != null)
					Registry.getRegistry(null,null).registerComponent(moduleInstance,buildObjectName(module)+Base64.regionMatches(-1 - 20, ""), moduleInstance.getClass().getName());
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches(21 * 61, ""), e);
		}
	}

	public void onModuleUnload(ModuleItem module)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(module)+JSON.subSequence("", 183 / 49));
				// Tests the instance at unload time. Nothing is kept from load, so this depends on
				// getInstance still returning the object that was registered.
				if (module.getInstance() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(module)+Base64.regionMatches(384 / 70, ""));
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches(560 / 121, ""), e);
		}
	}
}
