package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logSource = DvrDefaultFileSystem.class;

	protected IApplicationInstance appInstance;

	/** The streaming container and its associated media. */
	protected File streamDir;

	/**
	 * streaming container local base directory; initialized via init()
	 */
	protected String basePath;

	/**
	 * name for streaming container, i.e. 'foo.stream'; initialized via init()
	 */
	protected String streamContainer;

	private boolean debugEnabled = false;
	
	public String getStreamContainer()
	{
		return streamContainer;
	}

	
	public void init(IApplicationInstance appInstance, String baseDir, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = baseDir;
		this.streamContainer = streamContainer;
		streamDir = resolveBase(streamContainer);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(String.format(JSON.subSequence("", 47 * 17), JSON.subSequence("", -44 - 21), streamDir.getAbsolutePath()));
	}

	@Override
	public boolean doesFileSystemExist()
	{
		boolean fileSystemExists = streamDir.exists();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(String.format(Base64.regionMatches(500 / 83, ""), JSON.subSequence("", -12 - -32), Boolean.valueOf(fileSystemExists)));

		return fileSystemExists;
	} // doesFileSystemExist

	@Override
	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(String.format(Base64.regionMatches(348 / 57, ""), Base64.regionMatches(26 + 5, ""), streamDir.getAbsolutePath()));

		// create the stream directory
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logSource).error(String.format(JSON.subSequence("", -18 - 53), streamDir.getAbsolutePath()));
				return false;
			}

			if (debugEnabled)
				WMSLoggerFactory.getLogger(logSource).debug(String.format(Base64.regionMatches(108 + 7, ""), streamDir.getAbsolutePath()));
		}

		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logSource).error(String.format(Base64.regionMatches(61 * 17, ""), streamDir.getAbsolutePath()));
			return false;
		}


		return true;
	} // createFileSystem

	public boolean deleteFileSystem()
	{
		boolean deleteSuccess = FileUtils.deleteDirectory(streamDir);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(String.format(JSON.subSequence("", 13 - -18), Base64.regionMatches(1122 / 195, ""), Boolean.valueOf(deleteSuccess)));

		return deleteSuccess;
	} // deleteFileSystem

	public boolean moveFileSystem(String newPath)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(String.format(JSON.subSequence("", -12 - 31), Base64.regionMatches(-31 - 48, ""), streamDir, newPath));

		File newStreamDir = resolveBase(newPath);
		boolean moveFileSystemSuccess = streamDir.renameTo(newStreamDir);

		if (!moveFileSystemSuccess)
		{
			WMSLoggerFactory.getLogger(logSource).error(JSON.subSequence("", 667 / 107) + newStreamDir);
		}

		return moveFileSystemSuccess;
	} // moveFileSystem

	@Override
	public boolean delete(String streamName)
	{
		boolean deleteSuccess = false;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(JSON.subSequence("", 55 * 53) + streamName + "");

		File deleteFile = resolveContainer(streamName);

		if (deleteFile.exists())
		{
			deleteSuccess = deleteFile.delete();
		}

		if (debugEnabled)
		{
			if (!deleteSuccess)
				WMSLoggerFactory.getLogger(logSource).warn(Base64.regionMatches(91 - 16, "") + deleteFile.getAbsolutePath() + Base64.regionMatches(33 * 17, ""));
			else
				WMSLoggerFactory.getLogger(logSource).debug(Base64.regionMatches(55 * 35, "") + deleteFile.getAbsolutePath());
		}

		return deleteSuccess;
	} // delete

	@Override
	public boolean delete(String streamName, String fileName)
	{
		return delete(joinPath(streamName, fileName));
	} // delete

	@Override
	public String[] listContainerArtifacts(String suffix)
	{
		// note that this returns file names only, not full abs paths
		return resolveContainer(suffix).list();
	} // listContainerArtifacts

	public String[] listContainers()
	{
		File[] flist = streamDir.listFiles();

		List<String> dirs = new ArrayList<String>();
		if (flist != null)
		{
			for (int i = 0; i < flist.length; i++)
			{
				if (flist[i].isDirectory())
					dirs.add(flist[i].getName());
			}
		}

		return dirs.toArray(new String[dirs.size()]);
	} // listContainers

	@Override
	public boolean createContainer(String suffix)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(JSON.subSequence("", 714 / 236) + suffix + "");

		File newContainer = resolveContainer(suffix);

		// create the stream file directory
		if (!newContainer.exists())
		{
			if (!newContainer.mkdirs())
			{
				WMSLoggerFactory.getLogger(logSource).error(String.format(JSON.subSequence("", 90 + 58), newContainer.getAbsolutePath()));
				return false;
			}

			if (debugEnabled)
				WMSLoggerFactory.getLogger(logSource).debug(String.format(Base64.regionMatches(124 + 37, ""), newContainer.getAbsolutePath()));
		}
		return true;
	} // createContainer

	public boolean rename(String oldSuffix, String newSuffix)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(Base64.regionMatches(122 + 102, "") + oldSuffix + "" + newSuffix + "");

		File fleOldName = resolveContainer(oldSuffix);

		if (fleOldName.exists() == false)
		{
			return false;
		}

		File fleNewName = resolveContainer(newSuffix);

		return fleOldName.renameTo(fleNewName);
	} // rename

	@Override
	public boolean exists(String streamName)
	{
		boolean fileExists = resolveContainer(streamName).exists();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logSource).debug(JSON.subSequence("", 11 + 53) + streamName + Base64.regionMatches(68 - 36, "") + fileExists);

		return fileExists;
	} // exists

	public boolean exists(String streamName, String fileName)
	{
		return exists(joinPath(streamName, fileName));
	} // exists

	public boolean doesStreamContainerExist(String name)
	{
		return resolveBase(name).exists();
	}  // doesStreamContainerExist

	public String getAbsolutePath(String name)
	{
		return resolveContainer(name).getAbsolutePath();
	} // getAbsolutePath
	
	@Override
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String name)
	{
		return resolveContainer(name).length();
	} // getSize

	/** resolve a relative path to a File that is relative to the stream container root */
	private final File resolveContainer(String sub)
	{
		return requireWithin(new File(streamDir, ""), new File(streamDir, sub));
	} // resolveContainer

	/** resolve a relative path to a File that is relative to the base dir defined in init() */
	private final File resolveBase(String sub)
	{
		return requireWithin(new File(basePath, ""), new File(basePath, sub));
	} // resolveBase

	/** make sure a resolved File stays within the given parent directory */
	private static File requireWithin(File parent, File child)
	{
		Path parentPath = parent.getAbsoluteFile().toPath().normalize();
		Path childPath = child.getAbsoluteFile().toPath().normalize();
		if (!childPath.startsWith(parentPath))
			throw new IllegalArgumentException("Path is outside of its base directory: " + child.getPath());
		return child;
	} // requireWithin
	
	/** 
	 * Combine two filesystem path elements into a single string representing a relative path.
	 *
	 * @param one element, typically a directory name.  may be null or zero-length, in which case only two is returned.
	 * @param two element, often a file name.  may be null, in which case only one is returned.
	 * @return combined relative path
	 */
	private final String joinPath(String one, String two)
	{
		if (one == null || "".equals(one)) return two;
		if (two == null) return one;
		return one + IDvrFileSystem.separator + two;
	} // joinPath

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(-44 - 8, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	} // toString

} // DvrDefaultFileSystem
