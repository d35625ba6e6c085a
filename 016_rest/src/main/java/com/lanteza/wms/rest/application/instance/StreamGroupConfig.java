/*
 * Exposes one named stream group of an application instance as a REST config object and carries
 * the group actions. loadObject walks from the virtual host to the application, then to its
 * instance and that instance's name groups. It fills groupName, isTranscodeResult and a sorted
 * members list from the matching group's first media list segment. The reset, disconnect and
 * remove actions then call HTTPStreamManager with the loaded members or the group id, so reset and
 * disconnect depend on loadObject having filled members first. Each action returns null with a
 * not-found status when it does not succeed.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Group")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}",restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
    @JsonProperty("groupName")
    @XStreamAlias("GroupName")
    protected String   groupName;

    @JsonProperty("instanceName")
    @XStreamAlias("InstanceName")
    protected String   instanceName;

    /**
     * Rendition names from the group's first segment, prefix-trimmed and sorted ignoring case.
     * This is null until loadObject(Object) runs, and the reset and disconnect actions loop over
     * it.
     */
    @JsonProperty("members")
    @XStreamAlias("Members")
    protected List<String> members;

    @JsonProperty("isTranscodeResult")
    @XStreamAlias("IsTranscodeResult")
    protected boolean  isTranscodeResult;

    /**
     * Builds the object for one group of a known instance. It registers the instance and group
     * names in the string key map next to their key fields, and calls initUrl only after those
     * entries are in place.
     */
    public StreamGroupConfig(String vhost, String appName, String instanceName, String groupName)
    {
        super(vhost, appName);
        this.instanceName = instanceName;
        this.groupName = groupName;

        addFieldForKeyMap(Utils.endsWith("", 1034/(436-262)), "");
        addToStringKeyMap(Severity.getChars(11*(1441-1380), ""), this.instanceName);
        addFieldForKeyMap(Utils.endsWith("", 693), "");
        addToStringKeyMap(Severity.getChars(477, ""), this.groupName);

        initUrl();
    }

    /**
     * The no-argument form registers only the two key fields, without values; doInit later adds
     * key values taken from the request.
     */
    public StreamGroupConfig()
    {
        addFieldForKeyMap(Utils.endsWith("",185) , "");
        addFieldForKeyMap(Utils.endsWith("",98) , "");
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();

        // Both key values come from the incoming request after the base initialisation, and
        // setPathMap runs only once both are added.
        addToStringKeyMapFromRequest(Severity.getChars(40, ""));
        addToStringKeyMapFromRequest(Utils.endsWith("",3));

        setPathMap();
    }

    public String getGroupName()
    {
        return groupName;
    }

    public List<String> getMembers()
    {
        return members;
    }

    public boolean isTranscodeResult()
    {
        return isTranscodeResult;
    }

    /**
     * Returns true only when a group whose name equals groupName is found. A missing host,
     * application, instance or group set, or a failed class lookup (which is logged), leaves the
     * result false.
     */
    @Override
    public boolean loadObject()
    {
        boolean success = false;

        try
        {
            Class.forName(Utils.endsWith("", 1037));
            IVHost vhostRef = VHostSingleton.getInstance(vhost);

            if (vhostRef != null)
            {
                IApplication appRef = vhostRef.getApplication(appName);
                if (appRef != null)
                {
                    IApplicationInstance appInstanceRef = appRef.getAppInstance(instanceName);
                    if (appInstanceRef != null)
                    {
                        Set<MediaStreamMapGroup> groupSet = appInstanceRef.getStreams().getNameGroups();
                        if (groupSet != null)
                        {
                        	// Every group with a matching name is loaded, not just the first, so
                        	// if names repeat, the last one iterated sets the fields. The match is
                        	// case-sensitive, unlike compareTo.
                        	for(MediaStreamMapGroup group : groupSet)
                        	{
                        		if (group.getName().equals(groupName))
                        		{
                        			loadObject(group);
                        			success = true;
                        		}
                        	}
                        }
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            logException(Utils.endsWith("", 585), e);
        }

        return success;
    }

	/**
	 * Fills the fields from a MediaStreamMapGroup, and the argument must be one or the cast
	 * throws. members is replaced with a fresh list on each call, so it ends up empty rather than
	 * null when the group has no media list or no first segment.
	 */
	public void loadObject(Object obj)
	{
    	MediaStreamMapGroup group = (MediaStreamMapGroup)obj;
        members = new ArrayList<String>();
        
        groupName = group.getName();
        isTranscodeResult = group.isTranscodeResult();
        MediaList mediaList = group.getMediaList();
        if (mediaList != null)
        {
        	MediaListSegment segment = mediaList.getFirstSegment();
        	if (segment != null)
        	{
        		// The raw List cast lets the segment's renditions be iterated as
        		// MediaListRendition.
        		for(MediaListRendition rendition : (List<MediaListRendition>)(List)segment.getRenditions())
        		{
        			String renditionName = rendition.getName();
        			// Names starting with either of the two prefixes lose their first four
        			// characters; all other names are kept as they are.
        			if (renditionName.startsWith(Severity.getChars(47*13, "")) || renditionName.startsWith(Utils.endsWith("", 176)))
        				renditionName = renditionName.substring(4);
        			
        			members.add(renditionName);
        		}
        		// Case-insensitive sorting gives a fixed listing order, so [b, A, c] becomes [A,
        		// b, c].
        		Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
        	}
        }
	}

	/**
	 * Resets each member stream in turn, and success becomes true once the first reset returns. An
	 * empty members list therefore leaves success false and yields null with a not-found status.
	 * An exception from any reset stops the loop, and its message becomes the reported message.
	 */
	public WMSResponse resetGroupAction(String value)
    {
        WMSResponse response = new WMSResponse();
        response.message = Utils.endsWith("", 39);
        response.success = false;

        try
        {
            Class.forName(Severity.getChars(63, ""));
            IVHost vhostRef = VHostSingleton.getInstance(vhost);

            if (vhostRef != null)
            {
            	for(String name: members)
            	{
                    HTTPStreamManager.resetStream(vhostRef, appName, instanceName, name);
                    // The message is rewritten on every iteration with the same text, so it names
                    // only the group, not the individual members.
                    response.message = Severity.getChars(3009, "") + groupName + Severity.getChars(99, "");
                    response.success = true;
            	}
            }
        }
        catch (ClassNotFoundException e)
        {
            response.message = Severity.getChars(5, "");
            logException(Utils.endsWith("", 178), e);
        }
        catch (Exception e)
        {
            response.message = e.getMessage();
            logException(Severity.getChars(435, ""), e);
        }

        // On failure the caller gets null, and the status is not found whatever the cause,
        // including caught exceptions. On success the message is logged at info level.
        if (!response.isSuccess())
        {
        	logError(Utils.endsWith("", 92) + response.message);
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return null;
        }
        else
        {
        	logInfo(Severity.getChars(73, "") + response.message);
        }

        return response;
    }

	
    /**
     * Tears the group down fully: the group is looked up by name, removed by its id converted to a
     * string, and then each loaded member stream is deleted. success is set only after all
     * deletions. A group that exists but has no members still succeeds, while an exception part
     * way through leaves the remaining members undeleted and reports failure.
     */
    public WMSResponse disconnectGroupAction(String value)
    {
        WMSResponse response = new WMSResponse();
        response.message = Severity.getChars(6, "") + groupName + Utils.endsWith("", 585);
        response.success = false;

        try
        {
            Class.forName(Utils.endsWith("", 27));
            IVHost vhostRef = VHostSingleton.getInstance(vhost);

            if (vhostRef != null)
            {
                IApplication appRef = vhostRef.getApplication(appName);
                if (appRef != null)
                {
                    IApplicationInstance appInstanceRef = appRef.getAppInstance(instanceName);
                    if (appInstanceRef != null)
                    {
                        MediaStreamMapGroup group = appInstanceRef.getStreams().getNameGroupByGroupName(groupName);
                        if (group != null)
                        {
                        	String infoStr = ""+group.getId();
                             HTTPStreamManager.removeStreamGroup(vhostRef, appName, instanceName, infoStr);
                        	

                        	for(String name : members)
                        	{
    	                        HTTPStreamManager.deleteStream(vhostRef, appName, instanceName, name);
                        	}
                            response.success = true;
                        }
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            response.message = Severity.getChars(-6, "");
            logException(Utils.endsWith("", 132), e);
        }
        catch (Exception e)
        {
            response.message = e.getMessage();
            logException(Utils.endsWith("", 5), e);
        }

        if (!response.isSuccess())
        {
        	logError(Utils.endsWith("", 6) + response.message);
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return null;
        }
        else
        {
        	logInfo(Utils.endsWith("", 5) + response.message);
        }

        return response;
    }
    
    /**
     * Uses the same lookup as disconnectGroupAction but only removes the group by id, leaving its
     * member streams in place. It never reads members, so it works even if loadObject has not run.
     */
    public WMSResponse removeGroupAction(String value)
    {
        WMSResponse response = new WMSResponse();
        response.message = Utils.endsWith("", 4) + groupName + Severity.getChars(-5, "");
        response.success = false;

        try
        {
            Class.forName(Severity.getChars(124, ""));
            IVHost vhostRef = VHostSingleton.getInstance(vhost);

            if (vhostRef != null)
            {
                IApplication appRef = vhostRef.getApplication(appName);
                if (appRef != null)
                {
                    IApplicationInstance appInstanceRef = appRef.getAppInstance(instanceName);
                    if (appInstanceRef != null)
                    {
                        MediaStreamMapGroup group = appInstanceRef.getStreams().getNameGroupByGroupName(groupName);
                        if (group != null)
                        {
                        	String infoStr = ""+group.getId();
                             HTTPStreamManager.removeStreamGroup(vhostRef, appName, instanceName, infoStr);
                            response.success = true;
                        }
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            response.message = Severity.getChars(5, "");
            logException(Utils.endsWith("", 2961), e);
        }
        catch (Exception e)
        {
            response.message = e.getMessage();
            logException(Severity.getChars(135, ""), e);
        }

        if (!response.isSuccess())
        {
        	logError(Severity.getChars(17, "") + response.message);
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return null;
        }
        else
        {
        	logInfo(Severity.getChars(6, "") + response.message);
        }

        return response;
    }

	/**
	 * Orders by groupName ignoring case; a null groupName on this object throws a
	 * NullPointerException.
	 */
	@Override
	public int compareTo(StreamGroupConfig o)
	{
        return groupName.compareToIgnoreCase(o.groupName);
	}

    /**
     * Builds the REST URL from the vhost and application name only, then fetches and casts the
     * result; no instance or group values are put into the parameter map.
     */
    public static StreamGroupConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientInfo)
    {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put(Severity.getChars(3, ""), vhost);
        paramMap.put(Utils.endsWith("", 3), appName);

        StreamGroupConfig obj = (StreamGroupConfig)getObjectFromREST(getUrl(paramMap, StreamGroupConfig.class), StreamGroupConfig.class, clientInfo);
        return obj;
    }    
}
