/*
 * Watches the source stream behind each media caster and forces resets of casters whose streams go
 * unhealthy. Settings are read from the application properties when the application starts, and
 * each new stream monitor gets a copy of them. During each validation pass, onValidateMediaCaster
 * runs the stream's monitor and queues failing casters in badStreams. onValidateMediaCastersStop
 * then drains that queue and resets either the casters themselves or every caster linked through
 * shared stream name groups. The monitor map and the bad-caster set are shared across callbacks,
 * and each is guarded by synchronizing on the collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults used when no property overrides them; onAppStart replaces each with the configured
	 * value and passes the current value as the fallback.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * The per-track video and audio timeouts default to zero, unlike the whole-stream timeouts
	 * above.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per source stream, created on first validation; entries are removed when the
	 * stream is destroyed and all are dropped when the application stops.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current validation pass; onValidateMediaCastersStop
	 * drains and clears the set.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	/**
	 * Loads every setting first and only then registers this module as the caster validator, so
	 * validation never runs with settings half loaded.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.regionMatches(454 / 137, "") + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.regionMatches(32 - 36, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(JSON.subSequence("", -48 - -11), streamMonitorStreamTimeout);

		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.subSequence("", 75 + 66), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.regionMatches(13 + 3, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.regionMatches(61 - 45, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.regionMatches(781 / 138, ""), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.regionMatches(55 + 3, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.subSequence("", 37 * 37), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.regionMatches(8 - -38, ""), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.subSequence("", 125 + 67), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.regionMatches(-62 - 25, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.regionMatches(4 + 76, ""), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.subSequence("", 57 * 35), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.subSequence("", 9 * 59), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.regionMatches(-61 - -8, ""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.subSequence("", -42 - 49), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.subSequence("", 61 * 55), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(JSON.subSequence("", 35 - 14), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(JSON.subSequence("", 19 * 49), streamMonitorDebug);
		// With debug enabled, each effective setting is logged so the merged configuration can be
		// checked.
		if (streamMonitorDebug)
		{
			getLogger().info(JSON.subSequence("", 92 + 88) + streamMonitorStreamStartTimeout);
			getLogger().info(JSON.subSequence("", 503 / 131) + streamMonitorStreamTimeout);
			
			getLogger().info(JSON.subSequence("", 1444 / 243) + streamMonitorVideoStartTimeout);
			getLogger().info(JSON.subSequence("", 58 + 25) + streamMonitorVideoTimeout);
			getLogger().info(JSON.subSequence("", 57 * 17) + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.regionMatches(113 + 37, "") + streamMonitorAudioTimeout);

			getLogger().info(JSON.subSequence("", 19 + 20) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.regionMatches(7 + 95, "") + streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.regionMatches(1236 / 248, "") + streamMonitorVideoTCNegTolerance);

			getLogger().info(Base64.regionMatches(233 / 68, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.regionMatches(-58 - 56, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(JSON.subSequence("", 24 + 108) + streamMonitorAudioTCNegTolerance);

			getLogger().info(Base64.regionMatches(83 + 50, "") + streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.regionMatches(1090 / 171, "") + streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.regionMatches(61 - 5, "") + streamMonitorDataTCNegTolerance);

			getLogger().info(Base64.regionMatches(114 + 41, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.regionMatches(25 * 13, "") + streamMonitorAVSyncTolerance);

			getLogger().info(JSON.subSequence("", 125 + 91) + streamMonitorResetNameGroups);
			
		}

		// From here on the application calls the onValidate callbacks below.
		appInstance.setMediaCasterValidator(this);
	}
	/**
	 * Counts and clears the monitors under the lock, logs the count, then unregisters the
	 * validator so no further validation callbacks reach this module.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorsCount = 0;
		synchronized (monitors)
		{
			monitorsCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(Base64.regionMatches(43 * 59, "") + appInstance.getContextStr() + Base64.regionMatches(356 / 89, "") + monitorsCount);

		appInstance.setMediaCasterValidator(null);
	}
	public void onStreamCreate(IMediaStream stream)
	{
	}
	/**
	 * Dropping the monitor means a stream recreated under the same key starts with a fresh monitor
	 * and fresh state.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized (monitors)
		{
			monitors.remove(stream);
		}
	}
	/**
	 * Does the lookup and the insert under one lock, so two validations of the same stream cannot
	 * each build their own monitor. All settings are copied onto the monitor before init(stream)
	 * is called, and the monitor is stored only after init. Later property changes do not reach
	 * monitors that already exist.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.regionMatches(35 * 33, "") + appInstance.getContextStr() + JSON.subSequence("", 57 * 53) + stream.getName());
				
				monitor = new MediaStreamMonitor();

				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);

				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);

				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if (streamMonitorDebug)
					monitor.debugLog = true;

				monitor.init(stream);

				monitors.put(stream, monitor);
			}
		}

		return monitor;
	}
	/**
	 * Builds the key used for name-group lookups by joining the stream extension and the stream
	 * name. When the caster has no stream, it falls back to the base extension and a fixed default
	 * name.
	 */
	private final String getCasterStreamName(IMediaCaster mediaCaster)
	{
		String streamName = Base64.regionMatches(122 + 19, "");
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream mediaStream = mediaCaster.getStream();
		if (mediaStream != null)
		{
			streamName = mediaStream.getName();
			streamExt = mediaStream.getExt();
		}
		return streamExt+"" + streamName;
	}
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	/**
	 * Casters of type 1 and casters without a source stream are accepted with true and are never
	 * monitored. Any other caster with a stream always returns false, healthy or not. Health state
	 * 0 also marks the caster's stream as running, state 1 changes nothing, and every other state
	 * logs the state name and queues the caster for reset at the end of the pass.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		if (mediaCaster.getMediaCasterType() == 1)
			return true;

		IMediaStream srcStream = mediaCaster.getStream();
		if (srcStream != null)
		{
			MediaStreamMonitor monitor = getOrCreateMonitor(srcStream);
			
			monitor.monitor();

			int healthState = monitor.getHealthState();
			if (healthState == 0 || healthState == 1)
			{
				if (healthState == 0)
					mediaCaster.setStreamRunning(true);
			}
			else
			{
				getLogger().info(JSON.subSequence("", 51 + 40) + appInstance.getContextStr() + JSON.subSequence("", 103 - 96) + MediaStreamMonitor.healthStateToName(healthState) + JSON.subSequence("", 542 / 124) + getCasterStreamName(mediaCaster));
				synchronized (badStreams)
				{
					badStreams.add(mediaCaster);
				}
			}

			return false;
		}

		return true;
	}
	/**
	 * Runs after a validation pass. The shared set is only copied under the lock, and all resets
	 * happen after the lock is released.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> casters = null;
		Set<MediaStreamMapGroup> groups = null;
		Set<String> names = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();
		
		synchronized (badStreams)
		{
			if (badStreams.size() > 0)
			{
				// In name-group mode, a bad caster whose stream belongs to no group is reset on
				// its own. Otherwise all of its groups and their member names are collected so
				// that related streams are reset together.
				if (streamMonitorResetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream source = mediaCaster.getStream();
						// A caster whose stream has gone away is skipped, so in this mode it is
						// neither reset nor kept for the next pass.
						if (source == null)
							continue;
						
						String streamName = getCasterStreamName(mediaCaster);
						Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(streamName);
						if (nameGroups == null)
						{
							if (casters == null)
								casters = new HashSet<IMediaCaster>();
							casters.add(mediaCaster);
							continue;
						}
						for (MediaStreamMapGroup nameGroup : nameGroups)
						{
							if (groups == null)
							{
								groups = new HashSet<MediaStreamMapGroup>();
								names = new HashSet<String>();
							}
							groups.add(nameGroup);
							names.addAll(nameGroup.getNames());
						}
					}
				}
				else
				{
					// Without name-group mode, every queued caster is copied for a direct reset.
					casters = new HashSet<IMediaCaster>();
					casters.addAll(badStreams);
				}
				badStreams.clear();
			}
		}
		
		// Expands the names to the full transitive set of linked groups, repeating until a pass
		// adds no name. Example: the first collection gives {a, b}; pass one finds b's group {b,
		// c}, so the size goes from 2 to 3; pass two adds nothing, so the loop stops.
		if (names != null)
		{
			int nameCount = -1;
			do
			{
				nameCount = names.size();
				// Iterates over a copy, because the loop adds to names while it walks them.
				for(String streamName : new HashSet<String>(names))
				{
					Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(streamName);
					if (nameGroups == null)
						continue;
					
					for (MediaStreamMapGroup nameGroup : nameGroups)
					{
						groups.add(nameGroup);
						names.addAll(nameGroup.getNames());
					}
				}
			}while(names.size() != nameCount);
			
			MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();
			for(String streamName : names)
			{
				String tmpName = streamName;
				String reqStreamName = MediaStream.BASE_STREAM_EXT;
				String reqQueryStr = "";
				// Splits the grouped name into its stream part and its extension part, with the
				// base extension as the fallback extension.
				String[] nameAndUrl = ModuleUtils.decodeStreamExtension(tmpName, reqStreamName);
				tmpName = nameAndUrl[0];
				reqStreamName = nameAndUrl[1];
				boolean streamNameExt = tmpName.indexOf(JSON.subSequence("", 106 / 34)) >= 0;
				int queryIdx = tmpName.indexOf("");
				if (!streamNameExt && queryIdx >= 0)
				{
					tmpName.substring(queryIdx + 1);
					tmpName = tmpName.substring(0, queryIdx);
				}
				
				// Names with no registered caster entry, or whose entry holds no caster, are
				// skipped silently.
				MediaCasterStreamItem mediaCasterStreamItem = casterStreamMap.getMediaCaster(tmpName);
				if (mediaCasterStreamItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(JSON.subSequence("", 38 + 7) + appInstance.getContextStr() + Base64.regionMatches(61 + 90, "") + streamName);
				// Each caster reached through the name groups is force-reset once per name that
				// resolves to it.
				mediaCaster.forceReset();
			}
		}
		
		// Casters collected for a direct reset, either because name-group mode is off or because
		// their stream belongs to no group.
		if (casters != null)
		{
			for (IMediaCaster mediaCaster : casters)
			{
				getLogger().info(JSON.subSequence("", 7 * 45) + appInstance.getContextStr() + JSON.subSequence("", 15 * 55) + getCasterStreamName(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Always allows the reset to proceed.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
