/*
 * Relays MPEG-DASH packetizer items from this server to a downstream repeater connection, writing
 * each item as a message on the client's output stream. Each call to the five-argument play polls
 * the stream's MPEG-DASH packetizer for items after nextSequence and passes them to
 * sendRepeaterItems. That method serializes each holder and hands it to packetOutput, which either
 * frames it as one WOWZ session message (protocol 4) or builds chunk headers in workBuffer and
 * splits the payload into sendChunkSize pieces. When the packetizer id changes, the sequence
 * restarts and a repeater message is queued ahead of the items. init must run before play, and
 * close releases any repeater stream lock taken on the first play.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
    private static final Class<MPEGDashStreamerLiveRepeaterPlayer> logClass = MPEGDashStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence to request next from the packetizer; -1 means start over. After a send it becomes
	 * the last sent sequence plus one, and it returns to -1 whenever the packetizer id changes.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch array for chunk headers, shared by every packetOutput call and grown by
	 * checkWorkBuffer to at least sendChunkSize; packetOutput writes up to 12 header bytes at its
	 * start.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer seen on the last poll; -1 until one is found, so the first packetizer
	 * found always counts as a change.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Set false when a poll finds no packetizer and true when it finds an MPEG-DASH one.
	 */
	private boolean packetizerAvailable = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Decided in init from the repeater name; only when true does the first play lock the repeater
	 * streams.
	 */
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Built once in init and added to every error log line.
	 */
	private String contextStr = "";
	
	/**
	 * contextStr is built last because buildContextStr reads appInstance and mediaStream, which
	 * are only set just before it.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		this.mediaStream  = stream;
		this.liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		this.liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();
		this.appInstance = streams.getAppInstance();
		this.hasLivePacketizer = this.appInstance.containsLiveStreamPacketizer(this.liveStreamRepeaterName);
		contextStr = buildContextStr();
	}
	
	public void close()
	{
		// Releases the repeater stream lock before the base class closes the stream.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only and never shrinks it, and a new array does not keep the old contents.
	 * For example, a 4096-byte buffer is kept for len 128 and replaced by an empty 8192-byte array
	 * for len 8192.
	 */
	protected void checkWorkBuffer(int len)
	{
	    boolean doCreateBuffer = false;
	    if (workBuffer == null)
	        doCreateBuffer = true;
	    else if (workBuffer.length < len)
	        doCreateBuffer = true;
	    if (doCreateBuffer)
	        workBuffer = new byte[len];
	}

	/**
	 * This overload sends nothing and always returns 0; the polling work is done by the overload
	 * without a stream argument.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj amfReqObj, AMFObj stateObj2, AMFObj amfReqProps, long[] timecode)
	{
		return 0;
	}

	/**
	 * Runs one poll-and-send pass and returns the count gathered from the send. Any exception in
	 * the pass is logged with the context string and does not reach the caller.
	 */
	public int play(OutputStream outputStream, AMFObj amfReqObj, AMFObj stateObj2, AMFObj amfReqProps, long[] timecode)
	{
		int sendCount = 0;
		
		// The repeater lock is taken only on the first call, and only when init found a live
		// packetizer under the repeater name.
		if (firstPlay) {
		    if (this.hasLivePacketizer) {
		        String streamName = this.mediaStream.getName();
		        String uniqueName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, null, streamName);
		        String lockedName = Base64.regionMatches(11*37, "");
		        this.streamLock.lockRepeaterStreams(uniqueName, this.appInstance, this.liveStreamPacketizerName, this.liveStreamRepeaterName, lockedName);
		    }
		    firstPlay = false;
		}
        
		// The chunk size is read again on every call, so a change to the client's chunk size
		// applies from the next poll, and the buffer is grown to match.
		sendChunkSize = (int)((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer lsp = mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			// With no packetizer nothing is sent and the call returns 0; a packetizer of another
			// type is also ignored.
			if (lsp == null)
			{
				if (packetizerAvailable)
					packetizerAvailable = false;
			}
			else if (lsp instanceof LiveStreamPacketizerMPEGDash)
			{
				packetizerAvailable = true;
				List<MPEGDashRepeaterHolder> holders = new ArrayList<MPEGDashRepeaterHolder>();
				int newId = lsp.getLiveStreamPacketizerId();
		    	// A new packetizer id means the old sequence numbers no longer apply. For example,
		    	// if lastPacketizerId is 3 and newId is 4, nextSequence goes back to -1 and a
		    	// repeater message is queued first.
		    	if (lastPacketizerId != newId)
		    	{
		    		nextSequence = -1;
		        	String repeaterMessage;
		    	    // The message text depends on whether a packetizer was seen before (id above
		    	    // 0) or this is the first one found (id still -1).
		    	    if (lastPacketizerId > 0)
		    	        repeaterMessage = JSON.subSequence("", 564/149);
		    	    else
		    	        repeaterMessage = Base64.regionMatches(49-56, "");	    	        
					MPEGDashRepeaterHolder holder = MPEGDashRepeaterHolder.createRepeaterMessage(repeaterMessage);
					holders.add(holder);
		    	}
				lastPacketizerId = newId;
				LiveStreamPacketizerMPEGDash lspm = (LiveStreamPacketizerMPEGDash)lsp;
				// Items are appended after any repeater message, so the message is always the
				// first item sent.
				lspm.getRepeaterItemsMPEGDash(holders, nextSequence);
				int cnt = holders.size();
				if (cnt>0)
				{
					sendCount += sendRepeaterItems(holders, outputStream, amfReqObj, stateObj2, amfReqProps, timecode);
					MPEGDashRepeaterHolder lastHolder = holders.get(cnt - 1);
					// For example, if the last holder has sequence 41, the next poll asks for
					// items starting at 42.
					nextSequence = lastHolder.getSequence() + 1;
					// The packetizer is told the items were flushed only after they were written.
					lspm.repeaterItemsMPEGDashflushed();
				}
			}
		}
		catch (Exception e)
		{
		    String stackTraceContextStr = JSON.subSequence("", 6 - -43) + getContextStr() + Base64.regionMatches(58 - 57, "");
			WMSLoggerFactory.getLogger(logClass).error(stackTraceContextStr,e);
		}
		
		return sendCount;
	}

	public boolean play(IMediaStream stream) {
		// Both no-argument-style play overloads always report success and do nothing else.
		return true;
	}

	public boolean play() {
		return true;
	}

	
	/**
	 * Serializes each holder in list order and writes it with the shared workBuffer and
	 * sendChunkSize. Holders that serialize to null are skipped. An exception stops the remaining
	 * holders and is logged here rather than thrown.
	 */
	final private int sendRepeaterItems(List<MPEGDashRepeaterHolder> holders, OutputStream outputStream, AMFObj amfReqObj, AMFObj stateObj2, AMFObj amfReqProps, long[] timecode)
	{
		int sendCount = 0;
		try
		{
			for(MPEGDashRepeaterHolder holder : holders)
			{
				MPEGDashRepeaterHolderSerialized holderSerialized = holder.serialize();
				if (holderSerialized == null)
				    continue;
				packetOutput(outputStream, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), stateObj2, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
		    String stackTraceContextStr = JSON.subSequence("", 49 * 27) + getContextStr() + JSON.subSequence("", 543/82);
			WMSLoggerFactory.getLogger(logClass).error(stackTraceContextStr,e);
		}
		return sendCount;
	}

    /**
     * Writes one message whose payload is the header bytes followed by the data bytes, with size
     * hlen plus dlen. The first message on a fresh state is stamped with an absolute timecode.
     * Later ones are absolute only when the timecode goes backwards; otherwise they carry the
     * delta from the last absolute timecode. For example, after 1000 a timecode of 1040 sends a
     * delta of 40, while 900 sends an absolute 900.
     */
    public int packetOutput(OutputStream outStream, byte[] headerBytes, int hoffs, int hlen, byte[] dataBytes, int doffs, int dlen, long timecode, int type, AMFObj inState, byte[] workBuffer, int sendChunkSize) 
    {
    	int sendCount = 0;
    	
	    try
		{
            int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
            
            int	cid = inState.getId();
            int	src = 1;
            boolean isAbs = true;
            long timecodeDiff;
            boolean newFrame = true;
            int size = hlen + dlen;
            
            // On the write-reference path, header bytes are first copied out of workBuffer into a
            // fresh array, because later steps in this call overwrite workBuffer.
            IFasterByteArrayWriteReference iWriteReference = null;
            if (outStream instanceof IFasterByteArrayWriteReference)
            	iWriteReference = (IFasterByteArrayWriteReference)outStream;
	
            if (!inState.isNew())
              isAbs = timecode < inState.getAbsTimecode();
	
            timecodeDiff = isAbs ? timecode : timecode - inState.getAbsTimecode();
            // The state keeps the raw timecode, so the next call measures its delta against this
            // message.
            inState.setAbsTimecodeLong(timecode);
            inState.setNew(false);
	
            int extendedTimestamp = 0;
            
            // t0 holds the low 24 bits of the timecode field, and an all-ones value is sent as 0.
            // For example, a delta of 0x1000040 gives a t0 of 0x40.
            long t0 = timecodeDiff & 0xffffff;
            if (t0 == 0xffffff)
              t0 = 0;
            // Protocol 4 sends the whole message as one WOWZ session frame: start marker, header,
            // the full payload unsplit, then stop marker.
            if (protocol == 4)
            {
              WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outStream);
              WOWZHeader header = new WOWZHeader();
              header.cid        	= cid;
              header.timecode   	= timecodeDiff;
              header.isTimecodeAbs  = isAbs;
              header.size       	= size;
              header.type       	= type;
              header.src        	= src;
              // updateFlags runs after all header fields are set, so the flags reflect the final
              // values.
              header.updateFlags();
              inState.setSize(size);
              inState.setType(type);
              inState.setTimecode(isAbs ? 0 : timecodeDiff);
              inState.setLastSentAbsTimecode(isAbs);
              inState.setSrc(src);
	
              sendCount += session.sendStart(outStream);
              sendCount += session.writeHeader(outStream, header);
              // A zero-size message writes only the header and the session markers.
              if (size > 0)
              {
                if (iWriteReference != null)
                {
                  if (hlen>0) iWriteReference.write(headerBytes, hoffs, hlen, true);
                  if (dlen>0) iWriteReference.write(dataBytes, doffs, dlen, true);
                }
                else
                {
                  if (hlen>0) outStream.write(headerBytes, hoffs, hlen);
                  if (dlen>0) outStream.write(dataBytes, doffs, dlen);
                }
                sendCount += size;
              }
              sendCount += session.sendStop(outStream);
            }
            else
            {   
              // Chunk basic header and message header
              int workCnt = 0;
              // Header layout: byte 0 holds the channel id, bytes 1 to 3 the timestamp
              // (big-endian), bytes 4 to 6 the size (big-endian), byte 7 the type, and bytes 8 to
              // 11 the source (little-endian). For example, a size of 300 (0x00012C) is written as
              // 00 01 2C.
              workBuffer[0] = (byte)(0xff & cid);
              if (t0 >= 0xffffff)
              {
                workBuffer[1] = (byte)(0xff);
                workBuffer[2] = (byte)(0xff);
                workBuffer[3] = (byte)(0xff);
                extendedTimestamp = 1;
              }
              else
              {
                workBuffer[1] = (byte)(0xff & (t0>>16));
                workBuffer[2] = (byte)(0xff & (t0>>8));
                workBuffer[3] = (byte)(0xff & (t0));
              }
              workBuffer[4] = (byte)(0xff & (size>>16));
              workBuffer[5] = (byte)(0xff & (size>>8));
              workBuffer[6] = (byte)(0xff & (size));
              workBuffer[7] = (byte)(type);
              workCnt += 8;
              inState.setSize(size);
              inState.setType(type);
              inState.setTimecode(isAbs ? 0 : timecodeDiff);
              // The 4-byte source field is added only for absolute timecodes or a changed source,
              // so the header is 12 bytes in those cases and 8 otherwise.
              if (isAbs || inState.getSrc() != src)
              {
                workBuffer[8] = (byte)(0xff & (src));
                workBuffer[9] = (byte)(0xff & (src>>8));
                workBuffer[10] = (byte)(0xff & (src>>16));
                workBuffer[11] = (byte)(0xff & (src>>24));
                workCnt += 4;
                inState.setSrc(src);
              }
              inState.setLastSentAbsTimecode(isAbs);
              // A channel id of 64 or more replaces byte 0 with a 2-byte or 3-byte extended form.
              // For example, cid 100 gives cidExt 36 in 2 bytes, and cid 400 gives cidExt 336,
              // written low byte 0x50 then high byte 0x01.
              if (cid >= 64)
              {
                int cidExt = cid - 64;
                int headerExtLen = (cidExt > 0xff) ? 3 : 2;
                byte[] extHeader = new byte[headerExtLen];
                // The 0x40 marker, plus 1 for the 3-byte form, is set only for the 8-byte header;
                // with the 12-byte header the first byte stays 0.
                if (newFrame && workCnt<12)
                  extHeader[0] = (byte)(0x40 + (headerExtLen - 2));
                extHeader[1] = (byte)(0xff & (cidExt));
                if (headerExtLen == 3)
                  extHeader[2] = (byte)(0xff & (cidExt>>8));
                if (iWriteReference != null)
                {
                  iWriteReference.write(extHeader, 0, extHeader.length, true);
                  byte[] buf = new byte[workCnt -1];
                  System.arraycopy(workBuffer, 1, buf, 0, workCnt -1); 
                  iWriteReference.write(buf, 0, buf.length, true); 
                }
                else
                {
                  outStream.write(extHeader, 0, extHeader.length);
                  // Byte 0 of workBuffer is skipped because extHeader stands in for it.
                  outStream.write(workBuffer, 1, workCnt -1);
                }
                sendCount += workCnt + extHeader.length -1;
              }
              else
              {
                // For a small channel id, 0x40 marks the 8-byte form. For example, cid 5 gives
                // 0x45 with 8 bytes and 0x05 with 12 bytes.
                if (newFrame && workCnt<12)
                  workBuffer[0] |= 0x40;
                if (iWriteReference != null)
                {
                  byte[] buf = new byte[workCnt]; 
                  System.arraycopy(workBuffer, 0, buf, 0, workCnt); 
                  iWriteReference.write(buf, 0, buf.length, true); 
                }
                else
                {
                  outStream.write(workBuffer, 0, workCnt);
                }
                sendCount += workCnt;
              }
              // The extended timestamp follows the message header as 4 big-endian bytes.
              if (extendedTimestamp != 0)
              {
                workBuffer[0] = (byte)(0xff & (timecodeDiff>>24));
                workBuffer[1] = (byte)(0xff & (timecodeDiff>>16));
                workBuffer[2] = (byte)(0xff & (timecodeDiff>>8));
                workBuffer[3] = (byte)(0xff & (timecodeDiff));
                
                if (iWriteReference != null)
                {
                  byte[] buf = new byte[4];
                  System.arraycopy(workBuffer, 0, buf, 0, 4);
                  iWriteReference.write(buf, 0, buf.length, true);
                }
                else
                	outStream.write(workBuffer, 0, 4);
                sendCount = 4;
              }
              // The payload is sent in pieces of up to sendChunkSize bytes, drawn from the header
              // bytes first and then from the data bytes. For example, with hlen 10, dlen 300 and
              // a chunk size of 128, the pieces are 10+118, 128 and 54 bytes, and the second and
              // third each get a continuation header.
              if (size > 0)
              {
                int tmpSize = hlen + dlen;
                int hofs=0;
                int dofs=0;
                int wlen = 0;
                do	
                {
                  // Continuation chunks get a type 3 header
                  if ((hofs + dofs) > 0)
                  {
                    if (cid >= 64)
                    {
                      int cidExt = cid - 64;
                      int headerExtLen = (cidExt > 0xff) ? 3 : 2;
                      workBuffer[0] = (byte)(0xc0 + (headerExtLen - 2));
                      workBuffer[1] = (byte)(0xff & (cidExt));
                      if (headerExtLen == 3)
                        workBuffer[2] = (byte)(0xff & (cidExt>>8));
                      
                      if (iWriteReference != null)
                      {
                      	byte[] buf = new byte[headerExtLen];
                      	System.arraycopy(workBuffer, 0, buf, 0, headerExtLen);
                        iWriteReference.write(buf, 0, buf.length, true);
                      }
                      else
	                      outStream.write(workBuffer, 0, headerExtLen);
                      sendCount += headerExtLen;
                    }
                    else
                    {
                      workBuffer[0] = (byte)(0xc0 | (cid));
                      if (iWriteReference != null)
                      {
                      	byte[] buf = new byte[1];
                      	System.arraycopy(workBuffer, 0, buf, 0, 1);
                        iWriteReference.write(buf, 0, buf.length, true);
                      }
                      else
                    	  outStream.write(workBuffer, 0, 1);
                      sendCount++;
                    }
                    // When an extended timestamp is in use, it is repeated after every
                    // continuation header.
                    if (extendedTimestamp != 0)
                    {
                      workBuffer[0] = (byte)(0xff & (timecodeDiff>>24));
                      workBuffer[1] = (byte)(0xff & (timecodeDiff>>16));
                      workBuffer[2] = (byte)(0xff & (timecodeDiff>>8));
                      workBuffer[3] = (byte)(0xff & (timecodeDiff));
                      if (iWriteReference != null)
                      {
                      	byte[] buf = new byte[4];
                      	System.arraycopy(workBuffer, 0, buf, 0, 4);
                        iWriteReference.write(buf, 0, buf.length, true);
                      }
                      else
	                      outStream.write(workBuffer, 0, 4);
                      sendCount = 4;
                    }
                  }
                  // wlen is capped at the bytes still unsent. sendChunkSize must be positive; at 0
                  // no bytes are written, the offsets never advance and the loop does not end.
                  wlen = sendChunkSize;
                  if (wlen > (tmpSize - (hofs + dofs)))
                    wlen = (tmpSize - (hofs + dofs));
                  
                  // The header bytes are used up before any data bytes go into the same piece.
                  if (wlen>0 && hofs < hlen)
                  {
                    int wlen2 = wlen;
                    if (wlen2 > (hlen - hofs))
                      wlen2 = (hlen - hofs);
                    if (iWriteReference != null)
                    	iWriteReference.write(headerBytes, hoffs+hofs, wlen2, true);
                    else
	                    outStream.write(headerBytes, hoffs+hofs, wlen2);
                    hofs += wlen2;
                    sendCount += wlen2;
                    wlen -= wlen2;
                  }				
                  // Whatever room the header part left in this piece is filled with data bytes.
                  if (wlen>0 && dofs < dlen)
                  {
                    int wlen3 = wlen;
                    if (wlen3 > (dlen - dofs))
                      wlen3 = (dlen - dofs);
                    if (iWriteReference != null)
                    	iWriteReference.write(dataBytes, doffs+dofs, wlen3, true);
                    else
	                    outStream.write(dataBytes, doffs+dofs, wlen3);
                    dofs += wlen3;
                    sendCount += wlen3;
                    wlen -= wlen3;
                  }
                }
                while((hofs + dofs) < tmpSize);
              }

            }
		}
		catch (Exception e)
		{
		    // Write failures are logged with the context, and the count reached before the failure
		    // is still returned.
		    String stackTraceContextStr = Base64.regionMatches(-51 - -52, "") + getContextStr() + JSON.subSequence("", 39*47);
			WMSLoggerFactory.getLogger(logClass).error(stackTraceContextStr,e);
		}
	    
		return sendCount;
    }

	public String getContextStr() {
		return contextStr;
	}

	/**
	 * Joins the application name, instance name and stream name with no separator. Each part has
	 * its own try, so a missing or failing part is left out while the others remain.
	 */
	final private String buildContextStr() {
		String str = "";
		try {
			if (this.appInstance != null)
				str = this.appInstance.getApplication().getName()+""+this.appInstance.getName();
		}
		catch (Exception e) {}
		try {
			if (this.mediaStream != null)
				str += ""+this.mediaStream.getName();
		}
		catch (Exception e) {}		
		return str;
	}
	
}
