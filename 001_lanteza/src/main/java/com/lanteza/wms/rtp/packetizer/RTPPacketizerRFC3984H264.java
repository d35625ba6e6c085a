/*
 * Turns H.264 video carried in FLV-style AMF packets into RTP payloads using the RFC 3984 packet
 * forms: one NAL unit per packet, STAP-A aggregation (type 24) and FU-A fragmentation (type 28). A
 * codec config packet only stores the decoded AVC configuration in fields, and later frames read
 * their NAL length-prefix size from it. Each payload buffer leaves its first 12 bytes free, the
 * size of a fixed RTP header, and is queued with addPendingBlock before writePendingBlocks sends
 * the queue. The multi mode shares the pendingFragments list and its counters with
 * flushPendingFragments, while getDescribeInfo builds the SDP text for the track from the first
 * packet and the track info.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
 	/**
 	 * Upper bound on the RTP payload, not counting the 12 header bytes; NAL units above it are
 	 * fragmented and aggregates are kept at or below it.
 	 */
 	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be aggregated in multi mode; they point into the AMF packet's buffer,
	 * so the list is emptied before each handle call returns.
	 */
	protected List<PacketFragment> pendingFragments=new ArrayList<PacketFragment>();
	/**
	 * When true, multi mode splits a large NAL unit into fragments of nearly equal size instead of
	 * full fragments plus one short tail.
	 */
	protected boolean isBalanced=true;

	/**
	 * Count and total byte length of pendingFragments; the code that flushes resets both to zero
	 * so they stay in step with the list.
	 */
	protected int pendingCount=0;
	protected int pendingSize=0;
	protected long lastTimecode=-1;
	
	/**
	 * Picks single or multi mode in handleAMFPacket; it may be replaced by a stream property on
	 * the first call.
	 */
	protected boolean singleOptimization=true;
	/**
	 * Set on the first handleAMFPacket call so the property is read only once, even when the
	 * stream or its properties are null.
	 */
	protected boolean inited=false;


	protected H264CodecConfigParts h264CodecConfigPart=null;
 	protected H264CodecConfigInfo h264CodecConfigInfo=null;
 	
 
 	public RTPPacketizerRFC3984H264()
 	{
 		// Payload type 97 falls in the RTP dynamic range, so the SDP built in getDescribeInfo must
 		// map it to the codec.
 		sdpTypeId=97;
 	}
 	
	/**
	 * Chooses the single or multi optimization packetizer. The choice
	 * is read once from the stream properties into
	 * <code>singleOptimization</code>.
	 */
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream,RTPTrack videoTrack, AMFPacket amfPacket, long baseTimecode)
	{
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// The value already in the field, true by default, is the fallback when the
					// property is absent.
					singleOptimization = props.getPropertyBoolean(JSON.subSequence("", 3 - -15), singleOptimization);
				}
				
			}
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, videoTrack, amfPacket, baseTimecode);
		return handleAMFPacketMultiOptimization(outputStream, stream, videoTrack, amfPacket, baseTimecode);
	}

	
	/*
	 * Packs small NAL units together into aggregation packets up to the
	 * max packet size and fragments NAL units that are too large.
	 */
 	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream,RTPTrack videoTrack, AMFPacket amfPacket, long baseTimecode)
	{
		int bytesWritten = 0;
		
		// RTCP goes out before any check on the packet, so even a short or config packet can
		// produce RTCP bytes.
		bytesWritten += rtcpSender.sendRTCP(outputStream,this,stream,videoTrack,amfPacket,baseTimecode);
		
		try
		{
			// Packets under 9 bytes are skipped; the five-byte FLV video header plus a length
			// prefix must fit.
			if (amfPacket.getSize() >= 9)
			{
				// byte 0 indicates the type of video and codec used
				// byte 1 is 0 if this is the codec info record
				
				byte[] dataBuffer = amfPacket.getData();

				int dataLen = amfPacket.getSize();
				
				int frameType = amfPacket.getFirstByte();
				FLVUtils.getVideoCodec(frameType);
				
				int packetType = amfPacket.getSecondByte();
				
				if (FLVUtils.isVideoCodecConfig(frameType, packetType))
				{
					if (packetType == 0)
					{
						// The AVC configuration record starts after the five-byte FLV video
						// header; both the split parts and the decoded info are kept for later
						// frames.
						h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer, 5, dataLen-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = videoTrack.getTimescale();
					
					// Converts milliseconds to track units, e.g. base 1000 plus offset 40 at
					// timescale 90000 gives 1040*90000/1000 = 93600.
					long timecode = (baseTimecode + FLVUtils.getVideoTimecodeOffset(dataBuffer)) * timeScale / 1000L;
					
					lastTimecode = timecode;
	
					// Four-byte length prefixes are assumed until a config record has been
					// decoded.
					int nalUnitLength = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLength = h264CodecConfigInfo.getNALUnitLen(); 
			
					int start = 5;
					int nalLen = 0;
					
					for(;;)
					{
						// Stops when not even a full length prefix is left.
						if (start + nalUnitLength > dataLen)
							break;
						
						nalLen = BufferUtils.byteArrayToInt(dataBuffer,start,nalUnitLength);
						
						start += nalUnitLength;
						
						// A zero, negative or overrunning length ends parsing of this packet;
						// units queued before it are still flushed and written below.
						if ((nalLen <= 0) || ((start+nalLen)>dataLen))
							break;
						
						if (nalLen > maxPacketSize)
						{
							// Pending small units are flushed first so packets keep the NAL order
							// of the frame.
							if(pendingCount>0)
			            	{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
			            		pendingCount=0;
			            		pendingSize=0;
			            	}
			            
							int readLen=0;
							
							if (isBalanced)
							{
								int lenBody=maxPacketSize-2;
								
								// The NAL header byte is sent in the FU bytes, so nalLen-1 body
								// bytes are split; for nalLen 3000 and lenBody 1358, parts = 2 + 1
								// = 3 and partSize = 999 + 1 = 1000, giving fragments of 1000,
								// 1000 and 999.
								int parts = ((nalLen-1) / lenBody) + ((((nalLen-1) % lenBody) > 0)?1:0);
								int partSize = ((nalLen-1) / parts) + ((((nalLen-1) % parts) > 0)?1:0);
								
								int hdr = dataBuffer[start];
								// The i bound caps the loop at parts+1 fragments; readLen reaching
								// nalLen-1 ends it normally.
								for(int i=0; readLen<(nalLen-1) && (i<parts+1); i++)
								{
									int lenSend=partSize;
									if (readLen+lenSend>nalLen-1)
										lenSend=nalLen-1-readLen;
									
									byte[] sendFragBuf=new byte[lenSend+14];
					    			addPendingBlock(new PendingBlock(sendFragBuf, sendFragBuf.length, timecode));
									// FU indicator: keeps the F and NRI bits of the NAL header and
									// sets type 28.
									sendFragBuf[12]=(byte)((hdr&0xE0)|28);
									// FU header: start bit 0x80 on the first fragment, end bit
									// 0x40 once all nalLen-1 body bytes are covered, and the
									// original NAL type in the low five bits.
									sendFragBuf[13]=(byte)(((i==0)?0x80:0)|(((readLen+lenSend)==nalLen-1)?0x40:0)|(hdr&0x1F));
									System.arraycopy(dataBuffer, start+1+readLen , sendFragBuf, 14, lenSend);
									readLen+=lenSend;
								}
							}
							else
							{
								int hdr = dataBuffer[start];
								// readLen starts at 1 to skip the NAL header byte; for nalLen 3000
								// the body chunks are 1358, 1358 and 283.
								readLen=1;
								for(int i=0; readLen<nalLen; i++)
								{
									int lenSend=maxPacketSize-2;
									if (readLen+lenSend>nalLen)
										lenSend=nalLen-readLen;
									
									byte[] sendFragBuf=new byte[lenSend+14];
				        			addPendingBlock(new PendingBlock(sendFragBuf, sendFragBuf.length, timecode));
									sendFragBuf[12]=(byte)((hdr&0xE0)|28);
									sendFragBuf[13]=(byte)(((i==0)?0x80:0)|(((readLen+lenSend)==nalLen)?0x40:0)|(hdr&0x1F));
									System.arraycopy(dataBuffer, start+readLen , sendFragBuf, 14, lenSend);
									readLen+=lenSend;
								}
							}
						}
						else
						{
							// if adding the NAL unit would exceed the max size then send the pending fragments
							if (1+(2*(pendingCount+1))+((pendingSize+nalLen)) > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
			            		pendingCount=0;
			            		pendingSize=0;
							}
				
							pendingFragments.add(new PacketFragment(dataBuffer,start,nalLen));
							pendingCount++;
				            pendingSize+=nalLen;            
						}
						// Skips past the unit whether it was fragmented or queued; the queued
						// fragment still refers to these bytes.
						start += nalLen;
					
						if(start >= dataLen)
							break;			
					}
					
					// Leftover units are flushed at the end of every frame, so aggregates never
					// span two timecodes.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
	            		pendingCount=0;
	            		pendingSize=0;
					}

					// Sends every block queued for this frame; the returned count is added to the
					// RTCP bytes.
					bytesWritten += writePendingBlocks(outputStream,videoTrack,sdpTypeId);
				}
			}	
		}
        catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.regionMatches(95-43, ""),e);
		}
		
		return bytesWritten;
	}
	

	/**
	 * Empties pendingFragments into one queued block: a lone unit goes out as a plain single-NAL
	 * payload, two or more as a STAP-A payload sized from the passed count and size.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timecode)
	{
		int rtpPacketSize=12;
        
        int cnt=pendingFragments.size();
        if(cnt>0)
        {
            if(cnt==1)
            {
                PacketFragment pf=pendingFragments.remove(0);
                byte[] fpbuf= new byte[rtpPacketSize + pf.getLen()];
    			addPendingBlock(new PendingBlock(fpbuf, fpbuf.length, timecode));
                System.arraycopy(pf.getBuffer(), pf.getOffset(), fpbuf, 12, pf.getLen());
            }
            else
            {
                // 13 = 12 header bytes plus the STAP-A type byte; each unit then adds a two-byte
                // length and its data.
                byte[] fragBuf=new byte[13 + (2*pendingCount) + pendingSize];
    			addPendingBlock(new PendingBlock(fragBuf, fragBuf.length, timecode));
                fragBuf[12]=24;
                // pos is relative to the end of the 12 header bytes and starts at 1, past the type
                // byte.
                int pos=1;
                int cntr=cnt;
                for(;cntr>0;cntr--)
                {
                    PacketFragment sfrag=pendingFragments.remove(0);
    				// Each unit is preceded by its length in two bytes.
    				BufferUtils.intToByteArray(sfrag.getLen(), fragBuf, rtpPacketSize+pos, 2);
                    pos+=2;
                    System.arraycopy(sfrag.getBuffer(),sfrag.getOffset(), fragBuf, rtpPacketSize+pos , sfrag.getLen());
                    pos+=sfrag.getLen();
                }
            }
        }
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream,RTPTrack videoTrack)
	{
		// Nothing is held between calls, since each handle call flushes and writes its own blocks,
		// so this returns 0.
		int bytesWritten = 0;
		
		return bytesWritten;	
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket metaData, AMFPacket firstPacket, int length, int timescale)
	{	
		StringBuffer out=new StringBuffer();
		
		// A timescale of zero or less falls back to 90000, the usual RTP video clock.
		if (timescale <= 0) timescale = 90000;
		
		try
		{
			String fmt="";
			fmt = Base64.regionMatches(745/111, "");
			
			String sizeSendStr=null;
			String sizeUseStr=null;
			double frameRate=0.0;

			boolean useDisplaySize = false;
			
			if (videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{					
						// The property falls back to false when any link from track to application
						// instance is missing.
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches(13*53, ""), useDisplaySize);
					}
				}
			}
			
			long dur = (metaData==null) ? 0 : metaData.getAbsTimecode();
			
			// The first packet is read as an AVC configuration record starting after the five-byte
			// FLV video header.
			if (firstPacket != null && firstPacket.getSize() >= 7)
			{
				H264CodecConfigParts codecConfigPart = null;
				H264CodecConfigInfo codecConfigInfo = null;
				
				int start=5;
				
				byte []dbuf=firstPacket.getData();
				codecConfigPart=H264Utils.breakApartAVCC(dbuf,start, firstPacket.getSize()-5);
				
				if (codecConfigPart != null)
				{
					try
					{
						// A decode failure is swallowed here, leaving size and frame rate unset
						// while the format parameters below are still built from the split parts.
						codecConfigInfo=H264Utils.decodeAVCC(dbuf,start);
						if (codecConfigInfo != null)
						{
							// set the framerate
							frameRate=codecConfigInfo.frameRate;

							if (useDisplaySize)
							{
								sizeSendStr = (codecConfigInfo.displayWidth+""+codecConfigInfo.displayHeight);
								sizeUseStr = (Base64.regionMatches(788/124, "")+codecConfigInfo.displayHeight+""+codecConfigInfo.displayWidth);
							}
							else
							{
								sizeSendStr = (codecConfigInfo.width+""+codecConfigInfo.height);
								sizeUseStr = (Base64.regionMatches(76-47, "")+codecConfigInfo.height+""+codecConfigInfo.width);
							}

						}
					}
					catch (Exception e) {}
			        	
			        // Profile level id and parameter sets are appended to fmt only when non-empty.
			        String profileLevelId=codecConfigPart.getProfileLevelIdStr();
			        if (profileLevelId.length() > 0)
			        	fmt+=(JSON.subSequence("",25*25)+profileLevelId.toUpperCase());
			        
			        String spropParametersets=codecConfigPart.getSpropParameterSetsStr();
			        if (spropParametersets.length() > 0)
			        	fmt+=(Base64.regionMatches(-33-(-37), "")+spropParametersets);
				}
			}
			
			// Missing sizes fall back to the stream's video track: stored track info for one
			// string, frame or display dimensions for the other.
			if (((sizeUseStr == null) || (sizeSendStr == null)) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
			        RTPTrack vTrack = rtpStream.getVideoTrack();
			        if (vTrack != null)
			        {
			        	if (sizeUseStr == null)
			        	{
				        	// no size found, see if the track info has it
				        	String rc = vTrack.getTrackInfo(JSON.subSequence("", 59 * 17));
				        	if (rc != null)
				        		sizeUseStr = rc;
			        	}
			        	
			        	if (sizeSendStr == null)
			        	{
			        		int sizeX = vTrack.getFrameWidth();
			                int sizeY = vTrack.getFrameHeight();
			                if (useDisplaySize)
			                {
					        	sizeX = vTrack.getDisplayWidth();
					        	sizeY = vTrack.getDisplayHeight();	
			                }
			                
				        	// Only positive width and height are used.
				        	if (sizeX > 0 && sizeY > 0)
				        	{
				                sizeSendStr = (sizeX+""+sizeY);
				        	}
			        	}
			        	
			        }
				}
			}
			
		    int sdpTypeId=this.sdpTypeId;
		 
		    // Lines are appended in a fixed order; the size and frame-rate lines are added only
		    // when a value was found.
		    out.append(Base64.regionMatches(51*57, "")+sdpTypeId+Base64.regionMatches(-48-(-58), "")+timescale+JSON.subSequence("",11-2));
			out.append(Base64.regionMatches(722/147, "")+sdpTypeId+" "+fmt+JSON.subSequence("",1022/228));

			if (sizeUseStr != null)
				out.append(Base64.regionMatches(42-36, "")+sizeUseStr+JSON.subSequence("",-41-14));
			
			if (sizeSendStr != null)
				out.append(Base64.regionMatches(88+82, "")+sdpTypeId+" "+sizeSendStr+Base64.regionMatches(23*31, ""));
			
			if(frameRate>0.0)
				out.append(JSON.subSequence("",125+107)+frameRate+JSON.subSequence("",13*39));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.subSequence("", 31 * 19), e);
		}
		
		
	    // An RTPDescribeInfo is returned even after an exception, holding whatever text was built
	    // before it.
	    RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(out.toString());
		describeInfo.setTimescale(timescale);
	    describeInfo.setSDPTypeId(sdpTypeId);
	
	    return describeInfo;
	}

/**
 * Packetizes each AMF packet on its own.
 * 
 * If the packet holds more than one NAL unit, none of them needs
 * fragmenting and their aggregation (1+(2*count)+length) fits in
 * the max packet size, they are all put in a single aggregation
 * RTP packet.
 * 
 * Otherwise each NAL unit gets its own RTP packet, and NAL units
 * larger than the max packet size are fragmented.
 * 
 * The packets of an AMF packet are written all at once at the end.
 */
 	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream,RTPTrack videoTrack, AMFPacket amfPacket, long baseTimecode)
	{
		// Unlike multi mode, nothing is carried between calls here: every NAL unit of the frame is
		// packed and written within this call.
		int bytesWritten = 0;
		
		bytesWritten += rtcpSender.sendRTCP(outputStream,this,stream,videoTrack,amfPacket,baseTimecode);
		
		try
		{
			if (amfPacket.getSize() >= 9)
			{
				// byte 0 indicates the type of video and codec used
				// byte 1 is 0 if this is the codec info record
				
				byte[] dataBuffer = amfPacket.getData();

				int dataLen = amfPacket.getSize();
				
				int frameType = amfPacket.getFirstByte();
				FLVUtils.getVideoCodec(frameType);
				
				int packetType = amfPacket.getSecondByte();
				
				if (FLVUtils.isVideoCodecConfig(frameType, packetType))
				{
					if (packetType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(dataBuffer, 5, dataLen-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(dataBuffer, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					int timeScale = videoTrack.getTimescale();
					
					long timecode = (baseTimecode + FLVUtils.getVideoTimecodeOffset(dataBuffer)) * timeScale / 1000L;
					
					lastTimecode = timecode;
	
					int nalUnitLength = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLength = h264CodecConfigInfo.getNALUnitLen(); 
			
					int start = 5;
					int nalLen = 0;
					
					/*
					 * In this first method we are looking at the NALs before we create the RTP
					 * packet.  If we have more than one, we will attempt to make an aggregate
					 * RTP packet instead of individual packets.
					 */
					int nalCount=0;
					int aggregateSize=0;
					boolean needFragment=false;
					
					// First pass only measures: count of units, aggregate size and whether any
					// unit exceeds the max size.
					for(;;)
					{
						if (start + nalUnitLength > dataLen)
							break;
						
						nalLen = BufferUtils.byteArrayToInt(dataBuffer,start,nalUnitLength);
						
						start += nalUnitLength;
						
						if ((nalLen <= 0) || ((start+nalLen)>dataLen))
							break;
						
						nalCount++;
						// Each unit costs its two-byte length plus its data in an aggregate.
						aggregateSize += ((2+nalLen));
						if (nalLen > maxPacketSize)
						{
							needFragment=true;
						}
						start += nalLen;
					
						if(start >= dataLen)
							break;			
					}
					
					// Adds the STAP-A type byte; e.g. units of 10, 20 and 30 bytes give 6+60+1 =
					// 67.
					aggregateSize++;

					/*
					 * Now that we know how many NALs we have found, we will build the packets
					 * itself.  We will either aggregate and then write the NALs or we will
					 * attempt to fragment the big ones.
					 */
					if (!needFragment && (nalCount > 1) && (aggregateSize <= this.maxPacketSize))
					{
					   	byte[] aggregateBuf=new byte[aggregateSize+12];
		    			addPendingBlock(new PendingBlock(aggregateBuf, aggregateBuf.length, timecode));
					    int pos = 0;
					    // 0x18 is 24, the STAP-A type.
					    aggregateBuf[12+(pos++)] = 0x18;

						start = 5;
						nalLen = 0;
						
						// Second pass repeats the same parse and stop rules as the first, so it
						// copies exactly the units that were counted.
						for(;;)
						{
							if (start + nalUnitLength > dataLen)
								break;
							
							nalLen = BufferUtils.byteArrayToInt(dataBuffer,start,nalUnitLength);
							
							start += nalUnitLength;
							
							if ((nalLen <= 0) || ((start+nalLen)>dataLen))
								break;							
							BufferUtils.intToByteArray(nalLen, aggregateBuf, 12+pos, 2);
							pos+=2;
							System.arraycopy(dataBuffer, start, aggregateBuf, 12+pos , nalLen);
							pos+=nalLen;	
							start += nalLen;
						
							if(start >= dataLen)
								break;			
						}
					}
					else
					{
						start = 5;
						nalLen = 0;						
						for(;;)
						{
							if (start + nalUnitLength > dataLen)
								break;
							
							nalLen = BufferUtils.byteArrayToInt(dataBuffer,start,nalUnitLength);
							
							start += nalUnitLength;
							
							if ((nalLen <= 0) || ((start+nalLen)>dataLen))
								break;
							
							// Units that fit go out as single-NAL payloads with no extra header.
							if (nalLen <= this.maxPacketSize)
							{
								byte[] sendBuf=new byte[nalLen+12];
			        			addPendingBlock(new PendingBlock(sendBuf, sendBuf.length, timecode));
								System.arraycopy(dataBuffer,start, sendBuf, 12, nalLen);
							}
							else
							{
								// Full-size fragments of maxPacketSize-2 body bytes, with readLen
								// starting at 1 to skip the NAL header byte, as in the unbalanced
								// multi mode.
								int readLen=1;
								int lenBody=this.maxPacketSize-2;
								int hdr = dataBuffer[start];
								for(int i=0; readLen<nalLen; i++)
								{
									int lenSend=lenBody;
									if (readLen+lenSend>nalLen)
										lenSend=nalLen-readLen;
									byte[] sendFragBuf=new byte[lenSend+14];
				        			addPendingBlock(new PendingBlock(sendFragBuf, sendFragBuf.length, timecode));
									sendFragBuf[12]=(byte)((hdr&0xE0)|28);
									// The end bit is set once readLen+lenSend reaches nalLen; the
									// start bit only on the first fragment.
									sendFragBuf[13]=(byte)(((i==0)?0x80:0)|(((readLen+lenSend)>=nalLen)?0x40:0)|(hdr&0x1F));
									System.arraycopy(dataBuffer, start+readLen , sendFragBuf, 14, lenSend);
									readLen+=lenSend;
								}
							}
							start += nalLen;
						
							if(start >= dataLen)
								break;			
						}
										
					}
					
					// Writes every block queued by either branch in the order it was added.
					bytesWritten += writePendingBlocks(outputStream,videoTrack,sdpTypeId);
				}
			}	
		}
        catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.subSequence("",116-64),e);
		}
		
		return bytesWritten;
	}
}
