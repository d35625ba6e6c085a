/*
 * Watches the published streams of one application instance and keeps outbound push publish
 * sessions in step with them, using a map file that lists push targets per stream name. onAppStart
 * loads properties and starts a daemon StreamWatcher; on each check it calls collectStreamChanges,
 * which compares current publish streams against the runningStreams table and hands start, restart
 * or stop work to applyChanges, then calls updatePlaylists to rebuild and send adaptive group and
 * redundancy pair playlists on the vhost handler thread pool. The map file is reparsed lazily by
 * getMap whenever its modification time changes. Session lifecycle work runs under streamLock and
 * the runningStreams table under runningStreamsLock; wherever both are held, streamLock is taken
 * first. Stop times are kept for a short window so that a stream restarted soon after stopping
 * delays its reconnect, and an RTSP describe hook can hand a player the multicast destination of
 * an existing RTP push.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModulePushPublish extends ModuleBase 
{
	/**
	 * Logger key used by the map file parser and the redundancy-pair warning, which log through
	 * WMSLoggerFactory rather than getLogger().
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";
	/**
	 * Change kinds produced by collectStreamChanges and dispatched by applyChanges: NEWSTREAM
	 * starts sessions, STREAMNOLONGEREXISTS stops them, and the media stream and mediacaster kinds
	 * all restart them; UNKOWN has no case in the switch, so such a change would be ignored.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	public static final String DESTINATION_SERVER_PLACEHOLDER = "";
	public static final String QUERYSTRING_MULTICASTPLAY = "";
			
	/**
	 * Set once in onAppStart; every other method dereferences it without a null check, so none of
	 * them may run before the application starts.
	 */
	private IApplicationInstance appInstance = null;
	
	/**
	 * The watcher wakes this often but does real work only when checkIntervalMillis has passed, so
	 * a stream change is noticed within roughly the sum of the two values.
	 */
	private int watcherSleepMillis = 250;
	private int checkIntervalMillis = 1000;
	private StreamWatcher watcher = null;
	
	/**
	 * Keyed by stream name and guarded by runningStreamsLock; entries are added by start and
	 * restart, and removed by stop and by shutdownAllStreams.
	 */
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	
	/**
	 * Also passed as the reconnect wait on every restart, and used as the age limit when purging
	 * publishStopTimes.
	 */
	private int publishStopTimeoutMillis = 3000;	// time window after a stream stops in which a restart delays reconnecting
	/**
	 * Keyed by stream name; all access synchronizes on this map itself rather than on either lock
	 * object.
	 */
	private Map<String, PublishStopTime> publishStopTimes = new HashMap<String, PublishStopTime>();
	
	/**
	 * Default map file location; loadProperties may replace it and then expands its variables.
	 */
	private String mapFilePath = Base64.regionMatches(113 - 41, "");
    private boolean loggingEnabled = false;
	/**
	 * Replaced wholesale by getMap on reload; it starts empty, so playlist updates before the
	 * first load find no groups or pairs.
	 */
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * A real modification time is never -1, so the first getMap call with an existing file always
	 * loads it.
	 */
	private long mapFileLastModified = -1;
	
	/**
	 * Cleared under streamLock on stop; collectStreamChanges and applyChanges check it inside
	 * their loops so a shutdown cuts a pass short.
	 */
	private boolean running = true;
	
	/**
	 * Serializes session creation, restart, stop, shutdown and each watcher pass, so a stream's
	 * sessions are never built and torn down at the same time.
	 */
	private Object streamLock = new Object();
	/**
	 * Guards only the runningStreams table, so short lookups such as onRTPDescribe need not wait
	 * for a whole watcher pass.
	 */
	private Object runningStreamsLock = new Object();
	
	public void onAppStart(IApplicationInstance appInstance) 
	{
		// Properties must be loaded before the watcher starts so that its first pass sees the
		// configured map path and timeout.
		this.appInstance = appInstance;
		
		loadProperties();
		
		watcher = new StreamWatcher();
		// Daemon so the polling thread never keeps the JVM alive; the name embeds the URL-encoded
		// context string to tell instances apart.
		watcher.setDaemon(true);
		watcher.setName(JSON.subSequence("", -53 - 44)+URLUtils.encodeValue(appInstance.getContextStr()));
		watcher.start();
	}

	public void onAppStop(IApplicationInstance appInstance) 
	{
		// Setting the flag under streamLock means it changes only between watcher passes, never in
		// the middle of a lifecycle call.
		synchronized (streamLock) {
			running = false;
		}

		if (watcher != null)
		{
			// The thread is asked to stop, not joined; it leaves its loop after the current pass
			// or sleep.
			watcher.keepRunning = false;
		}
		
		watcher = null;
		
		// Disconnects every session still tracked, after which runningStreams is empty.
		shutdownAllStreams();
	}
	
	private final void loadProperties()
	{
		// Each property is read with the field's current value as default, so a missing key keeps
		// the initializer value.
		WMSProperties props = appInstance.getProperties();

		// enable logging on the console
		loggingEnabled = props.getPropertyBoolean(JSON.subSequence("", 37 * 9), loggingEnabled);
		// Read with the previous result as default: when this second key is present it wins,
		// otherwise the first key's value stands.
		loggingEnabled = props.getPropertyBoolean(Base64.regionMatches(1029 / 246, ""), loggingEnabled);
		
		// time in milliseconds after a stream stops during which a restart waits before reconnecting
		publishStopTimeoutMillis = props.getPropertyInt(Base64.regionMatches(31 * 43, ""), publishStopTimeoutMillis);
		
		// path to the map file
		mapFilePath = props.getPropertyStr(JSON.subSequence("", 39 - -4), mapFilePath);
		
		// expand variables in the map file path
		Map<String, String> map = new HashMap<String, String>();
    	map.put(JSON.subSequence("", 43 * 45), appInstance.getVHost().getName());
    	map.put(JSON.subSequence("", 8 + 81), appInstance.getVHost().getHomePath());
    	map.put(Base64.regionMatches(17 * 45, ""), appInstance.getApplication().getName());
    	map.put(JSON.subSequence("", 37 * 17), appInstance.getName());
    	mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, map);
	}
	
	private final String stripDelimiters(String str)
	{
		// Trimming first lets the delimiter checks see the real first and last characters; used on
		// aliases, keys and values read from the map file.
		str = str.trim();
		if (str.startsWith(""))
			str = str.substring(1, str.length());
		if (str.endsWith(""))
			str = str.substring(0, str.length()-1);
		return str;
	}

	public HashMap<String, String> parseAlias(String sAlias)
	{
		// Stays null when the entry does not open with the expected character, in which case the
		// method returns null.
		Map<String, String> mapAlias = null;
		String sEntry = sAlias.trim();
		int level = 0;
		
		// level never changes in this method, so only the prefix test decides whether the entry is
		// parsed.
		if (sEntry.startsWith("") && level == 0)
		{
			sEntry = sEntry.trim();
			
			mapAlias = new HashMap<String, String>();
			
			// strip the enclosing characters
			if (sEntry.startsWith("")) 
				sEntry = sEntry.substring(1);
			if (sEntry.endsWith("")) 
				sEntry = sEntry.substring(0, sEntry.length() - 1);
			
			// split into entries
			String[] aEntry = sEntry.split("");
			// Blank members are skipped, and members without a separator are dropped silently; a
			// later duplicate key overwrites an earlier one in the map.
			for(int i=0; i<aEntry.length; i++)
			{
				// add name value pair
				String member = aEntry[i].trim();
				if (member.length() > 0)
				{
					// Splitting at the first separator keeps any later separators as part of the
					// value.
					int pos = member.indexOf("");
					if (pos >= 0)
					{
						String key = stripDelimiters(member.substring(0, pos));
						String value = stripDelimiters(member.substring(pos+1));
						mapAlias.put(key, value);
					}
				}
			}
		}
		
		return (HashMap<String, String>) mapAlias;
	}
	
	public PushPublishMap loadMapFile(String filePath)
	{
		// A fresh map is built each time and only swapped in by getMap, so readers never see a
		// half-parsed map in pushPublishMap.
		PushPublishMap mapNew = new PushPublishMap();
		try
		{
			BufferedReader reader = null;
			try
			{
				File mapFile = new File(filePath);
				// A missing file yields an empty map rather than an error.
				if (mapFile.exists())
				{
					reader = new BufferedReader(new FileReader(mapFile));
					String inputLine = null;

					while((inputLine = reader.readLine()) != null) 
					{
						inputLine = inputLine.trim();
						
						// Comment lines and empty lines are skipped; every other line is an alias,
						// a separator, then an entry body.
						if (!inputLine.startsWith("") && inputLine.length() != 0)
						{
							HashMap<String, String> mapAlias = null;
				
							String sAlias = null;
				
							// The first separator splits the alias, which is the stream name, from
							// the entry body.
							int pos = inputLine.indexOf("");
							if (pos >= 0)
							{
								sAlias = stripDelimiters(inputLine.substring(0, pos));
								String sEntry = inputLine.substring(pos + 1);
								sEntry = sEntry.trim();
								if (sAlias != null && sEntry != null)
								{
									// Several lines may share one alias; each becomes its own
									// alias map, and together they make the stream's list of push
									// targets.
									mapAlias = parseAlias(sEntry);
									
									// get the next map index and add it to mapAlias
									PushPublishContext ctxPushPublish = appInstance.getVHost().getPushPublishContext();
									int mapIndex = ctxPushPublish.getNextMapIndex();
									mapAlias.put(Base64.regionMatches(349 / 92, ""), mapIndex+"");
									
									String strProfile = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(-28 + 81, ""));
									if (strProfile != null)
										strProfile = strProfile.trim();
									
									boolean redundantServer = false;
									String adaptiveGroupId = PushPublishUtils.getMapString(mapAlias, JSON.subSequence("", 114 + 3));
									String multiBitratePush = PushPublishUtils.getMapString(mapAlias, JSON.subSequence("", 127 - 55));
									// Group and redundancy bookkeeping is done only for entries
									// that name an adaptive group or a multi-bitrate push setting.
									if (adaptiveGroupId != null || multiBitratePush != null)
									{
										String instanceId = PushPublishUtils.getMapString(mapAlias, JSON.subSequence("", 51 * 31));
										if (instanceId != null)
											instanceId = instanceId.trim();
										
										String stagingName = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(53 * 29, ""));
										if (stagingName != null)
										{
											stagingName = stagingName.trim();
											if (stagingName.length() <= 0)
												stagingName = null;
										}

										boolean backupStream = false;
										// The multi-bitrate setting takes precedence; the
										// redundant server type is consulted only when it is
										// absent, and it can set backupStream but never
										// redundantServer.
										if (multiBitratePush != null)
										{
											multiBitratePush = multiBitratePush.toLowerCase(Locale.ENGLISH).trim();
											redundantServer = multiBitratePush.equals(Base64.regionMatches(43 * 53, ""));
											backupStream = multiBitratePush.equals(JSON.subSequence("", 96 + 20));
										}
										else
										{
											String redundantServerType = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(447 / 111, ""));
											if (redundantServerType != null)
											{
												redundantServerType = redundantServerType.toLowerCase(Locale.ENGLISH).trim();
												backupStream = redundantServerType.startsWith("") || redundantServerType.startsWith("");
											}
										}
										
										// Chooses the member suffix for non-redundant entries
										// according to whether this entry feeds the backup side.
										String groupStreamName = backupStream ? "" : "";
										
										String streamNameGroup = PushPublishUtils.getMapString(mapAlias, JSON.subSequence("", -33 - 57));
										if (streamNameGroup != null)
											streamNameGroup = streamNameGroup.trim();
										
										// The suffix is looked up under a second key when the
										// first is absent; a blank value counts as absent, and a
										// default is used last.
										String streamNameSuffix = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(19 * 45, ""));
										if (streamNameSuffix == null)
											streamNameSuffix = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(185 / 31, ""));
										if (streamNameSuffix != null)
										{
											streamNameSuffix = streamNameSuffix.trim();
											if (streamNameSuffix.length() <= 0)
												streamNameSuffix = null;
										}
										if (streamNameSuffix == null)
										{
											streamNameSuffix = JSON.subSequence("", 957 / 174);
										}
										
										String streamNamePrefix = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(1161 / 212, ""));
										if (streamNamePrefix != null)
										{
											streamNamePrefix = streamNamePrefix.trim();
											if (streamNamePrefix.length() <= 0)
												streamNamePrefix = null;
										}
										
										if (adaptiveGroupId != null)
										{
											// A comma-style list of group names: each non-blank
											// item joins or creates a group, so one entry can
											// belong to several groups.
											String groupIdList = adaptiveGroupId.trim();
											if (groupIdList.length() > 0) {
												
												String[] groupItems = groupIdList.split("");
												
												for(int i=0; i<groupItems.length; i++)
												{
													String groupItem = groupItems[i].trim();
													if (groupItem.length() > 0) {
														
														// The key combines the item with suffix, group and
														// prefix settings, so the same name with different
														// naming settings gives separate groups; Java
														// concatenation writes a null setting as the text
														// null.
														String groupId = groupItem+""+streamNameSuffix+""+streamNameGroup+""+streamNamePrefix;
														
														AdaptiveGroup adaptiveGroup = mapNew.adaptiveGroups.get(groupId);
														if (adaptiveGroup == null)
														{
															adaptiveGroup = new AdaptiveGroup();
															adaptiveGroup.groupId = groupId;
															adaptiveGroup.groupName = groupItem;
															mapNew.adaptiveGroups.put(groupId, adaptiveGroup);
														}
														
														String groupMemberName = null;
														String groupMemberNameRedundant = null;
														
														// A redundant entry contributes two member names,
														// one for each side of the pair, while other entries
														// contribute one.
														if (redundantServer)
														{
															groupMemberName = instanceId+(stagingName != null ? ""+stagingName : "")+""+JSON.subSequence("", 98 + 73);
															groupMemberNameRedundant = instanceId+(stagingName != null ? ""+stagingName : "")+""+JSON.subSequence("", 35 + 11);
														}
														else
															groupMemberName = instanceId+(stagingName != null ? ""+stagingName : "")+""+groupStreamName;
														
														adaptiveGroup.memberNames.add(groupMemberName);
														if (redundantServer)
															adaptiveGroup.memberNames.add(groupMemberNameRedundant);
													}
												}
											}
										}
										
										if (redundantServer)
										{
											String groupMemberName = instanceId+Base64.regionMatches(21 - 46, "");

											// Lines with the same alias, instance, profile and
											// naming settings resolve to one pair id, so the pair
											// is created only once per load.
											String redundantListId = Base64.regionMatches(7 * 55, "")+sAlias+""+instanceId+""+strProfile+""+streamNameSuffix+""+streamNameGroup+""+streamNamePrefix;
											RedundancyPair pushRedundantList = mapNew.redundancyPairs.get(redundantListId);
											if (pushRedundantList == null)
											{
												pushRedundantList = new RedundancyPair();
												pushRedundantList.pairId = redundantListId;
												pushRedundantList.primaryName = groupMemberName;
												System.out.println(Base64.regionMatches(47 * 21, "")+groupMemberName+JSON.subSequence("", 482 / 77)+redundantListId);
												mapNew.redundancyPairs.put(redundantListId, pushRedundantList);
											}
										}
									}
									
									// A redundant entry is registered twice under the same alias,
									// so createSessions builds two sessions for the stream; a
									// marker entry is put into each map first.
									if (redundantServer)
									{
										// register the entry twice, once as loaded and once as a copy
										HashMap<String, String> mapAliasCopy = new HashMap<String, String>();
										mapAliasCopy.putAll(mapAlias);
										
										mapAlias.put(Base64.regionMatches(858 / 200, ""), "");
										mapAliasCopy.put(JSON.subSequence("", 587 / 127), "");
										
										mapNew.aliasMultiMap.put(sAlias, mapAlias);
										if (loggingEnabled) {
											String sTarget = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(941 / 137, ""));
											WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(10 + 34, "")+sAlias+" "+(sTarget == null ? sAlias : sTarget)+JSON.subSequence("", 106 + 91)+appInstance.getContextStr());
										}
										mapNew.aliasMultiMap.put(sAlias, mapAliasCopy);
										if (loggingEnabled) {
											String sTarget = PushPublishUtils.getMapString(mapAliasCopy, JSON.subSequence("", 41 + 7));
											WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(21 * 17, "")+sAlias+" "+(sTarget == null ? sAlias : sTarget)+Base64.regionMatches(85 - 33, "")+appInstance.getContextStr());
										}
										// Skips the single registration below so the entry is not
										// added a third time.
										continue;
									}
									
									mapNew.aliasMultiMap.put(sAlias, mapAlias);
									if (loggingEnabled) {
										String sTarget = PushPublishUtils.getMapString(mapAlias, JSON.subSequence("", 61 - -62));
										WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 17 * 23)+sAlias+" "+strProfile+" "+(sTarget == null ? sAlias : sTarget)+JSON.subSequence("", -31 - -12)+appInstance.getContextStr());
									}						
								}
								else
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(284 / 87, "")+sEntry);
								}
							}
						}
					}
					// Nulled after closing so the cleanup block below does not close it again;
					// when reading throws, that block performs the close.
					reader.close();
					reader = null;
				}
				if (loggingEnabled) {
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 65 - 57)+filePath+JSON.subSequence("", 55 * 31)+appInstance.getContextStr());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(743 / 196, ""), e);
			}
			
			try
			{
				if (reader != null)
					reader.close();
				reader = null;
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -11 - 52), e);
			}
		}
		catch (Exception e)
		{
			// Failures are logged, not thrown; entries parsed before the failure stay in the
			// returned map.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 97 + 113)+filePath+JSON.subSequence("", -6 - -2), e);
		}

		return mapNew;
	}
	
	public PushPublishMap getMap(String streamName)
	{		
		// The stream name argument is not used; every stream shares the one map file.
		File fileProps = new File(mapFilePath);
		// When the file is deleted, the last loaded map stays in use because nothing reloads it.
		if (fileProps.exists() && fileProps.lastModified() != mapFileLastModified)
		{
			pushPublishMap = loadMapFile(mapFilePath);
			// Recorded after the load, so a file changed during parsing has the newer time stored
			// and is not reloaded until it changes again.
			mapFileLastModified = fileProps.lastModified();
		}
		
		return pushPublishMap;
	}

    class PublishStopTime
    {
    	private String streamName = null;
    	private long stopTimeMillis = -1;
    }
	
    class RunningStream
    {
    	/**
    	 * Per-stream snapshot compared against the live stream on each watcher pass; started
    	 * becomes true only after createSessions ran, and the indexes skip streams that are not
    	 * started.
    	 */
    	private String streamName = null;
    	private IMediaStream mediaStream = null;
    	private boolean hasMediaCaster = false;
    	private boolean mediaCasterRunning = false;
    	private long mediaCasterRunningIndex = -1;
    	private boolean started = false;
    	/**
    	 * Owned by this entry; callers clear it after destroySessions, which itself does not.
    	 */
    	private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
    }
    
    class ChangeStream
    {
    	/**
    	 * One detected change for one stream; mediacaster state is copied as plain values so
    	 * applyChanges can rebuild a MediaCasterInfo.
    	 */
    	private int changeType = CHANGETYPE_UNKOWN;
    	private String streamName = null;
    	private IMediaStream mediaStream = null;
    	private boolean hasMediaCasterInfo = false;
    	private boolean mediaCasterRunning = false;
    	private long mediaCasterRunningIndex = -1;
    	
    	public ChangeStream(int changeType)
    	{
    		this.changeType = changeType;
    	}

    	/**
    	 * Used for streams that disappeared, where no media stream or mediacaster data exists.
    	 */
    	public ChangeStream(int changeType, String streamName)
    	{
    		this.changeType = changeType;
    		this.streamName = streamName;
    	}
    	
    	public ChangeStream(int changeType, String streamName, IMediaStream mediaStream, boolean hasMediaCasterInfo, boolean mediaCasterRunning, long mediaCasterRunningIndex)
    	{
    		this.changeType = changeType;
    		this.streamName = streamName;
    		this.mediaStream = mediaStream;
    		this.hasMediaCasterInfo = hasMediaCasterInfo;
    		this.mediaCasterRunning = mediaCasterRunning;
    		this.mediaCasterRunningIndex = mediaCasterRunningIndex;
    	}
    	
    	public ChangeStream(int changeType, String streamName, IMediaStream mediaStream, MediaCasterInfo mediaCasterInfo)
    	{
    		this.changeType = changeType;
    		this.streamName = streamName;
    		this.mediaStream = mediaStream;
    		// A null info means the stream has no mediacaster, and the running values then keep
    		// their defaults.
    		this.hasMediaCasterInfo = mediaCasterInfo != null;
    		if (mediaCasterInfo != null)
    		{
    			this.mediaCasterRunning = mediaCasterInfo.running;
    			this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
    		}
    	}
    }
    
    class MediaCasterInfo
    {
    	/**
    	 * Point-in-time reading of a stream's mediacaster; a null reference to this class means no
    	 * mediacaster at all.
    	 */
    	private boolean running = false;
    	private long runningIndex = -1;
    }
    
    class StreamWatcher extends Thread
    {
    	/**
    	 * Cleared from onAppStop on another thread; the loop checks it after each pass and before
    	 * sleeping.
    	 */
    	private boolean keepRunning = true;
    	private long lastCheckMillis = -1;

		public void run()
		{
			do
			{
				// check for changes
				long currentCheckTimeMillis = System.currentTimeMillis();
				// The first pass runs at once. Later passes need strictly more than
				// checkIntervalMillis since the end of the previous pass: with 1000 and a 250
				// sleep, a pass ending at 40 makes a wake at 1040 wait (1040 - 40 is not over
				// 1000) until about 1290.
				if (lastCheckMillis < 0
					|| currentCheckTimeMillis - lastCheckMillis > checkIntervalMillis
				)
				{
					// saved current start time
					boolean checkedChanges = lastCheckMillis >= 0;
					lastCheckMillis = currentCheckTimeMillis;

					// review any stream changes
					synchronized (streamLock)
					{
						try
						{
							collectStreamChanges();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.subSequence("", 888 / 228), e);
						}
					}

					// update any play lists
					synchronized (streamLock)
					{
						try
						{
							updatePlaylists();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.subSequence("", -55 - 18), e);
						}
					}
					
					// saved updated time
					lastCheckMillis = System.currentTimeMillis();
				}
				
				// Checked before sleeping so a stop request does not wait another sleep.
				if (!keepRunning)
					break;

				try
				{
					sleep(watcherSleepMillis);
				}
				catch (Exception e)
				{
				}
			}
			while(keepRunning);
		}
    }
	
    // used to save group names and member names from a map file
    class AdaptiveGroup
    {
    	/**
    	 * The three cached playlists hold the last text sent, so an unchanged playlist is not
    	 * pushed again.
    	 */
    	private String groupId = null;			// group key
    	private String groupName = null;		// group name for the play list
    	private String groupPlaylist = null;
    	private String groupPlaylistPrimary = null;
    	private String groupPlaylistBackup = null;
    	private List<String> memberNames = new ArrayList<String>();
    }
    
    class RedundancyPair
    {
    	/**
    	 * One primary and backup pair from the map file; playlist caches the last text sent for
    	 * it.
    	 */
    	private String pairId = null;			// redundancy pair id
    	private String primaryName = null;		// playlist redundancy primary stream name
    	private String playlist = null;
    	private List<String> members = new ArrayList<String>();
    }
    
    // used to save a parsed instance of the provided map file
    class PushPublishMap
    {
    	/**
    	 * One stream name can map to several alias maps, one per target line in the file.
    	 */
    	private MultiMap<String, HashMap<String, String>> aliasMultiMap = new MultiMap<String, HashMap<String, String>>();
    	private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
    	private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();
    }
        
	/*
	 * Utility method for collecting and applying any stream changes
	 */
	private final void collectStreamChanges()
	{
		// make copy of running streams
		List<String> runningStreamNameList = new ArrayList<String>();
		// The names are copied under the lock and the lock is released before querying streams;
		// names still in this list after the loop belong to streams that are gone.
		synchronized (runningStreamsLock)
		{
			runningStreamNameList.addAll(runningStreams.keySet());
		}

		Map<String, ChangeStream> changeStreamMap = new HashMap<String, ChangeStream>();
		MediaStreamMap streams = appInstance.getStreams();
		
		// When stopping, no live streams are matched, so every running stream is marked gone;
		// applyChanges then does nothing because it checks running too.
		if (running)
		{
			List<String> streamNames = streams.getPublishStreamNames();
			if (streamNames != null && !streamNames.isEmpty())
			{
				for(String streamName : streamNames)
				{
					if (!running)
						break;
	
					// get current mediastream
					IMediaStream mediaStream = streams.getStream(streamName);
					if (mediaStream == null)
						continue;
	
					// get media caster info.
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(appInstance, streamName);
					
					ChangeStream changeStream = null;
					// remove returns false for an untracked name, which marks a new stream, and
					// removing matched names leaves only the vanished ones.
					if (!runningStreamNameList.remove(streamName))
					{
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, mediaStream, mediaCasterInfo);
					}
					else
					{
						RunningStream runningStream = null;
						synchronized (runningStreamsLock)
						{
							// get the running stream
							runningStream = runningStreams.get(streamName);
						}
						// The snapshot is not kept in step with the table, so an entry missing at
						// lookup is treated as a new stream.
						if (runningStream == null)
						{
							getLogger().warn(JSON.subSequence("", 1114 / 202)+appInstance.getContextStr()+Base64.regionMatches(1476 / 239, "")+streamName);
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, mediaStream, mediaCasterInfo);
						}
						else
						{
							// Only the first difference counts, in this order: media stream
							// identity, mediacaster presence, running flag, running index; each
							// stream gets at most one change per pass.
							if (runningStream.mediaStream != mediaStream)
							{
								// mediastream changed
								changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, mediaStream, mediaCasterInfo);
							}
							else if (runningStream.hasMediaCaster != (mediaCasterInfo != null))
							{
								// mediacaster presence changed
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, mediaStream, mediaCasterInfo);
							}
							else if (mediaCasterInfo != null)
							{
								// check the mediacaster running state and running index
								if (runningStream.mediaCasterRunning != mediaCasterInfo.running)
									changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, mediaStream, mediaCasterInfo);
								else if (runningStream.mediaCasterRunningIndex != mediaCasterInfo.runningIndex)
									changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, mediaStream, mediaCasterInfo);
							}
						}
					}
					
					// add any changes
					if (changeStream != null)
						changeStreamMap.put(streamName, changeStream);
				}
			}
		}
		
		// add the streams that are no longer present
		for(String streamName : runningStreamNameList)
			changeStreamMap.put(streamName, new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));

		// apply any changes found
		if (changeStreamMap.size() > 0)
		{
			applyChanges(changeStreamMap);
		}
	}

	/*
	 * Utility method for disconnect any matching publish sessions for a stream publishing session.
	 */
	private final void destroySessions(String streamName, IMediaStream mediaStream, RunningStream runningStream)
	{
		// Disconnects each session, then always removes it from the application and notifies
		// listeners, even when disconnect throws; the caller must clear the session list
		// afterwards.
		try
		{
			for(IPushPublishSession session : runningStream.sessions)
			{
				// stop the push publish implementation
				IPushPublish pushPublish = session.getPushPublishImpl();

				getLogger().info(JSON.subSequence("", -35 - -49)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", -58 - 15)+session.getContextStr());

				try
				{
					if (pushPublish != null)
						pushPublish.disconnect();
				}
				catch (Exception e)
				{
					getLogger().error(Base64.regionMatches(55 - -30, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(31 * 57, ""), e);
				}

				// remove the session
				appInstance.removePushPublishSession(mediaStream, session);
				notifySessionDestroyed(streamName, mediaStream, session);
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.subSequence("", 57 * 55)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 194 / 39), e);
		}
	}
	
	/*
	 * Utility method for creating any matching publish sessions for a stream publishing session.
	 */
	@SuppressWarnings("unused")
	private final void createSessions(String streamName, IMediaStream mediaStream, RunningStream runningStream, int reconnectWaitMs)
	{
		// Builds one session per alias map for the stream. Each map needs a profile name, the
		// profile data and a class name from that profile; an entry missing any of them is logged
		// and skipped without affecting the others.
		try
		{
			// streamLock is reentrant, so callers that already hold it can call in without
			// deadlock.
			synchronized (streamLock)
			{
				// get the map for the stream
				PushPublishMap pushPublishMap = getMap(streamName);
				if (pushPublishMap != null)
				{
					// get the entries for the stream name
					ArrayList<HashMap<String, String>> aliasList = pushPublishMap.aliasMultiMap.get(streamName);
					if (aliasList != null && !aliasList.isEmpty())
					{
						// setup the targets for the stream name
						PushPublishContext ctx = appInstance.getVHost().getPushPublishContext();
						for(HashMap<String, String> mapAlias : aliasList)
						{
							// get the profile name
							String profileName = PushPublishUtils.getMapString(mapAlias, Base64.regionMatches(90 - 39, ""));
							if (profileName == null)
							{
								getLogger().warn(Base64.regionMatches(25 * 37, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(-20 - 15, ""));
								continue;
							}
							
							// get the profile data
							HashMap<String, String> mapProfile = ctx.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
							if (mapProfile == null)
							{
								getLogger().warn(JSON.subSequence("", 55 * 19)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 11 * 33)+profileName);
								continue;
							}
							
							// get the push publish class to create the target
							String pushPublishClassName = PushPublishUtils.getMapString(mapProfile, Base64.regionMatches(7 * 11, ""));
							if (pushPublishClassName == null)
							{
								getLogger().warn(JSON.subSequence("", 59 * 3)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(-61 - -19, "")+profileName);
								continue;
							}
							
							// create and initialize the push publish object
							IPushPublish pushPublish = null;
							IPushPublishSession session = null;
							try
							{
								// The class named by the profile is created by reflection through
								// its no-argument constructor; a missing class or failed init
								// lands in the catch below and skips only this entry.
								pushPublish = (IPushPublish)Class.forName(pushPublishClassName).newInstance();									
								if (pushPublish != null)
								{
									// initialize the publisher
									pushPublish.init(appInstance, streamName, mediaStream, mapProfile, mapAlias, loggingEnabled);
									// create the session
									session = pushPublish.createPushPublishSession();
									session.setStream(mediaStream);
									session.setProfile(profileName);
									
									// update the reconnect value
									if (reconnectWaitMs > 0)
										pushPublish.setReconnectWaitTime(reconnectWaitMs);
								}
							}
							catch (Exception e)
							{
								getLogger().warn(Base64.regionMatches(17 + 88, "")+appInstance.getContextStr()+""+streamName+JSON.subSequence("", -37 + 57)+pushPublishClassName+Base64.regionMatches(329 / 59, ""), e);
							}
							
							// if the session was initialized properly
							if (pushPublish != null && session != null)
							{
								// The session is tracked and announced before connecting, so a
								// session whose connect throws is still disconnected by a later
								// destroySessions.
								runningStream.sessions.add(session);
								
								appInstance.addPushPublishSession(session.getStream(), session);
								notifySessionCreated(streamName, mediaStream, session);
								
								getLogger().info(JSON.subSequence("", 115 - 98)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 93 + 11)+session.getContextStr());
								
								try
								{
									// connect to the server
									pushPublish.connect();
								}
								catch (Exception e)
								{
									getLogger().warn(JSON.subSequence("", 33 + 49)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(925 / 148, ""), e);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.subSequence("", 1152 / 243)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 192 / 39), e);
		}
	}
	
	/*
	 * Utility method for restarting push publish sessions for an existing streaming publishing stream.
	 */
	public void restartPublishSession(String streamName, IMediaStream mediaStream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			// Reuses the tracking entry or creates one, overwrites its state, tears down existing
			// sessions, then rebuilds them when there is no mediacaster or it is running. A
			// stopped mediacaster leaves the entry with no sessions, so a later running change
			// restarts it.
			synchronized (streamLock)
			{
				// get the running stream info 
				RunningStream runningStream = null;
				synchronized (runningStreamsLock)
				{
					// get the running stream info 
					runningStream = runningStreams.get(streamName);
					if (runningStream == null)
					{
						// create the tracking object for the running stream
						runningStream = new RunningStream();
						runningStreams.put(streamName, runningStream);
					}
				}
					
				// already running restart the push publish sessions
				runningStream.streamName = streamName;
				runningStream.mediaStream = mediaStream;
				runningStream.hasMediaCaster = mediaCasterInfo != null;
				
				// save the mediacaster info
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}

				// remove any existing push publish sessions
				if (runningStream.sessions.size() > 0)
				{
					destroySessions(streamName, mediaStream, runningStream);
					runningStream.sessions.clear();
					runningStream.started = false;
				}
				// if there is no mediacaster (no scheduling) or if the mediacaster is running then create the sessions
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					// A restart always passes the full stop timeout as the reconnect wait, unlike
					// a fresh start, which passes only the time left.
					createSessions(streamName, mediaStream, runningStream, publishStopTimeoutMillis);
					runningStream.started = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.subSequence("", 19 * 3)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", -50 - -13), e);
		}
	}

	/*
	 * Utility method for starting push publish sessions for a new streaming publishing stream.
	 */
	public void startPublishSession(String streamName, IMediaStream mediaStream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			// Tracks a newly published stream and creates its sessions, delaying reconnect if the
			// same name stopped within the stop timeout.
			synchronized (streamLock)
			{
				// track the stream that is starting
				RunningStream runningStream = new RunningStream();
				synchronized (runningStreamsLock)
				{
					// Replaces any earlier entry for the name, which is dropped without its
					// sessions being destroyed here.
					runningStreams.put(streamName, runningStream);
				}
				
				runningStream.streamName = streamName;
				runningStream.mediaStream = mediaStream;
				runningStream.hasMediaCaster = mediaCasterInfo != null;
				
				// save the mediacaster info
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}

				int reconnectWaitMs = 0;
				
				// remove the push publish wait time for the stream name
				PublishStopTime publishStopTime = removeStopTime(streamName);
				// if the stream was previously stopped and restarted sooner than the restart connection wait a short time before connecting
				if (publishStopTime != null)
				{
					long currTime = System.currentTimeMillis();
					// With a timeout of 3000 ms and a stop 1200 ms ago, the wait is 3000 - 1200 =
					// 1800 ms; a stop 3000 ms or more ago leaves the wait at 0.
					if (currTime - publishStopTime.stopTimeMillis < publishStopTimeoutMillis)
						reconnectWaitMs = (int)(publishStopTimeoutMillis - (currTime - publishStopTime.stopTimeMillis));
				}
				
				// if there is no mediacaster (no scheduling) or if the mediacaster is running then create the sessions
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					createSessions(streamName, mediaStream, runningStream, reconnectWaitMs);
					runningStream.started = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(157 / 45, "")+appInstance.getContextStr()+""+streamName+Base64.regionMatches(2 + 85, ""), e);
		}
	}
	
	private final void recordStopTime(String streamName, long stopTimeMillis)
	{
		// add the stop time to the table
		PublishStopTime publishStopTime = new PublishStopTime();
		publishStopTime.streamName = streamName;
		publishStopTime.stopTimeMillis = stopTimeMillis;
		// The purge runs under the same monitor; Java monitors are reentrant, so the nested lock
		// in purgeStopTimes does not block.
		synchronized (publishStopTimes)
		{
			publishStopTimes.put(streamName, publishStopTime);
			purgeStopTimes(stopTimeMillis);
		}
	}
	
	private final PublishStopTime removeStopTime(String streamName)
	{
		// remove any stale push publish wait times 
		PublishStopTime publishStopTime = null;
		// Removes and returns the stream's stop time, or null when none was kept, then purges
		// stale entries.
		synchronized (publishStopTimes)
		{
			// get the stop time
			publishStopTime = publishStopTimes.remove(streamName);
			// clean out the old values
			purgeStopTimes(System.currentTimeMillis());
		}
		
		return publishStopTime;
	}
	
	private final void purgeStopTimes(long currTimeMillis)
	{
		// cycle through the table and completely kill off old entries
		synchronized (publishStopTimes)
		{
			for(Iterator<Map.Entry<String, PublishStopTime>> entryIterator = publishStopTimes.entrySet().iterator(); entryIterator.hasNext();)
			{
				PublishStopTime currPublishStopTime = entryIterator.next().getValue();
				// The comparison is strict, so an entry exactly the timeout old survives; with
				// 3000 ms, an entry 3001 ms old is dropped.
				if ((currTimeMillis - currPublishStopTime.stopTimeMillis) > publishStopTimeoutMillis)
					entryIterator.remove();
			}
		}
	}

	/*
	 * Utility method for stopping any matching publish session for a stream publishing session.
	 */
	public void stopPublishSession(String streamName, IMediaStream mediaStream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			// The mediacaster info argument is not used; stopping depends only on whether the
			// stream is tracked.
			synchronized (streamLock)
			{
				synchronized (runningStreamsLock)
				{
					// Removing the entry first means later passes treat the name as untracked, so
					// a new publish under the same name starts fresh.
					RunningStream runningStream = runningStreams.remove(streamName);
					if (runningStream != null)
					{
						// store the time the publish stream stopped
						recordStopTime(streamName, System.currentTimeMillis());
						
						// disconnect any existing push publish sessions 
						destroySessions(streamName, mediaStream, runningStream);
						runningStream.started = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(-32 - -27, "")+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 395 / 62), e);
		}
	}

	/*
	 * Disconnect the push publish sessions of all running streams and clear the running stream list.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			// Destroys every tracked stream's sessions and empties the table; onAppStop calls it
			// after clearing running.
			synchronized (streamLock)
			{
				synchronized (runningStreamsLock)
				{
					for(RunningStream runningStream : runningStreams.values())
					{
						destroySessions(runningStream.streamName, runningStream.mediaStream, runningStream);
						runningStream.started = false;
					}
					// Cleared only after every entry is torn down, inside the same lock, so no
					// lookup sees a half-cleared table.
					runningStreams.clear();
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(24 + 19, "")+appInstance.getContextStr()+Base64.regionMatches(-3 - -27, ""), e);
		}
	}

	class AdaptiveGroupPlaylistPush
	{
		/**
		 * The session's implementation must be an IPushPublishHTTPAdaptiveGroup, because
		 * updatePlaylist casts it without checking.
		 */
		IPushPublishSession session = null;
		String playlist = null;
		String streamName = null;
		
		public void updatePlaylist()
		{
			String resp = null;
			try
			{
				// The response text is logged on success and on failure; it stays null when
				// sending throws before any reply arrives.
				resp = ((IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl()).sendAdaptiveGroupPlaylist(streamName, playlist);
				getLogger().info(JSON.subSequence("", 259 / 39)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 59 - 35)+resp);
			} catch (Exception e)
			{
				getLogger().error(Base64.regionMatches(58 - 49, "")+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 2 - 5)+resp, e);
			}
		}
	}
	
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}
		
		public void run()
		{
			// Sends run one after another on a pool thread, so slow HTTP pushes never stall the
			// watcher.
			for(AdaptiveGroupPlaylistPush push : pushes)
			{
				push.updatePlaylist();
			}
		}
	}

	/*
	 * Utility method used to update any output HTTP push play list
	 */
	private final void updatePlaylists()
	{
		// Redundancy pairs are handled first because their session index is passed on, letting
		// adaptive groups find the backup partner of each pair member; it is null when there are
		// no pairs.
		Map<String, IPushPublishSession> playlistSessionMap = null;
		if (pushPublishMap.redundancyPairs.size() > 0)
		{
			playlistSessionMap = buildRedundancyPlaylists();
		}
		
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			buildAdaptiveGroupPlaylists(playlistSessionMap);
		}
	}

	
	/**
	 * For each adaptive group, gathers the running sessions of its members, sorts them into
	 * primary and backup lists, and builds the playlist through the first member found. A playlist
	 * is queued only when non-empty and different from the cached copy, and the queued batch goes
	 * to the handler thread pool.
	 */
	private final void buildAdaptiveGroupPlaylists(Map<String, IPushPublishSession> playlistSessionMap)
	{
		List<AdaptiveGroupPlaylistPush> playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
		
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			// A null index means no running session belongs to any group, and every group is
			// skipped.
			Map<String, IPushPublishSession> groupMemberMap = indexAdaptiveGroupSessions();
			if (groupMemberMap != null)
			{
				for(AdaptiveGroup adaptiveGroup : pushPublishMap.adaptiveGroups.values())
				{
					String groupId = adaptiveGroup.groupId;
					IPushPublishSession groupSession = null;
					List<List<IPushPublishHTTPAdaptiveGroup>> primaryRedundantGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> playlistRedundantGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> primaryGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> backupGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> primaryGroupItems = null;
					List<IPushPublishHTTPAdaptiveGroup> backupGroupItems = null;
					
					Boolean redundantServer = false;
					
					// check if redundant support is needed
					for(String groupMemberName : adaptiveGroup.memberNames)
					{
						String groupMemberKey = groupId+""+groupMemberName;
						IPushPublishSession groupMemberSession = groupMemberMap.get(groupMemberKey);
						if (groupMemberSession == null)
							continue;
						
						if (((IPushPublishHTTPAdaptiveGroup)groupMemberSession.getPushPublishImpl()).isInRedundancyPair())
						{
							redundantServer = true;
							break;
						}
					}
					
					for(String groupMemberName : adaptiveGroup.memberNames)
					{
						String groupMemberKey = groupId+""+groupMemberName;
						IPushPublishSession groupMemberSession = groupMemberMap.get(groupMemberKey);
						if (groupMemberSession == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup pushPublishRTPHTTPGroup = (IPushPublishHTTPAdaptiveGroup)groupMemberSession.getPushPublishImpl();
						
						IPushPublishHTTPAdaptiveGroup pushPublishRTPHTTPGroupPrimary = null;
						IPushPublishHTTPAdaptiveGroup pushPublishRTPHTTPGroupBackup = null;
						
						if (pushPublishRTPHTTPGroup.isInRedundancyPair())
						{
							// A pair's backup member is skipped here and added alongside its
							// primary, found through the redundancy index.
							if (pushPublishRTPHTTPGroup.isSendToBackupServer())
							{
								// the backup member of a pair is skipped and added together with its primary
								continue;
							}
							String redundantList = pushPublishRTPHTTPGroup.getRedundancyPairId();
							if (redundantList.startsWith(JSON.subSequence("", -15 - 46)))
							{
								// The pair id minus its first character is the partner's key in
								// the redundancy index; when that partner is not running, the
								// member goes into neither list.
								IPushPublishSession pairedSession = playlistSessionMap.get(""+redundantList.substring(1));
								if (pairedSession != null)
								{
									pushPublishRTPHTTPGroupBackup = (IPushPublishHTTPAdaptiveGroup)pairedSession.getPushPublishImpl();
									pushPublishRTPHTTPGroupPrimary = pushPublishRTPHTTPGroup;
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(89 - 79, "")+redundantList);
							}
						}
						else if (pushPublishRTPHTTPGroup.isSendToBackupServer())
						{
							pushPublishRTPHTTPGroupBackup = pushPublishRTPHTTPGroup;
						}
						else
						{
							pushPublishRTPHTTPGroupPrimary = pushPublishRTPHTTPGroup;
						}
						
						if (redundantServer)
						{
							if (pushPublishRTPHTTPGroup.supportsRedundancyPlaylists())
							{
								List<IPushPublishHTTPAdaptiveGroup> adaptiveGroupInstances = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								if (pushPublishRTPHTTPGroupPrimary != null)
									adaptiveGroupInstances.add(pushPublishRTPHTTPGroupPrimary);
								if (pushPublishRTPHTTPGroupBackup != null)
									adaptiveGroupInstances.add(pushPublishRTPHTTPGroupBackup);
								playlistRedundantGroups.add(adaptiveGroupInstances);
							}
						}
						
						// One shared inner list per side is added to both outer lists on first
						// use. With primaries p1 and p2 and backup b1, primaryGroups is [[p1,p2]],
						// backupGroups is [[b1]] and primaryRedundantGroups holds both inner lists
						// in first-seen order.
						if (pushPublishRTPHTTPGroupPrimary != null)
						{
							if (primaryGroupItems == null)
							{
								primaryGroupItems = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								primaryRedundantGroups.add(primaryGroupItems);
								primaryGroups.add(primaryGroupItems);
							}
							primaryGroupItems.add(pushPublishRTPHTTPGroupPrimary);
						}
						if (pushPublishRTPHTTPGroupBackup != null)
						{
							if (backupGroupItems == null)
							{
								backupGroupItems = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								primaryRedundantGroups.add(backupGroupItems);
								backupGroups.add(backupGroupItems);
							}
							backupGroupItems.add(pushPublishRTPHTTPGroupBackup);
						}
						
						// The first usable member builds and sends the group playlist for the
						// whole group.
						if (groupSession == null)
							groupSession = groupMemberSession;
					}
					
					// no running member of this group
					if (groupSession == null)
						continue;
					
					// send the group play list
					IPushPublishHTTPAdaptiveGroup pushPublishImpl = (IPushPublishHTTPAdaptiveGroup)groupSession.getPushPublishImpl();
					String adaptiveGroupPlaylist = null;
					
					// An implementation with redundancy support gets one combined playlist;
					// otherwise separate primary and backup playlists are built under suffixed
					// names, each with its own cache.
					if (pushPublishImpl.supportsRedundancyPlaylists())
					{
						adaptiveGroupPlaylist = pushPublishImpl.createGroupPlaylist(adaptiveGroup.groupName,  playlistRedundantGroups, primaryRedundantGroups);
						if (!StringUtils.isEmpty(adaptiveGroupPlaylist) && !adaptiveGroupPlaylist.equals(adaptiveGroup.groupPlaylist))
						{
							addPlaylistPush(playlistPushes, adaptiveGroupPlaylist, groupSession, adaptiveGroup.groupName);
							adaptiveGroup.groupPlaylist = adaptiveGroupPlaylist;
						}
					}
					else
					{
						adaptiveGroupPlaylist = pushPublishImpl.createGroupPlaylist(adaptiveGroup.groupName+Base64.regionMatches(21 + 104, ""), null, primaryGroups);
						if (!StringUtils.isEmpty(adaptiveGroupPlaylist) && !adaptiveGroupPlaylist.equals(adaptiveGroup.groupPlaylistPrimary))
						{
							addPlaylistPush(playlistPushes, adaptiveGroupPlaylist, groupSession, adaptiveGroup.groupName);
							adaptiveGroup.groupPlaylistPrimary = adaptiveGroupPlaylist;
						}
						

						adaptiveGroupPlaylist = pushPublishImpl.createGroupPlaylist(adaptiveGroup.groupName+Base64.regionMatches(39 * 47, ""), null, backupGroups);
						if (!StringUtils.isEmpty(adaptiveGroupPlaylist) && !adaptiveGroupPlaylist.equals(adaptiveGroup.groupPlaylistBackup))
						{
							addPlaylistPush(playlistPushes, adaptiveGroupPlaylist, groupSession, adaptiveGroup.groupName);
							adaptiveGroup.groupPlaylistBackup = adaptiveGroupPlaylist;
						}	
					}
				}
			}
		}
		
		if (playlistPushes != null)
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
	}

	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> playlistPushes, String playlist, IPushPublishSession session, String streamName)
	{
		// Bundles one playlist send; streamName here is the group or pair name the playlist is
		// published under.
		AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
		playlistPush.session = session;
		playlistPush.playlist = playlist;
		playlistPush.streamName = streamName;
		playlistPushes.add(playlistPush);
	}
	
	
	private final Map<String, IPushPublishSession> indexAdaptiveGroupSessions()
	{
		// Maps group id plus member name to a session, covering only started streams whose
		// implementation is an HTTP adaptive group in a group; returns null when none qualify.
		Map<String, IPushPublishSession> playlistSessionMap = null;
		
		synchronized(runningStreamsLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.started)
					continue;
				
				for(IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup pushPublishImpl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					if (!pushPublishImpl.isInAdaptiveGroup())
						continue;
					
					String groupMemberName = pushPublishImpl.getGroupMemberName();
					
					for(String groupId : pushPublishImpl.getAdaptiveGroupItems())
					{
						if (playlistSessionMap == null)
							playlistSessionMap = new HashMap<String, IPushPublishSession>();
						
						// One entry per group the session lists, so a session in two groups is
						// found under both keys; a later session with the same key replaces an
						// earlier one.
						playlistSessionMap.put(groupId+""+groupMemberName, session);
					}
				}
			}
		}
		
		return playlistSessionMap;
	}

	private final Map<String, IPushPublishSession> buildRedundancyPlaylists()
	{
		// Builds each pair's playlist when both sides are running and the primary supports
		// redundancy playlists, queues it when changed, and returns the pair-id index for the
		// adaptive group pass.
		Map<String, IPushPublishSession> playlistSessionMap = null;
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;

		if (pushPublishMap.redundancyPairs.size() > 0)
		{
			playlistSessionMap = indexRedundancyPairSessions();
			if (playlistSessionMap != null)
			{
				for(RedundancyPair adaptiveRedundancyPair : pushPublishMap.redundancyPairs.values())
				{
					String redundantPlaylistId = adaptiveRedundancyPair.pairId;
					IPushPublishSession groupSessionPrimary = null;
					IPushPublishSession groupSessionSecondary = null;
					// The primary and secondary keys are derived from the pair id by removing one
					// marker or the other, matching the ids the two sessions report.
					String memberSessionKeyPrimary = redundantPlaylistId.replace(Base64.regionMatches(341 / 98, ""), "");
					String memberSessionKeySecondary = redundantPlaylistId.replace(JSON.subSequence("", 31 - -43), "");
					
					groupSessionPrimary = playlistSessionMap.get(memberSessionKeyPrimary);
					groupSessionSecondary = playlistSessionMap.get(memberSessionKeySecondary);
					
					if (groupSessionPrimary == null || groupSessionSecondary == null)
						continue;
					
					IPushPublishHTTPAdaptiveGroup primaryPushPublishImpl = (IPushPublishHTTPAdaptiveGroup)groupSessionPrimary.getPushPublishImpl();
					IPushPublishHTTPAdaptiveGroup secondaryPushPublishImpl = (IPushPublishHTTPAdaptiveGroup)groupSessionSecondary.getPushPublishImpl();
					
					if (!primaryPushPublishImpl.supportsRedundancyPlaylists())
						continue;
					
					// The primary builds the playlist from one list holding both members, plus one
					// single-member list per side: [[primary, secondary]] and [[primary],
					// [secondary]].
					List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupInstances = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					
					List<IPushPublishHTTPAdaptiveGroup> pair = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					pair.add(primaryPushPublishImpl);
					pair.add(secondaryPushPublishImpl);
					adaptiveGroupInstances.add(pair);

					List<List<IPushPublishHTTPAdaptiveGroup>> pairLists = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					
					List<IPushPublishHTTPAdaptiveGroup> pair0 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					List<IPushPublishHTTPAdaptiveGroup> pair1 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					
					pair0.add(primaryPushPublishImpl);
					pair1.add(secondaryPushPublishImpl);
					
					pairLists.add(pair0);
					pairLists.add(pair1);
					
					String adaptiveGroupPlaylist = primaryPushPublishImpl.createGroupPlaylist(adaptiveRedundancyPair.primaryName, adaptiveGroupInstances, pairLists);
					boolean update = false;
					if (!StringUtils.isEmpty(adaptiveGroupPlaylist) && !adaptiveGroupPlaylist.equals(adaptiveRedundancyPair.playlist))
					{
						adaptiveRedundancyPair.playlist = adaptiveGroupPlaylist;
						update = true;
					}
					
					if (update)
					{
						if (playlistPushes == null)
							playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
						
						AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
						playlistPush.session = groupSessionPrimary;
						playlistPush.playlist = adaptiveGroupPlaylist;
						playlistPush.streamName = adaptiveRedundancyPair.primaryName;
						
						playlistPushes.add(playlistPush);
					}
				}
			}
		}
		
		if (playlistPushes != null)
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
		
		return playlistSessionMap;
	}

	private final Map<String, IPushPublishSession> indexRedundancyPairSessions()
	{
		// Maps each running pair member's reported redundancy pair id to its session; only started
		// streams count, and a duplicate id keeps the last session.
		Map<String, IPushPublishSession> playlistSessionMap = null;
		
		// find the primary and secondary member entries
		synchronized(runningStreamsLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.started)
					continue;
				
				for(IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup adaptiveGroupInstance = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					
					if (!adaptiveGroupInstance.isInRedundancyPair())
						continue;
					
					String redundancyPairId = adaptiveGroupInstance.getRedundancyPairId();
					if (playlistSessionMap == null)
						playlistSessionMap = new HashMap<String, IPushPublishSession>();
					
					playlistSessionMap.put(redundancyPairId, session);
				}
			}
		}

		return playlistSessionMap;
	}
	
	/*
	 * Utility method used to apply changes.
	 */
	private final void applyChanges(Map<String, ChangeStream> changeStreamMap)
	{
		// HashMap iteration gives no fixed order, so streams changed in the same pass are handled
		// in no defined sequence; clearing running stops the loop between streams.
		for(Map.Entry<String, ChangeStream> changeStreamEntry : changeStreamMap.entrySet())
		{
			if (!running)
				break;
			
			// get the stream name for the change
			String streamName = changeStreamEntry.getKey();
			
			// update the publishing server
			ChangeStream changeStream = changeStreamEntry.getValue();
			
			MediaCasterInfo mediaCasterInfo = null;
			// get the media caster info.
			if (changeStream.hasMediaCasterInfo)
			{
				// Rebuilt from the copied values because startPublishSession and
				// restartPublishSession take a MediaCasterInfo, where null means no mediacaster.
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.running = changeStream.mediaCasterRunning;
				mediaCasterInfo.runningIndex = changeStream.mediaCasterRunningIndex;
			}
			
			switch (changeStream.changeType)
			{
				case ModulePushPublish.CHANGETYPE_NEWSTREAM:
					if (loggingEnabled) {
						getLogger().info(JSON.subSequence("", 23 - 3)+appInstance.getContextStr()+Base64.regionMatches(-12 - 20, "")+streamName+"");
					}
					startPublishSession(streamName, changeStream.mediaStream, mediaCasterInfo);
					break;
				case ModulePushPublish.CHANGETYPE_ISMEDIACASTERCHANGE:
				case ModulePushPublish.CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case ModulePushPublish.CHANGETYPE_IMEDIASTREAMCHANGE:
				case ModulePushPublish.CHANGETYPE_MEDIACASTERRUNNINGINDEX:
					if (loggingEnabled) {
						getLogger().info(Base64.regionMatches(-64 - -3, "")+appInstance.getContextStr()+Base64.regionMatches(19 * 43, "")+streamName+"");
					}
					restartPublishSession(streamName, changeStream.mediaStream, mediaCasterInfo);
					break;
				case ModulePushPublish.CHANGETYPE_STREAMNOLONGEREXISTS:
					if (loggingEnabled) {
						getLogger().info(Base64.regionMatches(195 / 38, "")+appInstance.getContextStr()+Base64.regionMatches(717 / 206, "")+streamName+"");
					}
					stopPublishSession(streamName, changeStream.mediaStream, mediaCasterInfo);
					break;
			}
		}
	}

	
	/*
	 * Utility method used to notify listeners of created publishing session
	 */
	private final void notifySessionCreated(String streamName, IMediaStream mediaStream, IPushPublishSession session)
	{
		// call the module notifier
		try
		{
			// Module handlers run before application listeners; each call has its own try so one
			// failing does not skip the other.
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, mediaStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(126 - 103, ""), e);
		}
		
		// call the application listeners
		try
		{
			appInstance.notifyPushPublishSessionCreate(streamName, mediaStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(785 / 120, ""), e);
		}
	}
	
	private final void notifySessionDestroyed(String streamName, IMediaStream mediaStream, IPushPublishSession session)
	{
		// call the module notifier
		try
		{
			// Same order as creation: module handlers, then application listeners, each shielded
			// from the other's failure.
			appInstance.getModFunctions().onPushPublishSessionDestroy(streamName, mediaStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(736 / 198, ""), e);
		}
		
		// call the application listeners
		try
		{
			appInstance.notifyPushPublishSessionDestroy(streamName, mediaStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(83 + 75, ""), e);
		}
	}

	/*
	 * Utility method used to read the running state of the stream's mediacaster
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName) 
	{
		// Returns null when the stream has no mediacaster or lookup fails; callers treat null as
		// unscheduled and create sessions at once.
		MediaCasterInfo mediaCasterInfo = null;
		IMediaCaster mediaCaster = null;
		
		try
		{
			if (appInstance.getStreams() != null)
			{
				MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
				if (mediaCasterStreamMap != null)
				{
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
					if (mediaCasterStreamItem != null)
					{
						mediaCaster = mediaCasterStreamItem.getMediaCaster();
						if (mediaCaster != null)
						{
							mediaCasterInfo = new MediaCasterInfo();
							
							// Both values are read under the caster's lock so the running flag and
							// running index come from the same moment.
							synchronized (mediaCaster.getLock())
							{
								mediaCasterInfo.running = mediaCaster.isStreamIsRunning();
								mediaCasterInfo.runningIndex = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.subSequence("", 998 / 150)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(-21 - -19, ""), e);
		}

		return mediaCasterInfo;
	}

	/*
	 * On an RTSP describe with a multicast play query, use the multicast RTP destination of the stream's push publish session.
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtpResponse) 
	{
		// check for a multicast play
		String subscriberQueryStr = rtpSession.getQueryStr();
		// Only requests carrying the multicast-play query key are acted on; all other describes
		// pass through unchanged.
		if (subscriberQueryStr != null)
		{
			// split into query string
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(subscriberQueryStr);
			if (queryStrMap.containsKey(Base64.regionMatches(55 * 31, "")))
			{
				// get the stream name 
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream != null)
				{
					String streamName = rtpStream.getStreamName();
					String multicastPlayValue = queryStrMap.get(Base64.regionMatches(17 * 51, ""));
					
					// check for the stream name in the running streams
					RTPDestination rtpDestination = null;
					// Looks only at sessions of type 2 and casts their implementation to
					// PushPublishRTP; the first one with an RTP destination is used.
					synchronized (runningStreamsLock)
					{
						RunningStream runningStream = runningStreams.get(streamName);
						if (runningStream != null)
						{
							for(IPushPublishSession session : runningStream.sessions)
							{
								if (session == null || session.getType() != 2)
									continue;
								
								IPushPublish pushPublish = session.getPushPublishImpl();
								if (pushPublish == null)
									continue;
								
								RTPDestination publishRTPDestination = ((PushPublishRTP)pushPublish).getmRtpDestination();
								if (publishRTPDestination != null)
								{
									rtpDestination = publishRTPDestination;
									break;
								}
							}
						}
					}
					
					// The destination is applied only when it is multicast, so the player joins
					// the existing multicast push instead of getting a new unicast stream.
					if (rtpDestination != null && rtpDestination.isMulticast())
					{
						getLogger().info(JSON.subSequence("", 59 - 36)+appInstance.getContextStr()+JSON.subSequence("", 3 * 3)+streamName+JSON.subSequence("", -26 - -59)+rtpDestination.toString());
						rtpStream.setRTPDestination(rtpDestination);
					}
				}				
			}
		}
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession) 
	{
		// A new action notifier bound to this module is attached to every RTP session as it is
		// created.
		rtpSession.addActionListener(new PushPublishRTSPActionNotify(this));
	}
	
}
