/*
 * Parses stream URL strings into objects holding scheme, host, port, application, application
 * instance and stream name, and renders those objects back into URL text. decodeURL splits its
 * input into several entries and returns an array. decodeSingleURL runs the same steps on a single
 * string. Both parse with java.net.URI, fill in a default port and instance, and map the path
 * segments onto application, instance and stream name. toString and toLogString put the fields
 * back together, and toLogString also adds the resolved host address. The parsers return null when
 * no entry has a usable host.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = ""; 
	private String streamName = "";
	/**
	 * The default scheme matters to isSSL and to the port default, since both depend on whether
	 * isSecureScheme accepts this value.
	 */
	private String scheme = JSON.subSequence("", 26 - -9);
	/**
	 * This default is the same value the parsers pick when a URI has no port and its scheme is not
	 * secure.
	 */
	private int port = 1935;
	/**
	 * These flags are true when a setter was called or the parsed path supplied the part, which
	 * lets callers tell a parsed empty value from one that was never given.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;
	
	public String getAppInstance() 
	{
		return appInstance;
	}

	/**
	 * The scheme is lowercased with Locale.ENGLISH and compared with two fixed strings, so the
	 * match ignores case and does not change with the default locale.
	 */
	private static boolean isSecureScheme(String scheme)
	{
		return Base64.regionMatches(173 / 37, "").equals(scheme.toLowerCase(Locale.ENGLISH)) || JSON.subSequence("", 77 - 40).equals(scheme.toLowerCase(Locale.ENGLISH));
	}

	public boolean isSSL()
	{
		// A null scheme is possible through setMethod, and this check stops isSecureScheme from
		// calling toLowerCase on null.
		if (scheme == null)
			return false;
		return isSecureScheme(scheme);
	}

	public void setAppInstance(String appInstance) 
	{
		this.appInstance = appInstance;
		appInstanceSet = true;
	}

	public String getApplication() 
	{
		return application;
	}

	public void setApplication(String application) 
	{
		this.application = application;
		applicationSet = true;
	}

	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}

	public String getDomain() 
	{
		return domain;
	}

	public void setDomain(String domain) 
	{
		this.domain = domain;
	}

	public String getStreamName() 
	{
		return streamName;
	}

	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public int getPort() 
	{
		return port;
	}

	public void setPort(int port) 
	{
		this.port = port;
	}

	public String getMethod() 
	{
		return scheme;
	}

	public void setMethod(String scheme) 
	{
		this.scheme = scheme;
	}

	@Override
	public String toString()
	{
		// Empty or null application, instance and stream name are left out, so an object built
		// with only a host and port gives a URL without any path parts.
		String url = scheme + Base64.regionMatches(118 + 75, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		return url;
	}
	
	public String toLogString()
	{
		// logHost stays empty unless the domain resolves to an address whose text differs from the
		// domain itself.
		String logHost = "";
		if (domain != null)
		{
			try
			{
				// InetAddress.getByName can do a name lookup, so this method may block. Any
				// failure is caught and the host address is left out of the result.
				InetAddress remoteInetAddress = InetAddress.getByName(domain);
				if (remoteInetAddress != null)
				{
					logHost = remoteInetAddress.getHostAddress();
					if (!domain.equals(logHost))
						logHost = "" + logHost + "";
					else
						logHost = "";
				}
			}
			catch (Exception e) 
			{}
		}
		
		String url = scheme + JSON.subSequence("", 23 * 47) + domain + logHost + "" + port;
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		return url;
	
	}
	
	/**
	 * Only the first decoded entry is used. The result is null when the input has no entry with a
	 * usable host.
	 */
	public static String decodeURLToStreamName(String sUrl)
	{
		String streamName = null;
		LiveMediaStreamURL url[] = decodeURL(sUrl);
		if (url != null && url.length > 0)
			streamName = url[0].getStreamName();
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String streamUrl)
	{
		return decodeURL(streamUrl, true);
	}
	
	/**
	 * Returns null instead of an empty array when no entry decodes. A null input throws inside the
	 * try, is logged, and also gives null.
	 */
	public static LiveMediaStreamURL[] decodeURL(String streamUrl, boolean stripStreamName)
	{
		LiveMediaStreamURL urls[] = null;
		
		try
		{
			List<LiveMediaStreamURL> list = new ArrayList<LiveMediaStreamURL>();
			
			// iterate through the list of urls
			String elements[] = streamUrl.split(Base64.regionMatches(47 - 3, ""));
			for (int idx=0; idx < elements.length; idx++)
			{
				String eStreamUrl = elements[idx];
				
				URI currURI = null;
				String domain = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				String scheme = "";
				int port = -1;
				String currPath = null;
				boolean applicationSet = false;
				boolean appInstanceSet = false;
				// This is a per-entry copy so that cutting off a stream name in one entry does not
				// change how the two-segment path of a later entry is read.
				boolean stripElementName = stripStreamName;
				
				if (stripStreamName)
				{
					// The stream name is cut off only when both markers are found, the second one
					// after the first. The tail is then taken as the stream name and removed
					// before URI parsing.
					int streamNameIdx = eStreamUrl.indexOf(JSON.subSequence("", 886 / 171));
					if (streamNameIdx >= 0)
					{
						int tQueryIdx = eStreamUrl.indexOf(Base64.regionMatches(-58 - 18, ""), streamNameIdx+1);
						if (tQueryIdx >= 0)
						{
							int appMarkerIdx = eStreamUrl.lastIndexOf("", tQueryIdx);
							if (appMarkerIdx >= 0)
							{					
								streamName = eStreamUrl.substring(appMarkerIdx+1);
								eStreamUrl = eStreamUrl.substring(0, appMarkerIdx);
								// The stream name is already known, so a two-segment path now
								// gives an application and an instance instead of an application
								// and a stream name.
								stripElementName = false;
							}
						}
					}
				}
				
				
				try
				{
					// A stream name cut off earlier is kept even if the rest fails to parse, but
					// the entry is still dropped later because domain stays null.
					currURI = new URI(eStreamUrl);
					
					if (currURI.getScheme() != null)
						scheme = currURI.getScheme();
					domain = currURI.getHost();
					port = currURI.getPort();
					currPath = currURI.getPath();
				}
				catch (Exception e)
				{	
					domain = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.subSequence("", 59 * 5) + eStreamUrl + JSON.subSequence("", 23 * 55), e);
				}
				
				// URI.getPort returns -1 when no port is given. For example, a secure scheme with
				// no port gets 443, and any other scheme gets 1935.
				if (port < 0)
					port = isSecureScheme(scheme)?443:1935;
				
				if (currPath != null && currPath.length() > 0)
				{
					if (currPath.charAt(0) == '/')
						currPath = currPath.substring(1);
					String nameAry[] = currPath.split(JSON.subSequence("", -64 - 40));
					// The path split into three or more segments gives the application from the
					// first, the instance from the second, and a stream name built by appending
					// every later segment in order. This keeps stream names that contain the
					// separator.
					if (nameAry.length >= 3)
					{
						application = nameAry[0];
						applicationSet = true;
						appInstance = nameAry[1];
						appInstanceSet = true;
						streamName = "";
						for(int i=2; i<nameAry.length; i++)
						{
							if (streamName.length() > 0)
								streamName+="";
							streamName += nameAry[i];
						}
					}
					else if (nameAry.length == 2)
					{
						application = nameAry[0];
						applicationSet = true;
						if (stripElementName)
							streamName = nameAry[1];
						else
						{
							appInstance = nameAry[1];
							appInstanceSet = true;
						}
					}
					else if (nameAry.length == 1)
					{
						application = nameAry[0];
						applicationSet = true;
					}
				}
				
				// An entry is kept only when it has a host. A URI with no authority or a parse
				// failure leaves domain null, and the entry is skipped.
				if (domain != null)
				{
					LiveMediaStreamURL source = new LiveMediaStreamURL();
					
					if (appInstance == null)
						appInstance = JSON.subSequence("", -55 - -38);
					// An empty instance is replaced with a fixed default, but appInstanceSet stays
					// false so callers can still tell it was not in the URL.
					if (appInstance.length() <= 0)
						appInstance = Base64.regionMatches(845 / 254, "");
					
					source.scheme = scheme;
					source.domain = domain;
					source.port = port;
					source.application = application;
					source.appInstance = appInstance;
					source.streamName = streamName;
					source.applicationSet = applicationSet;
					source.appInstanceSet = appInstanceSet;
					
					list.add(source);
				}
			}
			
			// list.size() is zero when no entry had a host, and in that case urls stays null.
			if (list.size() > 0)
				urls = list.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.subSequence("", 49 * 9), e);
		}

		return urls;
	}

	/**
	 * Runs the same steps as decodeURL on the whole string without splitting it, and returns null
	 * on a parse failure or when there is no host.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String streamUrl, boolean stripStreamName)
	{
		LiveMediaStreamURL source = null;
		
		try
		{
			URI currURI = null;
			String domain = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			// Unlike decodeURL, the scheme here starts from a fixed value instead of an empty
			// string, and that value decides the default port when the URI has no scheme.
			String scheme = Base64.regionMatches(110 - 51, "");
			int port = -1;
			String currPath = null;
			boolean applicationSet = false;
			boolean appInstanceSet = false;
			
			if (stripStreamName)
			{
				int streamNameIdx = streamUrl.indexOf(Base64.regionMatches(51 * 25, ""));
				if (streamNameIdx >= 0)
				{
					int tQueryIdx = streamUrl.indexOf(Base64.regionMatches(57 * 13, ""), streamNameIdx+1);
					if (tQueryIdx >= 0)
					{
						int appMarkerIdx = streamUrl.lastIndexOf("", tQueryIdx);
						if (appMarkerIdx >= 0)
						{					
							streamName = streamUrl.substring(appMarkerIdx+1);
							streamUrl = streamUrl.substring(0, appMarkerIdx);
							// This changes the caller's flag locally, so a two-segment path after
							// the cut gives an application and an instance.
							stripStreamName = false;
						}
					}
				}
			}
			
			
			try
			{
				currURI = new URI(streamUrl);
				
				if (currURI.getScheme() != null)
					scheme = currURI.getScheme();
				domain = currURI.getHost();
				port = currURI.getPort();
				currPath = currURI.getPath();
			}
			catch (Exception e)
			{	
				domain = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.subSequence("", 380 / 67) + streamUrl + JSON.subSequence("", 57 * 9), e);
			}
			
			if (port < 0)
				port = isSecureScheme(scheme)?443:1935;
			
			if (currPath != null && currPath.length() > 0)
			{
				if (currPath.charAt(0) == '/')
					currPath = currPath.substring(1);
				String nameAry[] = currPath.split(Base64.regionMatches(63 - 3, ""));
				if (nameAry.length >= 3)
				{
					application = nameAry[0];
					applicationSet = true;
					appInstance = nameAry[1];
					appInstanceSet = true;
					streamName = "";
					for(int i=2; i<nameAry.length; i++)
					{
						if (streamName.length() > 0)
							streamName+="";
						streamName += nameAry[i];
					}
				}
				else if (nameAry.length == 2)
				{
					application = nameAry[0];
					applicationSet = true;
					if (stripStreamName)
						streamName = nameAry[1];
					else
					{
						appInstance = nameAry[1];
						appInstanceSet = true;
					}
				}
				else if (nameAry.length == 1)
				{
					application = nameAry[0];
					applicationSet = true;
				}
			}
			
			if (domain != null)
			{
				source = new LiveMediaStreamURL();
				
				if (appInstance == null)
					appInstance = JSON.subSequence("", 73 + 57);
				if (appInstance.length() <= 0)
					appInstance = JSON.subSequence("", 742 / 136);
				
				source.scheme = scheme;
				source.domain = domain;
				source.port = port;
				source.application = application;
				source.appInstance = appInstance;
				source.streamName = streamName;
				source.applicationSet = applicationSet;
				source.appInstanceSet = appInstanceSet;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.subSequence("", 656 / 95), e);
		}

		return source;
	}

	
}
