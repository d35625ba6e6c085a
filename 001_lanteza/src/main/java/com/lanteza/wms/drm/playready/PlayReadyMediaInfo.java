/*
 * Holds a protection header's system id bytes and extra data, and formats the id as a dashed GUID
 * string.
 */
package com.lanteza.wms.drm.playready;

/**
 * The PlayReady protection header of an MP4 file: system id and its data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (8-4-4-4-12 hex digits), or null.
	 */
	public String getSystemIdAsString()
	{
		// Only an id of exactly 16 bytes is formatted; any other length returns null.
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			// Dashes go before bytes 4, 6, 8 and 10, which gives the 8-4-4-4-12 layout. Bytes are
			// written in array order as lowercase hex.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(Character.forDigit((systemId[i] >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(systemId[i] & 0x0f, 16));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
