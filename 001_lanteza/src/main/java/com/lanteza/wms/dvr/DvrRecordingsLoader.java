/*
 * Scans the DVR storage area for containers named as a base stream plus a numeric version and
 * groups the versions under each base name. It then loads each version's primary manifest and
 * passes it to the stream version handler. init copies the stream name, storage directory, file
 * system class and handler from the stream manager, so it must run before loadArchivedRecordings.
 * Containers whose names fail checking are renamed aside. After all versions are handled, the
 * handler picks existing stores for recording and playback on the manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

	protected IApplicationInstance appInstance = null;
	protected IDvrStreamManager dvrMgr = null;

	protected IDvrStreamVersionHandler streamVersionHandler = null;
	protected String streamName = null;
	protected String dvrStorageDir = null;
	protected String fileSystemClass = null;

	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		// Values are copied once here, so later changes on the manager are not seen; the setters
		// below can still override directory, file system class and handler.
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	@Override
	public void loadArchivedRecordings()
	{
		// A missing storage location only logs a warning; discovery still runs and simply finds
		// nothing if the listing is empty.
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(36 - -47, ""), Base64.regionMatches(780 / 179, ""), appInstance.getContextStr(), getDvrStorageDirectory()));

		// TreeMap and TreeSet make streams come out in name order and each stream's versions in
		// ascending order.
		SortedMap<String, SortedSet<Integer>> matchingStreams = discoverStreams();
		for (Map.Entry<String, SortedSet<Integer>> entry : matchingStreams.entrySet())
		{
			String streamNameAvailable = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();

			// The default implementation accepts every stream; subclasses override
			// shouldLoadStream or shouldLoadStreamVersion to skip some.
			if (!shouldLoadStream(streamNameAvailable, streamVersions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(790 / 127, ""), JSON.subSequence("", 49 + 12), appInstance.getContextStr(), streamNameAvailable));
				continue;
			}

			loadStreamVersions(streamVersions);
		}
	}

	protected boolean doesStorageLocationExists()
	{
		String baseDir = getDvrStorageDirectory();
		String context = "";
		IDvrFileSystem dvrfs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), baseDir, context);
		// A file system that cannot be created counts as a missing location.
		if (dvrfs == null)
			return false;

		return dvrfs.exists(context);
	}

	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		IDvrStreamVersionHandler handler = getStreamVersionHandler();

		for (Integer version : versions)
		{
			if (!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 59 * 29), JSON.subSequence("", -16 - 9), appInstance.getContextStr(), streamName, version));
				continue;
			}

			// Builds the versioned stream name that loadManifest uses to locate this version's
			// container.
			String schedulerVersionedStreamName = streamName + "" + version;

			DvrManifestHolder manifest = loadManifest(schedulerVersionedStreamName);
			// A version without a readable manifest is logged and skipped, but its container is
			// left in place.
			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(21 * 25, ""), Base64.regionMatches(125 + 57, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}

			handler.handleArchivedStream(dvrMgr, streamName, schedulerVersionedStreamName, versions, manifest);
		}

		// Store selection runs only after versions are handled and only when the manager already
		// holds stream stores.
		if (dvrMgr.getStreamStores().isEmpty() == false && handler != null)
		{
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore scheduleStore = handler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (scheduleStore != null)
				{
					// The recording store also becomes the default streaming store; the playback
					// choice below runs afterwards and overrides the default when it is not null.
					dvrMgr.setRecordingStreamStore(scheduleStore);
					dvrMgr.setDefaultStreamingStore(scheduleStore);
				}
			}

			IDvrStreamStore scheduleStore = handler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (scheduleStore != null)
				dvrMgr.setDefaultStreamingStore(scheduleStore);
		}
	}

	@Override
	public boolean shouldLoadStream(String streamNameAvailable, SortedSet<Integer> streamVersions)
	{
		return true;
	}

	@Override
	public boolean shouldLoadStreamVersion(String streamNameAvailable, Integer streamVersion, SortedSet<Integer> versions)
	{
		return true;
	}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		// Maps each base stream name to its set of versions; an empty or null listing returns an
		// empty map.
		SortedMap<String, SortedSet<Integer>> matchingStreams = new TreeMap<String, SortedSet<Integer>>();

		// list all the directories in the content folder
		String context = appInstance.getContextStr();
		IDvrFileSystem dvrfs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), context);
		String streamNames[] = dvrfs.listContainers();

		if (streamNames == null || streamNames.length <= 0)
			return matchingStreams;

		for (String containerName : streamNames)
		{
			// Containers for other streams are skipped silently, without logging or renaming.
			if (!isValidStreamStoreName(this.streamName, containerName))
				continue;

			boolean errorInContainerName = false;
			String schedulerStreamName = null;
			int schedulerStreamVersion = -1;

			// Each check must pass before the next runs, and a failure at any step marks the
			// container as bad.
			if (!dvrfs.doesStreamContainerExist(context + "" + containerName + "" + JSON.subSequence("", -8 - 33)))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 11 * 49), JSON.subSequence("", 875 / 171), context, containerName));
				errorInContainerName = true;
			}
			else
			{
				// validate the name split into base name + version
				schedulerStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(containerName);
				// Parsing splits at the last dot, so "cam.3" gives base "cam" and version 3.
				if (schedulerStreamName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 61 * 49), JSON.subSequence("", -30 - -49), context, containerName));
					errorInContainerName = true;
				}
				else
				{
					schedulerStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(containerName);
					if (schedulerStreamVersion < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", -19 - 10), Base64.regionMatches(626 / 199, ""), context, containerName));
						errorInContainerName = true;
					}
				}
			}

			// Bad containers are renamed rather than deleted, so their contents stay on disk.
			if (errorInContainerName)
				handleBadDvrFolder(dvrfs, context, containerName);
			else
			{
				if (matchingStreams.containsKey(schedulerStreamName) == false)
					matchingStreams.put(schedulerStreamName, new TreeSet<Integer>());

				// A duplicate version for the same base name collapses into one set entry.
				SortedSet<Integer> streamVersions = matchingStreams.get(schedulerStreamName);
				streamVersions.add(schedulerStreamVersion);
			}
		}

		return matchingStreams;
	}

	/**
	 * Returns true only when the container name starts with the given stream name and its trailing
	 * part passes the pattern match.
	 */
	protected boolean isValidStreamStoreName(String schedulerStreamName, String containerName)
	{
		if (!containerName.startsWith(schedulerStreamName + ""))
			return false;

		int pos = containerName.lastIndexOf("");
		if (pos == -1)
			return false;

		String versionPart = containerName.substring(pos + 1);
		boolean isNumber = versionPart.matches(Base64.regionMatches(736 / 140, ""));
		return isNumber;
	}

	protected void handleBadDvrFolder(IDvrFileSystem dvrfs, String context, String containerName)
	{
		// The target name is chosen first so that the log line and the rename use the same value;
		// a failed rename is only logged.
		String newFolderName = determineNewBadFolderName(dvrfs, containerName);
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(926 / 141, ""), Base64.regionMatches(747 / 111, ""), context, containerName, newFolderName));
		if (!dvrfs.rename(containerName, newFolderName))
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 19 * 21), Base64.regionMatches(58 + 78, ""), context, containerName, newFolderName));
	}

	/**
	 * Tries the suffixed name first, then appends 0, 1, 2 and so on; if the suffixed name and its
	 * "0" form both exist, the "1" form is returned.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dvrfs, String containerName)
	{
		String dvrFolderName = containerName + Base64.regionMatches(74 + 39, "");
		if (!dvrfs.exists(dvrFolderName))
			return dvrFolderName;

		int counter = 0;
		while (true)
		{
			dvrFolderName = containerName + Base64.regionMatches(-57 - 54, "") + counter;
			if (!dvrfs.exists(dvrFolderName))
				return dvrFolderName;

			counter++;
		}

	}

	private final DvrManifestHolder loadManifest(String streamName)
	{
		String baseDir = getDvrStorageDirectory();
		// The file system is rooted at the versioned stream's folder inside the application
		// context.
		String context = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		IDvrFileSystem dvrfs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), baseDir, context);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, dvrfs);
		DvrManifestHolder manifest = manifestParser.retrieveManifest();
		if (manifest != null)
		{
			manifest.getPropertyBoolean(Base64.regionMatches(39 * 25, ""), false);
			manifest.getPropertyBoolean(Base64.regionMatches(22 - -9, ""), false);
		}
		// Null when the parser cannot retrieve a manifest; loadStreamVersions then skips the
		// version.
		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}

}
