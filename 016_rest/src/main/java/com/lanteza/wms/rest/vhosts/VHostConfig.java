/*
 * Configures one virtual host at /v1/{server}/vhosts/{vhost}, combining three sources. Fields with
 * xpaths come from the vhost's VHost.xml. Name, configuration directory and connection limit come
 * from the vhost's entry in VHostsConfig and are written back there on save. The running flag
 * comes from the Server singleton. loadObject also derives the test player address, port and SSL
 * flag from the loaded host ports and expands variable references in those three fields.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}", restVerbs="GET,PUT", xmlFilename="VHost.xml")
@XStreamAlias("Vhost")
public class VHostConfig extends ConfigBase
{
	/**
	 * name, running, configDir and connectionLimit have no xpath; loadObject fills them from
	 * VHostsConfig and Server, not from VHost.xml.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/VHost/Description/text()")
	protected String description;

	@JsonProperty("running")
	@XStreamAlias("Running")
	protected boolean running;

	@JsonProperty("configurationDir")
	@XStreamAlias("ConfigurationDir")
	protected String configDir;

	@JsonProperty("connectionLimit")
	@XStreamAlias("ConnectionLimit")
	protected int connectionLimit;

	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/IpAddress/text()")
	protected String testPlayerIPAddress;

	/**
	 * Stored as a string because it may hold variable references that loadObject expands; it is
	 * also matched against host port strings there.
	 */
	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/Port/text()")
	protected String testPlayerPort;

	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
	protected String testPlayerSSLEnable;

	@JsonProperty("maximumConcurrentTranscodes")
	@XStreamAlias("MaximumConcurrentTranscodes")
	@WMSXMLVariable(xpath="/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
	protected int maximumConcurrentTranscodes;
	
	public VHostConfig()
	{
	}

	public VHostConfig(String name)
	{
		super();
		this.name = name;
		// The name is registered in the key map before initUrl is called.
		this.addToStringKeyMap(Severity.getChars(3 * 33, ""), name);
		this.initUrl();
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String Name)
	{
		this.name = Name;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean Running)
	{
		this.running = Running;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String ConfigurationDir)
	{
		this.configDir = ConfigurationDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int ConnectionLimit)
	{
		this.connectionLimit = ConnectionLimit;
	}

	public String getTestPlayerIPAddress()
	{
		return testPlayerIPAddress;
	}

	public void setTestPlayerIPAddress(String TestPlayerIPAddress)
	{
		this.testPlayerIPAddress = TestPlayerIPAddress;
	}

	public String getTestPlayerPort()
	{
		return testPlayerPort;
	}

	public void setTestPlayerPort(String TestPlayerPort)
	{
		this.testPlayerPort = TestPlayerPort;
	}

	/**
	 * Each HostPort under HostPortList is keyed by its Name under the key name portname, which
	 * matches the {portname} placeholder used in SSLConfig's xpaths.
	 */
	@JsonProperty("HostPorts")
	@XStreamAlias("HostPorts")
	@WMSXMLList(xpath="/Root/VHost/HostPortList", keyxpath="/HostPort/Name", keyName="portname")
	protected List<HostPortConfig> hostPorts;
	
	public List<HostPortConfig> getHostPorts()
	{
		return hostPorts;
	}

	public void setHostPorts(List<HostPortConfig> hostPorts)
	{
		this.hostPorts = hostPorts;
	}

	public String getTestPlayerSSLEnable()
	{
		return testPlayerSSLEnable;
	}

	public void setTestPlayerSSLEnable(String testPlayerSSLEnable)
	{
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public int getMaximumConcurrentTranscodes()
	{
		return this.maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int value)
	{
		this.maximumConcurrentTranscodes = value;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// One key is copied from the request into the key map after the base initialisation.
		this.addToStringKeyMapFromRequest(Severity.getChars(55 * 11, ""));
	}
	

	@Override
	public String getFilename()
	{
		String vhost = this.getStringVariable(Utils.endsWith("", 113 / 36));
		String vhostDir = VHostsConfig.getVHostDir(vhost);
		return vhostDir + Severity.getChars(13 - -13, "") + this.getXMLFilename();
	}
	
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		
		// The extra derivation runs only when the base load succeeded; on failure only the base
		// result is returned.
		if(ret)
		{
			try
			{
				// If the class cannot be loaded, the exception is swallowed and running keeps its
				// current value.
				Class.forName(Utils.endsWith("", 39 * 5));
				Server vhost = Server.getInstance();
				if (vhost != null)
					running = vhost.isVHostRunning(this.getStringVariable(Utils.endsWith("", 96 + 118)));
			}
			catch (ClassNotFoundException e)
			{
			}		
			
			// The vhost's entry in VHostsConfig is loaded by name, and its name, configDir and
			// connectionLimit overwrite the fields here.
			VHostsConfig.VHostInVHosts config = new VHostsConfig.VHostInVHosts(this.getStringVariable(Utils.endsWith("", -66 - 33)));
			config.loadObject();
			name = config.name;
			configDir = config.configDir;			
			connectionLimit = config.connectionLimit;			
			String localAddress = getLocalAddress();
			// values found on the test player's port and on host ports of the matching type are kept apart
			String playerIp=null,typeIp=null,typePort=null,playerPort=null,playerSsl=null,typeSsl=null;
			// Each host port is tested twice, independently: once for a match with testPlayerPort
			// and once for its type. One port can feed both sets of values, and later matches
			// overwrite the IP found by earlier ones.
			for(HostPortConfig hostPort:hostPorts)
			{
				if(("" + hostPort.getPort() + "").contains("" + testPlayerPort + ""))
				{
					String[] playerPortStrings = hostPort.getPort().split("");
				
					String lastport=playerPort;
					playerPort = resolve(playerPort,playerPortStrings);

					// The SSL flag is taken on the first match (lastport null) or when the
					// resolved port differs from the previous non-null one. If the new result is
					// null while the old one is not, the flag is kept.
					if((lastport!=null && playerPort!=null && !lastport.equals(playerPort)) || lastport==null)
					{
						playerSsl=hostPort.sslEnable+"";					
					}

					// An empty ipAddress on a host port stands for the local address found above.
					if(hostPort.ipAddress.equals(""))
						playerIp=localAddress;
					else
						playerIp=hostPort.ipAddress;
				}
				if(hostPort.getType().equals(Utils.endsWith("", 22 + 90)))
				{
					String[] hostPortStrings = hostPort.getPort().split("");
					String lastport=typePort;
					typePort = resolve(typePort,hostPortStrings);
					if((lastport!=null && typePort!=null && !lastport.equals(typePort)) || lastport==null)
					{
						typeSsl=hostPort.sslEnable+"";					
					}

					if(hostPort.ipAddress.equals(""))
						typeIp=localAddress;
					else
						typeIp=hostPort.ipAddress;
				}
			}
			// Each value falls back in turn: test-player match, then type match, then a default.
			// The default is the local address for ip and a fixed constant for port and ssl.
			String ip=playerIp;
			if(ip==null)
				ip=typeIp;
			if(ip==null)
				ip=localAddress;
			
			String port=playerPort;
			if(port==null)
				port=typePort;
			if(port==null)
				port=Utils.endsWith("", 35 * 5);
			
			String ssl=playerSsl;
			if(ssl==null)
				ssl=typeSsl;
			if(ssl==null)
				ssl=Severity.getChars(1312 / 188, "");
			
			// These three entries are the names and values used by the second expansion pass
			// below.
			Map<String, String> props = new HashMap<String, String>();
			props.put(Severity.getChars(31 * 21, ""), ip);
			props.put(Severity.getChars(1136 / 176, ""), port);
			props.put(Severity.getChars(78 - 8, ""), ssl);			
			// Each test player field is expanded twice: first against environment variables, then
			// against the props map.
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress);
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress, props);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort, props);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable, props);
			// Boolean.parseBoolean yields true only for "true" in any case, so a null or any other
			// text becomes "false"; the field always ends up as "true" or "false".
			testPlayerSSLEnable = new Boolean(Boolean.parseBoolean(testPlayerSSLEnable)).toString();
		}
		
		return ret;
	}
	
	/**
	 * Applies the single-string resolve to each element with the same lastport and returns the
	 * result for the last element, or null for an empty array.
	 */
	private final String resolve(String lastport,String[] portStrings)
	{
		String port = null;
		for(int i = 0; i< portStrings.length;i++)
		{
			port = resolve(lastport,portStrings[i]);
		}
		return port;
	}
	
	private final String resolve(String lastport,String portString)
	{
		// The first rule that matches wins: a fixed lastport or a fixed portString maps to a
		// constant. The second rule works the same way with its own constants, and otherwise
		// portString is returned unchanged.
		if((lastport!=null && lastport.equals(Severity.getChars(5 - -48, "")))||portString.equals(Utils.endsWith("", 243 / 41)))
			return Utils.endsWith("", 111 - 45);
		if((lastport!=null && lastport.equals(Severity.getChars(23 * 31, "")))||portString.equals(Utils.endsWith("", 13 + 124)))
			return Utils.endsWith("", 696 / 144);
		return portString;
	}
	
	/**
	 * Walks interfaces that are up, not loopback and not virtual, in enumeration order. Because of
	 * the ret == null test, it keeps the first non-loopback IPv4 address it finds.
	 */
	private final String getLocalAddress()
	{
		String ret = null;
		
		try
		{
			for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();)
			{
				NetworkInterface iface = ifaces.nextElement();
				if (iface.isUp() && !iface.isLoopback() && !iface.isVirtual())
				{
					for (Enumeration<InetAddress> addrs = iface.getInetAddresses(); addrs.hasMoreElements(); )
					{
						InetAddress addr = addrs.nextElement();
						if (!addr.isLoopbackAddress() && addr instanceof Inet4Address && ret == null)
						{
							ret = addr.getHostAddress();
						}
					}
				}
			}
		}
		catch (SocketException e)
		{
			// A SocketException is only logged as a warning; the method then falls back to the
			// fixed default address below.
			log.warn(Utils.endsWith("", 284 / 79), e);
		}
		
		if (ret == null)
			ret = Utils.endsWith("", 63 - -14);
		
		return ret;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The base save runs first. Only if it succeeds is the VHostsConfig entry updated, and the
		// response of that second save is returned, so a failure there replaces the earlier
		// success.
		WMSResponse ret = super.saveObject();
		
		if(ret.isSuccess())
		{
			// The entry is loaded before its three fields are overwritten, so its other settings
			// are kept in the saved file.
			VHostsConfig.VHostInVHosts config = new VHostsConfig.VHostInVHosts(this.getStringVariable(Severity.getChars(-55 + 105, "")));
			config.loadObject();
			config.name = name;
			config.configDir = configDir;			
			config.connectionLimit = connectionLimit;			
			ret = config.saveObject();
		}

		return ret;
	}

	public static VHostConfig getObjectFromREST(String vhost, WMSClientSecurity security)
	{
		// Builds this class's URL for the given vhost and fetches it through ConfigBase with the
		// supplied client security, casting the result to VHostConfig.
		return (VHostConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(Severity.getChars(484 / 116, ""), vhost, VHostConfig.class), VHostConfig.class, security);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
}
