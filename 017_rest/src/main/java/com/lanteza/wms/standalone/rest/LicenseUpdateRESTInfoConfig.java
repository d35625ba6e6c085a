/*
 * Answers GET at /restinfo with the REST info, and marks the licence valid only when
 * ModuleConnect.lc has at least one element.
 */
package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * REST info of the license update server: that of the REST interface, where the licence counts as
 * valid only with a licence key loaded.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	@Override
	public boolean loadObject()
	{
		// Whatever super.loadObject returns is passed through unchanged. The licence flag is set
		// after the load, even when it failed, so the load cannot overwrite it.
		boolean ret = super.loadObject();
		setLicenseValid(ModuleConnect.lc.length > 0);
		return ret;
	}
}
