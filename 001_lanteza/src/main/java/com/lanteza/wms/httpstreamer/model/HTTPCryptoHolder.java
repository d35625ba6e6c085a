/*
 * Plain holder filled through its constructor; the IV is the ivLength bytes of iv starting at
 * ivOffset, so iv need not hold the IV alone.
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * Where the IV of one encrypted sample is kept, and where the sample's media data begins.
 */
public class HTTPCryptoHolder
{
	public long sample = -1;
	public int mediaBos = 0;
	public byte[] iv = null;
	public int ivOffset = 0;
	public int ivLength = 0;

	public HTTPCryptoHolder(long sample, int mediaBos, byte[] iv, int ivOffset, int ivLength)
	{
		this.sample = sample;
		this.mediaBos = mediaBos;
		this.iv = iv;
		this.ivOffset = ivOffset;
		this.ivLength = ivLength;
	}
}
