/*
 * Holds one statistics sample for an application: its vhost, its application name and ten int
 * values in the data array inherited from StatsEntry. Slots 0 and 1 hold bandwidth in and out.
 * Slots 2 to 9 hold connection counts for RTMP, RTSP, SanJose, Cupertino, Smooth, WebRTC, WebM and
 * MPEG-DASH, in that order. Each setter and getter pair addresses one fixed slot, so any code that
 * stores or reads data positionally depends on this order. The annotation turns off Jackson's
 * automatic detection of fields and accessors.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry
{
	protected String vhost = null;
	protected String applicationName = null;
	
	/**
	 * Allocates all ten slots. The loop only restates the zeros Java already provides.
	 */
	public StatsEntryApplication()
	{
		data = new int[10];
		for(int i=0; i<10; i++)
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

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getApplicationName()
	{
		return this.applicationName;
	}
	
	/**
	 * Slot 2 is the first of the eight protocol connection counters, which run through slot 9.
	 */
	public void setRTMPConnectionCount(int cnt)
	{
		data[2] = cnt;
	}

	public int getRTMPConnectionCount()
	{
		return data[2];
	}

	public void setRTSPConnectionCount(int cnt)
	{
		data[3] = cnt;
	}

	public int getRTSPConnectionCount()
	{
		return data[3];
	}

	public void setSanJoseConnectionCount(int cnt)
	{
		data[4] = cnt;
	}

	public int getSanJoseConnectionCount()
	{
		return data[4];
	}

	public void setCupertinoConnectionCount(int cnt)
	{
		data[5] = cnt;
	}

	public int getCupertinoConnectionCount()
	{
		return data[5];
	}

	public void setSmoothConnectionCount(int cnt)
	{
		data[6] = cnt;
	}

	public int getSmoothConnectionCount()
	{
		return data[6];
	}

	public void setWebRTCConnectionCount(int cnt)
	{
		data[7] = cnt;
	}

	public int getWebRTCConnectionCount()
	{
		return data[7];
	}

	public void setWebMConnectionCount(int cnt)
	{
		data[8] = cnt;
	}

	public int getWebMConnectionCount()
	{
		return data[8];
	}

	public void setMPEGDashConnectionCount(int cnt)
	{
		data[9] = cnt;
	}

	/**
	 * Reads slot 9, which setMPEGDashConnectionCount writes. The getter's name has an extra C, so
	 * callers must use this exact spelling.
	 */
	public int getMPEGDashCConnectionCount()
	{
		return data[9];
	}

	public void setBandwidthIn(int bandwidth)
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
	
	/**
	 * Starts with the inherited dateTime, then appends bandwidth in and out and each protocol
	 * count in slot order, each after its own label.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.endsWith("", -11 - -39)+dateTime);
		sb.append(Severity.getChars(38 - -19, "")+getBandwidthIn()+Severity.getChars(47 - -44, "")+getBandwidthOut());
		sb.append(Severity.getChars(576 / 95, "")+getRTMPConnectionCount()+Severity.getChars(57 - 7, "")+getRTSPConnectionCount());
		sb.append(Severity.getChars(96 + 116, "")+getSanJoseConnectionCount()+Severity.getChars(-62 - 13, "")+getCupertinoConnectionCount());
		sb.append(Utils.endsWith("", 534 / 89)+getSmoothConnectionCount()+Utils.endsWith("", 29 * 3)+getWebRTCConnectionCount());
		sb.append(Utils.endsWith("", -60 - 22)+getWebMConnectionCount()+Severity.getChars(45 + 49, "")+getMPEGDashCConnectionCount());
		return sb.toString();
	}
}
