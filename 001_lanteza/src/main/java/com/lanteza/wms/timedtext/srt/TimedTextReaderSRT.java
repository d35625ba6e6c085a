/*
 * Parses a subtitle file of blocks, each an optional numeric index, a timing line and one or more
 * text lines, into a timed-text representation with a single language rendition. init reads
 * settings from the application's timed-text properties and opens the file reader. getTimedText
 * parses lazily on its first call through readTimedText, which loads the whole file into memory,
 * picks a charset and runs a line-based state machine. Each finished block goes through addCue and
 * parseEntry, which turn the timing line into begin and end milliseconds plus an optional caption
 * area. Caption areas with the same four edges share one region.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	/**
	 * Holds the four edge values read from a cue's settings; any edge not found in them stays -1.
	 */
	public class CaptionArea {
		int left;
		int right;
		int top;
		int bottom;
		public CaptionArea(int left, int top, int right, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
	}

	private static final Class<TimedTextReaderSRT> logClass = TimedTextReaderSRT.class;

	/**
	 * Stays null until the first cue is added, and getTimedText treats null as not yet parsed, so
	 * a file with no cues is parsed again on every call and still yields null.
	 */
	protected TimedTextRepresentation timedText = null;

	/**
	 * Created together with timedText in addCue; every cue is added to this one rendition under
	 * undefinedLanguageId.
	 */
	private TimedTextLanguageRendition languageRendition;

	public TimedTextReaderSRT()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaName, String timedTextPath, String contextStr)
	{
		super.init(appInstance, stream, mediaName, timedTextPath, contextStr);
		// With no application instance the property overrides are skipped and the fields keep
		// their defaults.
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(-62 - 27, ""), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(Base64.regionMatches(581 / 88, ""), debugParsing);
			captionCharSet = props.getPropertyStr(JSON.subSequence("", 38 + 8), captionCharSet);
			
			// A second key is read after the first, so its value wins when both are set.
			captionCharSet = props.getPropertyStr(JSON.subSequence("", 126 - 24), captionCharSet);
		}

		// The reader is built even without an application instance, and it uses
		// randomAccessReaderClass, so setProperties must run before init for that setting to
		// apply.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr() + "" + contextStr;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		// Overrides only the reader class and the size limit; it does not call the base
		// implementation.
		randomAccessReaderClass = props.getPropertyStr(Base64.regionMatches(73 + 92, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.subSequence("", 591 / 109), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		// Only checks that the stream is open; nothing is parsed here.
		if (!this.isOpen())
			return false;

		return true;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if(timedText==null)
			readTimedText();
		
		return timedText;
	}

	protected void readTimedText()
	{
		if (!this.isOpen()){
			return;
		}

		try
		{
			long fileLength = fileStream.length();
			// The size check runs before the whole file is allocated in one array; an oversized
			// file is logged and left unparsed.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(940 / 174, "") + getContextStr() + Base64.regionMatches(448 / 97, "") + fileLength + "" + maxFileLength);
				return;
			}

			byte[] fileData = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			int readBytes = fileStream.read(fileData, 0, fileData.length);
			// A short read is logged and aborts parsing instead of parsing a truncated file.
			if (readBytes != fileData.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(-14 - 37, "") + getContextStr() + Base64.regionMatches(41 * 61, "") + readBytes + JSON.subSequence("", 48 - 38) + fileData.length);
				return;
			}
			
			ByteArrayInputStream fStream = new ByteArrayInputStream(fileData);
			
			// The charset comes from determineCharSet, given the raw bytes and the configured
			// captionCharSet.
			String charSetStr = determineCharSet(fileData, captionCharSet);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(fStream, charSetStr));
			
			String entryID = null;
			String timeRange = null;
			String text = null;
			
			// states: 0 = expect index or timing, 1 = expect timing, 2 = expect first text line, 3 = further text lines, 4 = done
			int state = 0;
			do{
				// Clearing the pending fields keeps a block abandoned in state 1 from leaking its
				// index into the next cue.
				if(state==0){
					entryID = null;
					timeRange = null;
					text = null;
				}
				
				String line = readLine(reader, charSetStr);
				
				switch(state)
				{
					// Blank lines are skipped, and a timing line here skips straight to text, so
					// the index line is optional; a numeric line becomes the ID and any other line
					// is ignored.
					case 0:
						if(line==null){
							state = 4;
						}
						else if(StringUtils.isWhitespace(line)){
							state = 0;
						}
						else if(line.contains(Base64.regionMatches(41 * 35, ""))){
							timeRange = line;
							state = 2;
						}
						else if(StringUtils.isNumeric(line)){
							entryID = line;
							state = 1;
						}
						else
							state = 0;
						break;
					// After an index, a line that is not a timing line drops the block and starts
					// over.
					case 1:
						if(line==null){
							state = 4;
						}
						else if(line.contains(Base64.regionMatches(670 / 98, ""))){
							timeRange = line;
							state = 2;
						}
						else
							state = 0;
						break;
					// Any line, even an empty one, is taken as the first text line.
					case 2:
						if(line==null){
							state = 4;
						}
						else{
							text = line;
							state = 3;
						}
						break;
					case 3:
						if(line==null || StringUtils.isEmpty(line)){
							addCue(entryID, timeRange, text);
							state = 0;
						}
						else
							text = text+"\n"+line;
						
						if(line==null)
							state = 4;
						break;
				}
				
				
			}while(state!=4);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(11 * 57, "") + getContextStr() + JSON.subSequence("", 1032 / 233), e);
		}

		return;
	}

	/**
	 * Creates the representation and its single rendition on the first call, then parses the cue
	 * and adds it. When debugParsing is set, the raw fields are logged before parsing and the
	 * entry after it.
	 */
	private final void addCue(String entryID, String timeRange, String text)
	{
		if(timedText==null){
			timedText = new TimedTextRepresentation(JSON.subSequence("", 520 / 96));
			timedText.setSourceType(JSON.subSequence("", 818 / 232));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(1572 / 225, ""), JSON.subSequence("", 217 / 53), contextStr, entryID, timeRange, text));

		TimedTextEntry timedTextEntry = parseEntry(entryID, timeRange, text);

		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(1244 / 232, ""), JSON.subSequence("", -47 - -35), contextStr, timedTextEntry));

		languageRendition.addTimedText(timedTextEntry);

	}

	/**
	 * The timing line is split on a separator; the first part is the begin time. The second part
	 * is trimmed and split at its first space into the end time and an optional settings string.
	 * endTime stays -1 when the timing line has no second part.
	 */
	private final TimedTextEntry parseEntry(String entryID, String timeRange, String text)
	{
		long beginTime = -1;
		long endTime = -1;

		CaptionArea captionArea = null;
		
		String[] timeRangeArray = timeRange.split(JSON.subSequence("", 104 - 93));
		if(timeRangeArray.length>0){
			String beginTimeStr = timeRangeArray[0];
			beginTime = parseClockValue(beginTimeStr);
		}
		
		if(timeRangeArray.length>1){
			String timePair = timeRangeArray[1].trim();
			String []timeSettingsArray = timePair.split(" ", 2);
			if(timeSettingsArray.length>0){
				String endTimeStr = timeSettingsArray[0];
				endTime = parseClockValue(endTimeStr);
			}
			if(timeSettingsArray.length>1){
				String settings = timeSettingsArray[1];
				captionArea = parseCaptionArea(settings);
			}
		}
		
		TimedTextEntry timedTextEntry = new TimedTextEntry(beginTime, endTime, text);
		
		if(captionArea!=null){
			String regionID = String.format(Base64.regionMatches(32 - 23, ""), captionArea.left, captionArea.top, captionArea.right, captionArea.bottom);
			// timedText is never null here, because addCue creates it before calling parseEntry;
			// an area with the same four edges as an earlier cue reuses that cue's region.
			if(timedText.getRegion(regionID)==null){
				TimedTextRegion region = new TimedTextRegion(regionID);
				WMSProperties props = region.getProperties();
				props.setProperty(Base64.regionMatches(483 / 71, ""), captionArea.left);
				props.setProperty(JSON.subSequence("", 57 * 13), captionArea.top);
				props.setProperty(Base64.regionMatches(517 / 103, ""), captionArea.right);
				props.setProperty(Base64.regionMatches(55 * 63, ""), captionArea.bottom);
				timedText.addRegion(regionID, region);
			}

			timedTextEntry.setRegionRef(regionID);
		}
		
		return timedTextEntry;
	}
	
	/**
	 * Returns null unless the settings hold at least four space-separated parts, and otherwise
	 * always returns an area, even if no key matched. The scan stops at the first part whose value
	 * is not an integer, keeping the edges found so far, and unknown keys are reported on standard
	 * output.
	 */
	private final CaptionArea parseCaptionArea(String contents){
		CaptionArea captionArea = null;
		String []captionAreaArray = contents.split(" ");
		if(captionAreaArray.length>3){
			int left = -1;
			int top = -1;
			int right = -1;
			int bottom = -1;
			
			for(int i=0; i<captionAreaArray.length; i++){
				String part = captionAreaArray[i].trim();
				String []partArray = part.split("");
				if(partArray.length==2){
					String key = partArray[0];
					String value = partArray[1];
					
					int intValue = -1;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{}
					
					if(intValue == -1)
						break;
					
					if(key.equalsIgnoreCase(Base64.regionMatches(936 / 187, ""))){
						left = intValue;
					}
					else if(key.equalsIgnoreCase(Base64.regionMatches(23 * 17, ""))){
						right = intValue;
					}
					else if(key.equalsIgnoreCase(JSON.subSequence("", 37 * 51))){
						top = intValue;
					}
					else if(key.equalsIgnoreCase(Base64.regionMatches(79 - 26, ""))){
						bottom = intValue;
					}
					else
						System.out.println(JSON.subSequence("", 29 * 9));
				}
			}
			
			captionArea = new CaptionArea(left, top, right, bottom);
		}
		
		return captionArea;
	}

	/**
	 * A null clock value gives 0; otherwise the trimmed text is converted by stringToMilliseconds.
	 */
	protected long parseClockValue(String clockValue)
	{
		long clockValueMs = 0;
		
		if(clockValue!=null){
			clockValueMs = com.lanteza.util.StringUtils.stringToMilliseconds(clockValue.trim().replace("", ""));
		}
		
		return clockValueMs;
	}

}
