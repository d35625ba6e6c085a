/*
 * Builds the Restlet application for the standalone license update REST service. The constructor
 * sets logging levels, descriptive metadata and the status service, and createInboundRoot
 * assembles the request pipeline. Resource classes are attached to a router at the paths given by
 * their WMSConfig or WMSAction annotations. The router is then wrapped, innermost first, by the
 * API authorization filter, optional IP blacklist and whitelist filters, and optional digest and
 * basic authenticators. loadAuthentication must run before that wrapping because it creates the
 * authenticators, and it can be called again later to install new verifiers on them.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

//Applications extend the Application class, and declare the supported REST resources.
public class LicenseUpdateApplication extends Application
{
	/**
	 * Static, so every instance shares one logger; each constructor call reassigns it from
	 * WMSRestLogger.
	 */
	static Logger log = null;
	/**
	 * Created lazily by loadAuthentication and kept across calls, so a later reload installs a new
	 * verifier on the same authenticator that is already in the chain.
	 */
	private ChallengeAuthenticator challengeAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig = null;
	
	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		log = WMSRestLogger.getLogger();
		this.restConfig = restConfig;

		// Restlet logs through java.util.logging. This logger is set to WARNING so routine
		// messages are dropped, unless the debug flag below raises a logger to ALL.
		java.util.logging.Logger logRestlet = java.util.logging.Logger.getLogger(Utils.endsWith("",14));
		logRestlet.setLevel(Level.WARNING);
		
		if (restConfig.isDebugRestlet())
		{
			logRestlet = java.util.logging.Logger.getLogger(Utils.endsWith("",-98));
			logRestlet.setLevel(Level.ALL);			
		}
		
    	setName(Severity.getChars(35,""));
    	setDescription(Utils.endsWith("",1219));
    	setOwner(Utils.endsWith("",6));
    	setAuthor("");

		setStatusService(new WowzaStatusService());
	}
	
	//When a request comes into an application, its corresponding org.restlet.Restlet instance is returned to the connector through the createInboundRoot() method.
	@Override
	public Restlet createInboundRoot()
	{
		Diag diag = new Diag(getContext());
		
		Router router = new Router(getContext());
		Router restV1Router = new Router(getContext());

		// Has to run before the chain is assembled below, since the digest and basic
		// authenticators wrapped there are created inside it.
		loadAuthentication();

		router.attach("", RootResource.class);
		
		router.attach(Utils.endsWith("",  26), diag);

		// In central-config mode only one resource class, looked up by name, is routed, and only
		// its WMSConfig annotation is consulted.
		if (restConfig.isCentralConfig())
		{
			log.warn(Utils.endsWith("",3));
		
			try
			{
				// A raw Class is used because the name is resolved at run time. If the class is
				// missing, the error is logged and the router keeps only the root and diagnostic
				// routes.
				Class confClass = Class.forName(Severity.getChars(735,""));
				WMSConfig confMetaData = (WMSConfig)confClass.getAnnotation(WMSConfig.class);
	        	if (confMetaData != null)
				{
					router.attach(confMetaData.restLocation(), confClass);		        		
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Utils.endsWith("",72), e);
			}
		}
		else
		{
			try
	        {
	        	// The four resource classes served in standalone mode; each is attached at the
	        	// path declared by its annotation.
	        	String confClassArray[] = {
	        			UserConfig.class.getCanonicalName(),
	        			ServerLicensesConfig.class.getCanonicalName(),
	        			LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
	        			LicenseUpdateServerAction.class.getCanonicalName()
	        	};
				
	        	int count = 0;
	        	
	        	// A class may carry WMSConfig, WMSAction, both or neither, and it gets one route
	        	// per annotation found. A class with neither is loaded but not routed. A
	        	// ClassNotFoundException ends the loop, so classes after the missing one are not
	        	// attached.
	        	for (String confClassStr : confClassArray)
				{
					//load class from string
					Class confClass = Class.forName(confClassStr);
					WMSConfig confMetaData = (WMSConfig)confClass.getAnnotation(WMSConfig.class);
		        	if (confMetaData != null)
					{
						router.attach(confMetaData.restLocation(), confClass);		        		
					}
	
					WMSAction actionMetaData = (WMSAction)confClass.getAnnotation(WMSAction.class);
		        	if (actionMetaData != null)
					{
						router.attach(actionMetaData.restLocation(), confClass);		        		
					}

					count++;
				}
	    			        	
	        	if (count == 0)
	        	{
	        		log.warn(Utils.endsWith("",-2));
	        	}
	        	        			
	        }
	        catch (ClassNotFoundException e)
	        {
	        	log.warn(Utils.endsWith("",37), e);
	        }
		}
		
		// wrap router for HTTP Basic Authentication
		Restlet router2 = router;

		// Put the API authorization filter in front of the router.
		Filter logfilter = getAPIAuthorizationFilter();
		logfilter.setNext(router2);
		// current always holds the outermost Restlet built so far, and each block below wraps it,
		// so the last wrapper added is the first to run. With everything enabled, a request passes
		// basic auth, digest auth, the whitelist, the blacklist and API authorization, then
		// reaches the router.
		Restlet current = logfilter;

		// IP filters
		if(restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
        {
			IPBlackListFilter filter = new IPBlackListFilter(getContext());

			// The list is double-cast through raw List so its elements can be read as String; each
			// address is copied into the filter's blocked set.
			for(String ip : (List<String>)(List)restConfig.getIpBlackList())
				filter.getBlockedAddresses().add(ip);
			
			filter.setNext(current);
			current = filter;
        }
		
		if(restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
        {
			IPWhiteListFilter filter = new IPWhiteListFilter(getContext());

			for(String ip : (List<String>)(List)restConfig.getIpWhiteList())
				filter.getAllowedAddresses().add(ip);
			
			filter.setNext(current);
			current = filter;
        }

		// check for digest auth
		if(restConfig.isDigestEnabled())
		{
			digestAuthenticator.setNext(current);
			current = digestAuthenticator;
		}
		
		// check for basic auth
		if(restConfig.isBasicAuthEnabled())
		{
			challengeAuthenticator.setNext(current);
			current = challengeAuthenticator;
		}
	
		return current;
	}
	
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Returns true whenever it completes. Digest takes precedence: when digest is enabled the
	 * basic branch is not entered, so only the digest authenticator is created or updated in that
	 * call.
	 */
	public Boolean loadAuthentication()
	{
		if(restConfig.isDigestEnabled())
		{
			if(digestAuthenticator == null)
			{
				digestAuthenticator = new DigestAuthenticator(null, Severity.getChars(6,""), "");
			}
			
			// A fresh verifier is built on each call and set on the existing authenticator.
			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(digestAuthenticator,null,null);
			
			digestAuthenticator.setVerifier(verifier);
		}
		else if(restConfig.isBasicAuthEnabled())
		{
			if(challengeAuthenticator == null)
			{
				challengeAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.getChars(5,""));
			}
			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			
			challengeAuthenticator.setVerifier(verifier);
		}
		
		return true;
	}
}
