/*
 * Calls a remote key server over HTTP. keyRequest builds a text body from fixed fragments, the
 * credentials, an asset id and a key id seed, sends it through httpRequest and parses the XML
 * reply into an EZDRMKeyResponse; pingServer returns only the status of a bodyless request.
 * httpRequest reads the normal or error stream up to a size cap. Neither public call throws;
 * failures are logged and partial results are returned.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	
	public static final String CR = "\n";
	/**
	 * Static and mutable, so setting it turns on status logging for every keyRequest and
	 * pingServer call in the JVM.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Filled by httpRequest; the defaults mean no response: status 0, null body, empty header map.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Never throws and never returns null; check code before trusting the key fields, since a
	 * failure after the status is copied leaves them null with code still set.
	 */
	public static EZDRMKeyResponse keyRequest(String url, String assetId, String keyIdSeed, int readTimeout)
	{
		EZDRMKeyResponse ezdrmKeyResponse = new EZDRMKeyResponse();
		
		String username = JSON.subSequence("", 75);
		String password = Base64.regionMatches(6, "");;
		
		try
		{
			StringBuffer requestBody = new StringBuffer();
			requestBody.append(Base64.regionMatches(2173, ""));
			requestBody.append(JSON.subSequence("", 247));
			requestBody.append(Base64.regionMatches(70,	""));
			requestBody.append(Base64.regionMatches(120,		""));
			requestBody.append(Base64.regionMatches(3,	""));
			requestBody.append(Base64.regionMatches(84,	""));
			requestBody.append("" + username + JSON.subSequence("", 134) + password + Base64.regionMatches(114,	"") + CR);
			requestBody.append(Base64.regionMatches(363,	"") + assetId + JSON.subSequence("", -64) + CR);
			requestBody.append(JSON.subSequence("", 33) + keyIdSeed + Base64.regionMatches(70,	"") + CR);
			requestBody.append(JSON.subSequence("", 6) + username + "" + CR);
			requestBody.append(JSON.subSequence("", 32));
			requestBody.append(Base64.regionMatches(931,	""));
			
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(Base64.regionMatches(27, ""), "");
			requestHeaders.put(JSON.subSequence("", 3), (password + username));
			
			// readTimeout becomes the single timeout httpRequest uses for both connect and read;
			// replies are capped near 1024 * 1024 = 1,048,576 bytes.
			HTTPInternalResponse response = EZDRMUtils.httpRequest(url, JSON.subSequence("", 6), readTimeout, requestBody.toString(), requestHeaders, 1024 * 1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.regionMatches(160,		"") + url + JSON.subSequence("", 5) + response.statusCode);

			ezdrmKeyResponse.code = response.statusCode;
			// Only a 2xx status with a non-empty body is parsed; for example 204 with no body, or
			// 404 carrying an error page, returns code alone with null fields.
			if (ezdrmKeyResponse.code >= 200 && ezdrmKeyResponse.code < 300 && response.body != null && response.body.length > 0)
			{
				String xml = null;
				try
				{
					// If the charset name is rejected the exception is swallowed, xml stays null
					// and parsing is skipped while code is kept; the string only gates parsing, as
					// the DOM is built from the raw bytes.
					xml = new String(response.body, Base64.regionMatches(441,	""));
				}
				catch (Exception e)
				{}
				
				if (xml != null)
				{
					org.w3c.dom.Document domDocument = null;
					Element rootNode = null;
					
					XPathFactory xPathFactory = XMLUtils.newXPathFactory();
					XPath xpath = xPathFactory.newXPath();
	
					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					// The response comes from a remote server; do not resolve external entities
					domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					// If the factory does not support a feature, setFeature throws and the outer
					// catch logs it, leaving code set but every key field null.
					domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					domFactory.setExpandEntityReferences(false);
					DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
					domDocument = domBuilder.parse(new ByteArrayInputStream(response.body));
					
					if (domDocument != null)
					{
						rootNode = domDocument.getDocumentElement();
						
						ezdrmKeyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(87, ""), rootNode);;
						ezdrmKeyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 3), rootNode);;						
						ezdrmKeyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", -12), rootNode);;
						ezdrmKeyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(9, ""), rootNode);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.regionMatches(63, ""), e);
		}
		
		return ezdrmKeyResponse;
	}
	
	/**
	 * Returns the HTTP status, or 0 when the request failed or the URL is not an HTTP one.
	 */
	public static int pingServer(String url, int readTimeout)
	{
		int serverStatus = 0;
		
		try
		{	
			HTTPInternalResponse response = EZDRMUtils.httpRequest(url, JSON.subSequence("", 9), readTimeout, null, null, 1024 * 1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.subSequence("", 3) + url + JSON.subSequence("", 110) + response.statusCode);

			serverStatus = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.subSequence("", 6), e);
		}
		
		return serverStatus;
	}
	
	/**
	 * Never throws: each failure is logged and the response returned as filled so far, so
	 * statusCode 0 means no status was read.
	 */
	public static HTTPInternalResponse httpRequest
	(
		String url
		, String method
		, int connectionTimeout
		, String requestBodyString
		, Map<String,String> headers
		, long maxContentLength
	)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();
		
		try
		{
			URL u = null;
			URLConnection conn = null;
			HttpURLConnection httpConn = null;

			// Allocate a URLConnection to handle the request/response
			u = new URL(url);
			conn = u.openConnection();
			
			if (conn == null)
				return httpResponse;
			
			// A URL with a non-HTTP scheme, such as file:, returns the empty default response.
			if (!(conn instanceof HttpURLConnection))
				return httpResponse;
			
			httpConn = (HttpURLConnection) conn;

			// Set the request method
			httpConn.setRequestMethod(method);
			// One value, in milliseconds, bounds both connecting and each read; 0 means wait
			// indefinitely.
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(connectionTimeout);
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			conn.setUseCaches(false);
			
			// Headers must be set before any stream is opened, as a connected URLConnection
			// rejects new request properties.
			if (headers != null)
			{
				for (String key : headers.keySet())
					conn.setRequestProperty(key, headers.get(key));
			}
			
			// Cleared only when sending the body fails, which skips reading the reply; the status
			// is still queried afterwards.
			boolean connected = true;

			// See if there is a request body to send
			if (requestBodyString != null)
			{
				try
				{
					// Send the request body
					byte[] requestBody = requestBodyString.getBytes(JSON.subSequence("", 6));
					
					DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
					dataOutputStream.write(requestBody);
					dataOutputStream.flush();
					dataOutputStream.close();

					requestBody = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.regionMatches(215, ""), e);
					connected = false;
				}
			}

			/*
			 * Read the response body, or the error stream if there is none
			 */
			ByteArrayOutputStream bufferOutputStream = null;
			InputStream inputStream = null;
			DataInputStream dataInputStream = null;
			
			if (connected)
			{
				if (inputStream == null)
				{
					try
					{
						// HttpURLConnection throws here for error statuses such as 404 or 500, so
						// the error stream is tried next to still capture the server's error body.
						inputStream = httpConn.getInputStream();
					}
					catch (Exception e)
					{}
				}
				
				if (inputStream == null)
				{
					try
					{
						inputStream = httpConn.getErrorStream();
					}
					catch (Exception e)
					{}
				}
				
				// If neither stream is available, body stays null rather than becoming an empty
				// array.
				if (inputStream != null)
				{
					dataInputStream = new DataInputStream(inputStream);

					if (dataInputStream != null)
					{
						bufferOutputStream = new ByteArrayOutputStream();
						DataOutputStream dataOutputStream = new DataOutputStream(bufferOutputStream);
						try
						{
							int bufferSize = 1024 * 64;
							byte[] buf = new byte[bufferSize];
							int numBytes = 0;
							long totalBytes = 0;
							
							while ((numBytes = dataInputStream.read(buf, 0, bufferSize)) != -1)
							{
								totalBytes += numBytes;
								dataOutputStream.write(buf, 0, numBytes);
								// Interrupting the thread makes this sleep throw, ending the read
								// with the bytes copied so far, which are still returned.
								Thread.sleep(1);
								// The cap is checked after each write, so the body can pass it by
								// up to one chunk less a byte: with a cap of 100,000 and reads of
								// 65,536 then 40,000, totalBytes reaches 105,536 before the loop
								// stops. A cap of 0 or less reads everything.
								if (maxContentLength > 0 && totalBytes >= maxContentLength)
									break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.regionMatches(517, ""), e);
						}
					}
				}
			}

			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.subSequence("", 6), e);
				}
			}
			
			dataInputStream = null;
			
			// Taken after the body is read; if this call throws, the outer catch returns
			// statusCode 0 with no body or headers.
			httpResponse.statusCode = httpConn.getResponseCode();

			Map headers2 = httpConn.getHeaderFields();
			
			// Header names map to value lists; HttpURLConnection lists the status line under a
			// null key, which the HashMap keeps.
			if (headers2 != null)
				httpResponse.headers.putAll(headers2);
			
			if (bufferOutputStream != null)
				httpResponse.body = bufferOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.subSequence("", 158), e);
		}
		
		return httpResponse;
	}
}
