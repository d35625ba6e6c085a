/*
 * Fragment samples go in one at a time. Each add method appends to a growing byte table, merging
 * equal neighbouring durations and composition offsets into one counted entry, while
 * incCurrentSample keeps the running count. Every track run adds one stsc chunk; chunk offsets are
 * appended separately. flush converts the tables into the buffer types the stbl uses, so it
 * belongs after the last fragment, and QTMediaContainer.flush calls it for each track.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.TreeSet;

/**
 * The samples of one track gathered from all movie fragments (moof/traf/trun), kept as the sample
 * tables of ISO/IEC 14496-12 (stts, stsz, stss, ctts, stsc, co64) so that flush can hand them to
 * the track's stbl and the track is read like an unfragmented one.
 */
public class QTFragmentTrakData
{
	int trakId = 0;
	/**
	 * Advanced only by incCurrentSample; flush uses it as the track's sample count and does
	 * nothing while it is 0.
	 */
	long currentSample = 0;
	/**
	 * Entry and field sizes follow the box layouts: stts and ctts have two 4-byte fields, stsz
	 * one, stsc three, and co64 one 8-byte offset.
	 */
	Table timeToSample = new Table(8, 4);
	Table sampleSizes = new Table(4, 4);
	Table ctts = new Table(8, 4);
	Table sampleToChunk = new Table(12, 4);
	Table chunkOffsets = new Table(8, 8);
	/**
	 * A sorted set, so sync samples come out ascending and without duplicates, whatever order they
	 * were added in.
	 */
	TreeSet<Long> syncSamples = new TreeSet<Long>();
	boolean hasCTTS = false;
	int chunkCount = 0;

	// entries of entrySize bytes, each holding big-endian numbers of fieldSize bytes
	static class Table
	{
		int entrySize;
		int fieldSize;
		byte[] data = new byte[1024];
		int len = 0;

		Table(int entrySize, int fieldSize)
		{
			this.entrySize = entrySize;
			this.fieldSize = fieldSize;
		}

		void add(long v0, long v1, long v2)
		{
			// One doubling is enough, because the array starts at 1024 bytes and no entry is
			// longer than 12.
			if (len + entrySize > data.length)
			{
				byte[] n = new byte[data.length * 2];
				System.arraycopy(data, 0, n, 0, len);
				data = n;
			}
			// Only the first entrySize / fieldSize values are written, e.g. one for stsz and three
			// for stsc; the rest are ignored.
			long[] v = {v0, v1, v2};
			for (int i = 0; i < entrySize / fieldSize; i++)
				BufferUtils.longToByteArray(v[i], data, len + i * fieldSize, fieldSize);
			len += entrySize;
		}

		long get(int index, int field)
		{
			// Nothing checks against len, so index must be below count().
			return BufferUtils.byteArrayToLong(data, index * entrySize + field * fieldSize, fieldSize);
		}

		void set(int index, int field, long value)
		{
			BufferUtils.longToByteArray(value, data, index * entrySize + field * fieldSize, fieldSize);
		}

		int count()
		{
			return len / entrySize;
		}

		byte[] bytes()
		{
			byte[] ret = new byte[len];
			System.arraycopy(data, 0, ret, 0, len);
			return ret;
		}
	}

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(long count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		// Run-length coding: durations 1000, 1000, 2000 give the entries (2, 1000) and (1, 2000).
		// The mask compares the duration as unsigned 32 bits, matching the stored field.
		int last = timeToSample.count() - 1;
		if (last >= 0 && timeToSample.get(last, 1) == (duration & 0xffffffffL))
			timeToSample.set(last, 0, timeToSample.get(last, 0) + 1);
		else
			timeToSample.add(1, duration & 0xffffffffL, 0);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size & 0xffffffffL, 0, 0);
	}

	// sample is 0-based; the sync sample table holds 1-based sample numbers
	public void addSyncSample(long sample)
	{
		syncSamples.add(sample + 1);
	}

	public void addCTTS(int offset)
	{
		// Any non-zero offset makes flush write ctts, even one that is later merged into an
		// earlier run.
		if (offset != 0)
			hasCTTS = true;
		int last = ctts.count() - 1;
		if (last >= 0 && ctts.get(last, 1) == (offset & 0xffffffffL))
			ctts.set(last, 0, ctts.get(last, 0) + 1);
		else
			ctts.add(1, offset & 0xffffffffL, 0);
	}

	// one track run is one chunk
	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunkCount++;
		// An index of 0 or less becomes 1, the first sample description.
		int desc = sampleDescriptionIndex > 0 ? sampleDescriptionIndex : 1;
		int last = sampleToChunk.count() - 1;
		// chunkCount is the 1-based number of this chunk. An stsc entry is written only when
		// samples per chunk or the description change: runs of 10, 10 and 5 samples give (1, 10,
		// 1) and (3, 5, 1).
		if (last < 0 || sampleToChunk.get(last, 1) != sampleCount || sampleToChunk.get(last, 2) != desc)
			sampleToChunk.add(chunkCount, sampleCount, desc);
	}

	public void addChunkFileOffset(long offset)
	{
		chunkOffsets.add(offset, 0, 0);
	}

	// hands the gathered tables to the track's sample table
	public void flush(QTAtomstbl stbl)
	{
		// Without a stbl or any samples, the track keeps whatever tables it already had.
		if (stbl == null || currentSample <= 0)
			return;
		stbl.setTimeToSample(intTable(timeToSample.bytes(), 8));
		stbl.setSampleSizes(intTable(sampleSizes.bytes(), 4));
		// Narrowed to int, so counts beyond the int range do not survive this cast.
		stbl.setSampleCount((int)currentSample);
		// A fixed size of 0 goes with the per-sample sizes set just above.
		stbl.setSampleSize(0);
		stbl.setSampleToChunk(intTable(sampleToChunk.bytes(), 12));
		IFastLongBuffer offsets = new FastLongDirect();
		offsets.setEntrySize(8);
		offsets.setDataSize(8);
		offsets.setData(chunkOffsets.bytes());
		stbl.setChunkOffsets(offsets);
		if (hasCTTS)
			stbl.setCttsValues(intTable(ctts.bytes(), 8));
		if (syncSamples.size() > 0)
		{
			// The set holds 1-based numbers in ascending order, which QTMediaCursor's binary
			// search over stss depends on.
			byte[] data = new byte[syncSamples.size() * 4];
			int pos = 0;
			for (Long sample : syncSamples)
			{
				BufferUtils.longToByteArray(sample, data, pos, 4);
				pos += 4;
			}
			IFastLongBuffer sync = new FastLongDirect();
			sync.setEntrySize(4);
			sync.setDataSize(4);
			sync.setData(data);
			stbl.setSyncSamples(sync);
		}
	}

	private static IFastIntBuffer intTable(byte[] data, int entrySize)
	{
		// Every field here is 4 bytes wide; entrySize is the byte width of a whole entry: 8 for
		// stts and ctts, 4 for stsz, 12 for stsc.
		IFastIntBuffer ret = new FastIntDirect();
		ret.setEntrySize(entrySize);
		ret.setDataSize(4);
		ret.setData(data);
		return ret;
	}
}
