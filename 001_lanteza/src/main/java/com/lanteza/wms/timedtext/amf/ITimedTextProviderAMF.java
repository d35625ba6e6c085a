/*
 * Supplies AMF timed text by language: the rendition, and the data set between a start time and an
 * end time.
 */
package com.lanteza.wms.timedtext.amf;

public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
