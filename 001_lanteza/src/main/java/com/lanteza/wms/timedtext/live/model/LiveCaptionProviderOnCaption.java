/*
 * Turns caption data arriving on a live stream's data channel into stored timed-text entries and
 * outgoing text messages, and serves those entries back as AMF or WebVTT datasets.
 * onIngestDataPacket parses each data packet as an AMF list and routes it by its command string.
 * handleCaptionInfo either records a language for each caption index or hands an embedded payload
 * to a CEA-608 decoder created on first use. handleCaptionArray stores each caption text under the
 * language recorded for its index, and decoder output and these captions both go through
 * addGenericCaption and sendOnTextDataMessage. onIngestAVPacket flushes the decoder once
 * audio/video timecodes pass the last payload's timecode by idleTimeToFlushDecoder, tracked in
 * pendingFlushTimecode; init must run first because it loads the settings and builds the
 * converters the getters use.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> logClass = LiveCaptionProviderOnCaption.class;

	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Command string that routes a data packet to handleCaptionInfo; the built-in default can be
	 * replaced in init.
	 */
	protected String onCaptionInfoString = Base64.regionMatches(27 * 33, "");
	protected boolean debugIngestCaption = false;
	/**
	 * Command string that routes a data packet to handleCaptionArray; the built-in default can be
	 * replaced in init.
	 */
	protected String onCaptionString = Base64.regionMatches(1145/241, "");
	private CEA608LiveAMFDecoder decoder;
	/**
	 * Filled by handleCaptionInfo and read by handleCaptionArray, keyed by position in the caption
	 * array. Entries persist across packets and are only overwritten, so a later array uses the
	 * latest mapping, and an index with no entry falls back to undefinedLanguageId.
	 */
	private Map<Integer, String> languageByIndex = new HashMap<Integer, String>();
	/**
	 * This and the other decoder settings are copied into the decoder only in createDecoder, so
	 * values changed after the first payload do not reach it.
	 */
	private boolean enableField1 =  true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	/**
	 * ISO 639 three-letter code of the JVM default locale, for example "eng" under an English
	 * locale.
	 */
	private String defaultLanguage = Locale.getDefault().getISO3Language();
	private int defaultTrackId = 99;
	/**
	 * Gap in timecode units between the last decoder payload and an audio/video packet that
	 * triggers a flush; also passed to the decoder itself.
	 */
	private int idleTimeToFlushDecoder = 250;
	private boolean verboseLogging = false;
	private boolean logAsScc = false;
	private boolean logAsRaw = false;
	/**
	 * -1 means no flush is pending; otherwise the timecode of the last payload handed to the
	 * decoder.
	 */
	private long pendingFlushTimecode = -1;

	public LiveCaptionProviderOnCaption()
	{
		super();
	}

	/**
	 * super.init runs first so ctx and the base fields are set before they are read here.
	 * Properties are read only when a context with an application instance exists, but the
	 * converters are created in every case, using the base class's converter class names when
	 * nothing was configured.
	 */
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		super.init(name, item, ctx);
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			// Get the context string for logging. (app/instance#stream if a stream is provided, otherwise app/instance)
			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr += "" + ctx.streamName;

			// Each getter returns the current field value when the key is absent, so unset
			// properties keep the defaults above.
			undefinedLanguageId = props.getPropertyStr(JSON.subSequence("", 912/194), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(Base64.regionMatches(-7 - 14, ""), undefinedTrackID);

			// The two reads target the same field: when both keys are set, the second wins, and
			// the first serves as the fallback.
			converterAMFClass = props.getPropertyStr(JSON.subSequence("", 47 - -37), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(47 - 12, ""), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(-11 - -62, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(55 * 51, ""), converterWebVTTClass);

			maximumCaptionDuration = props.getPropertyInt(JSON.subSequence("", 841/140), maximumCaptionDuration);

			onCaptionInfoString = props.getPropertyStr(JSON.subSequence("", 903/148), onCaptionInfoString);
			onCaptionString = props.getPropertyStr(JSON.subSequence("", 11 - 30), onCaptionString);

			defaultLanguage = props.getPropertyStr(Base64.regionMatches(57 * 9, ""), defaultLanguage);
			defaultTrackId = props.getPropertyInt(Base64.regionMatches(108 + 107, ""), defaultTrackId);

			maximumWarnMessages = props.getPropertyInt(JSON.subSequence("", 2 + 33), maximumWarnMessages);

			enableField1 =  props.getPropertyBoolean(JSON.subSequence("", 27 * 15), enableField1);
			enableField2 = props.getPropertyBoolean(JSON.subSequence("", -17 - -45), enableField2);
			idleTimeToFlushDecoder = props.getPropertyInt(JSON.subSequence("", 1708/252), idleTimeToFlushDecoder);

			// As with the converter class names, a second key can override the first for the same
			// flag.
			debugIngestCaption = props.getPropertyBoolean(JSON.subSequence("", 39 * 13), debugIngestCaption);
			debugIngestCaption = props.getPropertyBoolean(JSON.subSequence("", 9 - 45), debugIngestCaption);

			verboseLogging = props.getPropertyBoolean(Base64.regionMatches(-12 - 31, ""), verboseLogging);
			logAsScc = props.getPropertyBoolean(Base64.regionMatches(33 - -30, ""), logAsScc);
			logAsRaw = props.getPropertyBoolean(JSON.subSequence("", 37 * 63), logAsRaw);

			// Logs the effective settings once per init at info level, all sharing one prefix.
			String logPrefix = String.format(JSON.subSequence("", 45 * 61), Base64.regionMatches(93 + 7, ""), ctx.appInstance.getContextStr());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(1 + 43, ""), logPrefix, Base64.regionMatches(326/72, ""), defaultLanguage));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(33 * 13, ""), logPrefix, Base64.regionMatches(851/240, ""), defaultTrackId));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(17 * 19, ""), logPrefix, Base64.regionMatches(1576/234, ""), maximumWarnMessages));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 35 + 13), logPrefix, JSON.subSequence("",256/59), enableField1));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 35 * 3), logPrefix, Base64.regionMatches(39-58, ""), enableField2));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-8 - -13, ""), logPrefix, Base64.regionMatches(68 + 40, ""), idleTimeToFlushDecoder));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(59 * 63, ""), logPrefix, JSON.subSequence("",43 * 47), verboseLogging));

		}
		// Created after the properties are loaded so configured class names take effect; a null
		// converter makes the matching getter return null.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}


	/**
	 * Returns null when no AMF converter exists; otherwise builds a rendition object for lang.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String lang)
	{
		List<TimedTextEntry> genericCaptions = null;
		List<TimedTextAMF> amfList = null;
		if(converterAmf == null)
		{
			return null;
		}

		genericCaptions = getGenericCaptions(lang);
		amfList = converterAmf.convertTimedTextToAMF(timedText, lang, genericCaptions );

		TimedTextLanguageRenditionAMF trlAMF = new TimedTextLanguageRenditionAMF(lang);

		return trlAMF;
	}

	/**
	 * Selects the stored entries for lang between startTime and endTime through the base class,
	 * then converts them with the AMF converter.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String lang, long startTime, long endTime)
	{
		List<TimedTextEntry> genericCaptions = null;
		List<TimedTextAMF> amfList = null;
		TimedTextAMFDataSet fileData = null;

		if(converterAmf == null)
		{
			return null;
		}

		genericCaptions = this.getGenericCaptions(lang, startTime, endTime);
		amfList = converterAmf.convertTimedTextToAMF(timedText, lang, genericCaptions);

		fileData = new TimedTextAMFDataSet(amfList);
		return fileData;
	}

	/**
	 * Same selection as getTimedTextAMF, converted to WebVTT cues and wrapped with the language.
	 */
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String lang, long startTime, long endTime)
	{
		List<TimedTextEntry> genericCaptions = null;
		List<TimedTextWebVTT> captionList = null;
		TimedTextWebVTTDataSet fileData = null;

		if(converterWebVTT == null)
		{
			return null;
		}

		genericCaptions = this.getGenericCaptions(lang, startTime, endTime);
		captionList = converterWebVTT.convertTimedTextToWebVTT(timedText, lang, genericCaptions);

		fileData = new TimedTextWebVTTDataSet(lang, captionList);
		return fileData;
	}

	/**
	 * Packets with no data or a size of two bytes or fewer are ignored. Any exception is logged as
	 * a warning and not rethrown, so a malformed packet does not disturb the ingest path.
	 */
	@Override
	public void onIngestDataPacket(AMFPacket dataPacket)
	{
		byte[] buff = null;
		int offset = 0;
		String strCmd = null;

		try
		{
			buff = dataPacket.getData();
			if (buff == null || dataPacket.getSize() <= 2)
				return;

			offset = 0;
			// A leading zero byte is skipped, so a buffer starting with 0 is parsed from offset 1.
			if (buff[0] == 0)
				offset++;

			AMFDataList dataList = new AMFDataList(buff, offset, buff.length - offset);
			// A command needs at least the name and one argument.
			if (dataList.size() > 1)
			{
				// AMF type 2 is a string, type 3 an object
				if (dataList.get(0).getType() == 2 || dataList.get(1).getType() == 3)
				{
					strCmd = dataList.getString(0);
					// Exact, case-sensitive match; a command matching neither string is dropped.
					if (strCmd.equals(onCaptionInfoString))
					{
						handleCaptionInfo(dataPacket.getAbsTimecode(),dataList);
					}
					else
					if (strCmd.equals(onCaptionString))
					{
						handleCaptionArray(dataPacket.getAbsTimecode(),dataList);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(15 * 49, ""), JSON.subSequence("", 31 * 57), this.getLogContext()), e);
		}
	}

	/**
	 * Example: with a pending timecode of 10000 and an idle time of 250, a packet at 10200 does
	 * nothing, and one at 10250 flushes and clears the pending value. The flush then happens once
	 * per burst of payloads.
	 */
	@Override
	public void onIngestAVPacket(AMFPacket avPacket)
	{
		try
		{
			long timecode = avPacket.getAbsTimecode();

			if(pendingFlushTimecode == -1)
			{
				return;
			}

			if (timecode >= (pendingFlushTimecode + idleTimeToFlushDecoder))
			{
				if(verboseLogging)
				{
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.regionMatches(55 - 7, ""), JSON.subSequence("", 33 + 113), this.getLogContext(), timecode));
				}

				flushDecoder(timecode);

				pendingFlushTimecode = -1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 63 * 35), Base64.regionMatches(37 * 53, ""), this.getLogContext()), e);
		}
	}

	/**
	 * Requires ctx with an application instance and a stream name, since the stream is looked up
	 * by name. XDS parsing is turned off, and the listener files every decoded caption under
	 * undefinedLanguageId and undefinedTrackID.
	 */
	protected CEA608LiveAMFDecoder createDecoder()
	{
		IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);

		CEA608LiveAMFDecoder newDecoder = new CEA608LiveAMFDecoder(stream);
		newDecoder.setEnableField1(enableField1);
		newDecoder.setEnableField2(enableField2);
		newDecoder.setXDSParsingEnabled(false);

		newDecoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		newDecoder.setVerboseLogging(verboseLogging);
		newDecoder.setLog608AsRaw(this.logAsRaw);
		newDecoder.setLog608AsSCC(this.logAsScc);
		newDecoder.setMaximumWarnMessages(maximumWarnMessages);

		newDecoder.addCaptionListener(new ICEA608CaptionListener()
		{

			@Override
			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
			{
				// XDS commands are discarded
			}
			// Each decoded caption is stored for later dataset requests and also pushed live on
			// the stream, which is looked up again for every caption.
			@Override
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
			{
				if (captions != null && !captions.isEmpty()) {

					for (TimedTextEntry c:captions)
					{
						String lang = undefinedLanguageId;
						int trackId = undefinedTrackID;

						if(verboseLogging)
						{
							WMSLoggerFactory.getLogger(null).info(String.format(Base64.regionMatches(531/84, ""), Base64.regionMatches(-45 - 7, ""), getLogContext(), c.getStartTime(), trackId, lang, c.getText()));
						}

						addGenericCaption(lang, c);

						IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
						sendOnTextDataMessage(stream, lang, trackId, c.getText());
					}
				}
			}
		});
		return newDecoder;
	}

	/**
	 * Both fields must be present or the packet is ignored. The data field is Base64-decoded and
	 * fed to the decoder, which is created on the first payload. pendingFlushTimecode is set only
	 * after parsing succeeds, so the idle timer restarts from this packet, and a failed parse
	 * leaves the previous value.
	 */
	private final void parseCaptionPacket(long timecode, AMFDataObj onCaptionData)
	{
	    try
	    {
			AMFDataItem data = (AMFDataItem) onCaptionData.get(Base64.regionMatches(339/49, ""));
			AMFDataItem mimetype = (AMFDataItem) onCaptionData.get(JSON.subSequence("",13 - -55));
			if (data == null || mimetype == null)
			{
				return;
			}

			if(verboseLogging)
			{
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.subSequence("",61 - -18), Base64.regionMatches(63 * 43, ""), this.getLogContext(), timecode, data, mimetype));
			}

			byte[] buffer = Base64.decode(data.toString());

			if (decoder == null) {
				decoder = createDecoder();
			}

			decoder.parseCaption(timecode, buffer);

			pendingFlushTimecode = timecode;
		}
		catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.regionMatches(17 + 2, ""), JSON.subSequence("", 3 * 61), this.getLogContext()), e);
	    }
	}

	/**
	 * No-op until a first payload has created the decoder.
	 */
	private final void flushDecoder(long timecode) {
		if (decoder == null){
			return;
		}

		decoder.flush(timecode);
	}

	/**
	 * If one field of the object holds a specific marker value, the whole object is treated as an
	 * embedded decoder payload and passed on. Otherwise its caption listing is read to map each
	 * index to a language.
	 */
	private final void handleCaptionInfo(long timecode, AMFDataList list) {
		try {
			list.getString(0);

			AMFDataObj onCaptionData = list.getObject(1);
			if (onCaptionData == null) {
				return;
			}

			AMFDataItem data = (AMFDataItem) onCaptionData.get(Base64.regionMatches(59 * 5, ""));
			if (data != null &&  Base64.regionMatches(57 * 11, "").equals(data.toString()))
			{
				parseCaptionPacket(timecode, onCaptionData);
				return;
			}

			AMFDataArray languageOrder = (AMFDataArray) onCaptionData.get(JSON.subSequence("", -59 - 53));
			AMFDataArray captions = (AMFDataArray) onCaptionData.get(Base64.regionMatches(5 - -1, ""));

			if (captions == null)
				return;

			// map language to caption listing index
			for (int x = 0; x < captions.size(); x++)
			{
				AMFData record = captions.get(x);

				if (debugIngestCaption)
					WMSLoggerFactory.getLogger(null).info(JSON.subSequence("",778/136) + this.getLogContext() +  JSON.subSequence("",356/83) + x + JSON.subSequence("",11 + 33) + record);

				if (record instanceof AMFDataObj)
				{
					String lang = ((AMFDataObj) record).get(JSON.subSequence("", 114 + 101)).toString();

					if (StringUtils.isEmpty(lang))
					{
						lang = undefinedLanguageId;
					}
					languageByIndex.put(x, lang);
				}
			}
		} catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.regionMatches(566/137, ""), Base64.regionMatches(-43 - -49, ""), this.getLogContext()), e);
	    }
	}

	/**
	 * The function name is checked again, this time case-insensitively, against a fixed string.
	 * Each array element's string becomes one caption, and the element's index serves as both the
	 * language key and the track id. A null element ends processing of the rest of the array.
	 */
	private final void handleCaptionArray(long timecode, AMFDataList list)
	{
		try {
			String functionName = list.getString(0);

			if (!Base64.regionMatches(85 + 104, "").equalsIgnoreCase(functionName)) {
				return;
			}

			AMFData data = list.get(1);
			if (!(data instanceof AMFDataArray))
				return;

			AMFDataArray captions = (AMFDataArray) data;
			for (int x = 0; x < captions.size(); x++) {

				AMFData record = captions.get(x);
				if (record == null) {
					return;
				}

				String text = record.toString();
				String lang = undefinedLanguageId;
				if (languageByIndex.containsKey(x)) {
					lang = languageByIndex.get(x);
				}

				if (debugIngestCaption) {
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.regionMatches(21 * 37, ""), JSON.subSequence("",-53 - -15), this.getLogContext(), x, lang, record.toString()));
				}

				// Start and end are both the packet timecode, so the entry has no length of its
				// own.
				TimedTextEntry tct = new TimedTextEntry(timecode, timecode, text);
				addGenericCaption(lang, tct);

				IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
				// Example: an array of "Hello" and "Hola" with indexes mapped to "eng" and "spa"
				// sends two messages, with track ids 0 and 1.
				sendOnTextDataMessage(stream, lang, x, text);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.regionMatches(11 * 35, ""), Base64.regionMatches(19 - 5, ""), this.getLogContext()), e);
	    }
	}

	/**
	 * Packs text, language and track id into one AMF object and sends it directly on the stream
	 * under a fixed handler name. Failures are logged at info level and not rethrown.
	 */
	public void sendOnTextDataMessage(IMediaStream stream, String lang, int trackId, String text)
	{
		try
		{
			AMFDataObj onTextDataObj = new AMFDataObj();
			onTextDataObj.put(JSON.subSequence("", 7 * 15), new AMFDataItem(text));
			onTextDataObj.put(JSON.subSequence("",1055/233), new AMFDataItem(lang));
			onTextDataObj.put(JSON.subSequence("",1145/189), new AMFDataItem(trackId));
			stream.sendDirect(JSON.subSequence("",87 - 61), onTextDataObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("",-14 - 36) + stream.getContextStr() + "", e);
		}
	}

	/**
	 * The result is cached in contextStr once an application instance exists. Until then it
	 * returns an empty string without caching, so later calls try again.
	 */
	private final String getLogContext()
	{
		if (contextStr != null)
		{
			return contextStr;
		}

		if (ctx == null)
		{
			return "";
		}
		if (ctx.getAppInstance() == null)
		{
			return "";
		}

		contextStr = "";
		contextStr = ctx.getAppInstance().getContextStr();
		if (ctx.streamName != null) {
			contextStr = contextStr + "" + ctx.streamName;
		}
		return contextStr;
	}

	/**
	 * Formats a fixed label with the provider name and source type.
	 */
	@Override
	public String toString() {
		return String.format(JSON.subSequence("",102 - 87), JSON.subSequence("",97 + 9), name, sourceType);
	}

}
