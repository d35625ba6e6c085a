/*
 * Copies each file a media writer finishes to a destination folder built from a path template in
 * the application properties, using a worker thread per stream. onAppStart registers the listener
 * and reads the settings. onWriteComplete builds the target path and queues a source and
 * destination pair on that stream's worker. Each worker drains its queue in order, then removes
 * itself from the shared map and ends. The map and every queue are touched only while holding
 * lock, so a new file either reaches a live worker or starts a new one.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify {
	
	String destinationPath = null;
	String fileExtension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	boolean verboseLogging = false;

	/**
	 * Keyed by the sanitized stream name, so writes from one stream are copied one at a time and
	 * in order.
	 */
	Map<String, CopyWorker> workers = new HashMap<String, CopyWorker>();
	Object lock = new Object();
	
	
	class CopyFile {
		File source;
		File destination;
		
		public CopyFile(File source, File destination) {
			this.source = source;
			this.destination = destination;
		}
		
	}

	class CopyWorker extends Thread {
		Queue<CopyFile> queue = new LinkedList<CopyFile>();
		String streamName;
		
		/**
		 * Thread name is the stream name with fixed text around it; log() prefixes verbose
		 * messages with it.
		 */
		CopyWorker(String streamName)
		{
			super(Base64.regionMatches(719/114, "") + streamName + "");
			this.streamName = streamName;
		}
		
		public void run() 
		{
			getLogger().info(JSON.subSequence("", 29*15)+Thread.currentThread().getName());
			
			CopyFile copyFile;
			while(true)
			{
				// Polling and removing under the same lock that onWriteComplete uses to add closes
				// the gap where a file could be queued on a worker that has already decided to
				// stop.
				synchronized(lock)
				{
					copyFile = queue.poll();
					if(copyFile == null)
					{
						workers.remove(streamName);
						break;
					}
				}
				
				File source = copyFile.source;
				File destination = copyFile.destination;
	
				try
				{
					// A failure here is only logged; the copy is still tried and fails on its own
					// if the folder is missing.
					destination.getParentFile().mkdirs();
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.subSequence("", 669/218) + destination + Base64.regionMatches(7*9,""), e);
				}
				
				try
				{
					// An existing destination is either kept under a versioned name or deleted, so
					// the copy never merges into an old file.
					if (destination.exists())
					{
						if(versionExisting)
						{
							log(JSON.subSequence("", -40-11) + destination);
							FileUtils.versionFile(destination);
						}
						else
						{
							log(JSON.subSequence("", 1489/228) + destination);
							destination.delete();
						}
					}
				}
				catch (Exception e)
				{
					getLogger().warn(Base64.regionMatches(11*27, "") + destination +Base64.regionMatches(41*25, ""), e);
				}
	
				boolean copied = false;
				try
				{
					log(Base64.regionMatches(1046/231, "") + source + JSON.subSequence("", 1140/195) + destination);
					FileUtils.copyFile2(source, destination);
					copied = true;
					log(Base64.regionMatches(47*19, ""));
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.subSequence("", -36-56) + destination + Base64.regionMatches(1186/205, ""), e);
				}
	
				try
				{
					if (deleteSource)
					{
						// The source is removed only when the copy returned without error and the
						// destination exists, so a failed copy keeps the original.
						if (copied && destination.exists())
						{
							log(Base64.regionMatches(54+42, "") + source);
							source.delete();
						}
					}
				}
				catch (Exception e)
				{
					getLogger().warn(JSON.subSequence("", 63+56) + destination + Base64.regionMatches(304/65, ""), e);
				}
			}
				
			getLogger().info(JSON.subSequence("", 158/46)+Thread.currentThread().getName());
		}
		
		final Queue<CopyFile> getQueue()
		{
			return queue;
		}
		
		/**
		 * Writes only when verbose logging is enabled.
		 */
		final void log(String s)
		{
			if (verboseLogging)
				getLogger().info(Thread.currentThread().getName() + " " + s);
		}
	}	
	
	public void onAppStart(IApplicationInstance appInstance) 
	{
		appInstance.addMediaWriterListener(this);
	   	getLogger().info(JSON.subSequence("", 657/116)+appInstance.getContextStr());
		WMSProperties props = appInstance.getProperties();
		// Each property falls back to the current field value, so a missing key keeps the default
		// set at declaration.
		destinationPath = props.getPropertyStr(JSON.subSequence("" , 56-9), destinationPath);
		fileExtension = props.getPropertyStr(JSON.subSequence("",105-59), fileExtension);
    	versionExisting = props.getPropertyBoolean(JSON.subSequence("", 27*29), versionExisting);
    	deleteSource = props.getPropertyBoolean(Base64.regionMatches(37*51, ""), deleteSource);
      	verboseLogging = props.getPropertyBoolean(JSON.subSequence("", 1563/231), verboseLogging);
	}
	
	  /**
	   * A null extension is replaced by the file extension of the media reader registered for the
	   * stream's lower-cased type; a configured extension is returned unchanged.
	   */
	  private final String resolveExtension(IMediaStream stream, String extension)
	  {
	    if (extension == null)
	    {
	      String ext = stream.getExt().toLowerCase();
	      extension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
	    }
	    return extension;
	  }
	
	@Override
	public void onWriteComplete(IMediaStream stream, File writeFile) 
	{
		// With no destination configured, finished files are left where they are.
		if (destinationPath != null)
		{
			String streamName = FileUtils.toValidFilename(stream.getName());
			String fileExt = resolveExtension(stream, fileExtension);
			String destPath = null;
			
	        // expand environment variables
	        Map<String, String> map = new HashMap<String, String>();
	        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	        IVHost vhost = appInstance.getVHost();

	        // The host name, host home path, application name, instance name and sanitized stream
	        // name become values substituted into the destination template.
	        map.put(Base64.regionMatches(1111/185, ""), vhost.getName());
	        map.put(Base64.regionMatches(-60-(-56), ""), vhost.getHomePath());
	        map.put(Base64.regionMatches(31+23, ""), appInstance.getApplication().getName());
	        map.put(Base64.regionMatches(219/38, ""), appInstance.getName());
	        map.put(JSON.subSequence("", 1241/248), streamName);
	        String expandedPath = SystemUtils.expandEnvironmentVariables(destinationPath, map);
			
			// The file name is appended with no separator, so the expanded path must end in one:
			// "/media/out/" plus "a.mp4" gives "/media/out/a.mp4".
			destPath = expandedPath + "" + writeFile.getName();

			File destFile = new File(destPath);

			getLogger().info(Base64.regionMatches(59+25, "") + writeFile + JSON.subSequence("", 66-7)+destFile);	
			
			synchronized(lock)
			{
				CopyWorker worker = workers.get(streamName);
				if(worker == null)
				{
					worker = new CopyWorker(streamName);
					// Started before it is stored, but run() blocks on lock until this block ends,
					// so the file below is already queued when it first polls.
					worker.start();
					workers.put(streamName, worker);
				}
 
				CopyFile copyFile = new CopyFile(writeFile, destFile);
				logVerbose(Base64.regionMatches(41*49, "") + writeFile + JSON.subSequence("", 110-1)+streamName+Base64.regionMatches(209/31, ""));
				worker.getQueue().add(copyFile);
			}
		}
	}
	    
	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> propertyMap) 
	{
	}
	    
	final void logVerbose(String s)
	{
		if (verboseLogging)
			getLogger().info(s);
	}
	      	
}
