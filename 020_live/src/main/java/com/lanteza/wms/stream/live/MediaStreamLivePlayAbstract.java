/*
 * Play stream whose playback, naming and lifecycle calls are all handed to one ILivePlayer held in
 * a field. The field has to be set before init. The base MediaStreamPlay takes part only in init
 * and setBufferTime.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Player of a live stream: hands each call to its live player (set by the subclass before init).
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Stays null unless a subclass assigns it; every method except init needs it to be non-null.
	 */
	protected ILivePlayer player = null;

	public MediaStreamLivePlayAbstract()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		// The player receives the same parent and stream map as the base class, after the base
		// class has taken them.
		if (player != null)
			player.init(parent, streams);
	}

	/**
	 * Both play overloads that write to an output stream return the player's int result unchanged.
	 */
	public int play(IMediaStream sourceStream, OutputStream outputStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts)
	{
		return player.play(sourceStream, outputStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
	}

	public int play(OutputStream outputStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts)
	{
		return player.play(outputStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
	}

	public boolean play(IMediaStream sourceStream)
	{
		return player.play(sourceStream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void pause(int mode, long timecode)
	{
		player.pause(mode, timecode);
	}

	public void pauseRaw(int mode, long timecode)
	{
		player.pauseRaw(mode, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void reset(boolean resetLastSeq)
	{
		player.reset(resetLastSeq);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	/**
	 * Buffer time is the one setting kept both in the base class and in the player.
	 */
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void setName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(streamName, parentName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(streamName, parentName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(streamName, parentName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	/**
	 * close and shutdown go to the player only; the base class versions are not called.
	 */
	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	/**
	 * length and size report the player's figures, not the base class's.
	 */
	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}
}
