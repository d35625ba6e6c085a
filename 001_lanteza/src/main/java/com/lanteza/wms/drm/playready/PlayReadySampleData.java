/*
 * Gathers per-sample IVs and sub-sample lists, either from freshly encrypted results or from an
 * already protected track, and flush packs them into one buffer. Every sample method locks the
 * instance. ivLen is one width for all entries and comes from the most recent sample added.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * The per sample entries of a PIFF sample encryption box for one fragment: each sample's IV and,
 * when any sample has them, its sub-samples (2 bytes clear count, 4 bytes encrypted count).
 * Samples are gathered with add(); flush() lays them out as the box body.
 */
public class PlayReadySampleData
{
	/**
	 * ivs and subSamples are parallel lists: index i of each belongs to sample i.
	 */
	private List<byte[]> ivs = new ArrayList<byte[]>();
	private List<List<PlayReadySubSampleInfo>> subSamples = new ArrayList<List<PlayReadySubSampleInfo>>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	/**
	 * Set only from a track sample that has a local key id. Otherwise it stays null, and
	 * algorithmId keeps its default of 1.
	 */
	private byte[] keyId = null;
	private int algorithmId = 1;
	/**
	 * Default IV width used when no sample supplies one. Each add overwrites it, so in flush, IVs
	 * of other widths are padded or cut.
	 */
	private int ivLen = 8;

	public synchronized void add(PlayReadyEncryptionResult result)
	{
		if (result == null)
			return;
		byte[] iv = result.getIv();
		// A null IV is still added so the indexes stay aligned; flush leaves its bytes zero.
		if (iv != null)
			ivLen = iv.length;
		ivs.add(iv);
		// The result's own segment list is stored here, so later addSegment calls on that result
		// change what flush writes.
		subSamples.add(result.getSegments());
	}

	/**
	 * Adds the encryption entry that an already protected MP4 track holds for the sample.
	 */
	public synchronized void add(IRandomAccessReader reader, QTAtomtrak trak, long sample)
	{
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(reader, sample);
		if (info == null)
			return;
		// Key id and algorithm are replaced only for samples with a local key id, so the last such
		// sample wins.
		if (info.isLocalKeyId)
		{
			keyId = info.keyID;
			algorithmId = info.algorithmID;
		}
		ivLen = info.ivSize;
		ivs.add(info.iv);
		// A sample without sub-samples gets an empty list rather than null; isSubSamples treats
		// that as having none.
		List<PlayReadySubSampleInfo> list = new ArrayList<PlayReadySubSampleInfo>();
		if (info.subSample != null)
		{
			for (PlayReadySubSampleInfo subSample : info.subSample)
				list.add(subSample);
		}
		subSamples.add(list);
	}

	public synchronized boolean isSubSamples()
	{
		for (List<PlayReadySubSampleInfo> list : subSamples)
		{
			if (list != null && !list.isEmpty())
				return true;
		}
		return false;
	}

	public synchronized int getCount()
	{
		return ivs.size();
	}

	public synchronized int getSize()
	{
		// Example: 3 samples, ivLen 8, sub-sample counts 2, 0 and 1 give 3*8 + 3*2 + 6*3 = 48
		// bytes. If no sample has sub-samples, the total is 24, and even empty lists add no count
		// field.
		boolean withSubSamples = isSubSamples();
		int size = 0;
		for (int i = 0; i < ivs.size(); i++)
		{
			size += ivLen;
			if (withSubSamples)
				size += 2 + 6 * (subSamples.get(i) == null ? 0 : subSamples.get(i).size());
		}
		return size;
	}

	/**
	 * Lays out the gathered entries as one buffer, returned by getFragments().
	 */
	public synchronized void flush()
	{
		boolean withSubSamples = isSubSamples();
		byte[] buffer = new byte[getSize()];
		int offset = 0;
		for (int i = 0; i < ivs.size(); i++)
		{
			byte[] iv = ivs.get(i);
			if (iv != null)
				System.arraycopy(iv, 0, buffer, offset, Math.min(iv.length, ivLen));
			offset += ivLen;
			if (withSubSamples)
			{
				List<PlayReadySubSampleInfo> list = subSamples.get(i);
				int count = list == null ? 0 : list.size();
				// A 2-byte count is followed by each pair, 2 bytes clear then 4 bytes encrypted,
				// matching the 2 + 6 per entry in getSize.
				BufferUtils.intToByteArray(count, buffer, offset, 2);
				offset += 2;
				for (int j = 0; j < count; j++)
				{
					BufferUtils.intToByteArray(list.get(j).bytesClear, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(list.get(j).bytesEncrypted, buffer, offset, 4);
					offset += 4;
				}
			}
		}
		// Replaces any earlier flush output. The gathered samples are not cleared, so a second
		// flush writes them again.
		fragments.clear();
		fragments.add(new PacketFragment(buffer, 0, buffer.length));
	}

	public synchronized List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
