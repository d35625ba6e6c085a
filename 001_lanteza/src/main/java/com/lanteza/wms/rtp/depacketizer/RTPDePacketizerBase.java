/*
 * Filters and prepares incoming RTP and RTCP traffic for concrete depacketizers. It trims RTP
 * padding and skips header extensions, and it accepts packets only from the first sender's host
 * and SSRC. It also pairs an RTP-Info sequence number with its NTP time, can attach an RTCP event
 * listener named by a property, and answers STUN binding requests on the media port. The RTP and
 * RTCP filters each latch their own remote host on their first call, but both share one learned
 * SSRC, so whichever packet type arrives first fixes it. init reads the configured properties, so
 * setProperties must come before it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
    
    /**
     * SSRC adopted from the first RTP or RTCP packet long enough to carry one; -1 until then.
     */
    private long ssrc = -1;
    /**
     * Shared by the RTP SSRC check and both host checks, so one warning from any of them silences
     * the others.
     */
    private boolean mismatchWarned = false;
    private boolean rtcpMismatchWarned = false;

    protected boolean debugLog = false;

  	/**
  	 * The first checkRTPSSRC call latches the stream's SSRC setting and, if IP checking is on, the
  	 * sender's host. Later calls reuse them.
  	 */
  	private boolean rtpFirstCheck = true;
   	private boolean checkSSRC = true;
   	private String rtpRemoteHost = null;
   	
  	private boolean rtcpFirstCheck = true;
   	private boolean rtcpCheckSSRC = true;
   	private String rtcpRemoteHost = null;
   	
   	/**
   	 * Milliseconds between missing-RTCP warnings; zero or negative turns the warning off.
   	 */
   	protected int rtcpMissingWarningTime = 6000; 
   	/**
   	 * -1 means the warning clock has not started yet.
   	 */
   	protected long lastRTCPCheckTime = -1;
    
    protected WMSProperties properties = new WMSProperties();
    
    protected RTCPHandler rtcpHandler = new RTCPHandler(this);
    
    /**
     * Latches so that only the first codec id reported per instance reaches the track.
     */
    protected boolean setVideoCodecId = false;
    protected boolean setAudioCodecId = false;

    protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

    // strips the trailing padding bytes when the RTP padding flag is set
    protected int removeRTPPadding(byte[] buffer, int offset, int bufferLength)
    {
    	
    	int trueLength = bufferLength;
    	
    	if (trueLength > 0)
        {
            // Bit 5 of the first header byte is the RTP padding (P) flag.
            boolean paddedTS = (((buffer[offset + 0] >> 5) & 0x01) == 1); 
            if (paddedTS)
            {
                // The last byte holds the padding count, including itself. For example, 100 bytes
                // ending in 4 gives 96, and a count larger than the packet clamps the result to 0.
                int paddingLength = 0xFF & buffer[offset + (bufferLength - 1)];
                trueLength = trueLength - paddingLength;
                if (trueLength < 0)
                    trueLength = 0;
            }
        }
    	return trueLength;
    }
    
    protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
    {
    	if (!setVideoCodecId)
    	{
    		rtpTrack.setPublishVideoCodecId(videoCodecId);
    		setVideoCodecId = true;
    	}
    }

    protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
    {
    	if (!setAudioCodecId)
    	{
    		rtpTrack.setPublishAudioCodecId(audioCodecId);
    		setAudioCodecId = true;
    	}
    }

    
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing map, so keys from earlier calls survive unless they are
		// overwritten.
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
    	this.rtpContext = rtpContext;
    	this.rtpDePacketizerItem = rtpDePacketizerItem;
    
    	// The current field value (6000 unless changed) is the default when the property is
    	// absent.
    	rtcpMissingWarningTime = properties.getPropertyInt(JSON.subSequence("", 34 + 74), rtcpMissingWarningTime);
    	initDebugLog();
    }
    
    protected void initDebugLog()
    {
    	// Cached once here, so later changes to the log level are not seen by this instance.
    	debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
    }
    
    public void checkRTCPMissingWarning()
    {
    	// The first call only starts the clock. Later calls warn once more than the interval has
    	// passed, then restart the clock, so with 6000 a warning appears at most every six
    	// seconds.
    	if (lastRTCPCheckTime == -1 )
    		lastRTCPCheckTime = System.currentTimeMillis();
    	else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(190 / 38, ""));
    		lastRTCPCheckTime = System.currentTimeMillis();
    	}
    }

    /**
     * Returns true only when the packet passes both the host filter and the SSRC filter.
     */
    public boolean checkRTPSSRC(SocketAddress fromAddress, RTPTrack track, byte[] buffer, int bufferOffset, int bufferLength)
   	{
    	// Check the remote host on first packet
   		if (rtpFirstCheck)
   		{
   			checkSSRC = track.getRTPStream().isCheckSSRC();
   			if (track.getRTPStream().isCheckIpAddr())
   			{
   				// If the first sender is not an InetSocketAddress, the host stays null and host
   				// filtering stays off for this instance.
   				if (fromAddress != null && fromAddress instanceof InetSocketAddress)
   					rtpRemoteHost = ((InetSocketAddress)fromAddress).getAddress().getHostAddress();
   			}
   			
   			rtpFirstCheck = false;
   		}

   		// ignore data from different remote host
   		boolean checkIP = true;
   		// Only the host address text is compared; the port is not part of the check.
   		if (rtpRemoteHost != null && fromAddress != null && fromAddress instanceof InetSocketAddress && !((InetSocketAddress)fromAddress).getAddress().getHostAddress().equals(rtpRemoteHost))
   			checkIP = false;

   		if (checkIP == false && !mismatchWarned)
   		{
   			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(49 * 19, "") + ((InetSocketAddress)fromAddress).getAddress().getHostAddress() + "" + rtpRemoteHost);
   			mismatchWarned = true;
   		}

   		// ignore data with different SSRC     		
   		boolean checkSSRCMatch = true;
   		if (checkSSRC)
   		{
   			checkSSRCMatch = false;
   			// With SSRC checking on, a packet shorter than the 12-byte fixed header is rejected
   			// because the flag stays false.
   			if (bufferLength >= 12)
   			{
   				// Bytes 8 to 11 of the RTP header hold the SSRC.
   				long curSSRC = BufferUtils.byteArrayToLong(buffer, bufferOffset + 8, 4);
   				if (ssrc == -1)
   				{
   					ssrc = curSSRC;
   					checkSSRCMatch = true;
   				}
   				else if (curSSRC == ssrc)
   					checkSSRCMatch = true;
   				
   				if (checkSSRCMatch == false && !mismatchWarned)
   				{
   					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(17 - 8, "") + Long.toHexString(ssrc) + "" + Long.toHexString(curSSRC));
   					mismatchWarned = true;
   				}
   			}
   		}
   		
   		return (checkIP && checkSSRCMatch);

   	}

    /**
     * Mirrors checkRTPSSRC, with its own first-call latch and host, but it updates the same ssrc
     * field.
     */
    public boolean checkRTCPSSRC(SocketAddress fromAddress, RTPTrack track, byte[] buffer, int bufferOffset, int bufferLength)
   	{
    	// Check the remote host on first packet
   		if (rtcpFirstCheck)
   		{
   			rtcpCheckSSRC = track.getRTPStream().isCheckSSRC();
   			if (track.getRTPStream().isCheckIpAddr())
   			{
   				if (fromAddress != null && fromAddress instanceof InetSocketAddress)
   					rtcpRemoteHost = ((InetSocketAddress)fromAddress).getAddress().getHostAddress();
   			}
   			
   			rtcpFirstCheck = false;
   		}

   		// ignore data from different remote host
   		boolean checkIP = true;
   		if (rtcpRemoteHost != null && fromAddress != null && fromAddress instanceof InetSocketAddress && !((InetSocketAddress)fromAddress).getAddress().getHostAddress().equals(rtcpRemoteHost))
   			checkIP = false;

   		if (checkIP == false && !mismatchWarned)
   		{
   			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.subSequence("", 603 / 96) + ((InetSocketAddress)fromAddress).getAddress().getHostAddress() + "" + rtcpRemoteHost);
   			mismatchWarned = true;
   		}

   		// ignore data with different SSRC     		
   		boolean checkSSRCMatch = true;
   		if (rtcpCheckSSRC)
   		{
   			checkSSRCMatch = false;
   			// The RTCP sender SSRC sits in bytes 4 to 7, right after the 4-byte common header, so
   			// 8 bytes are needed.
   			if (bufferLength >= 8)
   			{
   				long curSSRC = BufferUtils.byteArrayToLong(buffer, bufferOffset + 4, 4);
   				if (ssrc == -1)
   				{
   					ssrc = curSSRC;
   					checkSSRCMatch = true;
   				}
   				else if (curSSRC == ssrc)
   					checkSSRCMatch = true;
   				
   				if (checkSSRCMatch == false && !rtcpMismatchWarned)
   				{
   					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(3 - 12, "") + Long.toHexString(ssrc) + "" + Long.toHexString(curSSRC));
   					rtcpMismatchWarned = true;
   				}
   			}
   		}
   		
   		return (checkIP && checkSSRCMatch);

   	}
    
    /**
     * Registers the listener on the handler passed in, not on the rtcpHandler field. Nothing is
     * done when the track's stream has no application instance.
     */
    public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
    {
   		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String rtcpEventHandlerClassName = properties.getPropertyStr(JSON.subSequence("", 15 * 39));
			
			if (rtcpEventHandlerClassName != null)
			{
				try
				{
					// The class is loaded by name and built through its no-argument constructor.
					// Any failure in loading, casting or construction is logged, and packet
					// handling continues without a listener.
					Class<?> rtcpevclass = java.lang.Class.forName(rtcpEventHandlerClassName);
					if (rtcpevclass != null)
					{
							IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify)rtcpevclass.newInstance();
							if (rtcpEventNotify != null)
							{
								rtcpEventNotify.setTimecodeProvider(timecodeProvider);
								rtcpHandler.addEventListener(rtcpEventNotify);
							}
							else
							{
								WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.regionMatches(788 / 173, "")+rtcpEventHandlerClassName);
							}	
							
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.regionMatches(57 * 21, "")+rtcpEventHandlerClassName);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.subSequence("", 5 * 7),ex);
				}
			}
		}

   	}
    
	/**
	 * Returns the header length past any extension block. The original length is returned when
	 * there is no extension or the extension can't fit.
	 */
	public int skipRTPExtensions(byte[] buffer, int bufferOffset, int bufferLength, int rtpHeaderLength)
   	{
   		int rtpHeaderLengthOut = rtpHeaderLength;
		// The RTP packet has extension headers
		boolean hasExtensions = (bufferLength > 0 && ((buffer[bufferOffset + 0] >> 4) & 0x01) == 1); 
		// Bit 4 of the first byte is the extension (X) flag. Four bytes are needed for the
		// extension header: a 2-byte profile and a 2-byte length counted in 32-bit words.
		if (hasExtensions && rtpHeaderLengthOut >= 0 && rtpHeaderLengthOut + 4 <= bufferLength)
		{
			int extHeaderLength = ((buffer[bufferOffset + rtpHeaderLengthOut+2] & 0xFF) << 8) + (buffer[bufferOffset + rtpHeaderLengthOut+3] & 0xFF);
	
			// The length word excludes the 4-byte extension header, hence the 1 +. For example, a
			// 12-byte header with length 2 becomes 12 + (3 << 2) = 24.
			rtpHeaderLengthOut = rtpHeaderLengthOut + ((1 + extHeaderLength) << 2);
			// An extension reaching the end of the buffer would leave no payload, so the
			// unextended length is kept.
			if (rtpHeaderLengthOut >= bufferLength)
				rtpHeaderLengthOut = rtpHeaderLength; 
		}
		return rtpHeaderLengthOut;
   	}

    public RTPReceiverReportHandler getReceiverReportHandler()
    {
    	return receiverReportHandler;
    }
    
    public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte [] buffer, int bufferOffset, int bufferLength)
	{
		// A non-negative value means a pending RTP-Info sequence number still waits for its
		// matching packet.
		long seqNum = track.getRTPInfoSeq();

		// Check to see if we need to set the timecode offset
		if (seqNum >= 0 && bufferLength >= 12)
		{
			// Bytes 2 and 3 hold the 16-bit RTP sequence number.
			long rtpSeqNumber = BufferUtils.byteArrayToLong(buffer, bufferOffset + 2, 2);
			
			if (rtpSeqNumber == seqNum)
			{
				// the timestamp from this packet is correlated with the NTP time from the RTPInfo
				long ts = BufferUtils.byteArrayToLong(buffer, bufferOffset + 4, 4);
				long ntptime = track.getRTPInfoNTPTime();
				
				// The leading zero byte keeps BigInteger from reading a 64-bit NTP value with its
				// top bit set as negative.
				byte [] tstmp = new byte[9];
				tstmp[0] = 0x0000;
				BufferUtils.longToByteArray(ntptime, tstmp, 1, 8);
				BigInteger tstmpbi = new BigInteger(tstmp);
				
				BigDecimal tstmpbd = new BigDecimal(tstmpbi);
				// convert from 32.32 fixed-point NTP seconds to milliseconds
				BigDecimal ms_per_frac_sec = new BigDecimal(1.0).divide(new BigDecimal(2).pow(32));
				// For example, NTP 0x0000000180000000 is 1.5 seconds, which gives 1500 ms.
				long ntptime_ms = Math.round(tstmpbd.multiply(ms_per_frac_sec).doubleValue() * 1000.0);
				
				rtcpHandler.setTimeSyncValues(track, ntptime_ms, ts);
				// Clearing the pending sequence makes the pairing happen only once per RTP-Info
				// value.
				track.setRTPInfoSeq(-1);
			}
		}

	}
	
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte [] buffer, int bufferOffset, int bufferLength)
	{		
	}
	
    // handles an incoming STUN message, returns true if the packet was a STUN message
    public boolean handleSTUN(SocketAddress sender, RTPTrack track, RTPPort port, byte[] buffer, int offset, int length)
    {
    	if (STUNMessage.isSTUNMessage(buffer, offset, length))
    	{ // process the STUN message, determine if we need to send an answer
    		
    		
    		// parse the header and attributes of the packet we received
    		int lengthIndex = 20;
    		// Masks the 16-bit type field to its low 10 bits; a binding request becomes 0x01.
    		int methodType = BufferUtils.byteArrayToInt(buffer, offset, 2)& 0x3FF;
    		byte[] transactionID = new byte[12];
    		// The 12-byte transaction ID at bytes 8 to 19 is echoed in the success response.
    		System.arraycopy(buffer, offset+8, transactionID, 0, transactionID.length); 
    		    		
    		String methodTypeStr = Integer.toHexString(methodType);
    		while (methodTypeStr.length() < 4)
    			methodTypeStr = ""+methodTypeStr;

    		InetSocketAddress usernameAddress = null;
    		
    		// Each attribute has a 4-byte type and size header. The walk stops when fewer than 4
    		// bytes remain or an attribute runs past the message.
    		while((lengthIndex+4) <= length)
    		{
    			int attributeType = BufferUtils.byteArrayToInt(buffer, offset+lengthIndex, 2);
    			lengthIndex+=2;
    			
    			int attributeSize = BufferUtils.byteArrayToInt(buffer, offset+lengthIndex, 2);
    			lengthIndex+=2;
    			
    			if ((lengthIndex+attributeSize) > length)
    			{
    				//bad message
    				break;
    			}
    			
    			if (attributeType == 6 && attributeSize > 0)
    			{
    				byte[] usernameBytes = new byte[attributeSize];
    				System.arraycopy(buffer, offset+lengthIndex, usernameBytes, 0, usernameBytes.length);
    			}
    			
    				
    			lengthIndex+=attributeSize;
    			// Attribute values are padded to 4-byte boundaries; a size of 5 skips 3 more
    			// bytes.
    			if ((attributeSize%4)!= 0)
    				lengthIndex+=(4-(attributeSize%4));
    				
    			
    		}
    		
    		
  		
    		
    		// Only binding requests get an answer. Other STUN messages are still consumed, since
    		// true is returned below.
    		if (methodType == 0x01)
    		{
    			String message = Base64.regionMatches(420 / 101, "");
    			String userName = JSON.subSequence("", 86 + 103);
    			// Two packets go out: a binding request carrying ICE-controlled and priority
    			// attributes, then a success response (0x101) with the sender's mapped address.
    			STUNMessage binding = new STUNMessage(1);
    			
    			long controlledValue = 111111;
    			// Evaluates to 0x1FFF, which is 8191.
    			int priorityValue = 0x1F << 8 | 0xFF;
    			
    			byte[] controlled = BufferUtils.longToByteArray(controlledValue);
    			
    			binding.addAttributeUsername(userName);
    			binding.addAttributeICEControlled(controlled);
    			binding.addAttributePriority(priorityValue);
    			
    			
        		binding.addAttributeMessageIntegrity(message.getBytes());
        		binding.addAttributeFingerprint();
        		byte [] requestBytes = binding.serialize();
        		port.sendResponse(requestBytes, 0, requestBytes.length);
        		
        		STUNMessage response = new STUNMessage(0x101, transactionID);
        		response.addAttributeMappedAddress(sender, true);
        		response.addAttributeMessageIntegrity(message.getBytes());
        		response.addAttributeFingerprint();
        		byte [] responseBytes = response.serialize();
        		port.sendResponse(responseBytes, 0, responseBytes.length);
        		
        		
    			
    			
    		}
    		
    		// True tells the caller that the packet was STUN and is not media.
    		return true;
    		
    	}
    	
    	return false;    	
    }

}
