/*
 * Serves timed text read from a companion caption file as CEA-608, AMF or WebVTT data, for any
 * media reader type. init loads the timed-text properties of the application instance and then
 * builds the three format converters from the configured class names. indexTimedText reads the
 * file into the shared timedText field and afterwards pre-converts each language to AMF in
 * convertedAMF. The request methods clip those stored renditions or convert the generic captions
 * of the requested range on demand. init has to run before indexTimedText so that the converters
 * exist.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider of caption data for MediaStreams that are sourced from disk.
 */
public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class whose logger receives both failure messages and indexing-time reports.
	 */
	final static Class<VODCaptionProviderWebVTT> logClass = VODCaptionProviderWebVTT.class;

	/**
	 * A null from a factory is tolerated; the matching getter then returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	
	// Map of renditions that have been converted to AMF yet, indexed by language ID
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF;

	protected ITimedTextWebVTTConverter converterWebVTT;
	
	/**
	 * getTimedTextWebVTT converts on demand for as long as this map holds no renditions.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT;
	
	/**
	 * Empty maps at construction are what route the AMF and WebVTT requests to on-demand
	 * conversion until indexing fills them.
	 */
	public VODCaptionProviderWebVTT() 
	{
		convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
		convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	}

	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext)
	{
		// Inherited state is initialised first, before the fields below are read or overridden.
		super.init(name, item, mediaReader, mediaReaderContext);

		mediaReaderType = Base64.regionMatches(1192 / 177, "");
		
		// Load configuration
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			contextStr = mediaReaderContext.appInstance.getContextStr() + "" + mediaReaderContext.mediaName;
			
			// Every lookup uses the current value as its default, so missing properties keep the
			// inherited setting.
			undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(21 * 21, ""), undefinedLanguageId);

			// Both keys set the same field; the second lookup defaults to the first result, so it
			// takes precedence when both are defined.
			converterCea608Class = props.getPropertyStr(JSON.subSequence("", 930 / 150), converterCea608Class);  
			converterCea608Class = props.getPropertyStr(Base64.regionMatches(544 / 154, ""), converterCea608Class);
			
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(18 - 19, ""), converterAMFClass);  
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(55 * 43, ""), converterAMFClass);
			
			converterWebVTTClass = props.getPropertyStr(JSON.subSequence("", 34 - -36), converterWebVTTClass);  
			converterWebVTTClass = props.getPropertyStr(JSON.subSequence("", 554 / 166), converterWebVTTClass);

			captionPathNamingRule = props.getPropertyStr(JSON.subSequence("", 21 * 39), captionPathNamingRule);  
			captionFileNamingRule = props.getPropertyStr(JSON.subSequence("", 4 + 126), captionFileNamingRule);
			
			// This value widens the CEA-608 lookback window before each requested start time.
			maximumCaptionDuration = props.getPropertyInt(Base64.regionMatches(256 / 68, ""), maximumCaptionDuration);
			
			captionCharSet = props.getPropertyStr(JSON.subSequence("", 115 / 31), captionCharSet);

			debugCaptionFileDetermination = props.getPropertyBoolean(Base64.regionMatches(-18 - -57, ""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.subSequence("", 1328 / 198), debugCaptionFileDetermination);
			
			debugIndexingTime = props.getPropertyBoolean(Base64.regionMatches(35 * 37, ""), debugIndexingTime);
		}
		
		// Creating the converters after the property reads lets configured class names apply; with
		// no application instance the inherited defaults are used.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mediaReaderContext, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(mediaReaderContext, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(mediaReaderContext, converterWebVTTClass);
		
	}
	
	@Override
	public synchronized void indexTimedText()
	{
		// Unlike the H.264-only variant, indexing runs for every media reader type.
		Date dateStart = new Date();

		// No companion file means no indexing and no timing log.
		ITimedTextReader caption = getCompanionCaptionFile();
		if (caption == null)
			return;

		try
		{
			// Opens the reader only if it is not already open; finally closes it on both success
			// and failure.
			if (!caption.isOpen())
				caption.open();

			timedText = caption.getTimedText();
		}
		catch (Exception e)
		{
			// A failure is logged and swallowed; timedText stays at its previous value if open
			// threw before the assignment.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(17 * 41, ""), JSON.subSequence("", 186 / 48), e.getMessage()), e);
		}
		finally
		{
			caption.close();
		}

		// The reported time covers only locating and reading the file, because AMF conversion runs
		// afterwards.
		if (debugIndexingTime)
		{
			Date dateEnd = new Date();
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", -61 - -53), JSON.subSequence("", 4 + 118), contextStr, (dateEnd.getTime() - dateStart.getTime())));
		}
		
		// Runs outside the try, so an exception thrown during AMF conversion reaches the caller
		// instead of being logged; it is a no-op when timedText is null.
		buildAMFRenditions();
	}

	/**
	 * Converts per request with a widened window, then clips. For example, with startTime 8000,
	 * endTime 12000 and maximumCaptionDuration 4000, captions from 4000 to 12000 are converted and
	 * only entries starting within 8000..12000 inclusive remain; the lower bound never drops below
	 * 0.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageID, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null; 
		
		// Get a list of captions that we want to convert
		// Need to go back maximumCaptionDuration time to pick up all of potentially significant captions
		List captions = getGenericCaptions(languageID, Math.max(0L, startTime-maximumCaptionDuration), endTime);
		
		// Let converter do its thing 
		List<TimedTextCEA608> converted = converterCea608.convertTextCaptionsToCEA608(timedText, languageID, captions);

		// Trim results to match time range
		List<TimedTextCEA608> results = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 c : converted)
		{
			if (c.getStartTime() >= startTime && c.getStartTime() <= endTime)
				results.add(c);
		}
		return new TimedTextCEA608Set(results);	}
	
	/**
	 * Builds the map of AMF renditions from the timedText data.
	 */
	private final void buildAMFRenditions()
	{
		// Leaves convertedAMF untouched when there is nothing to convert or no converter, so
		// requests keep converting on demand.
		if (converterAmf == null)
			return;
		
		if (timedText == null)
			return;
		
		// Loop all of the captions and convert the captions to AMF
		for (String lang : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(lang);
			// Languages whose rendition is absent or empty are left out of the map.
			if (rendition == null || rendition.getNumberCaptions() <= 0)
				continue;
			
			List captions = rendition.getTimedText();
			if (captions == null || captions.isEmpty())
				continue;
			
			List converted = converterAmf.convertTimedTextToAMF(timedText, lang, captions);
			TimedTextLanguageRenditionAMF ret = new TimedTextLanguageRenditionAMF(lang);
			ret.addTimedText(converted);
			// Entries are overwritten per language on re-indexing, but the map is not cleared, so
			// older languages survive.
			convertedAMF.put(lang, ret);
		}		
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageID)
	{
		if (convertedAMF == null)
			return null;
		
		// Yields null for any language without a stored rendition, including all languages before
		// indexing.
		return convertedAMF.get(languageID);
	}	
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageID, long startTime, long endTime)
	{
		// An empty map means indexing has not run, found nothing, or lacked a converter; the
		// requested range is converted directly.
		if (convertedAMF.isEmpty())
		{
			// No renditions were converted up front,
			// so convert the requested range directly
			
			if (converterAmf == null)
				return null;
			
			List captions = getGenericCaptions(languageID, startTime, endTime);
			
			List converted = converterAmf.convertTimedTextToAMF(timedText, languageID, captions);
			return new TimedTextAMFDataSet(converted);
		}
		
		// Return clipped set of results
		TimedTextLanguageRenditionAMF ret = convertedAMF.get(languageID);
		// With stored renditions present, an unknown language returns null instead of triggering
		// on-demand conversion.
		if (ret == null)
			return null;
		List captions = ret.getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(captions);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageID, long startTime, long endTime)
	{
		// Same decision as the AMF path: convert on demand while nothing is stored, otherwise clip
		// the stored rendition.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List captions = getGenericCaptions(languageID, startTime, endTime);
			
			List converted = converterWebVTT.convertTimedTextToWebVTT(timedText, languageID, captions);
			return new TimedTextWebVTTDataSet(languageID, converted);
			
		}
		
		TimedTextLanguageRenditionWebVTT ret = convertedWebVTT.get(languageID);
		List webVTT = ret.getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(languageID, webVTT);		
	}

	@Override
	public boolean canProvideTimedText()
	{
		// If this is a STREAMFILE request, try to exclude impossible file extensions
		if (ctx != null && ctx.captionRequest != null)
		{
			// Rejects the request early when the requested filename carries an extension this
			// provider does not support; missing filenames or extensions skip the check.
			String filename = ctx.captionRequest.getFilename();
			if (filename != null)
			{
				String extension = getFileExtension(filename);
				if (extension != null && supportsFileExtension(extension) == false)
					return false;
			}
		}
		
		// Otherwise, availability rests only on finding a companion caption file.
		ITimedTextReader captionFile = getCompanionCaptionFile(); 
		if (captionFile == null)
			return false;
		
		return true;
	}
	
	/**
	 * Returns a summary information about this class
	 * @return		String with summary information.
	 */
	@Override
	public String toString() 
	{
		// Builds the summary from the supported language IDs and file extensions, each formatted
		// as a list.
		return String.format(Base64.regionMatches(23 * 61, ""), JSON.subSequence("", 13 * 25),
				StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}		
}
