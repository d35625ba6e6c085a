package com.lanteza.wms.dvr;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String versionedStreamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String versionedStreamName);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore existingArchivedStore);
}
