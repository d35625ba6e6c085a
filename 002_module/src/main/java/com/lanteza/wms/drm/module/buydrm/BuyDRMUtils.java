/*
 * Talks to a DRM license server over HTTP. keyRequestFast builds an XML key request, sends it
 * through httpRequest, and parses the reply with fixXML and fastGetXMLValue into a
 * BuyDRMKeyResponse. pingServer only reports the status of a bare request. httpRequest is the
 * single network path: it catches every exception and returns an HTTPInternalResponse whose code
 * stays 0 when no status was obtained. The static debugLog flag is shared by both callers and only
 * adds info logging of URL and status.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils {
	
	/**
	 * Global, unsynchronized switch read on every keyRequestFast and pingServer call.
	 */
	public static boolean debugLog = false;
	
	public final static String BUYDRM_KEYREQUEST_METHOD = "";
	public final static String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public final static String BUYDRM_KEYREQUEST_INTERFACE = "";
	public final static String BUYDRM_KEYREQUEST_APIVERSION = "";
	public final static String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public final static String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public final static String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public final static String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public final static String BUYDRM_RESPXML_PRHEADER_START = "";
	public final static String BUYDRM_RESPXML_PRHEADER_END = "";
	public final static String BUYDRM_XML_CDATA_START = "";
	public final static String BUYDRM_XML_CDATA_END = "";
	public final static String CR = "\n";
	
	/**
	 * Normalizes a reply before tag lookup: three fixed pieces are deleted and a fourth becomes
	 * CR, in this order, so each later pattern sees the text the earlier ones left. A null
	 * argument throws NullPointerException.
	 */
	public static String fixXML(String xml)
	{
		xml = xml.replace(Base64.regionMatches(974 / 213, ""), "");
		xml = xml.replace(JSON.subSequence("", -23 - -56), "");
		xml = xml.replace(Base64.regionMatches(-65 - -59, ""), "");
		xml = xml.replace(Base64.regionMatches(7 * 19, ""), CR);
		return xml;
	}
	
	/**
	 * Returns the trimmed text between startTagB and endTagB, but only when that pair starts after
	 * startTagA and endTagB begins no later than endTagA; otherwise it returns null. Only the
	 * first startTagA is tried. Example with A="<a>", endA="</a>", B="<b>", endB="</b>" on "<a><b>
	 * x </b></a>": A is at 0, endA at 13, B at 3 and endB at 9. Since 9<=13, substring(6,9) gives
	 * " x ", which is trimmed to "x".
	 */
	public static String fastGetXMLValue(StringBuilder xml, String startTagA, String endTagA, String startTagB, String endTagB)
	{
		String vall = null;
		
		int startTagIndex = xml.indexOf(startTagA);
		if (startTagIndex >= 0)
		{
			int endTagIndex = xml.indexOf(endTagA, startTagIndex+startTagA.length());
			if (endTagIndex >= 0)
			{
				int startTagIndexB = xml.indexOf(startTagB, startTagIndex+startTagA.length());
				if (startTagIndexB >= 0)
				{
					int endTagIndexB = xml.indexOf(endTagB, startTagIndexB+startTagB.length());
					if (endTagIndexB >= 0 && endTagIndexB <= endTagIndex)
					{
						vall = xml.substring(startTagIndexB+startTagB.length(), endTagIndexB).trim();
						// When the value begins or ends with a fixed marker, a fixed-length piece
						// is cut from that end and the rest is trimmed again.
						if (vall.startsWith(Base64.regionMatches(-21 - 54, "")))
							vall = vall.substring(Base64.regionMatches(245 / 78, "").length()).trim();
						if (vall.endsWith(Base64.regionMatches(5 * 17, "")))
							vall = vall.substring(0, vall.length()-Base64.regionMatches(1654 / 250, "").length()).trim();
					}
				}
			}
		}
		
		return vall;			
	}

	/**
	 * All failures end up in the returned object. Null partnerId, cid and did become empty text,
	 * but a null apiVersion or merchantId is appended as the text "null". A non-2xx status is
	 * copied into code with no fields filled, and 0 means no response. A 2xx reply becomes 500
	 * with errorStr when the body is null, empty or undecodable, or when the reply carries a
	 * non-empty error code.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String licenseServerURL, String apiVersion, String merchantId, String partnerId, String cid, String did, int timeoutSeconds)
	{
		BuyDRMKeyResponse rsp = new BuyDRMKeyResponse();
		
		if (partnerId == null)
			partnerId = "";
		if (cid == null)
			cid = "";
		if (did == null)
			did = "";
		
		String content = null;
		try
		{
			// Inner payload: fixed pieces interleaved with the caller's values in a fixed order,
			// embedded whole into the outer document below.
			content =	Base64.regionMatches(577 / 111, "")+
						apiVersion+
						Base64.regionMatches(524 / 96, "")+
						cid+
						JSON.subSequence("", 25 + 55)+
						did+
						Base64.regionMatches(360 / 75, "")+
						partnerId+
						Base64.regionMatches(901 / 245, "");
			// Outer document: a fixed prologue, then merchantId and content each wrapped in fixed
			// pieces and ended with CR, then a fixed closing.
			StringBuffer xmlOut = new StringBuffer();
			
			xmlOut.append(Base64.regionMatches(697 / 100, ""));
			xmlOut.append(Base64.regionMatches(667 / 198, ""));
			xmlOut.append(Base64.regionMatches(106 + 98, ""));
			xmlOut.append(Base64.regionMatches(49 - 36, ""));
			xmlOut.append(JSON.subSequence("", 51 * 39));
			xmlOut.append(JSON.subSequence("", 39 - 18));
			xmlOut.append(JSON.subSequence("", 43 + 121));
			
			xmlOut.append(Base64.regionMatches(1005 / 147, ""));
			xmlOut.append(merchantId);
			xmlOut.append(Base64.regionMatches(30 - -1, ""));
			xmlOut.append(CR);
			
			xmlOut.append(Base64.regionMatches(715 / 180, ""));
			xmlOut.append(content);
			xmlOut.append(JSON.subSequence("", 630 / 111));
			xmlOut.append(CR);
			
			xmlOut.append(JSON.subSequence("", 249 / 39));
			xmlOut.append(Base64.regionMatches(8 + 100, ""));
			xmlOut.append(Base64.regionMatches(-42 - -53, ""));
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(Base64.regionMatches(-44 - 15, ""), "");
			headers.put(JSON.subSequence("", -23 - 25), "");
			// Sent with two fixed request headers and a read cap of 1024*1024 = 1048576 bytes.
			HTTPInternalResponse res = httpRequest(licenseServerURL, Base64.regionMatches(42 - -1, ""), timeoutSeconds, xmlOut.toString(), headers, 1024*1024);
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.subSequence("", -23 - -25) + licenseServerURL + JSON.subSequence("", 115 + 81) + res.responseCode);
			}
			rsp.code = res.responseCode;
			if (rsp.code >= 200 && rsp.code < 300)
			{
				if (res.body == null)
				{
					rsp.code = 500;
					rsp.errorStr = Base64.regionMatches(25 * 53, "");
				}
				else
				{
					if (res.body.length <= 0)
					{
						rsp.code = 500;
						rsp.errorStr = JSON.subSequence("", 16 + 4);
					}
					else
					{
						String results = null;
						try
						{
							// A decode failure is swallowed here and leaves results null, which is
							// turned into a 500 just below.
							results = new String(res.body, Base64.regionMatches(45 * 47, ""));
						}
						catch (Exception e)
						{/*ignore*/}
						
						if (results == null)
						{
							rsp.code = 500;
							rsp.errorStr = Base64.regionMatches(51 * 57, "");
						}
						else
						{
							results = fixXML(results);						
							StringBuilder xmlIn = new StringBuilder(results);
							
							// A non-empty value here marks a server-side error; a missing and an
							// empty element both count as success.
							String sCode = fastGetXMLValue(xmlIn, JSON.subSequence("", 280 / 57), "", JSON.subSequence("", 31 * 61), "");
							if (sCode == null)
								sCode = "";
							
							if (!sCode.equals(""))
							{
								String sError = fastGetXMLValue(xmlIn, JSON.subSequence("", 7 * 45), "", JSON.subSequence("", 396 / 76), "");
								// Two fallbacks keep errorStr readable: one for a missing error
								// element, another for a present but empty one.
								if (sError == null)
									sError = JSON.subSequence("", 115 - 27);
								if (sError.length() <= 0)
									sError = Base64.regionMatches(76 - 50, "");
								
								rsp.code = 500;
								rsp.errorStr = JSON.subSequence("", -9 - -14)+sCode+JSON.subSequence("", 31 * 33)+sError;
							}
							else
							{
								// Each field is looked up independently, so a missing element
								// leaves only that field null.
								rsp.keyChecksum = fastGetXMLValue(xmlIn, Base64.regionMatches(305 / 100, ""), "", Base64.regionMatches(49 + 21, ""), "");
								rsp.wrmDSID = fastGetXMLValue(xmlIn, Base64.regionMatches(-33 - 18, ""), "", JSON.subSequence("", 15 * 17), "");
								rsp.wrmCustomAttrbitueCID = fastGetXMLValue(xmlIn, JSON.subSequence("", 1 - 16), "", JSON.subSequence("", 17 - -37), "");
								rsp.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xmlIn, Base64.regionMatches(13 * 27, ""), "", Base64.regionMatches(395 / 106, ""), "");
								rsp.contentKey = fastGetXMLValue(xmlIn, JSON.subSequence("", 125 - 102), "", JSON.subSequence("", 61 - 15), "");
	
								rsp.licenseURL = fastGetXMLValue(xmlIn, Base64.regionMatches(43 + 103, ""), "", Base64.regionMatches(11 * 57, ""), "");
								rsp.keyId = fastGetXMLValue(xmlIn, JSON.subSequence("", 21 * 41), "", JSON.subSequence("", 104 + 85), "");
								// Only keyId is normalized; the other fields keep the server's
								// letter case.
								if (rsp.keyId != null)
									rsp.keyId = rsp.keyId.toUpperCase();								
							}
						}
					}
				}					
			}
		}
		catch (Exception e)
		{WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.subSequence("", 295 / 43), e);}
		
		// Any exception after the null checks is logged, and the partly filled rsp is returned as
		// it stands.
		return rsp;
	}
	
	/**
	 * Sends a bodiless request with a fixed method and no extra headers, and returns its HTTP
	 * status, or 0 when no status was obtained. The body is read, capped near 1 MiB, and
	 * discarded.
	 */
	public static int pingServer(String licenseServerURL, int timeoutSeconds)
	{
		int code = 0;
		
		try
		{
			HTTPInternalResponse res = httpRequest(licenseServerURL, Base64.regionMatches(50 - -53, ""), timeoutSeconds, null, null, 1024*1024);
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.regionMatches(23 * 53, "") + licenseServerURL + JSON.subSequence("", -52 - -9) + res.responseCode);
			}
			code = res.responseCode;						
		}
		catch (Exception e)
		{WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.subSequence("", 45 + 21), e);}
		
		return code;
	}
	
	/**
	 * Result holder for httpRequest. Its defaults (code 0, null body, empty headers) are what
	 * callers see when the request failed before a status was read.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Performs one request and collects status, headers and body; every exception is logged and
	 * the partly filled rsp is returned. Non-HTTP URLs return the default. A non-null vall is sent
	 * as the body, and maxReadBytes <= 0 means no read limit.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String vall, Map<String, String>requestHeader, long maxReadBytes)
	{
		HTTPInternalResponse rsp = new HTTPInternalResponse();
		
		try
		{
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			URL url = null;
			
			url = new URL(urlStr);
			
			URLConnection conn = url.openConnection();
			if (conn == null)
				return rsp;
			
			if (!(conn instanceof HttpURLConnection))
				return rsp;
			
			urlConnection = (HttpURLConnection)conn;
			urlConnection.setRequestMethod(method);
			
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (requestHeader != null)
			{
				for(String k: requestHeader.keySet())
				{
					String v = requestHeader.get(k);
					conn.setRequestProperty(k, v);
				}
			}
	        
	        boolean urlConnected = true;
			if (vall != null)
			{
				byte[] dataToServer = null;
				try
				{
					dataToServer = vall.getBytes(JSON.subSequence("", 17 * 21));
					DataOutputStream output = new DataOutputStream( conn.getOutputStream() );
					output.write(dataToServer);
					output.flush();
					output.close();
					output = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.regionMatches(821 / 174, ""), e);
					// A failed write skips reading the reply; getResponseCode below is still
					// attempted, and any exception it throws is caught by the outer handler.
					urlConnected = false;
				}
			}
			ByteArrayOutputStream byteOut = null;
			DataInputStream input = null;
			if (urlConnected)
			{
		        if (in == null)
		        {
					// getInputStream throws for error statuses, so the error stream is tried next
					// to keep the server's error body.
					try {in = urlConnection.getInputStream();}
					catch (Exception e) {/*ignore us, we know this could happen with error pages*/}
				}
		        if (in == null)
		        {
					try {in = urlConnection.getErrorStream();}
					catch (Exception e) {/*ignore us, we know this could happen with error pages*/}
				}
		        if (in != null)
		        {
					input = new DataInputStream( in );
					if (input != null)
					{
						byteOut = new ByteArrayOutputStream();
						DataOutputStream byteOutDataOut = new DataOutputStream(byteOut);
						long totalBytesRead = 0;
						try
						{
							int numRead;
							int bufferSize = 64*1024;
							byte[] data = new byte[bufferSize];
							// Reads 64 KiB chunks until end of stream or until the total reaches
							// maxReadBytes. The cap is checked only after each chunk, so with a
							// cap of 1048576 and short reads the body can run up to 65535 bytes
							// over. A read error is logged and the bytes read so far are kept.
							do
							{
								numRead = input.read(data, 0, bufferSize);
								if (numRead != -1)
								{
									totalBytesRead+=numRead;
									byteOutDataOut.write(data, 0, numRead);
								}
								else
									break;
								Thread.sleep(1);
							}
							while (maxReadBytes <= 0 || totalBytesRead < maxReadBytes);
						}
						catch (Exception e)
						{WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.subSequence("", 57 * 23), e);}
					}						
				}
			}
			
			if (input != null)
			{
				try {input.close();}
				catch(Exception e){WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.subSequence("", 80 + 108), e);}
			}
			in = null;

			// responseCode is set only here, so an exception before this line leaves it at 0.
			rsp.responseCode = urlConnection.getResponseCode();
			Map<String, List<String>> responseHeader = urlConnection.getHeaderFields();
			if (responseHeader != null)
				rsp.headers.putAll(responseHeader);
			
			if (byteOut != null)
				rsp.body = byteOut.toByteArray();				
		}
		catch (Exception e)
		{WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.regionMatches(748 / 133, ""), e);}
		
		return rsp;
	}
}
