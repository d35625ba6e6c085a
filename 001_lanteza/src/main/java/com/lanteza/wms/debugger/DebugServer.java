/*
 * Holds one WMSProperties instance that is created empty with the object; the getter always
 * returns that same instance.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// the debug settings that DebuggerUtils.loadConfigFile reads into it
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
