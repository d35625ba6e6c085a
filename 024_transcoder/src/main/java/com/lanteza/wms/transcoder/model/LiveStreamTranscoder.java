/*
 * Manages transcoding for one live stream. The constructor checks licensing data and throws
 * LicensingException if the check fails. init tries template entries until one loads into a
 * TranscoderStream, applies property overrides, and then initializes the TranscoderSession and the
 * stream with it. After that, packets and metadata go to the session only while the license holder
 * reports valid, and reset, close and shutdown are passed to the stream and session in a fixed
 * order. Registered ILiveStreamTranscoderActionNotify listeners are told of each lifecycle step
 * through a snapshot copy, and each callback is isolated in its own try/catch.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Extends LiveStreamTranscoderBase, whose init runs inside this class's init and provides the
 * properties object read there as super.properties.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both objects are created with the transcoder, so their getters never return null. They are
	 * initialized only in init: the session handles packets and the stream holds the loaded
	 * template.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * These defaults stay in effect unless init finds a matching property or a setter changes
	 * them. Because init falls back to the current value, a setter call made before the property
	 * read survives when no property is set.
	 */
	private int videoDecodingBuffers = 2;							// can be set through Properties
	private int videoEncodingBuffers = 2;							// can be set through Properties
	private int audioDecodingBuffers = 1;							// can be set through Properties
	private int audioEncodingBuffers = 2; 							// can be set through Properties
	/**
	 * Read only in init through getPropertyLong; there is no setter, so after init it changes only
	 * if init runs again.
	 */
	private long streamNameGroupDelayStartTimeout = 5000L;			// can be set through Properties

	/**
	 * Sorting switch, buffer size and flush interval; each can be overridden by properties in init
	 * or changed later by its setter.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * init fills both from the application's transcoder context. templateDir then has its
	 * placeholders expanded, and templateName is split into entries that are tried in order.
	 */
	private String templateName = null;
	private String templateDir = null;
	/**
	 * A HashSet, so registering the same listener twice keeps one entry; every read or write of it
	 * holds a lock on the set.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Stored as doubles, so a fractional rate such as 29.97 is kept exactly; both are overridable
	 * by properties in init.
	 */
	private double sourceStreamFrameRate = 29.97;				// can be set through Properties
	private double sourceStreamMaxFrameRate = 80;				// can be set through Properties
	
	/**
	 * Checked before every packet and metadata hand-off. While it is not valid, that data is
	 * dropped without a log entry.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set from the init argument and replaceable through setStream.
	 */
	private IMediaStream stream = null;
	/**
	 * Both flags default to true and can be overridden by properties in init or changed by their
	 * setters.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	private int transcoderType = 1;
	
	/**
	 * Reads a string key and a BigInteger from MediaStreamBase.sinfo. RTMPRequestAdapter.fS turns
	 * the BigInteger's bytes into text using that key, and the text must contain two required
	 * substrings; if either is absent, LicensingException is thrown.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
        try
        {
            String keyStr = (String) MediaStreamBase.sinfo.get("");
            String tmp0 = "";
            String tmp1 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
            // The substring searched for is an sinfo value, then tmp0, then a constant suffix from
            // RTMPRequestAdapter.fN. An indexOf result below zero means it is missing.
            if (tmp1.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(117 - 71, "")) + tmp0 + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
            {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
            // Second required substring, built the same way from a different sinfo entry and
            // suffix.
            if (tmp1.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.subSequence("", 25 * 17)) + tmp0 + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
            {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
        }
        catch (Exception e)
        {
            // Every exception lands here, including the two thrown above and any
            // ClassCastException or NullPointerException from a missing or mistyped sinfo entry.
            // Callers therefore always get a LicensingException with the same message.
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }	
	}

	/**
	 * Same check with logging on, so an unsupported platform also writes a warning.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when both system property values are present, osName equals one of two
	 * accepted strings, and javaVendor equals a single accepted string. Any other combination,
	 * including a null vendor, returns false.
	 */
	public static boolean isTranscoderAvailable(boolean doLog)
	{
		boolean rt = false;
		
		String javaVendor = System.getProperty(Base64.regionMatches(47 * 21, ""));
		String osName = System.getProperty(JSON.subSequence("", 52 - -3));
		
		// If the property is missing, osName is taken from the commons-lang OS flags. On an OS
		// none of the flags match, it stays null and the method returns false.
		if (osName == null)
		{
			if(SystemUtils.IS_OS_WINDOWS)
				osName = Base64.regionMatches(-23 - 63, "");
			else if(SystemUtils.IS_OS_LINUX)
				osName = JSON.subSequence("", 96 + 80);
			else if(SystemUtils.IS_OS_MAC_OSX)
				osName = JSON.subSequence("", 914 / 140);
		}
		
		if (javaVendor != null && osName != null)
		{
			if((osName.equals(JSON.subSequence("", 98 + 25)) || osName.equals(Base64.regionMatches(30 - 4, ""))) && javaVendor.equals(Base64.regionMatches(1440 / 250, "")))
				rt = true;
		}
		
		// The warning includes the actual osName and javaVendor values, either of which may be
		// null, so the rejected combination shows in the log.
		if(doLog && !rt)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 5 * 27) + osName + JSON.subSequence("", 22 + 3) +javaVendor);
		}
		
		return rt;
	}

	/**
	 * Listeners get onInitStart before super.init runs, so their callbacks see the transcoder
	 * before the base class has received the stream and application instance.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transcoderName,IApplicationInstance appInstance, LiveStreamTranscoderItem defaultTranscoderItem)
	{
		notifyInitStart(streamName, transcoderName, appInstance, defaultTranscoderItem);
		
		super.init(streamName, stream, transcoderName, appInstance, defaultTranscoderItem);
		this.stream = stream;

		// These values overwrite anything set earlier through setTemplateName or setTemplateDir.
		LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderApplicationContext.getTemplateName();
		templateDir = transcoderApplicationContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// Placeholder values used to expand templateDir: the vhost name, the vhost home path, the
		// application name and the instance name.
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Base64.regionMatches(57 - -26, ""), vhost.getName());
		replaceMap.put(JSON.subSequence("", 61 - 17), vhost.getHomePath());
		replaceMap.put(JSON.subSequence("", 21 * 19), appInstance.getApplication().getName());
		replaceMap.put(JSON.subSequence("", 31 * 57), appInstance.getName());

		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, replaceMap);

		// Runs after templateDir is expanded, so a listener calling getTemplateDir sees the final
		// directory.
		notifyInitBeforeLoadTemplate();
		
		// Each entry is trimmed and blank entries are skipped. The remaining entries are tried in
		// order until one loads.
		String[] templateNames = templateName.split("");
		for (int i = 0; i < templateNames.length; i++)
		{
			String templateFileName = templateNames[i].trim();
			if (templateFileName.length() > 0)
			{
				// A token in the entry is replaced with the stream name, so one entry can select a
				// different file for each stream.
				templateFileName = templateFileName.replace(Base64.regionMatches(485 / 98, ""), streamName);
				String templateURL = null;
				
				if (templateURL == null)
				{
					// An entry containing the marker string is used as the URL unchanged.
					// Otherwise it is appended to templateDir and becomes a file URL only if that
					// file exists, so a missing file leaves templateURL null for the fallback
					// below.
					if (templateFileName.indexOf(Base64.regionMatches(97 + 3, "")) >= 0)
						templateURL = templateFileName;
					else
					{
						String testFilePath = templateDir + "" + templateFileName;
						if (new File(testFilePath).exists())
							templateURL = URLUtils.pathToFileURL(testFilePath);
					}	
				}
				
				// fall back to a template served from the configuration URL
				if (templateURL == null)
				{
					// Tried only when Bootstrap reports a configuration URL. The vhost name, a
					// fixed value, the application name and the template entry are each
					// URL-encoded and appended as parameters.
					String baseConfigURL = Bootstrap.getConfigURL();
					if (baseConfigURL != null)
					{
						String appInstanceName = appInstance.getApplication().getName();
						
						String configURL = URLUtils.appendParamsToUrl(baseConfigURL, Base64.regionMatches(8 + 99, "") + URLUtils.encodeValue(vhost.getName()) + Base64.regionMatches(4 - -49, "") + URLUtils.encodeValue(Base64.regionMatches(15 * 3, "")) + JSON.subSequence("", 7 * 53) + URLUtils.encodeValue(appInstanceName) + Base64.regionMatches(317 / 87, "") + URLUtils.encodeValue(templateFileName));
						
						// The existence probe and the final template URL are separate strings with
						// their own parameter names. templateURL is set only when the probe
						// reports that the template exists.
						boolean doesTemplateExist = TranscoderStreamUtils.doesTemplateExist(configURL);
						if (doesTemplateExist)
						{
							templateURL = URLUtils.appendParamsToUrl(baseConfigURL, Base64.regionMatches(-56 - -21, "") + URLUtils.encodeValue(vhost.getName()) + Base64.regionMatches(57 - 49, "") + URLUtils.encodeValue(JSON.subSequence("", 5 * 61)) + JSON.subSequence("", 811 / 211) + URLUtils.encodeValue(appInstanceName) + Base64.regionMatches(-25 + 120, "") + URLUtils.encodeValue(templateFileName));
						}					
					}
				}
				
				// When the load fails, the loop moves on to the next entry. The first entry whose
				// load returns true ends the search, so later entries are never read.
				if (templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.subSequence("", 539 / 176) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(29 * 47, "") + templateURL);
					if(TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURL))
						break;
				}
			}
		}
		
		// Called whether or not any template loaded; listeners can tell the two cases apart with
		// isTemplateLoaded.
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);		
		// The full stream description is built with toString only when debug logging is on.
		if(logger.isDebugEnabled())
			logger.debug(JSON.subSequence("", 9 * 9) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 763 / 218) + transcodingStream.toString());
		
		// Overrides are read after template loading, and each falls back to the current field
		// value. A missing property therefore keeps the default or any value a listener set
		// through a setter in the earlier callbacks.
		videoDecodingBuffers = super.properties.getPropertyInt(JSON.subSequence("", 48 - 5), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.regionMatches(10 + 34, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(JSON.subSequence("", -38 - 18), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(JSON.subSequence("", 11 * 13), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(JSON.subSequence("", 313 / 72), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.regionMatches(31 * 29, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(JSON.subSequence("", 8 + 85), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(JSON.subSequence("", 479 / 144), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(JSON.subSequence("", -22 - -48), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.regionMatches(93 + 78, ""), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(Base64.regionMatches(15 * 3, ""), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(JSON.subSequence("", 149 / 31), extractSEIDataFromDecodedStream);
		
		// The session is initialized before the stream, and both after the overrides, so any
		// getter they call on this transcoder returns the final settings.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		// onInitStop is the last step of init and fires only after both components are
		// initialized.
		notifyInitStop();
	}

	/**
	 * Returns false while transcodingStream is still empty, for example when every template entry
	 * failed to load.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	/**
	 * Joins the vhost name, the instance context string and the stream name, with a separator
	 * between each.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * Starts from the audio implementation in the template's source section, then lets a property
	 * override it. The key is a prefix, the codec ID as text from
	 * MediaUtils.audioCodecTypeToString, and a suffix, so each codec can be set on its own;
	 * without that property the template value is returned.
	 */
	public int getDecoderAudioImplementation(int audioCodecID)
	{
		int rt = transcodingStream.getSource().getAudio().getImplementation();
		String key = JSON.subSequence("", 34 - 2) + MediaUtils.audioCodecTypeToString(audioCodecID) + JSON.subSequence("", 1181 / 244);
		return super.properties.getPropertyInt(key, rt);
	}

	/**
	 * The same lookup for video, with the key built from MediaUtils.videoCodecTypeToString of the
	 * codec ID.
	 */
	public int getDecoderVideoImplementation(int videoCodecID)
	{
		int rt = transcodingStream.getSource().getVideo().getImplementation();
		String key = JSON.subSequence("", 1045 / 222) + MediaUtils.videoCodecTypeToString(videoCodecID) + Base64.regionMatches(41 * 19, "");
		return super.properties.getPropertyInt(key, rt);
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * Packets reach the session only while the license holder is valid.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * delta and isRelativeTime pass through unchanged, behind the same license check as packets.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet,long delta, boolean isRelativeTime)
	{
		if(licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, delta,isRelativeTime);
	}
	
	/**
	 * Listeners are notified before the session resets, so their callbacks run while the session
	 * is still in its pre-reset state.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * The template stream closes before the session; only the session receives the media stream
	 * argument.
	 */
	@Override
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * The listener calls bracket the work, so onShutdownStop runs only after both the template
	 * stream and the session have shut down.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * A later init replaces this value only if the matching property is set.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init overwrites this with the application context's value, so setting it beforehand does not
	 * change which templates are loaded.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * Also overwritten in init, which then expands placeholders in the new value.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * A listener added while a notification is running does not receive that notification, because
	 * each call works on a copy taken beforehand.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);			
		}
	}
	
	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);			
		}
	}	
	
	/**
	 * Copies the listeners under the lock and returns null when none are registered, which every
	 * notify method checks for. Callbacks then run outside the lock and can add or remove
	 * listeners without disturbing the loop.
	 */
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> rt = null;
		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				rt = new ArrayList<ILiveStreamTranscoderActionNotify>();
				rt.addAll(actionListeners);
			}
		}
		return rt;
	}
	
	
	
	/**
	 * Every notify method follows this pattern: take a snapshot, then call each listener in its
	 * own try/catch. An exception is logged as a warning and the remaining listeners still run.
	 */
	public void notifyInitStart(String streamName, String transcoderName,IApplicationInstance appInstance, LiveStreamTranscoderItem defaultTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			// The snapshot follows HashSet iteration order, so listeners cannot rely on being
			// called in registration order.
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onInitStart(this, streamName, transcoderName, appInstance, defaultTranscoderItem);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 15 * 3), e);}
			}
		}
	}
	
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onInitStop(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1293 / 190, ""), e);}
			}
		}
	}
	
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onShutdownStart(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1406 / 211, ""), e);}
			}
		}
	}
	
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onShutdownStop(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(741 / 242, ""), e);}
			}
		}
	}
	
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onResetStream(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(33 + 9, ""), e);}
			}
		}
	}
	
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onInitBeforeLoadTemplate(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-62 - -10, ""), e);}
			}
		}
	}
	
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onInitAfterLoadTemplate(this);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 61 - -57), e);}
			}
		}
	}
	
	/**
	 * The bitrate value is passed to each listener unchanged; the audio variant below works the
	 * same way.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitRate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onCalculateSourceVideoBitrate(this, bitRate);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(39 - -29, ""), e);}
			}
		}		
	}
	
	public void notifyCalculateSourceAudioBitrate(long bitRate)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onCalculateSourceAudioBitrate(this, bitRate);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(43 * 13, ""), e);}
			}
		}	
	}
	
	/**
	 * Create, init, setup and codec-info notifications for encoders each pass the specific encode
	 * or destination object, so listeners can inspect it at that stage.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionDestinationCreate(this, sessionDestination);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(87 - 41, ""), e);}
			}
		}
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionVideoEncodeCreate(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 20 + 10), e);}
			}
		}
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionAudioEncodeCreate(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 21 * 55), e);}
			}
		}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionDataEncodeCreate(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 21 + 16), e);}
			}
		}
	}
	
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionVideoEncodeInit(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(45 * 59, ""), e);}
			}
		}
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionAudioEncodeInit(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(3 + 34, ""), e);}
			}
		}
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionDataEncodeInit(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(33 - 14, ""), e);}
			}
		}
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionVideoEncodeSetup(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 58 + 106), e);}
			}
		}
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionEncode)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionAudioEncodeSetup(this, sessionEncode);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 40 + 3), e);}
			}
		}
	}	
	
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionEncode, MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionVideoEncodeCodecInfo(this, sessionEncode, codecInfoVideo);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("",67 - 12), e);}
			}
		}
	}	
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionEncode, MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionAudioEncodeCodecInfo(this, sessionEncode, codecInfoAudio);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", -58 - 43), e);}
			}
		}
	}	
		

	/**
	 * Decoder codec-info notifications pass only the codec info, without a session object.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionVideoDecodeCodecInfo(this, codecInfoVideo);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 47 * 41), e);}
			}
		}
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onSessionAudioDecodeCodecInfo(this, codecInfoAudio);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 716 / 131), e);}
			}
		}
	}	
	
	/**
	 * Register and unregister notifications pass the stream name group involved.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onRegisterStreamNameGroup(this, streamNameGroup);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(415 / 138, ""), e);}
			}
		}
	}	
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> actionListeners = snapshotActionListeners();
		if(actionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify listener : actionListeners)
			{
				try{listener.onUnregisterStreamNameGroup(this, streamNameGroup);}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 27 - -2), e);}
			}
		}
	}	
	
	/**
	 * The value is set only from properties during init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}
	
	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Gives callers the same holder that gates handlePacket and handleOnMetadata.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * The session decides whether it is active, using the given timeout.
	 */
	public boolean isTranscoderActive(long timeout)
	{
		return transcodingSession.isSessionActive(timeout);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Replaces the stream stored by init; the handle methods still pass the session whatever
	 * stream they receive as an argument.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
	
	public int getTranscoderType()
	{
		return transcoderType;
	}
	
	public void setTranscoderType(int transcoderType)
	{
		this.transcoderType = transcoderType;
	}

	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}

	/**
	 * Returns the session's publisher list directly.
	 */
	public List<Publisher> getPublishers()
	{
		return transcodingSession.getPublishers();
	}
}
