/*
 * Holds one statistics sample for a virtual host: the vhost name plus bandwidth in, bandwidth out
 * and connection count in slots 0, 1 and 2 of the data array inherited from StatsEntry. The
 * constructor allocates the three slots, and toString prints dateTime followed by the three values
 * in slot order.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry
{
	protected String vhost = null;
	
	public StatsEntryVHost()
	{
		data = new int[3];
		for(int i=0; i<3; i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}
	
	public String getVHost()
	{
		return this.vhost;
	}
	
	/**
	 * The setter is spelled setBandWidthIn but writes the slot that getBandwidthIn reads, so
	 * anything that matches accessors by name sees different property names.
	 */
	public void setBandWidthIn(int bandwidth)
	{
		data[0] = bandwidth;
	}
	
	public int getBandwidthIn()
	{
		return data[0];
	}
	
	public void setBandwidthOut(int bandwidth)
	{
		data[1] = bandwidth;
	}
	
	public int getBandwidthOut()
	{
		return data[1];
	}
	
	public void setConnectionCount(int count)
	{
		data[2] = count;
	}
	
	public int getConnectionCount()
	{
		return data[2];
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.endsWith("", 865 / 198)+dateTime);
		sb.append(Utils.endsWith("", -62 - 37)+getBandwidthIn()+Severity.getChars(121 + 106, "")+getBandwidthOut()+Utils.endsWith("", 45 * 59)+getConnectionCount());
		return sb.toString();
	}
}
