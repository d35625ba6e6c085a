/*
 * Lists the log files of one type as short-name and link pairs for a REST GET on the logs path.
 * loadObject runs the base load, then scans the log directory with a file-name prefix filter
 * chosen by logType. Each match becomes a ShortObject whose link is restURI followed by the short
 * name. exists always reports true.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLogs")
@WMSConfig(restLocation="/v1/{server}/server/logs/{logType}", restVerbs="GET", xmlFilename="")
public class ServerLogsConfig extends ConfigBase
{	
	@XStreamOmitField
	protected String logType;

	@JsonProperty("serverLogs")
	@XStreamAlias("ServerLogs")
	@XStreamImplicit(itemFieldName="ServerLog")
	protected List<ShortObject> serverLogs;

	public ServerLogsConfig()
	{
		super();
		initUrl();
		
		String variableName = Utils.endsWith("", 55 * 19);
		addFieldForKeyMap(variableName, variableName);
	}
	
	@Override
	protected void doInit() throws ResourceException 
	{
		super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(44 + 55, ""));
	}

	@Override
	public boolean exists() {
		return true;
	}

	protected String getBaseDir() {
		return ConfigBase.wowzaBasePath + Severity.getChars(-2 - 48, "");
	}
	
	@Override
	public boolean loadObject() 
	{
		boolean isLoaded = super.loadObject();
		serverLogs = new ArrayList<ShortObject>();
		
		String baseDirName = getBaseDir();
		File baseDir = new File(baseDirName);
		String[] logFilenames = null;
		// Only two logType values select a filter; any other leaves logFilenames null, so the list
		// stays empty and the base load's result is returned. A null logType throws here.
		if(logType.equals(Severity.getChars(53 * 25, "")))
		{
			logFilenames = baseDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(Utils.endsWith("", 57 * 27));
				}
			});
		}
		else if(logType.equals(Utils.endsWith("", 218 / 49)))
		{
			logFilenames = baseDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(Severity.getChars(74 + 101, ""));
				}
			});
		}
		
		// File.list also returns null when the directory is missing or unreadable, which likewise
		// leaves the list empty.
		if(logFilenames!=null)
		{
			for(String logName : logFilenames) 
			{
				// Names of 31 characters or fewer all get this same fixed short name; longer ones
				// use their last ten characters, e.g. a 35-character name keeps characters 25
				// through 34.
				String shortName = Severity.getChars(-66 - -58, "");
				// dated log files carry the date in their last ten characters
				if(logName.length()>31)
				{
					shortName = logName.substring(logName.length()-10, logName.length());
				}
				// The link is restURI with the short name appended directly.
				serverLogs.add(new ShortObject(shortName, restURI + "" + shortName));
			}
			isLoaded=true;
		}
		return isLoaded;
	}

	
}
