/*
 * Player that writes no packets: both output play calls report 0, and most control calls do
 * nothing. It only keeps the parent stream and stream map given to init, a buffer time, and a lock
 * that a caller may replace.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Live player that sends nothing; repeater players extend it and send what they fetch.
 */
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Shared through getLock and setLock; this class never locks on it itself.
	 */
	protected Object lock = new Object();
	protected int bufferTime = 0;

	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.parent = stream;
		this.streams = streamMap;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns 0 whatever the arguments, and leaves the packet counts passed in unchanged.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts)
	{
		return 0;
	}

	public int play(OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts)
	{
		return 0;
	}

	/**
	 * Reports success only when init has set a parent and that parent is open; the stream argument
	 * is ignored.
	 */
	public boolean play(IMediaStream stream)
	{
		return parent != null && parent.isOpen();
	}

	public boolean play()
	{
		return parent != null && parent.isOpen();
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean resetLastSeq)
	{
	}

	public void pause(int position, long timecode)
	{
	}

	public void pauseRaw(int position, long timecode)
	{
	}

	public void seek(int offset)
	{
	}

	/**
	 * Stored for subclasses; nothing here reads it.
	 */
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void shutdown()
	{
	}

	public void stopName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void setName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * An empty player has no length and no size, so both report 0.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
