/*
 * Stores, for one live rendition, three init segments and three sorted maps of chunks keyed by
 * chunk ID. One lock object, which the owner can replace, guards the maps. Writers add audio and
 * video chunks and call trim to cap each map. Readers look chunks up by ID or by nearest start
 * time, or ask for the first and last IDs and the counts. The init segments and MIME types are
 * plain fields, read and written without the lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import java.util.SortedMap;
import java.util.TreeMap;

// the chunks of one live rendition: init segments and the media segments by chunk ID
public class MPEGDashChunkSet
{
	/**
	 * All map access synchronizes on whatever object this field holds; setLock swaps it so the set
	 * can share a lock with its owner.
	 */
	protected Object lock = new Object();

	public MPEGDashDashChunk audioInit = null;
	public MPEGDashDashChunk videoInit = null;
	public MPEGDashDashChunk mediaInit = null;

	protected SortedMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	protected SortedMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	protected SortedMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();

	protected String audioMimeType = null;
	protected String videoMimeType = null;
	protected String mediaMimeType = null;

	/**
	 * Call this before any other thread uses the set: a thread already inside a block on the old
	 * lock is not excluded by a thread using the new lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void putAudioChunk(Long chunkId, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			audioChunks.put(chunkId, chunk);
		}
	}

	public void putVideoChunk(Long chunkId, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			videoChunks.put(chunkId, chunk);
		}
	}

	// keeps the newest chunkCount chunks of each kind
	public void trim(int chunkCount)
	{
		synchronized(lock)
		{
			trim(audioChunks, chunkCount);
			trim(videoChunks, chunkCount);
			trim(mediaChunks, chunkCount);
		}
	}

	/**
	 * Drops the lowest IDs, the oldest chunks, until at most chunkCount remain. chunkCount must
	 * not be negative: on an empty map the loop would still call firstKey and throw
	 * NoSuchElementException.
	 */
	private final void trim(SortedMap<Long, MPEGDashDashChunk> chunks, int chunkCount)
	{
		while (chunks.size() > chunkCount)
			chunks.remove(chunks.firstKey());
	}

	// the chunk that starts nearest to time (in the chunk's timescale); time gets rounded on its way through the manifest
	private final MPEGDashDashChunk getChunkByTime(SortedMap<Long, MPEGDashDashChunk> chunks, long time)
	{
		synchronized(lock)
		{
			MPEGDashDashChunk result = null;
			long best = Long.MAX_VALUE;
			// A chunk qualifies only when time lies within one duration of its start on either
			// side, and the closest start wins; a zero duration counts as 1, so such a chunk
			// matches only its exact start. With 900000-long chunks at 2700000 and 3600000, time
			// 3599999 gives diffs 899999 and 1, so the later chunk wins. Time 900000 against a
			// first chunk at 1800000 gives a diff of 900000, which is not below the duration, so
			// the result is null.
			for (MPEGDashDashChunk chunk : chunks.values())
			{
				long diff = Math.abs(chunk.getTimecode() - time);
				// Because the comparison is strict less-than and values iterate in key order, the
				// first of two equally close chunks (the lower ID) is kept.
				if (diff < best && diff < Math.max(chunk.getDuration(), 1))
				{
					best = diff;
					result = chunk;
				}
			}
			return result;
		}
	}

	private final long getFirstId(SortedMap<Long, MPEGDashDashChunk> chunks)
	{
		synchronized(lock)
		{
			// -1 marks an empty map; it is not a chunk ID.
			return chunks.isEmpty() ? -1 : chunks.firstKey().longValue();
		}
	}

	private final long getLastId(SortedMap<Long, MPEGDashDashChunk> chunks)
	{
		synchronized(lock)
		{
			return chunks.isEmpty() ? -1 : chunks.lastKey().longValue();
		}
	}

	private final MPEGDashDashChunk getChunk(SortedMap<Long, MPEGDashDashChunk> chunks, long chunkId)
	{
		synchronized(lock)
		{
			return chunks.get(Long.valueOf(chunkId));
		}
	}

	public MPEGDashDashChunk getAudioChunk(long chunkId)
	{
		return getChunk(audioChunks, chunkId);
	}

	public MPEGDashDashChunk getVideoChunk(long chunkId)
	{
		return getChunk(videoChunks, chunkId);
	}

	public MPEGDashDashChunk getMediaChunk(long chunkId)
	{
		return getChunk(mediaChunks, chunkId);
	}

	public MPEGDashDashChunk getAudioChunkByTime(long time)
	{
		return getChunkByTime(audioChunks, time);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long time)
	{
		return getChunkByTime(videoChunks, time);
	}

	public MPEGDashDashChunk getMediaChunkByTime(long time)
	{
		return getChunkByTime(mediaChunks, time);
	}

	public long getAudioChunkIDFirst()
	{
		return getFirstId(audioChunks);
	}

	public long getAudioChunkIDLast()
	{
		return getLastId(audioChunks);
	}

	public long getVideoChunkIDFirst()
	{
		return getFirstId(videoChunks);
	}

	public long getVideoChunkIDLast()
	{
		return getLastId(videoChunks);
	}

	public int getChunkCountAudio()
	{
		synchronized(lock)
		{
			return audioChunks.size();
		}
	}

	public int getChunkCountVideo()
	{
		synchronized(lock)
		{
			return videoChunks.size();
		}
	}

	public int getChunkCountMedia()
	{
		synchronized(lock)
		{
			return mediaChunks.size();
		}
	}

	public int getChunkCount()
	{
		return Math.max(getChunkCountMedia(), Math.max(getChunkCountVideo(), getChunkCountAudio()));
	}

	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
