/*
 * Per-track fragment header data is created on first request and kept in first-use order. Once the
 * fragment's mdat offset is known, setMdatFileOffset turns it into a chunk offset for each track
 * that needs one, in the container's per-track data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// a movie fragment: its file offset and the fragment header data of each of its tracks
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	Map<Integer, QTFragmentMfhdData> trakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Always returns an entry: an unknown track id gets a fresh one with default field values.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = trakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			trakData.put(trackId, data);
		}
		return data;
	}

	// the runs that gave no file offset take the data offset of the fragment's mdat
	public void setMdatFileOffset(long offset, QTMediaContainer mc)
	{
		for (QTFragmentMfhdData data : trakData.values())
		{
			// The flag is cleared after use, so a second call adds no second offset for the same
			// track.
			if (!data.doFileoffset)
				continue;
			mc.getFragmentTrakData(data.trakId).addChunkFileOffset(offset);
			data.doFileoffset = false;
		}
	}
}
