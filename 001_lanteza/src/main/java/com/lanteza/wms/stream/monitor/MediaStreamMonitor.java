/*
 * Tracks the health of one media stream by sampling its play packet queue on each monitor() call
 * and reducing what it finds to a single state code. monitor() scans only packets newer than the
 * last sequence number it saw. It records per-kind (audio, video, data) timecode jumps and
 * audio/video drift, then checks startup and idle timeouts before tolerance faults. Tracking
 * fields, counters, thresholds and the state share one lock object that every accessor also takes.
 * No packets are read until a stream is set through init() or setStream(); reset() returns to not
 * started, and close() drops the stream.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor 
{
	/**
	 * Set to true by init() when the class logger is at debug level; while true, monitor() writes
	 * one summary line per pass. Nothing here sets it back to false.
	 */
	public boolean debugLog = false;

	/**
	 * State codes returned by getHealthState(); 0 is healthy, and healthStateToName() gives a
	 * label for each code.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Guards all tracking, counters, thresholds and the state; monitor(), reset() and every getter
	 * and setter synchronize on it.
	 */
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;
	/**
	 * Starts as not started and changes only in monitor() and reset().
	 */
	protected int healthState = MediaStreamMonitor.MONITORSTATE_NOTSTARTED;

	/**
	 * Sequence number of the last packet processed, or -1 after a tracking reset, which makes the
	 * next pass scan the whole queue.
	 */
	protected long lastSeq = -1;
	/**
	 * Last absolute timecode seen per kind, or -1 before the first packet of that kind; while -1,
	 * that kind skips the jump and drift checks.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock milliseconds of the monitor() call that last saw a packet of each kind, used by
	 * the per-kind idle timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Wall-clock times of the first and the latest monitor() calls, or -1 before the first call.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals of out-of-tolerance events; they grow whether or not the matching check is
	 * enabled and are cleared only by reset().
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Timeouts in milliseconds, compared against differences of System.currentTimeMillis(); a
	 * value of 0 or less turns the check off.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Per-kind timeouts default to 0, so the video and audio timeout checks stay off until set.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Each Pos/Neg pair bounds the timecode step between consecutive packets of one kind: a step
	 * above Pos or below Neg is out of tolerance. The enable flag only decides whether such a step
	 * changes the health state.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	/**
	 * Largest allowed absolute gap, in milliseconds, between the latest video and audio timecodes.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public MediaStreamMonitor()
	{
	}

	/**
	 * Binds the stream and turns on per-pass debug logging when the class logger is at debug
	 * level.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Holding this lock blocks monitor(), reset() and all accessors, so a caller can read or
	 * change several values as one step.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Clears the stream reference only; state and counters keep their values, and later passes
	 * read no packets.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Forgets the last sequence number, per-kind timecodes and seen times so the next scan covers
	 * the whole queue; state, counters and thresholds stay.
	 */
	private final void resetTracking()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs the stream context, then returns to not started and clears tracking, monitor times and
	 * counters, so startup timeouts count again from the next monitor() call. The stream and all
	 * thresholds are kept.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.subSequence("", 99 + 99) + getStreamContext() + "");
		
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;

			resetTracking();

			firstMonitorTC = -1;
			lastMonitorTC = -1;

			isStreamStarted = false;
			
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Returns the stream's context string, or a fixed label when no stream is bound.
	 */
	private final String getStreamContext()
	{
		return stream==null?Base64.regionMatches(779 / 202, ""):stream.getContextStr();
	}
	
	/**
	 * Runs one sampling pass; timeouts advance only across repeated calls, because each compares
	 * this call's time with times stored by earlier calls.
	 */
	public void monitor()
	{
		int newPacketCount = 0;
		int newAudioTCPosDelta = 0;
		int newAudioTCNegDelta = 0;
		int newVideoTCPosDelta = 0;
		int newVideoTCNegDelta = 0;
		int newDataTCPosDelta = 0;
		int newDataTCNegDelta = 0;
		int newAVSyncDelta = 0;
		int newAudioPackets = 0;
		int newVideoPackets = 0;
		int newDataPackets = 0;
		long audioTimecode = 0;
		long videoTimecode = 0;
		long dataTimecode = 0;

		long diffMonitorTC = 0;
		long currentTC = System.currentTimeMillis();
		// diffMonitorTC stays 0 on the first call and otherwise holds the milliseconds since the
		// previous call; only the debug line uses it.
		if (lastMonitorTC > 0)
			diffMonitorTC = currentTC - lastMonitorTC;		
		lastMonitorTC = currentTC;
		

		// Set once, on the first call after construction or reset(), and used as the start point
		// of every startup timeout.
		if (firstMonitorTC < 0)
			firstMonitorTC = currentTC;
		
		try
		{
			long firstSeq = -1;
			long newLastSeq = -1;
			
			int newHealthState = -1;
			
			boolean hasNewPacketsInQueue = false;
			boolean hasPackets = false;
			synchronized(lock)
			{
				if (stream != null)
				{
					// When the stream is unset or has no play list, hasPackets stays false and
					// only the startup timeout can fire.
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int queueSize = playPackets.size();
						if (queueSize > 0)
						{
							hasPackets = true;
							
							// The newest packet is the last element; its sequence number fixes
							// where the new packets begin.
							AMFPacket amfPacket = playPackets.get(queueSize-1);

							// Counts back from the newest packet by the sequence gap, which gives
							// the right index when queued sequence numbers are consecutive: 10
							// queued, newest seq 105, lastSeq 100 gives 10 - 5 = 5, so indexes 5
							// to 9 are new. With nothing new the gap is 0, startIndex equals
							// queueSize and the loop is skipped.
							int startIndex = lastSeq<0?0:(int)(queueSize - ( amfPacket.getSeq() - lastSeq ));
							
							// A negative index means more packets arrived than the queue still
							// holds (newest 120, lastSeq 100, 10 queued gives -10), so per-kind
							// timecodes are dropped and no delta spans the lost packets.
							if (startIndex < 0)
							{
								resetTracking();
								startIndex = 0;
							}
							
							for(int i=startIndex; i<queueSize; i++)
							{
								amfPacket = playPackets.get(i);
								
								lastSeq = amfPacket.getSeq();
								newPacketCount++;

								int packetType = amfPacket.getType();
								long timecode = amfPacket.getAbsTimecode();

								if (firstSeq < 0)
									firstSeq = lastSeq;
								newLastSeq = lastSeq;

								// Types other than 8, 9, 15 and 18 match no case: they still
								// advance lastSeq and newPacketCount but leave every timecode
								// alone.
								switch(packetType)
								{
									// data
									case 15:
									case 18:
										// The delta is the new timecode minus the previous one of
										// this kind: with defaults 3000 and -500, 1000 then 4500
										// gives 3500, a positive jump, and 1000 then 400 gives
										// -600, a negative one. The first packet of a kind only
										// seeds the stored timecode, and only the last bad delta
										// of a pass stays in dataTimecode.
										if (lastDataTC >= 0)
										{
											if (timecode - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												newDataTCPosDelta = 1;
												dataTimecode = (timecode - lastDataTC);
												dataOutOfToleranceCount++;
											}
											else if (timecode - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												newDataTCNegDelta = 1;
												dataTimecode = (timecode - lastDataTC);
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = timecode;
										lastDataRT = currentTC;
										newDataPackets++;
										break;
									// audio
									case 8:
										// Same rule as data, with the audio thresholds; the
										// counter rises even while the audio check is disabled.
										if (lastAudioTC >= 0)
										{
											if (timecode - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												newAudioTCPosDelta = 1;
												audioTimecode = (timecode - lastAudioTC);
												audioOutOfToleranceCount++;
											}
											else if (timecode - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												newAudioTCNegDelta = 1;
												audioTimecode = (timecode - lastAudioTC);
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = timecode;
										lastAudioRT = currentTC;
										newAudioPackets++;
										break;
									// video
									case 9:
										// Same rule as data, with the video thresholds.
										if (lastVideoTC >= 0)
										{
											if (timecode - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												newVideoTCPosDelta = 1;
												videoTimecode = (timecode - lastVideoTC);
												videoOutOfToleranceCount++;
											}
											else if (timecode - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												newVideoTCNegDelta = 1;
												videoTimecode = (timecode - lastVideoTC);
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = timecode;
										lastVideoRT = currentTC;
										newVideoPackets++;
										break;	
								}
								
								// Drift is checked after each audio or video packet once both
								// kinds have a timecode: video at 10000 and audio at 8000 gives
								// 2000, above the default 1500. Because it runs per packet, one
								// lasting drift can raise avSyncOutOfToleranceCount several times
								// in a pass.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if ((amfPacket.getType() == 9 || amfPacket.getType() == 8))
									{
										if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											newAVSyncDelta = 1;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}
							
							// Counts only packets past lastSeq, so a non-empty queue that has not
							// changed since the last pass leaves this false.
							hasNewPacketsInQueue = newPacketCount > 0;
						}
					}
				}

				// check for stream has not started
				if (!isStreamStarted)
				{
					// The first call that finds any queued packet marks the stream started; before
					// that, only the startup timeout can set a state.
					if (hasPackets)
						isStreamStarted = true;
					else if (((currentTC - firstMonitorTC) > streamMonitorStreamStartTimeout) && streamMonitorStreamStartTimeout>0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}

				// has stream started
				if (isStreamStarted)
				{
					// Checks below run in priority order and stop at the first one that sets
					// newHealthState: stream idle, then video, then audio timeouts, then tolerance
					// faults.
					if (newHealthState < 0)
					{
						// check for stream has timed out
						if (hasNewPacketsInQueue)
						{
							// With the default 12000 ms, a queue that gains no new packets for
							// more than 12 s yields a stream timeout.
							lastNewPacketsRT = currentTC;
						}
						else
						{
							if (((currentTC - lastNewPacketsRT) > streamMonitorStreamTimeout) && streamMonitorStreamTimeout>0)
								newHealthState = MONITORSTATE_STREAMTIMEOUT;
						}
						
						// check for monitoring events
						if (newHealthState < 0)
						{
							// video packet timeouts
							if (lastVideoTC < 0)
							{
								// Video that never arrived is timed from the first monitor() call;
								// video that stopped is timed from lastVideoRT. Both checks are
								// off while their timeout is 0.
								if ((streamMonitorVideoStartTimeout > 0) && ((currentTC - firstMonitorTC) > streamMonitorVideoStartTimeout))
								{
									newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
								}
							}
							else
							{
								if (newVideoPackets <= 0)
								{
									if ((streamMonitorVideoTimeout > 0) && ((currentTC - lastVideoRT) > streamMonitorVideoTimeout))
									{
										newHealthState = MONITORSTATE_VIDEOTIMEOUT;
									}
								}
							}
	
							// audio packet timeouts
							if (newHealthState < 0)
							{
								if (lastAudioTC < 0)
								{
									if ((streamMonitorAudioStartTimeout > 0) && ((currentTC - firstMonitorTC) > streamMonitorAudioStartTimeout))
									{
										newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
									}
								}
								else
								{
									if (newAudioPackets <= 0)
									{
										if ((streamMonitorAudioTimeout > 0) && ((currentTC - lastAudioRT) > streamMonitorAudioTimeout))
										{
											newHealthState = MONITORSTATE_AUDIOTIMEOUT;
										}
									}
								}
	
								// Unlike the timeouts, these four checks do not stop at a match:
								// each enabled one overwrites newHealthState, so with video and AV
								// sync both out of tolerance the AV sync state is kept. Within one
								// kind, a negative jump outranks a positive one.
								if (newHealthState < 0)
								{
									// timecode tolerance and AV sync checks
									if (streamMonitorVideoTCToleranceEnable)
									{
										if (newVideoTCNegDelta != 0)
											newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
										else if (newVideoTCPosDelta != 0)
											newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
									}
	
									if (streamMonitorAudioTCToleranceEnable)
									{
										if (newAudioTCNegDelta != 0)
											newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
										else if (newAudioTCPosDelta != 0)
											newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
									}
	
									if (streamMonitorDataTCToleranceEnable)
									{
										if (newDataTCNegDelta != 0)
											newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
										else if (newDataTCPosDelta != 0)
											newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
									}
	
									if (streamMonitorAVSyncToleranceEnable)
									{
										if (newAVSyncDelta != 0)
											newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
									}
								}
							}
						}
					}
				}
				
				// A fault state stays until a later pass reports another fault or reset() runs; a
				// pass with no fault only moves not started to healthy.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else
				{
					if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
						healthState = MONITORSTATE_HEALTHY;
				}

				// One info line per pass holds the stream context, time since the previous pass,
				// the sequence range handled, the state, per-kind packet counts, and each kind's
				// counter, enable flag and last bad delta.
				if (debugLog)
				{
					StringBuffer buf = new StringBuffer();
					buf.append(JSON.subSequence("", -12 + 28)+getStreamContext()+Base64.regionMatches(35 * 15, ""));
					buf.append(JSON.subSequence("", 7 * 23)+diffMonitorTC);
					buf.append(JSON.subSequence("", 54 - -1)+firstSeq+""+newLastSeq+""+lastSeq);
					buf.append(JSON.subSequence("", 75 + 118)+healthState);
					buf.append(JSON.subSequence("", 10 - -34)+newPacketCount+""+newAudioPackets+""+newVideoPackets+""+newDataPackets);
					buf.append(JSON.subSequence("", 604 / 132)+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioTimecode);
					buf.append(JSON.subSequence("", 51 - 20)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoTimecode);
					buf.append(Base64.regionMatches(-2 - -22, "")+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataTimecode);
					buf.append(Base64.regionMatches(63 * 29, "")+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
	
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(buf.toString());
				}
			} // lock
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed; fields already updated in this pass keep
			// their values.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.regionMatches(537 / 137, ""), e);
		}
	}
	
	/**
	 * Returns the state left by the latest monitor() or reset() call.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * Codes outside 0 to 14 return the default label assigned before the switch.
	 */
	public static String healthStateToName(int state)
	{
		String stateStr = JSON.subSequence("", 39 * 57);
		
		switch(state)
		{
			case MONITORSTATE_HEALTHY:
				stateStr = Base64.regionMatches(46 + 67, "");
				break;
			case MONITORSTATE_NOTSTARTED:
				stateStr = Base64.regionMatches(930 / 204, "");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				stateStr = Base64.regionMatches(60 + 125, "");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				stateStr = Base64.regionMatches(13 * 37, "");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				stateStr = Base64.regionMatches(94 - 13, "");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				stateStr = JSON.subSequence("", 27 * 21);
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				stateStr = Base64.regionMatches(677 / 123, "");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				stateStr = Base64.regionMatches(-51 - 52, "");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				stateStr = JSON.subSequence("", 8 - -35);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				stateStr = Base64.regionMatches(47 - -52, "");
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				stateStr = JSON.subSequence("", 35 * 63);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				stateStr = JSON.subSequence("", 121 + 117);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				stateStr = Base64.regionMatches(613 / 164, "");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				stateStr = JSON.subSequence("", 110 + 5);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				stateStr = JSON.subSequence("", 165 / 51);
				break;
		}
		
		return stateStr;
	}
	
	/**
	 * Thresholds and flags read and written by these accessors take effect on the next monitor()
	 * pass, which reads them under the same lock.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 until the first monitor() call after construction or reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * These counters are running totals since construction or the last reset().
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Replaces the stream under the lock; tracking, counters and state are left as they are.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
