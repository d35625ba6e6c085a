/*
 * Exposes the server's heap-size and garbage-collector tuning as a REST resource (GET and PUT)
 * backed by Tune.xml. The two settable values are bound to XML by XPath, while the two "Current"
 * values have no XML binding and no setter. They are filled only by loadObject, which asks the
 * bootstrap layer to compute the effective tuning before handing off to the base loader.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(
		restLocation="/v1/{server}/server/tune",
		restVerbs="GET,PUT",
		xmlFilename="Tune.xml"
		)
public class ServerTuneConfig extends ConfigBase
{	
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
	protected String	heapSize;

	/**
	 * Computed, not configured: left at 0 unless loadObject gets a non-null tuning result.
	 */
	@JsonProperty("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long	heapSizeCurrent;
	
	@JsonProperty("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;
	
	@JsonProperty("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;	
	
	public String getHeapSize()
	{
		return heapSize;
	}
	
	public void setHeapSize(String heapSize)
	{
		this.heapSize=heapSize;
	}
	
	public long getHeapSizeCurrent()
	{
		return heapSizeCurrent;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}		
	
	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector=garbageCollector;
	}		
	
	public String getGarbageCollectorCurrent()
	{
		return garbageCollectorCurrent;
	}
	
	public ServerTuneConfig()
	{
		super();
		initUrl();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// This resource never reports warnings, whatever the values.
		return false;
	}

	@Override
	public boolean loadObject()
	{
		try
		{
			// If this class cannot be loaded, the whole tuning calculation is skipped and the
			// current-value fields keep whatever they held before.
			Class.forName(Utils.endsWith("",39-61));
			BootstrapTuningConfig config=Bootstrap.getTuningConfig();
			// Each null check below ends the calculation quietly, without logging, and leaves the
			// current-value fields untouched.
			if (config!=null)
			{
				BootstrapSystemTuningInfo defaultTuningInfo=BootstrapSystemTuningInfo.getSystemTuningInfo();
				if (defaultTuningInfo != null)
				{
					// Combines the detected system tuning info with the configured tuning to get
					// the effective heap size and collector.
					BootstrapTuningResult result=BootstrapTuningResult.calculateTuning(defaultTuningInfo,config);
					if (result != null)
					{
						heapSizeCurrent=result.getHeapSize();
						garbageCollectorCurrent=result.getGCStr();
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Only a class-loading failure is caught here, and it is logged as a warning with its
			// message.
			log.warn(Severity.getChars(3*35, "")+e.getMessage());
		}
		
		// Runs on every path, so the configured values load even when the current values could not
		// be computed.
		return super.loadObject();
	}
	
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (ServerTuneConfig)getObjectFromREST(getUrl(ServerTuneConfig.class), ServerTuneConfig.class,security);
	}
}
