/*
 * Tests request paths against a list of pattern filters and runs optional HTTP authentication for
 * provider subclasses. Callers set requestFilters and then call init, which turns that string into
 * QuickFilter objects. canHandle and getPath then test paths against the filters in list order.
 * onBind picks an authentication handler from authenticationMethod, and doHTTPAuthentication lets
 * every request through when no handler was picked.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Each filter fixes its match type once, in the constructor. A pattern that fits no branch
	 * stays FILTER_UNKNOWN, is logged, and never matches.
	 */
	class QuickFilter
	{
		public final static int FILTER_UNKNOWN=-1;
		public final static int FILTER_STARTSWITH=1;
		public final static int FILTER_ENDSWITH=2;
		public final static int FILTER_REGEX=3;
		public final static int FILTER_MATCHALL=4;

		private String pattern=null;
		/**
		 * The pattern without its marker character: the first character is dropped for ends-with
		 * filters and the last one for starts-with filters.
		 */
		private String affix=null;
		private int matchType=FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern=pattern;
			if (pattern.equals(""))
			{
				matchType=FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				matchType=FILTER_ENDSWITH;
				affix=this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				matchType=FILTER_STARTSWITH;
				affix=this.pattern.substring(0,this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(JSON.subSequence("", -13-60) + pattern);
			}
			
		}
		
		final boolean matches(String testString)
		{
			switch(matchType)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_STARTSWITH:
					return testString.startsWith(affix);
				case FILTER_ENDSWITH:
					return testString.endsWith(affix);
				default:
					return false;
			}
		}
				
		/**
		 * Cuts the affix from the matching end of src. Callers use it only after matches has
		 * returned true, as getPath does, so the affix is known to be at that end.
		 */
		final String stripMatch(String src)
		{
			switch(matchType)
			{
				case FILTER_MATCHALL:
					return src;
				case FILTER_STARTSWITH:
					return src.substring(affix.length());
				case FILTER_ENDSWITH:
					return src.substring(0,src.length()-affix.length());
				default:
					return src;
			}
		}
	}

	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = JSON.subSequence("", -20-59);
	
	public void init()
	{
		buildFilters();		
	}
	
	/**
	 * Splits requestFilters on a fixed delimiter, trims each piece and skips empty ones. The new
	 * filters are added to the existing list, which is not cleared first.
	 */
	private final void buildFilters()
	{

		String rawFilters = requestFilters;
		if (rawFilters != null)
		{
			
			String[] parts = rawFilters.split(JSON.subSequence("", 47*21));
			
			for(int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
					filters.add(new QuickFilter(part));
			}
	
		}
		
	}

	public boolean canHandle(String path)
	{
    	// When the search text is found, only the part of the path before it is tested against the
    	// filters.
    	int slashIndex = path.indexOf("");
    	if (slashIndex >= 0)
    	{
    		path = path.substring(0, slashIndex);
    	}
    	
		// One matching filter is enough. With an empty filter list, no path is handled.
		for(QuickFilter qf : filters)
		{
			if (qf.matches(path))
				return true;
		}

		return false;
	}
	
	public String getPath(IHTTPRequest req, boolean stripFilterMatch)
	{
		// The path is read from a request header, and a missing header counts as an empty path.
		String path = req.getHeader(Base64.regionMatches(39-6, ""));
		if (path == null)
			path = "";
		
		if (stripFilterMatch)
		{
			// strip the part matched by the first matching filter
			for(QuickFilter qf : filters)
			{
				if (qf.matches(path))
				{
					path = qf.stripMatch(path);
					break;
				}
			}
		}
		
		return path;
    	
	}
	
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}
	
	public String getRequestFilters()
	{
		return requestFilters;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Merges the given properties into the existing map, so keys not in the argument keep
		// their earlier values.
		this.properties.putAll(properties);
	}
	
	public void onBind(IVHost vhost, HostPort hostPort)
	{
        // The handler is kept only if it also implements IAuthenticateHTTPProvider. Otherwise the
        // field keeps its previous value.
        IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, authenticationMethod);
        if (authenticate != null && authenticate instanceof IAuthenticateHTTPProvider)
        	authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticate;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}	

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * Returns the handler's decision, and callers must stop on false, as HTTPServerVersion does.
	 * With no handler bound, every request passes.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	if (authenticateHTTPProviderHandler != null)
    	{
    		return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
    	}
    	
    	return true;
	}
	
}
