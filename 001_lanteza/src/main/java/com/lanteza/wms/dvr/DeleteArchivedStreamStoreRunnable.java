/*
 * Deletes a DVR stream store's file system on whatever thread runs it, logs whether the deletion
 * succeeded, and then reports the outcome to the stream manager. An exception from
 * deleteFileSystem is logged as an error and counted as a failed deletion. In that case the
 * warning is logged as well, and the manager is still notified with false.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{	
	private static final Class<DeleteArchivedStreamStoreRunnable>  logClass = DeleteArchivedStreamStoreRunnable.class;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore resolvedStore, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = resolvedStore;
	}
	
	public void run()
	{
		boolean fsDeleted = false;
		try
		{
			fsDeleted = fileSystem.deleteFileSystem();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(15+22, ""), JSON.subSequence("", 387/93), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);				
		}
		if(fsDeleted)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 38+54), JSON.subSequence("", 1881), streamManager.getContextStr(), fileSystem.getBasePath()));				
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 59-28), Base64.regionMatches(2035, ""), streamManager.getContextStr(), fileSystem.getBasePath()));				
		}
		
		// This runs on every path, so the manager learns of success and of failure alike, together
		// with the store and file system involved.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, fsDeleted);
	}
}
