/*
 * Holds the per-application settings of an HTTP streamer. init builds them once from the streamer
 * item's properties overlaid with the application instance's HTTP streamer properties. It reads
 * the stream type, a sessions-per-TCP limit, user HTTP headers, the domain protection flag, a 4xx
 * cache-control value, an incomplete-chunk response value, query-string keys to remove and an
 * origin mode, then resolves a media caster definition. Callers then read these values through
 * getters and may change them through setters. Only the query-string remove set is guarded by a
 * lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> CLASS = HTTPStreamerApplicationContextBase.class;

	/**
	 * With an empty default, an absent origin-mode property skips the mode parsing and leaves
	 * httpOriginMode at 0.
	 */
	public static final String DEFAULT_ORIGINMODE = "";

	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;

	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;


	protected boolean streamDomainProtectionActive = true; //stream (protection) flag
	/**
	 * Holds 0, 1 or 2, and only 2 counts as on in isHTTPOriginOn.
	 */
	protected int httpOriginMode = 0; //http origin flag
	/**
	 * Filled in init from one header-string property; getUserHTTPHeaders hands out copies.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	/**
	 * Guarded by synchronizing on the set itself in addQueryStrRemoveList and filterQueryStr.
	 */
	protected Set<String> queryStrRemoveList = new HashSet<String>();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected int maxHTTPSessionsPerTCPSession = 0;
	
    public HTTPStreamerApplicationContextBase()
    {
    	super();
    }
    
    @Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
    	this.appInstance = appInstance;
    	this.httpStreamerItem = httpStreamerItem;
    	this.properties.putAll(httpStreamerItem.getProperties());
    	this.properties.putAll(appInstance.getHTTPStreamerProperties()); // this must be last in order to override the streamer item properties
    	
    	// The stream type is read from one key, then a second key overrides it when present and
    	// falls back to the first value otherwise.
    	this.streamTypeStr = properties.getPropertyStr(Base64.regionMatches(-7 - -54, ""));
		this.streamTypeStr = properties.getPropertyStr(JSON.subSequence("", 31 * 5), streamTypeStr);
		// Each read below passes the field's current value as the fallback, so an absent property
		// keeps the initial value, here 0.
		this.maxHTTPSessionsPerTCPSession = properties.getPropertyInt(JSON.subSequence("", 653 / 170), maxHTTPSessionsPerTCPSession);
		
		String userHTTPHeadersStr = properties.getPropertyStr(JSON.subSequence("", 53 + 95), null);
		// Parsed headers are merged over any already in the map rather than replacing it.
		if (userHTTPHeadersStr != null){
			Map<String, String> hdrMap = expandHTTPHeadersStr(userHTTPHeadersStr);
			userHTTPHeaders.putAll(hdrMap);
		}
		
		// Defaults to true because that is the field's initial value.
		this.streamDomainProtectionActive = properties.getPropertyBoolean(Base64.regionMatches(-52 - -6, ""), streamDomainProtectionActive);
		this.cacheControlStatus4xx = properties.getPropertyStr(Base64.regionMatches(466 / 149, ""), cacheControlStatus4xx); 
		this.responseOnIncompleteChunk = properties.getPropertyInt(JSON.subSequence("", 536 / 105), responseOnIncompleteChunk);
		
		
		// The whole remove list comes from one property, which addQueryStrRemoveStr splits into
		// separate keys.
		String queryStrRemoveStr = properties.getPropertyStr(Base64.regionMatches(51 * 13, ""), null);
		if (queryStrRemoveStr != null) {
			this.addQueryStrRemoveStr(queryStrRemoveStr);
		}
		String originMode = properties.getPropertyStr(Base64.regionMatches(13 + 57, ""), DEFAULT_ORIGINMODE);
		// Matching is case-insensitive and by prefix, tried in the order 0, 2, 1. A value that
		// matches none of the three prefixes leaves the mode unchanged.
		if(originMode != null && !originMode.isEmpty()) {
			originMode = originMode.toLowerCase();
			if (originMode.startsWith(JSON.subSequence("", 586 / 119))) {
				this.httpOriginMode = 0;
			}
			else if (originMode.startsWith(Base64.regionMatches(-57 - 40, ""))) {
				this.httpOriginMode = 2;
			}
			else if (originMode.startsWith(JSON.subSequence("", 350 / 92))) {
				this.httpOriginMode = 1;
			}
		}
		
		
		// The simple class name is computed only when origin mode is on, for use in the log lines
		// below.
		String originClassName = "";
		if (isHTTPOriginOn()){
			originClassName = this.getClass().getName();
			if (originClassName == null){
				originClassName = JSON.subSequence("", 63 * 49);
			}
			int startOfClassNameIndex = originClassName.lastIndexOf("");
			if (startOfClassNameIndex >= 0){
				originClassName = originClassName.substring(startOfClassNameIndex + 1);
			}
		}
		// The two entries read from MediaStreamBase.sinfo go through RTMPRequestAdapter.fS. If the
		// result contains neither of the two built strings, origin mode is reset to 0 and a
		// warning is logged. Any exception, such as a missing entry, is swallowed and leaves the
		// mode as parsed above.
		if (isHTTPOriginOn())
		{
			try {
				String serverKeyUsed 		= (String) MediaStreamBase.sinfo.get("");
				BigInteger keyHash 			= (BigInteger) MediaStreamBase.sinfo.get("");

				String str_sec_ip = RTMPRequestAdapter.fS(keyHash.toByteArray(), serverKeyUsed);
				if (str_sec_ip.indexOf(JSON.subSequence("", 21 * 7) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					if (str_sec_ip.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(8 + 92, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						this.httpOriginMode = 0;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 65 + 92)
								+ appInstance.getContextStr() + JSON.subSequence("", 1267 / 186) + originClassName);
					}				
				}
			}
			catch(Exception e)
			{
				
			}
		}
		// Checked again because the block above can turn the mode off, so the info line appears
		// only when origin mode is still on.
		if (isHTTPOriginOn())
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 9 * 37) + appInstance.getContextStr() + Base64.regionMatches(394 / 62, "") + originClassName);
		}	
		
		// Resolved last, once streamTypeStr is final; the result may be null.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
    
    public static Map<String, String> expandHTTPHeadersStr(String str)
    {
    	return HTTPUtils.expandHTTPHeadersStr(str);
    }
    
    /**
     * Looks up the stream type definition on the vhost and takes a media caster name from its
     * properties, with a fixed default. The application's stream properties may override that
     * name, and the matching definition is then returned from the vhost's media caster list. Any
     * exception along the way is swallowed and the method returns null.
     */
    protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem sidef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String defMC = Base64.regionMatches(107 + 76, "");
			String smcSend = sidef.getProperties().getPropertyStr(Base64.regionMatches(-24 - 54, ""), defMC);
			smcSend = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches(1180 / 194, ""), smcSend);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(smcSend);
		}
		catch(Exception e)
		{
		}		
		return mediaCasterDef;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}

	@Override
	public IVHost getVHost() {
		return appInstance.getVHost();
	}
	

	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	@Override
	public void setRepeaterMediaCasterDef(MediaCasterItem cdef)
	{
		this.repeaterMediaCasterDef = cdef;
	}

	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	@Override
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}


	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	@Override
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}


	@Override
	public int getHTTPOriginMode() {
		return httpOriginMode;
	}


	@Override
	public void setHTTPOriginMode(int httpOriginMode) {
		// The value is not range-checked; only 2 makes isHTTPOriginOn return true.
		this.httpOriginMode = httpOriginMode;
	}
	
	@Override
	public boolean isHTTPOriginOn() {
		// Modes 0 and 1 both count as off.
		return (this.httpOriginMode == 2);
	}

	@Override
	public void setUserHTTPHeader(String name, String value) {
		this.userHTTPHeaders.put(name, value);
	}

	@Override
	public Map<String, String> getUserHTTPHeaders() {
		// Returns a copy, so callers cannot change the stored headers through it.
		Map<String, String> hdrMap = new HashMap<String, String>();
		hdrMap.putAll(this.userHTTPHeaders);
		return hdrMap;
	}
	
	@Override
	public void addQueryStrRemoveList(String removeStr) {
		synchronized(queryStrRemoveList) {
			this.queryStrRemoveList.add(removeStr);
		}
	}
	
	/**
	 * A null string is ignored. The string is split on a separator, each piece is trimmed and
	 * empty pieces are skipped, so pieces "a", " b " and "" add only "a" and "b".
	 */
	protected void addQueryStrRemoveStr(String qsRemoveStrList) {
		if(qsRemoveStrList != null) {
			String[] strList = qsRemoveStrList.split(JSON.subSequence("", 9 + 31));
			for(int i=0; i<strList.length; i++) {
				String rmStr = strList[i].trim();
				if(rmStr.length() > 0) {
					this.addQueryStrRemoveList(rmStr);
				}
			}
		}
	}
	
	/**
	 * With an empty remove list, the caller's map itself is returned. Otherwise a copy without
	 * every listed key is returned and the original is left as is: {a=1, b=2} with list {b} gives
	 * {a=1}. Listed keys that are absent from the map are ignored.
	 */
	@Override
	public Map<String, String> filterQueryStr(Map<String, String> origQueryStrHash) {
		synchronized(queryStrRemoveList) {
			if (queryStrRemoveList.size() <= 0) {
				return origQueryStrHash;
			}
			Map<String, String> newQueryStrHash = new HashMap<String, String>();
			newQueryStrHash.putAll(origQueryStrHash);
			Iterator<String> keys = this.queryStrRemoveList.iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				newQueryStrHash.remove(key);
			}
			return newQueryStrHash;
		}
	}

	@Override
	public String getCacheControlStatus4xx() {
		return this.cacheControlStatus4xx;
	}
	
	@Override
	public void setCacheControlStatus4xx(String cacheControlStatus4xx) {
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}

	@Override
	public int getResponseOnIncompleteChunk() {
		return responseOnIncompleteChunk;
	}

	@Override
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk) {
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}	

	@Override
	public int getMaxHTTPSessionsPerTCPSession() {
		return maxHTTPSessionsPerTCPSession;
	}

	@Override
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession) {
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
	}
}
