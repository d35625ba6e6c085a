/*
 * Reads caption samples from the data tracks of an MP4 media reader and serves them as CEA-608,
 * AMF and WebVTT caption sets. init loads settings from the application's timed-text properties
 * and builds the three converters. canProvideTimedText checks for a data track of the wanted type
 * that holds samples. indexTimedText builds one language rendition per language from those tracks,
 * each entry running from one sample to the next, and then fills the AMF cache through
 * convertCaptionsToAMF. The getters read that cache when it has anything in it; otherwise they
 * convert the generic captions for the requested window on every call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as a single caption source that answers CEA-608, AMF and WebVTT requests from the same
 * indexed timedText.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{

	/**
	 * Passed to the logger factory for every log call in this class.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> loggerClass = VODCaptionProviderMP4_3GPP.class;
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Keyed by language and filled only by convertCaptionsToAMF; once it has entries,
	 * getTimedTextAMF answers from it alone.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * This class puts no entries into it, so while it stays empty getTimedTextWebVTT converts on
	 * every call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Runs before the property reads; the lookup below reads this.ctx rather than the
		// parameter.
		super.init(name, item, mediaReader, ctx);

		// Without an application instance every setting keeps its current value, but the
		// converters are still created below.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();

			// The application context string is joined directly to the media name; getContextStr
			// returns it as the prefix for log messages.
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			this.undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(387 / 58, ""), this.undefinedLanguageId);

			// Each converter class is looked up under two property names in turn. The second
			// lookup takes the first result as its default, so the second name wins when both are
			// set.
			this.converterCea608Class = props.getPropertyStr(JSON.subSequence("", 8 + 88), this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(Base64.regionMatches(52 - -34, ""), this.converterCea608Class);

			this.converterAMFClass = props.getPropertyStr(JSON.subSequence("", 59 * 43), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(JSON.subSequence("", 44 - -6), this.converterAMFClass);

			this.converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(87 - 7, ""), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(1388 / 219, ""), this.converterWebVTTClass);

			// Caps the end time of the last caption on a track and widens the CEA-608 lookup
			// window.
			this.maximumCaptionDuration = props.getPropertyInt(JSON.subSequence("", -50 - -54), this.maximumCaptionDuration);
			// Charset used to decode the text bytes of each sample.
			this.captionCharSet = props.getPropertyStr(JSON.subSequence("", 10 - -10), this.captionCharSet);
			this.debugParsing = props.getPropertyBoolean(Base64.regionMatches(11 - -54, ""), this.debugParsing);
			this.debugIndexingTime = props.getPropertyBoolean(Base64.regionMatches(54 + 92, ""), this.debugIndexingTime);
		}

		// Receives the class names, which configuration may have overridden; each getter checks
		// for a null converter before using it.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, this.converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, this.converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, this.converterWebVTTClass);
	}

	@Override
	public boolean canProvideTimedText()
	{
		// The result needs both flags: the type must appear in a track's data types and that track
		// must report at least one sample.
		boolean isTX3GAtomExist = false;
		boolean isNonEmptyTX3GAtomExist = false;
		// Only a MediaReaderH264 reader is inspected; any other reader gives false.
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mp4Reader = (MediaReaderH264) mediaReader;
			// The track scan goes through the media reader; the file is only opened here and
			// closed in finally, and a failed open makes the method return false.
			IRandomAccessReader inFile = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath,
					ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (inFile != null && inFile.exists())
			{
				try
				{
					inFile.open();
					int trackCount = mp4Reader.getTrackCountData();
					for (int trackNum = 0; trackNum < trackCount; trackNum++)
					{
						QTAtomtrak dataTrackAtom = mp4Reader.getTrackDataAtom(trackNum);
						List<String> dataTypes = dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							if (dataType.equals(Base64.regionMatches(32 - 15, "")))
							{
								isTX3GAtomExist = true;
							}
						}
						if (isTX3GAtomExist)
						{
							QTMediaCursor qtMediaCursor = new QTMediaCursor(dataTrackAtom);
							long sampleCount = qtMediaCursor.getSampleCount();
							if (sampleCount > 0)
							{
								isNonEmptyTX3GAtomExist = true;
								// Stops at the first qualifying track that has samples.
								break;
							}
						}
					}
				}
				catch (IOException e)
				{
					// Returns false on an IOException; the finally block still closes the file.
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(161 / 40, ""), Base64.regionMatches(45 * 7, ""), ctx.basePath, ctx.mediaName, e.getMessage()));
					return false;
				}
				finally
				{
					try
					{
						// A failure while closing is logged and does not change the result.
						if (inFile.isOpen())
							inFile.close();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 253 / 57), Base64.regionMatches(74 + 75, ""), ctx.basePath, ctx.mediaName), e);
					}
				}

			}
		}
		return (isTX3GAtomExist && isNonEmptyTX3GAtomExist);
	}

	/**
	 * Synchronized so that concurrent indexing runs cannot add renditions, styles and regions to
	 * timedText at the same time.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mp4Reader = (MediaReaderH264) mediaReader;
			IRandomAccessReader inFile = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath,
					ctx.mediaName, ctx.mediaExtension, ctx.stream);
			// Used only for the elapsed-time log when debugIndexingTime is set.
			Date startTime = new Date();

			try
			{
				if (inFile != null && inFile.exists())
				{
					try
					{
						// A failed open is only logged. The track loop still runs, and each failed
						// sample read is caught and logged per sample.
						inFile.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 472 / 68), JSON.subSequence("", 127 - 96), ctx.basePath, ctx.mediaName), e);
					}

					int trackCountData = mp4Reader.getTrackCountData();
					for (int trackNum = 0; trackNum < trackCountData; trackNum++)
					{
						String trackLanguageData = mp4Reader.getTrackLanguageData(trackNum);

						String newTrackLanguageData;
						// An empty tag, or either of two specific tag values, maps to
						// undefinedLanguageId; any other tag is resolved to an ISO 639
						// three-letter code.
						if (StringUtils.isEmpty(trackLanguageData) || Base64.regionMatches(58 + 67, "").equals(trackLanguageData) || JSON.subSequence("", 750 / 221).equals(trackLanguageData))
							newTrackLanguageData = this.undefinedLanguageId;
						else
							newTrackLanguageData = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLanguageData);

						// When a rendition for this language already exists from an earlier track,
						// this track is skipped, so the first track for each language wins.
						TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(newTrackLanguageData);
						if (languageRendition != null)
						{
							if (debugParsing)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 88 + 51), JSON.subSequence("", 32 - -32), getContextStr(), newTrackLanguageData, trackLanguageData));

							continue;
						}

						// The rendition is registered before its samples are read, so a track with
						// no readable samples still leaves an empty rendition.
						languageRendition = new TimedTextLanguageRendition(newTrackLanguageData);
						timedText.addLanguageRendition(newTrackLanguageData, languageRendition);

						int trackId = (int)mp4Reader.getTrackDataTrackId(trackNum);
						QTAtomtrak dataTrackAtom = mp4Reader.getTrackDataAtom(trackNum);
						long timeScale = dataTrackAtom.getMdiaAtom().getTimescale();
						long mediaDuration = dataTrackAtom.getMdiaAtom().getDuration();
						int trackIndex = dataTrackAtom.getTrackIndex();

						// Stores the track index, timescale and media duration in the rendition's
						// properties for later consumers.
						languageRendition.getProperties().put(Base64.regionMatches(245 / 44, ""), trackIndex);
						languageRendition.getProperties().put(JSON.subSequence("", 6 - -54), timeScale);
						languageRendition.getProperties().put(Base64.regionMatches(608 / 91, ""), mediaDuration);

						List<String> dataTypes = dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							// For each matching data type, copies the track's sample-description
							// fields into a style and a region, each under a fixed name.
							if (dataType.equals(JSON.subSequence("", 629 / 139)))
							{
								QTTX3GData tx3gData = dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								if (tx3gData != null)
								{
									String styleName = JSON.subSequence("", 49 + 53);
									TimedTextStyle s = new TimedTextStyle(styleName);
									WMSProperties extProperties = s.getProperties();
									extProperties.setProperty(JSON.subSequence("", 9 * 57), tx3gData.displayFlags);
									extProperties.setProperty(JSON.subSequence("", 125 + 124), tx3gData.justificationHoriz);
									extProperties.setProperty(JSON.subSequence("", 11 * 15), tx3gData.justificationVert);
									extProperties.setProperty(Base64.regionMatches(36 + 60, ""), tx3gData.backgroundColor);
									extProperties.setProperty(Base64.regionMatches(31 - 62, ""), tx3gData.startChar);
									extProperties.setProperty(JSON.subSequence("", -50 - -62), tx3gData.endChar);
									extProperties.setProperty(Base64.regionMatches(726 / 230, ""), tx3gData.fontId);
									extProperties.setProperty(JSON.subSequence("", 35 - -57), tx3gData.faceStyleFlags);
									extProperties.setProperty(JSON.subSequence("", -47 - 61), tx3gData.fontSize);
									extProperties.setProperty(JSON.subSequence("", 45 * 21), tx3gData.textColor);

									String regionName = Base64.regionMatches(1363 / 222, "");
									TimedTextRegion r = new TimedTextRegion(regionName);
									WMSProperties extRegionProperties = r.getProperties();
									// The four text-box values are stored in the order index 0, 3,
									// 1, 2 against four region properties.
									extRegionProperties.setProperty(JSON.subSequence("", 898 / 175), tx3gData.textBox[0]);
									extRegionProperties.setProperty(JSON.subSequence("", -105 + 119), tx3gData.textBox[3]);
									extRegionProperties.setProperty(JSON.subSequence("", 49 + 61), tx3gData.textBox[1]);
									extRegionProperties.setProperty(Base64.regionMatches(444 / 74, ""), tx3gData.textBox[2]);

									if (tx3gData.fonts.size() > 0)
									{
										Set<Integer> fontKeys = tx3gData.fonts.keySet();
										for (Integer fontKey : fontKeys)
										{
											QTTX3GFont font = (QTTX3GFont) tx3gData.fonts.get(fontKey);
										}

									}

									timedText.addStyle(styleName, s);
									timedText.addRegion(regionName, r);
								}
							}
						}

						// The cursor walks the track's samples in order; with zero samples the
						// loop is skipped and the rendition stays empty.
						QTMediaCursor qtMediaCursor = new QTMediaCursor(dataTrackAtom);
						long sampleCount = qtMediaCursor.getSampleCount();

						if (debugParsing)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 53 * 51), JSON.subSequence("", 33 * 9), getContextStr(), sampleCount, newTrackLanguageData, trackLanguageData));
						if (sampleCount <= 0)
						{
							continue;
						}

						// A TreeMap keyed by start time in milliseconds, so entries reach the
						// rendition in ascending order; a second entry with the same start
						// replaces the first.
						Map<Long, TimedTextEntry> captions = new TreeMap<Long, TimedTextEntry>();
						// -1 marks that no sample text has been read yet, so no entry exists to
						// close.
						long prevTimestamp = -1;
						String prevCaption = null;

						for (int sampleNum = 0; sampleNum < sampleCount; sampleNum++)
						{
							// Each sample's time closes the previous caption. Samples at 0, 2000
							// and 5000 ms give entries [0,2000] and [2000,5000]; the last sample
							// is handled after the loop.
							long curTimestamp = qtMediaCursor.getTimeMillis();

							try
							{
								if (prevTimestamp != -1)
								{
									TimedTextEntry entry = new TimedTextEntry(prevTimestamp, curTimestamp, prevCaption);

									captions.put(prevTimestamp, entry);

									if (debugParsing)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(99 + 3, ""), Base64.regionMatches(204 / 44, ""), getContextStr(), sampleNum - 1, entry));
								}

								// If this sample is unreadable, prevTimestamp keeps its older
								// value. The next sample then writes a longer entry under the same
								// start key, so the earlier caption stretches over the gap.
								long fileOffset = qtMediaCursor.getFileLoc();
								long length = qtMediaCursor.getSize();
								if (length > 0)
								{
									byte[] data = new byte[(int) length];
									int readOffset = 0;
									inFile.seek(fileOffset);
									int numBytesRead = inFile.read(data, 0, (int) length);
									// A short read is handled like an unreadable sample: the
									// previous caption stays open.
									if (numBytesRead == length)
									{
										// skip the two-byte text length prefix of the sample
										byte[] trimmedData = new byte[numBytesRead - 2];
										// A one-byte sample makes the array size negative; the
										// exception is caught and logged below, and the loop
										// continues.
										System.arraycopy(data, 2, trimmedData, 0, numBytesRead - 2);
										String sampleText = new String(trimmedData, this.captionCharSet);
										prevCaption = sampleText;
										prevTimestamp = curTimestamp;
									}
								}
							}
							catch (Exception e)
							{
								// Logs the track and sample index and moves on to the next sample.
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(29 * 15, ""), Base64.regionMatches(6 + 112, ""), getContextStr(), trackIndex, sampleNum, e.getMessage()), e);
							}
							// Runs even after an error; without it the cursor would keep returning
							// the same sample time.
							qtMediaCursor.moveNextSample();
						}

						if (prevTimestamp != -1)
						{
							// last caption on track has to be persisted
							long endTimestamp = prevTimestamp + this.maximumCaptionDuration;
							// The end is start plus maximumCaptionDuration, clamped only when the
							// media duration lies after the start. With a start of 58000, a
							// maximum of 4000 and a duration of 60000 the end is 60000; with a
							// duration of 0 it is 62000.
							if (mediaDuration > prevTimestamp)
								endTimestamp = Math.min(endTimestamp, mediaDuration);
							TimedTextEntry entry = new TimedTextEntry(prevTimestamp, endTimestamp, prevCaption);
							captions.put((Long) prevTimestamp, entry);

							if (debugParsing)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 109 + 4), Base64.regionMatches(108 - 34, ""), getContextStr(), sampleCount - 1, entry));
						}

						// Adds the entries in ascending start order.
						Collection<TimedTextEntry> entries = captions.values();
						for (TimedTextEntry entry : entries)
						{
							languageRendition.addTimedText(entry);
						}

					}
				}
				else
				{
					// Without a readable file the method returns at once: finally closes nothing,
					// and neither the timing log nor the AMF conversion runs.
					return;
				}
			}
			catch (Exception e)
			{
				// Any other exception stops the remaining tracks. Renditions already added stay in
				// timedText, and the AMF conversion below still runs.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(29 * 7, ""), JSON.subSequence("", 17 * 27), getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if (inFile != null && inFile.isOpen())
						inFile.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 1604 / 253), JSON.subSequence("", 45 * 57), ctx.basePath, ctx.mediaName), e);
				}
			}

			// Logs the elapsed wall-clock milliseconds for the whole indexing run.
			if(debugIndexingTime)
			{
				Date endTime = new Date();
				long difference = endTime.getTime() - startTime.getTime();
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 235 / 52), JSON.subSequence("", 3 + 54), getContextStr(), difference));
			}
			
			// Builds the AMF cache from whatever indexing produced.
			convertCaptionsToAMF();
		}
	}

	/**
	 * Resolves a language tag to a three-letter code, falling back to undefinedLanguageId when
	 * resolution returns null; this class itself does not call it.
	 */
	protected String resolveLanguage(String language)
	{
		String languageStr = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (languageStr == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 29 - 55), JSON.subSequence("", 2 + 91), getContextStr(), this.undefinedLanguageId));
			languageStr = this.undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(13 * 37, ""), JSON.subSequence("", 4 - -43), getContextStr(), language, languageStr));
		}

		return languageStr;
	}

	/**
	 * Converts each language's full caption list to AMF once and caches the result in
	 * convertedAMF, so later AMF requests only slice by time.
	 */
	private final void convertCaptionsToAMF()
	{
		// With no AMF converter, or no timedText, nothing is cached and getTimedTextAMF stays on
		// the per-request path.
		if (converterAmf == null)
			return;

		if (timedText == null)
			return;

		for (String language : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition ttFileLanguageRendition = timedText.getLanguageRendition(language);
			// Languages with no captions get no cache entry.
			if (ttFileLanguageRendition == null || ttFileLanguageRendition.getNumberCaptions() <= 0)
				continue;

			List<TimedTextEntry> captions = ttFileLanguageRendition.getTimedText();
			if (captions == null || captions.isEmpty())
				continue;

			List amfData = converterAmf.convertTimedTextToAMF(timedText, language, captions);

			TimedTextLanguageRenditionAMF amfLanguageRendition = new TimedTextLanguageRenditionAMF(language);
			amfLanguageRendition.addTimedText(amfData);

			convertedAMF.put(language, amfLanguageRendition);

		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		// The field is set when the object is created, so this mostly returns the cached
		// rendition, or null for an unknown language.
		if (convertedAMF == null)
			return null;

		return convertedAMF.get(language);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startAt, long endBefore)
	{
		// An empty cache means nothing was converted; each request then converts just the captions
		// in the window.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;

			List<TimedTextEntry> captions = getGenericCaptions(language, startAt, endBefore);
			List captionsAMF = converterAmf.convertTimedTextToAMF(timedText, language, captions);
			return new TimedTextAMFDataSet(captionsAMF);

		}
		else
		{
			// Once the cache has entries, a language missing from it returns null instead of being
			// converted on demand.
			if (!convertedAMF.containsKey(language))
				return null;
			List captionsAMF = convertedAMF.get(language).getTimedText(startAt, endBefore);
			return new TimedTextAMFDataSet(captionsAMF);
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startAt, long endBefore)
	{
		if (converterCea608 == null)
			return null;

		// Moves the query start back by maximumCaptionDuration, not below 0, so earlier captions
		// reach the converter; the results are then kept only if their start falls in [startAt,
		// endBefore], both ends included. With startAt 10000 and a maximum of 4000, captions are
		// fetched from 6000, an item starting at 8000 is dropped and one at 10000 is kept.
		List<TimedTextEntry> captions = getGenericCaptions(language, Math.max(0, startAt - this.maximumCaptionDuration), endBefore);
		List<TimedTextCEA608> convertedCaptions = converterCea608.convertTextCaptionsToCEA608(timedText, language, captions);
		List<TimedTextCEA608> convertedCaptionsInRange = new ArrayList<TimedTextCEA608>();

		for (TimedTextCEA608 cea608 : convertedCaptions)
		{
			if (cea608.getStartTime() >= startAt && cea608.getStartTime() <= endBefore)
				convertedCaptionsInRange.add(cea608);
		}

		return new TimedTextCEA608Set(convertedCaptionsInRange);

	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startAt, long endBefore)
	{
		// While the cache is empty, converts the window's generic captions on every call;
		// otherwise it slices the cached rendition for the language.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;

			List<TimedTextEntry> captions = getGenericCaptions(language, startAt, endBefore);
			List captionsWebVTT = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);
			return new TimedTextWebVTTDataSet(language, captionsWebVTT);

		}
		else
		{
			List captionsWebVTT = convertedWebVTT.get(language).getTimedText(startAt, endBefore);
			return new TimedTextWebVTTDataSet(language, captionsWebVTT);
		}
	}
	
	protected String getContextStr()
	{
		// Falls back to a fixed string when contextStr was never set, for example after init
		// without an application instance.
		return this.contextStr != null ? this.contextStr : JSON.subSequence("", 57 * 61);
	}

	@Override
	public String toString()
	{
		// Formats a fixed label together with the provider's file extensions.
		return String.format(JSON.subSequence("", 162 / 43), JSON.subSequence("", 36 + 116), StringUtils.toStringList(getFileExtensions()));
	}
}
