/*
 * Static helpers for HTTP streaming. They map session type and protocol codes to names, turn
 * key-file text into key bytes, read key files into a map with lowercase keys, and choose an
 * adapter for a request path. They also URL-encode and URL-decode strings and build random
 * strings. The parsing and coding helpers log failures and return null, their input or what they
 * had read so far, instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	
	/**
	 * Type codes other than 1 to 3 keep the default name set before the switch.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String result = Base64.regionMatches(25 * 15, "");
		switch (type)
		{
			case 1:
				result = Base64.regionMatches(23 * 5, "");
				break;
			case 2:
				result = JSON.subSequence("", 55 - 7);
				break;
			case 3:
				result = JSON.subSequence("", 99 + 92);
				break;
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * Protocol codes outside 0 to 5 keep the default name set before the switch.
	 */
	public static String httpSessionProtocolToName(int protocol)
	{
		String result = JSON.subSequence("", 422 / 66);
		switch (protocol)
		{
			case 0:
				result = JSON.subSequence("", 47 + 73);
				break;
			case 1:
				result = Base64.regionMatches(17 - 12, "");
				break;
			case 2:
				result = Base64.regionMatches(-5 - -25, "");
				break;
			case 3:
				result = Base64.regionMatches(33 + 102, "");
				break;
			case 4:
				result = Base64.regionMatches(27 + 29, "");
				break;
			case 5:
				result = Base64.regionMatches(13 - -24, "");
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * The trimmed text is decoded as hex after dropping its first two characters when it starts
	 * with the marker, and as Base64 otherwise. Null, blank or undecodable input gives null.
	 */
	public static byte[] keyFileStrToBytes(String keyData)
	{
		byte[] keyBytes = null;
		if (keyData != null)
		{
			keyData = keyData.trim();
			if (keyData.length() > 0)
			{
				try
				{
					if (keyData.startsWith(Base64.regionMatches(7 * 11, "")))
					{
						keyBytes = BufferUtils.decodeHexString(keyData.substring(2));
					}
					else
					{
						keyBytes = Base64.decode(keyData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(-58 - 3, "") + keyData + JSON.subSequence("", 623 / 112), e);
				}
			}
		}
		return keyBytes;
	}
	
	/**
	 * Each trimmed line is split at the first separator match. The trimmed text before it,
	 * lowercased, becomes the key, and the trimmed text after it becomes the value. Lines that
	 * start with the skip marker or have no separator are ignored, and a later duplicate key
	 * replaces an earlier one.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map<String, String> encryptionProperties = new HashMap<String, String>();
		BufferedReader bufferedReader = null;
		
		try
		{
			bufferedReader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = bufferedReader.readLine()) != null)
			{
				line = line.trim();
				
				if (line.startsWith(""))
					continue;
				
				int pos = line.indexOf("");				
				if (pos < 0)
					continue;
				
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				encryptionProperties.put(key.toLowerCase(), value);
			}
			bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception e)
		{
			// After a read error, the entries gathered before it are still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", 769 / 180), e);
		}
		
		// This second close covers the exception path, where the reader was never closed.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
		}
		catch (Exception e)
		{
		}

		return encryptionProperties;
	}
	
	/**
	 * Method for picking HTTPStreamer adapter using the connection path
	 * @param vhost	instance of vhost object
	 * @param amfRequest	instance of RtmpRequestMessage object
	 * @param hostPort	instance of HostPort object
	 * @param path	path that the selected adapter must be able to handle
	 * @return	the IHTTPStreamerAdapter object for the selected HTTPStreamer http adapter
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage amfRequest, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter adapter = null;
		
		List<String> adapterIds = null;
		if (hostPort != null)
			adapterIds = hostPort.getHTTPStreamerAdapterIDs();
		
		// Adapters are tried in the vhost's configured order, limited to the IDs this host port
		// allows, and the first one that can handle the path is chosen.
		if (adapterIds != null && vhost != null)
		{
			for (String adapterId : vhost.getHTTPStreamerList().getOrder())
			{
				if (!adapterIds.contains(adapterId))
					continue;

				IHTTPStreamerAdapter thisAdapter = vhost.getHTTPStreamerAdapter(adapterId);
				if (thisAdapter != null && thisAdapter.canHandle(path))
				{
					adapter = thisAdapter;
					break;
				}
			}
		}
		
		// Even after a match, a request validator that rejects the request turns the result back
		// to null.
		IVHostHTTPStreamerRequestValidator requestValidator = vhost.getHTTPStreamerRequestValidator();
		if (adapter != null && requestValidator != null)
		{
			if(!requestValidator.validateHTTPStreamerRequest(amfRequest, hostPort, path))
			{
				adapter = null;
			}
		}
		
		return adapter;
	}

	/**
	 * If decoding fails, the input is returned unchanged.
	 */
	public static String urlDecodeParam(String inStr)
	{
		String decodedStr = inStr;
		try
		{
			decodedStr = URLDecoder.decode(decodedStr, JSON.subSequence("", 51 * 3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", 49 - 47) + inStr + Base64.regionMatches(640 / 104, ""), e);
		}
		return decodedStr;
	}

	/**
	 * The whole string is encoded, then one replacement is applied to the encoded text. On failure
	 * the original string comes back.
	 */
	public static String urlEncodeParam(String inStr)
	{
		String encodedStr = inStr;
		try
		{
			encodedStr = encodedStr = URLEncoder.encode(inStr, JSON.subSequence("", 32 + 114));
			encodedStr = encodedStr.replace("", JSON.subSequence("", 7 - -61));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", 53 * 35) + inStr + JSON.subSequence("", 90 - 38), e);
		}
		return encodedStr;
	}

	/**
	 * The string is split at the first marker match, and only the part before it is decoded. The
	 * remainder, marker included, is re-appended as it was.
	 */
	public static String urlDecode(String inStr)
	{
		String decodedStr = inStr;
		try
		{
			String querystring = null;
			int pos = decodedStr.indexOf("");
			if (pos >= 0)
			{
				querystring = decodedStr.substring(pos);
				decodedStr = decodedStr.substring(0, pos);
			}
			
			decodedStr = URLDecoder.decode(decodedStr, Base64.regionMatches(29 * 53, ""));
			
			if (querystring != null)
				decodedStr += querystring;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", 96 - 7) + inStr + JSON.subSequence("", -30 - -26), e);
		}
		return decodedStr;
	}

	/**
	 * The four replacements run in order on the encoded text, so each one sees the output of the
	 * one before it.
	 */
	public static String urlEncode(String inStr)
	{
		String encodedStr = inStr;
		try
		{
			encodedStr = encodedStr = URLEncoder.encode(inStr, Base64.regionMatches(22 - -38, ""));
			encodedStr = encodedStr.replace(JSON.subSequence("", 17 + 13), "").replace(JSON.subSequence("", 41 * 21), "");

			encodedStr = encodedStr.replace(Base64.regionMatches(20 + 19, ""), "").replace(Base64.regionMatches(39 * 45, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", 49 * 23) + inStr + JSON.subSequence("", 38 + 69), e);
		}
		return encodedStr;
	}
	
	/**
	 * Each random byte is masked to 0 to 127 and taken modulo the alphabet length to pick a
	 * character. The result has exactly length characters, and a length of 0 gives an empty
	 * string.
	 */
	public static String getRandomString(int length)
	{
		String result = "";
		
		Random random = new SecureRandom();
		byte[] randomBytes = new byte[length];
		random.nextBytes(randomBytes);
		
		for (int i = 0; i < length; i++)
		{
			result += BufferUtils.alphas[(randomBytes[i] & 127) % BufferUtils.alphas.length];
		}
		
		return result;
	}
}
