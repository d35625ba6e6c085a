/*
 * Plain mutable state with getters and setters, read and changed by both the player and the reader
 * writing packets. The reader brackets its loop with enterReader and leaveReader. setInterruptPlay
 * stops only a loop that is running, through the volatile breakLoop that isBreakLoop reads. reset
 * clears the state of the stream being read and calls resetSampleDesc, resetPacketCounts and
 * writeControl.reset. The compareAndSet methods skip a codec config equal to the last one, and
 * calcTCAdj maps timecodes for fast play.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where a file player is in its playlist: timecodes sent, seek state, the codec configs
 * already sent; shared between the player and the media reader writing packets.
 */
public class PlaylistCursor
{
	/**
	 * This is -1 at first and after resetSampleDesc, as is videoSampleDesc.
	 */
	private long audioSampleDesc = -1;
	private long endTC = 0;
	private long forceVideoTC = 0;
	private long lastAudioTC = 0;
	private long lastBroadcastTC = 0;
	private int lastSendBufferTime = 0;
	private long lastTC = 0;
	private long lastTCAdj = 0;
	private long lastVideoFastTC = 0;
	private long lastVideoTC = 0;
	/**
	 * reset keeps node; only setNode changes it.
	 */
	private PlaylistNode node = null;
	private long realStartTime = 0;
	private long realStartTC = 0;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	// the targets the player sets first where its seek target setting names one; it handles only 1, 3 and 4
	private int seekTarget = 1;
	private int seekType = 0;
	/**
	 * Kept in insertion order. getSeekTypes hands out this list itself, so callers change it in
	 * place.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	/**
	 * Starts at 3 while seekTarget starts at 1, and reset touches neither.
	 */
	private int seekVideoTarget = 3;
	private int sendSeqCount = 0;
	private long startTC = 0;
	private long startTCOffset = 0;
	private long videoSampleDesc = -1;
	/**
	 * Both objects are created once. reset calls writeControl.reset, while writeResults is never
	 * replaced or reset here.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private long audioPacketCount = 0;
	private long dataPacketCount = 0;
	private long videoPacketCount = 0;
	/**
	 * Volatile, so a value set by setInterruptPlay on one thread is seen by a loop running on
	 * another.
	 */
	private volatile boolean breakLoop = false;
	/**
	 * True only between enterReader and leaveReader.
	 */
	private boolean inReader = false;
	private boolean delayedFillBuffer = false;
	private boolean fillBuffer = false;
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean sendAbsAudioTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean sendAbsVideoTC = false;
	private boolean startPlaying = false;
	/**
	 * Starts true and returns to true on every reset, while startPlaying, fillBuffer and
	 * delayedFillBuffer return to false.
	 */
	private boolean waitForKeyFrame = true;
	private FastPlaySettings fastPlaySettings = null;
	private byte[] lastAudioCodecConfig = null;
	private boolean lastAudioWasZero = false;
	private byte[] lastVideoCodecConfig = null;
	private boolean seeking = false;
	private boolean videoCanDFrame = false;
	private boolean videoCanPFrame = false;

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	// timecode sent for a packet at tc: in fast play it runs from the start point at the play rate
	public long calcTCAdj(long tc)
	{
		long adj = tc;
		// Without fast-play settings, tc comes back unchanged. Otherwise its distance from start
		// is negated for a negative direction and divided by the multiplier, which is taken as 1
		// unless it is positive. For example, start 10000, tc 14000 and multiplier 2 give 12000
		// forward and 8000 backward. The cast truncates toward zero, so a distance of -5 at
		// multiplier 2 moves by -2.
		if (fastPlaySettings != null)
		{
			long start = fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
			double multiplier = fastPlaySettings.getMultiplier() > 0 ? fastPlaySettings.getMultiplier() : 1.0;
			adj = start + (long)(((tc - start) * (fastPlaySettings.getDirection() < 0 ? -1 : 1)) / multiplier);
		}
		// Stored in both cases, so getLastTCAdj always reports the last result.
		lastTCAdj = adj;
		return adj;
	}

	// true when the config is the one sent last (nothing to send), else keeps it and returns false
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// A null config never matches and is stored as the last one. Equal bytes in another array
		// do match, since Arrays.equals compares contents.
		if (codecConfig != null && lastAudioCodecConfig != null && Arrays.equals(codecConfig, lastAudioCodecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio method, checked against the last video config.
		if (codecConfig != null && lastVideoCodecConfig != null && Arrays.equals(codecConfig, lastVideoCodecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void enterReader()
	{
		// Entry and exit both clear breakLoop, so an interrupt affects only the pass during which
		// it was set.
		inReader = true;
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	// breaks the loop of the reader that is writing packets now
	public void setInterruptPlay()
	{
		// With no reader inside its loop, the interrupt is dropped rather than kept for the next
		// pass.
		if (inReader)
			breakLoop = true;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void resetSampleDesc()
	{
		// Back to -1 and null, so the next config of each track compares as new.
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	// state of the stream being read; the playlist position (start timecodes, seek) stays
	public void reset()
	{
		// Besides the playlist position, lastTC, lastTCAdj, sendSeqCount, the sendAbs flags,
		// firstStream, playlistReset and the fast-play settings also stay.
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		lastAudioWasZero = false;
		forceVideoTC = -1;
		endTC = 0;
		startPlaying = false;
		waitForKeyFrame = true;
		fillBuffer = false;
		delayedFillBuffer = false;
		videoCanDFrame = false;
		videoCanPFrame = false;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		resetSampleDesc();
		resetPacketCounts();
		writeControl.reset();
	}
	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public long getLastTCAdj()
	{
		return lastTCAdj;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public void incAudioPacketCount()
	{
		this.audioPacketCount++;
	}

	public void incDataPacketCount()
	{
		this.dataPacketCount++;
	}

	public void incLastVideoFastTC(long value)
	{
		// Adds to the current value, whereas setLastVideoFastTC replaces it and reset sets it to
		// 0.
		this.lastVideoFastTC += value;
	}

	public void incSendSeqCount()
	{
		// reset and resetPacketCounts leave sendSeqCount alone; only setSendSeqCount sets it back.
		this.sendSeqCount++;
	}

	public void incVideoPacketCount()
	{
		this.videoPacketCount++;
	}

	/**
	 * Read by the loop between enterReader and leaveReader; it is true only after setInterruptPlay
	 * during that pass.
	 */
	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	/**
	 * Null makes calcTCAdj return tc unchanged again, and reset keeps whatever is set.
	 */
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	/**
	 * Sets the value outright with no comparison, unlike compareAndSetAudioCodecConfig.
	 */
	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}
}
