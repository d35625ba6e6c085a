/*
 * Configuration bean for server-wide settings, readable and writable by GET and PUT. Most fields
 * map to a JSON name, an XStream element name and an XPath into Server.xml. The two AutoValue
 * fields have no XPath; loadObject fills them from the running server's tuning handler before the
 * inherited loading runs. Two static helpers fetch an instance over REST. getObjectFromRESTQuietly
 * returns null and logs at debug level instead of throwing, except when a plain ResourceException
 * occurs.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(restLocation = "/v1/{server}/server", xmlFilename = "Server.xml", restVerbs = "GET,PUT")
public class ServerConfig extends ConfigBase
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	/**
	 * This is the only constraint annotation in the class; isValid just delegates to ConfigBase,
	 * so how it is enforced depends on the base class.
	 */
	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;
	/**
	 * With no XPath, this is not read from Server.xml; loadObject sets it from the suggested
	 * handler thread count.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;
	
	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;
	/**
	 * Also has no XPath; loadObject sets it from the suggested transport thread count.
	 */
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;
	
	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;
	
	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;
	
	/**
	 * Initialized eagerly so getServerListeners returns an object before any loading, although the
	 * setter can still replace it with null.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public ServerConfig()
	{
        super();
        initUrl();
	}

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool()
	{
		return handlerThreadPool;
	}
	
	public void setHandlerThreadPool(String handlerThreadPool)
	{
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue()
	{
		return handlerThreadPoolAutoValue;
	}
	
	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue)
	{
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool()
	{
		return transportThreadPool;
	}
	
	public void setTransportThreadPool(String transportThreadPool)
	{
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue()
	{
		return transportThreadPoolAutoValue;
	}
	
	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue)
	{
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}
	
	public boolean isRtpDataPortSharing()
	{
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing)
	{
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort()
	{
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort)
	{
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners()
	{
		return serverListeners;
	}
	
	public void setServerListeners(ServerListenersConfig serverListeners)
	{
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Always reports no warnings, whatever the field values are.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * If the class named in Class.forName cannot be loaded, the AutoValue fields keep their
	 * current values (null on a fresh object) and loading still proceeds. Only
	 * ClassNotFoundException is caught; any other failure in the tuning lookup leaves the method
	 * before super.loadObject runs.
	 */
	@Override
	public boolean loadObject()
	{
    	try
    	{
			Class.forName(Severity.getChars(52+90, ""));

			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// Appending "" converts the suggested count to its decimal string; for example, 12
			// becomes "12".
			handlerThreadPoolAutoValue = tuningHandler.getSuggestedServerHandlerThreadCount() + "";
			transportThreadPoolAutoValue = tuningHandler.getSuggestedServerTransportThreadCount() + "";
		} 
    	catch (ClassNotFoundException e)
		{
		}
    	
    	return super.loadObject();
    }

	/**
	 * Uses the class-level URL with no key map, and lets any failure from ConfigBase's fetch
	 * propagate.
	 */
	public static ServerConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		return (ServerConfig) getObjectFromREST(ConfigBase.getUrl(ServerConfig.class), ServerConfig.class, clientSecurity);
	}
	
	public static ServerConfig getObjectFromRESTQuietly(WMSClientSecurity clientSecurity)
	{		
		// Stays 0 in the logs unless the client resource was created and reports a status.
		int code = 0;
		ServerConfig ret = null;

		Class<ServerConfig> restClass = ServerConfig.class;

		String restUrl = getUrl(restClass);
		// The client's server URL is prefixed only when the URL does not already start with the
		// tested prefix and both clientSecurity and its server URL are non-null.
		if (!restUrl.toLowerCase().startsWith(Severity.getChars(59 * 49, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
			restUrl = clientSecurity.getServerURL() + restUrl;

		WMSClientResource c = null;

		try
		{
			// A URL that already contains the first marker is used unchanged; otherwise
			// defaultMediaType is appended after a separator.
			if (restUrl.contains(Utils.endsWith("",23*25)))
				c = new WMSClientResource(restUrl, clientSecurity);
			else if (restUrl.contains(""))
				c = new WMSClientResource(restUrl + Severity.getChars(20 - -19, "") + defaultMediaType, clientSecurity);
			else
				c = new WMSClientResource(restUrl + Utils.endsWith("",3*45) + defaultMediaType, clientSecurity);
			ret = (ServerConfig) getObject(c.get(), restClass);
		} 
		catch (Exception e)
		{
			if (c != null && c.getStatus() != null)
				code = c.getStatus().getCode();

			// The class comparison is exact, so only a plain ResourceException is rethrown; its
			// subclasses and all other exceptions are logged here and swallowed.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException) e;

			logDebug(restClass.getName() + Severity.getChars(585/195,"") + restUrl + Severity.getChars(35*17, "") + code);
		}

		// This also covers the case where the GET succeeded but produced no object. On the
		// exception path it logs a second debug line after the one above.
		if(ret == null){

			if (c != null && c.getStatus() != null)
				code = c.getStatus().getCode();

			logDebug(restClass.getName() + Utils.endsWith("",182/35) + restUrl + Utils.endsWith("",202/38) + code + Utils.endsWith("",63+108));
		}
		
		return ret;
	}
	
}
