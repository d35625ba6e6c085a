/*
 * Presents one language rendition of a timed-text provider as a media cursor in which each caption
 * is one sample. The constructor loads the rendition and its caption count, then moves to sample
 * 0. Every move checks the bounds and refreshes the inner Cursor from the rendition's per-sample
 * timecode and size. Time getters convert the cursor timecode through the timescale, and key-frame
 * queries return fixed empty results.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	private ITimedTextProviderAMF provider=null;
	private String language="";
	private TimedTextLanguageRenditionAMF rendition=null;
	/**
	 * 1000 ticks per second, so a timecode of 1500 is 1.5 s; close sets it to 0 together with
	 * sampleCount.
	 */
	private long timescale=1000;

	/**
	 * Number of captions in the rendition; it stays 0 when there is none, so every move fails.
	 */
	private long sampleCount=0;
	
	public QTDataCursorCaptionProvider(String language, ITimedTextProviderAMF provider) 
	{
		this.provider=provider;
		this.language=language;
		loadRendition();
		// With zero captions this returns false and the cursor keeps its default fields.
		moveToSample(0);
	}	
	private final void loadRendition()
	{
		if (provider!=null)
		{
			rendition=provider.getLanguageRenditionAMF(this.language);
			if (rendition!=null)
				sampleCount=rendition.getNumberCaptions();
		}
	}

	/**
	 * Adds the size of every caption in the rendition, or gives 0 when there is none.
	 */
	public long getTotalTrackSize()
	{
		long r=0;
		
		if (rendition!=null)
		{
			int nCaptions=rendition.getNumberCaptions();
			for (int captionNdx=0;captionNdx<nCaptions;captionNdx++)
				r+=rendition.sampleToSize(captionNdx);
		}
		

		return r;
	}
	
	
	public int getCTTS()
	{
		return cursor.ctts;
	}
	public int getCTTSMillis()
	{
		// Both ends are rounded separately and then subtracted; updateCursorFields always sets
		// ctts to 0, so the result is 0.
		long timeMillis1 = Math.round(cursor.timecode * 1000.0 / timescale);
		long timeMillis2 = Math.round((cursor.timecode+cursor.ctts) * 1000.0 / timescale);
		return (int)(timeMillis2-timeMillis1);
	}
	public long getTimeMillis() {
		return Math.round(cursor.timecode * 1000.0 / timescale);
	}
	public long getTimeSL() {
		// Converts to 100-ns units, multiplying before dividing: 1500 * 10000000 / 1000 =
		// 15000000, with integer truncation.
		return (cursor.timecode * 10000000L) / timescale;
	}
	public long getTimeScaled(int _timescale) {
		return Math.round((double)(cursor.timecode * _timescale) / timescale);
	}
	public long timeMillisToTimecode(long _timeMillis) 
	{
		return Math.round((double)_timeMillis * timescale / 1000.0);
	}
	public long timecodeToTimeMillis(long _timecode) 
	{
		return Math.round(_timecode * 1000.0 / timescale);
	}
	public long timecodeToTimeSL(long _timecode) {
		return (_timecode * 10000000L) / timescale;
	}

	/**
	 * Unlike the one-argument form, this uses the current cursor and rounds instead of truncating.
	 */
	public long timecodeToTimeSL() {
		return getTimeScaled(10000000);
	}
	
	/**
	 * No captions are key frames, so the key-frame methods return 0, -1, null or their own
	 * argument.
	 */
	public int getKeyFrameCount() 
	{
		return 0;
	}
	public long getKeyFrameSample(int keySampleNum) 
	{
		return -1;
	}
	
	public long findKeySample(long timecode, int dir)
	{
		return timecode;
	}
	public int sampleToCTTS(long timecode)
	{
		return 0;
	}
 
	public long sampleToTimecode(long sampleNum)
	{
		long result=0;
		
		if ((sampleNum >= 0) && (rendition!=null))
			result=rendition.sampleToTimecode(sampleNum);
		
		return result;
	}
	
	public long sampleToSize(int sampleNum)
	{
		long result=0;
		
		if ((sampleNum >= 0) && (rendition!=null))
			result=rendition.sampleToSize(sampleNum);
		
		return result;
	}
	
	public long timecodeToSample(long timecode)
	{
		long result=0;
		
		// A timecode of 0 or less maps to sample 0 without asking the rendition.
		if ((timecode > 0) && (rendition!=null))
			result=rendition.timecodeToSample(timecode);
		
		return result;
	}

	public long getAudioTime() {
		// Example: timecode 1500 gives 1500 * 32000 / 1000 = 48000.
		return (cursor.timecode * 8000 * 4) / timescale;
	}
	public long get90HzTime() {
		// Example: timecode 1500 gives round(1500 * 90000.0 / 1000) = 135000.
		return Math.round(cursor.timecode * 90000.0 / timescale);
	}

	public double getSeekPoint() {
		return (double)cursor.timecode / timescale;
	}
	public long getFileLoc() {
		return -1;
	}
	public long getSample() {
		return cursor.sample;
	}
	public long getSampleDesc() {
		// updateCursorFields stores -1, so this yields 0; a stored value of 1 or more yields that
		// value minus one.
		return (cursor.sampleDesc>=1L) ? (cursor.sampleDesc-1L) : 0L;
	}
	public boolean isKeyFrame() {
		return cursor.isKeyFrame;
	}
	public long getSize() {
		return cursor.sampleSize;
	}

	/**
	 * The type is ignored.
	 */
	public void setCursorType(int type) {
	}
	public boolean isSampleValid(long sample) {
		return ((sample >= 0) && (sample < sampleCount));
	}
	
	public boolean moveToSample(long sample) {
		boolean result=false;
		// An out-of-range sample leaves the cursor unchanged and returns false.
		if ((sample >= 0) && (sample < sampleCount)) 
		{
			cursor.sample = sample;
			updateCursorFields(cursor);
			result=true;
		}
		return result;
	}

	public boolean movePrevSample()
	{
		boolean result=false;
		if (cursor.sample>0)
		{
			cursor.sample--;
			updateCursorFields(cursor);
			result=true;
		}
		return result;
	}
	
	public boolean moveNextSample()
	{
		boolean result=false;
		// Stops at the last caption; with sampleCount 0 the test is 0 < -1, so nothing moves.
		if (cursor.sample< sampleCount -1)
		{
			cursor.sample++;
			updateCursorFields(cursor);
			result=true;
		}
		return result;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public long[] getKeyFrameTimecodes() {
		return null;
	}
	public long[] getKeyFrameTimesMillis() {
		return null;
	}

	public int getTrackBiterate(long timeSL)
	{
		return 0;
	}


	public long getTimescale() {
		return timescale;
	}
	
	public void close()
	{
		timescale=0;
		sampleCount=0;
	}
	
	/**
	 * Current position and the values derived from it, rewritten by each successful move.
	 */
	class Cursor {
		public long sample = 0L;
		public long timecode = 0L;
		public long fileLoc = 0L;
		public boolean isKeyFrame = false;
		public int ctts;
	
		public long sampleSize;
		public long sampleDesc = 0;

		public String toString()
		{
			String ret=Base64.regionMatches(37*57, "^km3.0yd6|") + sample + Base64.regionMatches(85+111, "d1%}") +timecode + Base64.regionMatches(207/53, "#bi<") + fileLoc + JSON.subSequence("&lmp0", 1647/253 ) + isKeyFrame;
			return ret;
		}
	}
	
	/**
	 * Reads the sample from cur but writes to the cursor field; every caller passes cursor, so
	 * both are the same object.
	 */
	private final void updateCursorFields(Cursor cur)
	{
		cursor.timecode=sampleToTimecode(cur.sample);
		cursor.fileLoc=0;
		// The sample number is narrowed to int for the size lookup.
		cursor.sampleSize=sampleToSize((int)cur.sample);
		cursor.sampleDesc=-1;
		cursor.isKeyFrame=false;
		cursor.ctts=0;
	}
	
	/**
	 * This initializer runs before the constructor body, so the moveToSample(0) call in the
	 * constructor finds a non-null cursor.
	 */
	Cursor cursor = new Cursor();
	

}
