package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import java.util.List;

public interface IDvrStreamManager
{
	public String getStreamBaseName();
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore recordingStore);
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void removeStreamStore(String versionedStreamName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String versionedStreamName);
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder videoPacketHolder, int audioTrackId, DvrPacketHolder audioPacketHolder, int dataTrackId, DvrPacketHolder dataPacketHolder);
	public boolean storeOnMetadata(long relativeTC, long liveTC, AMFPacket extraChunk);
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long oldTC, long newTC, TimeMapRecord record);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean isFinal);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public int getDvrStorageWindowSeconds();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public String getDvrFileSystemClass();
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamStoreName, DvrStreamStoreState stateObj);
	public void initialManifest(String streamStoreName, IDvrManifest dvrManifest);
	public void initialManifestEnd(String streamStoreName);
	public void initialAttributes(String streamStoreName, int saveWindowSeconds);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> messages);
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup range);
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> entries, String origin);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastReadSequence);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public String getContextStr();
	public boolean isActive();
	public void touch(long tc);
}
