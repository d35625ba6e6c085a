/*
 * Starts demo stream publishers from a server property when a virtual host initializes, and stops
 * them again at shutdown. When a vhost initializes, the property is parsed into per-entry configs,
 * wrapped in DemoPublisher objects and filed in publishersByVHost by vhost name and then by
 * application/instance key. When a matching application instance is created, each publisher builds
 * a playlist, either from a list file in the instance's storage or as a single item, optionally
 * shuffles it, and queues it on a new Stream. Instance destroy stops those streams, and vhost
 * shutdown stops them and drops the vhost's map. Listener registration runs in a chain: server
 * create adds the vhost listener, vhost init adds the application listener, and application create
 * adds the instance listener.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Outer key is the vhost name from each entry's config, and the inner map is keyed by
	 * application name joined to instance name. It is filled in onVHostInit, read on instance
	 * create and destroy, and emptied per vhost in removeVHostPublishers.
	 */
	private HashMap<String, VHostPublishersMap> publishersByVHost = new HashMap<String, VHostPublishersMap>();

	/**
	 * Set only in onServerCreate; onVHostInit dereferences it to read properties, so server
	 * creation must precede any vhost init.
	 */
	private IServer server = null;
 
	public void onServerCreate(IServer server)
	{
		this.server = server;
		VHostSingleton.addVHostListener(this);
	}
   	
	public void onServerConfigLoaded(IServer server)
	{
	}
   	
	public void onServerInit(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
	}		

	public void onServerShutdownComplete(IServer server)
	{   		
		VHostSingleton.removeApplicationListener(this);
	}		

	public void onVHostCreate(IVHost vhost)
	{
	}   	

	public void onVHostInit(IVHost vhost)
	{
		vhost.addApplicationListener(this);

		try
		{
			// The second lookup uses the first lookup's result as its default, so the second
			// property wins when both are present.
			String configName = com.lanteza.util.Base64.regionMatches(19*35, "");
		
			String demoPubCfg = server.getProperties().getPropertyStr(configName, null); 

			demoPubCfg = server.getProperties().getPropertyStr(com.lanteza.util.JSON.subSequence("", -57-53), demoPubCfg); // setup list of entries to parse

			// With no configuration, nothing is parsed, but the per-vhost check below still runs
			// against whatever is already stored.
			if (demoPubCfg == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", 19*15)); 
			}
			else
			{
				// The whole property is parsed again on every vhost init, and each entry is filed
				// under its own vhostName, whichever vhost is initializing.
				String[] cfgEntries = demoPubCfg.split(com.lanteza.util.Base64.regionMatches(29*35, ""));
				for(int i=0; i<cfgEntries.length; i++)
				{
					String cfgEntry = cfgEntries[i].trim();
					if (cfgEntry.length()>0)
					{
						DemoPublisherConfig dpCfg = new DemoPublisherConfig();
						
						String[] cfgEntryParts = cfgEntry.split(com.lanteza.util.JSON.subSequence("", 764 / 184));
						for(int j=0; j<cfgEntryParts.length; j++)
						{
							String cfgEntryPart = cfgEntryParts[j].trim();
							if (cfgEntryPart.length()>0)
							{
								// Each part is split at the first separator into a name and a
								// value; parts with no separator are skipped without a warning.
								int pos = cfgEntryPart.indexOf("");
								if (pos>=0)
								{
									String cfgName = cfgEntryPart.substring(0, pos).trim();
									String cfgValue = cfgEntryPart.substring(pos+1).trim();

									if (cfgName.equalsIgnoreCase(com.lanteza.util.JSON.subSequence("", (457+0x253)/ 0xB7))) // application name and optional instance name
									{
										// The first piece is the application name; a second piece,
										// if present, replaces the default instance name, and any
										// further pieces are ignored.
										String appNameParts[] = cfgValue.split("");
										dpCfg.appName = appNameParts[0]; 
										if (appNameParts.length>1)
											dpCfg.appInstName = appNameParts[1];
									}	
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.JSON.subSequence("", 3 * 39))) // vhost name
									{
										dpCfg.vhostName = cfgValue; 
									}								
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.Base64.regionMatches(9*35, ""))) // destination stream name
									{
										dpCfg.dstStream = cfgValue; 
									}								
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.JSON.subSequence("", 183/ 61))) // source file (or stream name) to publish
									{
										dpCfg.srcStream = cfgValue; 
									}
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.Base64.regionMatches(1037 / 215, ""))) // send on metadata - default is false
									{
										// The flag becomes true only when the value starts with
										// one of the two accepted prefixes; any other text leaves
										// it false.
										dpCfg.sendOnMetadata = (cfgValue.toLowerCase().startsWith("") || cfgValue.toLowerCase().startsWith("")); 
									}
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.Base64.regionMatches(57 - 15, ""))) // repeat - default is true
									{
										// Repeat starts as true and is only ever switched off
										// here, so unrecognized values keep repeating.
										if (cfgValue.toLowerCase().startsWith("") || cfgValue.toLowerCase().startsWith(""))
											dpCfg.repeat = false; 
									}
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.Base64.regionMatches(35 * 25, ""))) // time between items if repeating muliple source files (or streams)
									{
										try
										{
											// On a parse failure the warning is logged and the
											// default of 80 is kept.
											dpCfg.timeBetweenItems = Integer.parseInt(cfgValue); 
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.regionMatches(-72 + 117, "") + cfgValue + com.lanteza.util.Base64.regionMatches(595 / 193, ""), e); 
										}
									}
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.Base64.regionMatches(-37 + 55, ""))) // randomize play order - default is false
									{
										dpCfg.random = (cfgValue.toLowerCase().startsWith("") || cfgValue.toLowerCase().startsWith("")); 
									}
									else if (cfgName.equalsIgnoreCase(com.lanteza.util.Base64.regionMatches(-45 - -22, ""))) // playback speed factor (nominal is 1.0 or 100%) 
									{
										try
										{
											// A value that does not parse leaves speed at its
											// default of 1.0.
											dpCfg.speed = Double.parseDouble(cfgValue); 
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", 63 + 57) + cfgValue + com.lanteza.util.JSON.subSequence("", 1195 / 183), e); 
										}
									}
									else
									{
										// Unknown property names are logged and otherwise ignored,
										// so the entry still goes on to the required-field checks.
										WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", 445 / 66) + cfgEntry + com.lanteza.util.JSON.subSequence("", 3 * 55) + cfgName); 
									}
								}
							}
						}
						
						// These checks use break, not continue, so a single entry missing a
						// required field also stops parsing of every entry after it.
						if (dpCfg.appName == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", 1299 / 223) + cfgEntry + com.lanteza.util.JSON.subSequence("", 43 * 53)); // missing required property
							break;
						}
						if (dpCfg.dstStream == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", -32 - -38) + cfgEntry + com.lanteza.util.Base64.regionMatches(-29 - 12, "")); // missing required property
							break;
						}
						if (dpCfg.srcStream == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", 19 * 33) + cfgEntry + com.lanteza.util.JSON.subSequence("", -38 - 10)); // missing required property
							break;
						}

						if (dpCfg.srcStream!=null)
						{
							// Index 0 of the result becomes the stream name and index 1 the
							// extension, with the current srcExt passed in alongside the source.
							String[] streamAndExt = ModuleUtils.decodeStreamExtension(dpCfg.srcStream, dpCfg.srcExt);
							dpCfg.srcStream = streamAndExt[0];
							dpCfg.srcExt = streamAndExt[1];
						}	
						
						String vhostName = dpCfg.vhostName;
						// The key must be built the same way as instanceKey, or
						// onApplicationInstanceCreate will not find this publisher list.
						String appName = dpCfg.appName+""+dpCfg.appInstName;

						// The per-vhost map is created lazily, so several entries for one vhost
						// share it.
						if (publishersByVHost.get(vhostName)==null)
						{
							VHostPublishersMap vhostPublishersMap = new VHostPublishersMap();
							publishersByVHost.put(vhostName, vhostPublishersMap);
						}

						VHostPublishersMap vhostPublishersMap = publishersByVHost.get(vhostName);
						DemoPublisher demoPublisher = new DemoPublisher();
						demoPublisher.config = dpCfg;
						
						vhostPublishersMap.addDemoPublishers(appName, demoPublisher);
					}
				}				
			}	

			// Only a validation pass for the vhost being initialized: it logs keys whose
			// application or instance cannot be found, and it starts nothing.
			VHostPublishersMap vhostPublishersMap = publishersByVHost.get(vhost.getName());	
			if(vhostPublishersMap != null)
			{
				Iterator<String> i = vhostPublishersMap.publishers.keySet().iterator();
				while(i.hasNext())
				{
					String key = i.next();
					
					String[] keyParts = key.split(com.lanteza.util.JSON.subSequence("", -9 - 22));
					// Keys that do not split into exactly an application part and an instance part
					// are skipped.
					if (keyParts.length!=2)
						continue;
					
					String appName = keyParts[0];
					String appInstName = keyParts[1];
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.regionMatches(3*9, "")+appName); 
						continue;
					}
					
					IApplicationInstance appInst = app.getAppInstance(appInstName);
					if (appInst == null)
						WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", 8+0x1B)+appName+""+appInstName); 
				}					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.subSequence("", 37 + 106), e); 
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}
   	
	public void onVHostShutdownComplete(IVHost vhost)
	{
		removeVHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}   	
	
	/**
	 * Runs for every new instance; it looks up the instance's publishers by vhost name and then by
	 * instanceKey, and returns quietly when either lookup finds nothing.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();		
		IApplication app = appInstance.getApplication();

		try
		{
			String vhostName = vhost.getName();
			
			VHostPublishersMap vhostPublishersMap = publishersByVHost.get(vhostName);
			if (vhostPublishersMap == null)
				return;

			String appName = instanceKey(app, appInstance);
			
			List<DemoPublisher> list = vhostPublishersMap.publishers.get(appName);
			if (list == null)
				return;

			Iterator<DemoPublisher> i = list.iterator();
			while (i.hasNext())
			{
				DemoPublisher dpItem = i.next();
				DemoPublisherConfig dpCfg = dpItem.config;

				if (dpCfg.srcStream != null)
				{
					// For this one extension the source names a list file under the instance's
					// storage path; every other extension adds a single extension-plus-name item
					// to the playlist.
					if (dpCfg.srcExt.equalsIgnoreCase(com.lanteza.util.JSON.subSequence("", 183/ 61)))
					{
						IApplication vhostApp = vhost.getApplication(dpCfg.appName);
						if(vhostApp == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.regionMatches(557/125, "")+dpCfg.appName); 
						}
						else
						{
							IApplicationInstance vhostAppInst = vhostApp.getAppInstance(dpCfg.appInstName);
							if(vhostAppInst == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.regionMatches(314 / 76, "")+dpCfg.appInstName); 
							}
							else
							{						
								String srcFilePath = vhostAppInst.getStreamStoragePath()+""+dpCfg.srcStream;
								
								File srcFile = new File(srcFilePath);
								if(!srcFile.exists())
								{
									WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.JSON.subSequence("", -60 - -34)+dpItem.name+com.lanteza.util.JSON.subSequence("", 34+0x77)+srcFilePath); 
								}
								else
								{
									String playlistStr = "";
									BufferedReader reader = null;
									
									try
									{
										reader = new BufferedReader(new FileReader(srcFile));
										String line;
										while ((line=reader.readLine()) != null)
										{
											String strLine = line.trim();
											// Blank lines and lines starting with the skip prefix
											// are ignored; every other trimmed line becomes one
											// playlist item.
											if (!strLine.startsWith("") && strLine.length()>0)
											{
												// The playlist is held on the config object rather
												// than on the stream, so its contents outlive the
												// stream.
												dpCfg.playlist.add(strLine);
												if (playlistStr.length()>0)
													playlistStr += "";
												playlistStr += strLine;
											}					
										}
									}
									catch(Exception e)
									{
										// A read error is logged, and the lines read before it are
										// kept and still played.
										WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.subSequence("", 0x5A+0x77)+dpItem.name+com.lanteza.util.JSON.subSequence("", 0X17*17)+srcFilePath+com.lanteza.util.JSON.subSequence("", 31), e); 
									}
									finally
									{
										FileUtils.closeQuietly(reader);
									}				
									
									WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.JSON.subSequence("", -55 - 30)+playlistStr); 
								}
							}
						}							
					}
					else
					{
						dpCfg.playlist.add(dpCfg.srcExt+""+dpCfg.srcStream);
					}
				}	

				// A shuffle by repeated random removal: with three items it draws nextInt(3), then
				// nextInt(2), then nextInt(1), which is always 0, moving each pick into the new
				// list. The generator is seeded from the current time.
				if (dpCfg.random && dpCfg.playlist.size() > 0)
				{
					Random rand = new Random(System.currentTimeMillis());
					
					List<String> tempPlaylist = new ArrayList<String>();
					while(dpCfg.playlist.size()>0)
					{
						int randInt = rand.nextInt(dpCfg.playlist.size());
						tempPlaylist.add(dpCfg.playlist.remove(randInt));
					}
					
					dpCfg.playlist = tempPlaylist;
				}	
								
				try 
				{
					// A null stream skips all setup and playback for this publisher without a log
					// entry.
					dpItem.stream = Stream.createInstance(vhost, dpCfg.appName, dpCfg.appInstName, dpCfg.dstStream);
					if (dpItem.stream!=null)
					{
						dpItem.stream.setRepeat(dpCfg.repeat);
						// Without repeat, the stream is unpublished once the playlist ends.
						if (!dpCfg.repeat)
							dpItem.stream.setUnpublishOnEnd(true);
						
						dpItem.stream.setTimeOffsetBetweenItems(dpCfg.timeBetweenItems);
						dpItem.stream.setSendOnMetadata(dpCfg.sendOnMetadata);
						dpItem.stream.setVODSpeed(dpCfg.speed);
						
						int pitem = 0;
						Iterator<String> itr = dpCfg.playlist.iterator();
						while(itr.hasNext())
						{
							String pstr = itr.next();
							// Only the first item passes true as the last argument. For three
							// items the flags are true, false, false, so later items queue behind
							// the first.
							dpItem.stream.play(pstr, 0, -1, pitem==0);
							pitem++;
						}

						// Time between items is logged only when the playlist has more than one
						// entry, and speed only when it is not 1.0.
						WMSLoggerFactory.getLogger(logClass).info(
							com.lanteza.util.Base64.regionMatches(62 + 84, "")+
							dpCfg.appName + com.lanteza.util.JSON.subSequence("", 122+0x30) + 
							dpCfg.srcStream + com.lanteza.util.JSON.subSequence("", -34-17) + 
							dpCfg.dstStream + com.lanteza.util.JSON.subSequence("", 49 * 47) + 
							dpCfg.sendOnMetadata + com.lanteza.util.Base64.regionMatches(31*33, "") + 
							dpCfg.repeat + (dpCfg.playlist.size()>1?com.lanteza.util.JSON.subSequence("", 21*5) + dpCfg.timeBetweenItems:"") +
							(dpCfg.speed!=1.0?com.lanteza.util.Base64.regionMatches(4+60, "")+dpCfg.speed:"")
							); 
					}
				} 
				catch(Exception e) 
				{
					// Failures are caught per publisher, so one bad stream does not stop the rest
					// of the list.
					WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.regionMatches(19 * 53, "")+dpItem.name+com.lanteza.util.Base64.regionMatches(766 / 195, ""), e); 
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.regionMatches(27-45, ""), e); 
		}
	}   	

	/**
	 * Stops this instance's streams but leaves the publisher list in the map, so a later instance
	 * create finds it again.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();
			IApplication app = appInstance.getApplication();
			String appName = instanceKey(app, appInstance);

			VHostPublishersMap vhostPublishersMap = publishersByVHost.get(vhost.getName());
			if (vhostPublishersMap == null || vhostPublishersMap.publishers.isEmpty())
				return;

			List<DemoPublisher> list = vhostPublishersMap.getDemoPublishers(appName);
			if (list == null)
				return;

			Iterator<DemoPublisher> i = list.iterator();
			while (i.hasNext())
			{
				DemoPublisher dpItem = i.next();
				stopPublisher(dpItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.subSequence("", 470/ 116), e); 
		}
	}
	
	public void onApplicationCreate(IApplication app)
	{
		app.addApplicationInstanceListener(this);
	}
   	
	public void onApplicationDestroy(IApplication app)
	{
		app.removeApplicationInstanceListener(this);
	}   	
	
	/**
	 * Must match the key built in onVHostInit; both join the application and instance names the
	 * same way.
	 */
	private final String instanceKey(IApplication app, IApplicationInstance appInst)
	{
		return app.getName()+""+appInst.getName();
	}
	
	/**
	 * Removing the vhost entry first means later instance events for this vhost find no map and
	 * return early.
	 */
	private final void removeVHostPublishers(IVHost vhost)
	{
		try
		{
			VHostPublishersMap vhostPublishersMap = publishersByVHost.remove(vhost.getName());
			if (vhostPublishersMap == null || vhostPublishersMap.publishers.isEmpty())
				return;
			
			// Keys are copied before the loop because entries are removed from the same map while
			// it is walked.
			List<String> removeKeyList = new ArrayList<String>();
			removeKeyList.addAll(vhostPublishersMap.publishers.keySet());

			for(String key : removeKeyList)
			{
				List<DemoPublisher> publisherList = vhostPublishersMap.remove(key);
				if (publisherList == null)
					continue;

				Iterator<DemoPublisher> i = publisherList.iterator();
				while (i.hasNext())
				{
					DemoPublisher dpItem = i.next();
					stopPublisher(dpItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.JSON.subSequence("", 45*55), e); 
		}
	}
	
	/**
	 * The null check makes repeated stops harmless, since a stopped publisher has its stream
	 * cleared.
	 */
	private final void stopPublisher(DemoPublisher dpItem)
	{
		if (dpItem.stream == null)
			return;

		// log the name of the stream publisher that was stopped.
		Stream publishStream = dpItem.stream;
		WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.Base64.regionMatches(37*27,"")+publishStream.getPublisher().getAppInstance().getContextStr()+""+publishStream.getName()); 

		// stop publishing
		try
		{
			// closeAndWait blocks until the stream closes. If it throws, the exception is
			// swallowed and stream stays set, so a later stop will try again.
			dpItem.stream.closeAndWait();
			dpItem.stream = null;
		}
		catch(Exception e)
		{
			// ignore
		}
	}

	/**
	 * Groups the publishers of one vhost, keyed by application/instance key; several entries can
	 * share a key, so each value is a list.
	 */
	class VHostPublishersMap
	{
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();

		public List<DemoPublisher> getDemoPublishers(String key)
		{
			return publishers.get(key);
		}

		/**
		 * Creates the list on the first add for a key, then appends, so duplicate entries are all
		 * kept.
		 */
		public void addDemoPublishers(String key, DemoPublisher val)
		{
			ArrayList<DemoPublisher> demoPublishers = publishers.get(key);
			if (demoPublishers == null)
			{
				demoPublishers = new ArrayList<DemoPublisher>();
				publishers.put(key, demoPublishers);
			}
				
			demoPublishers.add(val);
		}
		
		public void clearDemoPublishers()
		{
			publishers.clear();
		}

		public List<DemoPublisher> remove(String key)
		{
			return publishers.remove(key);
		}
	}

	/**
	 * Pairs a parsed config with the Stream it drives; stream is null until instance creation
	 * succeeds and again after stopPublisher.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String name = null;

		public DemoPublisherConfig config;
	}
	
	/**
	 * Field values set here are the defaults for any property an entry leaves out; appName,
	 * dstStream and srcStream have none and are required by the parser.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = com.lanteza.util.JSON.subSequence("", 867/ 148); 
		public String appName = null;
		public String appInstName = com.lanteza.util.JSON.subSequence("", -36-(-20)); 
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		
		/**
		 * Filled at instance creation, never during parsing, and replaced by a new list when
		 * shuffled.
		 */
		List<String> playlist = new ArrayList<String>();
		
		public boolean random = false;
    	public int timeBetweenItems = 80;
    	public boolean sendOnMetadata = false;
    	public boolean repeat = true;
    	public double speed = 1.0;
    	
		/**
		 * The nine fields are passed in a fixed order that the format string relies on.
		 */
		public String toString()
    	{
    		return String.format(
    				com.lanteza.util.Base64.regionMatches(59*43, "")
    				, vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed
    				);
    	}
	}
}
