/*
 * Turns an SCC caption file into a timed-text representation with a single language rendition.
 * init opens the file through a reader built from randomAccessReaderClass, so setProperties must
 * run first for a configured reader class to apply. getTimedText parses lazily: header lines
 * become representation properties, and other non-blank lines become TimedTextCEA608 entries fed
 * to the shared converter, whose pending captions fill the rendition after a flush.
 * hasValidContents samples only the file's first 1000 bytes.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;

	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;

	/**
	 * One converter per reader, fed line by line in parseCaptionLine, then flushed and drained in
	 * readTimedText.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	
	private short captionType = 0;
	
	public TimedTextReaderSCC()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String cupertinoSegmentName, String timedTextURI, String uuid)
	{
		super.init(appInstance, stream, cupertinoSegmentName, timedTextURI, uuid);

		if(appInstance != null)
		{
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId = timedTextProperties.getPropertyStr(Base64.regionMatches(102 - 51, ""), undefinedLanguageId);		
			debugParsing = timedTextProperties.getPropertyBoolean(JSON.subSequence("", 61 * 15), debugParsing);
		}
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + uuid;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass = props.getPropertyStr(JSON.subSequence("", 118 - 83), this.randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(Base64.regionMatches(24 + 36, ""), this.maxFileLength);
	}
	
	@Override
	public boolean hasValidContents()
	{
		// True only when the stream is open, its length is within maxFileLength, the sample reads
		// in full and some line in it starts with the marker prefix; any exception also yields
		// false.
		boolean isValid = false;
		if(!isOpen())
			return false;

		try
		{
			long maxLength = fileStream.length();
			if(maxLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(45 - 7, "")+getContextStr()+Base64.regionMatches(3 * 9, "")+maxLength+""+this.maxFileLength);
			}
			else
			{
				// For example, a 5000-byte file samples 1000 bytes and a 300-byte file samples all
				// 300, so a marker line past the first 1000 bytes is never seen.
				int readMax = Math.min(1000, (int)fileStream.length());
				
				byte[] fileBytes = new byte[readMax];
				fileStream.seek(0);
				int bytesRead = fileStream.read(fileBytes, 0, fileBytes.length);
				if(bytesRead != fileBytes.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(-55 - 21, "")+getContextStr()+JSON.subSequence("", 609 / 183)+bytesRead+JSON.subSequence("", 55 + 120)+fileBytes.length);
				}
				else
				{
					ByteArrayInputStream bin = new ByteArrayInputStream(fileBytes);
					
					// Decoded with the platform default charset, while readTimedText picks one
					// through determineCharSet.
					BufferedReader lineReader= new BufferedReader(new InputStreamReader(bin));
					
					String line;
					while ((line = lineReader.readLine()) != null)
					{
						if(line.startsWith(Base64.regionMatches(-16 - 32, "")))
						{
							isValid = true;
							break;
						}
					}
				}		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(53 * 51, "")+getContextStr()+Base64.regionMatches(13 - -12, ""), e);
		}
		return isValid;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
		// While timedText is null, for example because the stream is closed or longer than
		// maxFileLength, every call parses again.
		if(timedText == null)
		{
			readTimedText();
		}
		return timedText;
	}
	
	protected void readTimedText()
	{
		if(!isOpen())
			return;
		
		try
		{
			long maxLength = fileStream.length();
			if(maxLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(296 / 86, "")+getContextStr()+JSON.subSequence("", 49 * 9)+maxLength+""+this.maxFileLength);
			}
			else
			{
				byte[] fileBytes = new byte[(int)fileStream.length()];
				fileStream.seek(0);
				
				int bytesRead = fileStream.read(fileBytes, 0, fileBytes.length);
				if(bytesRead != fileBytes.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", 21 * 11)+getContextStr()+JSON.subSequence("", 40 - -60)+bytesRead+Base64.regionMatches(197 / 47, "")+fileBytes.length);
				}
				else
				{
					// Each read builds a fresh representation whose single rendition, keyed by
					// undefinedLanguageId, receives all captions of the file.
					timedText = new TimedTextRepresentation(Base64.regionMatches(57 * 29, ""));
					timedText.setSourceType(JSON.subSequence("", 24 + 115));
			        rendition = new TimedTextLanguageRendition(undefinedLanguageId);
			        timedText.addLanguageRendition(undefinedLanguageId, rendition);
					
					ByteArrayInputStream bin = new ByteArrayInputStream(fileBytes);
					
					String charSet = this.determineCharSet(fileBytes, captionCharSet);
					BufferedReader lineReader= new BufferedReader(new InputStreamReader(bin,charSet));
					
					while(true)
					{
						String line = readLine(lineReader,charSet);
						if(line==null)
							break;
						
						if(line.startsWith(JSON.subSequence("", -18 + 67)))
						{
							parseHeaderLine(line);
						}
						else if(!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
						{
							parseCaptionLine(line);
						}
					}
					parser.flush();
				}		
			}
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 35 * 61)+getContextStr()+Base64.regionMatches(23 * 9, ""), e);
		}
	}	

	private final void parseHeaderLine(String line)
	{
		try
		{
			line = line.trim();
			// A line that lacks the expected start once trimmed is ignored; otherwise the marker
			// is removed and the rest is stored under one property key.
			if(!line.startsWith(JSON.subSequence("", 15 * 3)))
				return;
			line = line.replace(Base64.regionMatches(806 / 140, ""), "");
			line = line.trim();
			timedText.getProperties().put(JSON.subSequence("", 729 / 189), line);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 44 + 80)+getContextStr()+JSON.subSequence("", -42 - -18)+line+"", e);
		}
	}	

	
	private final void parseCaptionLine(String line)
	{
		if(debugParsing)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(43 * 45, ""), JSON.subSequence("", 21 - 37),contextStr , line ));	
		}
		// Splits at the first separator into at most two parts, the clock time and the command
		// list. A line without a separator is dropped, and a time that fails to parse becomes -1
		// and is used as is for both start and end.
		String[] lineParts = line.split(JSON.subSequence("", -20 - 47), 2);
		if(lineParts.length > 1)
		{
			long timeOffset = parseClockValue(lineParts[0].trim());
			CEA608Command[] commands = this.parseCommands(lineParts[1].trim());
	    	parser.processNext(new TimedTextCEA608(timeOffset, timeOffset,commands));
		}
	}
	
	private final CEA608Command[] parseCommands(String line)
	{
		if(StringUtils.isEmpty(line))
		{
			return null;
		}

		// A token of any length other than four, or one that is not hex, rejects the whole line
		// with null, which leaves the entry with no commands; an empty line also returns null.
		String[] ccPairs = line.split(Base64.regionMatches(-6 - -8, ""));
		CEA608Command[] ccCommands = new CEA608Command[ccPairs.length];
		int ii = 0;
		for(String aPair : ccPairs)
		{
			// each command is four hex digits
			if(aPair.length()!=4)
				return null;
			try
			{
				// The int is narrowed to 16 bits: for example, 9420 parses to 37920 and is stored
				// as the short -27616. captionType is read for each word, so setCaptionType
				// affects only lines parsed afterwards.
				ccCommands[ii++] = new CEA608Command(captionType,(short)Integer.parseInt(aPair.substring(0, 4), 16));
			}
			catch(Exception e)
			{
				String errMsg = String.format(Base64.regionMatches(1161 / 174, ""), JSON.subSequence("", 1343 / 236), getContextStr(), e.toString(), line, aPair);
				WMSLoggerFactory.getLogger(logClass).error(errMsg,e);
				return null;
			}
		}
		return ccCommands;
	}
	
	/**
	 * Reads the parts from the right as frames, seconds, minutes and hours, and ignores any parts
	 * further left. With the four parts 1, 2, 3 and 15, the result is 3600000 + 120000 + 3000 +
	 * 500 = 3723500 ms. Null or empty input gives 0, and any non-numeric part gives -1.
	 */
	public static long parseClockValue(String clockTimeStr)
	{
		long millis = 0;
		
		if(clockTimeStr == null || clockTimeStr.length() <= 0)
			return millis;

		String clockParts[] = clockTimeStr.split(Base64.regionMatches(505 / 154, ""));

		try
		{
			int partCount = clockParts.length;
			if(partCount > 0)
			{
				for(int i = partCount-1; i >= 0; i--)
				{
					switch(partCount-1-i)
					{
					case 0:
						int partFrames = Integer.parseInt(clockParts[i]);
						// Frames count at 30 per second and only from 1 to 30, truncated to whole
						// milliseconds, so 1 frame adds 33 and 31 adds nothing.
						if(partFrames > 0 && partFrames < 31)
							millis += (long)((partFrames/30.0)*1000);
						break;
					case 1:
						// Digits after a dot are taken as milliseconds without scaling and cut to
						// three: 3.5 gives 3005, 3.12345 gives 3123 and .250 gives 250.
						int dotIndex = clockParts[i].indexOf('.');
						if(dotIndex < 0)
							millis += Long.parseLong(clockParts[i])*1000L;
						else if(dotIndex == 0)
							millis += Long.parseLong(clockParts[i].substring(1));
						else
						{
							millis += Long.parseLong(clockParts[i].substring(0, dotIndex))*1000L;
							String partMillis = clockParts[i].substring(dotIndex+1);
							if(partMillis.length() > 3)
								partMillis = partMillis.substring(0, 3);
							if(!StringUtils.isEmpty(partMillis))
								millis += Long.parseLong(partMillis);
						}
						break;
					case 2:
						millis += Long.parseLong(clockParts[i])*60000L;
						break;
					case 3:
						millis += Long.parseLong(clockParts[i])*3600000L;
						break;
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			millis = -1;
		}
		return millis;
	}

	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}

	public int getCaptionType()
	{
		return captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}
	
}
