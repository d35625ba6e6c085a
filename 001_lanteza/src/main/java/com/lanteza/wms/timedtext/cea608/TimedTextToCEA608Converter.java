/*
 * Converts timed-text caption entries into CEA-608 command sequences, adding a clear-screen entry
 * in each gap between entries and one after the last entry. The text of each entry is split into
 * lines: it is broken at HTML breaks, stripped of markup and wrapped at charsPerLine.
 * buildCommands then builds a command array with a preamble, a row address per line, the packed
 * character bytes and a terminator. countCommandBytes sizes that array by repeating the same
 * packing rules, so the two methods must stay in step. init can override color, charsPerLine and
 * characterSet from the application's timed-text properties, while channel changes only through
 * its setter.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;

	public static final int DEFAULT_COLOR = 0;
	
	/**
	 * Kept from init and used twice: for properties there, and to reach the vhost's caption
	 * conversion context for every entry.
	 */
	protected ITimedTextContext timedTextReaderContext;
	
	/**
	 * Index into the per-channel control-code tables of ClosedCaptionCEA608Utils, so it must stay
	 * inside their bounds.
	 */
	protected int channel = 0;
	/**
	 * Wrap width passed to breakTextIntoLines for each text segment.
	 */
	protected int charsPerLine = 31;
	/**
	 * Row index into COL0_LOWBYTE, combined with the channel high byte in every row address.
	 */
	protected int color = DEFAULT_COLOR;
	protected String characterSet = JSON.subSequence("", -62 - -34);
	
	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;
		// Properties read before an exception keep their new values; later ones keep their
		// previous values, and the failure is only logged as a warning.
		try
		{
			// Without a context or application instance, all fields keep their defaults.
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				WMSProperties props = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				color = props.getPropertyInt(JSON.subSequence("", 21 * 45), color);
				charsPerLine = props.getPropertyInt(Base64.regionMatches(-31 - -41, ""), charsPerLine);
				characterSet = props.getPropertyStr(JSON.subSequence("", 51 + 36), characterSet);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 98 - 56), Base64.regionMatches(41 * 59, ""), e.getMessage()), e);
		}
	}
	
	public int getChannel()
	{
		return channel;
	}
	
	public void setChannel(int channel)
	{
		this.channel = channel;
	}
	
	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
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
	
	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation rep, String specialLang, List<TimedTextEntry> textCaptions)
	{
		ArrayList<TimedTextCEA608> captions = new ArrayList<TimedTextCEA608>();
		// Null or empty input returns an empty list without even a trailing clear entry.
		if (textCaptions==null || textCaptions.isEmpty())
			return captions;
		
		// -1 means no entry has been seen yet, so no clear entry goes before the first caption.
		long prevEndTime = -1;
		for(TimedTextEntry textCaption : textCaptions)
		{
			if (prevEndTime != -1)
			{
				// A clear entry is added only for a real gap: if the previous entry ends at 5000
				// and this one starts at 6000, a clear entry is placed at 5000; if it starts at
				// 5000 or earlier, none is added.
				if (prevEndTime < textCaption.getStartTime())
				{
					captions.add(buildClearCaptions(prevEndTime));
				}
			}
			
			TimedTextCEA608 cea608 = toTimedTextCEA608(findCaptionContext(timedTextReaderContext), textCaption);
			captions.add(cea608);
			prevEndTime = textCaption.getEndTime();
		}
		
		// The final clear entry is placed at the end time of the last entry.
		captions.add(buildClearCaptions(prevEndTime));

		return captions;
	}
	
	/**
	 * A null at any step from the context to the vhost yields a null conversion context, which is
	 * still passed on to character conversion.
	 */
	private final CEACaptionConversionContext findCaptionContext(ITimedTextContext timedTextReaderContext)
	{
		if (timedTextReaderContext == null)
			return null;
		
		IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
		if (appInstance == null)
			return null;
		
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		
		return vhost.getCEACaptionConversionContext();
	}
	
	private final TimedTextCEA608 toTimedTextCEA608(CEACaptionConversionContext ctx, TimedTextEntry textCaption)
	{
		List<String> lines = splitIntoLines(textCaption.getText());

		// Style is always 0 for caption text.
		CEA608Command[] commands = buildCommands(ctx, lines, characterSet, channel, (short) 0);
		if (ArrayUtils.isEmpty(commands))
			return null;
		
		return new TimedTextCEA608(textCaption.getStartTime(), textCaption.getEndTime(), commands);
	}

	private final List<String> splitIntoLines(String paragraph)
	{
		List<String> lines = new ArrayList<String>();
		// Explicit HTML breaks always start a new line, and wrapping happens only inside each
		// segment.
		List<String> segments = TimedTextConversionUtils.breakOnHtmlBreaks(paragraph);
		for(String segment : segments)
		{
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(segment), charsPerLine));
		}
		return lines;
	}

	/**
	 * Zero-length entry holding two commands for the current channel: ENM, then EDM.
	 */
	private final TimedTextCEA608 buildClearCaptions(long position)
	{
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		return new TimedTextCEA608(position, position, commands);
	}

	private final CEA608Command[] buildCommands(CEACaptionConversionContext ctx, List<String> lines, String characterSet, int channel, short style)
	{
		int preambleCommands = 3;
		int commandsPerLine = 2;
		int terminatorCommands = 2;
		
		// each command is two bytes though some may only write one from the pair
		// e.g. spaces
		
		int totalBytes = countCommandBytes(ctx, lines, characterSet, channel);
		// Example, if every character maps to one printable byte: lines "HI" and "ABC" count 2 and
		// 4 bytes (3 is padded to an even number), 6 in total, so the array length is 3 + 2*2 +
		// 6/2 + 2 = 12.
		CEA608Command commands[] = new CEA608Command[preambleCommands + (commandsPerLine * lines.size()) + (totalBytes / 2) + terminatorCommands];

		int i = 0;
		
		// The preamble is ENM, RCL, then the row-0 address built from the channel and the color.
		commands[i++] = new CEA608Command(style, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[i++] = new CEA608Command(style, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[i++] = new CEA608Command(style, (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));
		
		// Lines are bottom-aligned: 3 lines give startRow 12, so they go on rows 12, 13 and 14;
		// with more than 15 lines startRow is 0 and only the first 15 are written.
		int startRow = 15 - lines.size();
		if (startRow < 0)
			startRow = 0;
		
		for(int j = 0; j < Math.min(lines.size(), 15); j++)
		{
			commands[i++] = new CEA608Command(style, (short) (0xffff & ((int) ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][startRow + j] | (int) ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][startRow + j])));
			// Always index 0 of CONTROLCODES_BAS, whatever the channel.
			commands[i++] = new CEA608Command(style, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);

			String line = lines.get(j);
			int bytesInRow = 0;
			
			// Bytes are packed two per command: the first goes into the high byte and the second
			// is ORed into the low byte.
			for(int k = 0; k < line.length(); k++)
			{
				byte[] cea608Bytes = charToCEA608Bytes(ctx, line, k, characterSet, channel);
				for(int l = 0; l < cea608Bytes.length; l++)
				{
					// A byte below 0x20 must start a fresh command, so a half-filled command gets
					// 0x80 in its low byte and is closed first.
					if ((((int) cea608Bytes[l]) & 0xff) < 0x20)
					{
						if (bytesInRow % 2 > 0)
						{
							commands[i].command = (short) (commands[i].command | 0x80);
							bytesInRow++;
							i++;
						}
					}
					
					if (bytesInRow % 2 > 0)
					{
						commands[i].command = (short) (commands[i].command | cea608Bytes[l]);
						bytesInRow++;
						i++;
					}
					else
					{
						// Opens a new command with this byte shifted into the high half; i only
						// advances once the low half is filled.
						commands[i] = new CEA608Command((short) 0, (short) cea608Bytes[l]);
						bytesInRow++;
						commands[i].command = (short) (commands[i].command << 8);
					}
				}
			}
			
			// A half-filled command at the end of a line is padded with 0x80, so the next row
			// address lands in its own slot.
			if (bytesInRow % 2 > 0)
			{
				commands[i].command = (short) (commands[i].command | 0x80);
				i++;
			}
		}

		// The terminator is EDM then EOC.
		commands[i++] = new CEA608Command(style, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[i++] = new CEA608Command(style, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		
		return commands;
	}
	
	private final byte[] charToCEA608Bytes(CEACaptionConversionContext ctx, String line, int k, String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ctx, line, k, characterSet, channel);
	}

	/**
	 * Mirrors the packing in buildCommands. Example: a printable byte followed by a two-byte
	 * control pair counts 1, is padded to 2 before the control byte, then reaches 3 and 4.
	 */
	private final int countCommandBytes(CEACaptionConversionContext ctx, List<String> lines, String characterSet, int channel)
	{
		int totalBytes = 0;
		
		for(String line : lines)
		{
			int bytesInLine = 0;
			for(int i = 0; i < line.length(); i++)
			{
				byte[] cea608Bytes = charToCEA608Bytes(ctx, line, i, characterSet, channel);
				for(int j = 0; j < cea608Bytes.length; j++)
				{
					if ((((int) cea608Bytes[j]) & 0xff) < 0x20)
					{
						if (bytesInLine % 2 > 0)
							bytesInLine++;
					}
					bytesInLine++;
				}
			}
			// Each line is padded to an even byte count, matching the 0x80 padding at line end in
			// buildCommands.
			if (bytesInLine % 2 > 0)
				bytesInLine++;
			totalBytes += bytesInLine;
		}
		
		return totalBytes;
	}
}
