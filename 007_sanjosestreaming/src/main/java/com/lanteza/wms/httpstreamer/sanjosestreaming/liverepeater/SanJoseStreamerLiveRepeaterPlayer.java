/*
 * Feeds a client stream from a live packetizer's repeater items, writing each item as framed media
 * packets. init records the stream, the packetizer and repeater names, and whether the repeater is
 * registered. The first play call locks the repeater streams and close unlocks them. Each play
 * call looks up the packetizer, fetches items newer than lastSequence, serializes them in
 * sendHolders and writes them with packetOutput. packetOutput uses either WOWZ session framing or
 * chunk headers split at the client's send chunk size. lastSequence, packetizerId and the reused
 * work buffer carry state from one call to the next.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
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

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> className = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Next sequence number to request; -1 means start over, as after a packetizer change.
	 */
	private long		lastSequence = -1;
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * Id of the packetizer last read; a different id on a later call means a new packetizer
	 * instance.
	 */
	private int packetizerId = -1;
	private boolean packetizerFound = true;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init from whether the application instance holds a packetizer under the repeater
	 * name.
	 */
	private boolean repeaterPresent = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;

	private String contextStr = "";

	public SanJoseStreamerLiveRepeaterPlayer()
	{
		super();
	}

	@Override
	public void init(IMediaStream mediaStream, MediaStreamMap map)
	{
		super.init(mediaStream, map);
		this.mediaStream = mediaStream;
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
		repeaterName = this.mediaStream.getLiveStreamRepeater();
		appInstance = map.getAppInstance();
		repeaterPresent = appInstance.containsLiveStreamPacketizer(repeaterName);
		contextStr = buildContextStr();
	}
	
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);	
		super.close();
	}
	
	/**
	 * Grows the buffer to at least chunkLen and never shrinks it, so a later, smaller chunk size
	 * reuses the larger array.
	 */
	protected void checkWorkBuffer(int chunkLen)
	{
		boolean reallocate = false;
		
		if(workBuffer == null)
			reallocate = true;
		else if(workBuffer.length < chunkLen)
			reallocate = true;
		
		if(reallocate == true)
			workBuffer = new byte[chunkLen];		
	}	
	
	public int play(IMediaStream stream, OutputStream os, AMFObj videoConfig, AMFObj audioConfig, AMFObj amfOffsets, long[] offsets)
	{
		return 0;
	}

	public int play(OutputStream outstream, AMFObj videoConfig, AMFObj audioConfig, AMFObj amfOffsets, long[] offsets)
	{
		int totalBytes = 0;
		
		// The lock is taken only once, on the first call, and only when init found the repeater
		// registered; close releases it.
		if (firstPlay)
		{
			if (repeaterPresent)
			{
				String streamName = this.mediaStream.getName();
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

				String uniqueId = Base64.regionMatches(43 * 3, "");
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName, uniqueId);
			}
			
			firstPlay = false;
		}

		Client client = (Client) mediaStream.getClient();
		// The client's send chunk size sets both the work buffer size and the piece size that
		// packetOutput uses for this call.
		sendChunkSize = client.getSendChunkSize();
		
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = this.mediaStream.getName();

			// With no packetizer yet, or one of another kind, the call writes nothing and the next
			// call tries again.
			ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (liveStreamPacketizer == null)
			{
				if (packetizerFound == true)
				{
					packetizerFound = false;
				}

				return totalBytes;
			}
			
			if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSanJose))
				return totalBytes;

			packetizerFound = true;
			
			List<SanJoseRepeaterHolder> repeaterHolderList = new ArrayList<SanJoseRepeaterHolder>();
			
			int lstreamPacketizerId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLiveStreamPacketizerId();
			// On a new packetizer id the sequence restarts and a control message goes first in the
			// list. Its text depends on whether a positive id had been seen before.
			if (packetizerId != lstreamPacketizerId)
			{
				lastSequence = -1;
				
				repeaterHolderList.add(SanJoseRepeaterHolder.createRepeaterMessage((packetizerId > 0)?Base64.regionMatches(37 * 49, ""):Base64.regionMatches(57-(-6), "")));
			}
			packetizerId = lstreamPacketizerId;
			
			((LiveStreamPacketizerSanJose)liveStreamPacketizer).getRepeaterItemsSanJose(repeaterHolderList, lastSequence);
			
			int l = repeaterHolderList.size();
			if(l > 0)
			{
				totalBytes += sendHolders(repeaterHolderList, outstream, videoConfig, audioConfig, amfOffsets, offsets);
				// The next request starts one past the last sequence fetched; for example, items
				// 41 to 43 leave lastSequence at 44.
				lastSequence = repeaterHolderList.get(l-1).getSequence() + 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(className).error(Base64.regionMatches(716 / 134, "")+getContextStr()+JSON.subSequence("", 1004 / 216), e);
		}
		
		return totalBytes;
	}

	public boolean play(IMediaStream stream)
	{        
		return true;
	}

	public boolean play()
	{        
		return true;
	}

	private final int sendHolders(List<SanJoseRepeaterHolder> repeaterHolderList, OutputStream outstream, AMFObj videoConfig, AMFObj audioConfig, AMFObj amfOffsets, long[] offsets)
	{
		int totalBytes = 0;
		
		try
		{
			for(SanJoseRepeaterHolder repeaterHolder : repeaterHolderList)
			{
				// Holders that serialize to null are skipped.
				SanJoseRepeaterHolderSerialized holderSerialized = repeaterHolder.serialize();
				if(holderSerialized == null)
					continue;
				
				packetOutput(outstream, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), audioConfig, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(className).error(JSON.subSequence("", 99+121)+getContextStr()+JSON.subSequence("", 34-30),e);
		}
		
		return totalBytes;
	}
	
	/**
	 * Writes one packet of hlen header bytes followed by dlen data bytes. videoConfig holds
	 * per-channel state (channel id, last absolute timecode, source, new flag), which is read and
	 * updated on each call.
	 */
	public int packetOutput(OutputStream outstream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj videoConfig, byte[] chunkBuffer, int sendChunkSize)
	{
		int totalBytes = 0;
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(outstream);

			int cid = videoConfig.getId();

			int totalLen = hlen + dlen;

			boolean isTimecodeAbs = videoConfig.isNew();
			IFasterByteArrayWriteReference fbaos = null;
			
			if(outstream instanceof IFasterByteArrayWriteReference)
			{
				fbaos = (IFasterByteArrayWriteReference)outstream;
			}
				
			// A timecode is sent absolute on the channel's first packet or when it goes backwards,
			// and otherwise as a delta. Example: with a last absolute value of 1000, timecode 1040
			// sends 40, while timecode 900 sends 900 as absolute.
			if (isTimecodeAbs == false)
				isTimecodeAbs = timecode < videoConfig.getAbsTimecode();

			long finalTimecode = (isTimecodeAbs) ? timecode : timecode - videoConfig.getAbsTimecode();
			videoConfig.setAbsTimecodeLong(timecode);
			    
			videoConfig.setNew(false);

			// Only the low 24 bits fit in the header's timecode field.
			long shortTC = finalTimecode & 0x00ffffff;

			if(shortTC == 0x00ffffff)
				shortTC=0;

			// Protocol 4 sends the whole packet as one WOWZ frame between sendStart and sendStop,
			// without splitting it by chunk size.
			if (protocol == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(outstream);
				
				WOWZHeader wowzaHeader = new WOWZHeader();

				wowzaHeader.cid = cid;
				wowzaHeader.timecode = finalTimecode;
				wowzaHeader.isTimecodeAbs = isTimecodeAbs;

				wowzaHeader.size = totalLen;
				wowzaHeader.type = type;
				wowzaHeader.src = 1;
				wowzaHeader.updateFlags();

				videoConfig.setSize(totalLen);
				videoConfig.setType(type);
				if (!isTimecodeAbs)
				{
					videoConfig.setTimecode(finalTimecode);
				}
				else
				{
					videoConfig.setTimecode(0);
				}
				videoConfig.setLastSentAbsTimecode(isTimecodeAbs);
				videoConfig.setSrc(1);
				
				totalBytes += wowzaSession.sendStart(outstream);
				totalBytes += wowzaSession.writeHeader(outstream, wowzaHeader);

				if (totalLen > 0)
				{
					if(fbaos != null)
					{
						if(hlen > 0)
						{
							fbaos.write(header, hoffset, hlen, true);
						}
						if(dlen > 0)
						{
							fbaos.write(data, doffset, dlen, true);
						}
					}
					else
					{
						if(hlen > 0)
						{
							outstream.write(header, hoffset, hlen);
						}
						if(dlen > 0)
						{
							outstream.write(data, doffset, dlen);
						}
					}
					
					totalBytes += totalLen;
				}
				
				totalBytes += wowzaSession.sendStop(outstream);
			}
			else
			{
			   // The header is built in chunkBuffer: a channel id byte, a 3-byte timecode, a
			   // 3-byte big-endian length and a type byte. For an absolute timecode or a source
			   // other than 1, a 4-byte little-endian value 1 follows, making 12 bytes instead of
			   // 8.
			   chunkBuffer[0] = (byte)(cid & 0xFF);
			   int chunkIndex = 1;
			   boolean isTimecodeLong = false;
			   if(shortTC >= 0x00ffffff)
			   {
				   chunkBuffer[chunkIndex++] = (byte)0xFF;
				   chunkBuffer[chunkIndex++] = (byte)0xFF;
				   chunkBuffer[chunkIndex++] = (byte)0xFF;
				   isTimecodeLong = true;
			   }
			   else
			   {
			      chunkBuffer[chunkIndex++] = (byte)(0xFF & (shortTC >> 16));
			      chunkBuffer[chunkIndex++] = (byte)(0xFF & (shortTC >> 8));
			      chunkBuffer[chunkIndex++] = (byte)(0xFF & (shortTC));
			   }
			   chunkBuffer[chunkIndex++] = (byte)(0xFF & (totalLen >> 16));
			   chunkBuffer[chunkIndex++] = (byte)(0xFF & (totalLen >> 8));
			   chunkBuffer[chunkIndex++] = (byte)(0xFF & (totalLen));
			   chunkBuffer[chunkIndex++] = (byte)type;

			   videoConfig.setSize(totalLen);
			   videoConfig.setType(type);
			   if(!isTimecodeAbs)
			   {
				   videoConfig.setTimecode(finalTimecode);
			   }
			   else
			   {
				   videoConfig.setTimecode(0);
			   }

			   if (isTimecodeAbs || videoConfig.getSrc() != 1)
			   {
			   	   chunkBuffer[chunkIndex++] = (byte)(0xFF & (1));
			   	   chunkBuffer[chunkIndex++] = (byte)(0xFF & (1 >> 8));
			   	   chunkBuffer[chunkIndex++] = (byte)(0xFF & (1 >> 16));
			   	   chunkBuffer[chunkIndex++] = (byte)(0xFF & (1 >> 24));
			   	   videoConfig.setSrc(1);
			   }
			   
			   videoConfig.setLastSentAbsTimecode(isTimecodeAbs);

			   // Channel ids of 64 and up are written as a 2-byte id prefix, or 3 bytes when cid -
			   // 64 exceeds 255, followed by the header without its first byte. Example: cid 70
			   // with an 8-byte header writes 64 and 6, then 7 header bytes, for 9 bytes in all.
			   if(cid >= 64)
			   {
				   int cid2 = cid - 64;
				   int cid1Len = (cid2 > 255) ? 3 : 2;
				   byte[] cidBuf = new byte[cid1Len];
				   
				   // check the chunk header flag (only clear it if its a 12 byte chunk header)
			   	   if (chunkIndex < 12)
			   		   cidBuf[0] = (byte) (64 + (cid1Len - 2));

			   	   cidBuf[1] = (byte) (0xFF & (cid2));
			   	   if (cid1Len == 3) {
			   		   cidBuf[2] = (byte) (0xFF & (cid2 >> 8));
			   	   }

					if(fbaos != null)
					{
					   fbaos.write(cidBuf, 0, cidBuf.length, true);
					   byte[] dstByteArr = new byte[chunkIndex-1];
					   System.arraycopy(chunkBuffer, 1, dstByteArr, 0, dstByteArr.length);
					   fbaos.write(dstByteArr, 0, dstByteArr.length, true);
					}
					else
					{
					   outstream.write(cidBuf, 0, cidBuf.length);
					   outstream.write(chunkBuffer, 1, chunkIndex-1);
					}
					totalBytes += chunkIndex + cidBuf.length - 1;
			   }
			   else
			   {
			   	   // check the chunk header flag (only clear it if its a 12 byte chunk header)
			   	   if (chunkIndex < 12)
			   		   chunkBuffer[0] |= 0x40;
					
					if(fbaos != null)
					{
						byte[] dstByteArr = new byte[chunkIndex];
						System.arraycopy(chunkBuffer, 0, dstByteArr, 0, dstByteArr.length);
						fbaos.write(dstByteArr, 0, dstByteArr.length, true);
					}
					else
					{
						outstream.write(chunkBuffer, 0, chunkIndex);
					}
					
					totalBytes += chunkIndex;
			   }
			   
			   if (isTimecodeLong)
			   {
				   chunkBuffer[0] = (byte)(0xFF & (finalTimecode >> 24));
				   chunkBuffer[1] = (byte)(0xFF & (finalTimecode >> 16));
				   chunkBuffer[2] = (byte)(0xFF & (finalTimecode >> 8));
				   chunkBuffer[3] = (byte)(0xFF & (finalTimecode));

					if(fbaos != null)
					{
						byte[] dstByteArr = new byte[4];
						System.arraycopy(chunkBuffer, 0, dstByteArr, 0, dstByteArr.length);
						fbaos.write(dstByteArr, 0, dstByteArr.length, true);
					}
					else
					{
						outstream.write(chunkBuffer, 0, 4);
					}
				   totalBytes = 4;
			   }

				// The payload is cut into pieces of at most sendChunkSize, header bytes before
				// data bytes. Every piece after the first is preceded by a one-byte 0xC0 | cid
				// header or an extended continuation header. Example: hlen 5, dlen 300 and chunk
				// size 128 give pieces of 5+123, 128 and 49 bytes.
				if (totalLen > 0)
				{
					int counter = 0;
					int hpos = 0;
					int dpos = 0;
					do
					{
						if ((hpos + dpos) > 0)
						{							
							if(cid >= 64)
							{
								int cid2 = cid - 64;
								int cid1Len = (cid2 > 255) ? 3 : 2;
								chunkBuffer[0] = (byte)(192 + (cid1Len - 2));
								chunkBuffer[1] = (byte) (0xFF & (cid2));
								if (cid1Len == 3)
									chunkBuffer[2] = (byte) (0xFF & (cid2 >> 8));
	
								if(fbaos != null)
								{
									byte[] dstByteArr = new byte[cid1Len];
									System.arraycopy(chunkBuffer, 0, dstByteArr, 0, dstByteArr.length);
									fbaos.write(dstByteArr, 0, dstByteArr.length, true);
								}
								else
								{
									outstream.write(chunkBuffer, 0, cid1Len);
								}
								totalBytes += cid1Len;
							}
							else
							{
								chunkBuffer[0] = (byte)(0xFF & (cid | (byte)0xc0));

								if(fbaos != null)
								{
									byte[] dstByteArr = new byte[1];
									System.arraycopy(chunkBuffer, 0, dstByteArr, 0, dstByteArr.length);
									fbaos.write(dstByteArr, 0, dstByteArr.length, true);
								}
								else
								{
									outstream.write(chunkBuffer, 0, 1);
								}
								totalBytes += 1;
							}
							   
						   if (isTimecodeLong)
						   {
							   chunkBuffer[0] = (byte)(0xFF & (finalTimecode >> 24));
							   chunkBuffer[1] = (byte)(0xFF & (finalTimecode >> 16));
							   chunkBuffer[2] = (byte)(0xFF & (finalTimecode >> 8));
							   chunkBuffer[3] = (byte)(0xFF & (finalTimecode));
	
								if(fbaos != null)
								{
									byte[] dstByteArr = new byte[4];
									System.arraycopy(chunkBuffer, 0, dstByteArr, 0, dstByteArr.length);
									fbaos.write(dstByteArr, 0, dstByteArr.length, true);
								}
								else
								{
									outstream.write(chunkBuffer, 0, 4);
								}
							   totalBytes = 4;
							}							
						}
							
						int bufChunkSize = sendChunkSize;
						
						// The last piece is limited to the bytes still unsent.
						if(bufChunkSize > (totalLen - (hpos + dpos)))
							bufChunkSize = totalLen - (hpos + dpos);
						
						if(bufChunkSize > 0 && hpos < hlen)
						{
							int chunkLen = bufChunkSize;
							if (chunkLen > (hlen - hpos))
								chunkLen = (hlen - hpos);
							if(fbaos != null)
							{
								fbaos.write(header, hoffset+hpos, chunkLen, true);
							}
							else
							{
								outstream.write(header, hoffset+hpos, chunkLen);
							}
							hpos += chunkLen;
							totalBytes += chunkLen;
							bufChunkSize -= chunkLen;
						}
						
						// Data fills whatever room the header bytes left in this piece.
						if(bufChunkSize > 0 && dpos < dlen)
						{
							int chunkLen = bufChunkSize;
							if (chunkLen > (dlen - dpos))
								chunkLen = (dlen - dpos);
							if(fbaos != null)
							{
								fbaos.write(data, doffset+dpos, chunkLen, true);
							}
							else
							{
								outstream.write(data, doffset+dpos, chunkLen);
							}
							dpos += chunkLen;
							totalBytes += chunkLen;
							bufChunkSize -= chunkLen;
						}
					}
					while ((hpos + dpos) < totalLen);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(className).error(Base64.regionMatches(423/68, "")+getContextStr()+JSON.subSequence("", 63*31),e);
		}
		
		return totalBytes;
	}	
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Builds the logging context once, in init, from the application, instance and stream names. A
	 * lookup that throws is ignored, and its part is simply left out.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName()+""+appInstance.getName();
		}
		catch(Exception e){}
		
		try
		{
			if (mediaStream != null)
				contextStr += ""+mediaStream.getName();
		}
		catch(Exception e){}

		return contextStr;
	}
}
