/*
 * Relays a Smooth Streaming live packetizer's audio and video items, together with control
 * messages, to an output stream as framed packets. init records the stream, the packetizer and
 * repeater names, the application instance, whether the repeater packetizer is installed, and a
 * context string for log messages. Each call to play with an output stream takes the repeater
 * stream lock once and fetches the holders newer than the last sequences seen. It hands them to
 * sendItems, which serializes them in timecode order and frames each through packetOutput.
 * packetOutput writes a session header when the stream reports protocol 4 and a chunked header
 * format otherwise; close releases the lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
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

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> logClass = SmoothStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Holds the next sequence to request from the packetizer; it is -1 until items arrive and is
	 * reset to -1 whenever the packetizer id changes.
	 */
	private long lastAudioSequence = -1;
	private long lastVideoSequence = -1;
	/**
	 * Doubles as headerData in packetOutput, which writes up to 12 header bytes into it, so it
	 * must hold at least 12 bytes.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	
	/**
	 * Starts at -1, so the first packetizer seen always counts as a change and triggers a repeater
	 * message.
	 */
	private int packetizerId = -1;
	private boolean hasPacketizer = true;

	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean packetizerInstalled = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first play call, whether or not a lock was taken, so locking is tried at
	 * most once.
	 */
	private boolean needsLock = true;
	/**
	 * Cleared the first time a Smooth Streaming packetizer is found, even if it has no key info,
	 * so key info is looked up only once.
	 */
	private boolean needsPlayReadyInfo = true;
	private String contextStr = "";
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// The names and the installed flag are captured once here; packetizer and repeater changes
		// made on the stream afterwards are not seen.
		super.init(stream, streamMap);
		this.mediaStream = stream;
		this.packetizerName = mediaStream.getLiveStreamPacketizer();
		this.repeaterName = mediaStream.getLiveStreamRepeater();
		this.appInstance = streamMap.getAppInstance();
		this.packetizerInstalled = appInstance.containsLiveStreamPacketizer(repeaterName);
		this.contextStr = buildContextStr();
	}

	@Override
	public void close()
	{
		// Releases the locks taken by the first play call before the base player closes.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows the buffer to minLen only when it is too small; it never shrinks, and the old contents
	 * are not copied.
	 */
	protected void checkWorkBuffer(int minLen)
	{
		boolean createNewBuffer = false;

		if (workBuffer == null)
			createNewBuffer = true;
		else if (workBuffer.length < minLen)
			createNewBuffer = true;

		if (createNewBuffer)
			workBuffer = new byte[minLen];
	}

	/**
	 * These play overloads do no work: they report success or zero bytes.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj instanceId, AMFObj metaData, AMFObj header, long[] time)
	{
		return 0;
	}

	public int play(OutputStream outStream, AMFObj instanceId, AMFObj metaData, AMFObj header, long[] time)
	{
		int bytesSent = 0;

		if (needsLock)
		{
			// The repeater streams are locked only when the repeater's packetizer was installed at
			// init time.
			if (packetizerInstalled)
			{
				String streamName = mediaStream.getName(); 
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				
				String instanceName = JSON.subSequence("", 17*63);
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, instanceName);
			}
			needsLock = false;
		}

		// The chunk size is read again on each call, and the work buffer grows to match it before
		// any packet is framed.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();

		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer packetizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (packetizer != null)
			{
				if (packetizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					hasPacketizer = true;

					List<SmoothStreamingRepeaterHolder> headerList = new ArrayList<SmoothStreamingRepeaterHolder>();
					
					int pId = packetizer.getLiveStreamPacketizerId();
					// A new packetizer id means a restart, so both sequences go back to -1 and a
					// repeater message is queued; the suffix depends on whether an earlier id
					// above 0 was seen.
					if (packetizerId != pId)
					{
						lastAudioSequence = -1;
						lastVideoSequence = -1;
						String suffix = packetizerId > 0 ? Base64.regionMatches(14+26, "") : Base64.regionMatches(121-106, "");
						SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.createRepeaterMessage(suffix);
						headerList.add(repeaterHolder);
					}
					packetizerId = pId;

					LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming)packetizer;
					if (needsPlayReadyInfo)
					{
						PlayReadyKeyInfo playReadyKeyInfo = smoothStreamingPacketizer.getPlayReadKeyInfo();
						if (playReadyKeyInfo != null)
						{
							SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
							repeaterHolder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO);
							repeaterHolder.setPlayReadyKeyInfo(playReadyKeyInfo);
							headerList.add(repeaterHolder);
						}
						needsPlayReadyInfo = false;
					}

					List<SmoothStreamingRepeaterHolder> audioRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
					List<SmoothStreamingRepeaterHolder> videoRepeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
					smoothStreamingPacketizer.getRepeaterAudioItems(audioRepeaterItems, lastAudioSequence);
					smoothStreamingPacketizer.getRepeaterVideoItems(videoRepeaterItems, lastVideoSequence);
					
					// Requests continue after the last item received; if the last audio item has
					// sequence 41, the next call asks from 42.
					if (audioRepeaterItems.size() > 0)
						lastAudioSequence = audioRepeaterItems.get(audioRepeaterItems.size() - 1).getSequence() + 1;
					
					if (videoRepeaterItems.size() > 0)
						lastVideoSequence = videoRepeaterItems.get(videoRepeaterItems.size() - 1).getSequence() + 1;
					
					// Queued header messages go out only together with at least one media item;
					// the id and key info flags are already updated either way.
					if (audioRepeaterItems.size()+videoRepeaterItems.size() > 0)
					{
						bytesSent += sendItems(headerList, audioRepeaterItems, videoRepeaterItems, outStream, instanceId, metaData, header, time);
					}
				}
			}
			else
			{
				// A missing packetizer only clears hasPacketizer; the sequences and the id are
				// kept for when it returns.
				if (hasPacketizer)
					hasPacketizer = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(45*25, "")+getContextStr()+Base64.regionMatches(729/155, ""), e);
		}
		return bytesSent;
	}

	/**
	 * Writes every header message first, then merges the audio and video lists in timecode order,
	 * removing items from the lists as they are sent.
	 */
	private final int sendItems(List<SmoothStreamingRepeaterHolder> headerList, List<SmoothStreamingRepeaterHolder> audioRepeaterItems, List<SmoothStreamingRepeaterHolder> videoRepeaterItems, OutputStream outStream, AMFObj instanceId, AMFObj metaData, AMFObj header, long[] time)
	{
		int bytesSent = 0;
		
		try
		{
			for(SmoothStreamingRepeaterHolder hItem : headerList)
			{
				SmoothStreamingRepeaterHolderSerialized serializedRepeaterHolder = hItem.serialize();
				packetOutput(outStream, serializedRepeaterHolder.getHeader(), serializedRepeaterHolder.getHoffset(), serializedRepeaterHolder.getHlen(), serializedRepeaterHolder.getData(), serializedRepeaterHolder.getDoffset(), serializedRepeaterHolder.getDlen(), serializedRepeaterHolder.getTimecode(), serializedRepeaterHolder.getType(), metaData, workBuffer, sendChunkSize);				
			}
			
			
			int taSize = audioRepeaterItems.size();
			int tvSize = videoRepeaterItems.size();

			SmoothStreamingRepeaterHolder nextRepeaterHolder = null;
			do
			{
				nextRepeaterHolder = null;
				// send audio and video items interleaved in timecode order
				long tai = taSize > 0 ? audioRepeaterItems.get(0).getTimecode() : Long.MAX_VALUE;
				long tvi = tvSize > 0 ? videoRepeaterItems.get(0).getTimecode() : Long.MAX_VALUE;
				// The comparison is strict, so ties go to video: audio and video both at 1000 send
				// the video item first. An empty list counts as Long.MAX_VALUE, so the other list
				// drains.
				if (tai < tvi)
				{
					nextRepeaterHolder = audioRepeaterItems.remove(0);
					taSize--;
				}
				else
				{
					nextRepeaterHolder = videoRepeaterItems.remove(0);
					tvSize--;
				}
				
				if (nextRepeaterHolder!=null)
				{
					// An exception while serializing or writing is logged and stops the rest of
					// this batch, but the sequences have already moved past these items.
					SmoothStreamingRepeaterHolderSerialized serializedRepeaterHolder = nextRepeaterHolder.serialize();
					packetOutput(outStream, serializedRepeaterHolder.getHeader(), serializedRepeaterHolder.getHoffset(), serializedRepeaterHolder.getHlen(), serializedRepeaterHolder.getData(), serializedRepeaterHolder.getDoffset(), serializedRepeaterHolder.getDlen(), serializedRepeaterHolder.getTimecode(), serializedRepeaterHolder.getType(), metaData, workBuffer, sendChunkSize);				
				}
			}
			while(nextRepeaterHolder!=null && (taSize>0 || tvSize>0));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 405/62)+getContextStr()+JSON.subSequence("", 33-(-23)), e);
		}
		return bytesSent;
	}
	
	/**
	 * Frames one packet and returns the bytes written, counting both framing and payload. state
	 * carries the channel's previous timecode, size, type and source between calls, so calls for a
	 * channel must come in send order.
	 */
	public int packetOutput(OutputStream dos, byte[] header, int hOffset, int headerLength, byte[] buffer, int offset, int length, long timecode, int pktType, AMFObj state, byte[] headerData, int chunkSize)
	{
		int totalChunkHeaderLength = 0;

		try
		{
			byte extraBytePresent = (byte)0;
			int protocol = IFasterByteArrayOutputStream.getProtocol(dos);
			
			int cid = state.getId();
			int src = 1;

			int packetLength = length + headerLength;
			// The timecode is absolute for a new state or when it goes backwards. With a last
			// absolute value of 5000, 5040 is sent as 40 relative, but 4000 is sent as 4000
			// absolute.
			boolean isTimecodeAbs = state.isNew();

			IFasterByteArrayWriteReference fbaRef = null;
			
			if (dos instanceof IFasterByteArrayWriteReference)
				fbaRef = (IFasterByteArrayWriteReference)dos;
			
			// set timecode absolute flag for rollover detection
			if (!isTimecodeAbs)
			{
				isTimecodeAbs = (timecode < state.getAbsTimecode());
			}
			
			long timecodeTmp = isTimecodeAbs ? timecode : timecode - state.getAbsTimecode();

			state.setAbsTimecodeLong(timecode);
			state.setNew(false);
			
			long timecodeRel = timecodeTmp;
			// Only the low 24 bits fit in the header field, and 0xffffff is sent as 0.
			long timecodeTemp = timecodeRel & 0xffffff; 

			if (timecodeTemp == 0xffffff)       // timecode must be 0 .. 0xfffffe
				timecodeTemp = 0;                 // cannot use 0xffffff because it means extended timecode 

			// For protocol 4, the session writes its start marker and header, then the payload is
			// written unchunked (header bytes first, then data), followed by the stop marker.
			if (protocol == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(dos);
				
				WOWZHeader wowzaHeader = new WOWZHeader();

				wowzaHeader.cid = cid;
				wowzaHeader.timecode = timecodeRel;
				wowzaHeader.isTimecodeAbs = isTimecodeAbs;
				wowzaHeader.size = packetLength;
				wowzaHeader.type = pktType;
				wowzaHeader.src = src;
				wowzaHeader.updateFlags();

				state.setSize(packetLength);
				state.setType(pktType);
				state.setTimecode(isTimecodeAbs ? 0 : timecodeRel);
				state.setLastSentAbsTimecode(isTimecodeAbs);
				state.setSrc(src);

				int wowzaLength = 0;
				wowzaLength += wowzaSession.sendStart(dos);
				wowzaLength += wowzaSession.writeHeader(dos, wowzaHeader);
				if (packetLength > 0)
				{
					if (fbaRef != null)
					{
						if (headerLength > 0)
							fbaRef.write(header, hOffset, headerLength, true);
						if (length > 0)
							fbaRef.write(buffer, offset, length, true);
					}
					else
					{
						if (headerLength > 0)
							dos.write(header, hOffset, headerLength);
						if (length > 0)
							dos.write(buffer, offset, length);
					}
					wowzaLength += packetLength;
				}
				wowzaLength += wowzaSession.sendStop(dos);
				totalChunkHeaderLength = wowzaLength;
			}
			else
			{
				totalChunkHeaderLength = 0;

				// Bytes 0 to 7 hold the channel id, a 24-bit big-endian timecode, a 24-bit
				// big-endian length (up to 16777215) and the type. For example, cid 5, delta 40
				// and length 300 give 05 00 00 28 00 01 2C type.
				headerData[0] = (byte)(0x00ff & cid);
				if (timecodeTemp >= (long)0xffffff)
				{
					headerData[1] = (byte)0xff;
					headerData[2] = (byte)0xff;
					headerData[3] = (byte)0xff;
					extraBytePresent = (byte)1;
				}
				else
				{
					headerData[1] = (byte)(0xff & (timecodeTemp >> 16));
					headerData[2] = (byte)(0xff & (timecodeTemp >> 8));
					headerData[3] = (byte)(0xff & timecodeTemp);
				}

				headerData[4] = (byte)(0xff & (packetLength >> 16));
				headerData[5] = (byte)(0xff & (packetLength >> 8));
				headerData[6] = (byte)(0xff & packetLength);
				headerData[7] = (byte)(pktType);

				totalChunkHeaderLength += 8;

				state.setSize(packetLength);
				state.setType(pktType);
				state.setTimecode(isTimecodeAbs ? 0 : timecodeRel);

				// The four source bytes are added in little-endian order only for an absolute
				// timecode or a changed source, which makes the header 12 bytes instead of 8.
				if (isTimecodeAbs || state.getSrc() != src)
				{
					headerData[8] = (byte)(0xff & src);
					headerData[9] = (byte)(0xff & (src >> 8));
					headerData[10] = (byte)(0xff & (src >> 16));
					headerData[11] = (byte)(0xff & (src >> 24));
					totalChunkHeaderLength += 4;
					state.setSrc(src);
				}
				state.setLastSentAbsTimecode(isTimecodeAbs);

				// Channel ids of 64 and above are written as a separate id of 2 bytes (cid - 64 up
				// to 255) or 3 bytes (low byte, then high byte), replacing byte 0. For example,
				// cid 70 with a 12-byte header writes 00 06, then 11 header bytes, for a count of
				// 13.
				if (cid >= 64)
				{
					int cid2 = cid - 64;
					
					int chunkIdBytes = (cid2 > 255) ? 3 : 2;
					byte[] chunkId = new byte[chunkIdBytes];
					if (totalChunkHeaderLength < 12)
						chunkId[0] = (byte)(64 + (chunkIdBytes - 2));
					chunkId[1] = (byte)(0x00ff & cid2);
					if (chunkIdBytes == 3)
						chunkId[2] = (byte)(0x00ff & (cid2 >> 8));

					if (fbaRef != null)
					{
						fbaRef.write(chunkId, 0, chunkId.length, true);
						byte[] buf = new byte[totalChunkHeaderLength - 1];
						System.arraycopy(headerData, 1, buf, 0, totalChunkHeaderLength - 1);
						fbaRef.write(buf, 0, buf.length, true);
					}
					else
					{
						dos.write(chunkId, 0, chunkId.length);
						dos.write(headerData, 1, totalChunkHeaderLength - 1);
					}
					totalChunkHeaderLength += chunkIdBytes - 1;

				}
				else
				{
					// An 8-byte header marks its first byte with 0x40, giving 0x45 for cid 5; a
					// 12-byte header keeps the top bits at zero.
					if (totalChunkHeaderLength < 12)
						headerData[0] |= 0x40;

					if (fbaRef != null)
					{
						byte[] buf = new byte[totalChunkHeaderLength];
						System.arraycopy(headerData, 0, buf, 0, totalChunkHeaderLength);
						fbaRef.write(buf, 0, buf.length, true);
					}
					else
					{
						dos.write(headerData, 0, totalChunkHeaderLength);
					}
				}

				if (extraBytePresent != 0)
				{
					headerData[0] = (byte)(0xff & (timecodeRel >> 24));
					headerData[1] = (byte)(0xff & (timecodeRel >> 16));
					headerData[2] = (byte)(0xff & (timecodeRel >> 8));
					headerData[3] = (byte)(0xff & timecodeRel);

					if (fbaRef != null)
					{
						byte[] buf = new byte[4];
						System.arraycopy(headerData, 0, buf, 0, 4);
						fbaRef.write(buf, 0, buf.length, true);
					}
					else
					{
						dos.write(headerData, 0, 4);
					}
					totalChunkHeaderLength = 4;
				}

				// Each pass sends at most chunkSize bytes, so chunkSize must be positive. Header
				// bytes go out before data bytes. Every pass after the first is preceded by a
				// continuation header.
				if (packetLength > 0)
				{
					int totalDataLen = headerLength + length;
					int hIndex = 0;
					int dIndex = 0;

					do
					{
						if (hIndex + dIndex > 0)
						{
							// A continuation header is 0xC0 combined with the id for ids below 64.
							// Otherwise it is 192 or 193 followed by the 2- or 3-byte id. For
							// example, header 10, data 300 and chunk 128 send 128, 128 and 54
							// bytes with two one-byte continuations, returning 8 + 2 + 310 = 320.
							if (cid >= 64)
							{
								// format field for partial mode
								int cid2 = cid - 64;
								int partialLen = cid2 > 255 ? 3 : 2;
								headerData[0] = (byte)(192 + (partialLen - 2));
								headerData[1] = (byte)(0xff & cid2);
								if (partialLen == 3)
									headerData[2] = (byte)(0xff & (cid2 >> 8));
								if (fbaRef != null)
								{
									byte[] buf = new byte[partialLen];
									System.arraycopy(headerData, 0, buf, 0, partialLen);
									fbaRef.write(buf, 0, buf.length, true);
								}
								else
								{
									dos.write(headerData, 0, partialLen);
								}
								// total chunk header
								totalChunkHeaderLength += partialLen;
							}
							else
							{
								// header field for partial mode
								headerData[0] = (byte)(0xff & cid | 0xc0);

								if (fbaRef != null)
								{
									byte[] buf = new byte[1];
									System.arraycopy(headerData, 0, buf, 0, 1);
									fbaRef.write(buf, 0, buf.length, true);
								}
								else
								{
									dos.write(headerData, 0, 1);
								}
								totalChunkHeaderLength++;
							}
							if (extraBytePresent != 0)
							{
								// timecode extended field
								headerData[0] = (byte)(0xff & (timecodeRel >> 24));
								headerData[1] = (byte)(0xff & (timecodeRel >> 16));
								headerData[2] = (byte)(0xff & (timecodeRel >> 8));
								headerData[3] = (byte)(0xff & timecodeRel);

								if (fbaRef != null)
								{
									byte[] buf = new byte[4];
									System.arraycopy(headerData, 0, buf, 0, 4);
									fbaRef.write(buf, 0, buf.length, true);
								}
								else
								{
									dos.write(headerData, 0, 4);
								}
								totalChunkHeaderLength = 4;
							}
						}

						int remaining = totalDataLen - (hIndex + dIndex);
						int toSend = chunkSize < remaining ? chunkSize : remaining;
						if (toSend > 0 && hIndex < headerLength)
						{
							int toWrite = toSend < headerLength - hIndex ? toSend : headerLength - hIndex;
							if (fbaRef != null)
								fbaRef.write(header, hOffset + hIndex, toWrite, true);
							else
								dos.write(header, hOffset + hIndex, toWrite);
							hIndex += toWrite;
							totalChunkHeaderLength += toWrite;

							toSend -= toWrite;
						}
						if (toSend > 0 && dIndex < length)
						{
							int toWrite = toSend < length - dIndex ? toSend : length - dIndex;

							if (fbaRef != null)
								fbaRef.write(buffer, offset + dIndex, toWrite, true);
							else
								dos.write(buffer, offset + dIndex, toWrite);

							dIndex += toWrite;
							totalChunkHeaderLength += toWrite;
						}
					}
					while (hIndex + dIndex < totalDataLen);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and the count written so far is returned, leaving the output
			// part-way through a packet.
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 13*29)+getContextStr()+Base64.regionMatches(35*7, ""), e);
		}

		return totalChunkHeaderLength;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Builds the log prefix from the application name, instance name and stream name; each part is
	 * guarded separately, so a failure leaves only the parts already added.
	 */
	private final String buildContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
			{
				ret = appInstance.getApplication().getName()+""+appInstance.getName();
			}
		}
		catch(Exception e) {}
		try
		{
			if (mediaStream != null)
				ret += ""+mediaStream.getName();
		}
		catch(Exception e) {}
		return ret;
	}
}
