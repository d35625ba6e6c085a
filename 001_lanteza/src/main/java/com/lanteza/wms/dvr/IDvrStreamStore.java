/*
 * One DVR stream store of a stream. It takes chunk and onMetadata packets while recording, and
 * answers playback lookups of chunks and manifest entries by index or time. Flags tell which media
 * it holds and whether it may record or play. Recording moves through start, pause, resume and
 * stop, and reset returns it to an empty state. It also exposes its collaborators: chunker, file
 * system, manifest, time mapper, purge controller, properties and owning stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean canRecord();
	public void setCanRecord(boolean recordable);
	public boolean canPlay();
	public void setCanPlay(boolean playable);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void reset();
	/**
	 * Takes the pending video, audio and data packets in one call, each with its own chunk
	 * duration, and returns the outcome as a DvrChunkStorageInfo.
	 */
	public DvrChunkStorageInfo storeChunks(int vChunkDuration, DvrPacketHolder vHolder, int aChunkDuration, DvrPacketHolder aHolder, int dChunkDuration, DvrPacketHolder dHolder);
	public boolean storeOnMetadata(long startTimecode, long utcTimecode, AMFPacket packet);
	public DvrChunk getDvrChunkNearTime(int type, long startTime, long tolerance);
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxCount);
	public long getClosestStartTime(int type, long startTime);
	public void purgeEntries(DvrManifestEntryRangeGroup purgeRequest);
	public String getStreamName();
	public String getContextStr();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public boolean hasOnMetadata();
	public DvrChunk getDvrChunkAtTime(int type, long startTime);
	/**
	 * Registered listeners receive the IDvrStoreChunkListener calls for this store until they are
	 * removed.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener chunkListener);
	public void removeDvrChunkListener(IDvrStoreChunkListener chunkListener);
	public DvrTimeMapper getTimeMapper();
}
