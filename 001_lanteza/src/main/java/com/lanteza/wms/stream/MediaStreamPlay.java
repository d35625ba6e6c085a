/*
 * Holds the state every player shares, the parent stream, stream map, context string, buffer time
 * and live repeater names, and gives empty or zero defaults for switchPlay, length, size and
 * updateLoggingValues. Subclasses supply play, pause, seek and the rest of IMediaStreamPlay.
 */
package com.lanteza.wms.stream;

/**
 * Base of the players a stream type names as its play class: keeps the stream it plays for.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected String contextStr = "";
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public MediaStreamPlay()
	{
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// contextStr is copied once, at init; with a null parent it stays the empty string.
		if (parent != null)
			this.contextStr = parent.getContextStr();
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// called by the stream itself (MediaStream.initLiveStreamRepeating): only remember the names
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void switchPlay()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}
}
