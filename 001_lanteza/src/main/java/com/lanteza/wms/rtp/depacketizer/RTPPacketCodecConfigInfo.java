/*
 * Plain holder with public fields, all null until filled; each list entry is one parameter set.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// parameter sets (H.264 SPS/PPS, H.265 VPS/SPS/PPS) found in a stream
public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
