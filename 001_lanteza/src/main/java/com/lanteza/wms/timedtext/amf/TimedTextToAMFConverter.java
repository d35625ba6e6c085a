package com.lanteza.wms.timedtext.amf;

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

/**
 * Implementation of the ITimedTextAMFConverter.
 * <p>
 * The text track type, default track index, maximum caption duration and erase insertion can be configured
 * through the timed text properties of the application instance.
 * 
 */
public class TimedTextToAMFConverter implements ITimedTextAMFConverter {

    private static final Class<TimedTextToAMFConverter> ownerClass = TimedTextToAMFConverter.class;
    protected ITimedTextContext ctx;
    protected String textTrackType = JSON.subSequence("", 267 / 56);
    protected int defaultTrackIndex = 99;
    protected boolean insertErases = true;
    protected int maximumCaptionDuration = 5000;

    /**
     * Initializes the converter. Settings are read from the timed text properties of the context's application instance.
     * 
     * @see com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter#init(com.lanteza.wms.timedtext.model.ITimedTextContext)
     */
    @Override
    public void init(ITimedTextContext ctx) {
        this.ctx = ctx;
        try {
            WMSProperties ttProps = ctx.getAppInstance().getTimedTextProperties();
            textTrackType = ttProps.getPropertyStr(Base64.regionMatches(58 - 14, ""), textTrackType);
            defaultTrackIndex = ttProps.getPropertyInt(JSON.subSequence("", 85 - 6), defaultTrackIndex);
            maximumCaptionDuration = ttProps.getPropertyInt(Base64.regionMatches(31 * 61, ""), maximumCaptionDuration);
            insertErases = ttProps.getPropertyBoolean(Base64.regionMatches(44 + 93, ""), insertErases);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.regionMatches(5 + 47, ""), JSON.subSequence("", 109 + 100), ex.getMessage()), ex);
        }
    }

    /**
     * 
     * @return The duration applied to captions whose end time is not after their start time.
     */
    public int getMaximumCaptionDuration() {
        return maximumCaptionDuration;
    }

    /**
     * Set the duration applied to captions whose end time is not after their start time
     * 
     * @param maximumCaptionDuration
     *            Duration of such captions
     */
    public void setMaximumCaptionDuration(int maximumCaptionDuration) {
        this.maximumCaptionDuration = maximumCaptionDuration;
    }

    /**
     * 
     * @return True if the converter should insert erase entries into the data set to represent breaks in caption entries. Default is TRUE
     */
    public boolean shouldInsertErases() {
        return insertErases;
    }

    /**
     * Set to TRUE if the converter should insert erase entries into the data set to represent breaks in caption entries
     * 
     * @param shouldInsertErases
     */
    public void setInsertErases(boolean shouldInsertErases) {
        insertErases = shouldInsertErases;
    }

    /**
     * Converts each {@link TimedTextEntry} in the set into a {@link TimedTextAMF} entry.
     * <p>
     * Each new entry's text has HTML line breaks replaced with newlines, and all other HTML formatting removed.
     * When erases are enabled, an erase entry is added at each gap between entries and after the last one.
     * 
     * @return A new list containing all converted entries
     */
    @Override
    public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation tt, String languageId, List<TimedTextEntry> textEntries) {
        List<TimedTextAMF> amfList = new ArrayList<TimedTextAMF>();
        long lastTimecode = -1;
        for (TimedTextEntry textEntry : textEntries) {
            if (insertErases && lastTimecode != -1 && lastTimecode < textEntry.getStartTime()) {
                TimedTextAMF eraseAMF = createEraseAMF(lastTimecode, languageId);
                amfList.add(eraseAMF);
            }
            TimedTextAMF textAMF = createCaptionAMF(tt, languageId, textEntry);
            amfList.add(textAMF);
            lastTimecode = textAMF.getEndTime();
        }
        if (insertErases && lastTimecode != -1) {
            TimedTextAMF eraseAMF = createEraseAMF(lastTimecode, languageId);
            amfList.add(eraseAMF);
        }
        return amfList;
    }

    /**
     * Creates a TimedTextAMF entry whose type is {@link TimedTextAMF#TYPE_ERASE}.
     * <p>
     * Sets the text and textType of the entry.
     * 
     * @param lastTimecode
     *            Timecode of the erase
     * @param languageId
     *            Language ID for the erase
     * @return New TimedTextAMF entry representing the erases.
     */
    private final TimedTextAMF createEraseAMF(long lastTimecode, String languageId) {
        TimedTextAMF eraseAMF = new TimedTextAMF(lastTimecode, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
        return eraseAMF;
    }

    /**
     * Creates the {@link TimedTextAMF} representation of a TimedTextEntry. If its end time is not after its start time,
     * the end time is set to the start time plus {@link #maximumCaptionDuration}.
     * 
     * @param tt
     *            TimedText being converted
     * @param languageId
     *            Language Id for the entry
     * @param textEntry
     *            TimedTextEntry being converted
     * @return Caption representation of the entry
     */
    private final TimedTextAMF createCaptionAMF(TimedTextRepresentation tt, String languageId, TimedTextEntry textEntry) {
        String text = TimedTextConversionUtils.replaceHtmlBreaks(textEntry.getText(), "\n");
        text = TimedTextConversionUtils.removeHtml(text);
        long endTime = textEntry.getEndTime();
        long startTime = textEntry.getStartTime();
        if (endTime <= startTime)
            endTime = startTime + maximumCaptionDuration;
        TimedTextAMF textAMF = new TimedTextAMF(startTime, endTime, text, textTrackType, languageId);
        return textAMF;
    }
}
