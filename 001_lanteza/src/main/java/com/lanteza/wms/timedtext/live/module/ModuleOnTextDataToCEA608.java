/*
 * Turns caption text into CEA-608 closed-caption commands and inserts them into H.264 video as SEI
 * messages. onAppStart reads settings, and onStreamCreate gives each stream its own
 * ClosedCaptionStreamHandler, stores it in the stream's properties and registers it both as a data
 * callback and as an H.264 SEI listener. Text from the callback or from addClosedCaptionText is
 * queued under the handler's lock. Each H.264 packet then turns queued text into command sets and
 * sends up to commandsPerFrame commands in one SEI message. Once every set has been sent and
 * maxDisplayTime passes, erase commands clear the screen.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	/**
	 * One caption's commands. Each short packs two CEA-608 bytes, high byte first, and cpos is the
	 * index of the next command still to send.
	 */
	class CCCommandSet
	{
		public short[] ccCommands = null;
		public int cpos = 0;
		
		/**
		 * True once every command has been sent. cpos only grows, by the count emitted per frame,
		 * so it never skips past the end.
		 */
		public boolean isEmpty()
		{
			return cpos >= ccCommands.length;
		}
	}
	
	class CCTextBlock
	{
		public String text = null;

		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		/**
		 * Text arriving between video packets waits here. The callback thread and the video thread
		 * share it, so every access holds lock.
		 */
		private List<CCTextBlock> pendingBlocks = new ArrayList<CCTextBlock>();
		/**
		 * Command sets waiting to be sent in FIFO order. Only the head is sent, and the next
		 * starts after the head is fully sent.
		 */
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
		/**
		 * NAL length prefix size, or -1 until getFrameType first needs it. It is then cached for
		 * the life of the handler.
		 */
		private int nalLengthSize = -1;
		private Object lock = new Object();
		/**
		 * Time in milliseconds when the last command set finished, or -1 when no erase is pending.
		 * onVideoH264Packet compares it with the current time to decide when to clear the screen.
		 */
		private long emptySinceMillis = -1;
		
		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		private int commandsPerFrame = 31;
		/**
		 * H.264 SEI payload type 4 is registered ITU-T T.35 user data, which carries the caption
		 * bytes built by buildSeiPayload.
		 */
		private int seiPayloadType = 4;
		/**
		 * Index into the per-channel control code tables in ClosedCaptionCEA608Utils.
		 */
		private int channel = 0;
		private int maxLineLength = 32;
		/**
		 * Row index into COL0_LOWBYTE, so it selects the low byte of each row's preamble code.
		 */
		private int color = 0;
		private String characterSet = JSON.subSequence("", 112 + 74);
		private boolean logTranscodeSkipPending = true;
		
		@Override
		public void onCallback(IMediaStream stream, RequestFunction reqFunc, AMFDataList paramList)
		{
			// Transcoder output is dropped when skipTranscodeResults is set. The notice is logged
			// only once per handler because the flag is then cleared.
			if (stream.isTranscodeResult() && skipTranscodeResults)
			{
				if (logTranscodeSkipPending)
				{
					getLogger().info(JSON.subSequence("", 27 + 22) + stream.getContextStr() + Base64.regionMatches(926 / 203, ""));
					logTranscodeSkipPending = false;
				}
			}
			else
			{
				CCTextBlock textBlock = null;

				// A null result means the data had no usable text, so nothing is queued.
				String text = extractText(paramList);
				if (text != null)
					textBlock = new CCTextBlock(text);

				if (textBlock != null)
				{
					if (logEnabled)
						getLogger().info(JSON.subSequence("", 1232 / 247) + stream.getContextStr() + JSON.subSequence("", 310 / 59) + textBlock.text);

					synchronized(lock)
					{
						pendingBlocks.add(textBlock);							
					}
				}
			}
		}

		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages h264SEIs)
		{
			// The result may be null if the stream has no client or vhost. It is passed as is to
			// the CEA-608 conversion.
			CEACaptionConversionContext captionContext = getConversionContext(stream);
		
			// only H.264 video carries the caption SEI messages
			if (FLVUtils.getVideoCodec(videoPacket) != 7)
			{
				synchronized(lock)
				{
					// Pending text is dropped here so it does not pile up while the video is not
					// H.264.
					pendingBlocks.clear();
				}
				return;
			}
			
			if (removeExistingCaptions)
			{
				// Incoming CEA-608 captions are stripped before any are added, so the two caption
				// sources do not mix.
				CEA608SEIMessageUtils.removeCEA608Captions(h264SEIs);
			}
			
			List<CCTextBlock> textBlockList = null;
			// The queue is copied and cleared under the lock, and the text is converted outside
			// it, so the callback thread is not blocked during conversion.
			synchronized(lock)
			{
				if (pendingBlocks.size() > 0)
				{
					textBlockList = new ArrayList<CCTextBlock>();
					textBlockList.addAll(pendingBlocks);
					pendingBlocks.clear();
				}
			}
			
			if (textBlockList != null)
			{
				for(CCTextBlock textBlock : textBlockList)
				{
					CCCommandSet cmdSet = buildCommandSet(captionContext, toCaptionLines(textBlock.text), characterSet, channel);
					if (cmdSet == null)
						break;

					synchronized(lock)
					{
						commandSets.add(cmdSet);
					}
				}
			}
			
			CCCommandSet cmdSet = null;
			
			synchronized(lock)
			{
				// Only the oldest set is sent. Later sets wait until it is fully sent.
				if (commandSets.size() > 0)
					cmdSet = commandSets.get(0);
			}
			
			long now = System.currentTimeMillis();

			if (cmdSet != null)
			{
				// frame type 3 (disposable inter frame) gets no captions
				if (getFrameType(stream, videoPacket) != 3)
				{
					emptySinceMillis = -1;
					
					int cpos = cmdSet.cpos;
					// Remaining commands, capped per frame. For example, 40 left with
					// commandsPerFrame 31 sends 31 now and 9 on the next eligible frame.
					int ccCount = cmdSet.ccCommands.length  - cmdSet.cpos;
					if (ccCount > commandsPerFrame)
						ccCount = commandsPerFrame;

					byte[] seiData = buildSeiPayload(cmdSet.ccCommands, cpos, ccCount);
					if (seiData != null)
					{
						// cpos advances only when a payload was built, so commands are not lost.
						cmdSet.cpos += ccCount;
						
						h264SEIs.setModified(true);
						h264SEIs.addMessage(new H264SEIMessage(seiPayloadType, seiData, 0, seiData.length));
					}
				}
				
				// Also checked on skipped frames, but there cpos did not move.
				if (cmdSet.isEmpty())
				{
					synchronized(lock)
					{
						commandSets.remove(cmdSet);
						// The display timer starts only when the queue has fully drained. If
						// another set is still waiting, no erase is scheduled.
						if (commandSets.size() <=0 )
							emptySinceMillis = now;
					}
				}
			}
			
			if (maxDisplayTime > 0)
			{
				// With the default of 10000 ms, the screen is cleared about ten seconds after the
				// last caption finished, on the first video packet at or after that time. A
				// maxDisplayTime of zero or less turns this off.
				if (emptySinceMillis >= 0 && (now - emptySinceMillis) >= maxDisplayTime)
				{
					emptySinceMillis = -1;
					// ENM erases non-displayed memory and EDM erases the displayed caption, for
					// the configured channel.
					short[] cmds = new short[] { ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel], ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel] };

					byte[] seiData = buildSeiPayload(cmds, 0, cmds.length);
					if (seiData != null)
					{
						h264SEIs.setModified(true);
						h264SEIs.addMessage(new H264SEIMessage(seiPayloadType, seiData, 0, seiData.length));
					}
				}
			}
			
		}

		/**
		 * Walks stream to client to vhost. A null at any step gives null rather than an exception.
		 */
		private final CEACaptionConversionContext getConversionContext(IMediaStream stream)
		{
			if (stream == null)
				return null;
			
			IClient c = stream.getClient();
			if (c == null)
				return null;
			
			IVHost vhost = c.getVHost();
			if (vhost == null)
				return null;
			
			return vhost.getCEACaptionConversionContext();
		}
		
		/**
		 * Queues text directly, bypassing extractText and the transcode filter. It is sent on the
		 * next H.264 packet like callback text.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock textBlock = new CCTextBlock(text);

			getLogger().info(JSON.subSequence("", 270 / 50) + textBlock.text);

			synchronized(lock)
			{
				pendingBlocks.add(textBlock);
			}
		}
		
		/**
		 * Builds the caption SEI payload: start code, then 0x03, a count byte, 0xff, three bytes
		 * per command and a trailing 0xff. For 31 commands the length is the start code length
		 * plus 3 + 93 + 1, and the count byte is 0xc0|31 = 0xdf.
		 */
		private final byte[] buildSeiPayload(short[] commands, final int offset, int ccCount)
		{
			int spos = 0;

			int seiLen = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (ccCount * 3) + 1;
			byte[] seiData = new byte[seiLen];
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiData, spos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			spos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			seiData[spos++] = 3;									//0x03
			seiData[spos++] = (byte)(0xc0 | ccCount);				//0xc0 - low bits are number of cc packets
			seiData[spos++] = -1;									//0xff
			for (int n = 0; n < ccCount; n++)
			{
				seiData[spos++] = -4;								//0xfc - precedes each cc byte pair
				// Each byte of the command gets its parity bit set by calcParity, high byte first.
				seiData[spos++] = ClosedCaptionCEA608Utils.calcParity((byte)((commands[offset+n] >> 8) & 0xff));
				seiData[spos++] = ClosedCaptionCEA608Utils.calcParity((byte)((commands[offset+n]) & 0xff));
			}
			seiData[spos++] = -1;									//0xff - trailing byte
			
			return seiData;
		}
		
		/**
		 * Returns the FLV frame type. Inter frames (type 2) are refined by reading the H.264 NAL
		 * units, which start after the 5-byte FLV video header, so that frame type 3 packets can
		 * be told apart.
		 */
		private final int getFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int frameType = FLVUtils.getVideoFrameType(videoPacket);
			if (frameType == 2 && videoPacket.getSize() > 5)
			{
				byte[] packetBuffer = videoPacket.getData();
				
				int offset = 5;
				
				if (nalLengthSize < 0)
					nalLengthSize = getNalUnitLength(stream, videoPacket.getAbsTimecode());
				
				frameType = H264Utils.extractFrameType(packetBuffer, offset, packetBuffer.length-offset, nalLengthSize);
			}
			
			return frameType;
		}
		
		/**
		 * Reads the NAL length prefix size from the AVCC record in the codec config packet, after
		 * its 5-byte header. If no config is available, it falls back to 4.
		 */
		private final int getNalUnitLength(IMediaStream stream, long absTimecode)
		{
			int nalUnitLen = 4; // default
			
			AMFPacket codecPacket = stream.getVideoCodecConfigPacket(absTimecode);
			if (codecPacket != null)
			{
				byte[] packetBuffer = codecPacket.getData();
				int dataLength = codecPacket.getSize();
				if (packetBuffer != null && dataLength > 5)
				{
					H264CodecConfigInfo cci = H264Utils.decodeAVCC(packetBuffer, 5);
					if (cci != null)
						nalUnitLen = cci.getNALUnitLen();
				}
			}

			return nalUnitLen;
		}

		/**
		 * Needs at least two parameters. The second must be AMF0 type 3 (object) or 8 (ECMA
		 * array), and one string entry is read from it. In any other case the result is null.
		 */
		private final String extractText(AMFDataList paramList)
		{
			String text = null;
			if (paramList.size() >= 2)
			{
				if (paramList.getType(1) == 3 || paramList.getType(1) == 8)
				{
					AMFDataObj dataObj = paramList.getObject(1);
					text = dataObj.getString(JSON.subSequence("", 15 * 31));
				}
			}
			return text;
		}

		/**
		 * Splits the text on HTML line breaks, strips the remaining HTML from each piece, and
		 * wraps each piece to maxLineLength.
		 */
		private final List<String> toCaptionLines(String inText)
		{
			List<String> outLines = new ArrayList<String>();
			
			List<String> lines = TimedTextConversionUtils.breakOnHtmlBreaks(inText);
			
			for (String line : lines)
			{
				List<String> wrappedLines = wrapText(TimedTextConversionUtils.removeHtml(line), maxLineLength);
				outLines.addAll(wrappedLines);
			}
			
			return outLines;
		}
		
		/**
		 * Splits at the last whitespace at or before index maxLineLen and drops that space; with
		 * no whitespace it hard-splits at maxLineLen. For example, "hello world" with a limit of 5
		 * gives "hello" and "world". Empty or blank input still gives one empty line.
		 */
		private final List<String> wrapText(String inText, int maxLineLen)
		{
			List<String> lines = new ArrayList<String>();
			
			String lineText;
			inText = inText.trim();
			do
			{
				lineText = inText;
				if (inText.length() > maxLineLen)
				{
					int c;
					boolean isWhiteSpace = false;
					// Safe because this branch runs only when the length exceeds maxLineLen, so
					// charAt(maxLineLen) exists.
					for(c=maxLineLen; c>=0; c--)
					{
						if (Character.isWhitespace(inText.charAt(c)))
						{
							isWhiteSpace = true;
							break;
						}
					}
					
					if (isWhiteSpace)
					{
						lineText = inText.substring(0, c);
						inText = inText.substring(c+1);
					}
					else
					{
						lineText = inText.substring(0, maxLineLen);
						inText = inText.substring(maxLineLen);
					}
				}
				else
				{
					inText = "";
				}
				
				lines.add(lineText.trim());
				inText = inText.trim();
			}
			while (inText.length() > 0);
			
			return lines;
		}
		
		private final byte[] toCea608Bytes(CEACaptionConversionContext captionContext, String text, int cposStart, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionContext, text, cposStart, characterSet, channel);
		}
		
		/**
		 * Counts how many caption bytes buildCommandSet will write, using the same padding rule. A
		 * control byte (below 32) that would land in the second half of a pair is pushed to the
		 * next pair. An odd total per line is rounded up. For example, three one-byte printable
		 * characters count as 4.
		 */
		private final int countCommandSlots(CEACaptionConversionContext captionContext, List<String> lines, String characterSet, int channel)
		{
			int captionByteCount = 0;
			
			for(String text : lines)
			{
				int lineByteCount = 0;
				int cpos = 0;
				while(cpos < text.length())
				{
					byte[] bytes = toCea608Bytes(captionContext, text, cpos, characterSet, channel);
					for(int b=0; b < bytes.length; b++)
					{
						if ((bytes[b] & 0xff) < 32 && (lineByteCount % 2) > 0) 
						{
							lineByteCount++;
						}
						lineByteCount++;
					}
					cpos++;
				}
				
				if ((lineByteCount % 2) > 0)
					lineByteCount++;
				
				captionByteCount += lineByteCount;
			}
			
			return captionByteCount;
		}
		
		/**
		 * Builds a pop-on caption: ENM, RCL and a preamble; then, for each line, a row preamble
		 * and a background attribute followed by the text pairs; then EDM and EOC to show the
		 * loaded caption. For 2 lines and 10 counted bytes, the array is 3 + 4 + 5 + 2 = 14
		 * commands.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext captionContext, List<String> lines, String characterSet, int channel)
		{
			CCCommandSet cmdSet = new CCCommandSet();
			
			int commandSlotCount = countCommandSlots(captionContext, lines, characterSet, channel);

			cmdSet.ccCommands = new short[3 + (lines.size()*2) + ((commandSlotCount)/2) + 2];
			
			int cpos = 0;
			int lindex = 0;
			
			cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
			cmdSet.ccCommands[cpos++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | (ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));	// column 0

        	// align text to bottom of screen
			lindex = 15 - lines.size();
			if (lindex < 0) lindex = 0;
			
			// At most 15 lines are written. Lines beyond the last row are not sent.
			for (int x = 0; x < Math.min(lines.size(), 15); x++)
			{
	            // column 0 of this line's row
	            cmdSet.ccCommands[cpos++] = (short) (0xffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][lindex+x] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][lindex+x]));
				cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];	// background attribute
		
				String text = lines.get(x);
				
				// add line to command set
				int byteCount = 0;
				for (int cposCaption = 0; cposCaption < text.length(); cposCaption++)
				{   
					byte[] cea608Char = toCea608Bytes(captionContext, text, cposCaption, characterSet, channel);
					for(int b=0; b < cea608Char.length; b++)
					{
						// A control byte must start a pair, so the open pair is closed with the
						// 0x80 padding byte first.
						if ((cea608Char[b] & 0xff) < 32 && (byteCount % 2) > 0) 
						{
							cmdSet.ccCommands[cpos] |= 0x80;		// add cc padding byte
			            	byteCount++;
							cpos++;
						}
						
						if ((byteCount % 2) <=0 )
						{
							// The first byte of a pair goes into the high half, and the next byte
							// is OR'd into the low half.
							cmdSet.ccCommands[cpos] = cea608Char[b];	// first byte
			            	byteCount++;
							cmdSet.ccCommands[cpos] <<= 8;
						}
						else
						{
							cmdSet.ccCommands[cpos] |= cea608Char[b];	// second byte
			            	byteCount++;
							cpos++;
						}
					}				
				}

				// An odd byte count leaves half a pair open, so it is closed with 0x80 padding.
				if ((byteCount % 2) > 0)
				{
					cmdSet.ccCommands[cpos] |= 0x80;				// add cc padding byte
					cpos++;
				}
			}
	
			// EDM clears the caption currently shown. EOC then swaps in the caption just loaded.
			cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
			cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
			
			return cmdSet;
		}

		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		
		public int getChannel()
		{
			return channel;
		}

		public void setChannel(int channel)
		{
			this.channel = channel;
		}

		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
		}

		
		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}

		
		
	}

	public static final int DEFAULT_MAXDISPLAYTIME = 10000;
	
	private IApplicationInstance applicationInstance = null;

	/**
	 * These fields are copied into each new stream handler by onStreamCreate. Changing them later
	 * does not affect handlers that already exist.
	 */
	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = Base64.regionMatches(-6 - 10, "");
	private boolean logEnabled = false;
	private boolean skipTranscodeResults = false;
	private boolean removeExistingCaptions = false;
	
	/**
	 * Each setting is read first from the timed-text properties and then from the application
	 * properties, so an application value overrides a timed-text value, and the field's initial
	 * value is the fallback.
	 */
	public void onAppStart(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		
		WMSProperties timedTextProps = applicationInstance.getTimedTextProperties();
		WMSProperties appProps = applicationInstance.getProperties();
	
		maxDisplayTime = timedTextProps.getPropertyInt(Base64.regionMatches(-35 - -46, ""), maxDisplayTime);
		maxDisplayTime = appProps.getPropertyInt(JSON.subSequence("", 17 * 43), maxDisplayTime);
	
		commandsPerFrame = timedTextProps.getPropertyInt(Base64.regionMatches(10 + 55, ""), commandsPerFrame);
		commandsPerFrame = appProps.getPropertyInt(JSON.subSequence("", -59 - -64), commandsPerFrame);

		channel = timedTextProps.getPropertyInt(Base64.regionMatches(13 * 63, ""), channel);
		channel = appProps.getPropertyInt(JSON.subSequence("", 318 / 67), channel);
		
		color = timedTextProps.getPropertyInt(Base64.regionMatches(34 + 12, ""), color);
		color = appProps.getPropertyInt(Base64.regionMatches(47 * 17, ""), color);
		
		characterSet = timedTextProps.getPropertyStr(JSON.subSequence("", 49 - -61), characterSet);
		characterSet = appProps.getPropertyStr(Base64.regionMatches(-39 - 55, ""), characterSet);

		logEnabled = timedTextProps.getPropertyBoolean(JSON.subSequence("", 675 / 175), logEnabled);
		logEnabled = appProps.getPropertyBoolean(JSON.subSequence("", 46 - -54), logEnabled);

		skipTranscodeResults = timedTextProps.getPropertyBoolean(JSON.subSequence("", 43 - 1), skipTranscodeResults);
		skipTranscodeResults = appProps.getPropertyBoolean(Base64.regionMatches(733 / 227, ""), skipTranscodeResults);
		
		removeExistingCaptions = timedTextProps.getPropertyBoolean(JSON.subSequence("", 53 - -8), removeExistingCaptions);
		removeExistingCaptions = appProps.getPropertyBoolean(JSON.subSequence("", 5 * 27), removeExistingCaptions);
		
		getLogger().info(Base64.regionMatches(49 * 21, "") + applicationInstance.getContextStr() + JSON.subSequence("", 77 + 53) + logEnabled);
	}

	public void onAppStop(IApplicationInstance applicationInstance)
	{
		getLogger().info(Base64.regionMatches(13 - 40, "") + applicationInstance.getContextStr() + "");
	}

	/**
	 * Each stream gets its own handler and so its own queue and timer. The handler is stored in
	 * the stream's properties so that addClosedCaptionText can find it later.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler streamHandler = new ClosedCaptionStreamHandler();
		streamHandler.setMaxDisplayTime(maxDisplayTime);
		streamHandler.setCommandsPerFrame(commandsPerFrame);
		streamHandler.setChannel(channel);
		streamHandler.setColor(color);
		streamHandler.setCharacterSet(characterSet);
		
		stream.getProperties().setProperty(Base64.regionMatches(968 / 196, ""), streamHandler);
		stream.registerCallback(JSON.subSequence("", 76 + 114), streamHandler);
		stream.addVideoH264SEIListener(streamHandler);
	}

	/**
	 * Logs a warning if the stream has no handler. If the stored property holds some other type of
	 * object, the text is dropped without a log.
	 */
	public void addClosedCaptionText(IMediaStream stream, String text)
	{
		Object streamHandlerObj = stream.getProperties().getProperty(Base64.regionMatches(1 + 64, ""));
		if (streamHandlerObj == null)
		{
			getLogger().warn(JSON.subSequence("", 1019 / 147) + stream.getContextStr() + Base64.regionMatches(47 * 47, ""));
		}
		else if (streamHandlerObj instanceof ClosedCaptionStreamHandler)
		{
			ClosedCaptionStreamHandler streamHandler = (ClosedCaptionStreamHandler)streamHandlerObj;
			streamHandler.addClosedCaptionText(text);
		}
	}
	
}
