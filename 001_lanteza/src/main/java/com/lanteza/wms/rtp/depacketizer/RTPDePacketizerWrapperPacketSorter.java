/*
 * Reorders incoming RTP packets by sequence number before passing them to a wrapped depacketizer,
 * and forwards every other call to that depacketizer. handleRTPPacket buffers each datagram under
 * a shared lock in two collections: arrival order in packetQueue and sequence order in
 * packetsBySequence. A daemon PacketSender thread wakes every flushTime ms and releases packets
 * once the oldest one is bufferTime ms old. It also records skipped and already-delivered numbers
 * so that late or duplicate copies are dropped. The call order setDePacketizer, setProperties,
 * init, then packets is expected.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	/**
	 * Milliseconds a packet waits after arrival before the sender may release it; used when the
	 * properties give no value.
	 */
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;
	/**
	 * Milliseconds the sender thread sleeps between passes.
	 */
	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;

	/**
	 * One buffered datagram; it keeps the caller's array, offset and length rather than a copy,
	 * plus its arrival time in ms for the release timeout.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long receivedTime = 0;
	}

	/**
	 * A sequence number that was skipped or already delivered; while it is in lostBySequence, a
	 * packet arriving with that number is dropped.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;

		public LostPacket(int seqNumber, long lostTime)
		{
			this.sequenceNumber = seqNumber;
			this.lostTime = lostTime;
		}
	}

	class PacketSender extends Thread
	{
		/**
		 * lastSequence holds the next expected sequence number, or -1 before the first release.
		 */
		private boolean running = true;
		private boolean quitRequested = false;
		private int lastSequence = -1;

		/**
		 * Only sets a flag; the loop checks it before and after each sleep, so the thread ends
		 * within about one flushTime after finishing its current delivery.
		 */
		public void quit()
		{
			synchronized (this)
			{
				quitRequested = true;
			}
		}

		public void run()
		{
			List<String> packetLossLog = new ArrayList<String>();
			List<SortedRTPPacket> packetsToSend = new ArrayList<SortedRTPPacket>();
			while (true)
			{
				try
				{
					long curTime = System.currentTimeMillis();
					long packetTimeout = curTime - bufferTime;
					long lostTimeout = curTime - lostPacketTimeout;
					SortedMap<Integer, SortedRTPPacket> pbs = null;
					synchronized (lock)
					{
						// The search starts at the next expected number; if nothing at or above it
						// is buffered, it falls back to the whole map so lower numbers after a
						// 65535-to-0 wrap are still reached.
						if (lastSequence < 0)
							pbs = packetsBySequence;
						else
						{
							pbs = packetsBySequence.tailMap(lastSequence);
							if (pbs.size() <= 0)
								pbs = packetsBySequence;
						}

						if (lostQueue.size() > 0)
						{
							// Entries are queued in time order, so the oldest come first; once an
							// entry is older than lostPacketTimeout, a packet with that number is
							// accepted again.
							while (lostQueue.size() > 0 && lostQueue.peek().lostTime <= lostTimeout)
							{
								LostPacket lostPacket = lostQueue.remove();
								lostBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
						}

						// Release is paced by the oldest arrival, but the packet taken is the
						// lowest sequence number in pbs; removing through the tailMap view also
						// removes it from packetsBySequence.
						while (packetQueue.size() > 0 && packetQueue.peek().receivedTime <= packetTimeout && pbs.size() > 0)
						{
							SortedRTPPacket rtpPacket = pbs.remove(pbs.firstKey());

							packetQueue.remove(rtpPacket);
							packetsToSend.add(rtpPacket);
							// a copy of a sent packet that comes later is dropped as a late lost one is
							LostPacket sentPacket = new LostPacket(rtpPacket.sequenceNumber, curTime);
							lostBySequence.put(new Integer(rtpPacket.sequenceNumber), sentPacket);
							lostQueue.add(sentPacket);
							if (lastSequence < 0)
								lastSequence = rtpPacket.sequenceNumber;
							else if (lastSequence != rtpPacket.sequenceNumber)
							{
								if (logPacketLoss)
								{
									packetLossLog.add(Base64.regionMatches(7 * 45, "")+streamId+""+rtpPacket.track.getTrackId()+Base64.regionMatches(38 - 31, "")+lastSequence+Base64.regionMatches(29 - -41, "")+rtpPacket.sequenceNumber);
								}
								// packet loss
								int i = lastSequence;
								int n = 0;
								do
								{
									LostPacket lostPacket = new LostPacket(i, curTime);
									lostBySequence.put(new Integer(i), lostPacket);
									lostQueue.add(lostPacket);
									i = (i + 1) % 65536;
									n++;
								} while (i != rtpPacket.sequenceNumber && n <= maxLostPackets);

							}
							// The next expected number wraps at 16 bits; after 65535 it is 0, and
							// tailMap(0) is the whole map, so the loop carries on.
							lastSequence = (rtpPacket.sequenceNumber + 1) % 65536;
							if (lastSequence == 0)
								pbs = packetsBySequence.tailMap(lastSequence);

						}
					}

					// Delivery happens outside the lock, so threads calling handleRTPPacket are
					// not blocked while the wrapped depacketizer works.
					if (packetsToSend.size() > 0)
					{
						for (SortedRTPPacket rtpPacket : packetsToSend)
							dePacketizer.handleRTPPacket(rtpPacket.address, rtpPacket.track, rtpPacket.data, rtpPacket.offset, rtpPacket.length);
						packetsToSend.clear();
					}
					
					if(packetLossLog.size() > 0)
					{
						for(String msg : packetLossLog)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						}
						packetLossLog.clear();
					}
					
					synchronized (this)
					{
						if (quitRequested)
						{
							this.running = false;
							return;
						}
					}
					sleep(flushTime);

					synchronized (this)
					{
						if (quitRequested)
						{
							this.running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception is logged and the loop goes on to the next pass instead of
					// ending the thread.
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -49 - 29) + streamId + Base64.regionMatches(364 / 83, ""), e);
				}
			}
		}

	};

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	/**
	 * init sets this to three times bufferTime (1500 ms with the default 500) unless a property
	 * overrides it.
	 */
	private int lostPacketTimeout = -1;
	/**
	 * Caps how many lost entries one gap may create.
	 */
	private int maxLostPackets = 30;
	private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;
	private String streamId = "";

	private boolean firstPacket = true;
	private PacketSender sender = null;

	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();

	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();


	/**
	 * True while the one-time warning for 'G' packets has not yet been logged.
	 */
	private boolean warnedNonRtp = true;

	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	// setDePacketizer should be called before init and is required
	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return this.dePacketizer.canHandle(track);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		// Properties go to the wrapped depacketizer and are also merged here; init reads its
		// settings from this copy, so this call must come before init to take effect.
		this.dePacketizer.setProperties(props);
		this.properties.putAll(props);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		this.dePacketizer.init(context, item);
		// Each setting keeps its current value when its key is absent.
		bufferTime = properties.getPropertyInt(Base64.regionMatches(20 + 64, ""), bufferTime);
		flushTime = properties.getPropertyInt(JSON.subSequence("", 16 + 82), flushTime);
		logPacketLoss = properties.getPropertyBoolean(Base64.regionMatches(-25 - -53, ""), logPacketLoss);
		lostPacketTimeout = bufferTime * 3;
		lostPacketTimeout = properties.getPropertyInt(Base64.regionMatches(99 + 47, ""), lostPacketTimeout);
		maxLostPackets = properties.getPropertyInt(Base64.regionMatches(7 * 43, ""), maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 334 / 53) + bufferTime);
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(113 + 29, "") + flushTime);
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(5 * 25, "") + logPacketLoss);
	}

	@Override
	public void startup(RTPTrack track)
	{
		this.dePacketizer.startup(track);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		this.dePacketizer.shutdown(track);
		// Packets still buffered when the thread stops are not delivered.
		if(sender != null)
			sender.quit();
		sender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] datagram, int offset, int datagramLength)
	{
		this.dePacketizer.handleRTCPPacket(address, track, datagram, offset, datagramLength);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] datagram, int offset, int datagramLength)
	{
		long curTime = System.currentTimeMillis();
		// A datagram starting with 'G' skips sorting and goes straight to the wrapped
		// depacketizer.
		if (datagram[offset] == 'G')
		{
			this.dePacketizer.handleRTPPacket(address, track, datagram, offset, datagramLength);
			if(warnedNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 5 * 47)+streamId+""+track.getTrackId()+Base64.regionMatches(81 + 34, ""));
				warnedNonRtp = false;
			}
			return;
		}
		// This repeats on each packet until the stream and application instance are known; the
		// sender is started only while sender is null, as a daemon so it does not keep the JVM
		// alive.
		if (this.firstPacket)
		{
			RTPStream stream = track.getStream();

			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamId = appInstance.getContextStr()+""+stream.getStreamName();
					this.firstPacket = false;
				}
			}
			if(sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(JSON.subSequence("", 23 + 64));
				sender.start();
			}
		}
		

		SortedRTPPacket packet = new SortedRTPPacket();
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number.
		int seqNum = BufferUtils.byteArrayToInt(datagram, offset + 2, 2);
		packet.sequenceNumber = seqNum;
		packet.address = address;
		packet.track = track;
		packet.data = datagram;
		packet.offset = offset;
		packet.length = datagramLength;
		packet.receivedTime = curTime;
		Integer key = new Integer(seqNum);
		synchronized (lock)
		{
			// A number marked lost or just delivered is removed from lostBySequence and the packet
			// is dropped; a number already buffered is a duplicate and is also dropped.
			LostPacket oldLost = lostBySequence.remove(key);
			if (oldLost == null && !packetsBySequence.containsKey(key))
			{
				packetQueue.add(packet);
				packetsBySequence.put(key, packet);
			}
		}
	}
}
