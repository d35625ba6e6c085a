/*
 * Plain holder that a packetizer fills and description building reads. The numbers start at 0 and
 * the SDP string at null, so an unset field reads as zero or null rather than failing.
 */
package com.lanteza.wms.rtp.model;

// what a packetizer contributes to an SDP media description: payload type, rtpmap/fmtp lines, clock rate, channels
public class RTPDescribeInfo
{
	private int sdpTypeId = 0;
	private String sdpStr = null;
	private int timescale = 0;
	private int channels = 0;

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
