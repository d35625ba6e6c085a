/*
 * Implemented by QTMediaCursor and driven by H264Cursor, which marks a track at its end when a
 * move method returns false. The sample accessors describe where the cursor sits. The conversions
 * and key frame lookups take any sample or timecode and leave the cursor where it is.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * A cursor over the samples of one track: sample numbers are 0-based, timecodes are in the
 * track's timescale (decode time), the composition offset (ctts) comes apart.
 */
public interface IQTMediaCursor
{
	public long getSampleCount();
	public boolean isSampleValid(long sample);
	public boolean moveToSample(long sample);
	public boolean moveNextSample();
	public boolean movePrevSample();

	public long getSample();
	public long getTimeMillis();
	public long getFileLoc();
	public long getSize();
	public long getSampleDesc();
	public boolean isKeyFrame();
	public int getCTTSMillis();

	public long getTimescale();
	public long sampleToTimecode(long sampleNum);
	public long timecodeToSample(long timecode);
	public long timeMillisToTimecode(long timeMillis);
	public long timecodeToTimeMillis(long timecode);
	public long timecodeToTimeSL(long timecode);

	public int getKeyFrameCount();
	public long getKeyFrameSample(int keySampleNum);
	public long findKeySample(long sample, int dir);
	public long getTotalTrackSize();

	public void setCursorType(int type);
	public void close();
}
