/*
 * Hands each output-stream play call to the owned RTPPlayer unless paused, and answers every
 * repositioning and lifecycle call by resetting that player, so that the next play chooses its
 * start again.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Player of the streams RTSP clients play: its RTP player sends the packets through the
 * RTP packetizers; the RTP stream positions it (seek, RTP-Info) and drives play().
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer rtpPlayer = new RTPPlayer(this);
	/**
	 * Set by pause and cleared by startPlay; while it is true, the output-stream play sends
	 * nothing and returns 0.
	 */
	private boolean paused = false;

	public MediaStreamRTPPlay()
	{
		super();
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpPlayer.setTargetAudioSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpPlayer.setTargetVideoSeq(seq);
	}

	public boolean play()
	{
		// Only reports whether the parent stream exists and is open; the sending happens in the
		// output-stream overload.
		return parent != null && parent.isOpen();
	}

	public int play(OutputStream outputStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts)
	{
		if (paused)
			return 0;
		return rtpPlayer.play(outputStream);
	}

	public void pause(int mode, long timecode)
	{
		// Mode 1 pauses and any other mode resumes; the timecode plays no part.
		paused = (mode == 1);
	}

	public void pauseRaw(int mode, long timecode)
	{
		pause(mode, timecode);
	}

	// RTSP positions the media reader itself (PLAY with a range)
	public void seek(int timecode)
	{
		rtpPlayer.reset();
	}

	public void reset(boolean resetLastSeq)
	{
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
		rtpPlayer.reset();
	}

	public void setName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		// A new name clears the player's position, so live playback chooses a new start sequence
		// and on demand reading starts over.
		rtpPlayer.reset();
	}

	public void switchName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		rtpPlayer.reset();
	}

	public void stopName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
		paused = false;
	}

	public void close()
	{
		rtpPlayer.reset();
	}

	public void shutdown()
	{
		rtpPlayer.reset();
	}
}
