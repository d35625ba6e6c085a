/*
 * Holds one encrypted stream's AES key in two forms, as hex text and as bytes, with the key URL,
 * the repeater form of the key and an internal flag. The constructor sets the first three; the
 * others start as null or false until their setters run. The getters return the stored arrays
 * themselves, not copies.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

// the AES key of an encrypted HDS stream: the key (hex and bytes), the URL the player gets it from,
// and the key as sent to repeater edges
public class SanJoseEncInfo
{
	/**
	 * encKey and encKeyBytes are set separately, and nothing in this class keeps the two in
	 * agreement.
	 */
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	/**
	 * Stays null unless setEncRepeaterBytes is called, because the constructor never sets it.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	// true when the server made the key itself (not read from a key file)
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
