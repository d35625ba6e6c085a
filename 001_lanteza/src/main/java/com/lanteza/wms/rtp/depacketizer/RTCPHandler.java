/*
 * Parses incoming RTCP compound packets for one track. Sender reports anchor RTP timestamps to
 * wall-clock time, SDES items go to registered listeners, and the handler can answer with a
 * receiver report. handleRTCPPacket reads its settings on the first call, then walks each
 * sub-packet by its length field. For a sender report it converts the NTP time to milliseconds and
 * may record it, with the RTP timestamp, through setTimeSyncValues. Depacketizers call
 * isTimeSyncReady before convertTimeSyncTimecode, which maps RTP timestamps to milliseconds using
 * syncBaseTime, syncBaseTimecode and a cached syncOffset. The time-sync methods and
 * handleRTCPPacket are synchronized on the handler, while the listener list has its own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR=200;
	public static final int RTCPPACKETTYPE_SDES=202;
	
	/**
	 * Millisecond time that syncBaseTimecode corresponds to. The value -1 means no sync base yet,
	 * and both setTimeSyncValues and isTimeSyncReady test for it.
	 */
	private long syncBaseTime=-1;
	private long syncBaseTimecode=-1;
	/**
	 * syncBaseTimecode expressed in milliseconds, computed lazily by convertTimeSyncTimecode.
	 * Every new sync base resets it to -1 so it is recomputed.
	 */
	private long syncOffset=-1;
	
	private List<IRTCPEventNotify> eventListeners=new ArrayList<IRTCPEventNotify>();

	/**
	 * Time when isTimeSyncReady first found no sync base; the RTCP wait timeout is measured from
	 * here.
	 */
	private long rtcpWaitStart=-1;
	/**
	 * Smallest first timecode passed to isTimeSyncReady, used as the base when falling back to
	 * RTP-time sync.
	 */
	private long minTimecode=-1;
	private long lastTimecode=-1;
	private long lastRtcpTimestamp=-1;
	
	private RTPTrack rtpTrack=null;
	
	/**
	 * Set from the 32-bit RTP timestamp of each sender report; its get() value becomes the sync
	 * base timecode.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean firstRRLog=true;

	class RTCPTests
	{
		long firstValue=0;
		long secondValue=0;
		
		public RTCPTests(long firstValue,long secondValue)
		{
			this.firstValue=firstValue;
			this.secondValue=secondValue;
		}
	}
	
	/**
	 * Whether a receiver report is sent after each RTCP packet. The first handleRTCPPacket call
	 * overwrites it, so a value set through setSendRTCPRR before the first packet is lost.
	 */
	private boolean sendRTCPRR=false;
	private boolean receiverReportDisabled=false;
	
	private IRTPDePacketizer dePacketizer=null;
	/**
	 * True until the non-positive-timescale warning has been logged once.
	 */
	private boolean warnedNonPositiveTimescale=true;
	/**
	 * SSRC written into outgoing receiver reports, chosen at random with a generator seeded from
	 * the current time.
	 */
	private long ssrc=0L;

    public RTCPHandler(IRTPDePacketizer dePacketizer_)
    {
    	dePacketizer=dePacketizer_;

    	ssrc=new Random(System.currentTimeMillis()).nextLong();
    }
    
    /**
     * Builds a receiver report (packet type 0xc9) in a 32-byte buffer and sends it back to the
     * RTCP source address. Without a report block only the 8-byte header and our SSRC are sent.
     * The 32-bit rtcpTS from the last sender report, or -1 if none, is passed on to the
     * receiver-report handler.
     */
    private final void sendReceiverReport(SocketAddress srcAddr,RTPTrack rtpTrack,byte[] buffer,int offset,int length,long rtcpTS)
    {
    	try
    	{
    		long rtcpSSRC = 0;
    		
        	// The sender's SSRC at bytes 4-7 of the incoming packet is read only for the log line.
        	// A packet shorter than 8 bytes logs 0.
        	if (length >= 8)
        		rtcpSSRC = BufferUtils.byteArrayToLong(buffer, offset+4,4);

    		RTPPort rtpPort = rtpTrack.getRTCPPort();
    	    byte[] data = new byte[32];
    	    int size = 8;
        	int idx = 0;
        	
    	    // 2 << 6 is 0x80, which puts version 2 in the top two bits with a report count of 0. A
    	    // length field of 1 means (1+1)*4 = 8 bytes.
    	    int flags =  2 << 6;
    	    data[idx + 0] = (byte) flags;
    	    data[idx + 1] = (byte)0xc9;
    	    data[idx + 2] = 0;
    	    data[idx + 3] = 1;

    	    BufferUtils.longToByteArray(ssrc, data, idx + 4, 4);
    	    
    	    idx += 8;
    	    

    	    boolean enableSDES = false;
    	    // A report block is requested from the receiver-report handler only when reports are
    	    // not disabled. Its return value decides whether the block at offset 8 is sent.
    	    if (!receiverReportDisabled && dePacketizer != null)
    	    {
    	    	RTPReceiverReportHandler rrHandler = dePacketizer.getReceiverReportHandler();
    	    	if (rrHandler != null)
    	    		enableSDES = rrHandler.fillInRTCP(data, idx,rtcpTS);
    	    }
    	    
    	    if (enableSDES)
    	    {
    	    	// The report count becomes 1 and the length field 7, meaning (7+1)*4 = 32 bytes,
    	    	// which is the whole buffer.
    	    	data[0] = (byte) (flags | 1);
    	    	data[1] = (byte)0xc9;
    	    	data[2] = 0;
    	    	data[3] = 7;
    	    	size += 24;
    	    }
    	    
    	    // Only the first receiver report is logged, to keep per-packet logging quiet.
    	    if(firstRRLog)
    	    {
    	    	WMSLoggerFactory.getLogger(RTCPHandler.class).info(com.lanteza.util.Base64.regionMatches(-28 - 11, "")+rtcpSSRC+"" + (rtpPort == null ? 0 : rtpPort.getInPort())+""+srcAddr+"");
    	    	firstRRLog = false;
    	    }
    	    
	    	// Without an RTCP port the report is built but not sent.
	    	if (rtpPort != null)
	    		rtpPort.sendResponse(data, 0, size, srcAddr);
	    	
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTCPHandler.class).error(com.lanteza.util.JSON.subSequence("", 931), e);
    	}
    }
    
    public synchronized void handleRTCPPacket(SocketAddress srcAddr,RTPTrack rtpTrack,byte[] buffer,int offset,int length)
    {
    	// The first packet fixes the track and the settings. Receiver reports default to on,
    	// except on a multicast RTP port, and either property can then override them.
    	if (this.rtpTrack == null)
    	{
    		this.rtpTrack = rtpTrack;
    		this.sendRTCPRR=true;
    		RTPPort rtpPort = rtpTrack.getRTPPort();
    		if (rtpPort != null && rtpPort.isMulticast())
    			this.sendRTCPRR = false;

    		if (dePacketizer != null)
    		{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(com.lanteza.util.Base64.regionMatches(16 - 44, ""), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(com.lanteza.util.Base64.regionMatches(61 * 63, ""), receiverReportDisabled);
    		}
    	}
    	
    	int rtcpPT = 0;
    	long rtcpTS = -1;
    	
    	try
	    {
    		rtpTrack.getRTPStream().touch();
    		
    		int seek = 0;
    		// A sub-packet header needs 4 bytes, so parsing stops when fewer remain. For example,
    		// a length of 60 gives a maxSeek of 56.
    		int maxSeek = length - 4;
    		while(seek <= maxSeek)
    		{
    			int flags = buffer[offset + seek + 0] & 0x1f;
    			rtcpPT = buffer[offset + seek + 1] & 0xff;
    			int rtcpLength = 0;
    			
    			// The length field counts 32-bit words minus one: a value of 6 gives (6+1) << 2 =
    			// 28 bytes. This is how seek steps to the next sub-packet of a compound packet.
    			rtcpLength = buffer[offset + seek + 2] & 0xff;
    			rtcpLength <<= 8;
    			rtcpLength += buffer[offset + seek + 3] & 0xff;
    			rtcpLength += 1;
    			rtcpLength <<= 2;

    			synchronized(rtpTrack.getRTPStream())
    			{
    				if( RTCPHandler.RTCPPACKETTYPE_SR==rtcpPT )
    				{
    					// The 64-bit NTP time at offset 8 is 32 bits of seconds plus a 32-bit
    					// fraction. The leading zero byte keeps the BigInteger positive. Dividing
    					// by 2^32 and multiplying by 1000 gives milliseconds: seconds 2 with
    					// fraction 0x80000000 gives 2500.
    					byte[] clockBytes= new byte[9];
    					clockBytes[0]=0;
    					System.arraycopy(buffer, offset + seek+8, clockBytes, 1, 8);
    					// rtcpTS is the middle 32 bits of the NTP time, kept for the receiver
    					// report.
    					rtcpTS = BufferUtils.byteArrayToLong(buffer, offset + seek + 8+4, 4);
    					
    					BigInteger ntpVal = new BigInteger(clockBytes);
    					long sysClock = Math.round(new BigDecimal(ntpVal).divide(new BigDecimal(4294967296L)).doubleValue()*1000.0);
    					// The sender report's RTP timestamp follows the NTP time, at offset 16.
    					long rtpClock = BufferUtils.byteArrayToLong(buffer, offset + seek + 8 + 8, 4);
    					rolloverTimestamp.set(rtpClock);
    					// Only AV sync method 1 anchors sync to sender reports; the other methods
    					// parse the report but ignore its timing.
    					if (rtpTrack.getRTPStream().getAVSyncMethod() == 1)
    						setTimeSyncValues(rtpTrack,sysClock, rolloverTimestamp.get());
	    				WMSLoggerFactory.getLogger(RTCPHandler.class).debug(com.lanteza.util.JSON.subSequence("", 429 / 70)+rtpTrack.getTrackId()+com.lanteza.util.Base64.regionMatches(28 + 21, "")+sysClock+com.lanteza.util.JSON.subSequence("", 53 * 13)+rolloverTimestamp.get());
    				}
    				else if(RTCPHandler.RTCPPACKETTYPE_SDES==rtcpPT)
    				{
       					// SC is located in the first byte
    					int sc = buffer[offset + seek + 0] & 0x1f;
        				WMSLoggerFactory.getLogger(RTCPHandler.class).debug(com.lanteza.util.JSON.subSequence("", 21 - 44)+sc);
        				
    					// After the 4-byte header, each of the SC chunks holds an SSRC followed by
    					// items.
    					int sdesSeek = 4; //skip the RTCP header of the SDES chunk
    					
    					// handle SC SDES chunks
    					for (int i = 0; i < sc; i++)
    					{
    						long ssrc = BufferUtils.byteArrayToLong(buffer, offset + seek + sdesSeek,4);
    						sdesSeek += 4;
    						
    						Map<String,String> sdesValues = new HashMap<String,String>();
    						// Counts repeated item types within one chunk, so that duplicate items
    						// get distinct map keys instead of overwriting each other.
    						Map<Integer,Integer> typeCount = new HashMap<Integer,Integer>();
    						
    						// handle SDES entries for a specific chunk
    						int itemTypeId = 0;
    						while(true)
    						{
        						// Each item is one type byte, one length byte and then that many
        						// bytes of text. A type of 0 ends the chunk.
        						itemTypeId = BufferUtils.byteArrayToInt(buffer, offset + seek + sdesSeek, 1);
        						sdesSeek +=1;
        						
        						if (itemTypeId == 0)
        						{
        		    				// find the next 32 bit aligned position; skipping any null padding octets
        						    if ((sdesSeek % 4) != 0)
        						        sdesSeek += 4 - (sdesSeek % 4);
        							break;
        						}
        						
        						String name = getSdesItemName(itemTypeId,typeCount);
        						String value = "";
        						
        						int dataLength = BufferUtils.byteArrayToInt(buffer, offset + seek + sdesSeek, 1);
        						sdesSeek +=1;
        						
        						if (dataLength > 0)
        						{
            						value = BufferUtils.byteArrayToString(buffer,offset + seek + sdesSeek, dataLength);
            						sdesSeek +=dataLength;
        						}
        						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(com.lanteza.util.Base64.regionMatches(886 / 162, "")+name+""+value);
        						sdesValues.put(name, value);
        						
        						// Stops the item loop at the end of the whole buffer, so a chunk
        						// without a terminating zero item does not run on.
        						if (seek + sdesSeek >= length)
        							break;
    						}

    						// Listeners are notified once per chunk, with that chunk's SSRC and
    						// items.
    						notifyEventSDES(rtpTrack,ssrc,sdesValues);
    					}
    				}
    			}
    			seek += rtcpLength;
    		}
    		
    	}
    	catch(Exception e)
    	{
        	// A malformed packet, for example one whose lengths point past the buffer, aborts the
        	// remaining sub-packets and is only logged. The receiver report below is still sent.
        	WMSLoggerFactory.getLogger(RTCPHandler.class).warn(com.lanteza.util.Base64.regionMatches(1313 / 215, ""), e);
    	}
    	
    	// rtcpTS is still -1 here if the packet held no sender report.
    	if (isSendRTCPRR() && srcAddr != null)
    	{
    		sendReceiverReport(srcAddr,rtpTrack, buffer, offset, length,rtcpTS);
    	}    	
    }
    
    /**
     * Maps an SDES item type to a name, and types outside 1-8 get a base string followed by the
     * number. The first item of a type in a chunk keeps the plain name and records count 0. Later
     * ones get suffixes 1, 2 and so on: three type-1 items give name, name1 and name2.
     */
    private final String getSdesItemName(int type,Map<Integer,Integer> typeCount)
    {
    	String name = com.lanteza.util.Base64.regionMatches(55 * 13, "");
    	switch(type)
    	{
    		case 1:
    			name = com.lanteza.util.JSON.subSequence("", 53 * 35);
    			break;
    		case 2:
    			name = com.lanteza.util.JSON.subSequence("", 30 - 40);
    			break;
    		case 3:
    			name = com.lanteza.util.Base64.regionMatches(34 - 45, "");
    			break;
    		case 4:
    			name = com.lanteza.util.JSON.subSequence("", -59 - -3);
    			break;
    		case 5:
    			name = com.lanteza.util.JSON.subSequence("", 35 - 6);
    			break;
    		case 6:
    			name = com.lanteza.util.JSON.subSequence("", 53 * 63);
    			break;
    		case 7:
    			name = com.lanteza.util.JSON.subSequence("", 1183 / 186);
    			break;
    		case 8:
    			name = com.lanteza.util.Base64.regionMatches(-10 - -57, "");
    			break;
    		default:
    			name = com.lanteza.util.JSON.subSequence("", -42 - -32)+type;
    			break;
    	}
    	
    	Integer typeKey = new Integer(type);
    	Integer instanceCount = typeCount.get(typeKey);
    	if (instanceCount != null)
    	{
    		int num = instanceCount.intValue();
    		num++;
    		name = name + ""+num+"";
    		typeCount.put(typeKey,num);
    	}
    	else
    	{
    		typeCount.put(typeKey,0);
    	}
    	
    	return name;
    }
    
	/**
	 * Anchors sync to wall-clock time, so firstTimecode maps to now. Setting syncOffset to -1
	 * forces it to be recomputed from the new base.
	 */
	public synchronized void setTimeSyncValuesNow(final long firstTimecode)
	{
		syncBaseTime=System.currentTimeMillis();
		syncBaseTimecode=firstTimecode;
		syncOffset=-1;
	}

	/**
	 * Zeroes all three sync values, so convertTimeSyncTimecode returns plain
	 * rtpTimecode*1000/timescale, the RTP time in milliseconds.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(final long firstTimecode)
	{
		syncBaseTime=0;
		syncBaseTimecode=0;
		syncOffset=0;
	}

	/**
	 * The first sender report sets the base. Later reports replace it only when the stream resyncs
	 * on each sender report. The base time keeps its lower 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, final long baseTime,final long timecode)
	{
		if(syncBaseTime==-1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncBaseTime=baseTime & 0x1FFFFFFFFL;	// keep the lower 33 bits of the base time
			syncBaseTimecode=timecode;
			syncOffset=-1;
		}
	}

	/**
	 * Records the smallest first timecode seen. For non-SR sync methods it reports ready at once,
	 * setting the base on first use from the current time (method 2) or from RTP time (method 3).
	 * Otherwise it waits for a sender report. The first failed check only notes the start time.
	 * Once more than maxRTCPWaitTime ms have passed, for example a check 3001 ms after the start
	 * with a limit of 3000, it switches to method 3 and reports ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, final long firstTimecode)
    {
    	if(minTimecode==-1 || firstTimecode < minTimecode)
    	{
    		minTimecode=firstTimecode;
    	}

    	boolean synced=false;
		
		if(rtpTrack.getRTPStream().isAVSyncNonSR())
		{
    		int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if(syncBaseTime==-1)
			{
	    		if(avSyncMethod == 2)
	    		{
	    			setTimeSyncValuesNow(firstTimecode);
	    		}
	    		else if(avSyncMethod == 3)
	    		{
	    			setTimeSyncValuesRTPTimecode(minTimecode);
	    		}
			}
			synced=true;
		}
		else
		{
			synced=(syncBaseTime!=-1);
			if(!synced)
			{
		    	if(rtcpWaitStart==-1)
		    		rtcpWaitStart=System.currentTimeMillis();
		    	else
		    	{
		    		int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
		    		if (maxRTCPWaitTime > 0)
		    		{
		    			if (System.currentTimeMillis() - rtcpWaitStart > maxRTCPWaitTime)
		    			{
		    				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(com.lanteza.util.JSON.subSequence("", 857 / 134));
		    				rtpTrack.getRTPStream().setAVSyncMethod(3);
		    				setTimeSyncValuesRTPTimecode(minTimecode);
		    				synced=true;
		    			}
		    		}
		    	}
			}
		}

    	return synced;
    }

	/**
	 * The result is syncBaseTime + rtpTimecode*1000/timescale - syncOffset, using integer
	 * division. For example, base time 10000, base timecode 90000 and timescale 90000 give an
	 * offset of 1000. An rtpTimecode of 180000 then maps to 10000 + 2000 - 1000 = 11000.
	 */
	public synchronized long convertTimeSyncTimecode(final long rtpTimecode, long timescale)
    {
		// A non-positive timescale would divide by zero or flip signs, so it is warned about once
		// and replaced by 1000.
		if(timescale <= 0)
		{
			if (warnedNonPositiveTimescale)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(com.lanteza.util.JSON.subSequence("", 508 / 83)+timescale);
				warnedNonPositiveTimescale = false;
			}
			// assume a 1 kHz timescale
			timescale = 1000;
		}
    	
		//calculate it just once
		if(syncOffset==-1)
			syncOffset=(long)Math.round( ((double)(syncBaseTimecode*1000d) / (double)timescale) );
		
		long timeStamp=syncBaseTime + ((rtpTimecode*1000l)/timescale) - syncOffset;
    	
    	return timeStamp;
    }
	
	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}
	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventListener);
		}
	}
		
	/**
	 * Listeners are copied under the lock and called outside it. A listener can therefore add or
	 * remove listeners during onSDES without disturbing the loop.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc,Map<String, String> sdesValues)
	{
		List<IRTCPEventNotify> listenersCopy = null;
	    synchronized (eventListeners) {
	      listenersCopy = new ArrayList<IRTCPEventNotify>(eventListeners);
	    }
	    for (IRTCPEventNotify listener : listenersCopy)
	      listener.onSDES(rtpTrack,ssrc,sdesValues);
	}

	
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}

	
}
