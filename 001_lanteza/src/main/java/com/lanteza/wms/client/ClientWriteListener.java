/*
 * Charges the bytes of outgoing network writes to a per-response tracker, so that send and
 * completion times can be measured for one client. getPendingTracker creates the tracker, and
 * onQueWriteRequest charges each queued write to it, keyed by write id. onWriteWriteRequest
 * subtracts bytes as they leave and remembers that tracker as the last one. onCompleteWriteRequest
 * removes the entry, and once the tracker's packet count reaches zero it clears any leftover size
 * and stamps the completion time. After onResponseWriteStop drops the pending tracker, writes are
 * not counted until getPendingTracker is called again.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	/**
	 * Set at the first client-id mismatch, so that case is logged once per listener.
	 */
	private boolean loggedClientMismatch = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// With no pending tracker, the write is neither counted nor added to the map.
		if (pendingTracker == null)
			return;

		boolean okToWrite = true;
		int bytesWritten = 0;

		Object request = writeRequest.getMessage();
		if (request instanceof ByteBuffer)
		{
			ByteBuffer out = (ByteBuffer) request;
			bytesWritten = out.limit();
			Object extra = out.getExtra();
			if (extra != null && extra instanceof FastMinaMessage)
			{
				FastMinaMessage fastMinaMessage = (FastMinaMessage) extra;
				// A FastMinaMessage attached to the buffer supplies the byte count in place of the
				// buffer limit.
				bytesWritten = fastMinaMessage.getSize();
			}
		}
		else if (request instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage rtmpResponseMessage = (RtmpResponseMessage) request;
			// For an RTMP message, the count is the value outputHeader returns for it plus its
			// body length.
			bytesWritten += RtmpResponseEncoder.outputHeader(rtmpResponseMessage, null);
			bytesWritten += rtmpResponseMessage.getBodyLength();

			// let the writeRequest track the client
			if (rtmpResponseMessage.getClientId() == client.getClientId())
			{
				writeRequest.setClientId(client.getClientId());
			}
			else
			{
				// A message for another client id is not charged, and the request is not tagged
				// with this client's id.
				okToWrite = false;
				if (!loggedClientMismatch)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.regionMatches(660 / 117, "") + rtmpResponseMessage.getClientId() + JSON.subSequence("", 72 + 85) + client.getClientId() + Base64.regionMatches(3 * 57, "") + client.getProtocol());
					loggedClientMismatch = true;
				}
			}
		}
		else
		{
			// Any other message type is warned about but is still counted as one packet of zero
			// bytes.
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.regionMatches(41 * 47, ""));
		}

		if (okToWrite)
		{
			long remaining = pendingTracker.incTotalSize(bytesWritten);
			pendingTracker.incPacketCount();
			// When the value returned equals this write's size, the write is taken as the first of
			// the response and the send time is stamped.
			if (remaining == bytesWritten)
				pendingTracker.setSendTime(System.currentTimeMillis());
			trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	/**
	 * Unlike the other callbacks, this one is not synchronized; it reads the map and sets
	 * lastTracker without the lock.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = writeRequest.getWriteId();
		
		if (writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		// A negative client id means the request was not tagged, so it is still looked up.
		if (clientId >= 0 && clientId != client.getClientId())
			return; // request is not for this client

		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(writeSize);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();

		if (writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return; // request is not for this client

		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();

			// Only the last outstanding packet of a response settles leftover size and sets the
			// completion time.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}

	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage withMessage)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage withMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Lazily created; repeated calls return the same tracker until onResponseWriteStop clears it.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker==null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}	

}
