/*
 * Turns TimedTextEntry lists into TimedTextWebVTT cues: it strips HTML and gives zero-length or
 * inverted cues a default duration. init takes that duration and an erase flag from the
 * application's timed-text properties. With erases on, convertTimedTextToWebVTT inserts a
 * zero-length, single-space cue into each gap between consecutive cues and after the last one.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> loggerClass = TimedTextToWebVTTConverter.class;
	protected ITimedTextContext ctx;
	protected boolean insertErases = false;

	/**
	 * Milliseconds added to the start of a cue whose end is not after its start.
	 */
	protected int maximumCaptionDuration = 5000;

	public TimedTextToWebVTTConverter()
	{
	}

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		// A null context or app instance leaves the defaults; a failing property read is logged
		// and later settings in this block are skipped.
		try
		{
			if (ctx != null)
			{
				if (ctx.getAppInstance() != null)
				{
					WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
					this.maximumCaptionDuration = props.getPropertyInt(JSON.subSequence("", -22 - 44), this.maximumCaptionDuration);
					this.insertErases = props.getPropertyBoolean(Base64.regionMatches(60 - 56, ""), this.insertErases);
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(155 / 39, ""), Base64.regionMatches(56 - 30, ""), e.getMessage()), e);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	/**
	 * Set the duration given to captions whose end time is not after their
	 * start time.
	 *
	 * @param newDuration
	 */
	public void setMaximumCaptionDuration(int newDuration)
	{
		this.maximumCaptionDuration = newDuration;
	}

	/**
	 * Determine whether or not to insert empty/erase captions. Set by the
	 * timed text properties.
	 */
	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	/**
	 * @param insertErases whether to insert erase captions
	 */
	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * Create an erase entry.
	 */
	private final TimedTextWebVTT createEraseCue(long iTime, String eraceText)
	{
		// Start and end are both iTime and the text is a single space, giving a zero-length blank
		// cue.
		TimedTextWebVTT erase = new TimedTextWebVTT(iTime, iTime, " ");
		return erase;
	}

	private final TimedTextWebVTT createCue(TimedTextRepresentation timedTextRepresentation, String iLanguageId, TimedTextEntry iTimedTextEntry)
	{
		// clean the text removing any html that may be present
		String text = TimedTextConversionUtils.replaceHtmlBreaks(iTimedTextEntry.getText(), "\n");
		text = TimedTextConversionUtils.removeHtml(text);

		long eTime = iTimedTextEntry.getEndTime();
		long sTime = iTimedTextEntry.getStartTime();
		// Example: start 10000 and end 10000 with the default 5000 gives end 15000.
		if (eTime <= sTime) // give instantaneous or inverted captions a default duration
			eTime = sTime + maximumCaptionDuration;

		TimedTextWebVTT cue = new TimedTextWebVTT(sTime, eTime, text);
		return cue;
	}

	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedTextRepresentation, String iLanguageId, List<TimedTextEntry> inputCues)
	{
		List<TimedTextWebVTT> outputCues = new ArrayList<TimedTextWebVTT>();

		// -1 means no cue yet, so no erase precedes the first cue.
		long lastEndTime = -1;
		for (final TimedTextEntry iTimedTextEntry : inputCues)
		{
			// check if we need to insert an erase caption 
			if (insertErases && lastEndTime != -1)
			{
				// Compares against the adjusted end of the previous cue; touching or overlapping
				// cues get no erase. Example: previous end 15000, next start 16000 puts an erase
				// at 15000.
				if (lastEndTime < iTimedTextEntry.getStartTime())
				{
					outputCues.add(createEraseCue(lastEndTime, iLanguageId));
				}
			}

			TimedTextWebVTT cue = createCue(timedTextRepresentation, iLanguageId, iTimedTextEntry);

			outputCues.add(cue);
			lastEndTime = cue.getEndTime();

		}

		// Empty input skips this, returning an empty list with no erase.
		if (insertErases && lastEndTime != -1)
		{
			outputCues.add(createEraseCue(lastEndTime, iLanguageId));
		}

		return outputCues;

	}
}
