/*
 * Collects CEA-608 caption SEI messages from H.264 video packets and decodes them in presentation
 * order. For each AVC packet the presentation time is the packet time plus its composition offset,
 * and caption messages are queued under that time. Every queued entry at or before the current
 * decode time is then decoded in ascending time order, so captions come out in presentation order
 * even when frames arrive reordered. Decoded pairs go to the shared parser, and finished captions
 * or XDS data go to listeners after each packet. The instance registers itself with the stream on
 * construction and keeps its queue across packets.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * CEA-608 decoder for caption data carried in the SEI messages of an H.264 video stream. Decoded captions and XDS data are passed to the registered listeners.
 * 
 * @see com.lanteza.wms.timedtext.cea608.CEA608ToTimedTextConverter 
 * @see com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder
 * @see com.lanteza.wms.media.h264.H264SEIMessages 
 */

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	private static final Class<CEA608LiveSEIMessageDecoder> decoderClass = CEA608LiveSEIMessageDecoder.class;

	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		// Registration makes the stream call onVideoH264Packet for each video packet, together
		// with its parsed SEI messages.
		stream.addVideoH264SEIListener(this);
	}

	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages seiMessages)
	{
		// check if it's AVC
		if (FLVUtils.getVideoCodec(amfPacket) != 7)
			return;

		try
		{
			long timecode = amfPacket.getAbsTimecode();
			long pts = timecode;

			byte[] videoBuf = amfPacket.getData();
			if (videoBuf.length >= 5)
			{
				// In the FLV AVC video layout, bytes 2 to 4 hold the composition time offset.
				// Without at least five bytes, the presentation time equals the packet time.
				long cts = BufferUtils.byteArrayToLong(videoBuf, 2, 3);
				// get PTS = DTS + CTS
				pts += cts;
			}

			// add messages if any were parsed from the source video
			if (seiMessages.getMessageCount() > 0)
			{
				for(int i=0; i<seiMessages.getMessageCount(); i++)
				{
					H264SEIMessage seiMessage = seiMessages.getMessage(i);
					if (CEA608SEIMessageUtils.isCEA608Caption(seiMessage))
					{
						// Only packets carrying caption messages restart the idle timer.
						lastCaptionDTS = timecode;
						// Keyed by presentation time so that messages from reordered frames sort
						// correctly.
						queueMessage(pts, seiMessage);
					}
				}
			}

			// flush older messages in queue
			flushMessagesUpTo(timecode);
			
			// Once no caption has arrived within idleTimeToFlushDecoder, the parser is flushed so
			// held partial text is released.
			timecode = amfPacket.getAbsTimecode();
			if (lastCaptionDTS + idleTimeToFlushDecoder <= timecode)
			{
				parser.flush();
			}
			
			if (parser.hasPendingCaption())
			{
				notifyCaptionsAdded(parser.getPendingCaptions());
			}
			if (parser.hasPendingXDSData())
			{
				notifyXDSAdded(parser.getPendingXDSData());
			}
			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(decoderClass).error(JSON.subSequence("", 5 - 17) + e.toString(), e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Caption SEI messages keyed by presentation time. TreeMap iteration is ascending, and entries
	 * stay until a packet's decode time reaches their key.
	 */
	private SortedMap<Long, H264SEIMessages> messagesByTime = new TreeMap<Long, H264SEIMessages>();
	
	private final void queueMessage(long timecode, H264SEIMessage seiMessage)
	{
		// Several messages for the same time are grouped and kept in arrival order.
		H264SEIMessages messages = messagesByTime.get(timecode);
		if (messages == null)
		{
			messages = new H264SEIMessages();
			messagesByTime.put(timecode, messages);
		}
		messages.addMessage(seiMessage);
	}
	
	private final void flushMessagesUpTo(long timecode)
	{
		if (messagesByTime.isEmpty())
			return;
		
		// Example: with keys 100, 133 and 166 and a timecode of 140, entries 100 and 133 are
		// decoded and removed while 166 waits.
		Set<Long> keySet = messagesByTime.keySet();
		
		// copy keys less than or equal to the timecode
		ArrayList<Long> toDelete = new ArrayList<Long>();
		// Keys are collected first because removing map entries while iterating its key set would
		// throw ConcurrentModificationException.
		for(Long k:keySet)
		{
			if (k > timecode)
				break;
			toDelete.add(k);
		}
		
		for(Long k:toDelete)
		{
			// if we reach a key greater than the current timecode we are done
			if (k > timecode)
				break;

			H264SEIMessages messages = messagesByTime.remove(k);
			if (messages.isEmpty())
				continue;
			
			
			int messageCount = messages.getMessageCount();
			for(int i=0; i<messageCount; i++)
			{
				H264SEIMessage seiMessage = messages.getMessage(i);
				decodeMessage(k, seiMessage);
			}
		}
	}

	private final void decodeMessage(long timecode, H264SEIMessage seiMessage)
	{
		boolean processCommands = true;
		try
		{
			byte[] messageBytes = seiMessage.getPayloadBuffer();
			int captionLen = messageBytes.length;
			int offset = seiMessage.getPayloadOffset();

			if (log608AsRaw)
				WMSLoggerFactory.getLogger(decoderClass).info(String.format(JSON.subSequence("", 113 + 59), stream.getContextStr(), DebugUtils.formatBytesInSingleRow(messageBytes, offset, captionLen)));

            // Ten bytes from the payload offset cover the eight skipped header bytes, the flags
            // byte and the byte after it.
            if (offset + 10 > captionLen)
                return;

			offset += 9 - 2;
			// skip one more header byte
			offset++;
                
            // Same layout as the AMF path: bit 0x40 turns on processing and the low five bits
            // count the three-byte entries.
            int data = messageBytes[offset++] & 0xFF;
            boolean processCcData = (data & 0x40) > 0 ? true : false;
            boolean additionalData = (data & 0x20) > 0 ? true : false;
            int ccCount = (data & 0x1F);

            if(processCcData)
            {
                offset++;        
                int numBytes = ccCount * 3;
                // Example: a count of 3 needs 9 more bytes after the ten checked above, or the
                // message is skipped.
                if (offset + numBytes > captionLen)
                    return;
                
                List<CEA608Command> commands = new ArrayList<CEA608Command>();
                for(int i = 0; i < ccCount; i++)
                {
                    data = messageBytes[offset++] & 0xFF;

                    // Bit 0x04 marks a valid pair, and the low two bits become the command's
                    // field.
                    boolean ccValid = (data & 0x04) > 0 ? true : false;
                    short ccType = (short)(data & 0x03);

                    if(!ccValid)
                    {
                        offset += 2;
                    }
                    else
                    {
                        // The masks undo sign extension so each byte keeps its unsigned value.
                        short cc_hi = (short)(0xFF00 & (messageBytes[offset++] << 8));
                        short cc_lo = (short)(0x0000FF & messageBytes[offset++]);
                        commands.add(new CEA608Command(ccType, (short) (cc_hi | cc_lo)));
                    }
                }
                
                if (processCommands)
                {
                	if (!commands.isEmpty())
    				{
	                	// The whole message becomes one timed-text unit, with start and end both
	                	// at its presentation time.
	                	TimedTextCEA608 timedText = new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[commands.size()]));
	
						if (log608AsSCC && timedText.hasParseableCommands())
							WMSLoggerFactory.getLogger(decoderClass).info(String.format(Base64.regionMatches(1 + 114, ""), stream.getContextStr(), timedText.getSCCRepresentation()));
						parser.processNext(timedText);
    				}
                } else if (maximumWarnMessages <= 0 || numLogMessages < maximumWarnMessages)
                {
                    WMSLoggerFactory.getLogger(decoderClass).warn(String.format(JSON.subSequence("", 58 + 109), Base64.regionMatches(17 + 18, ""), stream.getContextStr(), DebugUtils.formatBytes(messageBytes, seiMessage.getPayloadOffset(), seiMessage.getPayloadLen(), false)));
                    numLogMessages++;
                }
            }
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(decoderClass).error(JSON.subSequence("", 17 - -44) + e.toString(), e);
			e.printStackTrace();
		}
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
}
