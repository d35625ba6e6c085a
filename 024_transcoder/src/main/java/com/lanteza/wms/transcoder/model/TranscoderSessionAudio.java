/*
 * Keeps the audio side of one transcoder session: a bounded FIFO of incoming packets, decoder
 * frame counters, decoder codec and format details, and a map of named encode sessions. Every
 * field is read and written under the single lock object, and getLock hands that same monitor to
 * callers. Packets enter through addPacket and leave through peekPacket and popPacket. Decoding is
 * throttled by the gap between sent frames and current frames. That gap is checked against
 * decoderTotalFrames, the sent side grows through incDecoderSentFrames, and the current side grows
 * directly or once every encoder registered for a frame has released it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	/**
	 * Default value of decoderFilter.
	 */
	public static final int AUDIO_SEND_ALL = 0x0;
	public static final int AUDIO_SEND_NONE = 0xFF;

	
	/**
	 * Per-frame count of encoders that still have to finish the frame; refCount is set by
	 * addEncoderFrameCounter and decremented by markEncoderFrameDone.
	 */
	class EncoderFrameHolder
	{
		long frame = 0;
		int refCount = 0;
	}
	
	/**
	 * Shared monitor for all state in this class; getLock exposes it.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Caps how many frames may be sent ahead of decoderCurrentFrame; with the default of 1 only
	 * one frame is in flight at a time.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private int decoderFilter = AUDIO_SEND_ALL;
	private TranscoderSession session = null;
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * Tracks whether the queue is currently full, so the warning and recovery messages are logged
	 * once per transition rather than once per packet.
	 */
	private boolean queueOverflowed = false;
	
	private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();

	public TranscoderSessionAudio(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		// Built outside the lock; put replaces any earlier encode session registered under the
		// same name.
		TranscoderSessionAudioEncode result = new TranscoderSessionAudioEncode(name);
		synchronized(lock)
		{
			encodeSessions.put(name, result);
		}
		return result;
	}
	
	public TranscoderSessionAudioEncode getEncode(String name)
	{
		TranscoderSessionAudioEncode result = null;

		synchronized(lock)
		{
			result = encodeSessions.get(name);
		}
		return result;
	}
	
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> result = new ArrayList<TranscoderSessionAudioEncode>();
		
		synchronized(lock)
		{
			// Returns a snapshot copy, so callers can iterate it without holding the lock.
			result.addAll(encodeSessions.values());
		}
		return result;
	}

	/**
	 * Callers can synchronize on this to make several getter and setter calls atomic together.
	 */
	public Object getLock()
	{
		return lock;
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
			{
				// Removes the head of the queue, giving FIFO order.
				return packetQueue.remove(0);
			}
		}
		return null;
	}
	
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int queueSize = packetQueue.size();
			// Once the queue reaches the session's maximum, new packets are dropped and never
			// queued.
			if (queueSize < session.getMaxPacketsWaiting())
			{
				if (queueOverflowed)
				{
					// Logs recovery from a previous overflow, including the context and queue
					// size.
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(JSON.subSequence("", 31 + 55) + session.getContextStr() + JSON.subSequence("", -25 - 36) + queueSize);
				}
				queueOverflowed = false;
				packetQueue.add(packet);
			}
			else
			{
				if (!queueOverflowed)
				{
					// Logs the first dropped packet with the queue size and the limit.
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(Base64.regionMatches(35 * 47, "") + session.getContextStr() + JSON.subSequence("", 21 * 17) + queueSize + Base64.regionMatches(1252 / 245, "") + session.getMaxPacketsWaiting());
				}
				queueOverflowed = true;
			}
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder result = null;
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
			{
				result = packetQueue.get(0);
			}
		}
		return result;
	}
	
	public int getPacketCount()
	{
		int result = 0;
		synchronized(lock)
		{
			result = packetQueue.size();
		}
		return result;
	}

	public long getDecoderTotalFrames()
	{
		long result = 0;
		synchronized(lock)
		{
			result = decoderTotalFrames;
		}
		return result;
	}
	
	public long getDecoderNextFrame()
	{
		long result = 0;
		synchronized(lock)
		{
			// Returns -1 when the in-flight window is full. For example, with total 1, sent 5 and
			// current 4, the gap is 1 >= 1, so the result is -1; after current reaches 5 it
			// returns 5.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
			{
				return -1;
			}
			result = decoderSentFrames;
		}
		return result;
	}

	public boolean isDecoderWorkWaiting()
	{
		boolean result = false;
		synchronized(lock)
		{
			// Work is waiting only when a packet is queued and the in-flight window has room, the
			// same test as getDecoderNextFrame.
			if (packetQueue.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
			{
				result = true;
			}
		}
		return result;
	}

	public long getDecoderCurrentFrame()
	{
		long result = 0;
		
		synchronized(lock)
		{
			result = decoderCurrentFrame;
		}
		return result;
	}
	public void setDecoderCurrentFrame(long frame)
	{
		synchronized(lock)
		{
			decoderCurrentFrame = frame;
		}
	}
	
	public long incDecoderCurrentFrame()
	{
		long result = 0;
		synchronized(lock)
		{
			result = ++decoderCurrentFrame;
		}
		return result;
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Advances the frame without consulting encoderFrames, for cases where no per-encoder
			// counting is used.
			++decoderCurrentFrame;
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		Long frame = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrames.get(frame);
			// Frames that were never registered, or have already been completed, are ignored.
			if (holder != null)
			{
				--holder.refCount;
				// The frame counts as done when the last encoder releases it. With an encoderCount
				// of 0, the first call drives refCount to -1 and advances immediately.
				if (holder.refCount <= 0)
				{
					// Advancing current frees a slot in the window checked by getDecoderNextFrame.
					++decoderCurrentFrame;
					encoderFrames.remove(frame);
				}
			}
		}
	}
	
	
	public int getDecoderCodec()
	{
		int result = -1;
		synchronized(lock)
		{
			result = decoderCodec;
		}
		return result;
	}
	
	public void setDecoderCodec(int codec)
	{
		synchronized(lock)
		{
			decoderCodec = codec;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		MediaCodecInfoAudio result = null;
		synchronized(lock)
		{
			result = codecInfo;
		}
		return result;
	}
	
	public void setCodecInfo(MediaCodecInfoAudio info)
	{
		synchronized(lock)
		{
			codecInfo = info;
		}
	}

	public void setDecoderTotalFrames(long frames)
	{
		synchronized(lock)
		{
			decoderTotalFrames = frames;
		}
	}

	
	public void setEncoderCount(int count)
	{
		synchronized(lock)
		{
			encoderCount = count;
		}
	}

	public int getEncoderCount()
	{
		int result = 0;
		synchronized(lock)
		{
			result = encoderCount;
		}
		return result;
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			decoderChannels = channels;
			decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderChannels()
	{
		int result = 0;
		synchronized(lock)
		{
			result = decoderChannels;
		}
		return result;
	}
	public int getDecoderSampleRate()
	{
		int result = 0;
		synchronized(lock)
		{
			result = decoderSampleRate;
		}
		return result;
	}

	public long incDecoderSentFrames()
	{
		long result = 0;
		synchronized(lock)
		{
			result = ++decoderSentFrames;
		}
		return result;
	}
	
	public void addEncoderFrameCounter(long frameNumber, int encoderCount)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frame = frameNumber;
			// Registering the same frame again replaces its holder and resets its count.
			holder.refCount = encoderCount;
			encoderFrames.put(new Long(frameNumber), holder);
		}
	}

	public int getPassThroughCount()
	{
		int result = 0;
		synchronized(lock)
		{
			result = passThroughCount;
		}
		return result;
	}
	
	public void setPassThroughCount(int count)
	{
		synchronized(lock)
		{
			passThroughCount = count;
		}
	}

	public int getDecoderFilter()
	{
		int result = 0;
		synchronized(lock)
		{
			result = decoderFilter;
		}
		return result;
	}
	
	public void setDecoderFilter(int filter)
	{
		synchronized(lock)
		{
			decoderFilter = filter;
		}
	}

}
