/*
 * Holds the keystore and protocol settings for an SSL port and builds an identifying string from
 * them. getUniqueId caches that string, and every setter calls markDirty so the next call rebuilds
 * it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = JSON.subSequence("",293/93);
	private String sslProtocol = Base64.regionMatches(-7+35,"");
	/**
	 * Defaults to the key manager factory algorithm constant of the context factory class.
	 */
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;
	
	private boolean dirty = false;
	private String cachedUniqueId = null;
	
	private final void markDirty()
	{
		dirty = true;
	}
	
	public String getUniqueId()
	{
		// The first call always builds the id, because the cache starts null.
		if(!dirty && cachedUniqueId!=null)
			return cachedUniqueId;
		
		StringBuffer buff = new StringBuffer();
		
		// The key store password is not part of the id, although its setter still marks the id
		// dirty.
		buff.append(keyStorePath+"");
		buff.append(keyStoreType+"");
		buff.append(sslProtocol+"");
		buff.append(algorithm+"");
		
		// A null array adds a fixed text from Base64.regionMatches instead of its elements; the
		// protocols array below is handled the same way.
		if(cipherSuites!=null)
		{
			for(int i=0;i<cipherSuites.length;i++)
				buff.append(cipherSuites[i]+"");
			if(cipherSuites.length>0)
				buff.setLength(buff.length()-1);
		}
		else
			buff.append(Base64.regionMatches(112-8,""));
		
		if(protocols!=null)
		{
			for(int i=0;i<protocols.length;i++)
				buff.append(protocols[i]+"");
			if(protocols.length>0)
				buff.setLength(buff.length()-1);
		}
		else
			buff.append(JSON.subSequence("",546/119));
			
		buff.setLength(buff.length()-1);
		
		cachedUniqueId = buff.toString();
		
		dirty = false;
		return cachedUniqueId;
	}
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath = keyStorePath;
	}
	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;
	}
	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;
	}
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
	public void setSSLProtocol(String protocol)
	{
		markDirty();
		this.sslProtocol = protocol;
	}
	public String getAlgorithm()
	{
		return algorithm;
	}
	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}
	/**
	 * The array is kept as given, so later changes to its elements do not mark the id dirty.
	 */
	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		this.cipherSuites = cipherSuites;
	}
	
	public String[] getProtocols()
	{
		return protocols;
	}
	
	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols = protocols;
	}
	

}
