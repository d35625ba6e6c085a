/*
 * One lock object guards every field here, so each method is atomic on its own; getLock() lets
 * callers hold it across several calls. Packets enter through addPacket. The decoder checks
 * isDecoderWorkWaiting, takes a buffer number from getDecoderNextFrame, claims it with
 * incDecoderSentFrames and puts the decoded frame on the scaler queue. The scaler takes an encoder
 * buffer the same way and registers it with addEncoderFrameCounter for the encoders that need it;
 * each encoder's markEncoderFrameDone then releases it. All four counters only grow, so in-use
 * counts are always differences.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video side of a transcoder session. Decoded frames go round a ring of decoder buffers
 * (decoderSentFrames - decoderCurrentFrame of them in use) and are scaled into a ring of encoder
 * buffers (encoderSentFrames - encoderCurrentFrame in use); an encoder buffer is free again once
 * every encoder that got it has marked it done. Also holds the source packet queue, the frame
 * sizes the encoders need and what the decoder learned about the source.
 */
public class TranscoderSessionVideo
{
	/**
	 * Remaining encoder count for one encoder buffer; the buffer is released when it falls to 0.
	 */
	class EncoderFrameHolder
	{
		long frame = 0;
		int refCount = 0;
	}

	private Object lock = new Object();
	private TranscoderSession session = null;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;
	private int decoderFilter = 0;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Starts true so decoding begins at a key frame; addPacket sets it again on every drop.
	 */
	private boolean waitForKeyFrame = true;
	/**
	 * Counts as pending decoder work even when the queue is empty, so a packet already taken but
	 * not finished keeps isDecoderWorkWaiting true.
	 */
	private boolean packetInProcess = false;
	/**
	 * Lets addPacket log the overflow warning and the recovery info once per overflow rather than
	 * once per packet.
	 */
	private boolean queueOverflowed = false;
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Starts at 1 and the setter never goes below 1, so there is always at least one buffer; the
	 * same holds for encoderTotalFrames.
	 */
	private long decoderTotalFrames = 1;
	private List<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;
	/**
	 * An entry lives from addEncoderFrameCounter until the markEncoderFrameDone call that drops
	 * its count to 0.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode result = new TranscoderSessionVideoEncode(name);
		synchronized(lock)
		{
			encodeSessions.put(name, result);
		}
		return result;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodeSessions.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderSessionVideoEncode>(encodeSessions.values());
		}
	}

	/**
	 * Accepts a packet while fewer than getMaxPacketsWaiting() packets wait; e.g. with a limit of
	 * 3 and 3 queued, the packet is dropped. The first drop logs a warning and the first packet
	 * accepted after drops logs info, then the flag clears.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int queueSize = packetQueue.size();
			if (queueSize < session.getMaxPacketsWaiting())
			{
				if (queueOverflowed)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info("Video packet queue accepts packets again [" + session.getContextStr() + "]: " + queueSize);
				queueOverflowed = false;
				packetQueue.add(packet);
			}
			else
			{
				if (!queueOverflowed)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn("Video packet queue full, packets dropped [" + session.getContextStr() + "]: " + queueSize + "/" + session.getMaxPacketsWaiting());
				queueOverflowed = true;
				// the decoder has to start again at a key frame once packets were dropped
				waitForKeyFrame = true;
			}
		}
	}

	/**
	 * Returns the oldest packet first, or null when the queue is empty; peekPacket returns the
	 * same one without removing it.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packetQueue.size() > 0 ? packetQueue.remove(0) : null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packetQueue.size() > 0 ? packetQueue.get(0) : null;
		}
	}

	/**
	 * Needs both a packet to decode and a free decoder buffer; e.g. with 4 buffers, sent 9 and
	 * current 5 mean 4 in use, so it returns false until incDecoderCurrentFrame frees one.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			return (packetQueue.size() > 0 || packetInProcess) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	/**
	 * Returns decoderSentFrames as the next buffer number, or -1 when all are in use; it does not
	 * claim the number, incDecoderSentFrames does.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	// a decoded frame no encoder needs (all pass through) frees its decoder buffer at once
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			++decoderCurrentFrame;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	/**
	 * Clamps to at least 1, so 0 or -3 give 1. Lowering it below the number of buffers in use
	 * makes getDecoderNextFrame return -1 until enough are released.
	 */
	public void setDecoderTotalFrames(int frames)
	{
		synchronized(lock)
		{
			decoderTotalFrames = Math.max(1, frames);
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerFrames.size() > 0 ? scalerFrames.remove(0) : null;
		}
	}

	/**
	 * Same test as the decoder side: a decoded frame is waiting and an encoder buffer is free.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			return scalerFrames.size() > 0 && encoderSentFrames - encoderCurrentFrame < encoderTotalFrames;
		}
	}

	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			return ++encoderSentFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(int frames)
	{
		synchronized(lock)
		{
			encoderTotalFrames = Math.max(1, frames);
		}
	}

	/**
	 * A repeated frame number replaces its count. A count of 0 still needs one
	 * markEncoderFrameDone call to free the buffer, because the count is checked only after a
	 * decrement.
	 */
	public void addEncoderFrameCounter(long frameNumber, int encoderCount)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frame = frameNumber;
			holder.refCount = encoderCount;
			encoderFrames.put(new Long(frameNumber), holder);
		}
	}

	/**
	 * Each call lowers the count by one, and the call that reaches 0 or below frees the buffer;
	 * e.g. for a buffer registered for 3 encoders, the third call advances encoderCurrentFrame.
	 * Unknown or already freed numbers are ignored.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long frame = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrames.get(frame);
			if (holder != null)
			{
				--holder.refCount;
				if (holder.refCount <= 0)
				{
					++encoderCurrentFrame;
					encoderFrames.remove(frame);
				}
			}
		}
	}

	/**
	 * Two sizes match only when width, height, fit mode, fourcc and round are equal and the crop
	 * and source rectangle arrays have equal contents; Arrays.equals treats two nulls as equal.
	 */
	private static boolean isSameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode() && a.getFourcc() == b.getFourcc()
				&& a.getRound() == b.getRound() && Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	// encoders that need the same frame size share one scaled buffer
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Lookup and add happen under one hold of the lock (the nested synchronized in
			// getEncoderFrameSize is reentrant), so two threads cannot both add the same size.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	/**
	 * Linear search in add order, returning the first match or null.
	 */
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
		}
		return null;
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int count)
	{
		synchronized(lock)
		{
			encoderCount = count;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int count)
	{
		synchronized(lock)
		{
			passThroughCount = count;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	// frame hooks around the native decode and scale calls; nothing in this build listens to single frames
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameNumber)
	{
	}
}
