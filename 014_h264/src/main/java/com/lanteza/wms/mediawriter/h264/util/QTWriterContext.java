/*
 * Mutable state shared by the MP4 writer: a list of tracks created on demand by type, a stack of
 * atom start positions, and a chunk window that makes every track flush together. It also holds
 * the movie-level values (timescale, creation time, brands, highest atom version) and the offsets
 * gathered for an append. Only typed tracks that hold samples count toward duration and track ids.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// state of one MP4 file being written: its tracks, the open atoms, the movie timescale and what an append found in the file
public class QTWriterContext
{
	public static final long MAXCHUNKDURATION = 1000;	// in movie timescale units (1 second at 1000)
	public static final long MAXCHUNKSIZE = 1024 * 1024;

	// seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01
	private static final long EPOCHOFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Push and pop must pair in nesting order.
	 */
	private List<Long> startLocs = new ArrayList<Long>();
	/**
	 * One 16-byte scratch array returned to every caller and never copied, so one use must end
	 * before the next begins.
	 */
	private byte[] workBuffer = new byte[16];

	private long timescale = 1000;
	/**
	 * Creation time in seconds since the MP4 epoch, fixed when the context is built.
	 */
	private long time = System.currentTimeMillis() / 1000 + EPOCHOFFSET;
	private int highestAtomVersion = 0;

	private String majorBrand = "isom";
	private int majorBrandVersion = 512;
	private String[] compatibleBrands = {"isom", "iso2", "avc1", "mp41"};

	private long chunkStart = -1;
	private long chunkSize = 0;
	private long mdatLocation = -1;

	private boolean isAppend = false;
	private long appendDuration = 0;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public QTWriterContext()
	{
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	/**
	 * Returns the first track of the type, or creates and registers one, so the getters below
	 * never return null but do add an empty track on their first call.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	/**
	 * Ids start at 1 and count only typed tracks with samples: video and audio with samples plus
	 * an empty data track give 3.
	 */
	public int getNextTrackId()
	{
		int n = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() >= 0 && track.getTotalSampleCount() > 0)
				n++;
		}
		return n + 1;
	}

	public void pushStartLoc(long loc)
	{
		startLocs.add(loc);
	}

	public long popStartLoc()
	{
		// Popping with nothing pushed throws IndexOutOfBoundsException.
		return startLocs.remove(startLocs.size() - 1);
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	// a sample was queued on a track at timestamp (movie timescale): once a chunk spans a second or a megabyte, all tracks write theirs
	public MediaWriterStatus addPacket(RandomAccessFile raf, int size, long timestamp)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		status.setSuccess(true);
		if (chunkStart < 0)
			chunkStart = timestamp;
		chunkSize += size;
		// MAXCHUNKDURATION is scaled from milliseconds to the timescale: at 90000 the limit is
		// 1000 * 90000 / 1000 = 90000 ticks, one second; with timescale 1000 and a chunk starting
		// at 5000, a packet at 6000 flushes.
		if (chunkSize >= MAXCHUNKSIZE || timestamp - chunkStart >= MAXCHUNKDURATION * timescale / 1000)
			status = flushTracks(raf, false);
		return status;
	}

	public MediaWriterStatus flush(RandomAccessFile raf)
	{
		return flushTracks(raf, true);
	}

	private MediaWriterStatus flushTracks(RandomAccessFile raf, boolean finalFlush)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		status.setSuccess(true);
		for (QTWriterContextTrack track : tracks)
		{
			// Every track is flushed even after one fails; the status returned is the last failure
			// that carries an exception, and failures without one still report success.
			MediaWriterStatus trackStatus = track.flush(raf, finalFlush);
			if (!trackStatus.isSuccess() && trackStatus.getException() != null)
				status = trackStatus;
		}
		// Reset whatever the outcome, so the next packet starts a new chunk window.
		chunkStart = -1;
		chunkSize = 0;
		return status;
	}

	// movie duration: the longest track, in the movie timescale
	public long getDuration()
	{
		long duration = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() >= 0 && track.getTotalSampleCount() > 0)
				duration = Math.max(duration, track.getDuration(timescale));
		}
		return duration;
	}

	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		// Only rises, keeping the largest version any atom needed.
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// An appendDuration of 180000 at timescale 90000 gives 2000 ms; a timescale of 0 or less
		// gives 0 rather than dividing by it.
		return timescale > 0 ? (appendDuration * 1000) / timescale : 0;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	// an append writes after the mdat data, so the moov atom has to follow the mdat
	public boolean isMoovAboveMDat()
	{
		// The offsets stay -1 when not found, so this is true only when both atoms were located
		// and moov starts first.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
