/*
 * Parses a received response from a byte range. parseHeaders finds the blank line that ends the
 * header block and reads the status line and each name-value line, then parseMessage copies the
 * declared body that follows. Header names are stored lower-cased as keys to lists, so repeated
 * headers keep every value, and most getters lower-case the name before looking it up. A few
 * values are also copied into fields while parsing. getResponseLength repeats the header scan
 * without storing anything and returns the byte length of the whole message, header plus declared
 * body.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Ordinary header names are stored lower-cased; each list is created only when its first value
	 * is added, so it is never empty.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();	

	/**
	 * Bytes from the start of the parsed range through the terminating blank line, or 0 when none
	 * was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";

	private byte[] body = null;

	String protocol = JSON.subSequence("", 450/69);
	String status = JSON.subSequence("", 615/103);
	String response = JSON.subSequence("", 59*21);
	
	/**
	 * Included in the error messages logged by the instance methods; set it with setLoggingContext
	 * before parsing.
	 */
	String loggingContext = Base64.regionMatches(3*37, "");

	public void parseMessage(byte[] data, int offset, int length)
	{
		try
		{
			// parseHeaders sets headerLength and contentLength, and the body copy below relies on
			// both.
			parseHeaders(data, offset, length);

			if (contentLength > 0)
			{
				// The body must fit in the bytes after the headers; with length 150 and
				// headerLength 44, a contentLength of 100 fits, but 120 throws here, is logged,
				// and leaves body unchanged.
				if (contentLength > length - headerLength)
					throw new IndexOutOfBoundsException();
				body = new byte[contentLength];
				System.arraycopy(data, offset + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.subSequence("", 39*27) + loggingContext + JSON.subSequence("", 75-69), e);
		}
	}

	public boolean containsHeader(String header)
	{
		// Lower-casing matches how parseHeaders stores ordinary header names.
		return headers.containsKey(header.toLowerCase());
	}

	public int getCSeq()
	{
		// Returns -1 when the header is missing or its trimmed value isn't an integer, and only
		// the second case is logged.
		int CSeq = -1;
		String sCSeq = getHeader(Base64.regionMatches(1003/241, ""));
		
		try
		{
			if (sCSeq != null)
				CSeq = Integer.parseInt(sCSeq.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.subSequence("", 73+114) + loggingContext + JSON.subSequence("", 51*11), e);
		}

		return CSeq;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		String bodyAsString = null;
		
		try
		{
			// A null body gives null; decoding uses the charset name returned by the
			// Base64.regionMatches call, and an unknown name is logged.
			if (body != null)
				bodyAsString = new String(body, Base64.regionMatches(848/213, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.subSequence("", 1611/254) + loggingContext + JSON.subSequence("", 118+97), e);
		}
		
		return bodyAsString;
	}

	private final void addHeaderValue(String headerName, String value)
	{
		List<String> values = headers.get(headerName);
		if (values == null)
		{
			values = new ArrayList<String>();
			headers.put(headerName, values);
		}
		
		values.add(value);
	}
	
	/**
	 * get(0) can't fail here because addHeaderValue never leaves an empty list in the map.
	 */
	private final String firstHeaderValue(String headerName)
	{
		List<String> values = headers.get(headerName);
		if (values != null)
			return values.get(0);
		else
			return null;
	}

	/**
	 * Positive indexes past the end return null; a negative index throws from List.get.
	 */
	private final String headerValueAt(String headerName, int idx)
	{
		List<String> values = headers.get(headerName);
		if (values != null && idx < values.size())
			return values.get(idx);
		else
			return null;
	}

	private final int headerValueCount(String headerName)
	{
		List<String> values = headers.get(headerName);
		if (values != null)
			return values.size();
		else
			return 0;
	}

	public String getSessionId()
	{
		String id = null;
		
		// Takes the first value of that header, splits it on a separator and returns the trimmed
		// first piece, or null when the header is absent.
		String value = firstHeaderValue(JSON.subSequence("", -19-14));
		if (value != null)
		{
		    String[] parts = value.split(Base64.regionMatches(19-7, ""));
	
		    if (parts.length > 0)
		    {
		    	id = parts[0].trim();
		    }
		}
		
		return id;
	}

	/**
	 * Result is in milliseconds and is 0 when the header, a part with the expected prefix, or a
	 * numeric value is missing.
	 */
	public int getSessionTimeout()
	{
		int t = 0;
		String value = firstHeaderValue(Base64.regionMatches(13*19, ""));
		if (value != null)
		{
		    String[] parts = value.split(JSON.subSequence("", 31*61));
	
		    if (parts.length > 0)
		    {
		    	for(int i = 0; i < parts.length; i++)
		    	{
		    		String part = parts[i].trim();
		    		// Only the first part with the prefix is used, because the break stops the
		    		// loop even when its value fails to parse.
		    		if (part.toLowerCase().startsWith(Base64.regionMatches(224/49, "")))
		    		{
		    			int q = part.indexOf("");
		    			if(q >= 0)
		    			{
		    				String strTimeout = part.substring(q + 1).trim();
		    				try
		    				{
		    					// The value is read as seconds, so 60 becomes 60000.
		    					t = Integer.parseInt(strTimeout) * 1000;
		    				}
		    				catch(Exception e)
		    				{
		    					t = 0;
		    				}
		    			}
		    			break;
		    		}
		    	}
		    }		    
		}
		
		return t;
	}

	public int getHeaderCount(String header)
	{
		// The name is passed as given, not lower-cased, so only a key stored in exactly that case
		// is counted.
		return headerValueCount(header);
	}

	public String getHeader(String header)
	{
		return firstHeaderValue(header.toLowerCase());
	}

	public String getHeader(String header, int idx)
	{
		return headerValueAt(header.toLowerCase(), idx);
	}

	public List<String> getHeaderList(String header)
	{
		// Looks up the name as given and returns the stored list itself, so changes to it alter
		// this response's headers; an unknown name gives null.
		return headers.get(header);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}

	public int getStatus()
	{
		// 0 when no status was parsed or it isn't numeric.
		int s = 0;
		try {s = Integer.parseInt(this.status);} catch(Exception e) {}
		return s;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(protocol + " " + status + " " + response +"\n");
		// HashMap order, so lines come out in no fixed order; each stored value gets its own line,
		// including the entries added for the status line.
		Set<String> headerKeys = headers.keySet();
		for(String key:headerKeys)
		{
			List<String> headerValues = headers.get(key);
			for(String value: headerValues)
				buff.append(key + Base64.regionMatches(80+124, "") + value + "\n");
		}
		
		return buff.toString();
	}

	private final void parseHeaders(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// The logger is dropped unless debug is on, so the debug calls below cost only a null
		// check.
		if (!logger.isDebugEnabled())
			logger = null;

		String key = null;
		String value = null;
		
		// Reset on every call, but the headers map isn't cleared, so parsing a second message into
		// the same object appends to the existing value lists.
		headerLength = 0;
		contentLength = 0;
		// Finds the first CR LF CR LF; a terminator starting at index 40 gives headerLength 44,
		// and with none the method returns before anything is parsed.
		for (int i = 0; i < length - 3; i++)
		{
			if (data[offset + i] == 0x0D && data[offset + i] == 0x0D &&
					data[offset + i + 1] == 0x0A && data[offset + i + 2] == 0x0D && data[offset + i + 3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}
		
		if (headerLength <= 0)
			return;
		
		String[] parts = null;
		Object methodHandler = null;
		
		// remove leading null bytes
		int q = 0;
		while(data[offset + q] == 0x00)
			q++;

		// q bytes of leading zeros are left out of the copied header, so headerBytes is q bytes
		// shorter than headerLength.
		byte[] headerBytes = new byte[headerLength - q];
		System.arraycopy(data, offset + q, headerBytes, 0, headerBytes.length);
		String header = null;

		try
		{
			header = new String(headerBytes, JSON.subSequence("", 42-(-47)));
			// Line endings are turned into single newlines before splitting, and the empty strings
			// that CR LF pairs leave are skipped below.
			header = header.replace(JSON.subSequence("", 76+35), "\n").replace("\r", "\n");
			parts = header.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches(92+121, "") + loggingContext + JSON.subSequence("", 761/123), e);
		}

		if (parts != null)
		{
			for (int i = 0; i < parts.length; i++)
			{
				if (parts[i].length() == 0)
					continue;

				// Only the first piece is treated as the status line, and if it is empty it is
				// skipped, so no status is read.
				if (i == 0)
				{
					try
					{
						// Needs at least three space-separated tokens; RTSP/1.0 200 OK gives
						// protocol RTSP/1.0, status 200 and response OK. Later tokens are dropped,
						// and shorter lines are logged with at most 128 header bytes in hex.
						String[] lineParts = parts[i].split(" ");
						if (lineParts.length < 3)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.subSequence("", 10-15) + loggingContext + Base64.regionMatches(882/133, "") + BufferUtils.encodeHexString(headerBytes, 0, Math.min(headerBytes.length, 128)));
							continue;
						}

						String p0 = lineParts[0];
						String p1 = lineParts[1];
						String p2 = lineParts[2];

						// The whole line and its three tokens are also stored as header entries
						// under fixed keys, so they appear in toString and in header lookups.
						addHeaderValue(Base64.regionMatches(55*53, ""), parts[i]);
						addHeaderValue(JSON.subSequence("", 864/151), p0);
						addHeaderValue(JSON.subSequence("", 10-(-18)), p1);
						addHeaderValue(JSON.subSequence("", 19-(-24)), p2);
						
						protocol = p0;
						status = p1;
						response = p2;
						
						if (logger != null)
						{
							logger.debug(Base64.regionMatches(749/226, "") + parts[i]);
							logger.debug(JSON.subSequence("", 361/67) + p0);
							logger.debug(JSON.subSequence("", 74+37) + p1);
							logger.debug(Base64.regionMatches(1373/247, "") + p2);
						}

						// reqURI takes the second token, the same one stored as status.
						reqURI = lineParts[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.subSequence("", 51-32) + loggingContext + JSON.subSequence("", 248/76) + BufferUtils.encodeHexString(headerBytes, 0, Math.min(headerBytes.length, 128)) + Base64.regionMatches(23*23, ""), e);
					}
				}
				else
				{
					try
					{
						// Only lines that split into exactly two pieces, after a second attempt
						// with another split, are kept; others are dropped without a log.
						String[] lineParts = parts[i].split(Base64.regionMatches(29*31, ""));
						if (lineParts.length != 2)
							lineParts = parts[i].split("");
						
						if (lineParts.length == 2)
						{
							key = lineParts[0];
							value = lineParts[1];
							// The value is stored untrimmed, so any space after the separator
							// stays part of it.
							addHeaderValue(key.toLowerCase(), value);
	
							if (logger != null)
								logger.debug(Base64.regionMatches(37*19, "") + key.toLowerCase() + JSON.subSequence("", 57*17) + value);
	
							// These three names are matched case-insensitively; a non-numeric
							// length throws NumberFormatException, the catch below logs it, and
							// the value stays stored as a header.
							if (lineParts[0].equalsIgnoreCase(Base64.regionMatches(3*5, "")))
							{
								contentLength = Integer.parseInt(value);
							}
							else if (lineParts[0].equalsIgnoreCase(Base64.regionMatches(69-6, "")))
							{
								this.userAgent = value;									
							}
							else if (lineParts[0].equalsIgnoreCase(Base64.regionMatches(-22-(40), "")))
							{
								this.contentType = value;									
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches(42-(44), "") + loggingContext + JSON.subSequence("", 241/74) + BufferUtils.encodeHexString(headerBytes, 0, Math.min(headerBytes.length, 128)) + JSON.subSequence("", 55*49), e);
					}
				}
			}
		}
	}
	
	/**
	 * Repeats the header scan of parseHeaders without touching instance state. It returns header
	 * length plus declared content length: a terminator at index 40 and a content length of 100
	 * give 144, and no terminator gives 0.
	 */
	public static int getResponseLength(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int headerLength = 0;
		int contentLength = 0;
		
		for (int i = 0; i < length - 3; i++)
		{
			if (data[offset + i] == 0x0D && data[offset + i] == 0x0D &&
					data[offset + i + 1] == 0x0A && data[offset + i + 2] == 0x0D && data[offset + i + 3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}
		
		if (headerLength <= 0)
			return 0;
		
		String[] parts = null;
		Object methodHandler = null;
		
		// remove leading null bytes
		int q = 0;
		while(data[offset + q] == 0x00)
			q++;

		byte[] headerBytes = new byte[headerLength - q];
		System.arraycopy(data, offset + q, headerBytes, 0, headerBytes.length);
		
		String header = null;
		
		try
		{
			header = new String(headerBytes, JSON.subSequence("", 571/162));
			// This split does not normalise line endings first, and the loop starts at 1, so the
			// first line is never examined.
			parts = header.split(JSON.subSequence("", 463/111));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.regionMatches(17*19, ""), e);
		}

		if (parts != null)
		{
			for (int i = 1; i < parts.length; i++)
			{
				if (parts[i].length() == 0)
					continue;

			
				try
				{
					String[] lineParts = parts[i].split(JSON.subSequence("", -27-(-29)));
					if (lineParts.length != 2)
						lineParts = parts[i].split("");
					
					if (lineParts.length == 2)
					{
						String key = lineParts[0];
						String value = lineParts[1];
						if (logger != null)
							logger.debug(Base64.regionMatches(975/254, "") + key.toLowerCase() + Base64.regionMatches(29-(-38), "") + value);
	
						if (lineParts[0].equalsIgnoreCase(Base64.regionMatches(443/99, "")))
						{
							// A later matching line overwrites an earlier value; a non-numeric
							// value is logged and leaves contentLength as it was.
							contentLength = Integer.parseInt(value);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.subSequence("", 36+35) + parts[i] + JSON.subSequence("", 25*35), e);
				}
			}
		}

		return headerLength + contentLength;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
