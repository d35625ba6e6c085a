/*
 * Parses one RTSP request held in a byte buffer. The constructor keeps a reference to the caller's
 * buffer range and at once scans it for the blank line that ends the header. It then splits the
 * header into lines and fills a header map plus method code, URI, content length, session and
 * transport fields. Getters read from that map, and getBodyAsString copies the body out of the
 * same array later, so its contents must stay unchanged while this object is used. Session, host
 * and address queries go to the wrapped RtmpRequestMessage, and two static helpers parse a raw
 * buffer without building an instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Numeric method codes returned by methodNameToType and getMethod; METHOD_UNKNOWN (0) is the
	 * default when no name matches.
	 */
	public final static int METHOD_UNKNOWN = 0;
	public final static int METHOD_DESCRIBE = 1;
	public final static int METHOD_ANNOUNCE = 2;
	public final static int METHOD_GET_PARAMETER = 3;
	public final static int METHOD_OPTIONS = 4;
	public final static int METHOD_PAUSE = 5;
	public final static int METHOD_PLAY = 6;
	public final static int METHOD_RECORD = 7;
	public final static int METHOD_REDIRECT = 8;
	public final static int METHOD_SETUP = 9;
	public final static int METHOD_SET_PARAMETER = 10;
	public final static int METHOD_TEARDOWN = 11;
	public final static int METHOD_GET = 12;
	
	/**
	 * Filled by parseMessage: request-line pieces go under fixed keys and other headers under
	 * their lower-cased names, so a later duplicate header replaces an earlier one.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	private String uri = "";

	private int methodType = METHOD_UNKNOWN;
	/**
	 * Bytes from offset through the terminating blank line; stays 0 when no terminator is found,
	 * and getBodyAsString treats it as the start of the body.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	
	private String sessionHeader = "";
	private String transportHeader = "";

	/**
	 * Held by reference, not copied, because getBodyAsString reads the body from it after
	 * construction.
	 */
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Both flags are only stored and returned; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage request, byte[] buf, int offset, int length)
	{
		rtmpRequest = request;
		
		this.data = buf;
		this.offset = offset;
		this.length = length;
		
		// Parsing runs inside the constructor, so every getter sees parsed fields as soon as the
		// object exists.
		parseRequest(buf, offset, length);
	}
	
	public void parseRequest(byte[] buf, int offset, int length)
	{
		parseMessage(buf, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Compares the name case-sensitively against each constant in turn and returns the first
	 * match, or METHOD_UNKNOWN if none matches. parseMessage upper-cases the method before
	 * calling. methodName must not be null, because equals is called on it.
	 */
	public int methodNameToType(String methodName)
	{
		int method = METHOD_UNKNOWN;
		if (methodName.equals(JSON.subSequence("",45)))
			method = METHOD_DESCRIBE;
		else if (methodName.equals(Base64.regionMatches(5,"")))
			method = METHOD_ANNOUNCE;
		else if (methodName.equals(Base64.regionMatches(16,"")))
			method = METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.regionMatches(6,"")))
			method = METHOD_OPTIONS;
		else if (methodName.equals(Base64.regionMatches(5,"")))
			method = METHOD_PAUSE;
		else if (methodName.equals(Base64.regionMatches(1247,"")))
			method = METHOD_PLAY;
		else if (methodName.equals(Base64.regionMatches(34,"")))
			method = METHOD_RECORD;
		else if (methodName.equals(JSON.subSequence("",5)))
			method = METHOD_REDIRECT;
		else if (methodName.equals(JSON.subSequence("",1935)))
			method = METHOD_SETUP;
		else if (methodName.equals(JSON.subSequence("",43)))
			method = METHOD_SET_PARAMETER;
		else if (methodName.equals(JSON.subSequence("",-11)))
			method = METHOD_TEARDOWN;
		else if (methodName.equals(JSON.subSequence("",4)))
			method = METHOD_GET;
		
		return method;
	}
	
	/**
	 * Builds a fresh map from the whole given range, not only up to a blank line, and touches no
	 * instance state. Line breaks are turned into \n before splitting. If decoding fails, the
	 * error is logged and an empty map is returned.
	 */
	public static Map<String,String> fullParseHeader(byte[]buf, int offset, int length)
	{
		Map<String,String> headers = new HashMap<String,String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}

		String[] lines = null;
		try
		{
			String tooLongHeaderString = new String(buf,offset,length, Base64.regionMatches(819,""));
			tooLongHeaderString = tooLongHeaderString.replace(Base64.regionMatches(4,""), "\n");
			tooLongHeaderString = tooLongHeaderString.replace("\r", "\n"); // treat a lone \r as a newline
			lines = tooLongHeaderString.split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(29,""),ex);
		}
		
		if (lines == null)
			return headers;
		
		for(int i=0;i<lines.length;i++)
		{
			// The index i still counts skipped empty lines, so if the first physical line is
			// empty, no line is treated as the request line.
			if (lines[i].length() == 0)
				continue;
			
			if (i == 0)
			{
				try
				{
					String[] chunks = lines[i].split(" ");
					
					headers.put(JSON.subSequence("",3), lines[i]);
					headers.put(JSON.subSequence("",1007), chunks[0].toUpperCase());
					// substring(1) drops the first character of the second token. A one-token line
					// stores "" instead. A double space gives an empty token whose substring(1)
					// throws, and the catch logs the line.
					headers.put(JSON.subSequence("",403), chunks.length>1?chunks[1].substring(1):"");
					headers.put(Base64.regionMatches(6,""), chunks.length>2?chunks[2]:"");
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.subSequence("",43)+lines[i]+Base64.regionMatches(3477,""),ex);
				}
			}
			else
			{
				try
				{
					String[] parts = lines[i].split(Base64.regionMatches(837,""));
					
					if (parts.length != 2)
					{
						parts = lines[i].split("");
					}
					// Only lines that split into exactly two pieces become entries, keyed by the
					// lower-cased first piece; other lines are dropped without logging.
					if (parts.length == 2)
					{
						headers.put(parts[0].toLowerCase(), parts[1]);
					}
						
					
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(100,"")+lines[i]+JSON.subSequence("",1325),ex);
				}
			}
		}
		
		return headers;
	}

	
	/**
	 * Finds where the header ends and one header's integer value without building a map. It
	 * returns {headerLength, contentLength}, or null when no blank-line terminator lies in range.
	 * Example: if the first \r\n\r\n starts at index 40 and the matching line holds 12, the result
	 * is {44, 12}, so header plus body span 56 bytes.
	 */
	public static int[] quickParseHeader(byte[]buf, int offset, int length)
	{
		int[] result = null;
		
		int headerLen = 0;
		int contentLen = 0;
		// the header ends at the first empty line (\r\n\r\n)
		for(int i=0;i<length-3;i++)
		{
			if (buf[offset+i] == '\r' && buf[offset+i] == '\r' && buf[offset+i+1] == '\n' && buf[offset+i+2] == '\r' && buf[offset+i+3] == '\n')
			{
				headerLen = i+4;
				break;
			}
		}
		
		if (headerLen <= 0)
			return result;

		String[] lines = null;
		
		// Only header bytes are copied and decoded, so body bytes are never read as header lines.
		byte[] b = new byte[headerLen];
		System.arraycopy(buf, offset, b, 0, headerLen);
		try
		{
			String s = new String(b, Base64.regionMatches(5,""));
			s = s.replace(Base64.regionMatches(481,""), "\n");
			s = s.replace("\r", "\n");
			lines = s.split("\n"); 
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.subSequence("",38),ex);
		}
		
		if (lines != null)
		{
			for(int i=0;i<lines.length;i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i > 0)
				{
					try
					{
						String[] parts = lines[i].split(JSON.subSequence("",109));
						
						if (parts.length != 2)
						{
							parts = lines[i].split("");
						}
						if (parts.length == 2 )
						{
							if (parts[0].equalsIgnoreCase(JSON.subSequence("",231)))
							{
								// The first matching line ends the scan. A non-numeric value
								// throws, the catch logs it, and the scan continues with
								// contentLen still 0.
								contentLen = Integer.parseInt(parts[1]);
								break;
							}
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.regionMatches(-12,"")+lines[i]+Base64.regionMatches(-60,""),ex);
					}
				}
			}
		}
		
		// Reached whenever a terminator was found, even if decoding failed, so the pair may be
		// {headerLen, 0}.
		result = new int[2];
		result[0] = headerLen;
		result[1] = contentLen;
		
		
		return result;
	}

	/**
	 * Instance counterpart of quickParseHeader that stores its results in fields. headerLength and
	 * contentLength are reset first. The header map is not cleared, so calling parseRequest again
	 * merges new entries into the old ones. If no terminator is found, it returns early and uri
	 * and methodType keep their earlier values.
	 */
	private final void parseMessage(byte[] buf, int offset, int length) 
	{
		// The logger is kept only when debug output is enabled, so the null checks below skip
		// building debug strings otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}	
		
		headerLength = 0;
		contentLength = 0;
		// the header ends at the first empty line (\r\n\r\n)
		for(int i=0;i<length-3;i++)
		{
			if (buf[offset+i] == '\r' && buf[offset+i] == '\r' && buf[offset+i+1] == '\n' && buf[offset+i+2] == '\r' && buf[offset+i+3] == '\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength <= 0)
			return;

		String[] lines = null;
		byte[] b = new byte[headerLength];
		System.arraycopy(buf, offset, b, 0, headerLength);
		try
		{
			// Unlike the static helpers, lines are split on one separator string with no newline
			// normalisation first.
			lines = new String(b, JSON.subSequence("",122)).split(Base64.regionMatches(39,""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.subSequence("",4),ex);
		}
		
		if (lines == null)
			return;
		
		for(int i=0;i<lines.length;i++)
		{
			if (lines[i].length() == 0)
				continue;
			
			if (i == 0)
			{
				try
				{
					String[] chunks = lines[i].split(" ");
					
					// A request line with fewer than three tokens is only logged, so on a first
					// parse methodType stays METHOD_UNKNOWN and uri stays empty.
					if(chunks.length >= 3)
					{
						String method = chunks[0].toUpperCase();
						headers.put(Base64.regionMatches(-83,""), lines[i]);
						headers.put(JSON.subSequence("",1073), method);
						// Unlike fullParseHeader, the URI token is stored whole, including its
						// first character.
						headers.put(JSON.subSequence("",4), chunks[1]);
						headers.put(JSON.subSequence("",58), chunks[2]);
	
						methodType = methodNameToType(method);
	
						if(logger != null)
						{
							logger.debug(Base64.regionMatches(285,"")+lines[i]);
							logger.debug(JSON.subSequence("",-80)+method);
							logger.debug(JSON.subSequence("",6)+chunks[1]);
							logger.debug(Base64.regionMatches(154,"")+chunks[2]);
						}
						
						uri = chunks[1];
					}
					else
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.subSequence("",63)+lines[i]);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.subSequence("",-16)+lines[i]+JSON.subSequence("",23),ex);
				}
			}
			else
			{
				try
				{
					String[] parts = lines[i].split(Base64.regionMatches(100,""));
					
					if (parts.length != 2)
					{
						parts = lines[i].split("");
					}
					if (parts.length == 2 )
					{
						headers.put(parts[0].toLowerCase(), parts[1]);
						if(logger != null)
							logger.debug(Base64.regionMatches(12,"")+parts[0].toLowerCase()+JSON.subSequence("",5)+parts[1]);
						
						// Names are compared case-insensitively, so the letter case the client
						// uses does not matter.
						if (parts[0].equalsIgnoreCase(JSON.subSequence("",96)))
						{
							// A non-numeric value throws here after the map entry is already
							// stored; the catch logs it and contentLength stays 0.
							contentLength = Integer.parseInt(parts[1]);
						}
						else if (parts[0].equalsIgnoreCase(Base64.regionMatches(4,"")))
						{
							sessionHeader = parts[1];
						}
						else if (parts[0].equalsIgnoreCase(JSON.subSequence("",78)))
						{
							transportHeader = parts[1];
						}
							
					}
						
					
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.subSequence("",2401)+lines[i]+Base64.regionMatches(84,""),ex);
				}
			}
		}
		
	}
	
	/**
	 * Re-reads the header map instead of the contentLength field. A missing or non-numeric value
	 * gives 0 rather than throwing.
	 */
	public int getContentLength()
	{
		int len = 0;
		String s = headers.get(Base64.regionMatches(-36,""));
		if (s != null)
		{
			try
			{
				len = Integer.parseInt(s);
			}
			catch(Exception ex)
			{}
		}
		
		return len;
	}
	
	public String getMethodString()
	{
		String method = headers.get(JSON.subSequence("",-64));
		if (method == null)
			method = JSON.subSequence("",13);
		return method;
	}
	
	/**
	 * Unlike getContentLength, a non-numeric value throws NumberFormatException to the caller; a
	 * missing header gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String s = headers.get(JSON.subSequence("",-33));
		if (s != null)
			cseq = Integer.parseInt(s);
		return cseq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	public String getTrackId()
	{
		String trackId = null;
		String s = headers.get(Base64.regionMatches(323,""));
		if (s != null)
		{
			String[] a = s.split("");
			if (a.length > 0)
				trackId = a[a.length-1];
		}
		
		// Returns null when the header is absent.
		return trackId;
	}
	
	/**
	 * Copies len bytes that start right after the header and decodes them. If len is larger than
	 * what follows the header, the throw is logged and "" is returned. Example: length 120,
	 * headerLength 100 and a declared length of 30 gives 30 > 20, so the body is "".
	 */
	public String getBodyAsString()
	{
		String body = "";
		
		int len = getContentLength();
		
		if(len <= 0)
			return body;
		
		try
		{
			if (len > length - headerLength)
				throw new IndexOutOfBoundsException("Content-Length "+len+" exceeds received data "+(length - headerLength));
			
			byte[] b = new byte[len];
			System.arraycopy(data, offset+headerLength, b, 0, len);
			
			body = new String(b, Base64.regionMatches(6,""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.subSequence("",3),ex);
		}
		
		
		return body;
	}
	
	/**
	 * Returns null when the wrapped request has no session info. setSessionId writes through the
	 * same object, so both methods share one stored id.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();

		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Requires session info to be present, unlike getSessionId, which checks it for null.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	/**
	 * Writes the value under one key as the first line. Then it writes every header not in the
	 * four-key skip list, and the body when the content length is positive. Header order follows
	 * HashMap iteration and is unspecified.
	 */
	@Override
	public String toString()
	{
		String[] list = new String[] {Base64.regionMatches(3,""),JSON.subSequence("",13),JSON.subSequence("",155),JSON.subSequence("",-47)};
		List<String> skipList = new ArrayList<String>();
		
		for(int i=0;i<list.length;i++)
			skipList.add(list[i]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(JSON.subSequence("",6)) + "\n");
		for(String key : headers.keySet())
		{
			if (skipList.contains(key))
				continue;
			sb.append(key+JSON.subSequence("",78)+headers.get(key)+"\n");
		}
		
		if (getContentLength() > 0)
			sb.append(JSON.subSequence("",5)+getBodyAsString()+JSON.subSequence("",6));
		
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
