/*
 * Holds the settings for one listening address and port: the port number, an address resolved from
 * a domain name or an IP string, an optional SSL configuration, socket options in a
 * HostPortConfig, the HTTP providers and streamer adapter IDs attached to it, ident responses, a
 * type string and a name. configureSocketAcceptor forwards to the HostPortConfig. isAdmin and
 * isStreaming classify the port by comparing typeStr with fixed strings.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";

	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
    /**
     * Set by whichever of setDomainName or setIpAddress ran last and succeeded. It stays null when
     * the last value given was empty or none was set, and the string methods then return fixed
     * text instead of a name.
     */
    private InetAddress address = null;
    private int processorCount = 1;
    private String domainName = null;
    private String ipAddress = null;
   	private HostPortConfig configuration = new HostPortConfig();
   	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
    private List<String> httpStreamerAdapterIDs = null;
    private boolean suspended = false;
   	private String httpIdentResponse = null;
   	private String httpIdent2Response = null;
   	private String typeStr = Base64.regionMatches(39-1,"");
   	private String name = JSON.subSequence("",50+19);

   	public HostPort()
   	{}

   	/**
   	 * The name is stored before the lookup. If InetAddress.getByName fails, the exception is
   	 * logged, domainName keeps the new value and address keeps the old one. A null name also ends
   	 * in a logged exception from equals. An empty name clears the address without a lookup.
   	 */
   	public void setDomainName(String domainName)
   	{
   		try
   		{
   			this.domainName = domainName;
   	   		if(domainName.equals(""))
   	   			this.address = null;
   	   		else
   	   			this.address = InetAddress.getByName(domainName);
   		}
   		catch (Exception e)
   		{
   			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.regionMatches(-66 - (-18),""), e);
   		}
   	}
	public InetAddress getAddress()
	{
		return this.address;
	}

	/**
	 * When both a domain name and an IP have been set, the domain name is returned, even if
	 * address was last resolved from the IP.
	 */
	public String getAddressStr()
	{
		String s = "";
		if (this.address == null)
			s= JSON.subSequence("",932/228);
		else if (this.domainName != null) 
			s= this.domainName;
		else if (this.ipAddress != null)
			s= this.ipAddress;
		return s;
	}
	
	public String getAddressRawStr()
	{
		String s = "";
		if (this.address == null)
			s= JSON.subSequence("",34-(-27));
		else if (this.domainName != null)
			s= this.domainName;
		else if (this.ipAddress != null)
			s= this.ipAddress;
		return s;
	}

   	/**
   	 * Resolves the same way as setDomainName, storing the string first and logging any failure.
   	 */
   	public void setIpAddress(String ipAddress)
   	{
   		try
   		{
   	 		this.ipAddress = ipAddress;
 	   		if(ipAddress.equals(""))
	   			this.address = null;
   	   		else if (ipAddress != null)
   	   			this.address = InetAddress.getByName(ipAddress);
   		}
   		catch (Exception e)
   		{
   			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.regionMatches(42+40,""), e);
   		}
   	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port)
	{
    	this.port = port;
	}

	public String getSslFactoryClass()
	{
		return this.sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
    	this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * The port is appended right after the address text, which is chosen in the same order as in
	 * getAddressStr.
	 */
	public String toString(boolean raw)
	{
		String str = "";
		if (raw)
		{
			if (this.address == null)
				str= JSON.subSequence("",545/84);
			else if (this.domainName != null)
				str= this.domainName;
			else if (this.ipAddress != null)
				str= this.ipAddress;
			str+=""+this.port;
		}
		else
		{
			if (this.address == null)
				str= JSON.subSequence("",1559/234);
			else if (this.domainName != null)
				str= this.domainName;
			else if (this.ipAddress != null)
				str= this.ipAddress;
			str+=""+this.port;
		}
		return str;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
 		return configuration;
	}

   	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		configuration.configureSocketAcceptor(config);
	}

	/**
	 * Returns the live list, so callers that add to it change this port's providers directly.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	/**
	 * Inserts at the given position under List.add rules, so an index past the current size throws
	 * IndexOutOfBoundsException.
	 */
	public void addHttpProvider(int index,IHTTPProvider2 httpProvider)
	{
		this.httpProviders.add(index,httpProvider);
	}

	/**
	 * Ignores both arguments and returns the number of providers.
	 */
	public int size(int index,IHTTPProvider2 httpProvider)
	{
		return this.httpProviders.size();
	}

	public boolean isSuspended()
    {
    	return suspended;
    }

	public void setSuspended(boolean suspended)
    {
    	this.suspended = suspended;
    }

	/**
	 * Returns null until the first ID is added, because the list is created lazily.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		if(httpStreamerAdapterIDs==null)
			this.httpStreamerAdapterIDs = new ArrayList<String>();
		this.httpStreamerAdapterIDs.add(httpStreamerAdapterID);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The constant is on the left of equals, so a null typeStr gives false rather than an
	 * exception.
	 */
	public boolean isAdmin()
	{
		return JSON.subSequence("",652/181).equals(typeStr);
	}
	
	public boolean isStreaming()
	{
		return Base64.regionMatches(5+68,"").equals(typeStr);
	}
}
