/*
 * Abstract base for the settings that each part of a destination shares. Fields are protected so
 * subclasses set them directly, and init attaches the owning destination. A new part starts
 * disabled, with the default implementation, GPU id -1, bitrate 0 and no bitrate string. Only the
 * logStop accessors are synchronized; the other fields use no locking.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder destination share: the destination they
 * belong to, the codec (or TRANSCODING_PASSTHROUGH / TRANSCODING_DISABLE), the implementation,
 * the GPU, and the bitrate (bitrateStr keeps a bitrate the template gave as a placeholder).
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_DISABLE;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int gpuId = -1;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	/**
	 * isPassThrough and isDisable test the same codec field against different constants; any other
	 * codec value makes both false.
	 */
	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	// true from the second call on: the codec info is logged once and "stop" logged at the end
	public synchronized boolean getAndSetLogStop()
	{
		// Reads and sets under the object's monitor, so when several threads call at once exactly
		// one of them gets false.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
