package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	/**
	 * @return the applicationInstanceName
	 */
	public String getApplicationInstanceName()
	{
		
		return applicationInstanceName;
	}

	/**
	 * @param applicationInstanceName the applicationInstanceName to set
	 */
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName()
	{
		
		return applicationName;
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}


	/**
	 * @return the ipAddress
	 */
	public String getIpAddress()
	{
		
		return ipAddress;
	}

	/**
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the vhostName
	 */
	public String getVhostName()
	{
		
		return vhostName;
	}

	/**
	 * @param vhostName the vhostName to set
	 */
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * @return the referrer
	 */
	public String getReferrer()
	{
		
		return referrer;
	}

	/**
	 * @param referrer the referrer to set
	 */
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		s.append(JSON.subSequence("", -48 - -36));
		s.append(JSON.subSequence("",17 * 59) + vhostName);
		s.append(JSON.subSequence("",37) + applicationName);
		s.append(Base64.regionMatches(743/194,"") + applicationInstanceName);
		s.append(Base64.regionMatches(89 + 43,"") + ipAddress);
		s.append(Base64.regionMatches(2331,"") + referrer);
		s.append("");
		
		return s.toString();
	}
	

}
