/*
 * Buffers incoming RTP packets in a map keyed by the value the sequence tracker reports, and
 * replays them to a wrapped depacketizer from a daemon sender thread once each packet's
 * millisecond timecode plus a buffer delay falls behind a clock anchored at the first packet.
 * handleRTPPacket converts the RTP timestamp to milliseconds, stores the packet and, on its first
 * call, sets startTimeMillis and baseTimecode and starts the sender. The receiving thread and the
 * sender share packetMap, guarded by locking the map itself, and the clock fields, which the
 * sender rewrites when drift grows too large. Other interface calls go straight to the wrapped
 * depacketizer, and shutdown asks the sender to stop.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Holds one buffered packet: a reference to the caller's byte array with the packet's offset
	 * and length inside it, its timecode in milliseconds and its sequence value.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	/**
	 * The outer loop catches any exception, logs it and starts the send cycle again, so the thread
	 * ends only by returning after quit is seen.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 means nothing has been sent yet, so the first delivered packet is never reported as
		 * out of order.
		 */
		private long lastSeq = -1;

		/**
		 * Only sets a flag under this object's lock; the run loop checks it after each delivered
		 * packet and before and after each sleep, so the thread stops within about one sleep
		 * interval.
		 */
		synchronized public void quit()
		{
			quitRequested = true; 
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					while(true)
					{
						long thisTime = System.currentTimeMillis();
						// Stream clock in milliseconds: with baseTimecode 1000 and 250 ms elapsed
						// since startTimeMillis, curTimecode is 1250.
						long curTimecode = baseTimecode + (thisTime - startTimeMillis);
						boolean needReset = false;
						String warnItem = null;

						// send every buffered packet that is due
						while(true)
						{
							PacketItem srvPacketItem = null;
							synchronized (packetMap)
							{
								if(packetMap.size() != 0)
								{
									 // firstKey is the smallest key, which is a sequence value, so
									 // packets leave in key order and only the head packet's
									 // timing is checked on each pass.
									 Long minTimecodeVal = packetMap.firstKey();
									 PacketItem minPacketItem = packetMap.get(minTimecodeVal);
									 // With bufferDelay 500 and maxDriftMs 2000, a head packet at
									 // 1000 ms is sent once the clock passes 1500; with the clock
									 // at 4100 the drift is |1500 - 4100| = 2600 > 2500, so the
									 // clock is re-anchored instead.
									 long drift = Math.abs((minPacketItem.adjTimecode + (long)bufferDelay) - curTimecode);
									 if (drift > maxDriftMs+bufferDelay)
									 {
										 WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 127 + 23)+contextStr+""+minPacketItem.rtpTrack.getTrackId()+JSON.subSequence("", -58 - 48)+drift);
										 // Re-anchoring makes the head packet exactly due now; it
										 // stays in the map and is sent on a later pass once the
										 // clock moves past it.
										 startTimeMillis = System.currentTimeMillis();
										 baseTimecode = minPacketItem.adjTimecode + (long)bufferDelay;
										 needReset = true;
										 warnItem = minPacketItem.rtpTrack.getTrackId();
									 }
									 else if(minPacketItem.adjTimecode + (long)bufferDelay < curTimecode)
									 {
										 srvPacketItem = minPacketItem;
										 packetMap.remove(minTimecodeVal);
									 }
								}
							}
							if (srvPacketItem == null)
								break;

							// Delivery runs outside the packetMap lock, so the receiving thread
							// can keep adding packets while the wrapped depacketizer works under
							// the stream lock.
							srvPacketItem.rtpTrack.getRTPStream().touch();
							synchronized(srvPacketItem.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(srvPacketItem.socketAddr, srvPacketItem.rtpTrack, srvPacketItem.bytes, srvPacketItem.offset, srvPacketItem.len);
								if (checkSequence)
								{
									// A gap or reorder is only logged; the packet is still
									// delivered and lastSeq follows the latest packet.
									if(lastSeq != -1 && srvPacketItem.seq != lastSeq+1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(2 + 101, "")+contextStr+""+srvPacketItem.rtpTrack.getTrackId()+JSON.subSequence("", 29 - -52)+lastSeq+Base64.regionMatches(553 / 82, "")+srvPacketItem.seq);
									}
									lastSeq = srvPacketItem.seq;
								}
							}
							
							// Checked after each delivered packet so that a quit request cuts
							// short a long run of due packets instead of waiting for the map to
							// drain.
							synchronized(this)
							{
								if (!quitRequested)
									continue;
								running = false;
							}
							break;
						}
						
						if (needReset)
						{
							int packetRemovedCnt = 0;
							
							// Keys are copied under the lock and then walked without it, so an
							// entry removed in the meantime comes back null and is skipped.
							List<Long> keys = new ArrayList<Long>();
							synchronized (packetMap)
							{
								keys.addAll(packetMap.keySet());
							}
							// Uses the re-anchored clock, so every packet at least maxDriftMs +
							// bufferDelay from the new anchor is dropped; this test uses >= while
							// the head check uses >.
							long curBufferTimecode = baseTimecode + (thisTime - startTimeMillis);

							for(Long tc : keys)
							{
								PacketItem val = packetMap.get(tc);
								if (val == null)
									continue;
								
								long drift = Math.abs((val.adjTimecode + (long)bufferDelay) - curBufferTimecode);
								if (drift >= maxDriftMs + bufferDelay)
								{
									synchronized (packetMap)
									{
										packetMap.remove(tc);
										packetRemovedCnt++;
									}
								}
							}
							
							if (packetRemovedCnt > 0)
							{
								int packetMapCount = 0;
								synchronized (packetMap)
								{
									packetMapCount = packetMap.size();
								}
								
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-16 - 30, "")+contextStr+""+warnItem+Base64.regionMatches(363 / 60, "")+packetRemovedCnt+JSON.subSequence("", 59 + 26)+packetMapCount);					 
							}
						}

						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
						
						// Sets the polling period: a packet can be delivered up to about one
						// interval after it falls due.
						sleep(sleepIntervalMs);

						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 55 * 47)+contextStr+Base64.regionMatches(11 * 63, ""), e);
				}
			}
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;
    private RTPSequence sequence = new RTPSequence();
    private PacketSender senderThread = null;
	/**
	 * Keyed by each packet's sequence value; a repeated value replaces the packet stored under it.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Both stay -1 until the first packet; handleRTPPacket sets them once and the sender rewrites
	 * them on each drift reset.
	 */
	private long startTimeMillis = -1;
	private long baseTimecode = -1;
	/**
	 * Defaults in milliseconds; init replaces them with values from properties when present.
	 */
	private int bufferDelay = 500;
	private int sleepIntervalMs = 10;
	private int maxDriftMs = 2000;
	private boolean checkSequence = false;
	
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Filled once a stream with an application instance is known and used only in log messages.
	 */
	private String contextStr = "";
	private boolean needContext = true;
	
	/**
	 * Static, so the offset is added to the raw RTP timestamp of every instance in the process.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.regionMatches(108 + 60, "")+offset);
		debugTSOffset = offset;
	}
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	/**
	 * Returns the timecode difference between the packets under the highest and lowest keys, in
	 * milliseconds, or -1 when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long ret = -1;
		
		synchronized (packetMap)
		{
			if(packetMap.size() > 0)
			{
				PacketItem firstPacket = packetMap.get(packetMap.firstKey());
				PacketItem lastPacket = packetMap.get(packetMap.lastKey());
				ret = lastPacket.adjTimecode - firstPacket.adjTimecode;
			}
		}

		return ret;
	}
	
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The tracker is updated first so that longValue below reflects this packet.
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// Reads the 4-byte timestamp field at bytes 4 to 7 of the RTP header.
		long timecode = BufferUtils.byteArrayToLong(bytes, offset+4, 4);
		
		timecode = timecode + debugTSOffset;
		
		double timescale = rtpTrack.getTimescale();
		// Converts RTP clock ticks to milliseconds: a timestamp of 180000 with timescale 90000
		// gives round(1000 * 180000 / 90000) = 2000.
		long adjTimecode = Math.round(1000.0 * timecode / timescale);
		
		// Retried on each packet until both the stream and its application instance are available,
		// then never again.
		if(needContext)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					contextStr = appInstance.getContextStr()+""+stream.getStreamName();
					needContext = false;
				}
			}
		}

		// The first packet anchors the clock to its own timecode and starts the single sender
		// thread.
		if(startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			baseTimecode = adjTimecode;
			
			senderThread = new PacketSender();
			senderThread.setDaemon(true);
			senderThread.setName(Base64.regionMatches(49 * 55, ""));
			senderThread.start();
		}

        PacketItem item = new PacketItem();
        item.socketAddr = socketAddr;
        item.rtpTrack = rtpTrack;
        item.bytes = bytes;
        item.offset = offset;
        item.len = len;
        item.adjTimecode = adjTimecode;
        item.seq = sequence.longValue();
        
        synchronized (packetMap)
        {
        	packetMap.put(new Long(sequence.longValue()), item);
        }
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizer)
	{
		dePacketizer.init(rtpContext, depacketizer);
		// Reads properties copied in by setProperties, so those settings take effect only if
		// setProperties ran before init.
		bufferDelay = properties.getPropertyInt(JSON.subSequence("", 13 + 38), bufferDelay);
		sleepIntervalMs = properties.getPropertyInt(JSON.subSequence("", 33 * 27), sleepIntervalMs);
		maxDriftMs = properties.getPropertyInt(Base64.regionMatches(-31 - -35, ""), maxDriftMs);
		checkSequence = properties.getPropertyBoolean(Base64.regionMatches(56 + 80, ""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 936 / 202)+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 122 + 73)+sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", -82 + 111)+checkSequence);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// Copies the entries into this wrapper's own properties object, which init reads.
		this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		// quit only raises the flag; the thread is not joined, so a delivery already in progress
		// can finish after this returns.
		dePacketizer.shutdown(rtpTrack);
		if(senderThread != null)
			senderThread.quit();
		senderThread = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
