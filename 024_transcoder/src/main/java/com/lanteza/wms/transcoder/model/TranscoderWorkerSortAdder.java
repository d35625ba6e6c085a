/*
 * Delivers packets that the packet sorter has already put in order to one destination's publisher.
 * addSorterPacket appends a holder to a FIFO under the session-wide lock. run removes holders one
 * at a time and dispatches on packet type: 8 for audio, 9 for video, 18 for data. Each add method
 * writes a start call with the fragment count, timecode and extra data, and then appends every
 * fragment in order while holding the destination's lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * FIFO of sorted packets, guarded by lock.
	 */
	List<TranscoderPacketSorterHolder> pendingPackets = new ArrayList<TranscoderPacketSorterHolder>();
	
	String destinationName = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null; 

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destination.getName();

		this.sessionData = this.transcodingSession.getSessionData();
		this.sessionDestination = this.transcodingSession.getSessionDestination(destinationName);
		// Uses the session data lock, the same monitor that the data encoder worker for this
		// session uses.
		this.lock = this.sessionData.getLock();
	}

	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!this.active)
				return false;

			return pendingPackets.size() > 0;
		}
	}

	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		// This only queues the packet. It does not call runIfNeeded.
		synchronized (lock)
		{
			pendingPackets.add(packet);
		}
	}
	
	public boolean addVideo(TranscoderPacketSorterHolder packetSource)
	{
		boolean ret = false;

		try
		{
			// Holding the destination lock keeps the start call and its fragments together,
			// relative to other code that synchronizes on the same lock.
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(packetSource.fragmentList.size(), packetSource.packetTimecode, packetSource.extraData);
					// The fragment list is cast through a raw List to IPacketFragment without an
					// element check.
					for (IPacketFragment packetFragment : (List<IPacketFragment>) (List) packetSource.fragmentList.getFragmentsInternal())
					{
						publisher.addVideoDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
				// Returns true even when no publisher is attached. It returns false only when an
				// exception is thrown.
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches(-25 - -15, "")+destinationName+JSON.subSequence("", 690 / 207), e);
		}

		return ret;
	}

	public boolean addAudio(TranscoderPacketSorterHolder packetSource)
	{
		boolean ret = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// The fragment count given to the start call must match the number of
					// fragments appended below.
					publisher.startAudioData(packetSource.fragmentList.size(), packetSource.packetTimecode, packetSource.extraData);
					for (IPacketFragment packetFragment : (List<IPacketFragment>) (List) packetSource.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches(57 + 113, "")+destinationName+JSON.subSequence("", -40 - -1), e);
		}

		return ret;
	}

	public boolean addData(TranscoderPacketSorterHolder packetSource)
	{
		boolean ret = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// Same start-then-append sequence as audio and video, using the data channel.
					publisher.startDataData(packetSource.fragmentList.size(), packetSource.packetTimecode, packetSource.extraData);
					for (IPacketFragment packetFragment : (List<IPacketFragment>) (List) packetSource.fragmentList.getFragmentsInternal())
					{
						publisher.addDataDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches(100 + 3, "")+destinationName+JSON.subSequence("", 19 * 49), e);
		}

		return ret;
	}

	@Override
	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder pendingTag = null;

			synchronized (lock)
			{
				// Unlike the data encoder, this loop has no cycle cap and no active check. It runs
				// until the queue is empty.
				if (pendingPackets.size() > 0)
				{
					pendingTag = pendingPackets.remove(0);
				}
				else
				{
					// Clearing the flag in the same locked block as the empty check lets a later
					// runIfNeeded see the worker as idle and schedule it again.
					isRunning = false;
					break;
				}
			}

			// Holders of any other type are removed and dropped without being sent.
			switch (pendingTag.packetType)
			{
				case 8: // audio
					addAudio(pendingTag);
					break;
				case 9: // video
					addVideo(pendingTag);
					break;
				case 18: // data
					addData(pendingTag);
					break;
			}
		}
	}
}
