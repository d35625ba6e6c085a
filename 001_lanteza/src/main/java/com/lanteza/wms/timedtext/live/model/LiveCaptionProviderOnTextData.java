/*
 * Collects live captions carried in AMF data packets and serves them back as AMF or WebVTT output.
 * init reads the header string, converter classes, caption-duration cap and debug flag from the
 * application's timed-text properties, then builds one converter of each kind. onIngestDataPacket
 * keeps only packets whose string header matches amfIDString and stores their text under a
 * language key through the base class's addGenericCaption. The getters read stored captions for a
 * language and time window from the shared timedText and pass them to the matching converter, or
 * return null when that converter is absent.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnTextData> logClass  = LiveCaptionProviderOnTextData.class;

	/**
	 * Header string that an incoming data packet must match, ignoring case, before its payload is
	 * read as a caption; init may replace it from properties.
	 */
	protected String amfIDString = JSON.subSequence("", 756 / 110);
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected boolean adjustCaptionEndTimes = true;

	private boolean debugLogging = false;
	
	@Override
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx)
	{
		// The base init runs first so that name, item and ctx are set before anything below reads
		// them.
		super.init(name, item, ctx);

		// Without a context or application instance, the field defaults stay in place, but the
		// converters are still created below.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			contextStr = ctx.appInstance.getContextStr();

			undefinedLanguageId = props.getPropertyStr(JSON.subSequence("", 1043 / 182), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(JSON.subSequence("", 13 * 55), undefinedTrackID);

			// Each converter class is read from two property keys in turn; the second read falls
			// back to the first one's result, so the second key wins when both are set.
			converterAMFClass = props.getPropertyStr(JSON.subSequence("", 49 + 11), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.regionMatches(-2 - 40, ""), converterAMFClass);

			converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(37 * 7, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.subSequence("", -39 - -20), converterWebVTTClass);

			maximumCaptionDuration = props.getPropertyInt(Base64.regionMatches(59 + 74, ""), maximumCaptionDuration);
			
			debugLogging = props.getPropertyBoolean(Base64.regionMatches(-18 - 52, ""), debugLogging);
			debugLogging = props.getPropertyBoolean(Base64.regionMatches(-59 - 11, ""), debugLogging);
			
			amfIDString = props.getPropertyStr(JSON.subSequence("", 1094 / 216), amfIDString);
		}

		// A null converter makes the matching getter below return null.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	/**
	 * Runs every stored caption for the language through the AMF converter, then returns a
	 * rendition built from the language code alone.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String lang)
	{
		if (converterAmf == null)
			return null;
		List<TimedTextEntry> captions = getGenericCaptions(lang);
		converterAmf.convertTimedTextToAMF(timedText, lang, captions);
		return new TimedTextLanguageRenditionAMF(lang);
	}	

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String lang, long startTime, long endTime)
	{
		if (converterAmf == null)
			return null;

		// Only captions in the startTime to endTime window are converted; an unknown language
		// yields an empty list from the base class.
		List<TimedTextEntry> captions = getGenericCaptions(lang, startTime, endTime);
		List<TimedTextAMF> packets = converterAmf.convertTimedTextToAMF(timedText, lang, captions);
		return new TimedTextAMFDataSet(packets);
	}	

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String lang, long startTime, long endTime) 
	{
		if (converterWebVTT == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(lang, startTime, endTime);
		List packets = converterWebVTT.convertTimedTextToWebVTT(timedText, lang, captions);
		return new TimedTextWebVTTDataSet(lang, packets);
	}

	@Override
	public void onIngestAVPacket(AMFPacket packet)
	{
		// ignore AV packets
	}
	
	@Override
	public void onIngestDataPacket(AMFPacket packet) 
	{
		byte[] data = packet.getData();
		if (data != null && packet.getSize() > 2)
		{
			// When the first byte is zero it is skipped, and the AMF list is parsed from the
			// second byte.
			int offset = 0;
			if (data[0] == 0)
				offset++;
			AMFDataList amfValues = new AMFDataList(data, offset, data.length - offset);
			// expects a string header followed by an object
			if (amfValues.size() > 1 && (amfValues.get(0).getType() == 2 && amfValues.get(1).getType() == 3))
			{
				String headerStr = amfValues.getString(0);
				if (headerStr.equalsIgnoreCase(amfIDString))
				{
					AMFDataObj dataObj = amfValues.getObject(1);
					// Only an object that has the text entry produces a caption; if the language
					// entry is missing, undefinedLanguageId is used.
					AMFDataItem textItem = (AMFDataItem)dataObj.get(JSON.subSequence("", 44 + 33));
					if (textItem != null)
					{
						String dataStr = textItem.toString();

						String key = undefinedLanguageId;
						AMFDataItem keyObj = (AMFDataItem)dataObj.get(Base64.regionMatches(39 * 43, ""));
						if (keyObj != null)
							key = keyObj.toString();
						
						if (debugLogging)
							WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 29 + 40) + getAppContextStr() + JSON.subSequence("", 38 + 29) + textItem.toString());
												
						// Start and end are both the packet's timecode; the base class sets a real
						// end time when the next caption for the same language arrives, e.g. a
						// caption at 1000 followed by one at 3000, with the default 5000 cap,
						// gives the first an end of 2999.
						TimedTextEntry ce = new TimedTextEntry(packet.getAbsTimecode(), packet.getAbsTimecode(), dataStr);
						addGenericCaption(key, ce);
					}
				}
			}
		}
	}

	/**
	 * Builds the log prefix without failing when the context or its application instance is
	 * missing, returning an empty string instead.
	 */
	private final String getAppContextStr()
	{
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";
		return ctx.getAppInstance().getContextStr();
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", 96 + 76), Base64.regionMatches(953 / 154, ""), name, sourceType);
	}
	
}
