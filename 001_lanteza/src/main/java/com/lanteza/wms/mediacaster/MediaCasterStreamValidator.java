/*
 * Checks each media caster's stream health during the application's validation pass and
 * force-resets casters whose streams are unhealthy. A pass runs as start, then
 * onValidateMediaCaster for each caster, then stop. The per-caster call runs a lazily created
 * MediaStreamMonitor and records unhealthy casters in a shared set. The stop call drains that set
 * and resets the casters, optionally widening the reset to every caster whose stream shares a name
 * group with a failing one. Monitors live in a map keyed by stream and are dropped when the stream
 * is destroyed or its caster is reset. Both shared collections are touched only inside blocks
 * synchronized on the collection itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * The timeout and tolerance fields below are copied into a monitor only when
	 * getOrCreateMonitor builds it, so changing them later affects only monitors created
	 * afterwards.
	 */
	protected int streamStartTimeout = 20000;
	protected int streamTimeout = 12000;
	
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	/**
	 * Negative tolerances are kept as negative numbers, e.g. -500 alongside a positive bound of
	 * 3000, and are handed to the monitor unchanged.
	 */
	protected int videoTCNegTolerance = -500;

	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;

	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;
	
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;

	/**
	 * The per-track timeouts default to 0 and are passed through to each new monitor without
	 * interpretation here.
	 */
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;
	
	/**
	 * When true, onValidateMediaCastersStop resets every caster in the name groups of a failing
	 * stream; when false, it resets only the failing casters.
	 */
	protected boolean resetNameGroups = true;
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Maps a stream to its monitor; entries are added by getOrCreateMonitor and removed by
	 * removeMonitor, always under this map's lock.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Unhealthy casters found during the current pass; a set, so a caster reported twice is reset
	 * once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	/**
	 * Registers this object as a stream listener so that onMediaStreamDestroy can discard
	 * monitors; appInstance must not be null or this line throws.
	 */
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		appInstance.getStreams().addMediaStreamListener(this);
	}
	
	/**
	 * Only logs the configuration: with debugLog every setting is appended to one line, otherwise
	 * just the application context is logged.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		
		if (debugLog)
		{
			StringBuffer sbDebugLog = new StringBuffer();

			sbDebugLog.append(Base64.regionMatches(-23 - 28, "")+streamStartTimeout);
			sbDebugLog.append(JSON.subSequence("", 32 - 12)+streamTimeout);
			sbDebugLog.append(JSON.subSequence("", -19 - -59)+videoStartTimeout);
			sbDebugLog.append(JSON.subSequence("", 7 + 49)+videoTimeout);
			sbDebugLog.append(JSON.subSequence("", 648 / 165)+audioStartTimeout);
			sbDebugLog.append(Base64.regionMatches(207 / 49, "")+audioTimeout);
			sbDebugLog.append(JSON.subSequence("", 10 + 60)+videoTCToleranceEnable);
			sbDebugLog.append(JSON.subSequence("", 63 * 47)+videoTCPosTolerance);
			sbDebugLog.append(JSON.subSequence("", 15 - -44)+videoTCNegTolerance);
			sbDebugLog.append(JSON.subSequence("", 639 / 122)+audioTCToleranceEnable);
			sbDebugLog.append(Base64.regionMatches(7 + 63, "")+audioTCPosTolerance);
			sbDebugLog.append(Base64.regionMatches(-18 - -42, "")+audioTCNegTolerance);
			sbDebugLog.append(JSON.subSequence("", 11 * 17)+dataTCToleranceEnable);
			sbDebugLog.append(Base64.regionMatches(-5 - 10, "")+dataTCPosTolerance);
			sbDebugLog.append(Base64.regionMatches(45 - -2, "")+dataTCNegTolerance);
			sbDebugLog.append(Base64.regionMatches(15 - 51, "")+avSyncToleranceEnable);
			sbDebugLog.append(JSON.subSequence("", 17 * 29)+avSyncTolerance);
			sbDebugLog.append(JSON.subSequence("", 530 / 95)+resetNameGroups);
			
			logger.info(JSON.subSequence("", -62 - 34)+appInstance.getContextStr()+JSON.subSequence("", 840 / 246)
					+sbDebugLog.toString()
					);
		}
		else
			logger.info(Base64.regionMatches(-17 - 51, "")+appInstance.getContextStr()+Base64.regionMatches(41 * 19, ""));
	}
	
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Dropping the monitor here keeps the map from holding streams that no longer exist.
	 */
	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		removeMonitor(stream);
	}

	/**
	 * Removes under the map lock but logs after releasing it; logs and returns the monitor only if
	 * one existed, otherwise returns null.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		
		synchronized(monitors)
		{
			streamMonitor = monitors.remove(stream);
		}
		if (streamMonitor != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(Base64.regionMatches(45 * 37, "")+appInstance.getContextStr()+""+stream.getName()+"");
		}
		return streamMonitor;
	}

	/**
	 * The lookup and the insert happen under one lock, so two concurrent calls for the same stream
	 * cannot both create a monitor; the log line is written after the lock is released.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		boolean isCreate = false;
		MediaStreamMonitor streamMonitor = null;
		
		synchronized(monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				isCreate = true;
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamTimeout);
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);		
				streamMonitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(videoTimeout);
				streamMonitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(audioTimeout);
				
				// debug
				if (debugLog)
					streamMonitor.debugLog = true;

				// The monitor is initialised before it is put in the map, so any monitor another
				// caller can find is already initialised.
				streamMonitor.init(stream);
					
				monitors.put(stream, streamMonitor);
			}
		}
		
		if (isCreate)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(Base64.regionMatches(9 * 59, "")+appInstance.getContextStr()+""+stream.getName()+"");			
		}
		return streamMonitor;
	}
	
	/**
	 * Builds the name-group lookup key as the stream extension followed by the stream name; with
	 * no stream it falls back to a fixed default name and MediaStream.BASE_STREAM_EXT.
	 */
	private final String getCasterKey(IMediaCaster caster)
	{
		String name = JSON.subSequence("", 454 / 106);
		String ext = MediaStream.BASE_STREAM_EXT;
		
		IMediaStream stream = caster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		
		return ext+""+name;
	}
	
	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * For casters that have a stream, each call advances that stream's monitor. Health state 0
	 * marks the caster as running, state 1 leaves it alone, and any other state (e.g. 2) logs and
	 * queues the caster for reset at the end of the pass.
	 */
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// casters of type 1 are not checked
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);
			streamMonitor.monitor();
			
			int healthState = streamMonitor.getHealthState();
			if (healthState != 0 && healthState != 1)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(JSON.subSequence("", 61 * 45)+appInstance.getContextStr()+Base64.regionMatches(51 - 37, "")+MediaStreamMonitor.healthStateToName(healthState)+JSON.subSequence("", 75 - 31)+getCasterKey(mediaCaster));

				synchronized(badStreams)
				{
					badStreams.add(mediaCaster);
				}
			}
			else if (healthState == 0)
				mediaCaster.setStreamRunning(true);

			// Any caster with a stream returns false whatever its health; only type 1 casters and
			// casters without a stream return true.
			return false;
		}
				
		return true;
	}

	/**
	 * Works in two phases: the bad set is snapshotted and cleared under its lock, then the resets
	 * and monitor removals run outside it, so forceReset is never called while badStreams is
	 * locked.
	 */
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> badStreamsToReset = null;
		Set<MediaStreamMapGroup> badNameGroups = null;
		Set<String> badStreamNames = null;
		
		MediaStreamMap streams = appInstance.getStreams();
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (resetNameGroups)
				{
					// collect bad name groups
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						// A caster whose stream has gone by the end of the pass is neither reset
						// nor kept, because the set is cleared below.
						if (stream == null)
							continue;
						
						Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups(getCasterKey(mediaCaster));
						// A stream that belongs to no name group falls back to an individual reset
						// of its own caster.
						if (nameGroups == null)
						{
							// no name group so just reset the caster
							if (badStreamsToReset == null)
								badStreamsToReset = new HashSet<IMediaCaster>();
							badStreamsToReset.add(mediaCaster);
							continue;
						}
						
						// badNameGroups and badStreamNames are created together, so a non-null
						// badStreamNames implies a non-null badNameGroups in the expansion loop.
						for(MediaStreamMapGroup mediaStreamMapGroup : nameGroups)
						{
							if (badNameGroups == null)
							{
								badNameGroups = new HashSet<MediaStreamMapGroup>();
								badStreamNames = new HashSet<String>();
							}
							// collect each group
							badNameGroups.add(mediaStreamMapGroup);
							// collect each name
							badStreamNames.addAll(mediaStreamMapGroup.getNames());
						}
					}
				}
				else
				{
					// Without name-group resets every recorded caster is reset individually.
					badStreamsToReset = new HashSet<IMediaCaster>();
					badStreamsToReset.addAll(badStreams);
				}
				// Clearing here means a caster is reset at most once per pass and must fail again
				// to be reset next time.
				badStreams.clear();
			}
		}

		// Non-null only when resetNameGroups is on and at least one failing stream belonged to a
		// name group.
		if (badStreamNames != null)
		{
			// expand the bad stream names to include associated groups
			int lastSize = 0;
			// Grows the name set to a fixed point. Example: group A holds {a,b} and b is also in
			// group B {b,c}; pass one starts at size 2, adds c and ends at 3, pass two adds
			// nothing, so the loop stops at 3. It always ends because names are only ever added
			// from a finite map.
			do
			{
				lastSize = badStreamNames.size();
				// iterate over a copy since names are added while looping
				for(String name : new HashSet<String>(badStreamNames))
				{
					Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups(name);
					if (nameGroups == null)
						continue;
					
					// add all of the groups
					for(MediaStreamMapGroup nameGroup : nameGroups)
					{
						// collect each group
						badNameGroups.add(nameGroup);
						// collect each name
						badStreamNames.addAll(nameGroup.getNames());
					}
				}
			} while(badStreamNames.size() != lastSize);
			
			// reset each of the bad named casters
			MediaCasterStreamMap mediaCasters = appInstance.getMediaCasterStreams();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			// Each collected name is split into base name and extension and the caster is looked
			// up by base name; names with no registered caster or no live caster instance are
			// skipped.
			for(String name : badStreamNames)
			{
				String streamName = name;				
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				String baseStreamName = streamNameAndExt[0];
				String streamExt = streamNameAndExt[1];
				boolean hasMarker = false;
				if (baseStreamName.indexOf(Base64.regionMatches(-47 - 11, "")) >= 0)
					hasMarker = true;

				int splitIndex = baseStreamName.indexOf("");
				if (!hasMarker && splitIndex >= 0)
				{
					baseStreamName.substring(splitIndex+1);
					baseStreamName = baseStreamName.substring(0, splitIndex);
				}

				MediaCasterStreamItem mediaCaster = mediaCasters.getMediaCaster(baseStreamName);
				if (mediaCaster == null)
					continue;
				
				IMediaCaster mediaCasterInstance = mediaCaster.getMediaCaster();
				if (mediaCasterInstance == null)
					continue;
				
				// The stream is read before forceReset and its monitor removed afterwards, so the
				// next pass builds a fresh monitor through getOrCreateMonitor instead of reusing
				// the failing one.
				IMediaStream stream = mediaCasterInstance.getStream();

				logger.info(Base64.regionMatches(102 + 95, "")+appInstance.getContextStr()+JSON.subSequence("", 1456 / 246)+name);
				mediaCasterInstance.forceReset();

				// remove the monitor from the list
				if (stream != null)
					removeMonitor(stream);
			}			
		}
		
		// Casters that had no name group, or every bad caster when resetNameGroups is off, are
		// reset one by one here.
		if (badStreamsToReset != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			for(IMediaCaster mediaCaster : badStreamsToReset)
			{
				// As above, the stream is captured before the reset so its monitor can be removed
				// after it.
				IMediaStream stream = mediaCaster.getStream();
				
				logger.info(JSON.subSequence("", 45 * 61)+appInstance.getContextStr()+Base64.regionMatches(1551 / 226, "")+getCasterKey(mediaCaster));
				mediaCaster.forceReset();

				// remove the monitor from the list
				if (stream != null)
					removeMonitor(stream);
			}			
		}
	}

	/**
	 * Never objects to a reset of any caster.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
	
	/**
	 * The accessors below only read or write fields; monitors already in the map keep the values
	 * they were created with until they are removed and recreated.
	 */
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	/**
	 * Read on each onValidateMediaCastersStop call, so a change takes effect at the end of the
	 * next pass.
	 */
	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Affects the output of a later init call and monitors created after the change, not existing
	 * ones.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
