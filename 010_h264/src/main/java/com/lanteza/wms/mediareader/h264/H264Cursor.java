/*
 * Merges up to three per-track sample cursors into one packet stream. Each track has its own
 * QTMediaCursor and an end flag. On every call, current() works out which track's sample comes
 * next, so all the getters describe that one sample and moveNextSample advances only that track.
 * When a move on a track fails, its flag is set and the track drops out of the choice; once every
 * track is out, isAtEnd is true. Positions can be saved and restored through H264CursorPosition,
 * and the per-track methods reach each track's cursor directly.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4 file as one stream of packets: the current
 * packet is the earliest one (cursorType 1: the one first in the file) of the tracks not at their
 * end; types as in FLV: 8 audio, 9 video, 18 data.
 */
public class H264Cursor
{
	/**
	 * Any of the three tracks may be null; its cursor is then null and the track counts as at its
	 * end.
	 */
	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;
	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;
	/**
	 * Set when a move on that track fails; the track's cursor itself stays on the last sample it
	 * reached.
	 */
	protected boolean vAtEnd = false;
	protected boolean aAtEnd = false;
	protected boolean dAtEnd = false;
	/**
	 * Handed to every cursor this class creates; 1 orders packets by file offset, any other value
	 * by time.
	 */
	protected int cursorType = 2;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		// Time order is the default.
		this(videoTrack, audioTrack, dataTrack, 2);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.videoTrackAtom = videoTrack;
		this.audioTrackAtom = audioTrack;
		this.dataTrackAtom = dataTrack;
		// Must be set before the init calls, because newCursor hands it to each new cursor.
		this.cursorType = cursorType;
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	protected void initVideoCursor()
	{
		vCursor = newCursor(videoTrackAtom);
		vAtEnd = false;
	}

	protected void initAudioCursor()
	{
		aCursor = newCursor(audioTrackAtom);
		aAtEnd = false;
	}

	protected void initDataCursor()
	{
		dCursor = newCursor(dataTrackAtom);
		dAtEnd = false;
	}

	private IQTMediaCursor newCursor(QTAtomtrak trak)
	{
		// A missing track gives no cursor at all rather than an empty one.
		if (trak == null)
			return null;
		IQTMediaCursor ret = new QTMediaCursor(trak);
		ret.setCursorType(cursorType);
		return ret;
	}

	private static boolean atEnd(IQTMediaCursor cursor, boolean atEnd)
	{
		// An empty or missing track counts as at its end even when its flag is clear.
		return atEnd || cursor == null || cursor.getSampleCount() <= 0;
	}

	private static long count(IQTMediaCursor cursor)
	{
		return cursor == null ? 0 : cursor.getSampleCount();
	}

	// the cursor of the current packet's track, null at the end
	private IQTMediaCursor current()
	{
		// Data is checked first, then video, then audio, and a track replaces the choice only when
		// it is strictly earlier, so ties go to data, then video: with data and video both at 1000
		// ms, the data packet comes first.
		IQTMediaCursor ret = earlier(null, dCursor, dAtEnd);
		ret = earlier(ret, vCursor, vAtEnd);
		return earlier(ret, aCursor, aAtEnd);
	}

	private IQTMediaCursor earlier(IQTMediaCursor cur, IQTMediaCursor cand, boolean candAtEnd)
	{
		if (atEnd(cand, candAtEnd))
			return cur;
		if (cur == null)
			return cand;
		if (cursorType == 1)
			return cand.getFileLoc() < cur.getFileLoc() ? cand : cur;
		return cand.getTimeMillis() < cur.getTimeMillis() ? cand : cur;
	}

	public int getCurrentType()
	{
		IQTMediaCursor cur = current();
		if (cur == null)
			return 0;
		// 0 means no packet is left; otherwise this is the FLV type of the track chosen by
		// current().
		return cur == vCursor ? 9 : (cur == aCursor ? 8 : 18);
	}

	public boolean isAtEnd()
	{
		return current() == null;
	}

	public void moveNextSample()
	{
		// Only the chosen track moves: with video at 0 ms and audio at 20 ms, the video cursor
		// steps and audio stays put. A failed step marks that track at its end.
		IQTMediaCursor cur = current();
		if (cur != null && !cur.moveNextSample())
			setAtEnd(cur);
	}

	public void movePrevSample()
	{
		// Steps back the track of the current packet, not the merged stream as a whole; a failed
		// step before sample 0 marks that track at its end.
		IQTMediaCursor cur = current();
		if (cur != null && !cur.movePrevSample())
			setAtEnd(cur);
	}

	private void setAtEnd(IQTMediaCursor cur)
	{
		if (cur == vCursor)
			vAtEnd = true;
		else if (cur == aCursor)
			aAtEnd = true;
		else
			dAtEnd = true;
	}

	public long getSample()
	{
		IQTMediaCursor cur = current();
		// At the end every getter returns a fixed value: -1 for sample and file offset, 0 for
		// time, size, description and ctts, false for key frame.
		return cur == null ? -1 : cur.getSample();
	}

	public long getTimeMillis()
	{
		IQTMediaCursor cur = current();
		return cur == null ? 0 : cur.getTimeMillis();
	}

	public long getFileLoc()
	{
		IQTMediaCursor cur = current();
		return cur == null ? -1 : cur.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor cur = current();
		return cur == null ? 0 : cur.getSize();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor cur = current();
		return cur == null ? 0 : cur.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor cur = current();
		return cur != null && cur.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor cur = current();
		return cur == null ? 0 : cur.getCTTSMillis();
	}

	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition pos = new H264CursorPosition();
		// Samples are saved as the cursors hold them, even for tracks at their end; the flags
		// carry the end state.
		pos.videoSample = vCursor == null ? -1 : vCursor.getSample();
		pos.audioSample = aCursor == null ? -1 : aCursor.getSample();
		pos.dataSample = dCursor == null ? -1 : dCursor.getSample();
		pos.videoAtEnd = vAtEnd;
		pos.audioAtEnd = aAtEnd;
		pos.dataAtEnd = dAtEnd;
		return pos;
	}

	public void setCurrentPosition(H264CursorPosition pos)
	{
		if (pos == null)
			return;
		// A saved end flag leaves the cursor unmoved; otherwise a failed move, such as to sample
		// -1 for a track that had none, marks the track at its end.
		vAtEnd = pos.videoAtEnd || vCursor == null || !vCursor.moveToSample(pos.videoSample);
		aAtEnd = pos.audioAtEnd || aCursor == null || !aCursor.moveToSample(pos.audioSample);
		dAtEnd = pos.dataAtEnd || dCursor == null || !dCursor.moveToSample(pos.dataSample);
	}

	public void close()
	{
		// Closed cursors report no samples, so afterwards every track counts as at its end.
		IQTMediaCursor[] cursors = {vCursor, aCursor, dCursor};
		for (IQTMediaCursor cursor : cursors)
		{
			if (cursor != null)
				cursor.close();
		}
	}

	// video track

	public boolean containsVideo()
	{
		return count(vCursor) > 0;
	}

	public long getVideoSampleCount()
	{
		return count(vCursor);
	}

	// past the last sample when the track is at its end
	public long getVideoSample()
	{
		// With 250 samples, a video track at its end reports 250; -1 means there is no video
		// track.
		return vCursor == null ? -1 : (atEnd(vCursor, vAtEnd) ? vCursor.getSampleCount() : vCursor.getSample());
	}

	public void setVideoSample(long sample)
	{
		// A sample out of range marks the track at its end; a valid one also clears the flag.
		vAtEnd = vCursor == null || !vCursor.moveToSample(sample);
	}

	public void resetVideoAtEnd()
	{
		// Clears the flag without moving, so the track rejoins the stream at its cursor's current
		// sample.
		vAtEnd = false;
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? -1 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? -1 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToTimeSL(timecode);
	}

	public long videoFindKeySample(long sample, int dir)
	{
		// dir is passed through unchanged; the result is -1 only when there is no video track.
		return vCursor == null ? -1 : vCursor.findKeySample(sample, dir);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int keySampleNum)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(keySampleNum);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	// audio track

	public boolean containsAudio()
	{
		return count(aCursor) > 0;
	}

	public long getAudioSampleCount()
	{
		return count(aCursor);
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : (atEnd(aCursor, aAtEnd) ? aCursor.getSampleCount() : aCursor.getSample());
	}

	public void setAudioSample(long sample)
	{
		aAtEnd = aCursor == null || !aCursor.moveToSample(sample);
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = false;
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? -1 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? -1 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToTimeSL(timecode);
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	// data track

	public boolean containsData()
	{
		return count(dCursor) > 0;
	}

	public long getDataSampleCount()
	{
		return count(dCursor);
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setDataSample(long sample)
	{
		dAtEnd = dCursor == null || !dCursor.moveToSample(sample);
	}

	public boolean isAtDataEnd()
	{
		return atEnd(dCursor, dAtEnd);
	}

	public void setDataAtEnd()
	{
		// Takes the data track out of the merged stream while video and audio go on.
		dAtEnd = true;
	}

	public void resetDataAtEnd()
	{
		dAtEnd = false;
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? -1 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? -1 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToTimeMillis(timecode);
	}
}
