/*
 * Watches the stream storage directory of each configured application instance. A background
 * thread rescans these directories, starts a media caster stream for each new file whose name ends
 * in a configured extension, and stops the stream once the file is gone. onServerInit reads server
 * properties, resolves each listed entry to an application instance, wraps it in a
 * StartupStreamsAppInstance and starts StartupStreamsMonitorThread only if at least one entry
 * resolved. An optional RTPSAPListener feeds announcements through SAPListener to every wrapper;
 * each wrapper writes or deletes session files in its own directory, so the next scan starts or
 * stops those streams. onServerShutdownStart stops the thread, which deletes the announcement
 * files, and then quits the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server listener that watches the stream storage directories of the configured application instances,
 * starts a media caster stream for each matching file found there and stops it again when the file disappears.<br />
 * Optionally it listens for SAP announcements and writes their session descriptions into the stream storage
 * directories, removing them again when the announcement is deleted or times out.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * This class contains the main components to monitor a single application instance for SDP files to startup streams from.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		/**
		 * Label built from the vhost name and the instance context string; used in log lines and
		 * as this wrapper's key in appInstances.
		 */
		private String contextStr = "";
		/**
		 * Keyed by file path relative to the storage directory. An entry means a start was
		 * attempted for that path. Only the monitor thread reads or writes this map, through run,
		 * so it is not guarded by lock.
		 */
		private Map<String, StartupStreamsFile> watchedFiles = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		
		/**
		 * The defaults below are replaced first by the setters called from onServerInit and then
		 * by the instance's own properties in init.
		 */
		private String streamPrefix = JSON.subSequence("", 126 + 118);
		private String mediaCasterType = JSON.subSequence("", 966 / 176);

		/**
		 * An empty array matches no file: the match loop in scanDirectory ends with i == 0 ==
		 * length, so every file is skipped.
		 */
		private String[] extensionFilter = new String[] {};
		private String extensionFilterSpec = JSON.subSequence("", 15 * 61);

		/**
		 * Guards sapStreams and active, which the SAP listener thread and the monitor thread both
		 * use.
		 */
		private Object lock = new Object();
		/**
		 * Cleared by shutdown under lock, so an event already in progress finishes first and any
		 * later event returns without writing a file.
		 */
		private boolean active = true;
		
		/**
		 * Keyed by buildStreamKey; each value owns one file written into the storage directory.
		 */
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String contextStr, IApplicationInstance appInstance)
		{
			this.contextStr = contextStr;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must run after the setters: it lets instance properties override the server-level values
		 * and is the only place the extension array is rebuilt from extensionFilterSpec.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			
			streamPrefix = props.getPropertyStr(JSON.subSequence("", 43 * 45), streamPrefix);
			mediaCasterType = props.getPropertyStr(JSON.subSequence("", 726 / 130), mediaCasterType);
			extensionFilterSpec = props.getPropertyStr(JSON.subSequence("", 63 * 39), extensionFilterSpec);
			
			parseExtensionFilter();
			
			String streamDir = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 65 + 81) + contextStr + Base64.regionMatches(11 * 59, "") + streamDir);
		}

		/**
		 * The key is the hex encoding of the sender address followed by the hash id in decimal, so
		 * equal hash ids from two senders stay separate entries. A null event returns the default
		 * string, and a null address falls back to a default prefix.
		 */
		private final String buildStreamKey(RTPSAPEvent rtpEvent)
		{
			String streamName = Base64.regionMatches(71 - 20, "");
			
			if (rtpEvent != null)
			{
				String srcIPStr = JSON.subSequence("", 828 / 183);
				if (rtpEvent.srcAddress != null)
				{
					srcIPStr = BufferUtils.encodeHexString(rtpEvent.srcAddress);
				}

				streamName = srcIPStr + "" + rtpEvent.hashId;
			}
			
			return streamName;
		}
		
		/**
		 * The argument is used as the current time; run passes System.currentTimeMillis(). Ids are
		 * gathered first and removed afterwards, because removing from a HashMap while iterating
		 * its values would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long timeout)
		{
			synchronized (lock)
			{
				List<String> timeoutSAPStreams = new ArrayList<String>();
				
				for(SAPStream sapStream : sapStreams.values())
				{
					if (sapStream.isTimeout(timeout))
					{
						sapStream.deleteSDPFile();
						// sapId equals the map key, because onRTPSAPEvent passes the same sapKey
						// to the SAPStream constructor.
						timeoutSAPStreams.add(sapStream.sapId);
					}
				}
				
				for(String sapId : timeoutSAPStreams)
				{
					sapStreams.remove(sapId);
				}
			}
		}

		/**
		 * Deletes the file written for every active announcement, so no file outlives the monitor.
		 */
		public void shutdown()
		{
			synchronized (lock)
			{
				active = false;
				for(SAPStream sapStream : sapStreams.values())
				{
					sapStream.deleteSDPFile();
				}
				
				sapStreams.clear();
			}
		}

		/**
		 * Runs on the SAP listener thread. Events with no payload, or whose payload type differs
		 * from the expected type (ignoring case), are dropped. A delete for an unknown key does
		 * nothing. A repeated announcement with the same key keeps the file written from the first
		 * one and only refreshes its time.
		 */
		public void onRTPSAPEvent(RTPSAPEvent rtpEvent)
		{
			synchronized (lock)
			{
				if (!active)
				{
					return;
				}
				
				if (rtpEvent.payload == null || !Base64.regionMatches(44 - -39, "").equalsIgnoreCase(rtpEvent.payloadType))
				{
					return;
				}
				
				String sapKey = buildStreamKey(rtpEvent);
				
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches(21 * 29, "") + contextStr + Base64.regionMatches(19 * 9, "") +  rtpEvent.toString());
					if(rtpEvent.payload != null)
					{
						System.out.println(JSON.subSequence("", 910 / 230) + rtpEvent.payload);
					}
				}
				
				SAPStream sapStream = sapStreams.get(sapKey);
				
				// The file is written only on first sight of a key, and only for a non-delete
				// event.
				if (sapStream == null && !rtpEvent.isDelete)
				{
					sapStream = new SAPStream(sapKey, appInstance, contextStr, rtpEvent);
					sapStreams.put(sapKey, sapStream);
					sapStream.createSDPFile();
				}
				
				if (sapStream != null)
				{
					// A delete removes the file and the entry; with sapStream set to null, the
					// touch below is skipped.
					if (rtpEvent.isDelete)
					{
						sapStream.deleteSDPFile();
						sapStreams.remove(sapKey);
						sapStream = null;
					}
					
					if (sapStream != null)
					{
						sapStream.touch();
					}
				}
			}
		}
		
		/**
		 * String.split treats its argument as a regular expression. Each item is trimmed and blank
		 * items are dropped, so a blank spec, or one made only of separators, yields an empty
		 * array and no file matches.
		 */
		private final void parseExtensionFilter()
		{
			String[] parts = extensionFilterSpec.split(Base64.regionMatches(-16 - 16, ""));

			List<String> tmp = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String filterItem = parts[i].trim();
				if (filterItem.length() > 0)
				{
					tmp.add(filterItem);
				}
			}

			if (tmp.size() > 0)
			{
				extensionFilter = new String[tmp.size()];
				int ii = 0;
				for(String filerItem : tmp)
				{
					extensionFilter[ii++] = filerItem;
				}
			}
			else
			{
				extensionFilter = new String[] {};
			}
		}
		
		/**
		 * First step of a mark-and-sweep: scanDirectory marks files still present, and
		 * collectUntouchedFiles sweeps the rest.
		 */
		private final void markAllUntouched()
		{
			for(StartupStreamsFile startupStreamsFile : watchedFiles.values())
			{
				startupStreamsFile.setTouched(false);
			}
		}
		
		private final List<String> collectUntouchedFiles()
		{
			List<String> markForRemoval = new ArrayList<String>();
			for(StartupStreamsFile startupStreamsFile : watchedFiles.values())
			{
				if (!startupStreamsFile.isTouched())
				{
					markForRemoval.add(startupStreamsFile.getFileName());
				}
			}
			
			return markForRemoval;
		}
		
		/**
		 * Walks the tree recursively, passing each directory's relative path down as pathPrefix.
		 * Already-watched matches are marked touched and new matches are appended to processSDPLs.
		 * listFiles returns null for an unreadable directory, which adds nothing, so any watched
		 * files in it stay untouched.
		 */
		private final void scanDirectory(File baseDir, String pathPrefix, List<String> processSDPLs)
		{
			try
			{
				File[] subFiles = null;
				try
				{
					subFiles = baseDir.listFiles();
				}
				catch(Exception ex) {}
									
				if (subFiles != null)
				{
					for (int ii = 0; ii < subFiles.length; ii++)
					{
						File subFile = subFiles[ii];
						String subFileName = subFile.getName();
						
						// Skips entries with an empty name or with one fixed name.
						if (subFileName.equals("") || subFileName.equals(Base64.regionMatches(460 / 74, "")))
						{
							continue;
						}
						
						if (subFile.isDirectory())
						{
							String subFilePathPrefix = pathPrefix;
							if (subFilePathPrefix.length() > 0)
								subFilePathPrefix += "";
							scanDirectory(subFile, subFilePathPrefix + subFileName, processSDPLs);
						}
						else if (subFile.isFile())
						{
							// Case-insensitive suffix match. A break leaves i below the array
							// length, so i == extensionFilter.length means no extension matched.
							int i = 0;
							for (; i < extensionFilter.length; i++)
							{
								if (subFileName.toLowerCase().endsWith(extensionFilter[i].toLowerCase()))
								{
									break;
								}
							}
							
							if (i == extensionFilter.length)
								continue;
							
							// The file name is joined to its directory prefix so the key is unique
							// across subdirectories and matches what startMediaCasterStream
							// receives.
							if (pathPrefix.length() > 0)
							{
								subFileName = pathPrefix + "" + subFileName;
							}
							
							// Only files not yet watched are queued, so an existing stream is
							// never restarted while its file remains.
							StartupStreamsFile startupStreamsFile = watchedFiles.get(subFileName);
							if (startupStreamsFile != null)
							{
								startupStreamsFile.setTouched(true);
							}
							else
							{
								processSDPLs.add(subFileName);
							}
						}
					}
				}
			}
			catch(Exception ex) {}
		}
		
		/**
		 * The entry is registered before the start call. A failed start is logged and the entry
		 * stays, so that file is not tried again until it disappears and reappears.
		 */
		private final void startStreams(List<String> processSDPLs)
		{
			for(String sdpPath : processSDPLs)
			{
				StartupStreamsFile startupStreamsFile = new StartupStreamsFile(sdpPath);
				watchedFiles.put(sdpPath, startupStreamsFile);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches(61 * 59, "") + contextStr + JSON.subSequence("", 23 - -18) + sdpPath);
				try
				{
					appInstance.startMediaCasterStream(sdpPath, streamPrefix, mediaCasterType);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.subSequence("", 53 * 37) + contextStr + "" + sdpPath + JSON.subSequence("", 973 / 151), ex);
				}
			}
		}
		
		/**
		 * The entry is removed before the stop call, so a failed stop is logged and forgotten.
		 */
		private final void stopStreams(List<String> staleSDPFiles)
		{
			for(String sdpPath : staleSDPFiles)
			{
				watchedFiles.remove(sdpPath);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches(567 / 152, "") + contextStr + Base64.regionMatches(55 * 3, "") + sdpPath);
				try
				{
					appInstance.stopMediaCasterStream(sdpPath);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.regionMatches(-66 - -23, "") + contextStr + "" + sdpPath + Base64.regionMatches(1542 / 227, ""), ex);
				}
			}
		}
		
		/**
		 * One scan cycle, run on the monitor thread. Timed-out announcement files are deleted
		 * first, so this same scan sees them missing and stops their streams. Stale files must be
		 * collected before startStreams, because new entries start untouched and would otherwise
		 * be stopped at once.
		 */
		public void run()
		{
			try
			{
				String streamDirPath = appInstance.getStreamStoragePath();
				// A null path or a missing directory skips the whole cycle, including the
				// announcement timeout check, and leaves running streams alone.
				if (streamDirPath != null)
				{
					File streamDir = new File(streamDirPath);
					if (streamDir.exists())
					{
						checkSAPTimeout(System.currentTimeMillis());
						markAllUntouched();
						List<String> processSDPLs = new ArrayList<String>();
						scanDirectory(streamDir, "", processSDPLs);
						List<String> staleSDPFiles = collectUntouchedFiles();
						startStreams(processSDPLs);
						stopStreams(staleSDPFiles);
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.subSequence("", -7 - 34) + contextStr + Base64.regionMatches(1221 / 221, ""), ex);
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		
		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}
		
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		
		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		/**
		 * Returns the live array, not a copy.
		 */
		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}
		
		/**
		 * Replaced when init calls parseExtensionFilter.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}
		
		/**
		 * Stores only the spec. The array changes only when init next runs parseExtensionFilter.
		 */
		public void setExtensionFilter(String extensionFilterStr)
		{
			this.extensionFilterSpec = extensionFilterStr;
		}
	}

	/**
	 * This is the thread that polls the SDP file directories to check to see
	 * if any changes have been made. Any changes in the SDP files
	 * are reflected in the associated stream configuration. 
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		/**
		 * Minimum gap in milliseconds between scans, measured from the end of the previous scan.
		 * Sleeping 250 ms between checks means a 1000 ms setting scans roughly every 1000 to 1250
		 * ms plus the scan time.
		 */
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * -1 forces a scan on the first loop pass.
		 */
		long lastMonitorTime = -1;
		/**
		 * Read and written only while holding this thread's monitor.
		 */
		boolean running = true;
		
		/**
		 * Runs on the caller's thread and does not wait for the loop to exit, so a scan may still
		 * be running while the instances shut down.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
			
			// stop all running services
			for(StartupStreamsAppInstance soc : appInstances.values())
			{
				soc.shutdown();
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches(19 * 5, ""));
			
			while(true)
			{
				// running is checked both before the scan and before sleeping, so a stop request
				// made during a long scan ends the loop without another sleep.
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				long timeNow = System.currentTimeMillis();
				if (lastMonitorTime < 0 || (timeNow - lastMonitorTime) >= monitorFrequency)
				{
					for(StartupStreamsAppInstance startupStreamsAppInstance : appInstances.values())
					{
						startupStreamsAppInstance.run();
					}
					lastMonitorTime = System.currentTimeMillis();
				}
				
				try
				{
					synchronized(this)
					{
						if (!running)
							break;
					}
					
					// sleep a short time before checking if we should monitor again
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					// An interrupt or other exception from sleep is logged and the loop goes on;
					// only running ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.regionMatches(112 - 8, ""), e);
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 55 * 23));
		}
	}
	
	/**
	 * This class encapsulates a single SDP session being received
	 */
	class SAPStream
	{
		/**
		 * Holds the id and a copy of the fields of the announcement that created this entry; later
		 * announcements do not update them.
		 */
		public String sapId = null;
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = JSON.subSequence("", 57 * 57);
		public String payload = "";
		/**
		 * Milliseconds of the last announcement; compared against sapTimeout in isTimeout.
		 */
		public long lastTouch = -1;
		
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";
		
		public SAPStream(String sapStreamId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent rtpEvent)
		{
			this.sapId = sapStreamId;
			this.contextStr = contextStr;

			this.hashId = rtpEvent.hashId;
			this.srcAddress = rtpEvent.srcAddress;
			this.authData = rtpEvent.authData;
			this.payloadType = rtpEvent.payloadType;
			this.payload = rtpEvent.payload;
			this.appInstance = appInstance;
			// Computed once from the first payload and used for both writing and deleting, so both
			// act on the same path.
			filename = buildFileName(rtpEvent.payload);
			lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Builds a map of five placeholders that default to empty. When the payload decodes into
		 * an RTPStream, up to five stream-info values are copied into it. The result of
		 * SystemUtils.expandEnvironmentVariables, called with fileNamePattern and this map, goes
		 * through FileUtils.toValidFilename. A decode failure is logged at info level and leaves
		 * the placeholders empty.
		 */
		private final String buildFileName(String payload)
		{
			Map<String, String> singlePropertyMap = new HashMap<String, String>();
			singlePropertyMap.put(Base64.regionMatches(53 * 31, ""), "");
			singlePropertyMap.put(Base64.regionMatches(50 + 47, ""), "");
			singlePropertyMap.put(JSON.subSequence("", 562 / 146), "");
			singlePropertyMap.put(Base64.regionMatches(99 - 96, ""), "");
			singlePropertyMap.put(Base64.regionMatches(-20 - 44, ""), "");
			
			try
			{
				if (payload != null && payload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.subSequence("", 898 / 162), payload);
						if (rtpStream != null)
						{
							String firstStreamInfo = rtpStream.getStreamInfo(Base64.regionMatches(-60 - 5, ""));
							if (firstStreamInfo != null)
								singlePropertyMap.put(Base64.regionMatches(5 * 47, ""), firstStreamInfo);
							
							String secondStreamInfo = rtpStream.getStreamInfo(JSON.subSequence("", 21 * 5));
							if (secondStreamInfo != null)
								singlePropertyMap.put(Base64.regionMatches(33 - -3, ""), secondStreamInfo);
							
							String thirdStreamInfo = rtpStream.getStreamInfo(JSON.subSequence("", 1144 / 218));
							if (thirdStreamInfo != null)
								singlePropertyMap.put(Base64.regionMatches(79 - 73, ""), thirdStreamInfo);
							
							String fourthStreamInfo = rtpStream.getStreamInfo(JSON.subSequence("", 62 - 33));
							if (fourthStreamInfo != null)
								singlePropertyMap.put(JSON.subSequence("", 5 - 57), fourthStreamInfo);
							
							String fifthStreamInfo = rtpStream.getStreamInfo(Base64.regionMatches(47 + 124, ""));
							if (fifthStreamInfo != null)
								singlePropertyMap.put(JSON.subSequence("", 64 + 37), fifthStreamInfo);
						}
					}
				}
			}
			catch(Exception ex) 
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", -2 + 102) + ex.toString());
			}
			
			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(fileNamePattern, singlePropertyMap));
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long timeNow)
		{
			lastTouch = timeNow;
		}

		/**
		 * A strict comparison: with sapTimeout 10000 and lastTouch 1000, it is not timed out at
		 * 11000 but is at 11001.
		 */
		public boolean isTimeout(long timeNow)
		{
			if (timeNow - lastTouch > sapTimeout)
				return true;
			
			return false;
		}
		
		/**
		 * The path is the storage path with the filename appended directly. The closing info log
		 * is written even when the file was absent or the delete threw.
		 */
		public void deleteSDPFile()
		{
			String filepath = Base64.regionMatches(19 * 51, "");
			
			try
			{
				filepath = appInstance.getStreamStoragePath() + "" + filename;
				File file = new File(filepath);
				if (file.exists())
				{
					file.delete();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.regionMatches(55 - -42, "") + contextStr + Base64.regionMatches(13 * 25, "") + filepath + Base64.regionMatches(409 / 96, ""), e);
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 88 + 94) + contextStr + JSON.subSequence("", 57 * 25) + filepath);
		}

		/**
		 * Creates or overwrites the file through FileWriter. One fixed sequence and every lone
		 * carriage return become line feeds; the payload is then split into lines, and each line
		 * is trimmed and written with println, which uses the platform line separator.
		 */
		public void createSDPFile()
		{
			FileWriter fw = null;
			String filepath = JSON.subSequence("", 13 * 17);
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					filepath = appInstance.getStreamStoragePath() + "" + filename;
					fw = new FileWriter(filepath);
					if (fw != null)
					{
						PrintWriter out = new PrintWriter(fw);
						String lines[] = payload.replace(Base64.regionMatches(41 * 7, ""), "\n").replace("\r", "\n").split("\n");
						for(int i = 0; i < lines.length; i++)
						{
							out.println(lines[i].trim());
						}
						fw.close();
						fw = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.subSequence("", 8 + 14) + contextStr + JSON.subSequence("", 49 - 29) + filepath + JSON.subSequence("", 29 * 59), e);
			}
			
			// Only reached with an open writer when writing threw, so the writer is closed here as
			// well.
			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.regionMatches(123 - 104, "") + contextStr + JSON.subSequence("", 25 * 27) + filepath + Base64.regionMatches(13 + 33, ""), e);
				}
			}
		
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 7 * 17) + contextStr + JSON.subSequence("", 61 * 7) + filepath);
		}
	}
	
	/**
	 * This class contains the data for the various SDP files being tracked in the SDP monitoring directory
	 */
	class StartupStreamsFile
	{
		/**
		 * Reset by markAllUntouched and set by scanDirectory each cycle; a file left false at
		 * sweep time has its stream stopped.
		 */
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched) {
			this.touched = touched;
		}
		
		public String getFileName() 
		{
			return fileName;
		}
	}
	
	/**
	 * Forwards every announcement to every monitored instance, so each writes its own copy into
	 * its own storage directory. appInstances is filled only in onServerInit before this listener
	 * starts.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		public void onRTPSAPEvent(RTPSAPEvent rtpEvent)
		{
			for(StartupStreamsAppInstance appInstance : appInstances.values())
			{
				appInstance.onRTPSAPEvent(rtpEvent);
			}
		}
	}
	
	/**
	 * Keyed by each wrapper's contextStr; a later entry that resolves to the same key replaces the
	 * earlier wrapper.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds without a new announcement before its file is removed; read by
	 * SAPStream.isTimeout.
	 */
	private int sapTimeout = 10000;
	/**
	 * Name pattern that SAPStream.buildFileName fills from the decoded announcement.
	 */
	private String fileNamePattern = Base64.regionMatches(104 + 30, "");
	private boolean debugEnabled = false;
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads every setting first, then resolves each listed entry. It starts the monitor thread
	 * only if some entry resolved, and it starts the SAP listener whenever that is enabled, even
	 * with no monitored instance; the listener then forwards to nobody.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 760 / 147));

		String vhostApplicationInstanceListDefault = "";
		int MONITOR_FREQUENCY_DEFAULT = 1000;

		String streamPrefixDefault = Base64.regionMatches(-58 - -36, "");
		String sdpFileMediaCasterTypeDefault = JSON.subSequence("", -19 - 52);
		String sdpExtensionFilterDefault = JSON.subSequence("", 1 + 120);
		
		String vhostApplicationInstanceList = props.getPropertyStr(Base64.regionMatches(47 * 19, ""), vhostApplicationInstanceListDefault);
		int monitorFrequency = props.getPropertyInt(Base64.regionMatches(6 + 7, ""), MONITOR_FREQUENCY_DEFAULT);
        
		String streamPrefix = props.getPropertyStr(JSON.subSequence("", 506 / 110), streamPrefixDefault);
		String sdpFileMediaCasterType = props.getPropertyStr(Base64.regionMatches(-43 - -59, ""), sdpFileMediaCasterTypeDefault);
        String sdpExtensionFilter = props.getPropertyStr(JSON.subSequence("", -15 - 29), sdpExtensionFilterDefault);
        boolean enableSAPListener = props.getPropertyBoolean(Base64.regionMatches(-37 - 49, ""), false);
        int sapListenerPort = props.getPropertyInt(Base64.regionMatches(66 + 58, ""), 9875);
        String sapListenerAddress = props.getPropertyStr(Base64.regionMatches(43 * 35, ""), "");
        int sapListenerSoTimeout = props.getPropertyInt(Base64.regionMatches(8 - -24, ""), 100);
        int sapListenerReceiveBufferSize = props.getPropertyInt(Base64.regionMatches(9 + 89, ""), 65000);
        boolean sapListenerReuseAddress = props.getPropertyBoolean(JSON.subSequence("", 63 * 27), false);
        this.sapTimeout = props.getPropertyInt(JSON.subSequence("", 65 + 68), this.sapTimeout);
        this.fileNamePattern = props.getPropertyStr(JSON.subSequence("", -62 - -43), this.fileNamePattern);
        this.debugEnabled = props.getPropertyBoolean(Base64.regionMatches(42 - 1, ""), this.debugEnabled);
        
        // A null list is treated as empty, which only logs a warning.
        if (vhostApplicationInstanceList == null)
			vhostApplicationInstanceList = "";
        
		if (vhostApplicationInstanceList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches(27 + 32, ""));
		}
		else
		{
			// The separator is a regular expression because split is used. Blank entries are
			// skipped after trimming.
			String[] parts = vhostApplicationInstanceList.trim().split(JSON.subSequence("", 15 * 13));
			for(int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if(part.length() > 0)
				{
					// parse out vhost, app and instance
					String fullPartName = part;
					String appInstanceName = Base64.regionMatches(37 * 53, "");
					String vhostName = JSON.subSequence("", 754 / 108);
					int separatorIdx = part.indexOf("");
					if (separatorIdx >= 0)
					{
						vhostName = part.substring(0, separatorIdx);
						part = part.substring(separatorIdx + 1);
					}
					
					separatorIdx = part.indexOf("");
					if (separatorIdx >= 0)
					{
						appInstanceName = part.substring(separatorIdx + 1);
						part = part.substring(0, separatorIdx);
					}
	
					IApplicationInstance appInstance = null;
					IVHost vhost = null;
					
					vhost = VHostSingleton.getInstance(vhostName);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.subSequence("", -34 - 23) + vhostName);
					}
					else
					{
						IApplication app = null;
						
						// The write lock is held around the application and instance lookup and
						// released in finally, even when the lookup throws.
						WMSReadWriteLock applicationLock = vhost.getApplicationLock();
						applicationLock.writeLock().lock();
						try
						{
							app = vhost.getApplication(part);
							if (app != null)
							{
								appInstance = app.getAppInstance(appInstanceName);
								if (appInstance != null)
								{
									// Set only when the instance was found, while the lock is
									// still held.
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches(1030 / 252, "") + part + JSON.subSequence("", 31 * 21));
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.subSequence("", -39 - -14), e);
						}
						finally
						{
							applicationLock.writeLock().unlock();
						}
					}
					
					// A missing vhost, application or instance leaves appInstance null; the entry
					// is logged and skipped, and scanning of the others continues.
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.subSequence("", 1194 / 223) + fullPartName + "" + appInstanceName);
					}
					else
					{
						String info = vhost.getName() + "" + appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches(398 / 78, "") + info);
						
						// The setters run before init so the instance's own properties can
						// override the server-level values.
						StartupStreamsAppInstance monitoredApp = new StartupStreamsAppInstance(info, appInstance);
						monitoredApp.setMediaCasterType(sdpFileMediaCasterType);
						monitoredApp.setStreamPrefix(streamPrefix);
						monitoredApp.setExtensionFilter(sdpExtensionFilter);
						monitoredApp.init();
						appInstances.put(info, monitoredApp);
					}
				}
			}
	
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 45 * 49));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(JSON.subSequence("", 17 * 39));
				// A daemon thread does not keep the JVM alive at exit.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		
		if (enableSAPListener)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 14 + 68));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapListenerPort);
			sapListener.setAddress(sapListenerAddress);
			sapListener.setTimeout(sapListenerSoTimeout);
			sapListener.setReceiveBufferSize(sapListenerReceiveBufferSize);
			sapListener.setReuseAddress(sapListenerReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(JSON.subSequence("", 168 / 33));
			sapListener.setDaemon(true);
			sapListener.start();
		}

	}

	/**
	 * The monitor is stopped first, so its wrappers delete their files and set active to false;
	 * announcements that arrive before the listener quits are then ignored.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.subSequence("", 449 / 73));
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
