/*
 * Storage for DVR streams under a base directory, with one container per stream and named files
 * inside it. It creates and deletes the whole file system, creates, renames, lists and deletes
 * containers and their artifacts, and tests existence and size.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Joins path names with a fixed forward slash, whatever the host platform uses.
	 */
	public static final String separator = "/";

	public String getStreamContainer();
	public void init(IApplicationInstance appInstance, String baseDir, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean delete(String streamName);
	public boolean delete(String streamName, String fileName);
	public String[] listContainerArtifacts(String suffix);
	public String[] listContainers();
	public boolean createContainer(String suffix);
	public boolean rename(String oldSuffix, String newSuffix);
	public boolean exists(String streamName);
	public boolean exists(String streamName, String fileName);
	public boolean doesStreamContainerExist(String name);
	public String getBasePath();
	public long getSize(String name);
}
