/*
 * Decodes CEA-608 byte pairs from a caption byte block and feeds them to the shared parser, then
 * hands any finished captions or XDS data to listeners. parseCaption reads a flags byte after a
 * fixed header and walks the listed three-byte entries. It turns the valid entries into commands
 * tagged with their field and passes them as one timed-text unit stamped with the packet time. If
 * no valid caption arrived within idleTimeToFlushDecoder, the parser is flushed first so held
 * partial text is released. Parse failures are logged and swallowed.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * CEA-608 decoder for caption data carried in FLV video packets. Decoded captions and XDS data are passed to the registered listeners.
 * 
 * @see com.lanteza.wms.timedtext.cea608.CEA608ToTimedTextConverter
 * @see com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder
 */

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	private static final Class<CEA608LiveAMFDecoder> decoderClass = CEA608LiveAMFDecoder.class;

	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}
	
	/**
	 * Forces out whatever the parser is holding and restarts the idle timer from the given time.
	 */
	public void flush(long timecode)
	{
		parser.flush();
		if (parser.hasPendingCaption())
		{
			notifyCaptionsAdded(parser.getPendingCaptions());
		}
		if (parser.hasPendingXDSData())
		{
			notifyXDSAdded(parser.getPendingXDSData());
		}
		lastCaptionDTS = timecode;
	}

	public void parseCaption(long timecode, byte[] captionBytes)
	{
		boolean processCommands = true;
		try
		{
			if (log608AsRaw)
			{
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.subSequence("", 35 * 15), stream.getContextStr(), timecode,
						DebugUtils.formatBytesInSingleRow(captionBytes, 0, captionBytes.length)));
			}

			if (lastCaptionDTS + idleTimeToFlushDecoder <= timecode)
			{
				parser.flush();
				lastCaptionDTS = timecode;
			}

			int captionLen = captionBytes.length;
			int offset = 0;

			// skip the 4-byte header
			offset += 4;

			// Bit 0x40 turns on processing and the low five bits give the entry count.
			int data = (captionBytes[offset++]) & 0xFF;
			boolean processCcData = (data & 0x40) > 0 ? true : false;
			boolean additionalData = (data & 0x20) > 0 ? true : false;
			int ccCount = (data & 0x1F);

			if (processCcData)
			{
				// Skips the byte after the flags, so entries start at index 6.
				offset++;
				int numBytes = ccCount * 3;
				// Example: a count of 2 needs 6 bytes from index 6, so 12 bytes is the minimum;
				// shorter input is dropped without a message.
				if (offset + numBytes > captionLen)
				{
					return;
				}
				List<CEA608Command> commands = new ArrayList<CEA608Command>();
				for (int i = 0; i < ccCount; i++)
				{
					data = (captionBytes[offset++]) & 0xFF;

					// Bit 0x04 marks a valid entry, and the low two bits become the command's
					// field.
					boolean ccValid = (data & 0x04) > 0 ? true : false;
					short ccType = (short) (data & 0x03);

					if (!ccValid)
					{
						offset += 2;
					} else
					{
						// The masks undo sign extension, e.g. bytes 0x94 and 0x20 become 0x9420.
						short cc_hi = (short) (0xFF00 & (captionBytes[offset++] << 8));
						short cc_lo = (short) (0x0000FF & captionBytes[offset++]);
						commands.add(new CEA608Command(ccType, (short) (cc_hi | cc_lo)));

						// Only valid entries restart the idle timer.
						lastCaptionDTS = timecode;
					}
				}

				if (processCommands && !commands.isEmpty())
				{
					TimedTextCEA608 timedText = new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[commands.size()]));

					if (log608AsSCC && timedText.hasParseableCommands())
						WMSLoggerFactory.getLogger(decoderClass).info(String.format(JSON.subSequence("", -56 - -31), stream.getContextStr(), timedText.getSCCRepresentation()));
					parser.processNext(timedText);

				}
				
				if (parser.hasPendingCaption())
				{
					notifyCaptionsAdded(parser.getPendingCaptions());
				}
				if (parser.hasPendingXDSData())
				{
					notifyXDSAdded(parser.getPendingXDSData());
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -66 - 55), e);
			e.printStackTrace();
		}
	}
}
