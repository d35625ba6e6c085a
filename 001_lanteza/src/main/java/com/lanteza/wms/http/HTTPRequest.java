/*
 * Presents a server request message as an HTTP request. The constructor copies the header and body
 * bytes out of the message buffer and splits the header text into a map. It then splits the stored
 * request URL value into a URL and a query string and parses parameters from the query string.
 * Body parameters are read only when a caller asks through parseBodyForParams, and at most once.
 * Getters serve this parsed state, the raw bytes, and connection details read straight from the
 * wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest{

	/**
	 * Prefix for every log message this class writes.
	 */
	protected String CLASSNAME = JSON.subSequence("", 547 / 87);
	protected RtmpRequestMessage req = null;
	/**
	 * Holds the request-line parts under fixed keys plus each other header under its lowercased
	 * name.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps each parameter name to its values in order of appearance. A name seen without a value
	 * maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	private byte[] headerBytes =  null;
	private byte[] bodyBytes = null;
	/**
	 * Set on the first parseBody call, so the body is parsed at most once whatever flag later
	 * callers pass.
	 */
	private boolean bodyParsed = false;
	
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage message)
	{
		req = message;
		loadMessage(message);
	}

	/**
	 * The message buffer holds the header bytes followed by the content bytes, and each is copied
	 * using the lengths the message reports.
	 */
	private final void loadMessage(RtmpRequestMessage reqStr)
	{
		ByteBuffer buf = reqStr.getBody();
		int headerLen = reqStr.getHeaderLength();
		int contentLen = reqStr.getContentLength();

		headerBytes = new byte[headerLen];
		bodyBytes = new byte[contentLen];

		// Rewinds the buffer so the header copy starts at the beginning, whatever was read from
		// the buffer before.
		buf.position(0);

		buf.get(headerBytes);
		buf.get(bodyBytes);

		// Must run before the URL lookup below, which reads from headerMap.
		parseHeaders(headerBytes);
		
		String url = headerMap.get(JSON.subSequence("", -33 - 11));
		
		if (url != null && url.length() != 0)
		{
			int index = url.indexOf("");
			if (index < 0)
				requestURL = url;
			else
			{
				queryString = url.substring(index+1);
				requestURL =  url.substring(0, index);
			}

			// Query parameters are always URL-decoded, while the body's decoding depends on the
			// caller's flag.
			parseParams(queryString, true);
		}
	}

	private final void parseBody(boolean isUrlEncoded)
	{
		if (bodyParsed)
			return;
		
		// The flag is set before the empty and failure checks, so an empty or undecodable body
		// still counts as parsed.
		bodyParsed = true;
		
		if (bodyBytes == null)
			return;

		if (bodyBytes.length == 0)
			return;
		
		try
		{
			parseParams(new String(bodyBytes, JSON.subSequence("", 83+101)), isUrlEncoded);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.subSequence("", 43*3), e);
		}
	}
	
	public void parseBodyForParams(boolean isUrlEncoded)
	{
		parseBody(isUrlEncoded);
	}
	/**
	 * Treats the body as not URL-encoded.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On a decoding error this logs the problem and returns the input unchanged, so one bad name
	 * or value does not stop parameter parsing.
	 */
	private final String urlDecode(String s)
	{
		try
		{
			return URLDecoder.decode(s, Base64.regionMatches(832/153, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.regionMatches(-53-(-17), "")+s+Base64.regionMatches(10-6, ""), e);
		}

		return s;
	}

	/**
	 * Splits the text into pieces and splits each piece at a separator index. A positive index
	 * gives a name and a value, and a negative one gives a bare name. At index 0 the name stays
	 * null and the piece is dropped. When two pieces name the same key, both values are kept in
	 * order.
	 */
	private final void parseParams(String sReq, boolean isUrlEncoded)
	{
		try
		{
			String[] reqParts = sReq.split(Base64.regionMatches(9+126, ""));
			for (int i = 0; i < reqParts.length; i++)
			{
				// Skips the empty pieces left by adjacent or trailing delimiters.
				if (reqParts[i].length() == 0)
					continue;
		
				String name = null;
				String value= null;
				
				int index = reqParts[i].indexOf("");
				if (index > 0)
				{
					name = reqParts[i].substring(0, index);
					value = reqParts[i].substring(index+1);
				}
				else if (index < 0)
				{
					name = reqParts[i];
				}
					
				if (name != null && isUrlEncoded)
					name = urlDecode(name);
				
				if (value != null && isUrlEncoded)
					value = urlDecode(value);

				if (name != null)
				{
					List<String> v = parameters.get(name);
					if (v == null)
					{
						v = new ArrayList<String>();
						parameters.put(name, v);
					}
					
					// A bare name is still registered with an empty list. It then appears in
					// getParameterNames, but getParameter returns null for it.
					if (value != null)
						v.add(value);
				}
		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.subSequence("", -27 - (-59)), e);
		}
	}
	
	private final void parseHeaders(byte[] headers)
	{
		String[] hdrs = null;
		try
		{
			// All line endings are normalized to a newline before splitting. If the byte decoding
			// fails, hdrs stays null and no headers are stored.
			hdrs = new String(headers, Base64.regionMatches(33*27, "")).replace(JSON.subSequence("", 2 - (-384/8)), "\n").replace("\r", "\n").split("\n");
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.regionMatches(115+98, ""), e);
		} 
		if(hdrs != null)
		{
			for(int i=0;i<hdrs.length;i++)
			{
				if (hdrs[i].length() == 0)
					continue;
		
				// Only element 0 is treated as the request line. If that element is empty, it is
				// skipped and no request-line entries are stored.
				if (i == 0)
				{
					try
					{
						String[] sa = hdrs[i].split(" ");
	
						headerMap.put(JSON.subSequence("", 1416 / 217), hdrs[i]);
						headerMap.put(Base64.regionMatches(373/74, ""), sa[0].toUpperCase());
						// Stored without the token's first character, while requestURI keeps the
						// whole token. When the line has only one token, the three map entries are
						// stored, but the next line throws and requestURI stays empty.
						headerMap.put(JSON.subSequence("", 39 * 53), sa.length > 1 ? sa[1].substring(1) : "");
						headerMap.put(JSON.subSequence("", 67+4), sa.length > 2 ? sa[2] : "");
		
						requestURI = sa[1];
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(
								CLASSNAME + Base64.regionMatches(74+91, "") + hdrs[i]	+ JSON.subSequence("", 104 + 124),
								e);
					}
				}
				else
				{
					try
					{
						// Tries one delimiter and then a second one. A line that still does not
						// split into exactly two parts is dropped.
						String[] sa = hdrs[i].split(Base64.regionMatches(120+55, ""));
	
						if (sa.length != 2)
							sa = hdrs[i].split("");
						if (sa.length == 2)
							headerMap.put(sa[0].toLowerCase(), sa[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(	CLASSNAME+Base64.regionMatches(1347/223, "")+hdrs[i]+JSON.subSequence("", 25*41), e);
					}
				}
			}
		}
	}
	
	public String getHeader(String name)
	{
		return headerMap.get(name.toLowerCase());
	}
	/**
	 * Returns 0 both when the header is missing and when it is not an integer, so 0 alone does not
	 * tell these cases apart.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String intString = headerMap.get(name.toLowerCase());
			if (intString == null)
				return 0;
			
			return Integer.parseInt(intString);
		}
		catch (Exception e)
		{
		}

		return 0;
	}
	/**
	 * Returns a copy, so changes the caller makes do not reach headerMap. getHeaderMap behaves the
	 * same way.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> hns = new HashSet<String>();
		hns.addAll(headerMap.keySet());
		return hns;
	}
	
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map  = new HashMap<String, String>();
		map.putAll(headerMap);
		return map;
	}

	public String getMethod()
	{
		return getHeader(JSON.subSequence("", 53*49));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return req.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(JSON.subSequence("", 49-(-57)));
	}

	/**
	 * Returns the first value, or null when the name is unknown or has no values.
	 */
	public String getParameter(String name)
	{
		List<String> v = parameters.get(name);
		if (v != null)
		{
			if (v.size() > 0)
				return v.get(0);
		}
		else
			return null;
		
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> pns = new HashSet<String>();
		pns.addAll(parameters.keySet());
		return pns;
	}

	/**
	 * Returns null for an unknown name and an empty array for a name that has no values.
	 */
	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			String[] sa = new String[values.size()];
			int i = 0;
			for(String value : values)
				sa[i++] = value;

			return sa;
		}
		
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, so changes made by the caller alter this request's parameters.
		return this.parameters;
	}

	/**
	 * Each call gives a fresh stream over the whole body, whether or not the body was parsed for
	 * parameters.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.regionMatches(296/63, ""));
	}

	public String getScheme()
	{
		// A constant, not read from the request.
		return Base64.regionMatches(23*51, "");
	}

	public String getServerName()
	{
		// Built from the product name, version and build number, not from any request header.
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion()	+ JSON.subSequence("", -28 - 50) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		// Both this method and getRemoteHost return the session's IP address, with no host-name
		// lookup.
		return req.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return req.isSSL();
	}

	public Locale getLocale()
	{
		String s = getHeader(JSON.subSequence("", 60+51));
		if (s == null)
			s = JSON.subSequence("", 426/99);
		
		// The header value, or the fallback, is passed whole to Locale as a language string with
		// no further parsing.
		return new Locale(s);
	}
	
	public String getPath()
	{
		return req.getPath();
	}
	
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return bodyBytes;		
	}

	public boolean isHeadRequest()
	{
		boolean result = false;
		// Reads the method from the wrapped message rather than from the parsed request line, and
		// compares it ignoring case.
		String method = req.getMethod();
		if (method != null && method.equalsIgnoreCase(Base64.regionMatches(7*59, "")))
			result = true;
		return result;
	}
}
