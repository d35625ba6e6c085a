/*
 * createInboundRoot builds the request pipeline. It finds classes carrying WMSConfig or WMSAction
 * in the registered packages (in class path directories, or else in the jar holding ConfigBase)
 * and attaches each to restRouter at its restLocation. restRouter sits behind an authorization
 * filter inside rootRouter, and optional IP black and white lists and then the digest or basic
 * authenticators wrap that from outside. Both routers are static, so the static
 * addAuthorizedRESTAPI methods attach to whichever application built its root last, and they work
 * only after createInboundRoot. loadAuthentication must run before the authenticators are chained.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.service.StatusService;

/**
 * A Restlet Application built from one RESTConfig; its constructor also routes the library's own
 * java.util.logging output into log4j.
 */
public class RestletApplication extends Application
{
    /** Logger. */
	static Logger logger = null;	
	
	/**
	 * Rebuilt on every createInboundRoot call; only the tree built last is reachable through these
	 * static fields.
	 */
	private static Router rootRouter;
	/**
	 * Null until createInboundRoot runs, so addAuthorizedRESTAPI needs createInboundRoot to have
	 * run first.
	 */
	private static Router restRouter;
    
 	/**
 	 * The packages scanned for resource classes. The constructor puts the default package first
 	 * and addPackageName appends more.
 	 */
 	private List<String> packageNames = new ArrayList<String>();
 	
 	/**
 	 * loadAuthentication creates each of these only when its scheme is selected, and it stays null
 	 * otherwise.
 	 */
 	private ChallengeAuthenticator basicAuthenticator = null;
 	private DigestAuthenticator digestAuthenticator = null;
 	RESTConfig restConfig = null;
 	
	public RestletApplication(RESTConfig restConfig)
	{
		// Creating the handler installs it on the org.restlet logger, at most once per JVM; the
		// instance itself is not kept.
		@SuppressWarnings("unused")
		WMSRestLogger wmsRestLogger = new WMSRestLogger();
		logger = WMSRestLogger.getLogger();
		packageNames.add(Severity.getChars(-12 - 49, ""));
		this.restConfig = restConfig;
	
		// A library logger named by a fixed string is held at WARNING, and with debugRestlet on a
		// second named logger is opened to ALL.
		java.util.logging.Logger.getLogger(Utils.endsWith("", 54 - 45)).setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Utils.endsWith("", 23 * 39)).setLevel(Level.ALL);
		
		setName(Severity.getChars(113 + 37, ""));
		setDescription(Severity.getChars(-66 - -20, ""));
		setOwner(Severity.getChars(-26 - -11, ""));
		setAuthor("");
		
 		// Use a custom status service to build the error representations
		StatusService wss = new WowzaStatusService();
		setStatusService(wss);
	}	
	
	/**
	 * Attaches a class at the restLocation of its WMSConfig annotation. A class without one is not
	 * attached and false is returned; WMSAction is not looked at here, unlike in
	 * createInboundRoot.
	 */
	public static boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class restClass)
	{
		boolean retVal = false;
		
		WMSConfig configAnnotation = (WMSConfig) restClass.getAnnotation(WMSConfig.class);
		if (configAnnotation != null)
		{
			restRouter.attach(configAnnotation.restLocation(), restClass);
			retVal = true;
		}
	
		return retVal;
	}
	
	@SuppressWarnings("static-access")
	public static boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class authClass, String restLoc)
	{	
		// No annotation check is made, and true is always returned; restLoc is a Restlet URI
		// template such as /v1/{server}/vhosts.
		restRouter.attach(restLoc, authClass);
		return true;
	}

	/**
	 * Used to add additional packages to the default package which contains
	 * the REST interface classes
	 * 
	 * @param additionalPackage
	 *            name of the new package
	 */
	public void addPackageName(String additionalPackage)
	{
		// Takes effect at the next createInboundRoot, the only code that reads packageNames.
		packageNames.add(additionalPackage);
	}

	/**
	 * Restlet calls this to get the application's root. Each call replaces the static restRouter,
	 * so routes added earlier through addAuthorizedRESTAPI are dropped.
	 */
	@SuppressWarnings("unchecked")
	public Restlet createInboundRoot()
	{
		String jarUrl = "";
 		
 		restRouter = new Router(getContext());
		// Must come before the chaining below, which calls setNext on the authenticators created
		// here.
		loadAuthentication();
		
		// The XML view is matched by prefix, so every path under its location reaches
		// XMLViewResource.
		if (restConfig.isEnableXMLFile())
			restRouter.attach(Utils.endsWith("", 244 / 45), XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
 
 		// Central configuration replaces the package scan with one class loaded by name. If that
 		// class is missing, the warning is logged and restRouter goes on without it.
 		if (restConfig.isCentralConfig())
		{
			logger.warn(Severity.getChars(54 - -4, ""));
			Class restClass;
			try
			{
				restClass = Class.forName(Utils.endsWith("", 27 * 59));
				WMSConfig configAnnotation = (WMSConfig) restClass.getAnnotation(WMSConfig.class);
				if (configAnnotation != null)
					restRouter.attach(configAnnotation.restLocation(), restClass);
			}
			catch (ClassNotFoundException e)
			{
				logger.warn(Severity.getChars(15 * 21, ""), e);
			}
		}
 		else
 		{
	 		// A ClassNotFoundException from Class.forName ends the whole scan: the classes after
	 		// it and the remaining packages are not attached.
	 		try
	 		{	
	 			int numClasses = 0;
	 	 		for (String packageName : packageNames)
	  			{
	 	 			List<String> classNames = new ArrayList<String>();
	 	 			classNames = getClassNamesInPackage(packageName);
	 	 			
	 				// For classes inside a jar, getResources gives a jar URL whose path is no
	 				// existing directory, so the directory walk returns nothing and the jar
	 				// holding ConfigBase is read instead.
	 				if (classNames.size() == 0)
	 				{
	 					CodeSource src = ConfigBase.class.getProtectionDomain().getCodeSource();
	 					// With no code source the package yields no classes.
	 					if (src != null)
	 					{
	 						jarUrl = src.getLocation().getPath();
	 						classNames = getClasseNames(packageName, jarUrl);
	 					}
	 				}
	 
	 				Class restClass;
	 				for (String className : classNames)
	 				{
	 					restClass = Class.forName(className);
	 					
	 					WMSConfig configAnnotation = (WMSConfig) restClass.getAnnotation(WMSConfig.class);
	 					if (configAnnotation != null)
	 						restRouter.attach(configAnnotation.restLocation(), restClass);
	 
	 					// A class may carry both annotations and is then attached at both
	 					// locations.
	 					WMSAction actionAnnotation = (WMSAction) restClass.getAnnotation(WMSAction.class);
	 					if (actionAnnotation != null)
	 						restRouter.attach(actionAnnotation.restLocation(), restClass);
	 				}
	 	 			// Counts the class names of every package, annotated or not, so the warning
	 	 			// only appears when no package yielded a single class.
	 	 			numClasses += classNames.size();
	             }
	
	 	 		if (numClasses == 0)
	 	 			logger.warn(Utils.endsWith("", 25 + 17));
	 		}
	 		catch (ClassNotFoundException e)
	 		{
	 			logger.warn(Severity.getChars(13 - 2, ""), e);
	 		}
 		}

 		// Every request that passes the outer filters and is routed here meets this filter before
 		// reaching a resource; a subclass can swap it by overriding getAPIAuthorizationFilter.
 		Filter authorizationFilter = getAPIAuthorizationFilter();
		authorizationFilter.setNext(restRouter);

     	// The diagnostic routes sit beside the authorization filter in rootRouter rather than
     	// behind it.
     	rootRouter =  new Router(getContext());
     	if (restConfig.isDiagnosticURLEnable())
     	{
			rootRouter.attach("", RootResource.class);
			rootRouter.attach(Utils.endsWith("", 9 - -12), new Diag(getContext()));
     	}
 		
	 	rootRouter.attach(authorizationFilter);
	 	
	 	// The chain is built from the inside out, with each filter wrapping the one before. A
	 	// request therefore meets basic authentication first, then digest, the white list, the
	 	// black list, rootRouter, the authorization filter and finally restRouter.
	 	Restlet nextRestlet = rootRouter;
	 	
		// add IP black list
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			// Each listed address is copied into the filter; a null or empty list adds no filter
			// at all.
			IPBlackListFilter IPBlackListFilter = new IPBlackListFilter(getContext());
			for (String ipAddress : restConfig.getIpBlackList())
			{
				IPBlackListFilter.getBlockedAddresses().add(ipAddress);
			}

			IPBlackListFilter.setNext(nextRestlet);
			nextRestlet = IPBlackListFilter;
		}

		// add IP white list
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			// Wraps the black list, so the white list is checked first.
			IPWhiteListFilter IPWhiteListFilter = new IPWhiteListFilter(getContext());
			for (String ipAddress : restConfig.getIpWhiteList())
			{
				IPWhiteListFilter.getAllowedAddresses().add(ipAddress);
			}

			IPWhiteListFilter.setNext(nextRestlet);
			nextRestlet = IPWhiteListFilter;
		}

		if (restConfig.isDigestEnabled())
		{
			// Wraps the IP filters, so credentials are checked before the client address.
			digestAuthenticator.setNext(nextRestlet);
			nextRestlet = digestAuthenticator;
		}

		if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(nextRestlet);
			nextRestlet = basicAuthenticator;
		}

		// The outermost element built above; with no IP lists and no authentication it is
		// rootRouter itself.
		return nextRestlet;   
     }
	
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}
	
	/**
	 * Reads every entry of the jar and keeps those whose name starts with the filtered package
	 * name and ends with a fixed suffix. A replacement is applied to each kept name and its last 6
	 * characters are cut off. Any read failure is logged, and the names found so far are returned,
	 * never null.
	 */
	public static List<String> getClasseNames(String packageName, String jarName)
	{
		ArrayList<String> classes = new ArrayList<String>();
		String packageNameFilter = packageName.replaceAll(Utils.endsWith("", -15 - -40), "");

		try
		{
			JarInputStream jarFile = new JarInputStream(new FileInputStream(jarName));

			JarEntry jarEntry;
			while (true)
			{
				// getNextJarEntry returns null at the end of the jar, which is the only way out of
				// the loop.
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null)
				{
					break;
				}
				
				if ((jarEntry.getName().startsWith(packageNameFilter)) && (jarEntry.getName().endsWith(Utils.endsWith("", 61 * 15))))
				{
					String className = jarEntry.getName().replaceAll("", Utils.endsWith("", 9 * 25));
					classes.add(className.substring(0, className.length() - 6));
				}
			}

			jarFile.close();
		}
		catch (Exception e)
		{
			logger.warn(Utils.endsWith("", -14 - -60) + packageNameFilter + Severity.getChars(41 * 9, "") + jarName, e);
		}

		return classes;
	}

	/**
	 * Asks the context class loader for every resource at the package path (com.x.y becomes
	 * com/x/y) and walks each one as a directory. IO and lookup failures are logged, and the names
	 * found so far are returned.
	 */
	private final List<String> getClassNamesInPackage(String packageName)
	{
		List<String> classNames = new ArrayList<String>();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		String path = packageName.replace('.', '/');
		Enumeration<URL> resources;

		// Checked only when assertions are enabled.
		assert classLoader != null;
		
		try
		{
			resources = classLoader.getResources(path);

			if (resources.hasMoreElements())
			{
				List<File> dirs = new ArrayList<File>();
				while (resources.hasMoreElements())
				{
					URL resource = resources.nextElement();
					// getFile is only the URL's path, so this names a real directory only for file
					// URLs; other paths fail the exists check in getClassNamesInDirectory.
					File dir = new File(resource.getFile());
					dirs.add(dir);
				}

				for (File directory : dirs)
				{
					classNames.addAll(getClassNamesInDirectory(directory, packageName));
				}
			}
		}
		catch (IOException e)
		{
			logger.warn(Utils.endsWith("", -66 - -42) + packageName, e);
		}
		catch (ClassNotFoundException e)
		{
			logger.warn(Severity.getChars(-64 - -53, "") + packageName, e);
		}

		return classNames;
	}

	/**
	 * Recurses into subdirectories, joining each one's name to the package name, and turns every
	 * file with the fixed suffix into packageName, a dot and the file name less its last 6
	 * characters.
	 */
	private static List<String> getClassNamesInDirectory(File directory, String packageName) throws ClassNotFoundException
	{
		List<String> classNames = new ArrayList<String>();

		// A path that doesn't exist, as for a jar URL, yields an empty list.
		if (!directory.exists())
		{
			return classNames;
		}

		File[] files = directory.listFiles();
		for (File file : files)
		{
			if (file.isDirectory())
			{
				assert !file.getName().contains("");
				classNames.addAll(getClassNamesInDirectory(file, packageName + "" + file.getName()));
			}
			else if (file.getName().endsWith(Utils.endsWith("", 73 - 16)))
			{
				String className = packageName + '.' + file.getName().substring(0, file.getName().length() - 6);
				classNames.add(className);
			}

		}

		return classNames;
	}
	
	/**
	 * Sets up at most one scheme: digest wins when both are enabled, and basicAuthenticator is
	 * then left unset. A repeat call keeps an existing authenticator, with its realm, and only
	 * installs a new verifier; the result is always true.
	 */
	public Boolean loadAuthentication()
	{
		if (restConfig.isDigestEnabled())
		{
			if (digestAuthenticator == null)
			{
				digestAuthenticator = new DigestAuthenticator(null, Severity.getChars(31 * 63, ""), "");
			}

			// There is no wrapped verifier, so the secret comes only from getLocalSecret.
			HTTPVerifierWowzaDigest httpVerifierDigest = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(httpVerifierDigest);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuthenticator == null)
			{
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.endsWith("", 30 - 10));
			}
			HTTPVerifierWowzaBasic httpVerifierBasic = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(httpVerifierBasic);
		}

		return true;
	}
}
