/*
 * Serves a policy document over HTTP for a virtual host. isClientAccessPolicyRequest checks one
 * request header for a marker; handleClientAccessPolicyRequest reads the policy file from the path
 * set by setProperties and expanded by getClientAccessPolicyFile, caches its text, and writes it
 * with three response headers. The cached text and the time of the last read persist between
 * calls, so the file is re-read only once an interval has passed; with no file text, a built-in
 * default body is used.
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

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;

	private String clientAccessPolicyPath = JSON.subSequence("", 14 + 63);
	/**
	 * Path variables are expanded only once, so a path set by setProperties after that is used
	 * unexpanded.
	 */
	private boolean pathResolved = false;
	
	private long lastReadTime = -1;
	private String policyContent = null;
	
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		// With no vHost yet, the path is used as it stands and expansion is tried again on the
		// next call.
		if (!pathResolved && vHost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.regionMatches(13 * 9, ""), vHost.getName());
			vars.put(Base64.regionMatches(55 - -49, ""), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, vars);
			pathResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties == null)
			return;
		clientAccessPolicyPath = properties.getPropertyStr(Base64.regionMatches(-24 + 33, ""), clientAccessPolicyPath);
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String uri = req.getHeader(JSON.subSequence("", 116 / 37));
		if (uri == null)
			uri = "";
		if (uri.indexOf(JSON.subSequence("", 55 + 22)) >= 0)
			return true;
		return false;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		// lastReadTime moves only when the file exists, so until then every request re-checks the
		// file; afterwards, a read at t=0 is reused for requests up to t=10000 ms.
		if (policyContent == null || curTime - lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFilePath = getClientAccessPolicyFile();
			if (clientAccessPolicyFilePath.exists())
			{
				
				BufferedReader bufReader = null;
				try
				{
					StringBuffer accumulator = new StringBuffer();
					bufReader = new BufferedReader(new FileReader(clientAccessPolicyFilePath));
					String line = null;
					while ((line = bufReader.readLine()) != null)
						accumulator.append(line + "\n");
					policyContent = accumulator.toString();
				}
				catch(Exception e)
				{
				}
				finally
				{
					if (bufReader != null)
						try { bufReader.close(); } catch(Exception e) {}
				}
				// Set even when the read threw, so a failed read is not retried until the interval
				// passes and policyContent keeps its previous value or null.
				lastReadTime = curTime;
			}
		}
		
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += Base64.regionMatches(7 * 47, "");
			policyContent += Base64.regionMatches(742 / 201, "");
			policyContent += Base64.regionMatches(63 * 59, "");
		}

		// An empty body, such as one read from an empty file, leaves the request unhandled: false
		// is returned and nothing is written.
		if (policyContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(JSON.subSequence("", 40 - -59), "");
			resp.setHeader(JSON.subSequence("", 60 - 24), "");
			resp.setHeader(Base64.regionMatches(43 * 17, ""), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.subSequence("", -63 - 32), e);
		}
		// True is returned even when writing failed, since that failure is only logged.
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
