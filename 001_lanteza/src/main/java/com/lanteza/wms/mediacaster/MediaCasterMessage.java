/*
 * Carries a received message's bytes; the array is stored and returned as given, with no copy.
 */
package com.lanteza.wms.mediacaster;

// bytes a media caster connection received, as one decoded message
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
