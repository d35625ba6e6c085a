/*
 * Resolves PlayReady key info for a stream, first from an in-memory cache and otherwise by
 * building a key id, content id and media id from a mapping alias and requesting keys from the
 * configured key service. The alias comes from a module-supplied callback when one is set, and
 * from a stream-name map file when not. Cache reads and writes share the module's lock. lookupKey
 * refreshes an entry's timecode on every hit, and trim later removes entries left idle longer than
 * the timeout.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache 
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Maps the composite lookup key built in lookupKey to its entry; every read and write goes
	 * through lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Overwritten by the module's value in the constructor; lookupKey caches nothing when it is
	 * zero or less, and trim compares idle time in milliseconds against it.
	 */
	private int cacheTimeout = 30 * (60 * 1000);	// 30 minutes default timeout
	/**
	 * Replaced by the module's lock in the constructor, so cache access is serialized with
	 * whatever else the module guards with that object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * The debug flag and timeout are copied here once, so later changes on the module are not seen
	 * by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * Returns STATUS_SUCCESS with key info, content id and media id on a cache hit or a 2xx key
	 * response; NOMAPENTRY, KEYREQUESTFAILURE or ERROR otherwise. Early returns before the cache
	 * check leave the default STATUS_UNKNOWN.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String appName, IHTTPStreamerSession httpSession, WMSProperties connProps, CencInfo cencInfo, String streamName)
	{
	    BuyDRMKeyCacheResponse keyCacheResponse = new BuyDRMKeyCacheResponse();

	    BuyDRMStreamNameMapMatch pattern = null;

	    // A configured callback takes precedence over the map file; its BuyDRMKeyInfo is turned
	    // into an alias string with toString, so that format must stay readable by parseAlias.
	    IBuyDRMStreamNameToKeyInfo keyInfoCallback = module.getStreamNameToKeyInfo();
	    if (keyInfoCallback!=null)
	    {
			BuyDRMKeyInfo buyKeyInfo = keyInfoCallback.streamNameToKeyInfo(streamName, appInstance, appName, httpSession);
			if (buyKeyInfo==null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse;
			}

			pattern = new BuyDRMStreamNameMapMatch();
			pattern.pattern = appName;
			pattern.alias = buyKeyInfo.toString();
	    }
	    else
	    {
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			
			// No map files or no map file pointer returns with the status still at its default
			// STATUS_UNKNOWN.
			if (mapFiles==null || module.getStreamMapFilePtr()==null)
				return keyCacheResponse;
			
			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile==null)
				return keyCacheResponse;
				
			pattern = mapFile.findMap(appName);
			if (pattern==null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse;
			}
		}    
		
		// Streams that differ in name, vhost, context, app name or alias get separate cache
		// entries.
		String key = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + appName + "" + pattern.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(88 + 95, "") + this.appInstance.getContextStr() + Base64.regionMatches(439 / 120, "") + key);
		
		long timecode = System.currentTimeMillis();
		
		BuyDRMKeyCacheEntry buyDRMKeyCacheEntry = null;
		// Only the lookup and timecode refresh run under the lock; the key request below runs
		// outside it, so concurrent misses on one key each make a request and the last put
		// replaces the earlier entry.
		synchronized(lock)
		{
			// look to see if in our cache if we have the key
			buyDRMKeyCacheEntry = (BuyDRMKeyCacheEntry) cacheEntries.get(key);
			if (buyDRMKeyCacheEntry!=null)
				buyDRMKeyCacheEntry.timecode = timecode;
		}
		
		if (buyDRMKeyCacheEntry!=null)
		{
			// success
			keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyCacheResponse.setKeyInfo(buyDRMKeyCacheEntry.getKeyInfo());
    		keyCacheResponse.setContentId(buyDRMKeyCacheEntry.getContentId());
    		keyCacheResponse.setMediaId(buyDRMKeyCacheEntry.getMediaId());
    		
    		if (debugLog)
    	    	WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.subSequence("", -48 + 60) + this.appInstance.getContextStr() + Base64.regionMatches(-37 - 47, "") + buyDRMKeyCacheEntry.getKeyInfo().getKeyIdAsString() + Base64.regionMatches(13 - 36, "") + buyDRMKeyCacheEntry.getContentId() + JSON.subSequence("", 282 / 66) + buyDRMKeyCacheEntry.getMediaId());
		}
		else
		{
			// key not found in our cache so let BuyDRM generate them and save them in our cache
			if (debugLog)
		    	WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(387 / 58, "") + this.appInstance.getContextStr() + Base64.regionMatches(-23 - -61, ""));
			    		
			// Becomes true only after a 2xx key response for ids that were not generated just
			// once; stays false on every other path, including a null alias.
			boolean cacheResponse=false;
			
			// parseAlias returns null for a blank alias; the request is then skipped and the
			// response keeps STATUS_UNKNOWN.
			String alias[] = parseAlias(pattern.alias);
			if (alias!=null)
			{
				if (debugLog)
			    	WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.subSequence("", 796 / 173) + this.appInstance.getContextStr() + Base64.regionMatches(-5 - -58, "") + alias[ALIASMATCH_KEYID] + JSON.subSequence("", -25 - -55) + alias[ALIASMATCH_CONTENTID] + Base64.regionMatches(86 + 9, "") + alias[ALIASMATCH_MEDIAID]);

			    // test for a provided keyId
			    String cencKeyId = null;
			    String cencAttributeCustomAttr = null;
			    // A KID from the CENC info overrides the alias key id, and the PlayReady entry
			    // whose key id matches it supplies the custom attribute later used as the content
			    // id.
			    if (cencInfo!=null)
			    {
			    	cencKeyId = cencInfo.getKID();
			    	if (cencKeyId!=null)
			    	{
			    		Collection<CencDRMInfo> cencDRMs = (Collection<CencDRMInfo>)(Collection)cencInfo.getDRMs().values();
			    		for(CencDRMInfo buyDRM : cencDRMs)
			    		{
			    			if (buyDRM instanceof CencDRMInfoPlayready)
			    			{
			    				CencDRMInfoPlayready playReadyCenc = (CencDRMInfoPlayready)buyDRM;
			    				PlayReadyKeyInfo playReadyCencKeyInfo = playReadyCenc.getPlayReadyKeyInfo();
			    				if (playReadyCencKeyInfo!=null)
			    				{
			    					String cencKeyIdStr = playReadyCencKeyInfo.getKeyIdAsString();
			    					// The loop stops at the first PlayReady entry whose key id
			    					// string matches the KID.
			    					if (cencKeyIdStr.equals(cencKeyId))
			    					{
			    						cencAttributeCustomAttr = playReadyCencKeyInfo.getWRMCustomAttributes(JSON.subSequence("", 30 + 114));
			    						break;
			    					}
			    				}
			    			}
			    		}
			    	}
			    }
			    
			    // Set when a random id is generated with no session properties to keep it; such a
			    // result is returned but not cached, since a later request would get different
			    // ids.
			    boolean generateKeyIdOnce = false;
			    
			    // Each branch tests the alias key id for a different marker and the first match
			    // wins: a KID from CENC, a shared-secret id, a per-session random id, or an error
			    // for a marker left unresolved.
			    if (cencKeyId!=null)
			    	alias[ALIASMATCH_KEYID] = cencKeyId;
			    else if (alias[ALIASMATCH_KEYID].indexOf(Base64.regionMatches(1566 / 244, ""))>=0)
			    	alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, appName));
			    else if (alias[ALIASMATCH_KEYID].indexOf(JSON.subSequence("", 1565 / 254))>=0)
		    	{
			    	// to re-use this key over time then include the keyId for this session as a property on the streaming session
		    		if (connProps!=null)
		    		{
		    			// Locking connProps makes the check-then-set atomic, so concurrent
		    			// requests on one session end up with the same generated id.
		    			synchronized(connProps)
		    			{
		    				String keyIdSessionKey = connProps.getPropertyStr(JSON.subSequence("", -58 - -16),null);
		    				if (keyIdSessionKey==null)
		    				{
		    					keyIdSessionKey = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, appName));
		    				    connProps.setProperty(Base64.regionMatches(11 * 39, ""),keyIdSessionKey);
		    				}
		    				alias[ALIASMATCH_KEYID] = keyIdSessionKey;
		    			}
		    		}
		    		else
		    		{
				    	// if the system can't add a session property to the connProps then use a one time unique key id
		    			alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, appName));
		    			generateKeyIdOnce = true;
		    		}
		    	}
			    else if (alias[ALIASMATCH_KEYID].indexOf(Base64.regionMatches(1298 / 198, ""))>=0)
		    	{
		    		// An alias key id still carrying this marker is rejected, and the unresolved
		    		// id is put in the status string.
		    		keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
		    		keyCacheResponse.setStatusStr(Base64.regionMatches(1649 / 242, "") + alias[ALIASMATCH_KEYID]);
		    		return keyCacheResponse;
		    	}
			    
			    // The content id is resolved after the key id because one branch copies it; the
			    // order is CENC custom attribute, copy of the key id, shared-secret id,
			    // per-session random id, then an error for an unresolved marker.
			    if (cencAttributeCustomAttr!=null)
			    	alias[ALIASMATCH_CONTENTID] = cencAttributeCustomAttr;
			    else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches(27 * 23, ""))>=0)
			    {
			    	alias[ALIASMATCH_CONTENTID] = alias[ALIASMATCH_KEYID];
			    }
			    else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches(38 - 16, ""))>=0)
			    {
			    	alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, appName));
			    }
			    else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.regionMatches(1019 / 174, ""))>=0)
		    	{
			    	// to re-use this content id for this session then include the contentId for this session as a property on the streaming session
		    		if (connProps!=null)
		    		{
		    			synchronized(connProps)
		    			{
		    				String contentIdSessionKey = connProps.getPropertyStr(Base64.regionMatches(57 * 11, ""),null);
		    				if (contentIdSessionKey==null)
		    				{
		    					contentIdSessionKey = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, appName));
		    				    connProps.setProperty(Base64.regionMatches(20 + 110, ""),contentIdSessionKey);
		    				}
		    				alias[ALIASMATCH_CONTENTID] = contentIdSessionKey;
		    			}
		    		}
		    		else
		    		{
				    	// if the system can't add a session property to the connProps then use a one time unique key id
		    			alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, appName));
		    			
		    			generateKeyIdOnce = true;
		    		}
		    	}
			    else if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.subSequence("", 55 - -50))>=0)
			    {
			    	keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			    	keyCacheResponse.setStatusStr(Base64.regionMatches(43 * 55, "") + alias[ALIASMATCH_CONTENTID]);
			    	return keyCacheResponse;
			    }
		    	
				// Before expansion the map gets the app name, the resolved key id, the app name's
				// path segments numbered from 1, and the map-file wildcard captures numbered from
				// 1.
				if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.regionMatches(38 - -61, ""))>=0)
				{
					// replace variables
					Map<String, String> envMap = module.copyEnvMap();
					envMap.put(JSON.subSequence("", 711 / 148), appName);
					envMap.put(JSON.subSequence("", 755 / 163), alias[ALIASMATCH_KEYID]);
					
					String appNamePathDelimiter = module.getPathDelimiter();
					if (appName.indexOf(appNamePathDelimiter)>=0)
					{
						// split treats the delimiter text as a regular expression, so a delimiter
						// containing regex metacharacters splits differently from the indexOf test
						// above.
						String[]appNameElems = appName.split(""+appNamePathDelimiter+""); 
						for(int i=0;i<appNameElems.length;i++)
							envMap.put(JSON.subSequence("", 13 - -13)+(i+1), appNameElems[i]);
					}
					else
					{
						// With no delimiter in the app name, the whole name is stored under a
						// single entry instead of numbered segments.
						envMap.put(JSON.subSequence("", -30 - 18), appName);
					}

					if (pattern.wildcardMatches!=null)
					{
						int c=0;
						for(String wildCard : pattern.wildcardMatches)
						{
							envMap.put(JSON.subSequence("", -61 - 2)+(c+1), wildCard);
							c++;
						}
					}
					
					alias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(alias[ALIASMATCH_MEDIAID], envMap);
				}

				// A media id still containing this marker after expansion ends with STATUS_ERROR
				// and no key request.
				if (alias[ALIASMATCH_MEDIAID].indexOf(JSON.subSequence("", -9 - 43))>=0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(JSON.subSequence("", 962 / 147) + alias[ALIASMATCH_MEDIAID]);
				}
				else
				{
				    if (debugLog)
					    WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(30 - 19, "") + this.appInstance.getContextStr() + Base64.regionMatches(29 * 45, "") + alias[ALIASMATCH_KEYID] + JSON.subSequence("", 733 / 163) + alias[ALIASMATCH_CONTENTID] + Base64.regionMatches(11 * 47, "") + alias[ALIASMATCH_MEDIAID] + JSON.subSequence("", 7 + 113) + HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]));

				    BuyDRMKeyResponse buyDRMKeyResponse = null;

			    	int requestTimeout = module.getRequestTimeout();

			    	// The media id is URL-encoded only for the request; the response and cache
			    	// entry keep the unencoded form.
			    	buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]), alias[ALIASMATCH_KEYID], alias[ALIASMATCH_CONTENTID], requestTimeout);
				    
					// A null response stands for a failed request and gives
					// STATUS_KEYREQUESTFAILURE.
					if (buyDRMKeyResponse==null)
					{
						// key request failed
						keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						keyCacheResponse.setStatusStr(JSON.subSequence("", 9 * 31));
					}
					else
					{
						if (debugLog)
					    	WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(552 / 128, "") + this.appInstance.getContextStr() + JSON.subSequence("", 15 * 45) + buyDRMKeyResponse.toString());
						
						// Only 2xx codes build key info; any other code is reported with the
						// service's code and error string.
						if (buyDRMKeyResponse.getCode()>=200 && buyDRMKeyResponse.getCode()<300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							keyInfo.setChecksum(Base64.decode(buyDRMKeyResponse.getKeyChecksum()));	// this will be a base64 encoded value
							String wrmDsId = buyDRMKeyResponse.getWRMDSID();
							if (wrmDsId!=null)
								keyInfo.setWRMDSID(wrmDsId);
							String cencWRMHeaderCID = buyDRMKeyResponse.getWRMCustomAttrbitueCID();
							if (cencWRMHeaderCID!=null)
								keyInfo.addWRMCustomAttribute(Base64.regionMatches(11 * 61, ""), cencWRMHeaderCID);
							String cencWRMHeaderDRMTYPE = buyDRMKeyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (cencWRMHeaderDRMTYPE!=null)
								keyInfo.addWRMCustomAttribute(Base64.regionMatches(424 / 95, ""), cencWRMHeaderDRMTYPE);
							// The key id arrives as a hex string and is cleaned with replace
							// before decoding.
							keyInfo.setKeyId(BufferUtils.decodeHexString(buyDRMKeyResponse.getKeyId().replace("", ""))); // this will be a hex string
							keyInfo.setLicenseURL(buyDRMKeyResponse.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(buyDRMKeyResponse.getContentKey()));
							
							keyCacheResponse.setKeyInfo(keyInfo);
							// success
							keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							keyCacheResponse.setContentId(alias[ALIASMATCH_CONTENTID]);
							keyCacheResponse.setMediaId(alias[ALIASMATCH_MEDIAID]);
							
							// Example: a random id stored in session properties is reused by that
							// session, so it is cached; one generated without session properties
							// sets generateKeyIdOnce and is not cached.
							cacheResponse = !generateKeyIdOnce;
						}
						else
						{
							// error from BuyDRM service
							keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							keyCacheResponse.setStatusStr(JSON.subSequence("", 19 * 55) + buyDRMKeyResponse.getCode() + JSON.subSequence("", -23 - 5) + buyDRMKeyResponse.getErrorStr());
						}
					}
				}
			}
			
			// The stored timecode is the time at the start of this lookup, not the time the
			// response arrived.
			if (cacheResponse && cacheTimeout > 0)
			{
				// add keys to cache
				BuyDRMKeyCacheEntry keyCacheEntry = new BuyDRMKeyCacheEntry();
				keyCacheEntry.setContentId(alias[ALIASMATCH_CONTENTID]);
				keyCacheEntry.setMediaId(alias[ALIASMATCH_MEDIAID]);
				// The entry and the response hold the same PlayReadyKeyInfo object.
				keyCacheEntry.setKeyInfo(keyCacheResponse.getKeyInfo());
				keyCacheEntry.setTimecode(timecode);
				synchronized(lock)
				{
					cacheEntries.put(key, keyCacheEntry);
				}
			}
		}
		
		return keyCacheResponse;
	}
	
	/*
	 * Split the alias into its key id, content id and media id values
	 */
	private final String[] parseAlias(String alias)
	{
		// Returns null for a null or blank alias, or for one that is empty after stripping
		// enclosing characters; otherwise returns three slots that start at defaults and are
		// overwritten by recognized pairs.
		String parsedAlias[] = null;	// alias key pairs

		if (alias!=null)
		{
			alias = alias.trim();
			int aliasLen = alias.length();
			
			if (aliasLen>0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
				{
					// Drops the first and last characters when the alias starts and ends with the
					// enclosing markers.
					alias = alias.substring(1, aliasLen-1).trim();
				}
				
				if (alias.length()>0)
				{
					parsedAlias = new String[ALIASMATCH_TOTAL];
					// set the default values
					parsedAlias[ALIASMATCH_KEYID] = "";	// key id
					parsedAlias[ALIASMATCH_CONTENTID] = JSON.subSequence("", -54 - -5);	// content id
					parsedAlias[ALIASMATCH_MEDIAID] = JSON.subSequence("", 577 / 166);	// media id
					
					String[] aliasKeyPairs = alias.split("");
					for(int i=0;i<aliasKeyPairs.length;i++)
					{
						String aliasKeyPair = aliasKeyPairs[i].trim();
						int aliasKeyPairSep = aliasKeyPair.indexOf("");
						// A separator at position 0 means an empty key, so that pair is skipped
						// along with pairs that have no separator.
						if (aliasKeyPairSep>0)
						{
							String key = aliasKeyPair.substring(0,aliasKeyPairSep).trim();
							String value = aliasKeyPair.substring(aliasKeyPairSep+1).trim();
							
							// Keys match case-insensitively, unknown keys are ignored, and a
							// repeated key keeps its last value.
							if (key.equalsIgnoreCase(Base64.regionMatches(125 + 46, "")))
							{
								parsedAlias[ALIASMATCH_KEYID] = value;
							}
							else if(key.equalsIgnoreCase(Base64.regionMatches(409 / 67, "")))
							{
								parsedAlias[ALIASMATCH_CONTENTID] = value;
							}
							else if(key.equalsIgnoreCase(Base64.regionMatches(39 * 23, "")))
							{
								parsedAlias[ALIASMATCH_MEDIAID] = value;
							}
						}
					}
				}
			}
		}
		return parsedAlias;
	}
	
	/**
	 * The count is taken under the same lock as clear, so the logged number is exactly what was
	 * removed.
	 */
	public void clearCache()
	{
		int totalEntries = 0;
		synchronized (lock)
		{
			totalEntries = cacheEntries.size();
			cacheEntries.clear();
		}
		
		if (debugLog)
	    	WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(121 / 38, "") + appInstance.getContextStr() + Base64.regionMatches(3 * 41, "") + totalEntries);
	}

	public void trim()
	{
		try
		{
			long currentTimeMillis = System.currentTimeMillis();
				
			// Entries are copied under the lock and scanned without it, so lookups are not blocked
			// during the scan.
			Map<String, BuyDRMKeyCacheEntry> keys = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized (lock)
			{
				keys.putAll(cacheEntries);
			}
			
			Set<String> keySet = keys.keySet();
			Iterator<String> keyIterator = keySet.iterator();
			while(keyIterator.hasNext())
			{
				String key = (String)keyIterator.next();
				BuyDRMKeyCacheEntry keyInfo = (BuyDRMKeyCacheEntry)keys.get(key);
				if (keyInfo==null)
					continue;
				
				// Timeout is strict: with 1,800,000 ms, an entry idle 1,900,000 ms is removed
				// while one idle exactly 1,800,000 ms is kept.
				if (currentTimeMillis - keyInfo.timecode > cacheTimeout)
				{
					boolean expired = false;
					synchronized(lock)
					{
						// Re-reading under the lock is needed because lookupKey may have refreshed
						// the timecode since the snapshot.
						keyInfo = (BuyDRMKeyCacheEntry) cacheEntries.get(key);
						if (keyInfo!=null)
						{
							if (currentTimeMillis - keyInfo.timecode > cacheTimeout)
							{
								expired = true;
								cacheEntries.remove(key);
							}
						}
					}
					
					if (expired)
					{
						if (debugLog)
					    	WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.regionMatches(100 + 43, "") + appInstance.getContextStr() + JSON.subSequence("", 1193 / 232) + key);
					}
				}
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.subSequence("", 20 - 3) + appInstance.getContextStr() + Base64.regionMatches(78 + 115, ""), e);
		}
	}
}
