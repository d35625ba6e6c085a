/*
 * Record of a chunk index plus three groups of fields with v, a and d prefixes, each holding a DVR
 * start, packet and UTC time. The value -1 marks a field that has not been set.
 */
package com.lanteza.wms.dvr;

public class DvrChunkStorageInfo
{
	public long index = -1L;
	public long vDvrStartTime = -1L;
	public long vPacketTime = -1L;
	public long vUtcTime = -1L;
	public long aDvrStartTime = -1L;
	public long aPacketTime = -1L;
	public long aUtcTime = -1L;
	public long dDvrStartTime = -1L;
	public long dPacketTime = -1L;
	public long dUtcTime = -1L;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}
}
