/*
 * Plain bean of settings with no logic, all starting null or false; with no username
 * WMSClientResource sends no credentials. Both flags may be on: Basic then goes with the first
 * request, and Digest only answers a 401 challenge. A null password is sent as empty.
 */
package com.lanteza.wms.rest;

/**
 * Where a REST client call goes (the server URL put in front of relative URIs) and the credentials it
 * sends: Basic (RFC 7617) and/or Digest (RFC 7616). See WMSClientResource.
 */
public class WMSClientSecurity
{
	private String serverURL = null;
	private String username = null;
	private String password = null;
	private boolean basicAuth = false;
	private boolean digest = false;

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}

	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}
}
