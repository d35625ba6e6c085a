/*
 * Adds DRM protection to HTTP streams (Cupertino, Smooth Streaming and MPEG-DASH, live and VOD) by
 * looking up per-stream key info in a BuyDRMKeyCache and writing it into the encryption structures
 * the streamer passes in. onAppStart copies application properties into fields, chooses either a
 * pluggable IBuyDRMStreamNameToKeyInfo class or a stream map file, fills envMap, builds the cache
 * and starts a daemon BuyDRMWorker. It must run before any chunk callback, because appInstance and
 * keyCache are null until then. Every callback takes the same path: format flag, isSetupGood,
 * keyCache.lookupKey, a switch on the returned status, listener notification, key copy and stream
 * license registration. The listener set is shared across threads and guarded by its own monitor.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase{

	public static final String BUYDRM_SERVICEURL = "";
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
	public static final String CR = "\n";

	/**
	 * Starts from a built-in default and is replaced by the matching property in onAppStart.
	 * isSetupGood requires it to be non-null.
	 */
	private String serviceUrl = JSON.subSequence("", 707/115);
	
	/**
	 * Stays null unless a property sets it. In that case onAppStart logs an error and isSetupGood
	 * returns false, so every callback skips protection.
	 */
	private String userKey = null;

	
	private String serverKey = JSON.subSequence("", 47-23); 
	/**
	 * Leading part of the MD5 input in keyIdGenSharedSecret. When it is null, string concatenation
	 * inserts the text "null" instead.
	 */
	private String keyIdSharedSecret = null;
	/**
	 * Appended to a fixed prefix in onAppStart to form drmKeyName, the key under which DRM entries
	 * are stored in CencInfo.
	 */
	private String drmKeySuffix = JSON.subSequence("", 849/164);

	private IApplicationInstance appInstance = null;
	/**
	 * Holds the vhost, application and instance names set in onAppStart. getEnvMap returns this
	 * live map, while copyEnvMap returns a snapshot.
	 */
	private Map<String,String> envMap = new HashMap<String,String>();
	
	/**
	 * Set only when no stream-name-to-key-info class is configured and a non-empty map file format
	 * is present. isSetupGood needs either this field or streamNameToKeyInfo.
	 */
	private File streamMapFile = null;
	
	private boolean debugLog = false;

	
	private String pathDelimiter = "";
	private String nameDelimiter = "";

	/**
	 * Exposed through getLock so other classes can synchronize on the same monitor.
	 * isServerAvailable enters it.
	 */
	private Object lock = new Object();
	
	//Worker and Cache values
	private BuyDRMWorker worker = null;
	/**
	 * Handed to worker.setInterval in onAppStart. Changing it afterwards through setWorkInterval
	 * does not reach a worker that is already running.
	 */
	private int workInterval = 250;
	/**
	 * Defaults to 30*60*1000 = 1,800,000, which is thirty minutes counted in milliseconds.
	 */
	private int cacheTimeout = 30*60*1000;
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, the KEYREQUESTFAILURE and ERROR statuses install a random key pointing at
	 * failLicenseURL instead of leaving the stream unprotected.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.subSequence("", 23-43);

	private int requestTimeout = 5000;
	private int responseTimeout = 5000;
	
	/**
	 * Optional resolver loaded by class name in onAppStart. When it is present, no stream map file
	 * is used.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	private Random random = null;
	
	/**
	 * A HashSet, so adding an equal listener twice keeps one entry. All access synchronizes on the
	 * set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * Defaults to true, so each successful lookup writes a detailed info line unless the property
	 * turns it off.
	 */
	private boolean logDetails = true;
	
	/**
	 * All three format flags default to false, so no format is protected until a property enables
	 * it.
	 */
	private boolean smoothEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;
	

	/**
	 * Refuses to build the module unless the license data checks out. It reads entries from
	 * MediaStreamBase.sinfo and passes them to RTMPRequestAdapter.fS, then requires two expected
	 * substrings in the returned string. A missing substring, a failed cast or any other exception
	 * becomes a LicensingException, so construction fails and no instance exists.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			String outkey = (String) MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), outkey);
			if(key.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.subSequence("", 682/196)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			if(key.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.subSequence("", 1155/230)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
		catch (Exception e)
		{
			throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}

		
		// Seeded with the current time and used only by keyIdGenRandom. setFakeKey uses its own
		// SecureRandom instead.
		random = new Random(System.currentTimeMillis());
		
	}



	/**
	 * Reads the module properties and starts the key cache worker
	 */
	public void onAppStart(final IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.regionMatches(-4-18, "") + appInstance.getContextStr() + "");

		// Each property lookup passes the current field value as its default, so absent properties
		// keep the initial values shown above.
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(JSON.subSequence("", -13-(-15)), serviceUrl);
		userKey = props.getPropertyStr(JSON.subSequence("", -7-19), userKey);
		serverKey = props.getPropertyStr(Base64.regionMatches(46-61, ""), serverKey);
		debugLog = props.getPropertyBoolean(Base64.regionMatches(2+54, ""), debugLog);
		logDetails = props.getPropertyBoolean(JSON.subSequence("", 121-119), logDetails);
		

		pathDelimiter = props.getPropertyStr(JSON.subSequence("", 165/50), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.subSequence("", 879/194), nameDelimiter);

		workInterval = props.getPropertyInt(JSON.subSequence("", 12-17), workInterval);
		cacheTimeout = props.getPropertyInt(JSON.subSequence("", 710/138), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(JSON.subSequence("", 13*13), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.subSequence("", 47*35), failLicenseURL);
		
		
		requestTimeout = props.getPropertyInt(JSON.subSequence("", 61*51), requestTimeout);
		responseTimeout = props.getPropertyInt(Base64.regionMatches(22-(-60), ""), responseTimeout);
		
		
		keyIdSharedSecret =  props.getPropertyStr(JSON.subSequence("", 6+96), keyIdSharedSecret);
		drmKeySuffix =  props.getPropertyStr(JSON.subSequence("", 7+68), drmKeySuffix);
		// Built only after drmKeySuffix is read, so a configured suffix is part of the name that
		// hasDrm and addCencDrm use.
		drmKeyName = Base64.regionMatches(79-3, "") + drmKeySuffix;
		
		smoothEnabled = props.getPropertyBoolean(JSON.subSequence("", 69+37), smoothEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.subSequence("", 143/47), cupertinoEnabled);
		mpegDashEnabled = props.getPropertyBoolean(Base64.regionMatches(51*47, ""), mpegDashEnabled);

		// Each trimmed, non-empty entry from this property is loaded as a listener class. Blank
		// entries are skipped.
		String listenerClasses = props.getPropertyStr(Base64.regionMatches(1553/251, ""), null);
		
		if (listenerClasses != null)
		{
			String classes[] = listenerClasses.split("");
			for(int i=0;i<classes.length;i++)
			{
				String className = classes[i].trim();
				if (className.length()>0)
				{
					addActionListener(className);
				}
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		if(userKey==null)
			getLogger().error(Base64.regionMatches(51+13, ""));

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		
		// These values are substituted into the map file format by
		// SystemUtils.expandEnvironmentVariables below.
		Map<String,String> dataMap = new HashMap<String,String>();
		dataMap.put(Base64.regionMatches(-18-(-39), ""), appInstance.getVHost().getName());
		dataMap.put(JSON.subSequence("", 96+42), appInstance.getVHost().getHomePath());
		dataMap.put(JSON.subSequence("", 15+44), appInstance.getApplication().getName());
		dataMap.put(JSON.subSequence("", 240/49), appInstance.getName());
		
		// If a class name is configured, it is instantiated through its no-argument constructor
		// and given appInstance through init. Otherwise the map file path is used.
		String streamNameToKeyInfoClasName = props.getPropertyStr(Base64.regionMatches(537/156, ""));
		if (streamNameToKeyInfoClasName!=null)
		{
			try
			{
				Class<?> inspectedClass = Class.forName(streamNameToKeyInfoClasName);
				if (inspectedClass!=null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)inspectedClass.newInstance();
					if (streamNameToKeyInfo!=null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(Base64.regionMatches(120-83, "") + streamNameToKeyInfoClasName); 
				}
			}
			catch(Exception e)
			{
				// Any failure while loading the class leaves streamNameToKeyInfo null.
				// streamMapFile is also still null on this branch, so isSetupGood returns false
				// and all callbacks only log warnings.
				getLogger().error(JSON.subSequence("", 1045/228), e);
			}
		}
		else
		{
			String mapFileFmt = props.getPropertyStr(JSON.subSequence("", 19-17), DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE);
			// The default format is the empty constant, so without the property this branch only
			// logs a warning and streamMapFile stays null.
			if (mapFileFmt!=null && !mapFileFmt.isEmpty())
			{
				String name = SystemUtils.expandEnvironmentVariables(mapFileFmt, dataMap);
				streamMapFile = new File(name);
				if (debugLog)
					getLogger().info(JSON.subSequence("", 37-(-37)) + streamMapFile.getAbsolutePath());	
			}
			else
				getLogger().warn(JSON.subSequence("", -60-(-46)));
		}
			
		// Asks the BuyDRMStreamNameMapFiles singleton for this file right away, at application
		// start.
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		
		envMap.put(Base64.regionMatches(949/171, ""), appInstance.getVHost().getName());
		envMap.put(JSON.subSequence("", 691/171), appInstance.getApplication().getName());
		envMap.put(JSON.subSequence("", 41*59), appInstance.getName());
		
		// Two keys carry the same value, appInstance.getName().
		envMap.put(Base64.regionMatches(-46-(-4), ""), appInstance.getName());
		

		
		// The cache receives this module, so it can read the settings fields through the getters
		// below.
		keyCache = new BuyDRMKeyCache(this);

		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// setDaemon has to come before start, because Thread rejects it once the thread is
		// running. As a daemon, the worker does not keep the JVM alive.
		worker.setDaemon(true);
		worker.setName(JSON.subSequence("", 14+86));
	    worker.start();

	}
	
	/**
	 * Derives a repeatable 16-byte key id from an MD5-style hash of the shared secret, vhost name,
	 * context string and hostName, concatenated without separators. The same four inputs always
	 * give the same id.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String hostName)
	{
		byte[] hashBytes = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+hostName);
		byte[] keyBytes = new byte[16];
		// Copies the first 16 bytes of the hash. A hash shorter than 16 bytes would make arraycopy
		// throw.
		System.arraycopy(hashBytes, 0, keyBytes, 0, keyBytes.length);
		return keyBytes;
	}

	/**
	 * Ignores both arguments and returns 16 bytes from the time-seeded random, so every call gives
	 * a different id.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String hostName)
	{
		byte[] keyBytes = new byte[16];
		random.nextBytes(keyBytes);
		return keyBytes;
	}

	
	/**
	 * Gate checked by every callback before lookupKey. It needs the service URL, userKey and
	 * serverKey, plus either a map file or a resolver class.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl==null)
			return false;
		if (userKey==null)
			return false;
		if (serverKey==null)
			return false;
		if ((streamMapFile==null) && (streamNameToKeyInfo==null))
			return false;
		return true;
	}
	
	/**
	 * Shallow copy, so callers can add or change entries without touching the shared envMap.
	 */
	public Map<String,String> copyEnvMap()
	{
		Map<String,String> copy = new HashMap<String,String>();
		copy.putAll(envMap);
		return copy;
	}
	
	/**
	 * Creates the PlayReady key info on encInfo when missing, marks the encryption method, then
	 * copies checksum, key id, content key, license URL and WRMDSID from the cache response.
	 * Custom attributes are passed through an add call rather than a setter.
	 */
	private final void applyCupertinoKey(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyKeyInfo();
		if (keyInfo==null)
		{
			keyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(keyInfo);
		}
		// PlayReady encryption method
		encInfo.setEncMethod(101);

		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Same copy as applyCupertinoKey, but into a key info the caller supplies. The caller must
	 * pass a non-null keyInfo.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse response)
	{
		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fills encInfo with a throwaway key: a 16-byte key id, a 16-byte content key and an 8-byte
	 * checksum from SecureRandom, with failLicenseURL as the license URL. WRMDSID and custom
	 * attributes are not set here, so any earlier values stay in place.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random r = new SecureRandom();
		
		byte keyId[] = new byte[16];
		byte encryptionKey[] = new byte[16];
		byte checksum[] = new byte[8];
		
		r.nextBytes(keyId);
		r.nextBytes(encryptionKey);
		r.nextBytes(checksum);

		PlayReadyKeyInfo keyInfo = encInfo.getPlayReadyKeyInfo();
		if (keyInfo==null)
		{
			keyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(keyInfo);
		}

		// PlayReady encryption method
		encInfo.setEncMethod(101);
		
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(encryptionKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
		
	}

	/**
	 * Same random key as the Cupertino overload, written into the given key info. MPEG-DASH
	 * callers pass a fresh instance and then hand it to addCencDrm.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random r = new SecureRandom();
		
		byte keyId[] = new byte[16];
		byte encryptionKey[] = new byte[16];
		byte checksum[] = new byte[8];
		
		r.nextBytes(keyId);
		r.nextBytes(encryptionKey);
		r.nextBytes(checksum);

		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(encryptionKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}


	/**
	 * VOD HLS chunk hook. Any early return or failed status leaves encInfo unchanged unless a fake
	 * key is installed.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex m3uIndex, CupertinoEncInfo encInfo, long chunkStartTime, int encListID)
	{
		
		if (!cupertinoEnabled)
			return;
			
		String streamName = httpSession.getStreamName();
		if (streamName==null)
			return;
		
		// Set only in the SUCCESS case, so a fake key never registers a stream license.
		boolean applyProtection = false;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.subSequence("", -56-(-50)) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(10+79, ""));
		}
		else
		{
			// Passes the HTTP session and its properties, with no CencInfo, so the cache can
			// resolve the key for this session.
			BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), null, JSON.subSequence("", -8-41));
			
			if (cacheResponse==null)
			{
				getLogger().warn(JSON.subSequence("", -37-(-57)) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(25*43, ""));
			}
			else
			{
				// STATUS_SUCCESS carries a usable key; STATUS_KEYREQUESTFAILURE and STATUS_ERROR are failures that may fall back to a fake key
				switch(cacheResponse.getStatus())
				{
					// UNKNOWN status only logs a warning. The chunk goes out without a key.
					case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
						getLogger().warn(JSON.subSequence("", -36-(-13)) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(21*41, ""));
						break;
					case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					{
						if (debugLog)
							getLogger().info(Base64.regionMatches(20-(-15), "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 62+116));
						
						// Summary of the returned key (key id string, content id, media id) used
						// for the detail log and for the listeners.
						BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
						if (logDetails)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(JSON.subSequence("", 53*37));

							sb.append(Base64.regionMatches(44-41, "") + appInstance.getVHost().getName() + JSON.subSequence("", 32-(-26)));
							sb.append(Base64.regionMatches(72-53, "") + appInstance.getContextStr() + JSON.subSequence("", 28-4));
							sb.append(JSON.subSequence("", 121+103) + streamName + JSON.subSequence("", 29*7));
							sb.append(Base64.regionMatches(62-51, "") + httpSession.getSessionId() + Base64.regionMatches(286/47, ""));
							sb.append(Base64.regionMatches(1093/201, "") + keyInfo.getKeyId() + JSON.subSequence("", 63-20));
							sb.append(JSON.subSequence("", 165/31) + keyInfo.getContentId() + JSON.subSequence("", 30-(-3)));
							sb.append(JSON.subSequence("", -7-(-43)) + keyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}

						// Listeners are notified before the key is written into encInfo. Their
						// exceptions are swallowed in the notify method.
						notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
						
						// apply key;
						applyCupertinoKey(encInfo, cacheResponse);
						applyProtection = true;
						break;
					}
					// The stream has no map entry, so it is served unprotected. A log line is
					// written only in debug mode.
					case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
						if (debugLog)
							getLogger().info(Base64.regionMatches(834/227, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 41*43));
						break;
					case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
						getLogger().warn(Base64.regionMatches(5*11, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 423/121) + cacheResponse.getStatusStr());
						// The fake key only takes effect when ifFailFakeKey is set. Otherwise the
						// chunk stays unencrypted.
						if (ifFailFakeKey)	setFakeKey(encInfo);
						break;
					case BuyDRMKeyCacheResponse.STATUS_ERROR:
						getLogger().warn(JSON.subSequence("", -9-51) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(126+116, "") + cacheResponse.getStatusStr());
						if (ifFailFakeKey)	setFakeKey(encInfo);
						break;
				}
				// VOD callbacks register the license on the session's stream with 10, while live
				// callbacks pass 9. A session without a stream skips registration.
				if (applyProtection)
				{
					IMediaStream stream = httpSession.getStream();
					if (stream!=null)
						stream.getStreams().addLicense(stream, 10);
				}
			}
		}
		
	}

	/**
	 * Smooth Streaming VOD hook that fills the caller's keyInfo in place. Unlike the HLS VOD hook,
	 * it passes null session properties to lookupKey.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		if (!smoothEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName==null)
			return;
			
		boolean applyProtection = false;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.subSequence("", 43+117) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(84+51, ""));
		}
		else
		{
			// Only the stream name and session identify the key here. No property map and no
			// CencInfo are passed.
			BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, null, null, Base64.regionMatches(-22-(-35), ""));
			
			if (cacheResponse==null)
			{
				getLogger().warn(JSON.subSequence("", -5+63) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(59*41, ""));
			}
			else
			{
				switch(cacheResponse.getStatus())
				{
					case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
						getLogger().warn(JSON.subSequence("", 77+9) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 81+97));
						break;
					case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					{
						if (debugLog)
							getLogger().info(JSON.subSequence("", 781/133) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(17*33, ""));
						
						// Used only for the detail log and the listeners. The actual key bytes go
						// through applyKeyInfo below.
						BuyDRMKeyInfo drmKeyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(),cacheResponse.getContentId(),cacheResponse.getMediaId());
						if (logDetails)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(JSON.subSequence("", 1052/191));

							sb.append(Base64.regionMatches(49*55, "") + appInstance.getVHost().getName() + JSON.subSequence("", 53-1));
							sb.append(Base64.regionMatches(18+50, "") + appInstance.getContextStr() + Base64.regionMatches(897/246, ""));
							sb.append(Base64.regionMatches(41*47, "") + streamName + JSON.subSequence("", 7-(-52)));
							sb.append(JSON.subSequence("", 1301/219) + httpSession.getSessionId() + Base64.regionMatches(33*25, ""));
							sb.append(Base64.regionMatches(-50-(-33), "") + drmKeyInfo.getKeyId() + JSON.subSequence("", 3*11));
							sb.append(JSON.subSequence("", -13-12) + drmKeyInfo.getContentId() + JSON.subSequence("", 100-99));
							sb.append(Base64.regionMatches(25*57, "") + drmKeyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}
						
						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, drmKeyInfo);
						
						// apply key;
						applyKeyInfo(keyInfo, cacheResponse);
						applyProtection = true;
						break;
					}
					case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
						if (debugLog)
							getLogger().info(JSON.subSequence("", 1366/241) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 1059/202));
						break;
					case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
						getLogger().warn(JSON.subSequence("", 27*11) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(-6-(-60), "") + cacheResponse.getStatusStr());
						// On failure, the caller's keyInfo gets the random key in place when
						// ifFailFakeKey is set.
						if (ifFailFakeKey)	setFakeKey(keyInfo);
						break;
					case BuyDRMKeyCacheResponse.STATUS_ERROR:
						getLogger().warn(JSON.subSequence("", -27-(-39)) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 43+102) + cacheResponse.getStatusStr());
						if (ifFailFakeKey)	setFakeKey(keyInfo);
						break;
				}
				if (applyProtection)
				{
					IMediaStream stream = httpSession.getStream();
					if (stream!=null)
						stream.getStreams().addLicense(stream, 10);
				}
			}
		}
	}

	
	/**
	 * Adds a PlayReady entry under drmKeyName. The first key added to an empty CencInfo also sets
	 * algorithm 1, the content key bytes and the KID. For example, if another DRM already set the
	 * KID, this only adds an entry, and the content key already in place is kept.
	 */
	private final void addCencDrm(PlayReadyKeyInfo keyInfo, CencInfo cencInfo)
	{
		if (cencInfo.getKID() == null)
		{
			CencDRMInfoPlayready info = new CencDRMInfoPlayready();
			info.setPlayReadyKeyInfo(keyInfo);
			cencInfo.addDRM(drmKeyName,info);
			
			// first DRM entry also sets the algorithm, content key and KID
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(keyInfo.getContentKey());
			cencInfo.setKID(keyInfo.getKeyIdAsString());
		}
		else
		{
			CencDRMInfoPlayready info = new CencDRMInfoPlayready();
			info.setPlayReadyKeyInfo(keyInfo);
			cencInfo.addDRM(drmKeyName,info);
		}
	}
	
	/**
	 * True only when a KID exists and the DRM map already holds an entry under drmKeyName. If
	 * another DRM set the KID without that entry, the result is false, so a lookup still runs.
	 */
	private final boolean hasDrm(CencInfo cencInfo)
	{
		boolean ret = false;
		if (cencInfo.getKID()!=null)
		{
			Iterator<String> dit = cencInfo.getDRMs().keySet().iterator();
			while(dit.hasNext())
			{
				String dn = dit.next();
				if (dn.equals(drmKeyName))
				{
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * MPEG-DASH VOD hook. The hasDrm check means a CencInfo that already carries this module's
	 * entry skips the lookup, so repeated chunks of one stream do not add duplicates.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex mpegdashIndex, CencInfo cencInfo, long startTime)
	{
		
		if (!mpegDashEnabled)
			return;
		
		
		String streamName = httpSession.getStreamName();
		if (streamName==null)
			return;
		
		boolean applyProtection = false;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.subSequence("", -50-(-28)) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(49*43, ""));
		}
		else if (!hasDrm(cencInfo))
		{
			// Unlike the other VOD hooks, this one passes the CencInfo itself to lookupKey.
			BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), cencInfo, Base64.regionMatches(53*5, ""));
			
			if (cacheResponse==null)
			{
				getLogger().warn(JSON.subSequence("", 58+97) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(17*45, ""));
			}
			else
			{
				switch(cacheResponse.getStatus())
				{
					case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
						getLogger().warn(JSON.subSequence("", 116-27) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 390/70));
						break;
					case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					{
						if (debugLog)
							getLogger().info(Base64.regionMatches(-15-(-27), "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(1013/219, ""));
						
						BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
						if (logDetails)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(Base64.regionMatches(59-(-60), ""));

							sb.append(Base64.regionMatches(25+45, "") + appInstance.getVHost().getName() + JSON.subSequence("", 35*21));
							sb.append(JSON.subSequence("", 57*39) + appInstance.getContextStr() + JSON.subSequence("", 28-2));
							sb.append(JSON.subSequence("", 106+90) + streamName + JSON.subSequence("", 98-34));
							sb.append(JSON.subSequence("", 1217/237) + httpSession.getSessionId() + JSON.subSequence("", 27-(-43)));
							sb.append(Base64.regionMatches(-5+30, "") + keyInfo.getKeyId() + JSON.subSequence("", 625/140));
							sb.append(Base64.regionMatches(61*19, "") + keyInfo.getContentId() + Base64.regionMatches(708/107, ""));
							sb.append(JSON.subSequence("", 1123/197) + keyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}

						notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyInfo);
						
						// apply key
						PlayReadyKeyInfo keyInfo2 = new PlayReadyKeyInfo();
						applyKeyInfo(keyInfo2, cacheResponse);
						
						// apply to cencInfo
						addCencDrm(keyInfo2, cencInfo);
						applyProtection = true;
						break;
					}
					case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
						if (debugLog)
							getLogger().info(JSON.subSequence("", 1294/218) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 57-(-5)));
						break;
					case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
						getLogger().warn(Base64.regionMatches(-22-(-62), "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(33+91, "") + cacheResponse.getStatusStr());
						if (ifFailFakeKey)
						{
							// Failure path: the random key goes through addCencDrm as well. If the
							// CencInfo had no KID yet, the random content key becomes its
							// encryption key.
							PlayReadyKeyInfo keyInfo2 = new PlayReadyKeyInfo();
							setFakeKey(keyInfo2);
							addCencDrm(keyInfo2, cencInfo);
						}
						break;
					case BuyDRMKeyCacheResponse.STATUS_ERROR:
						getLogger().warn(Base64.regionMatches(9*29, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 27*49) + cacheResponse.getStatusStr());
						if (ifFailFakeKey)
						{
							PlayReadyKeyInfo keyInfo2 = new PlayReadyKeyInfo();
							setFakeKey(keyInfo2);
							addCencDrm(keyInfo2, cencInfo);
						}

						break;
				}
							
				if (applyProtection)
				{
					IMediaStream stream = httpSession.getStream();
					if (stream!=null)
						stream.getStreams().addLicense(stream, 10);
				}
			}
		}
	}

	/**
	 * Live HLS hook. There is no HTTP session, so lookupKey gets a null session and the
	 * packetizer's properties.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo encInfo, long chunkStartTime, int playListId)
	{
		
		if (!cupertinoEnabled)
			return;
		
		boolean applyProtection = false;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.regionMatches(55*35, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(678/195, ""));
		}
		else
		{
			// Keyed only by stream name and packetizer properties, so every viewer of this live
			// stream shares the cached key.
			BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(appInstance, streamName, null, livePacketizer.getProperties(), null, JSON.subSequence("", 36-54));
			
			if (cacheResponse==null)
			{
				getLogger().warn(Base64.regionMatches(54+1, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 84-1));
			}
			else
			{
				switch(cacheResponse.getStatus())
				{
					case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
						getLogger().warn(Base64.regionMatches(31*55, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 931/213));
						break;
					case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					{
						if (debugLog)
							getLogger().info(Base64.regionMatches(63*5, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 515/117));
						BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
						if (logDetails)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(JSON.subSequence("", 63*55));

							sb.append(Base64.regionMatches(23+118, "") + appInstance.getVHost().getName() + Base64.regionMatches(38+52, ""));
							sb.append(Base64.regionMatches(66+91, "") + appInstance.getContextStr() + Base64.regionMatches(279/63, ""));
							sb.append(JSON.subSequence("", 13*53) + streamName + Base64.regionMatches(5*33, ""));
							sb.append(JSON.subSequence("", 327/72) + keyInfo.getKeyId() + JSON.subSequence("", 115+117));
							sb.append(Base64.regionMatches(-47-9, "") + keyInfo.getContentId() + JSON.subSequence("", 35*61));
							sb.append(Base64.regionMatches(-11-(-3), "") + keyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}

						notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
						
						// apply key;
						applyCupertinoKey(encInfo, cacheResponse);
						applyProtection = true;
						break;
					}
					case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
						if (debugLog)
							getLogger().info(JSON.subSequence("", 484/124) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(611/201, ""));
						break;
					case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
						getLogger().warn(Base64.regionMatches(586/100, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(14+108, "") + cacheResponse.getStatusStr());
						if (ifFailFakeKey)	setFakeKey(encInfo);
						break;
					case BuyDRMKeyCacheResponse.STATUS_ERROR:
						getLogger().warn(JSON.subSequence("", 17*25) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 78-13) + cacheResponse.getStatusStr());
						if (ifFailFakeKey)
							setFakeKey(encInfo);
						break;
				}
												
				if (applyProtection)
				{
					// Live hooks find the stream by name on the application instance and skip
					// registration when it is not found.
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream!=null)
					{
						stream.getStreams().addLicense(stream, 9);
					}
				}
			}
		}
	}


	/**
	 * Live Smooth Streaming hook. The appInstance parameter shadows the field and is used for
	 * lookup, logging and stream search, while isSetupGood still reads the module fields.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		
		if (!smoothEnabled)
			return;
		
		boolean applyProtection = false;

		if (!this.isSetupGood())
		{
			getLogger().warn(Base64.regionMatches(31*55, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 19*61));
		}
		else
		{
			// Passes no session, properties or CencInfo, so only the instance and stream name
			// select the key.
			BuyDRMKeyCacheResponse cacheResponse = this.keyCache.lookupKey(appInstance, streamName, null, null, null,  JSON.subSequence("", -36-29));
			
			
			if (cacheResponse==null)
			{
				getLogger().warn(Base64.regionMatches(-60+119, "") + appInstance.getContextStr() + "" + streamName+ JSON.subSequence("", 907/182));
			}
			else
			{
				switch(cacheResponse.getStatus())
				{
					case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
						getLogger().warn(Base64.regionMatches(394/80, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 89-60));
						break;
					case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					{
						if (debugLog)
							getLogger().info(Base64.regionMatches(8-30, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 47*43));
						BuyDRMKeyInfo drmKeyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
						
						if (logDetails)
						{
							StringBuffer sb = new StringBuffer();
							sb.append(JSON.subSequence("", 414/91));

							sb.append(Base64.regionMatches(53*37, "") + appInstance.getVHost().getName() + JSON.subSequence("", 1021/181));
							sb.append(JSON.subSequence("", 13-(-24)) + appInstance.getContextStr() + JSON.subSequence("", 51*23));
							sb.append(JSON.subSequence("", 30-(-33)) + streamName + Base64.regionMatches(62-60, ""));
							sb.append(Base64.regionMatches(26+86, "") + drmKeyInfo.getKeyId() + JSON.subSequence("", -28-(-24)));
							sb.append(Base64.regionMatches(17-46, "") + drmKeyInfo.getContentId() + JSON.subSequence("", 5+35));
							sb.append(JSON.subSequence("", 388/62) + drmKeyInfo.getMediaId() + "");
							sb.append("");
							getLogger().info(sb.toString());
						}
						
						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, drmKeyInfo);
						
						// apply key
						this.applyKeyInfo(keyInfo, cacheResponse);
						applyProtection = true;
						break;
					}
					case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
						if (debugLog)
							getLogger().info(Base64.regionMatches(31*7, "") + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 966/139));
						break;
					case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
						getLogger().warn(Base64.regionMatches(5*21, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(63*27, "") + cacheResponse.getStatusStr());
						if (ifFailFakeKey)	
							setFakeKey(keyInfo);
						break;
					case BuyDRMKeyCacheResponse.STATUS_ERROR:
						getLogger().warn(Base64.regionMatches(37*63, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(27*21, "") + cacheResponse.getStatusStr());
						if (ifFailFakeKey)	
							setFakeKey(keyInfo);
						break;
				}
				
				if (applyProtection)
				{
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream!=null)
					{
						stream.getStreams().addLicense(stream, 9);
					}					
				}
			}
		}

	}


	/**
	 * Package-private and null until onAppStart. DRM entries in CencInfo are stored and found
	 * under this name.
	 */
	String drmKeyName = null;

	/**
	 * Live MPEG-DASH hook that combines the hasDrm skip from the DASH VOD hook with the by-name
	 * stream lookup used for live streams.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CencInfo cencInfo, long startTime)
	{
		if (!mpegDashEnabled)
			return;
		
		boolean applyProtection = false;

		if (!this.isSetupGood())
		{
			getLogger().warn(JSON.subSequence("", 46+58) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(13*51, ""));
		}
		else if (!this.hasDrm(cencInfo))
		{
			// The CencInfo is not passed to lookupKey here, unlike the DASH VOD hook.
			BuyDRMKeyCacheResponse cacheResponse = this.keyCache.lookupKey(appInstance, streamName, null, livePacketizer.getProperties(), null, JSON.subSequence("", -61-24));
			
			
			if (cacheResponse==null)
			{
				getLogger().warn(JSON.subSequence("", 1-46) + appInstance.getContextStr() + "" + streamName+ Base64.regionMatches(37+55, ""));
			}
			else
			{
				switch(cacheResponse.getStatus())
				{
					case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
						getLogger().warn(JSON.subSequence("", 928/169) + appInstance.getContextStr() + "" + streamName + JSON.subSequence("", 866/246));
						break;
					case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
					{
						if (debugLog)
							getLogger().info(JSON.subSequence("", 49-13) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(14-(-59), ""));
						BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(), cacheResponse.getContentId(), cacheResponse.getMediaId());
						
						if (logDetails)
						{
							StringBuffer sb = new StringBuffer();

							sb.append(Base64.regionMatches(75+30, ""));
		
							sb.append(Base64.regionMatches(-25-(-23), "") + appInstance.getVHost() .getName() + Base64.regionMatches(28+62, ""));
							sb.append(Base64.regionMatches(-7-(-16), "") + appInstance.getContextStr() + JSON.subSequence("", -13-16));
							sb.append(Base64.regionMatches(-34-32, "") + streamName + Base64.regionMatches(84+62, ""));
							sb.append(JSON.subSequence("", 285/55) + keyInfo.getKeyId() + Base64.regionMatches(90+72, ""));
							sb.append(Base64.regionMatches(7*53, "") + keyInfo.getContentId() + Base64.regionMatches(241/35, ""));
							sb.append(Base64.regionMatches(109+67, "") + keyInfo.getMediaId() + "");
							sb.append("");
							
							getLogger().info(sb.toString());
						}
						
						notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);
						
						// apply key
						PlayReadyKeyInfo keyInfo2 = new PlayReadyKeyInfo();
						applyKeyInfo(keyInfo2, cacheResponse);
						
						addCencDrm(keyInfo2,cencInfo);
						
						applyProtection = true;
						break;
					}
					case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
						if (debugLog)
							getLogger().info(JSON.subSequence("", 20+114) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(472/89, ""));
						break;
					case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
						getLogger().warn(Base64.regionMatches(17*33, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(1229/195, "") + cacheResponse.getStatusStr());
						if (ifFailFakeKey)
						{
							PlayReadyKeyInfo keyInfo2 = new PlayReadyKeyInfo();
							setFakeKey(keyInfo2);
							addCencDrm(keyInfo2, cencInfo);
						}
						break;
					case BuyDRMKeyCacheResponse.STATUS_ERROR:
						getLogger().warn(JSON.subSequence("", 45-(-5)) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(623/160, "") + cacheResponse.getStatusStr());
						if (ifFailFakeKey)
						{
							PlayReadyKeyInfo keyInfo2 = new PlayReadyKeyInfo();
							setFakeKey(keyInfo2);
							addCencDrm(keyInfo2, cencInfo);
						}
						break;
				}
				
				if (applyProtection)
				{
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream!=null)
					{
						stream.getStreams().addLicense(stream, 9);
					}
				}
			}
		}
	}

	
	/**
	 * Cache maintenance entry point that delegates to BuyDRMKeyCache.trim.
	 */
	public void doWork() 
	{
		keyCache.trim();
	}

	/**
	 * Drops every cached key, so later callbacks look keys up again.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops the key cache worker on application stop
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Stopping the worker and clearing the reference makes a second call do nothing. The key
		// cache is left as it is.
		if (worker!=null)
		{
			worker.stopWorker();
			worker=null;
		}
	}

	/**
	 * The empty synchronized block waits until no other thread holds lock, then always returns
	 * true.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		return true;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}


	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}


	public String getServerKey() {
		return serverKey;
	}


	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}


	public String getKeyIdGenSharedSecret() {
		return keyIdSharedSecret;
	}


	public void setKeyIdGenSharedSecret(String keyIdSharedSecret) {
		this.keyIdSharedSecret = keyIdSharedSecret;
	}

	public String getPathDelimiter() {
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter) {
		this.pathDelimiter = pathDelimiter;
	}
	public String getNameDelimiter() {
		return nameDelimiter;
	}

	public void setNameDelimiter(String streamDelimiter) {
		this.nameDelimiter = streamDelimiter;
	}

	public int getWorkInterval() {
		return workInterval;
	}

	public void setWorkInterval(int workInterval) {
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey() {
		return ifFailFakeKey;
	}


	public void setIfFailFakeKey(boolean ifFailUseFakeKey) {
		this.ifFailFakeKey = ifFailUseFakeKey;
	}


	public String getFailLicenseURL() {
		return failLicenseURL;
	}


	public void setFailLicenseURL(String failLicenseUrl) {
		this.failLicenseURL = failLicenseUrl;
	}


	public int getRequestTimeout() {
		return requestTimeout;
	}


	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}


	/**
	 * Returns the shared map itself, so changes made by callers are seen by the module. Use
	 * copyEnvMap for a separate copy.
	 */
	public Map<String, String> getEnvMap() {
		return envMap;
	}
	
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}


	public String getUserKey() 
	{
		return userKey;
	}


	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}


	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo() {
		return streamNameToKeyInfo;
	}


	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout() {
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}


	/**
	 * Loads a listener class through its no-argument constructor and registers it. A failure is
	 * logged with the class name and the listener is skipped. The log text uses appInstance, which
	 * onAppStart assigns before it loads listeners.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> inspectedClass = Class.forName(className);
			if (inspectedClass!=null)
			{	
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify)inspectedClass.newInstance();
				if (actionListener!=null)
				{
					addActionListener(actionListener);
				}
			}
			else
			{
				getLogger().warn(Base64.regionMatches(791/130, "") + appInstance.getContextStr() + JSON.subSequence("", -38-(-34)) + className);
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.subSequence("", 61+104) + appInstance.getContextStr() + Base64.regionMatches(36+91, "") + className + " ", e);
		}

	}
	
	/**
	 * Guarded by the set's monitor, which the notify methods also take when they copy the set.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	/**
	 * Removal uses the same monitor. A notification already in progress still reaches this
	 * listener because it iterates over its own copy.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}


	/**
	 * Copies the listeners under the lock, then calls them outside it. A listener may then add or
	 * remove listeners without ConcurrentModificationException, and a slow listener does not block
	 * registration.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e){}
		}	
		
		
	}


	
	/**
	 * Same snapshot-then-call pattern, used by the HLS VOD hook before the key is written into
	 * encInfo.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e){}
		}	
		
		
	}


	
	/**
	 * Called by the MPEG-DASH VOD hook before the key is added to the CencInfo.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyInfo);
			}
			catch(Exception e){}
		}	
		
		
	}


	
	/**
	 * Live Smooth Streaming notification. Listeners get the stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e){}
		}	
		
		
	}


	
	/**
	 * Live HLS notification, sent before applyCupertinoKey changes encInfo.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e){}
		}	
		
		
	}


	
	/**
	 * Live MPEG-DASH notification, sent only after hasDrm found no existing entry, so there is at
	 * most one per CencInfo that succeeds.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify listener : listeners)
		{
			try
			{
				listener.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);
			}
			catch(Exception e){}
		}	
		
		
	}
	
}
