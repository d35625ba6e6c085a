/*
 * Queues pass-through data packets and onMetadata updates for one destination and sends them from
 * a worker thread in arrival order. Producers call the add methods, which enqueue under the
 * session-wide lock and call runIfNeeded. run then drains the queue and sends each item either to
 * the session's packet sorter, to be merged with audio and video by the destination's sort-adder
 * worker, or straight to the publisher. A run takes a bounded number of items and then reschedules
 * itself, so one busy destination does not hold a pool thread indefinitely.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;


	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null; 
	
	private long lastTimecode = -1;
	
	/**
	 * FIFO of pending items, guarded by lock. Items are removed from the head by run.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = true; 

	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destinationData.getDestination().getName();

		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		this.sortAdderWorker = this.transcodingSession.getSortAdderWorker(destinationName);
		// Replaces the base lock with the session data lock, so this worker's queue and flags
		// share one monitor with the other objects that use that lock.
		this.lock = this.sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();

		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		synchronized (lock)
		{
			// The timecode and the set-data-frame flag travel with the holder and are passed to
			// updateOnMetadata when it is sent.
			frameQueue.add(new TranscoderEncodeFrameHolder(packet, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// This method ignores onMetadata packets. Only other data packets are queued here.
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized (lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// Keeps runIfNeeded from scheduling an inactive worker even when items remain queued.
			if (!this.active)
				return false;

			return frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		boolean ret = false;

		// Returns false only when updateOnMetadata throws. The exception is logged.
		try
		{
			sessionDestination.updateOnMetadata(packet, timecode, isSetDataFrame);
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 55 + 67)+destinationName+JSON.subSequence("", 526 / 142), e);
		}

		return ret;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
			// With a sorter present, the packet is wrapped as type 18 and routed through this
			// destination's sort-adder worker so that it is ordered with audio and video. Without
			// one, it is written directly to the publisher under the destination's lock.
			if (packetSorter != null)
			{
				// 18: data packet type
				TranscoderPacketSorterHolder pendingTag = new TranscoderPacketSorterHolder(this.sortAdderWorker, 18, packet.getAbsTimecode(), packet.extraDataClone());
				// The whole payload is copied as a single fragment starting at offset 0.
				pendingTag.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, pendingTag);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						// If no publisher is attached, the packet is dropped and the method still
						// returns true.
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
					}
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 956 / 187)+destinationName+Base64.regionMatches(41 * 31, ""), e);
		}

		return ret;
	}

	@Override
	public void run()
	{
		int cycleCount = 0;

		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;

				synchronized (lock)
				{
					boolean doExit = false;
					// cycleCount starts at 0 and the limit check uses <=. With the default of 20,
					// a run takes up to 21 items before it exits.
					if (active && cycleCount <= maxCycleCount)
					{
						if (frameQueue.size() > 0)
						{
							frameHolder = frameQueue.remove(0);
							cycleCount++;
						}
						else
							doExit = true;
					}
					else
						doExit = true;

					if (doExit)
					{
						// isRunning is cleared before runIfNeeded, so that call can resubmit this
						// worker when items remain, for example after the cycle limit is reached.
						isRunning = false;
						// re-queue ourself if there's pending work
						runIfNeeded();
						break;
					}
				}

				// Both fields of the holder are checked, and whichever is set is sent.
				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				if (frameHolder.onMetadataPacket != null)
				{
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
				}
				
				// Runs after every item, whatever its kind.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// A failure on one item is logged and the loop moves on to the next item.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.subSequence("", 826 / 215), e);
			}
		}
	}

	public boolean isPassThrough()
	{
		return this.passThrough ;
	}
	
}
