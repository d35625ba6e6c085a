/*
 * Counts the packets and bytes written for each response by hooking the write path of a network
 * session. getPendingTracker lazily creates a tracker, and while one exists every queued write
 * request is charged to it and mapped by write id. As bytes go out, the tracker's remaining size
 * is reduced. When the tracker's last packet completes, any leftover is drained and a completion
 * time is stamped. onResponseWriteStop drops the pending tracker so the next response starts a new
 * one. All methods synchronize on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Maps write ids to trackers from queueing until completion, so that progress callbacks can
	 * find the tracker a request belongs to.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();

	private boolean active = false;
	
	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	/**
	 * Drops the session and all trackers. Callbacks that arrive after this find no pending tracker
	 * and no mapped ids, so they do nothing.
	 */
	public synchronized void unhook()
	{
		this.session = null;
		pendingTracker = null;
		lastTracker = null;
		
		trackersByWriteId.clear();
	}
		
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are not tracked at all.
		if (pendingTracker != null)
		{
			boolean addRequest = true;
			int packetSize = 0;
			Object message = writeRequest.getMessage();

			if (message instanceof ByteBuffer)
				packetSize = ((ByteBuffer)message).limit();
			else
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(8, ""));

			if (addRequest == true)
			{
				long totalSize = pendingTracker.incTotalSize(packetSize);
				
				pendingTracker.incPacketCount();

				// the first queued packet of a response marks its send time
				if (totalSize == packetSize)
					pendingTracker.setSendTime(System.currentTimeMillis());

				trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
			}
		}
	}
	

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long size)
	{
		long writeId = writeRequest.getWriteId(); 
		// Negative write ids are ignored and never looked up in the map.
		if (writeId < 0)
			return;
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(size);
			lastTracker = tracker;
		}
	}
	 
	public synchronized  void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId(); 
		if (writeId < 0)
			return;
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// Once every packet has completed, any remaining size still on record is subtracted so
			// that the remaining size ends at zero, and then the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long rem = tracker.getRemaining();
				if (rem != 0)
					tracker.decRemaingSize(rem);
				
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	 
	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Creates the tracker on first use. It stays pending, collecting queued writes, until
	 * onResponseWriteStop clears it.
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker; 
	}
	
}
