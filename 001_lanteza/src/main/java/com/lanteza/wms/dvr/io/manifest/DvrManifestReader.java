/*
 * Rebuilds an in-memory DVR manifest from storage. The primary manifest is read first. Each
 * container listed by the file system is then parsed into DvrEntryHolder records, which are
 * converted by type code into chunk, metadata, codec or time-map entries and added to the manifest
 * as one group per container. After that, entries selected by a stored purge time may be removed.
 * loadManifestFromFileSystem must run before getManifest and getMainManifestInfo return loaded
 * data, and each call throws away the results of the one before.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader {

	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
	
	private IDvrFileSystem fileSystem; 
	/**
	 * Starts as an empty manifest, so getManifest does not return null before a load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	private IApplicationInstance appInstance;
	/**
	 * When true, chunk and metadata entries whose artifact is not found in the file system are
	 * skipped.
	 */
	private boolean verifyArtifactExistence = true;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) {
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo() {
		return mainManifest;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean verify) {
		this.verifyArtifactExistence = verify;
	}
	
	/**
	 * Returns true once the primary manifest is found, even if some containers could not be read.
	 * Returns false if the primary manifest is missing or an exception escapes.
	 */
	public boolean loadManifestFromFileSystem() {
		boolean retVal = false;
		// Reset first so that data from an earlier load is not mixed into this one.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		
		try {
			// retrieve the main manifest
			mainManifest = new DvrPrimaryManifestParser(this.appInstance, this.fileSystem).retrieveManifest();
			if(mainManifest != null) {
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(this.appInstance, this.fileSystem);
				
				// retrieve individual container manifests
				String[] manifestFileArr = fileSystem.listContainers();
				if(manifestFileArr != null && manifestFileArr.length > 0) {
					for(int i=0; i<manifestFileArr.length; i++) {
						String containerName = manifestFileArr[i];
						
						List<DvrEntryHolder> manifestFile = containerParser.retrieveContainerManifest(containerName);
						// Null means the container file could not be read; that container is
						// skipped and the others still load.
						if(manifestFile != null) {
							List<DvrManifestEntry> manifestGroup = new ArrayList<DvrManifestEntry>();
							for(DvrEntryHolder entryIn : manifestFile) {
								DvrManifestEntry entryOut = null;
								MediaCodecInfoAudio audioCodec = null;
								MediaCodecInfoVideo videoCodec = null;
	
								switch(entryIn.type) {
									// Codes 8, 9 and 18 become chunk entries, 0 a metadata entry,
									// 999 a codec entry and 998 a time-map entry. Any other code
									// is logged and dropped.
									case 8:
									case 9:
									case 18:
										// continue here moves to the next entry of the enclosing
										// for loop, not out of the switch, so a missing artifact
										// drops only that entry.
										if(verifyArtifactExistence && !doesArtifactExist(containerName, entryIn.path))
											continue;
										DvrChunkArtifact ca = new DvrChunkArtifact(containerName, entryIn.path, entryIn.size);
										entryOut = new DvrManifestChunkEntry(entryIn.type, entryIn.index, entryIn.start, entryIn.stop, entryIn.packetTime, entryIn.utcTime, ca);
										// Encryption info is attached only when the attribute was
										// present. The entry was just built as a chunk entry, so
										// the cast holds.
										if(entryIn.encBase64 != null) {
											DvrEncryptionInfoHolder enc = new DvrEncryptionInfoHolder(); 
											enc.deserializeBase64(entryIn.encBase64);
											((DvrManifestChunkEntry)entryOut).setEncryptions(enc);
										}
										break;
									case 0:
										if(verifyArtifactExistence && !doesArtifactExist(containerName, entryIn.path))
											continue;
										ca = new DvrChunkArtifact(containerName, entryIn.path, entryIn.size);
										// The metadata attribute is Base64-decoded into the
										// payload bytes; this entry type takes no stop time.
										byte[] metadataBytes = Base64.decode(entryIn.metadata);
										entryOut = new DvrManifestOnMetadataEntry(entryIn.index, entryIn.start, entryIn.packetTime, entryIn.utcTime, ca, metadataBytes);
										break;
									case 999:
										// Each codec is deserialized only when its decoded bytes
										// are non-empty, so a missing one stays null in the entry.
										byte[] audioCodecBytes = Base64.decode(entryIn.audioCodec);
										if(audioCodecBytes != null && audioCodecBytes.length > 0) {
											audioCodec = new MediaCodecInfoAudio();
											audioCodec.deserialize(audioCodecBytes, 0, audioCodecBytes.length);
										}
										byte[] videoCodecBytes = Base64.decode(entryIn.videoCodec);
										if(videoCodecBytes != null && videoCodecBytes.length > 0) {
											videoCodec = new MediaCodecInfoVideo();
											videoCodec.deserialize(videoCodecBytes, 0, videoCodecBytes.length);
										}
										entryOut = new DvrManifestCodecEntry(entryIn.index, entryIn.start, entryIn.packetTime, entryIn.utcTime, audioCodec, videoCodec);
										break;
									case 998:
										// Time-map entries are built without the artifact check
										// that chunk and metadata entries get.
										TimeMapRecord record  = new TimeMapRecord(entryIn.dvrTime, entryIn.packetTime, entryIn.utcTime, entryIn.name);
										entryOut = new DvrManifestTimeMapEntry(entryIn.index, entryIn.chunkIndex, entryIn.start, entryIn.packetTime, entryIn.utcTime, record);
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("",167/51)+entryIn);
										break;
								}
								if(entryOut != null) {
									manifestGroup.add(entryOut);
								}
							}
							// Each container's entries go in as one group, in the order
							// listContainers returned the containers.
							manifest.addToManifest(manifestGroup);
						}
					}
				}

				// Purging runs only when the purge time and the reference time are both positive
				// and differ by more than 10000. For example, a purge time of 50000 and a
				// reference of 55000 differ by only 5000, so nothing is purged.
				long purgeTime = mainManifest.getPropertyLong(JSON.subSequence("",699/159), 0);
				if(purgeTime > 0) {
					long referenceTime = mainManifest.getPropertyLong(JSON.subSequence("",15+7), 0);
					if(referenceTime > 0 && Math.abs(referenceTime - purgeTime) > 10000) {
						DvrManifestEntryRangeGroup purgeRg = manifest.getEntriesToPurge(purgeTime);
						manifest.purgeEntries(purgeRg);
					}
				}
				retVal = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(
				JSON.subSequence("",62-(-27)),Base64.regionMatches(34-(62),"")), e
			);
		}
		return retVal;
	}
	
	/**
	 * Returns false when no file system is set; otherwise it asks fileSystem.exists about the path
	 * inside the container. The method is protected, so a subclass can change the check.
	 */
	protected boolean doesArtifactExist(String containerName, String path) {
		boolean retVal = false;
		if(fileSystem != null) {
			retVal = fileSystem.exists(containerName, path);
		}
		return retVal;
	}
}
