/*
 * Base for advanced application config resources. It identifies a resource by vhost and
 * application name, and builds its XML file path under the vhost's directory from those two
 * values. doInit fills pathMap from the request, so later path lookups can use the vhost name, the
 * vhost directory and one further request variable.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(
    xmlFilename="")

public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
    /**
     * Created with the object, so it is never null. Entries are added only in doInit.
     */
    @XStreamOmitField
    protected Map           pathMap = new HashMap();

	public ApplicationConfigAdvBase()
	{	
	}
	
	/**
	 * Both names go into the string key map before initUrl, so initUrl runs with both keys
	 * present.
	 */
	public ApplicationConfigAdvBase(String vhost, String appName)
	{	
        addToStringKeyMap(Severity.getChars(-44 - 41, ""), appName);
        addToStringKeyMap(Utils.endsWith("", 9 * 51), vhost);

        initUrl();		
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(81 + 46, ""));
        addToStringKeyMapFromRequest(Severity.getChars(25 * 17, ""));
        
        // This value is the vhost name. It is stored as is and also turned into a directory
        // through VHostsConfig.getVHostDir.
        String myVHostSP = getStringVariable(Severity.getChars(1283 / 192, ""));
        
        pathMap.put(Severity.getChars(1175 / 182, ""), myVHostSP);        
        pathMap.put(Utils.endsWith("", 47 * 19), VHostsConfig.getVHostDir(myVHostSP));
        pathMap.put(Utils.endsWith("", 18 + 2), getStringVariable(Severity.getChars(94 + 60, "")));
	}
	
	@Override
	public String getFilename()
	{
		String vhost = getStringVariable(Utils.endsWith("", 120 + 116));
		String appName = getStringVariable(Severity.getChars(-39 - 17, ""));
		// One fixed application-name value selects a file directly under the vhost directory. Any
		// other trimmed name puts the name into the path before the XML filename. The
		// application-name variable must be non-null for trim to run.
		if (appName.trim().equals(Utils.endsWith("", 11 * 57)))
			return VHostsConfig.getVHostDir(vhost) + Utils.endsWith("", 13 * 21) + getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhost) + Severity.getChars(599 / 90, "") + appName.trim() + "" + getXMLFilename();
	}
      
}
