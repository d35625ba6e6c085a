/*
 * Movie atom that keeps its tracks in an ordered list and, separately, a map by track id, plus
 * user-data and PlayReady info links. Tracks are classified by comparing their minf type with the
 * three type arrays. getTrackByMinf and getTrackCountByMinf walk the list in order. The get*Track
 * and language methods pick the idx-th track of a kind, then drop it when its sample table rejects
 * the format.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom 
{
	public static final String[] MINFTYPES_AUDIO = { Base64.regionMatches(25 * 59, "") };
	public static final String[] MINFTYPES_VIDEO = { JSON.subSequence("", 15 * 57) };
	public static final String[] MINFTYPES_DATA = { JSON.subSequence("", 572 / 138), JSON.subSequence("", 27 + 5) };

	/**
	 * The list and the id map are filled separately by addTrak and putTrack; removeTrak changes
	 * only the list.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom atom)
	{
		super(atom);
	}
	
	public void putTrack(int id, QTAtomtrak track)
	{
		tracksById.put(new Integer(id), track);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	public QTAtomtrak removeTrak(int idx)
	{
		return tracks.remove(idx);
	}

	/**
	 * Returns null past the end; a negative idx reaches ArrayList.get and throws.
	 */
	public QTAtomtrak getTrak(int idx)
	{
		if (idx < tracks.size())
			return tracks.get(idx);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom() 
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) 
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Counts matching tracks in list order, skipping null entries, and stops at the idx-th match
	 * (zero-based). With fewer matches the last match found is returned, and null only when none
	 * match. Example: video tracks at list positions 1 and 3 with idx 1 return position 3.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfType, int idx)
	{
		// The type array becomes a set so each track needs one lookup.
		Set<String> mtset = new HashSet<String>();
		for(int i=0;i<minfType.length;i++)
			mtset.add(minfType[i]);
		
		int ni = 0;
		QTAtomtrak rtrack = null;
		for(QTAtomtrak track : tracks)
		{
			if (track==null)
				continue;
			
			if (mtset.contains(track.getMinfType()))
			{
				rtrack = track;
				if (idx == ni)
					break;
				ni++;
			}
		}
		
		return rtrack;
	}

	public int getTrackCountByMinf(String[] minfType)
	{
		Set<String> mtset = new HashSet<String>();
		for(int i=0;i<minfType.length;i++)
			mtset.add(minfType[i]);
		
		int cnt=0;
		for(QTAtomtrak track : tracks)
		{
			if (track==null)
				continue;
			
			if (mtset.contains(track.getMinfType()))
				cnt++;
		}
		
		return cnt;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);	
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * Returns an empty string when no audio track is found or its sample table rejects the format.
	 */
	public String getAudioTrackLanguage(int idx)
	{
		QTAtomtrak audioTrack = getTrackByMinf(MINFTYPES_AUDIO, idx);
		try
		{
			// With no track, stblAtom is null and the call throws. The empty catch absorbs that
			// and any null link in the mdia, minf, stbl chain, leaving audioTrack as it was.
			QTAtomstbl stblAtom = audioTrack!=null?audioTrack.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stblAtom.isValidAudioFormat())
				audioTrack=null;
		}
		catch(Exception ex)
		{
		}
		return audioTrack!=null?audioTrack.getLanguageStr():"";	
	}

	public String getDataTrackLanguage(int idx)
	{
		QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA, idx);
		try
		{
			QTAtomstbl stblAtom = dataTrack!=null?dataTrack.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stblAtom.isValidDataFormat())
				dataTrack=null;
		}
		catch(Exception ex)
		{
		}
		return dataTrack!=null?dataTrack.getLanguageStr():"";	
	}

	/**
	 * Same lookup and validation as the language methods, but returns the track itself or null.
	 */
	public QTAtomtrak getVideoTrack(int idx)
	{
		QTAtomtrak videoTrack = getTrackByMinf(MINFTYPES_VIDEO, idx);
		try
		{
			QTAtomstbl stblAtom = videoTrack!=null?videoTrack.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stblAtom.isValidVideoFormat())
				videoTrack=null;
		}
		catch(Exception ex)
		{
		}
		return videoTrack;	
	}
	
	public QTAtomtrak getAudioTrack(int idx)
	{
		QTAtomtrak audioTrack = getTrackByMinf(MINFTYPES_AUDIO, idx);
		try
		{
			QTAtomstbl stblAtom = audioTrack!=null?audioTrack.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stblAtom.isValidAudioFormat())
				audioTrack=null;
		}
		catch(Exception ex)
		{
		}
		return audioTrack;	
	}

	public QTAtomtrak getDataTrack(int idx)
	{
		QTAtomtrak dataTrack = getTrackByMinf(MINFTYPES_DATA, idx);
		try
		{
			QTAtomstbl stblAtom = dataTrack!=null?dataTrack.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stblAtom.isValidDataFormat())
				dataTrack=null;
		}
		catch(Exception ex)
		{
		}
		return dataTrack;	
	}

	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}

	
}
