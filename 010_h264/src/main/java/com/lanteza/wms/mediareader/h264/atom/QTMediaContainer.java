/*
 * Created with an atom's type, offset, size and header size, then given its moov atom and
 * fragmented flag. Fragment samples are gathered per track id, and flush is the final step, moving
 * them into each matching track's sample table.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// a whole MP4/MOV file: its movie atom and, for a fragmented file, the samples of each track's fragments
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		// Created on first request, so repeated lookups for one track id share a single
		// QTFragmentTrakData.
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	// once all atoms are read: the fragments' samples become the sample tables of their tracks
	public void flush()
	{
		if (moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.trakId);
			// Data for a track id missing from moov, or for a track lacking mdia or minf, is
			// skipped; QTFragmentTrakData.flush itself returns on a null stbl.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
