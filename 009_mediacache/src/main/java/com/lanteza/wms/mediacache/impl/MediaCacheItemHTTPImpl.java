/*
 * Serves a media cache item from an HTTP origin. init turns the media name into a URL, which may
 * be URL-decoded, Base64-decoded or rearranged by fixAmazonS3URL. It then splits the URL into
 * host, port and path and fills status, length and last-modified time from a HEAD request, unless
 * those are already known. HTTP readers are pooled in a SourceInfo that is created once per hostId
 * under the source's lock and shared by every item using that hostId. exists and length depend on
 * the status from init, and each read borrows a pooled reader, reads the path at the given
 * position and returns the reader to the pool.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

/**
 * The inherited length and lastModified fields are filled by getItemInfo. The host, port and path
 * fields are filled by decodeURL. Both must be set before read can reach the origin.
 */
public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	protected String mediaName = null;
	
	/**
	 * Shared per-host reader pool and settings, looked up or created by getSourceInfo during init.
	 * It stays null if init fails before that step, and then read returns 0.
	 */
	protected SourceInfo sourceInfo = null;
	protected String host = null;
	/**
	 * Remains 80 unless the parsed URL names an explicit port.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected String path = null;
	/**
	 * Pool capacity read by SourceInfo.init through the outer instance. Only the item that first
	 * creates a host's SourceInfo decides it.
	 */
	protected int maxPoolSize = 25;
    protected String hostId = null;
    /**
     * Status from the last HEAD, or 200 when length and lastModified were already known. Any value
     * outside 200 to 299 makes exists false and length 0.
     */
    protected long status = 200L;

    protected boolean requestFullURL = false;

	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
    protected int httpReadRetries = 3;
    protected int httpSendBufferSize = 8000;
    protected int httpReceiveBufferSize = 65000;
    protected String httpReaderFactoryClass = null;
    
    public MediaCacheItemHTTPImpl()
    {
    }

    @Override
    public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
    {
    	// Each failing step clears res, but the later steps still run, so super.init is always
    	// called.
    	boolean res = true;
    	this.mediaName = mediaName;
    	
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		WMSProperties props = mediaCacheSource.getProperties();
		// Each setting falls back to the field's current value, so an absent property keeps the
		// default declared above.
		if (props != null)
		{
		    proxyHost = props.getPropertyStr(JSON.subSequence("", 13 * 33), proxyHost);
		    proxyPort = props.getPropertyInt(JSON.subSequence("", 111 + 65), proxyPort);
			requestFullURL = props.getPropertyBoolean(Base64.regionMatches(49 - 3, ""), requestFullURL);
			maxPoolSize = props.getPropertyInt(JSON.subSequence("", 51 * 5), maxPoolSize);
			httpReadTimeout = props.getPropertyInt(JSON.subSequence("", 776 / 163), httpReadTimeout);
			httpConnectionTimeout = props.getPropertyInt(Base64.regionMatches(40 + 94, ""), httpReadTimeout);
			httpReadRetries = props.getPropertyInt(Base64.regionMatches(-57 - -17, ""), httpReadRetries);
			httpSendBufferSize = props.getPropertyInt(Base64.regionMatches(74 + 104, ""), httpSendBufferSize);
			httpReceiveBufferSize = props.getPropertyInt(Base64.regionMatches(62 - -23, ""), httpReceiveBufferSize);
			httpReaderFactoryClass = props.getPropertyStr(JSON.subSequence("", -45 - 31), httpReaderFactoryClass);
		}

		// Stays null for other source types, in which case the prefix is treated as empty.
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		
    	String sourceFilePath = mediaCacheSource.getSourcePath();
    	String prefix = mediaCacheSourceBasic==null?"":mediaCacheSourceBasic.getPrefix();
    	
    	String url = mediaName;
		
		WMSProperties mediaCacheItemProps = getMediaCacheSource().getProperties();
		boolean urlEncoded = mediaCacheItemProps.getPropertyBoolean(Base64.regionMatches(23 * 59, ""), false);
		boolean encoded = mediaCacheItemProps.getPropertyBoolean(Base64.regionMatches(9 * 3, ""), false);
		
		// The three branches are exclusive and URL-decoding wins when both flags are set. Each
		// branch first strips the source prefix from the media name.
		if(urlEncoded)
    	{
    		url = mediaName.substring(prefix.length());
    		// When decoding fails, the exception is only logged at debug level and the
    		// prefix-stripped, undecoded name is used.
    		try {url = URLDecoder.decode(url, JSON.subSequence("", 1418 / 216));}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-40 - 32, "")+url);
    		}
    		// A decoded name that does not contain the tested string is taken as relative and gets
    		// the source path in front. Names that contain it are used as given.
    		if(url.indexOf(JSON.subSequence("", 529 / 93)) < 0)
    		{
    			url = sourceFilePath+url;
    		}
    	}
		else if (encoded)
		{
			url = mediaName.substring(prefix.length());
			
			boolean ismime_encoding = false;
			
			if (url.indexOf("") >= 0 || url.indexOf("") >= 0)
			{
				ismime_encoding = true;
			}
			try 
			{
				// The second argument selects the decoding flag, 16 or 0, from ismime_encoding. If
				// decoding or charset conversion throws, url keeps the undecoded text.
				byte[] bytes = Base64.decode(url, ismime_encoding?16:0);
				url = new String(bytes, JSON.subSequence("", 27 * 21));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(619 / 90, "")+url);
			}

			if(url.indexOf(JSON.subSequence("", 31 * 17)) < 0)
			{
				url = sourceFilePath+url;
			} 
		}
		else
		{
			// Without a source path the raw media name, prefix included, is used as the URL.
			if (sourceFilePath!=null && sourceFilePath.length()>0)
				url = sourceFilePath+mediaName.substring(prefix.length());
		}

		boolean awsEncoding = mediaCacheItemProps.getPropertyBoolean(JSON.subSequence("", 757 / 212), false);
		boolean awsReversePlusSlash = mediaCacheItemProps.getPropertyBoolean(Base64.regionMatches(47 - -50, ""), true);
		// The rewrite runs after decoding, so it sees the final absolute URL.
		if (awsEncoding)
		{
			url = fixAmazonS3URL(url, awsReversePlusSlash);
		}

    	if (!decodeURL(url))
    		res = false;
    		
    	if (res)
    	{
            // The hostId key for the shared SourceInfo is the host alone. Items on one host but
            // different ports share the SourceInfo created first.
            if (host != null)
                hostId = host;

			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.subSequence("", 521 / 82)+hostId+JSON.subSequence("", 1246 / 243)+url);

    		sourceInfo = getSourceInfo(mediaCacheSourceBasic, hostId);
            // getItemInfo runs only once a SourceInfo exists, because it borrows a reader from
            // that pool.
            if (sourceInfo == null || !getItemInfo())
                res = false;
    	}
    	
    	if (!super.init(mediaName, mediaCacheStoreItem))
    		res = false;

		return res;
    }

	/**
	 * Splits the URL into three parts: prefix up to posWS+3, a host segment up to posHost, and a
	 * suffix after posHost+1. An access key comes either from the front of the host (before the
	 * split marker) or, when the host contains a second marker, from the suffix's leading segment.
	 * If either is found, the URL is rebuilt with the key before or after the host, depending on
	 * reverse. Otherwise the URL is returned unchanged.
	 */
	protected String fixAmazonS3URL(String url, boolean reverse)
	{
		int posWS = url.indexOf(JSON.subSequence("", 69 + 10));
		if (posWS >= 0)
		{
			int posHost = url.indexOf("", posWS+3);
			if (posHost >= 0)
			{
				boolean foundEncoding = false;
				String prefix = url.substring(0, posWS+3);
				String host = url.substring(posWS+3, posHost);
				String hostLC = host.toLowerCase();
				String suffix = url.substring(posHost+1);
				
				String accessKey = "";
				// The marker is searched in the lowercased host, but the key and the host are cut
				// from the original text, so their case is kept.
				int posSplit = hostLC.indexOf(Base64.regionMatches(760 / 140, ""));
				if (posSplit >= 0)
				{
					accessKey = host.substring(0, posSplit);
					host = host.substring(posSplit+1);
					foundEncoding = true;
				}
				else
				{
					if (hostLC.indexOf(Base64.regionMatches(99 + 4, "")) >= 0)
					{
						posSplit = suffix.indexOf("");
						// A leading separator (posSplit 0) does not count, so an empty access key
						// is never taken from the suffix.
						if (posSplit > 0)
						{
							foundEncoding = true;
							accessKey = suffix.substring(0, posSplit);
							suffix = suffix.substring(posSplit+1);
						}
					}
				}
				
				if (foundEncoding)
				{
					if (reverse)
						url = prefix + accessKey + "" + host + "" + suffix;	
					else
						url = prefix + host + "" + accessKey + "" + suffix;
				}
			}
		}
		return url;
	}
	
 	/**
 	 * Returns true whenever metadata was obtained, even for an error status. Callers tell
 	 * existence from status through exists().
 	 */
 	protected boolean getItemInfo()
 	{
  		boolean res = false;
 
		IMediaCacheHTTPByteReader et = null;
 		try
 		{
 			// Metadata already present, for example from a stored item, skips the network round
 			// trip and counts as status 200.
 			if(length >= 0 && lastModified > 0)
 			{
	            status = 200;
 				res = true;
  			}
 			else
 			{
				et = sourceInfo.acquireReader();
				if (et != null)
				{
				    // A null result leaves res false and the previous status, length and
				    // lastModified untouched.
				    MediaCacheHTTPByteReaderResult et_result = et.head(path);
				    if (et_result != null)
				    {
		 				status = et_result.status;
   		 				length = et_result.contentLength;
	   					lastModified = et_result.lastModified;
   	
					    // A non-2xx status is only logged here. The values are still stored, and
					    // res is still true.
					    if (status<200 || status >= 300)
					    	WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 9 - 42)+host+path+JSON.subSequence("", -55 - 33)+status);
	   					
		   				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(21 + 50, "")+length);
        
		   				res = true;
					    
					    if (sourceInfo.isDebugLog())
							WMSLoggerFactory.getLogger(null).info(
									JSON.subSequence("", 622 / 127)+sourceInfo.getHost()+""+sourceInfo.getPort()+path+
									Base64.regionMatches(1500 / 230, "")+et_result.status+
									JSON.subSequence("", 100 + 101)+et_result.tries+
									Base64.regionMatches(551 / 128, "")+et_result.contentLength+
									Base64.regionMatches(51 + 67, "")+et_result.lastModified+
									Base64.regionMatches(46 + 79, "")+et_result.elapseTime);
				    }
 				}
			}
  		}
 		catch(Exception e)
 		{
 			// Exceptions are logged at debug level only, and res stays false.
 			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 750 / 148)+e.toString());
		}
 
		// Release happens outside the try, so the borrowed reader goes back to the pool even when
		// head throws.
		if (et != null)
			sourceInfo.releaseReader(et);
		et = null;
    	
        return res;
 	}
 	  	
    /**
     * Fills host, port and path from the URL. Returns false and logs an error if java.net.URL
     * rejects it.
     */
    protected boolean decodeURL(String url)
    {
    	boolean res = false;
    	
    	try
    	{
    		URL u = new URL(url);
    		
    		host = u.getHost();
    		if (u.getPort() > 0)
    			port = u.getPort();
    		if (u.getPath() != null)
    			path = u.getPath();
    		// The query is appended to path, so every HEAD and read sends it to the origin.
    		if (u.getQuery() != null)
    			path += ""+u.getQuery();
    		
    		res = true;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(37 - -37, "")+url+Base64.regionMatches(16 - 18, ""), e);
    	}
    	
    	return res;
    }

    /**
     * Shared per-host state: destination, proxy, timeouts, buffer sizes and the reader pool. As a
     * non-static inner class it reads httpReaderFactoryClass and maxPoolSize from the item that
     * created it.
     */
    public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
    {
    	/**
    	 * Null until init runs, so the pool getters and acquireReader need init first.
    	 */
    	public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
    	
        protected String name = null;
        protected String host = null;
        protected int port = 80;
        protected String proxyHost = null;
        protected int proxyPort = 80;
        protected int httpReadTimeout = 6000;
        protected int httpConnectionTimeout = 6000;
        protected int httpReadRetries = 3;
        protected int httpSendBufferSize = 8000;
        protected int httpReceiveBufferSize = 65000;
        protected boolean requestFullURL = false;
        
        protected IMediaCacheItem mediaCacheItem = null;
        protected WMSProperties properties = new WMSProperties();
        
        protected boolean debugLog = false;

        /**
         * Time of the last pool report in milliseconds. -1 means none yet, so the first call
         * always reports.
         */
        protected long debugPoolLastReport = -1;
        protected Object lock = new Object();
        
    	/**
    	 * The proxy defaults to the destination itself, and getSourceInfo replaces it only when a
    	 * proxy host was configured.
    	 */
    	public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
    	{
    		this.mediaCacheItem = mediaCacheItem;
    		this.name = name;
    		this.host = host;
    		this.port = port;
    		this.proxyHost = host;
    		this.proxyPort = port;
    	    debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
    		// The source property overrides the cache-wide debug flag, which is used as its
    		// default.
    		debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(Base64.regionMatches(21 * 25, ""), debugLog);
    	}

        /**
         * Reports pool usage at most once every 5000 ms across all threads. Only the check and
         * update of the timestamp is locked, and the log call runs outside the lock.
         */
        public void doDebugLog() 
        {
	        long now = System.currentTimeMillis();
	        boolean doReport = false;
        	synchronized(lock)
        	{
        		if (debugPoolLastReport < 0 || (now - debugPoolLastReport) > 5000)
        		{
        			debugPoolLastReport = now;
        			doReport = true;
        		}
        	}
	        
        	if (doReport)
	        {
			    WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(39 * 9, "")+mediaCacheItem.getMediaCacheSource().getName()+JSON.subSequence("", -15 - -34)+getHost()+""+getPort()+JSON.subSequence("", -57 - 37)+getReaderPoolMaxSize()+JSON.subSequence("", 380 / 60)+getReaderPoolActiveCount());
	        }
        }

        
        public void setProxyAddress(String proxyHost, int proxyPort)
        {
        	this.proxyHost = proxyHost;
        	this.proxyPort = proxyPort;
        }
        
        /**
         * Builds the reader factory, configures it with this object's settings and wraps it in a
         * pool of maxPoolSize readers. The setters must be called before this, because the values
         * are copied into the factory here.
         */
        public void init()
        {
        	IMediaCacheItemHTTPReaderFactory readerFactory = null;
        	
        	if (httpReaderFactoryClass != null)
        	{
    	    	try 
    	    	{
    	    		// The factory class needs a public no-argument constructor. Any load or cast
    	    		// failure is logged and the default factory is used.
    	    		Class<?> c = Class.forName(httpReaderFactoryClass);
    	    		if (c == null)
    	    			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(36 + 126, "")+host+""+port+JSON.subSequence("", 76 + 56)+httpReaderFactoryClass);
    	    		else
    	    			readerFactory = (IMediaCacheItemHTTPReaderFactory)c.newInstance();
	    		} 
    	    	catch (Exception e) 
    	    	{
    	    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(3 * 19, "")+host+""+port+Base64.regionMatches(951 / 196, "")+httpReaderFactoryClass+Base64.regionMatches(477 / 150, ""), e);
    			}
        	}

        	if (readerFactory == null)
        		readerFactory = new MediaCacheItemHTTPReaderFactory();
        	
    		if (readerFactory != null)
    		{
    			readerFactory.setMediaCacheItem(mediaCacheItem);
    			readerFactory.setDestinationAddress(host, port);
    			readerFactory.setProxyAddress(proxyHost, proxyPort);
				readerFactory.setRequestFullURL(requestFullURL);
		    	readerFactory.setReadTimeout(httpReadTimeout);
		    	readerFactory.setConnectionTimeout(httpConnectionTimeout);		    	
		    	readerFactory.setReadRetries(httpReadRetries);
		    	readerFactory.setSendBufferSize(httpSendBufferSize);
		    	readerFactory.setReceiveBufferSize(httpReceiveBufferSize);
		    	
		    	// The source properties are handed to the factory before its init, so they can
		    	// affect how the factory initializes.
		    	readerFactory.addProperties(properties);
		    	readerFactory.init();

		    	readerPool = new GenericPool<IMediaCacheHTTPByteReader>(readerFactory, maxPoolSize);
    		}
    	}
        
        public void addSourceProperties(WMSProperties sourceProps)
        {
        	// Later keys overwrite earlier ones with the same name.
        	properties.putAll(sourceProps);
        }
        
        public int getReaderPoolActiveCount()
        {
        	return readerPool.getActiveCount();
        }
        
        public int getReaderPoolWaitingCount()
        {
        	return readerPool.getWaitingCount();
        }
        
        public int getReaderPoolMaxSize()
        {
        	return readerPool.getMaxSize();
        }
        
        /**
         * Returns null instead of throwing when the pool fails, so every caller must check for
         * null.
         */
        final IMediaCacheHTTPByteReader acquireReader()
        {
        	IMediaCacheHTTPByteReader reader = null;
            try {reader = readerPool.acquire();}
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 92 + 21)+host+""+port+JSON.subSequence("", 108 + 78), e);
            }
            return reader;
        }
        
        /**
         * Failures are logged rather than thrown, so callers can release unconditionally in
         * cleanup code.
         */
        final void releaseReader(IMediaCacheHTTPByteReader reader)
        {
        	try {readerPool.release(reader);}
        	catch(Exception e)
        	{
            	WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 57 * 25)+host+""+port+JSON.subSequence("", 13 * 23), e);
        	}
        }
        
        public boolean isRequestFullURL()
        {
        	return requestFullURL;
        }
        
        public void setRequestFullURL(boolean requestFullURL)
        {
        	this.requestFullURL = requestFullURL;
        }
    	
    	@Override
    	public String getName()
    	{
    		return name;
    	}
    	
    	@Override
    	public void setName(String name)
    	{
    		this.name = name;
    	}

    	public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}


		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}
		
		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}
		
		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}
		
		public boolean isDebugLog()
		{
			return this.debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
    }
    
    public static final String SOURCEINFOID = "";
    
    /**
     * Get-or-create under the source's per-source lock: concurrent items for one hostId get the
     * same instance. It is configured and its pool built before it is published. Settings of later
     * items for that hostId are ignored.
     */
    protected SourceInfo getSourceInfo(MediaCacheSourceBasic mediaCacheSourceBasic, String hostId)
    {
    	SourceInfo sourceInfo = null;

    	synchronized(mediaCacheSourceBasic.getPerSourceInfoLock())
    	{
    		sourceInfo = (SourceInfo)mediaCacheSourceBasic.getPerSourceInfo(hostId);
    		
    		if (sourceInfo == null)
    		{
    			sourceInfo = new SourceInfo(this, hostId, host, port);
				if (proxyHost != null)
					sourceInfo.setProxyAddress(proxyHost, proxyPort);
				sourceInfo.setRequestFullURL(requestFullURL);
    			sourceInfo.setHTTPReadTimeout(httpReadTimeout);
	    		sourceInfo.setHTTPConnectionTimeout(httpConnectionTimeout);
	    		sourceInfo.setHTTPReadRetries(httpReadRetries);
	    		sourceInfo.setHTTPSendBufferSize(httpSendBufferSize);
	    		sourceInfo.setHTTPReceiveBufferSize(httpReceiveBufferSize);
	    		// The source properties are copied before init so the reader factory receives
	    		// them.
	    		sourceInfo.addSourceProperties(mediaCacheSourceBasic.getProperties());
	    		sourceInfo.init();
	    		
	    		mediaCacheSourceBasic.addPerSourceInfo(hostId, sourceInfo);
    		}
    	}
    	return sourceInfo;
    }
    
	@Override
	public boolean exists()
	{
	    return (status >= 200 && status < 300); 
	}
	
	@Override
	public long length()
	{
		// Returns 0 for any non-2xx status, even if the HEAD reported a content length.
		return (exists()?length:0);
	}
	
	/**
	 * Leaves the reader's own buffer in the result, with offset at the end of the response header,
	 * instead of copying.
	 */
	@Override
	public MediaCacheReadResult read(MediaCacheReadContext context, long position, long len)
	{
		MediaCacheReadResult res = new MediaCacheReadResult();
		res.len = read(res, context, position, 0, len);
		return res;
	}
	
	
	// returns count of bytes transfered
	@Override
	public long read(MediaCacheReadContext context, long position, byte[] buffer, long offset, long len)
	{
		MediaCacheReadResult res = new MediaCacheReadResult();
		res.buffer = buffer;
		res.offset = offset;
		res.len = read(res, context, position, offset, len);
		return res.len;
	}

	/**
	 * Returns the number of bytes received, or 0 when there is no SourceInfo, no reader, no
	 * result, or an exception.
	 */
	protected long read(MediaCacheReadResult res, MediaCacheReadContext context, long position, long offset, long len)
	{
		long totalRead = 0;
		
		IMediaCacheHTTPByteReader et = null;
		MediaCacheHTTPByteReaderResult et_result = null;
		// The field is read once into a local so the whole call uses one SourceInfo.
		SourceInfo sourceInfo = this.sourceInfo;
		try
		{
			if (sourceInfo != null)
			{
				et = sourceInfo.acquireReader();
				if (et == null)
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 795 / 161)+getMediaCacheSource().getName()+Base64.regionMatches(63 * 5, "")+position+""+len+JSON.subSequence("", 21 + 24)+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
				else
				{
					// len is cast to int, so one request covers at most Integer.MAX_VALUE bytes.
					et_result = et.read(path, position, (int) len);
					
					if (et_result != null)
					{
						totalRead = et_result.contentLength;
						
						if (res.buffer != null)
						{
							// The header bytes at the front of the reader's buffer are skipped by
							// starting the copy at headerLength.
							System.arraycopy(et_result.buffer, (int)et_result.headerLength, res.buffer, (int)res.offset, (int)et_result.contentLength);
							res.len = et_result.contentLength;
						}
						else
						{
							res.buffer = et_result.buffer;
							res.offset = et_result.headerLength;
							res.len = et_result.contentLength;
						}
					}
					else
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(31 * 9, "")+getMediaCacheSource().getName()+Base64.regionMatches(60 + 56, "")+position+""+len+JSON.subSequence("", 61 - -25)+sourceInfo.getHost()+""+sourceInfo.getPort()+path);
						
				}
			}
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(3 + 33, "")+position+""+len+Base64.regionMatches(480 / 141, ""), e);
		}

		// The reader is returned before the debug logging, so logging time does not hold a pool
		// slot.
		if (et!=null)
		{
			try {
	    		sourceInfo.releaseReader(et);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-42 - 15, ""), e);
			}
		}
		et = null;
		
		if (et_result != null && sourceInfo != null && sourceInfo.isDebugLog())
		{
			// Valid when the reader reports no range offset, or when the returned range equals the
			// request and ends within the known length.
			boolean isValid = ((et_result.roffset <= 0) || (position == et_result.roffset && len == et_result.rlen && ((et_result.roffset+et_result.rlen) <= length)));
			// The rate is len*8*1000/(elapseTime*1024), truncated to two decimals by scaling by
			// 100. For example, len 65536 and elapseTime 500 give 102400/100.0 = 1024.0.
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(57 * 15, "")+getMediaCacheSource().getName()+JSON.subSequence("", 15 * 33)+isValid+""+position+""+len+""+et_result.roffset+""+et_result.rlen+""+length+JSON.subSequence("", 5 + 84)+sourceInfo.getHost()+""+sourceInfo.getPort()+path+JSON.subSequence("", 4 - -43)+et_result.status+JSON.subSequence("", 9 * 19)+et_result.tries+JSON.subSequence("", 41 - 18)+((((long)len*(long)8*(long)1000*(long)100)/(((long)et_result.elapseTime*(long)1024)))/(double)100)+JSON.subSequence("", 17 * 21)+et_result.elapseTime);
			
			sourceInfo.doDebugLog();
		}
		
		return totalRead;
	}

	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}

	/**
	 * Only takes effect if set before init creates this host's SourceInfo.
	 */
	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}
	
	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Only takes effect if set before init creates this host's SourceInfo. A null value means the
	 * default factory is used.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}
	
 }
