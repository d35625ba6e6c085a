/*
 * Keeps one current sample and the table entries it lies in, so moveToSample can step on from
 * there instead of scanning each table from the start. Every move recomputes decode time,
 * composition offset, chunk, file offset, size and key frame flag together, and a failed move
 * changes nothing. The conversion and lookup methods scan the tables themselves and never touch
 * the position. H264Cursor creates one per track and reads it through IQTMediaCursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * A cursor over the samples of one track, read from the track's sample table (ISO/IEC 14496-12):
 * decode times from stts, composition offsets from ctts, chunks from stsc and stco/co64, sizes
 * from stsz, key frames from stss (no stss: every sample is a key frame). Samples are 0-based.
 */
public class QTMediaCursor implements IQTMediaCursor
{
	QTAtomstbl stbl = null;
	/**
	 * At least 1 after construction, so the time conversions never divide by zero.
	 */
	long timescale = 1;
	long sampleCount = 0;

	IFastIntBuffer stts = null;
	IFastIntBuffer stsc = null;
	IFastIntBuffer stsz = null;
	IFastIntBuffer ctts = null;
	IFastLongBuffer stco = null;
	IFastLongBuffer stss = null;
	/**
	 * Entry counts are cached at construction; a missing table counts as 0.
	 */
	int sttsCount = 0;
	int stscCount = 0;
	int cttsCount = 0;
	int stssCount = 0;
	int chunkCount = 0;
	/**
	 * Used only when there is no stsz table.
	 */
	long fixedSampleSize = 0;

	// the current sample
	long sample = -1;
	/**
	 * Decode time of the current sample in timescale units; the ctts offset is kept apart in
	 * cttsValue.
	 */
	long timecode = 0;
	long fileLoc = -1;
	long size = 0;
	long sampleDesc = 1;
	boolean keyFrame = true;
	int cttsValue = 0;

	// where the current sample stands in the tables
	int sttsIdx = 0;
	/**
	 * The first sample and decode time of the stts entry at sttsIdx; the ctts and stsc fields keep
	 * the same kind of start for their own entries.
	 */
	long sttsFirstSample = 0;
	long sttsFirstTime = 0;
	int cttsIdx = 0;
	long cttsFirstSample = 0;
	int stscIdx = 0;
	long stscFirstSample = 0;
	/**
	 * -1 until the first move, so the first sample never takes the same-chunk shortcut.
	 */
	long chunk = -1;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtommdia mdia = trak == null ? null : trak.getMdiaAtom();
		if (mdia != null)
		{
			timescale = mdia.getTimescale();
			if (mdia.getMinfAtom() != null)
				stbl = mdia.getMinfAtom().getStblAtom();
		}
		if (timescale <= 0)
			timescale = 1;
		if (stbl != null)
		{
			stts = stbl.getTimeToSample();
			stsc = stbl.getSampleToChunk();
			stsz = stbl.getSampleSizes();
			ctts = stbl.getCttsValues();
			stco = stbl.getChunkOffsets();
			stss = stbl.getSyncSamples();
			sttsCount = entryCount(stts);
			stscCount = entryCount(stsc);
			cttsCount = entryCount(ctts);
			stssCount = entryCount(stss);
			chunkCount = entryCount(stco);
			fixedSampleSize = stbl.getSampleSize();
			// With stsz the stbl's count is used; without it, the count is the sum of the stts run
			// lengths.
			if (stsz != null)
				sampleCount = stbl.getSampleCount();
			else
			{
				for (int i = 0; i < sttsCount; i++)
					sampleCount += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			}
		}
		// Positions on sample 0; with no samples the move fails and sample stays -1.
		moveToSample(0);
	}

	// the number of entries of a sample table
	static int entryCount(Object table)
	{
		// Any other table type, or null, counts as having no entries.
		if (table instanceof FastIntDirect)
			return ((FastIntDirect)table).size();
		if (table instanceof FastIntBuffer)
			return ((FastIntBuffer)table).size();
		if (table instanceof FastLongDirect)
			return ((FastLongDirect)table).size();
		if (table instanceof FastLongBuffer)
			return ((FastLongBuffer)table).size();
		return 0;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(long newSample)
	{
		if (!isSampleValid(newSample))
			return false;

		// When stepping to the next sample, isNext lets the file offset grow by the previous size
		// instead of being summed from the chunk start.
		boolean isNext = sample >= 0 && newSample == sample + 1;
		long prevSize = size;

		// decode time
		if (newSample < sttsFirstSample || sample < 0)
		{
			sttsIdx = 0;
			sttsFirstSample = 0;
			sttsFirstTime = 0;
		}
		// The scan resumes from the cached entry, which is reset only when moving back before it
		// or on the first move. It never passes the last entry, so that entry covers all later
		// samples.
		while (sttsIdx < sttsCount - 1)
		{
			long n = stts.get(sttsIdx, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			if (newSample < sttsFirstSample + n)
				break;
			sttsFirstSample += n;
			sttsFirstTime += n * (stts.get(sttsIdx, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL);
			sttsIdx++;
		}
		// Example: stts (3, 1000), (2, 500) and sample 4 skip the first entry, giving start 3 and
		// time 3000, so timecode = 3000 + 1 * 500 = 3500.
		timecode = sttsCount > 0 ? sttsFirstTime + (newSample - sttsFirstSample) * (stts.get(sttsIdx, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL) : 0;

		// composition offset
		if (newSample < cttsFirstSample || sample < 0)
		{
			cttsIdx = 0;
			cttsFirstSample = 0;
		}
		while (cttsIdx < cttsCount - 1)
		{
			long n = ctts.get(cttsIdx, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
			if (newSample < cttsFirstSample + n)
				break;
			cttsFirstSample += n;
			cttsIdx++;
		}
		// Unlike the other fields this value is not masked, so a stored value above 2^31 - 1 reads
		// as a negative offset.
		cttsValue = cttsCount > 0 ? ctts.get(cttsIdx, QTAtomstbl.CTTS_DURATION) : 0;

		// chunk and file offset
		long newChunk = newSample;
		// These defaults apply when there is no stsc, where each sample is its own chunk.
		long chunkFirstSample = newSample;
		if (stscCount > 0)
		{
			if (newSample < stscFirstSample || sample < 0)
			{
				stscIdx = 0;
				stscFirstSample = 0;
			}
			while (stscIdx < stscCount - 1)
			{
				// An entry covers the chunks up to the next entry's first chunk; the last entry is
				// never passed, so it covers all remaining chunks.
				long chunks = (stsc.get(stscIdx + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) & 0xffffffffL) - (stsc.get(stscIdx, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) & 0xffffffffL);
				long n = chunks * (stsc.get(stscIdx, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xffffffffL);
				if (newSample < stscFirstSample + n)
					break;
				stscFirstSample += n;
				stscIdx++;
			}
			long firstChunk = (stsc.get(stscIdx, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) & 0xffffffffL) - 1;
			// At least 1, so a zero samples-per-chunk value cannot cause a division by zero.
			long perChunk = Math.max(1, stsc.get(stscIdx, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xffffffffL);
			// Example: stsc (1, 10, 1), (3, 5, 1) and sample 23. The first entry covers 20
			// samples, so firstChunk is 2, newChunk = 2 + 3 / 5 = 2, and chunkFirstSample is 20.
			newChunk = firstChunk + (newSample - stscFirstSample) / perChunk;
			chunkFirstSample = stscFirstSample + (newChunk - firstChunk) * perChunk;
			sampleDesc = stsc.get(stscIdx, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) & 0xffffffffL;
		}
		// Stepping to the next sample in the same chunk just adds the previous size. Otherwise the
		// offset is the chunk offset plus the sizes of the chunk's earlier samples, e.g. stco[2]
		// plus samples 20 to 22; a chunk beyond the offset table gives -1.
		if (isNext && newChunk == chunk && fileLoc >= 0)
			fileLoc += prevSize;
		else if (newChunk < chunkCount)
		{
			fileLoc = stco.get((int)newChunk, 0);
			for (long s = chunkFirstSample; s < newSample; s++)
				fileLoc += sampleToSize((int)s);
		}
		else
			fileLoc = -1;
		chunk = newChunk;

		sample = newSample;
		size = sampleToSize((int)newSample);
		// stss holds 1-based sample numbers, hence the + 1.
		keyFrame = stss == null || findSyncIndex(newSample + 1, false) >= 0;
		return true;
	}

	public boolean moveNextSample()
	{
		// Past the last sample, or before 0 in movePrevSample, the move fails and the cursor stays
		// put.
		return moveToSample(sample + 1);
	}

	public boolean movePrevSample()
	{
		return moveToSample(sample - 1);
	}

	public long getSample()
	{
		return sample;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	// the 0-based index of the sample's description
	public long getSampleDesc()
	{
		// stsc descriptions are 1-based; a value of 0 also maps to 0.
		return sampleDesc >= 1L ? sampleDesc - 1L : 0L;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	// rounded at both ends so it matches the difference of two times in milliseconds
	public int getCTTSMillis()
	{
		// Example at timescale 90000: timecode 3000 with offset 3000 gives 67 - 33 = 34 ms,
		// whereas converting 3000 on its own would give 33.
		return (int)(timecodeToTimeMillis(timecode + cttsValue) - timecodeToTimeMillis(timecode));
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long sampleToTimecode(long sampleNum)
	{
		long first = 0;
		long time = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long n = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			// A sample past the table is extrapolated with the last entry's duration; an empty
			// table gives 0.
			if (sampleNum < first + n || i == sttsCount - 1)
				return time + (sampleNum - first) * duration;
			first += n;
			time += n * duration;
		}
		return 0;
	}

	// the last sample that starts at or before timecode
	public long timecodeToSample(long timecode)
	{
		// Non-positive timecodes and empty tracks give sample 0.
		if (timecode <= 0 || sampleCount <= 0)
			return 0;
		long first = 0;
		long time = 0;
		for (int i = 0; i < sttsCount; i++)
		{
			long n = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
			// Zero-duration entries are skipped. Example: stts (3, 1000), (2, 500) and timecode
			// 3700 pass the first entry to time 3000, then give 3 + 700 / 500 = 4.
			if (duration > 0 && timecode < time + n * duration)
				return Math.min(sampleCount - 1, first + (timecode - time) / duration);
			first += n;
			time += n * duration;
		}
		// A timecode past the last entry's range gives the last sample.
		return sampleCount - 1;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Example: 1500 ms at timescale 90000 gives 135000.
		return Math.round((double)timeMillis * timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(timecode * 1000.0 / timescale);
	}

	// in units of 100 ns
	public long timecodeToTimeSL(long timecode)
	{
		// Example: 90000 at timescale 90000 gives 10000000. The result holds only while timecode *
		// 10000000 fits in a long, which is up to about 9.2e11.
		return (timecode * 10000000L) / timescale;
	}

	public long sampleToSize(int sampleNum)
	{
		// Without stsz every sample has the fixed size, even for out-of-range numbers.
		if (stsz == null)
			return fixedSampleSize;
		if (sampleNum < 0 || sampleNum >= sampleCount)
			return 0;
		return stsz.get(sampleNum, 0) & 0xffffffffL;
	}

	public int getKeyFrameCount()
	{
		// With no stss every sample is a key frame, so the count equals the sample count.
		return stss == null ? (int)sampleCount : stssCount;
	}

	public long getKeyFrameSample(int keySampleNum)
	{
		if (stss == null)
			return isSampleValid(keySampleNum) ? keySampleNum : -1;
		if (keySampleNum < 0 || keySampleNum >= stssCount)
			return -1;
		// Converts the 1-based stss value to a 0-based sample.
		return stss.get(keySampleNum, 0) - 1;
	}

	/**
	 * The key frame for sample: dir 1 the one at or before it, 2 the one at or after it, 3 the
	 * nearer of the two. With no key frame on the asked side, the nearest one on the other side.
	 */
	public long findKeySample(long sample, int dir)
	{
		// Without stss every sample is a key frame, so the sample itself is returned.
		if (stss == null || stssCount <= 0)
			return sample;
		// Example: stss 1, 31, 61 and sample 40 give before at index 1 (sample 30) and after at
		// index 2 (sample 60). dir 3 picks 30 since 10 <= 20, dir 2 picks 60, and any other dir
		// picks 30. A sample that is itself a key frame is both before and after.
		int before = findSyncIndex(sample + 1, true);
		int after = before >= 0 && stss.get(before, 0) == sample + 1 ? before : before + 1;
		long keyBefore = before >= 0 ? stss.get(before, 0) - 1 : -1;
		long keyAfter = after < stssCount ? stss.get(after, 0) - 1 : -1;
		if (keyBefore < 0)
			return keyAfter;
		if (keyAfter < 0)
			return keyBefore;
		if (dir == 2)
			return keyAfter;
		if (dir == 3)
			return (sample - keyBefore) <= (keyAfter - sample) ? keyBefore : keyAfter;
		return keyBefore;
	}

	// binary search of the sync sample table for a 1-based sample number: its index, or (orBefore) the index of the last one below it
	private int findSyncIndex(long sampleNumber, boolean orBefore)
	{
		int lo = 0;
		int hi = stssCount - 1;
		while (lo <= hi)
		{
			// The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
			int mid = (lo + hi) >>> 1;
			long v = stss.get(mid, 0);
			if (v == sampleNumber)
				return mid;
			if (v < sampleNumber)
				lo = mid + 1;
			else
				hi = mid - 1;
		}
		// On a miss, hi is the index of the last number below the one sought, or -1 when all are
		// above; the table must be ascending.
		return orBefore ? hi : -1;
	}

	public long getTotalTrackSize()
	{
		if (stsz == null)
			return fixedSampleSize * sampleCount;
		long total = 0;
		// Sums every stsz entry again on each call.
		for (int i = 0; i < sampleCount; i++)
			total += stsz.get(i, 0) & 0xffffffffL;
		return total;
	}

	// the cursor type orders the tracks of an H264Cursor; the samples of one track have one order
	public void setCursorType(int type)
	{
	}

	public void close()
	{
		// A zero sample count makes every later move fail, so H264Cursor sees this track as at its
		// end.
		sampleCount = 0;
		stbl = null;
	}
}
