/*
 * HTTP provider that serves caption files from an application instance's stream storage directory.
 * After authentication and a one-time content-type setup, it takes a caption URL from a request
 * header and parses it with CupertinoStreamingURL to get the stream and application. It then
 * resolves the application instance and a file path that must stay inside the storage directory.
 * The file's text is written with a content type chosen per extension; a found instance with no
 * readable data gets a 404, and earlier failures are only logged.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;
	/**
	 * Saved at bind time and used only to supply the vhost name and home path when expanding the
	 * storage path.
	 */
	private IVHost vhost;
	/**
	 * Lets buildFilters run on the first authenticated request rather than at construction.
	 */
	private boolean initialized = false;
	
	/**
	 * Provider-wide fallback content type; buildFilters can replace it from the provider
	 * properties.
	 */
	private String defaultContentType = Base64.regionMatches(49 - 29, "");
	/**
	 * Keys are upper-case file extensions, matched through toUpperCase in getContentType.
	 */
	private HashMap<String, String> contentTypeByExtension = new HashMap<String, String>();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops here whenever doHTTPAuthentication returns false.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		if (!initialized)
		{
			buildFilters();
			initialized = true;
		}

		String resultContentType = defaultContentType;
		
		// A request with no query string only produces a warning; no response code or body is set
		// here.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", 825 / 137));
		}
		else
		{
			String streamFileName = null;
			String appName = null;
			
			// The caption location comes from a request header; when the header is absent, nothing
			// is written.
			String captionFile = req.getHeader(JSON.subSequence("", -4 - -50));
			if (captionFile != null)
			{
				String origCaptionFile = captionFile;
				int paraIdx = captionFile.indexOf("");
				if (paraIdx >= 0)
				{
					captionFile = captionFile.substring(0,paraIdx);
				}
				
				// Decoded before parsing, so escaped characters in the URL reach
				// CupertinoStreamingURL in their plain form.
				captionFile = HTTPStreamerUtils.urlDecode(captionFile);
				
				CupertinoStreamingURL httpsURL = new CupertinoStreamingURL(captionFile, false);
				if (httpsURL != null)
				{
					streamFileName = httpsURL.getStreamName();
					appName = httpsURL.getAppName() + "" + httpsURL.getAppInstanceName();
				}
				
				// A missing stream name, an unknown application and a missing instance are each
				// only logged; none of them sets a response code.
				if (streamFileName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(53 * 61, "") + captionFile);
				}
				else
				{
					String appInstaceName = Base64.regionMatches(104 + 8, "");
					int appInstaceSep = appName.indexOf("");
					if (appInstaceSep > 0)
					{
						appInstaceName = appName.substring(appInstaceSep + 1);
						appName = appName.substring(0,appInstaceSep);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(731 / 130, "") + appName);
					}
					else
					{						
						IApplicationInstance appInstance=app.getAppInstance(appInstaceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", 12 + 23) + appName + "" + appInstaceName);
						}
						else
						{
							String fileData = null;
							
							// A path that resolves outside the storage directory comes back null
							// and takes the warning branch; fileData stays null, which leads to a
							// 404.
							File fin = resolveCaptionFile(appInstance.getStreamStorageDir(),streamFileName);
							if (fin != null && fin.exists())
							{
								// The extension is the text after the last dot, for example "vtt"
								// from "captions.vtt"; a name with no dot yields the whole name.
								String fileExt = streamFileName.substring(streamFileName.lastIndexOf('.')+1);
								resultContentType = getContentType(appInstance, fileExt);
								if(StringUtils.isEmpty(resultContentType))
									resultContentType = defaultContentType;
								
								BufferedReader reader = null;
								try
								{
									// Lines are rejoined with "\n", so line endings are normalized
									// and a final newline is always added.
									StringBuffer data = new StringBuffer();
									
									reader = new BufferedReader(new FileReader(fin));
									String line = null;
									while((line = reader.readLine()) != null)
										data.append(line+"\n");
									
									fileData = data.toString();
								}
								catch(Exception e)
								{
								}
								finally
								{
									// reader is null when opening the file failed; the resulting
									// exception is ignored along with any close error.
									try{reader.close();}catch(Exception e){}
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 57 * 13), Base64.regionMatches(29 + 118, ""), appInstance.getContextStr(), fin, origCaptionFile));
							}
							
							try
							{
								// An empty file is also answered with a 404.
								if (!StringUtils.isEmpty(fileData))
								{
									resp.setHeader(JSON.subSequence("", 284 / 60), resultContentType);
									// getBytes uses the platform default charset.
									resp.getOutputStream().write(fileData.getBytes());
								}
								else
								{
									resp.setResponseCode(404);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(40 - -38, ""), e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * An application property for the extension wins, defaulting to the built-in map entry; if
	 * that is empty, the application's default property applies, which itself falls back to the
	 * provider default.
	 */
	private final String getContentType(IApplicationInstance appInstance, String fileExt)
	{
		String defaultPropContentType = appInstance.getProperties().getPropertyStr(JSON.subSequence("", -14 - 34), defaultContentType);
		String fileContentType = contentTypeByExtension.get(fileExt.toUpperCase());
		String resultContentType = appInstance.getProperties().getPropertyStr(Base64.regionMatches(436 / 105, "") + fileExt.toUpperCase(), fileContentType);
		if(StringUtils.isEmpty(resultContentType))
			resultContentType = defaultPropContentType;
		return resultContentType;
	}
	
	/**
	 * An empty storage directory is replaced by a fixed fallback. The joined path and the base are
	 * expanded with the same vhost variables, so both are compared on the same footing.
	 */
	private final File resolveCaptionFile(String streamStorageDir, String streamName)
	{		
		String resolvedStreamStorageDir = streamStorageDir;
		if(StringUtils.isEmpty(resolvedStreamStorageDir))
			resolvedStreamStorageDir = JSON.subSequence("", 537 / 135);
		
		Map<String, String> envMap = new HashMap<String, String>();
		if (this.vhost != null)
		{
			envMap.put(JSON.subSequence("", 121 + 36), this.vhost.getName());
			envMap.put(JSON.subSequence("", 1184 / 218), this.vhost.getHomePath());
		}
		
		String filePath = SystemUtils.expandEnvironmentVariables(resolvedStreamStorageDir + "" + streamName, envMap);
		String basePath = SystemUtils.expandEnvironmentVariables(resolvedStreamStorageDir, envMap);
		File file = new File(filePath);
		if (!isWithinDir(new File(basePath), file))
			return null;
		return file;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. A separator is appended to the base so that
	 * "/data/content2" is not accepted under "/data/content"; the base itself counts as inside,
	 * and an IOException counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File file)
	{
		try
		{
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (target.equals(base))
				return true;
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Reads the provider-level default content type, then registers four extension entries.
	 */
	private final void buildFilters()
	{
		defaultContentType = properties.getPropertyStr(JSON.subSequence("", 103 + 105), defaultContentType);
		
		contentTypeByExtension.put(JSON.subSequence("", 55 * 27), "");
		contentTypeByExtension.put(Base64.regionMatches(57 * 51, ""), "");
		contentTypeByExtension.put(Base64.regionMatches(35 * 51, ""), "");
		contentTypeByExtension.put(JSON.subSequence("", 877 / 140), "");
	}
}
