package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Representation of a TimedText Language Rendition
 * 
 * @see TimedTextAMF
 * 
 */
public class TimedTextLanguageRenditionAMF {

    private static final Class<TimedTextLanguageRenditionAMF> ownerClass = TimedTextLanguageRenditionAMF.class;

    protected String languageID = null;

    SampleTimeBiMap<Long, Long> sampleTimeMap = null;

    private TreeMap<Long, TimedTextAMF> timedTextByTime = new TreeMap<Long, TimedTextAMF>();

    protected int trackIndex = 99;

    /**
     * Constructs a TimedText Language
     * 
     * @param languageID
     */
    public TimedTextLanguageRenditionAMF(String languageID) {
        this.languageID = languageID;
    }

    /**
     * @return The language code identifying this language
     */
    public String getLanguageID() {
        return languageID;
    }

    /**
     * @return The index of the track used for this rendition
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Sets the index of the track used for this rendition
     * 
     * @param trackIdx
     */
    public void setTrackIndex(int trackIdx) {
        trackIndex = trackIdx;
    }

    /**
     * @return The total number of captions registered for this language
     */
    public synchronized int getNumberCaptions() {
        if (timedTextByTime == null)
            return 0;
        return timedTextByTime.size();
    }

    /**
     * @return The list of timecodes at which TimedText's occur
     */
    public synchronized List<Long> getTimedTextKeys() {
        List<Long> list = new ArrayList<Long>();
        list.addAll(timedTextByTime.keySet());
        return list;
    }

    /**
     * Clears timedText collection for this rendition
     */
    public synchronized void clearTimedText() {
        timedTextByTime.clear();
    }

    /**
     * Adds a {@link TimedTextAMF} entry to the rendition
     * 
     * @param timedText
     */
    public synchronized void addTimedText(TimedTextAMF timedText) {
        if (timedText != null)
            timedTextByTime.put(timedText.getStartTime(), timedText);
    }

    /**
     * Gets timed text starting between startTime and endTime, inclusive
     * 
     * @param startTime
     * @param endTime
     */
    public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime) {
        TreeMap<Long, TimedTextAMF> submap = TreeMapUtils.subMapCopy(timedTextByTime, startTime, true, endTime, true);
        return new ArrayList<TimedTextAMF>(submap.values());
    }

    /**
     * Returns all the {@link TimedTextAMF} entries of this rendition
     */
    public synchronized List<TimedTextAMF> getTimedText() {
        return new ArrayList<TimedTextAMF>(timedTextByTime.values());
    }

    /**
     * Retrieves the TimedTextAMF entry starting at the specified time.
     * 
     * @param timecode
     */
    public synchronized TimedTextAMF getTimedText(long timecode) {
        if (timedTextByTime == null || timedTextByTime.isEmpty())
            return null;
        return timedTextByTime.get(timecode);
    }

    /**
     * Removes a {@link TimedTextAMF} entry from the collection which starts at the specified time.
     * 
     * @param timecode
     */
    public synchronized void removeTimedText(long timecode) {
        timedTextByTime.remove(timecode);
    }

    /**
     * Adds all {@link TimedTextAMF} entries to the rendition
     * 
     * @param timedTexts
     */
    public synchronized void addTimedText(Collection<TimedTextAMF> timedTexts) {
        if (timedTexts == null)
            return;
        for (TimedTextAMF timedText : timedTexts)
            addTimedText(timedText);
    }

    /**
     * Retrieves the sample which immediately precedes timecode. The {@link #sampleTimeMap} is indexed by the time of each sample. This is an approximation- may not be exact
     * 
     * @see #indexTimeToSample()
     * @param timecode
     * @return the sample which immediately precedes timecode.
     */
    public synchronized long timecodeToSample(long timecode) {
        long sampleIdx = -1;
        if (sampleTimeMap == null)
            indexTimeToSample();
        if (sampleTimeMap != null) {
            Long sample = null;
            SortedMap<Long, Long> atOrPriorTimes = sampleTimeMap.headMapByTime(timecode);
            if (atOrPriorTimes.size() > 0)
                sample = atOrPriorTimes.get(atOrPriorTimes.lastKey());
            if (sample == null) {
                Long lastSampleTime = sampleTimeMap.lastTime();
                if (lastSampleTime != null && lastSampleTime > timecode)
                    sample = 0L;
            }
            if (sample != null)
                sampleIdx = sample.longValue();
        }
        return sampleIdx;
    }

    /**
     * Creates a {@link #sampleTimeMap} index by time
     */
    public synchronized void indexTimeToSample() {
        if (timedTextByTime == null || timedTextByTime.isEmpty())
            return;
        long count = 0;
        sampleTimeMap = new SampleTimeBiMap<Long, Long>();
        for (TimedTextAMF timedText : timedTextByTime.values()) {
            sampleTimeMap.put(count, timedText.getStartTime());
            count++;
        }
    }

    /**
     * Retrieves the starting time of a sample.
     * 
     * @param sampleNumber
     *            (0-based)
     * @return Time in timebase units
     */
    public synchronized long sampleToTimecode(long sampleNumber) {
        long time = -1;
        if (sampleTimeMap == null)
            indexTimeToSample();
        if (sampleTimeMap != null) {
            Long timecode = sampleTimeMap.getTime(sampleNumber);
            if (timecode != null)
                time = timecode;
        }
        return time;
    }

    /**
     * Retrieves the size of the specified sample
     * 
     * @param sampleNumber
     *            (0-based)
     * @return The number of bytes the sample uses
     */
    public synchronized long sampleToSize(long sampleNumber) {
        long sampleSize = 0;
        if (sampleTimeMap == null)
            indexTimeToSample();
        if (sampleTimeMap != null && timedTextByTime != null) {
            long timecode = sampleToTimecode(sampleNumber);
            TimedTextAMF TimedTextData = timedTextByTime.get(timecode);
            if (TimedTextData != null)
                sampleSize = TimedTextData.getSampleSize();
        }
        return sampleSize;
    }

    /**
     * @return The timecode when the last timedText entry ends
     */
    public synchronized long getDuration() {
        if (timedTextByTime == null || timedTextByTime.isEmpty())
            return 0;
        Long maxTime = timedTextByTime.lastKey();
        TimedTextAMF lastTimedText = timedTextByTime.get(maxTime);
        if (lastTimedText == null)
            return 0;
        return lastTimedText.getEndTime();
    }

    @Override
    public String toString() {
        return String.format(JSON.subSequence("", 17 * 17), JSON.subSequence("", 52 + 64), languageID, trackIndex);
    }
}
