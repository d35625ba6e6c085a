/*
 * Player attached to one stream: init ties it to its parent stream and the stream map, setName,
 * switchName and stopName name what to play with start, length and transition, and play drives
 * output. Pause, seek, reset and buffer time change playback while it runs; close and shutdown end
 * it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public boolean play();
	/**
	 * Writes to the given output stream using separate AMFObj values for audio, video and data;
	 * packetCounts is an array so the player can report counts back to the caller.
	 */
	public int play(OutputStream outputStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts);
	public void pause(int mode, long timecode);
	/**
	 * Takes the same mode and timecode as pause, matching the onPauseRaw event of the stream
	 * listeners.
	 */
	public void pauseRaw(int mode, long timecode);
	public void seek(int timecode);
	public void reset(boolean resetLastSeq);
	public void resetNoLookup();
	public void setBufferTime(int bufferTime);
	public void setName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void close();
	public void shutdown();
	public double length();
	public long size();
	public void updateLoggingValues();
}
