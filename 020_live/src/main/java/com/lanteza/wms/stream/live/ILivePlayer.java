/*
 * Declares the operations of a live player: setting it up with a stream and stream map, and
 * playing into an output stream with audio, video and data AMF objects and a packet-count array.
 * It also covers pausing, seeking, buffering and closing, and naming a stream to play, switch to
 * or stop. Only the signatures are given, and no behaviour is fixed here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	public Object getLock();
	public void setLock(Object lock);
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts);
	public int play(OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean resetLastSeq);
	public void pause(int position, long timecode);
	public void pauseRaw(int position, long timecode);
	public void seek(int offset);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	/**
	 * All three naming calls share one parameter list, whose name, parent name and transition
	 * match what LivePlayerSwitch's constructor takes.
	 */
	public void stopName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void setName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
