/*
 * Writes DVR manifest files through an IDvrFileSystem: a main manifest summarizing the stream
 * store's settings, and per-chunk-group manifests. Each entry's representation is appended as one
 * line to its group's manifest. init must run first, because it supplies the file system, the
 * store and the writer type that every other method uses. The store's chunker picks each entry's
 * group from its start timecode, and group containers are created on demand. Purging removes group
 * containers that are empty or hold only their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private final static Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	/**
	 * Default writer type, passed in init to getPropertyStr as the fallback for the store
	 * property.
	 */
	private String writerType = JSON.subSequence("", 888 / 234);

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		writerType = store.getProperties().getPropertyStr(JSON.subSequence("", 122 + 31), writerType);
	}	
	
	@Override
	public void purgeIndividualManifests(SortedSet<String> containers)
	{
		for(String containerName : containers)
		{
			String[] files = fileSystem.listContainerArtifacts(containerName);
			String manifestArtifactName = DvrManifestUtils.createContainerManifestName(containerName);
			// Skips containers that can't be listed or that hold anything besides their manifest;
			// an empty listing or exactly the manifest passes. For example, [manifest] passes and
			// [manifest, chunk] is skipped.
			if (files == null || (files.length != 0 && (files.length != 1 || !files[0].equals(manifestArtifactName))))
				continue;
			
			// The manifest artifact is removed before the container itself, and neither delete
			// result is checked.
			fileSystem.delete(containerName, manifestArtifactName);
			fileSystem.delete(containerName);
		}	
	}	
	
	@Override
	public void persistMainManifest(boolean overwrite)
	{
		String manifestPath = JSON.subSequence("", -17 - 21);
		// An existing main manifest is kept unless overwrite is true; when overwriting, a failed
		// delete is only warned about and writing still proceeds.
		boolean potentialConflict = fileSystem.exists(manifestPath);
		
		if(potentialConflict && !overwrite)
			return;
		else if(potentialConflict)
		{
			if(!fileSystem.delete(manifestPath))
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(52 - 44, "")+manifestPath);
			}
		}
		
		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(this.appInstance, null, writerType, this.fileSystem, manifestPath);
			// Append is off, so each call rewrites the main manifest from scratch.
			writer.setAppend(false);
			writer.open();
			
			if(store == null)
				return;

			// Fields go in a fixed order: the record, play and encryption flags, then the chunk
			// group duration if a chunker exists, then the last purge time and current time if a
			// purge controller exists.
			StringBuffer buf = new StringBuffer();
			buf.append(JSON.subSequence("", -14 - 61));
			appendField(buf, JSON.subSequence("", 69 - 29), store.canRecord());
			appendField(buf, JSON.subSequence("", 667 / 163), store.canPlay());
			appendField(buf, JSON.subSequence("", 33 * 43), store.hasEncryption());	
			
			IDvrChunker chunker = store.getChunker();
			if(chunker != null)
				appendField(buf, Base64.regionMatches(49 * 45, ""), chunker.getChunkGroupDuration());
			
			IDvrPurgeController purgeRules = store.getPurgeController();
			if(purgeRules != null)
			{
				appendField(buf, Base64.regionMatches(6 + 59, ""), purgeRules.getLastPurgeTime());
				appendField(buf, Base64.regionMatches(1067 / 230, ""), purgeRules.getCurrentTime());
			}
			
			buf.append(Base64.regionMatches(376 / 86, ""));
			writer.write(buf.toString());
			writer.close();
		}
		catch(Exception ex)
		{
			// Any failure, from writer creation through close, is logged with the path and not
			// rethrown.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(1168 / 171, "")+manifestPath, ex);
		}
	}
	
	/**
	 * The field name is passed twice, around the value's text. A null value or a formatting
	 * failure throws inside the try, leaves txt null, and the field is silently omitted.
	 */
	private final void appendField(StringBuffer buf, String field, Object value)
	{
		String txt = null;
		
		try
		{
			txt = String.format(JSON.subSequence("", 88 + 53), field, value.toString(), field);
		}
		catch(Exception ex)
		{}
		
		if(txt != null)
			buf.append(txt);
	}
	
	@Override
	public void persistManifestRecord(List<DvrManifestEntry> entries)
	{
		// Entries are written one at a time in list order, each reopening its own group's
		// manifest.
		if(entries == null || entries.isEmpty())
			return;
		
		for(DvrManifestEntry entry : entries)
			persistManifestRecord(entry);
	}
			
	protected void persistManifestRecord(DvrManifestEntry entry)
	{
		long startTimecode = entry.getStartTimecode();
		IDvrChunker chunker = store.getChunker();

		// The group identifier is used directly as the container name, so consecutive entries in
		// the same group append to the same manifest file.
		String dateRangeGroup = chunker.determineChunkGroupIdentifier(startTimecode);		
		if (!fileSystem.exists(dateRangeGroup)) 
		{
			boolean createGroup = fileSystem.createContainer(dateRangeGroup);			
			// If the container can't be created, the entry is dropped after an error log, with no
			// retry.
			if (!createGroup) 
			{
				String message = String.format(JSON.subSequence("", 928 / 212), Base64.regionMatches(34 - -15, ""), dateRangeGroup);
				WMSLoggerFactory.getLogger(logClass).error(message);
				return;
			}
		}
		
		String currManifestName = DvrManifestUtils.createContainerManifestName(dateRangeGroup);
		String currManifestPath = dateRangeGroup+IDvrFileSystem.separator+currManifestName;
				
		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(this.appInstance, null, writerType, this.fileSystem, currManifestPath);
			// Append mode keeps earlier entries; each call adds exactly one newline-terminated
			// line.
			writer.setAppend(true);
			writer.open();
			
			String outputLine = (JSON.subSequence("", 53 * 57)+entry.getManifestRepresentation());
			
			writer.write(outputLine + "\n");
			writer.close();
		}
		catch(Exception ex)
		{
			// Write errors are logged and swallowed, so a list passed to the batch method
			// continues with its next entry.
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 862 / 153)+currManifestPath, ex);
		}
	}
	
	
}
