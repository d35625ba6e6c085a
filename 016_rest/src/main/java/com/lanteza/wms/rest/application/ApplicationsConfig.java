/*
 * Serves a vhost's application list on GET and creates an application on POST. The list comes from
 * a static cache that maps each vhost name to the loaded ApplicationConfig of each of its
 * applications. The cache is filled lazily the first time a vhost is requested. loadObject turns
 * the cached entries into AppShortObject summaries sorted by name. Other code keeps the cache
 * current through the static update and delete methods. Each of these first ensures the vhost is
 * loaded, so a change for a vhost not yet read still lands in the cache.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Applications")
@WMSConfig(
    restLocation="/v1/{server}/vhosts/{vhost}/applications",
    xmlFilename="", 
    restVerbs="GET,POST")

public class ApplicationsConfig extends ConfigBase
{

	@XStreamOmitField
	protected String vhost;
		
	/**
	 * Filled by loadObject. In XML, each entry is a repeated Application element with no wrapping
	 * list element.
	 */
	@JsonProperty("applications")
    @XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applications = new ArrayList<AppShortObject>();
   
	/**
	 * Shared by every instance. The outer key is the vhost name and the inner key is the
	 * application folder name.
	 */
	@XStreamOmitField
    protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();

	
	public ApplicationsConfig()
	{
	}
	
	public ApplicationsConfig(String vhost)
	{		
		this.vhost = vhost;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(19 * 63, ""));
        // doInit replaces any vhost passed to the constructor with the request's value.
        vhost = getStringVariable(Utils.endsWith("pogz~", 1419 / 235));
	}
    	
    public List<AppShortObject> getApplicationsList()
    {
        return this.applications;
    }

	public void setApplicationsList2(List<AppShortObject> applications)
    {
        this.applications = applications;
    }

	@Override
	public String getFilename()
	{
		// This resource has no backing file; the list is built from the cache.
		return null;
	}

	@Override
	public boolean loadObject()
	{
		if(vhost == null)
			vhost = getStringVariable(Utils.endsWith("-42-+", 24 - 29));

		initApplicationInfoCache(vhost);
		
    	// Cleared first, so repeated loads do not duplicate entries.
    	applications.clear();
    	HashMap<String, ApplicationConfig> appCache = applicationInfoCache.get(vhost);
    	// False when no cache entry exists for the vhost, for example when VHostSingleton returned
    	// null. A vhost with no applications still returns true with an empty list.
    	if(appCache == null)
    		return false;
    	List<String>appNames = new ArrayList<String>(appCache.keySet());
    	Collections.sort(appNames);
    	for(String appName : appNames)
    	{
    		// Each summary's URL is this resource's URI plus the name. For example, with restURI R
    		// and application "live", the URL is R/live.
    		applications.add(new AppShortObject(appName, applicationInfoCache.get(vhost).get(appName), restURI + "/" + appName));
    	}
    	
    	return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		ApplicationConfig applicationConfig = new ApplicationConfig();
		// Creation is delegated to ApplicationConfig using this request. Its status and any error
		// XML are copied to this response, so the client sees the outcome of the delegated call.
		Representation representation = applicationConfig.post(entity, this.getRequest());
		
    	this.setStatus(applicationConfig.getStatus());
    	if(applicationConfig.currentException != null)
    		this.getResponse().setEntity(applicationConfig.currentException.getXML(), MediaType.APPLICATION_XML);

    	return representation;
	}

    public static ApplicationsConfig getObjectFromREST(String vhost, WMSClientSecurity clientSecurity)
    {
    	return ((ApplicationsConfig)getObjectFromREST(getUrl(Severity.getChars(-35 - -52, ""), vhost, ApplicationsConfig.class), ApplicationsConfig.class, clientSecurity));	
    }

    public static void initApplicationInfoCache(String vhost)
    {
    	try
    	{
    		// Once a vhost key exists, it is never rebuilt here; later changes arrive only through
    		// the update and delete methods.
    		if(applicationInfoCache.containsKey(vhost))
    			return;
    		
    		// If this lookup throws, the catch below ends the call with nothing cached, so the
    		// next call tries again.
    		Class.forName(Utils.endsWith("", 18 + 35));
    		IVHost vhostReference = VHostSingleton.getInstance(vhost);
    		if(vhostReference != null)
    		{
    			// The empty inner map is stored before the applications load.
    			// updateAppplicationInfoCache calls back into this method, sees the key and
    			// returns at once instead of recursing. An application whose loadObject returns
    			// false is left out of the cache.
    			applicationInfoCache.put(vhost, new HashMap<String, ApplicationConfig>());
    			List<String>appNames = vhostReference.getApplicationFolderNames();
    			Collections.sort(appNames);
    	    	for(String appName : appNames)
    	    	{
    	    		ApplicationConfig application = new ApplicationConfig(vhost, appName);
    	    		if(application.loadObject())
    	    		{
    	    			updateAppplicationInfoCache(vhost, appName, application);
    	    		}
    	    	}
    		}    	
    	}
    	catch(ClassNotFoundException e)
    	{
    		
    	}
    }
    
    /**
     * Adds or replaces the whole entry. Unlike the partial overloads below, it can add an
     * application that is not yet cached.
     */
    public static void updateAppplicationInfoCache(String vhost, String appName, ApplicationConfig application)
    {
    	initApplicationInfoCache(vhost);
    	if(applicationInfoCache.containsKey(vhost))
    	{
    		applicationInfoCache.get(vhost).put(appName, application);
    	}
    }

    /**
     * This and the partial overloads that follow change only an application already in the cache.
     * For an unknown vhost or name, they do nothing.
     */
    public static void updateAppplicationInfoCache(String vhost, String appName, DRMConfig drm)
    {
    	initApplicationInfoCache(vhost);
    	if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
    	{
    		applicationInfoCache.get(vhost).get(appName).setDrmConfig(drm);
    	}
    }
    
    public static void updateAppplicationInfoCache(String vhost, String appName, DVRConfig dvr)
    {
    	initApplicationInfoCache(vhost);
    	if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
    	{
    		applicationInfoCache.get(vhost).get(appName).setDvrConfig(dvr);
    	}
    }

    public static void updateAppplicationInfoCache(String vhost, String appName, TranscoderAppConfig transcoder)
    {
    	initApplicationInfoCache(vhost);
    	if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
    	{
    		applicationInfoCache.get(vhost).get(appName).setTranscoderConfig(transcoder);
    	}
    }

    public static void updateAppplicationInfoCache(String vhost, String appName, ModulesConfig modules)
    {
    	initApplicationInfoCache(vhost);
    	if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
    	{
    		applicationInfoCache.get(vhost).get(appName).setModules(modules);
    	}
    }

    public static void updateAppplicationInfoCache(String vhost, String appName, StreamConfig stream)
    {
    	initApplicationInfoCache(vhost);
    	if(applicationInfoCache.containsKey(vhost) && applicationInfoCache.get(vhost).containsKey(appName))
    	{
    		applicationInfoCache.get(vhost).get(appName).setStreamConfig(stream);
    	}
    }

    /**
     * Loads the vhost first, so the removal applies to a filled cache. Removing a name that is not
     * present changes nothing.
     */
    public static void deleteAppplicationInfoCache(String vhost, String appName)
    {
    	initApplicationInfoCache(vhost);
    	if(applicationInfoCache.containsKey(vhost))
    	{
    		applicationInfoCache.get(vhost).remove(appName);
    	}
    }

}
