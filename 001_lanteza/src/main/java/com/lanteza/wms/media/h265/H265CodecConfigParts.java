/*
 * Collects the NAL units of an H.265 configuration and renders them as comma-separated base64
 * lists for the sprop parameters. The first VPS and the first SPS are also kept on their own. psps
 * keeps every SPS in arrival order, and the inherited ppss keeps every PPS.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.h264.H264CodecConfigParts;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/*
 * the parameter sets of an hvcC: first VPS, first SPS, all SPSs and PPSs
 */
public class H265CodecConfigParts extends H264CodecConfigParts
{
	public byte[] vps = null;
	public List<byte[]> psps = new ArrayList<byte[]>();

	public void addVPS(byte[] nal)
	{
		if (vps == null)
			vps = nal;
	}

	public void addSPS(byte[] nal)
	{
		if (sps == null)
			sps = nal;
		psps.add(nal);
	}

	public void addPPS(byte[] nal)
	{
		ppss.add(nal);
	}

	// RFC 7798 sprop-vps, sprop-sps, sprop-pps: base64, comma separated
	public String getSpropVPS()
	{
		List<byte[]> list = new ArrayList<byte[]>();
		if (vps != null)
			list.add(vps);
		return toSprop(list);
	}

	public String getSpropSPS()
	{
		return toSprop(psps);
	}

	public String getSpropPPS()
	{
		return toSprop(ppss);
	}

	/**
	 * An empty list gives an empty string, so getSpropVPS returns an empty string before any VPS
	 * arrives.
	 */
	private static String toSprop(List<byte[]> nals)
	{
		StringBuffer sb = new StringBuffer();
		for (byte[] nal : nals)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(Base64.getEncoder().encodeToString(nal));
		}
		return sb.toString();
	}
}
