/*
 * Talks to a key server over HTTP to ping it and to create, delete and fetch key files, building
 * each URL from a scheme prefix chosen by useHTTPS, the host, the port and operation-specific path
 * pieces. Every public operation funnels through httpRequest, which returns status, headers and a
 * size-capped body in an HTTPInternalResponse. The caller copies what it needs into a fresh
 * VerimatrixKeyResponse. Exceptions are logged and swallowed, so callers always get a response
 * object back and must inspect its code. Two static flags are shared by all calls and threads:
 * debugLog adds info logging and useBackdoorURL changes how key request locations are formed.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, delete, create and key requests log the URL and status code at info level; ping
	 * never logs on success.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, non-smooth key requests replace the received location with one rebuilt from
	 * scheme, host and port, and then leave location itself unset.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name, then each of its values, one per line to standard output; a name
	 * whose value list is null prints alone. HttpURLConnection maps the status line under a null
	 * key, which prints as "null".
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String headerName : headers.keySet())
		{
			System.out.println(JSON.subSequence("", 9*63) + headerName);
	        List<String> value = headers.get(headerName);
	        if (value == null)
	        	continue;
	        for (String headerValue : value)
	            System.out.println(Base64.regionMatches(45 - -40, "") + headerValue);
		}
	}
	
	/**
	 * Filled by httpRequest; statusCode stays 0 and body stays null when the connection is not
	 * HTTP or fails before they are set, while headers starts empty so callers can call get
	 * without a null check.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Only the status code is copied; if anything throws, the response is returned without a code
	 * being assigned here.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int vmPort, int timeoutInMilli, boolean useHTTPS)
	{
		VerimatrixKeyResponse verimatrixResp = new VerimatrixKeyResponse();
		try
		{
			String url = 
				(useHTTPS ? Base64.regionMatches(748 / 126, "") : Base64.regionMatches(31 * 15, "")) +
				host+
				("") +
				vmPort+
				("");
	
			// 1048576 bytes is a 1 MiB cap on how much response body is read.
			HTTPInternalResponse resp = httpRequest(url, Base64.regionMatches(324 / 82, ""),
					timeoutInMilli, null, null, 1048576);
			verimatrixResp.code = resp.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches(60 + 77, ""), e);
		}
		
		return verimatrixResp;
	}

	/**
	 * userID and streamName are appended to the URL unchanged, after their fixed path pieces.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int vmPort, int timeoutInMilli, boolean useHTTPS, long userID, String streamName)
	{
		VerimatrixKeyResponse verimatrixResp = new VerimatrixKeyResponse();
		try
		{
			String url = 
				(useHTTPS ? Base64.regionMatches(432 / 76, "") : JSON.subSequence("", 45 * 33)) +
				host+
				("") +
				vmPort+
				(Base64.regionMatches(581 / 153, "")) +
				userID +
				(Base64.regionMatches(28 + 99, "")) +
				streamName;
	
			HTTPInternalResponse resp = httpRequest(url, JSON.subSequence("", 70 + 122),
					timeoutInMilli, null, null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.subSequence("", 2 - 61) + url + Base64.regionMatches(27 * 31, "") + resp.statusCode);
			verimatrixResp.code = resp.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.subSequence("", -39 - 40), e);
		}
		
		return verimatrixResp;
	}

	/**
	 * resourceType selects one of three URL layouts; any other value leaves url null, so new
	 * URL(null) throws inside httpRequest, which logs it and yields status 0, and code becomes 0
	 * with no key fields set.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int vmPort, int timeoutInMilli, boolean useHTTPS,
			String streamName, String cpid, long seid, int resourceType)
	{
		VerimatrixKeyResponse verimatrixResp = new VerimatrixKeyResponse();
		try
		{
			String url = null;
			
			// Smooth
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				url =
					(useHTTPS ? Base64.regionMatches(-61 - 26, "") : JSON.subSequence("", 43 * 57)) +
					host+
					("") +
					vmPort +
					(Base64.regionMatches(37 * 13, "")) +
					streamName +
					(JSON.subSequence("", 22 - -56)) +
					cpid +
					(JSON.subSequence("", 7 - -52)) +
					seid;
			}
			// Cupertino
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				url =
					(useHTTPS ? Base64.regionMatches(444 / 106, "") : Base64.regionMatches(24 - 55, "")) +
					host +
					("") +
					vmPort +
					(Base64.regionMatches(3 * 23, "")) +
					streamName +
					(JSON.subSequence("", 62 - -35)) +
					cpid +
					(Base64.regionMatches(48 - -45, "")) +
					seid;
			}
			// MPEGDASH
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				// The DASH layout uses only seid; streamName and cpid are not part of this URL.
				url =
					(useHTTPS ? Base64.regionMatches(12 - -31, "") : Base64.regionMatches(-15 - -53, "")) +
					host +
					("") +
					vmPort +
					(Base64.regionMatches(87 + 4, "")) +
					(Base64.regionMatches(45 * 33, "")) +
					seid;
			}
			
			// Printed to standard output on every call, independent of debugLog.
			System.out.println(Base64.regionMatches(785 / 142, "") + url);

			HTTPInternalResponse resp = httpRequest(url, JSON.subSequence("", 325 / 83),
					timeoutInMilli, null, null, 1048576);
			verimatrixResp.code = resp.statusCode;

			// Key, id and location fields are filled only for a 200 status; any other code is
			// returned as is.
			if (verimatrixResp.code == 200)
			{
				if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// Smooth values arrive in response headers; each field takes the first value
					// of its header, and a missing or empty header leaves the field untouched.
					List<String> keyHeaderValues = resp.headers.get(JSON.subSequence("", 11 * 5));
					if (keyHeaderValues != null && keyHeaderValues.size() > 0 && keyHeaderValues.get(0) != null)
					{
						// A null decode result leaves key unset rather than storing null.
						byte[] keyBytes = BufferUtils.decodeHexString(keyHeaderValues.get(0));
						if (keyBytes != null)
							verimatrixResp.key = keyBytes;
					}
					List<String> keyIdHeaderValues = resp.headers.get(Base64.regionMatches(15 * 17, ""));
					if (keyIdHeaderValues != null && keyIdHeaderValues.size() > 0 && keyIdHeaderValues.get(0) != null)
					{
						verimatrixResp.keyId = keyIdHeaderValues.get(0);
					}
					List<String> laurlHeaderValues = resp.headers.get(Base64.regionMatches(1443 / 229, ""));
					if (laurlHeaderValues != null && laurlHeaderValues.size() > 0 && laurlHeaderValues.get(0) != null)
					{
						verimatrixResp.laurl = laurlHeaderValues.get(0);
					}
					
					List<String> lauurlHeaderValues = resp.headers.get(JSON.subSequence("", 520 / 121));
					if (lauurlHeaderValues != null && lauurlHeaderValues.size() > 0 && lauurlHeaderValues.get(0) != null)
					{
						verimatrixResp.lauurl = lauurlHeaderValues.get(0);
					}

					// If laurl or keyId was absent, string concatenation inserts the text "null"
					// into location.
					verimatrixResp.locationBase = verimatrixResp.laurl;
					verimatrixResp.location = verimatrixResp.locationBase + 
											(Base64.regionMatches(119 + 4, "")) +
											verimatrixResp.keyId + 
											(Base64.regionMatches(41 + 15, "")) +
											cpid +
											(Base64.regionMatches(800 / 192, "")) +
											seid;
				}
				else
				{
					// For the other types the key is the raw body, up to the 1 MiB cap passed
					// above.
					verimatrixResp.key = resp.body;
					// The location header is looked up under three names in turn, and the first
					// non-null list wins.
					List<String> locationHeaderValues = resp.headers.get(JSON.subSequence("", 51 - 42));
					if (locationHeaderValues == null)
						locationHeaderValues = resp.headers.get(Base64.regionMatches(25 * 11, ""));
					if (locationHeaderValues == null)
						locationHeaderValues = resp.headers.get(Base64.regionMatches(607 / 199, ""));
					// Only the first value is used; an empty list leaves both locationBase and
					// location unset.
					if (locationHeaderValues != null && locationHeaderValues.size() > 0)
					{
						verimatrixResp.locationBase = locationHeaderValues.get(0);

						if (useBackdoorURL)
						{
							verimatrixResp.locationBase = 
								(useHTTPS ? JSON.subSequence("", 111 - 79) : JSON.subSequence("", 83 - 7)) +
								host+
								("") +
								vmPort +
								(JSON.subSequence("", 211 / 58));
						}
						else
						{
							// Location is built only for Cupertino and DASH; the DASH form appends
							// two fixed pieces and ignores streamName, cpid and seid.
							if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
							{
								verimatrixResp.location = verimatrixResp.locationBase + 
														(Base64.regionMatches(82 - 47, "")) +
														streamName +
														(JSON.subSequence("", 31 + 35)) +
														cpid + 
														(Base64.regionMatches(573 / 163, "")) +
														seid;
							}
							else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
							{
								verimatrixResp.location = verimatrixResp.locationBase + 
														(Base64.regionMatches(324 / 81, "")) +
														(Base64.regionMatches(237 / 77, ""));
							}

						}
					}
				}
			}
		
			// The key itself is not logged, only its size.
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(
					JSON.subSequence("", 48 - 19) + url + (JSON.subSequence("", 800 / 248)) + 
					resp.statusCode + 
					Base64.regionMatches(8 - 48, "") + 
					(verimatrixResp.key == null ? null : "[" + verimatrixResp.key.length + " bytes]"));
		}
		catch(Exception e)
		{
			// Any failure, including URL building, is logged and the partially filled response is
			// still returned.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches(48 - 8, ""), e);
		}
		
		return verimatrixResp;
	}
	
	/**
	 * A durationInMilli above zero adds a flag piece followed by the number, e.g. 60000 appends
	 * the piece then "60000". Zero or negative sends no flag.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int vmPort, int timeoutInMilli, boolean useHTTPS, long userID, String streamName, long durationInMilli)
	{
		VerimatrixKeyResponse verimatrixResp = new VerimatrixKeyResponse();
		try
		{
			String streamFlags = "";
			
			if (durationInMilli > 0L)
				streamFlags = (Base64.regionMatches(1 + 35, "")) + durationInMilli;
			
			String url = 
				((useHTTPS ? JSON.subSequence("", 55 * 49) : JSON.subSequence("", 119 + 116))) +
				host+
				("") +
				vmPort  +
				(JSON.subSequence("", 49 * 35)) +
				userID +
				(Base64.regionMatches(228 / 65, "")) +
				streamName +
				streamFlags;
	
			// The empty string is a non-null postBody, so httpRequest opens the output stream and
			// writes zero bytes; if that write fails, the response body is not read.
			HTTPInternalResponse resp = httpRequest(url, Base64.regionMatches(52 - 24, ""),
					timeoutInMilli, "", null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches(459 / 80, "") + url + (JSON.subSequence("", -51 - 32)) + resp.statusCode);
			verimatrixResp.code = resp.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches(23 - -10, ""), e);
		}
		
		return verimatrixResp;
	}
	
	/**
	 * Steps run in a fixed order: open, configure, optionally write postBody, read the body only
	 * on 200, close the input, then collect status and headers. Failures in the write or read
	 * stages are logged locally, and later steps still run.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeoutInMilli, String postBody, Map<String, String> headers, long maxBodySize)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();
		try
		{
			DataInputStream is = null;
			ByteArrayOutputStream bos = null;

			// A non-HTTP connection, such as one for a file URL, skips all work and returns the
			// empty response.
			URLConnection urlConn = new URL(url).openConnection();
			if (urlConn == null)
				return resp;
			if (urlConn instanceof HttpURLConnection)
			{
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;
				// An unsupported method makes setRequestMethod throw ProtocolException, which the
				// outer catch logs.
				httpConn.setRequestMethod(method);
				
				urlConn.setConnectTimeout(timeoutInMilli);
				urlConn.setReadTimeout(timeoutInMilli);
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setUseCaches(false);
				
				if (headers != null)
				{
					for (String key : headers.keySet())
						urlConn.setRequestProperty(key, headers.get(key));
				}
				
				// Set false when writing the body fails, which skips the read; status and headers
				// are still requested below.
				boolean doBodyOut = true;
				if (postBody != null)
				{
					try
					{
						// An unsupported charset name throws here and is handled by this inner
						// catch.
						byte[] contentBytes = postBody.getBytes(JSON.subSequence("", 50 - -24));
						DataOutputStream os = new DataOutputStream(urlConn.getOutputStream());
						os.write(contentBytes);
						os.flush();
						os.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches(50 - 41, ""), e);
						doBodyOut = false;
					}
				}	
				
				if (doBodyOut)
				{
					try
					{
						bos = new ByteArrayOutputStream();
						DataOutputStream bosd = new DataOutputStream(bos);
						// getResponseCode sends the request and waits for the reply; non-200
						// responses are not read and are logged as a warning with the code and one
						// header field.
						if (httpConn.getResponseCode() == 200)
						{
							is = new DataInputStream(urlConn.getInputStream());
							
							// The body is read in 64 KiB chunks.
							int len = 65536;
							byte[] buffer = new byte[len];
							long totalSize = 0;
							while (true)
							{
								int bytesRead = is.read(buffer, 0, len);
								if (bytesRead == -1)
									break;
								
								// The limit is checked after a chunk is written, so the body can
								// exceed maxBodySize by up to one partial chunk. A maxBodySize of
								// zero or less means no limit.
								totalSize += (long)bytesRead;
								
								bosd.write(buffer, 0, bytesRead);
								Thread.sleep(1);
								
								// Stop once the size limit is reached.
								if (maxBodySize > 0L && totalSize >= maxBodySize)
									break;
							}
						}
						else
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(Base64.regionMatches(146 / 43, "") + httpConn.getResponseCode()+" "+urlConn.getHeaderField(Base64.regionMatches(1034 / 216, "")));
					}
					catch(Exception e)
					{
						// A read failure keeps whatever bytes were already written to bos, so a
						// truncated body is returned.
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.subSequence("", 1229 / 217), e);
					}
				}
	
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.subSequence("", 29 + 49), e);
					}
					is = null;
				}
				
				// HttpURLConnection caches the response code, so this repeats the earlier value
				// without a second request.
				resp.statusCode = httpConn.getResponseCode();
				// The null key holding the status line is copied along with the named headers.
				Map<String, List<String>> reqHeaders = httpConn.getHeaderFields();
				if (reqHeaders != null)
					resp.headers.putAll(reqHeaders);
				
				// bos exists whenever the read was attempted, so a non-200 reply gives an empty
				// array; body stays null only when the write stage failed.
				if (bos != null)
					resp.body = bos.toByteArray();
	
			}
		}
		catch(Exception e)
		{
			// Any failure escaping the inner handlers ends here, and resp returns with whatever
			// fields were already set.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches(35 + 91, ""), e);
		}
		
		return resp;
	}
}
