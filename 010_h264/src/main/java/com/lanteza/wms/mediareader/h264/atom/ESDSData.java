/*
 * A plain holder with public fields; getSpecData returns the specData array itself, which is null
 * until it is set.
 */
package com.lanteza.wms.mediareader.h264.atom;

// the esds box of an audio sample description (ISO/IEC 14496-1 ES descriptor): decoder config and its specific info
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
