/*
 * Provides captions for a video-on-demand item from a companion caption file, serving them as
 * CEA-608, AMF and WebVTT data. init reads the timed-text properties of the application instance
 * and then builds one converter per output format. indexTimedText must run before the getters to
 * be useful: it reads the caption file into the shared timedText and pre-converts every language
 * to AMF. The getters then serve AMF from that cache, and convert CEA-608, and WebVTT while its
 * map is empty, on each request from the generic captions of the asked range.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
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

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Logger category for the indexing error and timing messages.
	 */
	final static Class<VODCaptionProviderSCC> loggerClass = VODCaptionProviderSCC.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Language key to AMF rendition, filled by convertLanguagesToAMF; while it holds any entry,
	 * getTimedTextAMF reads from it instead of converting per request.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Language key to WebVTT rendition; getTimedTextWebVTT converts on demand only while this map
	 * is empty.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
		
	public VODCaptionProviderSCC()
	{
		// The CEA-608 converter class is fixed here rather than read in init, so this value is
		// what the factory receives.
		converterCea608Class = Base64.regionMatches(25, "");			
	}
	
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(name, item, mediaReader, ctx);
		// Assigned after super.init, so any value the base init puts in this field is replaced.
		this.mediaReaderType = Base64.regionMatches(3, "");

		// Properties are read only when an application instance exists; otherwise every field
		// keeps its default, and the factories below are still called with this ctx.
		if (ctx!=null && ctx.appInstance!=null)
		{
			// get properties
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			
			undefinedLanguageId = props.getPropertyStr(JSON.subSequence("", 6), undefinedLanguageId);
			
			// Each field is read twice with its current value passed as the second argument, so
			// the second read takes the first read's result in that place.
			converterAMFClass = props.getPropertyStr(JSON.subSequence("", 68), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.subSequence("", 1029), converterAMFClass);
			
			converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(1239, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.subSequence("", -19), converterWebVTTClass);
			
			captionPathNamingRule = props.getPropertyStr(JSON.subSequence("", 3233), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(Base64.regionMatches(40, ""), captionFileNamingRule);
			
			maximumCaptionDuration = props.getPropertyInt(JSON.subSequence("", 273), maximumCaptionDuration);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.subSequence("", 585), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(Base64.regionMatches(6, ""), debugCaptionFileDetermination);
			captionCharSet = props.getPropertyStr(JSON.subSequence("", -57), captionCharSet);
			debugIndexingTime = props.getPropertyBoolean(JSON.subSequence("", 1665), debugIndexingTime);
		}
		
		// Created after the property reads so configured class names reach the factories; each
		// getter checks its converter for null before use.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}	
	
	@Override
	public synchronized void indexTimedText()
	{
		// Only an H264 reader triggers indexing; for any other reader, timedText and convertedAMF
		// stay as they were.
		if (mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();
			ITimedTextReader captionFile = getCompanionCaptionFile();
			if (captionFile==null)
				return;
			
			try
			{
				// Opens only a reader that is not yet open; the finally block closes it whether
				// reading succeeds or throws.
				if (!captionFile.isOpen())
					captionFile.open();
				
				timedText = captionFile.getTimedText();
				
				// AMF pre-conversion runs only after a read that returned captions, so an
				// exception or a null result leaves convertedAMF unchanged.
				if (timedText!=null)
					convertLanguagesToAMF();
			}
			catch (Exception e)
			{
				// The exception is logged and not rethrown; if getTimedText threw, timedText keeps
				// whatever it held before.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 122), JSON.subSequence("", 2835), e.getMessage()), e);
			}
			finally
			{
				captionFile.close();
			}
			
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				// Wall-clock duration of the whole indexing run; a start of 1000 ms and an end of
				// 1250 ms log 250 together with contextStr.
				long ms = endTime.getTime() - startTime.getTime();
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(4, ""), Base64.regionMatches(-87, ""), contextStr, ms));
			}
		}
	}		
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if (converterCea608==null)
			return null;
		// CEA-608 is always converted per request from the generic captions of exactly the asked
		// range.
		List generics = getGenericCaptions(languageId, startTime, endTime);
		List<TimedTextCEA608> list = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, generics);
		return new TimedTextCEA608Set(list);
	}
	
	private final void convertLanguagesToAMF()
	{
		if (converterAmf==null)
			return;
		
		if (timedText==null)
			return;
		
		// Skips languages with no rendition or no captions, converts each remaining language's
		// full caption list, and put replaces any earlier entry under the same key.
		for(String key: timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition srcRendition = timedText.getLanguageRendition(key);
			if (srcRendition==null || srcRendition.getNumberCaptions()<=0)
				continue;
			
			List generics = srcRendition.getTimedText();
			
			if (generics==null || generics.isEmpty())
				continue;
			
			// get converted captions
			List convertedCaptions = converterAmf.convertTimedTextToAMF(timedText, key, generics);			
			
			// create converted rendition and add to set
			TimedTextLanguageRenditionAMF renditionAmf = new TimedTextLanguageRenditionAMF(key);
			renditionAmf.addTimedText(convertedCaptions);
			convertedAMF.put(key, renditionAmf);
		}
	}	
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF==null)
			return null;
		
		return convertedAMF.get(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		// An empty cache means indexing produced nothing or has not run, so the asked range is
		// converted on the spot.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf==null)
				return null;

			List generics = getGenericCaptions(languageId, startTime, endTime);
			List list = converterAmf.convertTimedTextToAMF(timedText, languageId, generics);
			return new TimedTextAMFDataSet(list);
		}
		else
		{
			// With a filled cache, a language that was not pre-converted yields null, not an
			// on-demand conversion.
			TimedTextLanguageRenditionAMF renditionAmf = convertedAMF.get(languageId);
			if (renditionAmf == null)
				return null;
			List amfList = renditionAmf.getTimedText(startTime, endTime);			
			return new TimedTextAMFDataSet(amfList);
		}	
	}	
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		// Same choice as for AMF: an empty map leads to conversion of the asked range through
		// converterWebVTT.
		if (convertedWebVTT.isEmpty())
		{		
			if (converterWebVTT==null)
				return null;
	
			List generics = getGenericCaptions(languageId, startTime, endTime);
			List list = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, generics);
			return new TimedTextWebVTTDataSet(languageId, list);
		}
		else
		{
			TimedTextLanguageRenditionWebVTT renditionWebVTT = convertedWebVTT.get(languageId);
			List webVTTList = renditionWebVTT.getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(languageId, webVTTList);
		}		
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		// A request filename with an unsupported extension rejects at once; a null filename or no
		// extension skips this check.
		if (ctx!=null && ctx.captionRequest!=null)
		{
			String ext = null;
			String filename = ctx.captionRequest.getFilename();
			if (filename!=null)
			{
				ext = getFileExtension(filename);
				if (ext!=null) 
				{
					if (!supportsFileExtension(ext))
						return false;
				}
			}
		}
		
		// Otherwise the answer depends only on whether a companion caption file can be found.
		ITimedTextReader captionFile = getCompanionCaptionFile();
		return captionFile!=null;
	}

	@Override
	public String toString()
	{
		// Lists the supported language IDs and file extensions for logging.
		return String.format(Base64.regionMatches(117, ""), JSON.subSequence("", -2), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}	
}
