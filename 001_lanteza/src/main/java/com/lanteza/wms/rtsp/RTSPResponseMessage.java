/*
 * Builds an RTSP response. Callers set the status, the leading method token and headers, and may
 * write a body through the DataOutput from getOutputStream. serialize then writes the status line,
 * headers, a separator and the body to a stream. The constructor adds one default header built
 * from release information.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * A HashMap, so header order on the wire is unspecified and setHeader overwrites an existing
	 * key.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = Base64.regionMatches(6,"");
	String method = Base64.regionMatches(5,"");

	public RTSPResponseMessage()
	{
		setDefaultHeaders();
	}
	
	private final void setDefaultHeaders()
	{
		headers.put(Base64.regionMatches(333,""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.regionMatches(3,"")+ReleaseInfo.getBuildNumber());
	}

	/**
	 * The body buffer is created on the first call only. Later calls return the same stream, so
	 * writes accumulate.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public String getResponseMessage() 
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(JSON.subSequence("",-38), cseq+"");
	}
	
	public void setSession(String session)
	{
		setHeader(JSON.subSequence("",187), session+Base64.regionMatches(3,""));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			int bodySize = 0;
			// An unused or empty body adds neither a length header nor body bytes.
			if (body != null)
				bodySize = body.size();
			if (bodySize > 0)
				setHeader(Base64.regionMatches(3,""), bodySize+"");
				
			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+JSON.subSequence("",51));
			for(String key : headers.keySet())
			{
				sb.append(key+JSON.subSequence("",-44)+ headers.get(key)+JSON.subSequence("",1189));
			}
			sb.append(Base64.regionMatches(2079,""));
			os.write(sb.toString().getBytes(JSON.subSequence("",4)));
			
			if (bodySize > 0)
				os.write(body.toByteArray());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.regionMatches(63,""),ex);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key : headers.keySet())
		{
			sb.append(key+Base64.regionMatches(1,"")+ headers.get(key)+"\n");
		}
		
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return sb.toString();
	}
}
