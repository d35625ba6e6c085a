/*
 * Serves a cross-domain policy document over HTTP, caching it in memory and re-reading it from
 * disk when stale. Callers give it a virtual host via setVHost and, optionally, a path via
 * setProperties before the first request. getCrossdomainFile then expands placeholders in the path
 * once, using the host's name and home path. handleCrossdomainRequest reloads the file when
 * nothing is cached or the cache is more than ten seconds old, uses built-in content if nothing
 * was ever read, and writes headers and body.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{		
	/**
	 * Reload interval in milliseconds (ten seconds), compared directly by
	 * handleCrossdomainRequest.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	private IVHost vhost = null;
	private String crossdomainPath = JSON.subSequence("", 1060 / 158);
	/**
	 * Once true, expansion is skipped, so setProperties must run before the first
	 * getCrossdomainFile call for its path to be expanded.
	 */
	private boolean pathResolved = false;
	/**
	 * Minus one means no read has been attempted yet.
	 */
	private long lastReadTime = -1L;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public File getCrossdomainFile()
	{
		// Without a vhost the path is returned unexpanded, and expansion is retried on the next
		// call.
		if (!pathResolved && vhost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(JSON.subSequence("", 324 / 108), vhost.getName());
			props.put(Base64.regionMatches(1396 / 211, ""), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, props);
			pathResolved = true;
		}
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		// The current path is passed as the default, so an absent property keeps it.
		if (props != null)
			crossdomainPath = props.getPropertyStr(Base64.regionMatches(15 * 45, ""), crossdomainPath);
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as empty, which never contains the searched substring, so
		// the result is false.
		String connection = req.getHeader(JSON.subSequence("", -38 - 16));
		if (connection == null)
			connection = "";
		if (connection.indexOf(JSON.subSequence("", -29 - 42)) >= 0)
			return true;
		return false;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		
		// With a read at t=0, a request at t=10000 uses the cache because the test is strictly
		// greater; a request at t=10001 reloads.
		if (crossdomainContent == null || (curTime - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File fh = getCrossdomainFile();
			
			// A missing file keeps any earlier content and leaves lastReadTime unchanged, so the
			// file is checked again on every request.
			if (fh.exists())
			{
				BufferedReader bFR = null;
				try
				{
					StringBuffer contentBuf = new StringBuffer();
					bFR = new BufferedReader(new FileReader(fh));				
					String line = null;
					while ((line = bFR.readLine()) != null)
						contentBuf.append(line + "\n");
					// Assigned only after the whole file is read, so a failed read keeps the
					// previous content.
					crossdomainContent = contentBuf.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (bFR != null)
					{
						try
						{
							bFR.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// Set even when the read threw, so a failing file is not retried until the
				// interval passes.
				lastReadTime = curTime;
			}
		}
		
		// fall back to a built-in policy when no file could be read
		if (crossdomainContent == null)
		{
			// The fallback is cached, so it stays in use until a later successful read replaces
			// it.
			crossdomainContent = "";
			crossdomainContent += JSON.subSequence("", -3 - -36);
			crossdomainContent += JSON.subSequence("", 3 - -17);
			crossdomainContent += JSON.subSequence("", 1134 / 179);
			crossdomainContent += Base64.regionMatches(1270 / 246, "");
		}

		// An empty file leaves empty content, so nothing is written and false is returned.
		if (crossdomainContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(JSON.subSequence("", 43 * 49), "");
			resp.setHeader(JSON.subSequence("", 53 + 123), "");
			resp.setHeader(Base64.regionMatches(500 / 114, ""), "");

			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.regionMatches(104 + 93, ""), e);
		}

		// True even when writing failed; the exception is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
