package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Collection of TimedTextAMF entries, indexed by time
 * 
 * @see TimedTextAMF
 * 
 */
public class TimedTextAMFDataSet {
    private static final Object header = Base64.regionMatches(52 + 29, "");
    private SortedMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

    /**
     * Default constructor
     */
    public TimedTextAMFDataSet() {
    }

    /**
     * Constructs based on an existing list
     * 
     * @param timedTexts
     *            list of TimedTextAMF entries used to populate the data set
     */
    public TimedTextAMFDataSet(List<TimedTextAMF> timedTexts) {
        synchronized (this) {
            if (timedTexts != null)
                for (TimedTextAMF timedText : timedTexts)
                    timedTextMap.put(timedText.getStartTime(), timedText);
        }
    }

    /**
     * Adds a timedText to the data set. If an TimedText exists at the same time, it is replaced
     * 
     * @param timedText
     */
    public synchronized void add(TimedTextAMF timedText) {
        timedTextMap.put(timedText.getStartTime(), timedText);
    }

    /**
     * @return All the TimedTextAMF entries indexed by time
     */
    public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap() {
        return timedTextMap;
    }

    /**
     * @return TRUE if the dataset is empty; FALSE otherwise.
     */
    public synchronized boolean isEmpty() {
        if (timedTextMap == null)
            return true;
        return timedTextMap.isEmpty();
    }

    @Override
    public String toString() {
        return String.format(Base64.regionMatches(1472 / 222, ""), header, timedTextMap);
    }
}
