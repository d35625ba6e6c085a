/*
 * Maps bitrate strings to playlist entries in insertion order and also holds the name and bitrate
 * of the separate audio stream. put gives each new bitrate an index equal to its position, and
 * get(int) finds entries by that index. remapBitrates renames keys while keeping order and index,
 * and getStreamNames lists distinct stream names. The map methods synchronize on the playlist; the
 * plain field accessors do not.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * A live multi-bitrate (SMIL) stream for Smooth Streaming: its video entries by manifest bitrate, in SMIL order, and its audio stream
 */
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a new bitrate gets an index; when an existing key is replaced, the new entry keeps
		// whatever index it already carries (0 unless set).
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// This is a linear scan that returns the first entry with the given index, or null when
		// none matches.
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getIndex() == index)
				return entry;
		}
		return null;
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so changing the list does not change the playlist.
		return new ArrayList<String>(entries.keySet());
	}

	// renames the bitrate keys (old to new) as the manifest advertises them; entries keep their order and index
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Keys missing from bitrateMap keep their old bitrate, and each entry's own bitrate
			// field is rewritten to its new key. When two old keys map to the same new one, the
			// later entry replaces the earlier.
			String bitrate = bitrateMap.get(entry.getKey());
			if (bitrate == null)
				bitrate = entry.getKey();
			entry.getValue().setBitrate(bitrate);
			newEntries.put(bitrate, entry.getValue());
		}
		// The map is rebuilt rather than edited in place, which carries the insertion order over
		// to the new keys.
		entries = newEntries;
	}

	// the names of all streams the playlist plays: each entry's, then the audio stream's
	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Entries without a stream name are skipped and repeated names appear once, in entry
			// order; the audio stream is added last unless an entry already uses it.
			if (entry.getStreamName() != null && !streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
