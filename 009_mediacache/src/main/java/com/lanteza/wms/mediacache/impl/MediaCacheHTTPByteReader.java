/*
 * Fetches byte ranges and header-only responses from an HTTP server over one reused raw socket,
 * adding a signed authorization header when both an access key id and a secret are configured.
 * Callers set the destination and proxy addresses, pass settings with addProperties and then call
 * init, which reads flags, user headers and keys and builds the Mac through initAuth. read and
 * head each build the request text into the shared msgBuf, then try up to maxRetries times: open a
 * socket if none exists, then sendRequest, which reads into a growing buffer and parses the header
 * once its blank line arrives. After each call the uses counter closes the socket when it reaches
 * maxUsesBeforeReconnect, so a later call reconnects.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Connection state lives in instance fields (socket, msgBuf, uses, reqPath, debugPrefix) with no
 * synchronization, so one instance serves one request at a time.
 */
public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	public static final String S3DOMAINNAME="";
	/**
	 * Bytes reserved ahead of the expected body: sendRequest allocates MAXHEADERSIZE + lenhint, so
	 * a 1000-byte range starts with a 5096-byte buffer.
	 */
	public static final int MAXHEADERSIZE=4096;
	/**
	 * Growth step when the receive buffer fills before the response is complete; the old contents
	 * are copied into an array this much larger.
	 */
	public static final int BUFFERINCSIZE=1024;
	/**
	 * Milliseconds, used as the default for both Socket.setSoTimeout and the Socket.connect
	 * timeout.
	 */
	public static final int TIMEOUT=6000;
	public static final int SENDBUFFERSIZE=8000;
	public static final int RECEIVEBUFFERSIZE=65000;
	public static final String CRLF = "\r\n";

	/**
	 * Outcome of one exchange, filled by sendRequest and parseHeader; status stays 500 and
	 * gotHeader false until a header terminator is parsed, and buffer holds header bytes followed
	 * by body bytes.
	 */
	class SendResult
	{
		public long contentLength = 0L;
		public long headerLength = 0L;
		public long contentRead = 0L;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;

		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		/**
		 * Header text with leading line breaks removed and line endings turned into newlines, kept
		 * for debug logging.
		 */
		public String headerStr = "";

		/**
		 * Bytes a complete response occupies in buffer; sendRequest stops reading once it has this
		 * many, e.g. a 300-byte header plus a 1000-byte body ends at 1300.
		 */
		public long size()
		{
			return contentLength + headerLength; 
		}
		
	}
	
	/**
	 * Used for the Host header, the bucket name and log context, while the socket itself connects
	 * to proxyHost and proxyPort.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Each getXxxCommand resets this with setLength(0) and rebuilds it, and head and readDirect
	 * turn it into bytes right afterwards, so building must come directly before sending.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts calls to head and readDirect, not individual tries, since the last close.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line with debugPrefix in front, and dumpDebug
	 * prints them.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	/**
	 * Patterns tried by DateUtils.parseDate on the last-modified header value.
	 */
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	/**
	 * Accumulated by addProperties and read only by init.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	protected SecretKeySpec signingKey = null;
	/**
	 * Built in initAuth; while it is null the signed request builders leave out the authorization
	 * header.
	 */
	protected Mac mac = null;
	protected String bucketName = null;
	
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversized-content warning to once per connection; connect sets it back to true.
	 */
	protected boolean logSocketWarning = true;
	
	protected String userHeadersStr = null;
	/**
	 * Parsed from userHeadersStr by HTTPUtils.expandHTTPHeadersStr and appended to every request.
	 */
	protected Map<String, String> userHeaders = new HashMap<String, String>();
	
	public MediaCacheHTTPByteReader()
	{
		// Both patterns come from fixed text; dateFormat uses the system default zone and locale,
		// unlike httpDate, which formats in GMT.
		dateFormat = FastDateFormat.getInstance(
			JSON.subSequence("", 16 + 82),
			SystemUtils.defaultTimeZone,
			SystemUtils.defaultLocale);

		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.regionMatches(40 + 98, "");

	}
	/**
	 * Call after addProperties and setDestinationAddress: each flag falls back to its current
	 * field value when its property is absent, and the key branch dereferences host.
	 */
	@Override
	public void init()
	{
		WMSProperties properties = this.properties;
		
		debugHTTPRequests = properties.getPropertyBoolean(JSON.subSequence("", 44 - 8), debugHTTPRequests);
		sendHTTPKeepAlive = properties.getPropertyBoolean(JSON.subSequence("", 70 + 43), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = properties.getPropertyBoolean(Base64.regionMatches(25 + 59, ""), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = properties.getPropertyBoolean(JSON.subSequence("", -34 + 79), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = properties.getPropertyBoolean(Base64.regionMatches(37 - -40, ""), closeConnectOnBadContentLength);
		
		userHeadersStr = properties.getPropertyStr(JSON.subSequence("", 1517 / 236), userHeadersStr);
		// Clearing first means a second init replaces the header set instead of merging into it.
		userHeaders.clear();
		if (userHeadersStr != null)
		{
			Map<String, String> temp = HTTPUtils.expandHTTPHeadersStr(userHeadersStr);
			if (temp != null)
				userHeaders.putAll(temp);
		}

		//Init security properties here...
		awsSecretAccessKey = properties.getPropertyStr(JSON.subSequence("", 15 * 31), null);
		// An empty property value counts as absent.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId  = properties.getPropertyStr(Base64.regionMatches(24 + 122, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// Both keys are required; if either is missing both are cleared, so later code only tests
		// awsAccessKeyId.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			String domainName = host;
			
			// The bucket name is the part of host before the first match of a fixed marker, found
			// case-insensitively; a match at index 6 makes bucketName the first six characters of
			// host.
			int dIndex = host.toLowerCase().indexOf(JSON.subSequence("", -85 + 86));
			if (dIndex >= 0)
			{
				bucketName = domainName.substring(0, dIndex);
				bucketNameInDomain = true;
			}
	
			// A failure is only logged and init still returns; the signed builders then skip the
			// authorization header only if mac is still null.
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.subSequence("", -22 - -18) + e.toString());
			}
		}
	}
	
	/**
	 * Writes one line per header in HashMap iteration order, so the order can differ from the
	 * configured string.
	 */
	private final void appendUserHeaders(StringBuffer msgBuf)
	{
		if (userHeaders.size() > 0)
		{
			Set<String> keys = userHeaders.keySet();
			for (String key : keys)
				msgBuf.append(key + JSON.subSequence("", 53 * 47) + userHeaders.get(key) + Base64.regionMatches(15 * 57, ""));
		}		
	}
	
	/**
	 * Keeps user headers whose lowercased name starts with a fixed prefix, trims their values,
	 * sorts them by name through the TreeMap and emits one newline-terminated line each; with no
	 * match it returns an empty string, so the signed text goes straight from the date to the
	 * resource.
	 */
	private final String canonicalUserHeaders()
	{
		String ret = "";		
		if (userHeaders.size() > 0)
		{
			Map<String, String> sortedUserHeaders = new TreeMap<String, String>();
			Set<String> keys = userHeaders.keySet();
			for (String key : keys)
			{
				String temp = userHeaders.get(key);
				String lKey = key.toLowerCase(Locale.ENGLISH);
				if (lKey.startsWith(Base64.regionMatches(122 + 9, "")))
				{
					if (temp != null)
						temp = temp.trim();
					sortedUserHeaders.put(lKey, temp);
				}
			}
			if (sortedUserHeaders.size() > 0)
			{
				keys = sortedUserHeaders.keySet();
				for (String key : keys)
				{
					String temp = sortedUserHeaders.get(key);
					ret = ret + key + (temp == null ? "" : "" + temp) + "\n";
				}
			}
		}
		return ret;
	}
		
	/**
	 * Signed text is method, fixed separator, date, newline, canonical user headers, then
	 * bucketName if set and path; the request line uses path alone, so requestFullURL has no
	 * effect on signed requests.
	 */
	protected void getHeadCommandS3(String path)
	{
		String httpMethod=JSON.subSequence("", 15 * 53);
	    String contentType="";
	    // Computed once so the signed text and the date header carry the same value.
	    String date = httpDate();
	    String resource = null;
	    String authString = null;
	    if (mac != null)
	    {
		    String stringToSign =
		            httpMethod + JSON.subSequence("", -38 - 53) +
		            date + "\n" +
		            canonicalUserHeaders() +
		            (bucketName == null ? "" : "" + bucketName) + path;
		    String signature = signRequest(awsSecretAccessKey, stringToSign);
		    authString = JSON.subSequence("", 451 / 102) + awsAccessKeyId + "" + signature;
	    }
	    
	    resource = path;
	    
		msgBuf.setLength(0);
		msgBuf.append(httpMethod + " " + resource + JSON.subSequence("", 23 * 19) + Base64.regionMatches(867 / 158, ""));
		msgBuf.append(JSON.subSequence("", 57 * 17) + date + JSON.subSequence("", 871 / 194));
		msgBuf.append(Base64.regionMatches(54 - 46, "") + host + JSON.subSequence("", 39 * 39));
		msgBuf.append(Base64.regionMatches(16 + 62, "") + contentType + Base64.regionMatches(1055 / 235, ""));
		if(sendHTTPKeepAlive)
			msgBuf.append(JSON.subSequence("", 111 - 12));
		if(sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.subSequence("", 36 + 102));
		appendUserHeaders(msgBuf);
	    if (authString != null)
	    	msgBuf.append(authString + Base64.regionMatches(114 + 25, ""));
		msgBuf.append(JSON.subSequence("", 4 + 70));
	}

	/**
	 * Same signing scheme as getHeadCommandS3, plus a range line naming the first and last byte.
	 */
	protected void getGetCommandS3(String path, long offset, int len)
	{
		String httpMethod=Base64.regionMatches(35 * 21, "");
	    String contentType="";
	    String date = httpDate();
	    String resource = null;
	    String authString = null;
	    if (mac != null)
	    {
		    String stringToSign =
		            httpMethod + JSON.subSequence("", 13 * 19) +
		            date + "\n" +
		            canonicalUserHeaders() +
		            (bucketName == null ? "" : "" + bucketName) + path;
		    String signature = signRequest(awsSecretAccessKey, stringToSign);
		    authString = Base64.regionMatches(386 / 61, "") + awsAccessKeyId + "" + signature;
	    }
	    
	    resource = path;
	    
	    long roffset = offset;
	    // Inclusive end byte: offset 100 with len 50 asks for bytes 100 through 149.
	    long rlen = offset + len - 1;
	    
		msgBuf.setLength(0);
		msgBuf.append(httpMethod + " " + resource + JSON.subSequence("", 122 - 50) + JSON.subSequence("", 58 - 41));
		
		msgBuf.append(JSON.subSequence("", 7 * 13) + date + JSON.subSequence("", -10 - 16));
		msgBuf.append(JSON.subSequence("", -34 - 26) + host + Base64.regionMatches(1 - 58, ""));
		msgBuf.append(Base64.regionMatches(108 - 10, "") + contentType + JSON.subSequence("", 132 / 34));
		msgBuf.append(JSON.subSequence("", 907 / 237) + roffset + "" + rlen + Base64.regionMatches(45 * 17, ""));

		if(sendHTTPKeepAlive)
			msgBuf.append(JSON.subSequence("", 3 * 53));
		if(sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.subSequence("", 97 - 62));
		
		appendUserHeaders(msgBuf);
		
	    if (authString != null)
	    	msgBuf.append(authString + Base64.regionMatches(11 * 25, ""));

		msgBuf.append(JSON.subSequence("", 1071 / 160));
	}
	
	/**
	 * Needs a non-null awsSecretAccessKey, whose bytes use the platform default charset; checked
	 * exceptions are rethrown unchecked, which init catches and logs.
	 */
	public void initAuth()
	{
	    // An AWS SigningKey is your Secret Key specifically formatted for signing.
	    signingKey = new SecretKeySpec( awsSecretAccessKey.getBytes(), JSON.subSequence("", 47 * 27) );
	    try
	    {
	        mac = Mac.getInstance( Base64.regionMatches(86 + 82, "") );
	    }
	    catch ( NoSuchAlgorithmException e )
	    {
	        throw new RuntimeException(Base64.regionMatches(19 - 37, ""), e);
	    }
	    try
	    {
	        mac.init( signingKey );
	    }
	    catch ( InvalidKeyException e )
	    {
	        throw new RuntimeException(Base64.regionMatches(36 - 13, ""), e);
	    }	
	}	
	
	//set properties for the init call
	public void addProperties(WMSProperties properties)
	{
		// Later entries overwrite earlier ones with the same key; the values only take effect at
		// the next init.
		this.properties.putAll(properties);
	}
	
	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	@Override
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	@Override
	public void close()
	{
		// Errors on close are ignored, and socket is nulled in every case, so isOpen reports false
		// afterwards.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}
	
	/**
	 * Always opens a new socket to proxyHost and proxyPort, closing any old one first; on failure
	 * socket is left null, which head and readDirect detect with isOpen and count as a spent try.
	 */
	public void connect()
	{
		if (socket != null)
		{
			close();
		}
		
		try
		{
			socket = new Socket();						
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);			
			socket.setReceiveBufferSize(receiveBufferSize);
			// Timeouts and buffer sizes are read here, so setter changes apply only from the next
			// connect.
			socket.setSoTimeout(readTimeout);				
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
			logSocketWarning = true;
		}
		catch (Exception e)
		{
			close();
		}			
	}

	protected void reconnect()
	{
		connect();
	}
	
	/**
	 * Only checks the reference; a socket closed by the peer still counts as open until a read
	 * returns -1.
	 */
	public boolean isOpen()
	{
		if (socket != null)
			return true;
		return false;
	}

	/**
	 * Looks through the first len bytes after boff for CR LF CR LF; without it, gotHeader stays
	 * false and sendRequest calls again after more data. When found, headerLength is the index
	 * just past it, and the header is decoded with the default charset, split into lines, and the
	 * status, content length, last-modified and content range are picked out.
	 */
	protected void parseHeader(SendResult recvResult, byte[] b, int boff, int len, boolean nobuffer)
	{
		
		try
		{			
			for (int i = 0; i < len; i++)
			{	
				if (b[i+boff] == (byte)'\r')
				{
					// len > i+3 keeps the four-byte check inside the bytes read so far; a
					// terminator split across two reads is found on a later call because the scan
					// restarts at boff, e.g. one starting at index 120 gives headerLength 124.
					if (len > i+3 && b[i+boff] == (byte)'\r' && b[i+boff+1] == (byte)'\n' && b[i+boff+2] == (byte)'\r' && b[i+boff+3] == (byte)'\n')
					{
						recvResult.gotHeader = true;
						recvResult.headerLength = i + 4;
						String temp = new String(b, boff, (int)recvResult.headerLength);
						
						do
						{
							// Strips leading CR and LF characters one at a time, stopping on empty
							// text so substring is never taken from an empty string.
							String c = temp.substring(0, 1);
							if (c.equals("\n") || c.equals("\r"))
							{
								temp = temp.substring(1);
								if (temp.length() == 0)
									break;
							}
							else
							{
								break;
							}
						}
						while (true);
						
						temp = temp.replace(Base64.regionMatches(-66 - 56, ""), "\n").replace("\r", "\n");
						String[] headerLines = temp.split("\n");
						recvResult.headerStr = temp;
						
						for (int l = 0; l < headerLines.length; l++)
						{
							if (headerLines[l].length() == 0)
								continue;
							
							if (debugInfo != null)
							{
								String infoLine = debugPrefix + headerLines[l];
								debugInfo.add(infoLine);
							}
							if (l == 0)
							{
								// The second space-separated token is the status, so a first line
								// of HTTP/1.1 206 Partial Content gives 206; a parse failure keeps
								// 500.
								String[] httpCode = headerLines[l].split(" ");
								if (httpCode.length > 1)
								{
									try
									{
											recvResult.status = Integer.parseInt(httpCode[1]);
									}
									catch (Exception e)
									{
									}
								}
							}
							else
							{
								int sindex = headerLines[l].indexOf("");
								if (sindex >= 0)
								{
									String key = headerLines[l].substring(0, sindex).trim();
									String value = headerLines[l].substring(sindex+1).trim();
									
									if (key.equalsIgnoreCase(Base64.regionMatches(-31 - -59, "")))
									{
										try
										{
											// A value that does not parse leaves contentLength at
											// 0, which fails readDirect's length check unless len
											// is 0.
											recvResult.contentLength = Long.parseLong(value);
										}
										catch (Exception e)
										{
										}									
									}
									else if (key.equalsIgnoreCase(Base64.regionMatches(-56 - -62, "")))
									{
										try
										{
											recvResult.lastModified = DateUtils.parseDate(value, parseDateFormats);
										}
										catch (Exception e)
										{
										}										
									}
									else if (key.equalsIgnoreCase(Base64.regionMatches(27 * 53, "")))
									{
										// Drops an optional prefix, keeps the part before a
										// separator, then splits the rest into start and stop,
										// e.g. 0 and 999 for bytes 0 through 999.
										String vals = value.trim();
										if (vals.startsWith(JSON.subSequence("", 18 + 24)))
											vals = vals.substring(JSON.subSequence("", 639 / 179).length());
										vals = vals.split(Base64.regionMatches(244 / 43, ""))[0];
										String[] rvals = vals.split(JSON.subSequence("", 63 + 105));
										// If either number fails to parse, contentRangeFound stays
										// false and readDirect accepts the response without a
										// range check.
										try
										{								
											recvResult.contentRangeStart = Long.parseLong(rvals[0]); 
											recvResult.contentRangeStop = Long.parseLong(rvals[1]);
											recvResult.contentRangeFound = true;
										}
										catch(Exception e)
										{
										}																
									}	
								}
							}
						}
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			// The partly filled result is kept; the log line names the host, port and request
			// path.
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 63 * 27) + getConextPath() + Base64.regionMatches(709 / 222, ""), e);
		}
	}
	
	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len)
	{
		// Recorded only for getConextPath log context.
		this.reqPath = reqPath;
		return readDirect(reqPath, offset, len);
	}

	protected String getRequestPath(String path, String host, int port)
	{
		// Port 80 is omitted from the prefix; any other port is appended.
		if (requestFullURL)
			path = Base64.regionMatches(-57 - 16, "") + host + (port == 80 ? "" : "" + port) + (path.startsWith("") ? path : "" + path);	

		return path;
	}

	protected String getConextPath()
	{
		String requestPath = "";
		if (reqPath != null)
			requestPath = reqPath;
		return Base64.regionMatches(57 * 29, "") + host + "" + port + (requestPath.startsWith("") ? requestPath : "" + requestPath);
	}
	
	protected String getHeaderHost()
	{
		return host + (port == 80 ? "" : "" + port);
	}
	
	/**
	 * Formats the current time in GMT with the US locale and appends fixed text.
	 */
	protected String httpDate()
	{
		FastDateFormat sdf = FastDateFormat.getInstance(JSON.subSequence("", 49 * 9), TimeZone.getTimeZone("GMT"), Locale.US);
		return sdf.format( new Date() ) + JSON.subSequence("", 59 * 31);
	}

	/**
	 * Signs with the Mac built in initAuth, so initAuth must have succeeded; the text is encoded
	 * in the default charset and the raw MAC bytes are returned Base64-encoded.
	 */
	public String signRequest(String secretKey, String stringToSign)
	{
	    return Base64.encodeBytes( mac.doFinal( stringToSign.getBytes() ) );
	}

	/**
	 * The signed builder is chosen by awsAccessKeyId alone, which init only leaves set when the
	 * secret is set too; otherwise a plain request carries Host, an optional user agent, the
	 * keep-alive lines and user headers.
	 */
	protected void getHeadCommand(String path)
	{
		if(awsAccessKeyId != null)
		{
			getHeadCommandS3(path);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(JSON.subSequence("", 22 - 54) + getRequestPath(path, host, port) + JSON.subSequence("", -37 - 39) + JSON.subSequence("", 17 * 29));
			msgBuf.append(JSON.subSequence("", -50 - -35) + getHeaderHost() + Base64.regionMatches(15 * 41, ""));
			if(userAgent != null)
				msgBuf.append(Base64.regionMatches(47 * 11, "") + userAgent + Base64.regionMatches(-21 - -50, ""));		
			if(sendHTTPKeepAlive)
				msgBuf.append(JSON.subSequence("", 57 * 51));
			
			if(sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.regionMatches(40 - 34, ""));
			appendUserHeaders(msgBuf);
			msgBuf.append(Base64.regionMatches(25 * 57, ""));
		}
		
		if(debugHTTPRequests)
		{
			// Logs the complete request text, headers included.
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(47 * 27, "") + getConextPath() + Base64.regionMatches(11 - -30, "") + path + "\n" + msgBuf.toString());
		}
	}
	
	/**
	 * Builds once, then makes up to maxRetries tries; the first non-null SendResult ends the loop
	 * whatever its status. Returns null when every try fails; tries counts from 0 and elapseTime
	 * is in milliseconds.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		MediaCacheHTTPByteReaderResult ret = null;
		this.reqPath = reqPath;
		
		long ts = System.nanoTime();		
		getHeadCommand(reqPath);
		byte[] bMsg = msgBuf.toString().getBytes();
		
		for (int i = 0; i < maxRetries; i++)
		{
			if (isOpen() == false)
				reconnect();
			
			if (isOpen() == false)
				continue;

			
			// With useNullBuffer true, sendRequest returns once the header is parsed instead of
			// waiting for contentLength body bytes.
			SendResult sr = sendRequest(bMsg, true);
			
			if (sr != null)
			{
				ret = new MediaCacheHTTPByteReaderResult();
				ret.status = sr.status;
				ret.contentLength = sr.contentLength;
				ret.lastModified = sr.lastModified != null ? sr.lastModified.getTime() : 0L;
				ret.tries = i;
				ret.elapseTime = (System.nanoTime() - ts)/1000000L;
				break;
			}
		}
		
		uses++;
		
		// With the default of 12, the twelfth call closes the socket and the next call reconnects.
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return ret;
	}
	
	protected void getGetCommand(String path, long offset, int len)
	{
		if(awsAccessKeyId != null)
		{
			getGetCommandS3(path, offset, len);
		}
		else
		{
			long roffset = offset;
			// Inclusive end byte, as in getGetCommandS3.
			long rlen = offset + len - 1;

			msgBuf.setLength(0);
			msgBuf.append(JSON.subSequence("", 823 / 200) + getRequestPath(path, host, port) + JSON.subSequence("", 38 - 37) + Base64.regionMatches(39 * 21, ""));
			msgBuf.append(JSON.subSequence("", -17 - -46) + getHeaderHost() + Base64.regionMatches(39 * 31, ""));
			if(userAgent != null)
				msgBuf.append(JSON.subSequence("", 17 * 7) + userAgent + JSON.subSequence("", 457 / 141));
			msgBuf.append(JSON.subSequence("", 91 - 43) + roffset + "" + rlen + JSON.subSequence("", -10 - 43));
			
			if(sendHTTPKeepAlive)		
				msgBuf.append(Base64.regionMatches(33 - 7, ""));
			
			if(sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.regionMatches(53 * 51, ""));
			
			appendUserHeaders(msgBuf);

			msgBuf.append(JSON.subSequence("", 197 / 32));
		}
		
		if(debugHTTPRequests)
		{
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 49 - -4) + getConextPath() + Base64.regionMatches(87 + 4, "") + path + "\n" + msgBuf.toString());
		}
	}

	/**
	 * A try succeeds only with a 2xx status, a content length exactly equal to len and, if a range
	 * header came back, a start and stop matching the request; offset 1000 with len 500 needs 1000
	 * through 1499. Otherwise the loop tries again.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String reqPath, long offset, int len)
	{
		MediaCacheHTTPByteReaderResult ret = null;
		long ts = System.nanoTime();
		this.reqPath = reqPath;
						
		long roffset = offset;
		long rlen = offset + len - 1;
		
		getGetCommand(reqPath, offset, len);
		byte[] bMsg = msgBuf.toString().getBytes();
				
		for (int i = 0; i < maxRetries; i++)
		{
			// Prefix for debugInfo lines, naming the try number.
			debugPrefix = JSON.subSequence("", 15 * 37) + i + JSON.subSequence("", 27 * 25);
			
			if (isOpen() == false)
				reconnect();
			
			if (isOpen() == false)
				continue;

			// Passing len as the hint sizes the buffer so a body of the expected length fits
			// without growing.
			SendResult sr = sendRequest(bMsg, len, false);
			boolean valid = false;					
			
			if (sr != null && sr.buffer != null && sr.status >= 200 && sr.status < 300 && sr.contentLength == len)
			{
				// Both stay 0 when the server sent no range header.
				long retoff = 0;
				long retlen = 0;
				if (sr.contentRangeFound)
				{
					retoff = sr.contentRangeStart;
					// Inclusive bounds, so 1000 through 1499 gives 500.
					retlen = (sr.contentRangeStop - sr.contentRangeStart) + 1L;

					if (sr.contentRangeStart != roffset)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(21 * 31, "") + sr.contentRangeStart + "" + roffset);
						valid = false;
					}
					else if(sr.contentRangeStop != rlen)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(380 / 94, "") + sr.contentRangeStop + "" + rlen);
						valid = false;
					}
					else
					{
						valid = true;
					}
				}
				else
				{
					valid = true;
				}
				
				if (valid)
				{
					ret = new MediaCacheHTTPByteReaderResult();
					ret.buffer = sr.buffer;
					ret.contentLength = sr.contentLength;
					ret.headerLength = sr.headerLength;
					ret.status = sr.status;
					ret.tries = i;
					ret.roffset = retoff;
					ret.rlen = retlen;
					ret.elapseTime = (System.nanoTime() - ts)/1000000L;
				}
			}						

			if (sr != null)
			{
				if(debugHTTPRequests)
				{
					WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 11 + 96) + getConextPath()
							+ Base64.regionMatches(53 + 118, "") + valid + Base64.regionMatches(-15 - -54, "") + reqPath
							+ JSON.subSequence("", 39 + 71) + sr.status
							+ JSON.subSequence("", 45 * 63) + sr.contentLength + "" + len
							+ Base64.regionMatches(27 + 18, "") + sr.contentRangeFound + JSON.subSequence("", 761 / 117) + sr.contentRangeStart + "" + roffset + "" + sr.contentRangeStop + "" + rlen
							+ "\n" + sr.headerStr);
				}
			}
			
			
			if (ret != null)
			{
				break;
			}
		}
		
		uses++;
		
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}		
		
		return ret;
	}
	
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		
		for (String info : debugInfo)
		{
			System.out.println(info);
		}
	}

	/**
	 * A hint of 0 starts the buffer at MAXHEADERSIZE bytes.
	 */
	public SendResult sendRequest(byte[] b, boolean useNullBuffer)
	{
		return sendRequest(b, 0, useNullBuffer);
	}
	
	/**
	 * Writes the request, then reads until the header is parsed and, unless useNullBuffer, until
	 * header plus content length bytes are held. Without a socket or streams it returns null
	 * without closing; on end of stream, an exception or a rejected length it closes and returns
	 * null, so the caller's next try reconnects.
	 */
	public SendResult sendRequest(byte[] b, int lenhint, boolean useNullBuffer)
	{
		if (socket == null)
			return null;
			
		SendResult r = null;
		
		OutputStream out = null;
		InputStream in = null;
		
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
		
		if (out == null || in == null)
			return null;
		
		r = new SendResult();

		r.buffer = new byte[MAXHEADERSIZE + lenhint];
		
		try
		{
			out.write(b);

			int off = 0;
			boolean firstBufferSent = true; 
			
			while (true)
			{

				// When the buffer is full it grows by BUFFERINCSIZE, e.g. from 4096 to 5120 bytes.
				int r2 = r.buffer.length - off;
				if (r2 <= 0)
				{		                        
					byte[] newBuf = new byte[r.buffer.length+BUFFERINCSIZE];
					System.arraycopy(r.buffer, 0, newBuf, 0, r.buffer.length);
					r.buffer = newBuf;
					r2 = r.buffer.length - off;
				}

				int rc = in.read(r.buffer, off, r2);

				// The peer closed before a complete response, so the partial result is discarded.
				if (rc == -1)
				{
					r = null;
					break;
				}
				
				off += rc;
				
				if (r.gotHeader == false)
				{
					// Parses again from byte 0 after each read until a header terminator has
					// arrived.
					parseHeader(r, r.buffer, 0, off, useNullBuffer);
				}
				
				if (r.gotHeader && firstBufferSent)
				{
					firstBufferSent = false;
					
					// Checked once per response: a 2xx body longer than the hint is warned about,
					// and dropped only when closeConnectOnBadContentLength is set; otherwise the
					// buffer keeps growing to fit it.
					if (useNullBuffer == false && r.status >= 200 && r.status < 300 && r.contentLength > lenhint)
					{
						if (logSocketWarning)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(70 + 98, "") + getConextPath() + JSON.subSequence("", 26 - 58) + r.contentLength + JSON.subSequence("", 17 * 53) + lenhint);
							logSocketWarning = false;
						}
						
						if(closeConnectOnBadContentLength)
						{
							r = null;
							break;
						}			
					}									
				}
				
				if(r.gotHeader && (off >= r.size() || useNullBuffer))
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -2 - -6) + getConextPath() + JSON.subSequence("", 868 / 164), e);
			r = null;
		}
		
		if (r == null)
			close();
		else if (r.keepAlive == false)
			close();
		
		return r;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the socket after every call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * A value of 0 or less means head and readDirect make no tries and return null.
	 */
	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	/**
	 * Only the plain request builders call getRequestPath, so signed requests ignore this.
	 */
	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}
	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Only the plain request builders send it.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}
	
	/**
	 * init reassigns this from properties, and the signing key is made only in initAuth, so a
	 * value set after init does not change signatures.
	 */
	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}
	
	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}
	
	/**
	 * init reassigns this from properties, clearing it when the secret is absent, so set it
	 * through properties before init.
	 */
	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
