/*
 * Base class for one CENC DRM system's settings. Subclasses build MPEG-DASH strings, protection
 * bytes, key ids, keys and serialized forms. This class holds the system id, URL and pssh, and
 * turns the id into bytes. An entry counts as complete once a non-empty system id is set.
 */
package com.lanteza.wms.drm.cenc;

/**
 * One DRM system of a CENC protected stream: its system id (a GUID), licence URL and pssh box data.
 * Serialized forms start with a type byte (1 PlayReady, 2 VCAS) that getDrmInfoType reads.
 */
public abstract class CencDRMInfo
{
	protected String systemId = null;
	protected String url = null;
	protected byte[] pssh = null;

	public abstract String getMPEGDashCPString(String tagPrefix, boolean useKID);

	public abstract byte[] getProtectionBytes(boolean useKID);

	public abstract String getNameSpaceString();

	public abstract void updateKeyInfo(byte[] kidBytes, byte[] keyBytes);

	public abstract String generateRandomKID();

	public abstract byte[] generateKey(byte[] kidBytes);

	public abstract byte[] serialize();

	public abstract int serialize(byte[] data, int offset);

	public static int getDrmInfoType(byte[] data)
	{
		// Returns -1 for null or empty data. Otherwise it returns the first byte as a signed
		// value, so a byte above 127 comes back negative.
		return (data == null || data.length == 0) ? -1 : data[0];
	}

	public boolean isComplete()
	{
		return systemId != null && systemId.length() > 0;
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id GUID as its 16 bytes, or null if it isn't 32 hex digits (dashes aside).
	 */
	public byte[] getSystemIdBytes()
	{
		if (systemId == null)
			return null;
		// Dashes are removed before trimming, so outer spaces are dropped, but any inner space
		// makes the length check or the digit parse fail.
		String hex = systemId.replace("-", "").trim();
		if (hex.length() != 32)
			return null;
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			// Example: the digits "9a" give hi 9 and lo 10, so the byte is 0x9A. Any non-hex
			// character makes Character.digit return -1, and the whole result is then null.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			bytes[i] = (byte)((hi << 4) | lo);
		}
		return bytes;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getPssh()
	{
		return pssh;
	}

	public void setPssh(byte[] pssh)
	{
		this.pssh = pssh;
	}
}
