/*
 * Keeps one track's finished live fragments in a TreeMap ordered by start timecode, with every map
 * access synchronized on one lock object that getLock also hands out. addFragment stores
 * fragments, and trim drops the oldest ones outside the buffer window. The manifest side reads
 * start, stop, duration and media info from the map. getFragmentBytes finds a fragment by exact
 * start, or by nearest start within a tolerance, and can return only its header part.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * The finished live fragments of one track (8 audio, 9 video, 18 data) by start timecode (100ns units):
 * trimmed to the buffer window, listed for the manifest and served by timecode.
 */
public class SmoothStreamingFragments
{
	/**
	 * The lock is handed out through getLock so that a caller can hold it across several calls.
	 */
	private Object lock = new Object();
	/**
	 * Track type; the only behaviour it changes here is the header handling in getFragmentBytes,
	 * where type 18 differs.
	 */
	private int type = 0;
	private String contextStr = "";
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();

	/**
	 * The value is in milliseconds: trim multiplies it by 10000 to compare it with timecodes in
	 * 100ns units.
	 */
	private int smoothBufferTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothManifestMinFragmentCount = 0;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with the same start replaces the earlier one.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	// drops the oldest fragments that end more than the buffer duration before trimTimecode (or the newest start), keeping the minimum count
	public void trim(long trimTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			// The reference point is the newest start, or trimTimecode when that is positive and
			// earlier; a zero or negative trimTimecode keeps the newest start.
			long refTimecode = fragments.lastKey().longValue();
			if (trimTimecode > 0 && trimTimecode < refTimecode)
				refTimecode = trimTimecode;
			long bufferDuration = smoothBufferTargetDuration * 10000L;
			// Trimming never goes below the minimum count or below one fragment, and it stops at
			// the first fragment that ends inside the window. For example, a 30000 ms buffer is
			// 300000000 units; with a reference of 1000000000, a fragment stopping at 600000000 is
			// dropped and one stopping at 750000000 is kept.
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.size() > 1)
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				if (refTimecode - first.getStopTimecode() <= bufferDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// The span runs from the first start to the newest fragment's stop, so it includes any
			// gaps between fragments.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// Media info comes only from the newest fragment, so this returns null when the map is
			// empty or that fragment has none.
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	// {first start, last stop, duration covered by the last minCount fragments}, or null when there are none
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long minStart = fragments.lastKey().longValue();
			int count = 0;
			// The walk goes back from the newest start over at most minCount keys, so minStart is
			// the start of the minCount-th newest fragment, or of the oldest when fewer exist; a
			// minCount of 0 or less still takes the newest. With starts 0, 20000000 and 40000000,
			// a last stop of 60000000 and minCount 2, the result is {0, 60000000, 40000000}.
			for (Long start : fragments.descendingKeySet())
			{
				minStart = start.longValue();
				if (++count >= minCount)
					break;
			}
			return new long[] {fragments.firstKey().longValue(), stop, stop - minStart};
		}
	}

	// {start, stop} of the fragments that start inside the window, at least the last minCount of them
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			int index = 0;
			// Positions from firstMin onward are the last minCount fragments and are always
			// included; a minCount of 0 or less puts firstMin at or past the size, so no fragment
			// is forced in.
			int firstMin = fragments.size() - minCount;
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				long start = fragment.getStartTimecode();
				// A negative startTimecode takes every fragment, and a negative stopTimecode
				// leaves the window open at the end. Otherwise a fragment's start must be at least
				// startTimecode and below stopTimecode.
				boolean inWindow = startTimecode < 0 || (start >= startTimecode && (stopTimecode < 0 || start < stopTimecode));
				if (inWindow || index >= firstMin)
					ret.add(new long[] {start, fragment.getStopTimecode()});
				index++;
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean includeHeader)
	{
		return getFragmentBytes(timecode, includeHeader, 0);
	}

	// the fragment starting at timecode (or, for video, within keyFrameAlignmentTolerance milliseconds of it); includeHeader asks for the moof box only
	public PacketFragmentList getFragmentBytes(long timecode, boolean includeHeader, int keyFrameAlignmentTolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(new Long(timecode));
			if (fragment == null && keyFrameAlignmentTolerance > 0)
			{
				// Tolerance is in milliseconds and is converted to 100ns units, so 50 becomes
				// 500000.
				long tolerance = keyFrameAlignmentTolerance * 10000L;
				// Because the exact lookup failed, floor is strictly earlier and ceiling strictly
				// later than timecode.
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(new Long(timecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(new Long(timecode));
				if (floor != null && timecode - floor.getKey().longValue() <= tolerance)
					fragment = floor.getValue();
				// The later fragment wins only when it is strictly closer, so a tie picks the
				// earlier one. For example, with tolerance 500000 and timecode 1000000, a floor at
				// 700000 and a ceiling at 1200000 pick the ceiling.
				if (ceiling != null && ceiling.getKey().longValue() - timecode <= tolerance && (fragment == null || ceiling.getKey().longValue() - timecode < timecode - floor.getKey().longValue()))
					fragment = ceiling.getValue();
			}
		}
		// The list is read outside the lock and returned as the fragment's own object, not a copy.
		if (fragment == null)
			return null;
		PacketFragmentList fragmentList = fragment.getFragmentList();
		// Without includeHeader the whole stored list comes back, and an empty list is returned as
		// is even when the header is asked for.
		if (!includeHeader || fragmentList.getFragments().isEmpty())
			return fragmentList;
		PacketFragmentList headerList = new PacketFragmentList();
		IPacketFragment header = fragmentList.getFragments().get(0);
		// The first stored piece is treated as the header. For tracks other than 18 its trailing 8
		// bytes, the mdat box header, are cut off, while data tracks and pieces of 8 bytes or less
		// are returned whole. The shortened piece shares the original buffer.
		if (type == 18 || header.getLen() <= 8)
			headerList.addPacketFragment(header);
		else
			headerList.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
		return headerList;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
