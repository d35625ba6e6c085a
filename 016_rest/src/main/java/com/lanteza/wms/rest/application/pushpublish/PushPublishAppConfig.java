package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

/**
 * PushPublishAppConfig class is used for managing application Push Publish.
 * Represents REST/Java API entry to edit/save the push publish configuration
 * for the specific vhost and application. This class manages
 * &lsaquo;SourceStream&rsaquo; elements from the &lsaquo;Application&rsaquo;
 * XML configuration file. User can map &lsaquo;SourceStream&rsaquo; elements to
 * &lsaquo;TargetStream&rsaquo; streams in the current or another application.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class PushPublishAppConfig extends PushPublishConfig
{
    /**
     * Not written to XML or XStream output; the constructor and the request variables supply the
     * application name.
     */
    @XStreamOmitField
    protected String appName;

    /**
     * Persisted as the pushPublishMapPath property under /Root/Application in Application.xml.
     */
    @JsonProperty("pushPublishMapPath")
    @XStreamAlias("PushPublishMapPath")
    @WMSXMLProperty(root = "/Root/Application", name = "pushPublishMapPath")
    protected String pushPublishMapPath;

    /**
     * Defaults to false, so a save creates no directory unless the request sets this flag.
     */
    @JsonProperty("createPushPublishMapPath")
    @XStreamAlias("CreatePushPublishMapPath")
    protected boolean createPushPublishMapPath = false;

    public PushPublishAppConfig()
    {
        super();

        String keyName = Severity.getChars(12 + 21, "`rsJdkb");
        addFieldForKeyMap(keyName, keyName);
    }

    /**
     * PushPublishAppConfig constructor.
     * 
     * @param vhostName name of the Virtual Host for Push Publish.
     * @param appName name of the Application for Push Publish.
     */
    public PushPublishAppConfig(String vhostName, String appName)
    {
        super(vhostName);

        this.appName = appName;

        String keyName = Severity.getChars(5 * 23, "2$%\u001865<");
        addToStringKeyMap(keyName, appName);

        initUrl();

        keyName = Utils.endsWith("/? \u001f3>1", 23 + 87);
        addFieldForKeyMap(keyName, keyName);
    }

    /**
     * Get path to the Push Publish map files directory.
     * 
     * @return the path to the source stream -> target stream map files.
     */
    public String getPushPublishMapPath()
    {
        return pushPublishMapPath;
    }

    /**
     * Set path to the Push Publish map files directory.
     * 
     * @param pushPublishMapPath - new path to the source stream -> target stream map files
     */
    public void setPushPublishMapPath(String pushPublishMapPath)
    {
        this.pushPublishMapPath = pushPublishMapPath;
    }

    /**
     * True if the new 'pushPublishMapPath' directory should be created
     * during the the save.
     * 
     * @return - "true" if new 'pushPublishMapPath' directory should be created during the the save
     */
    public boolean isCreatePushPublishMapPath()
    {
        return createPushPublishMapPath;
    }

    /**
     * Set to "true" if the new 'pushPublishMapPath' directory should be created
     * during the the save.
     * 
     * @param createPushPublishMapPath - "true" if new 'pushPublishMapPath' directory should be created during the the save
     */
    public void setCreatePushPublishMapPath(boolean createPushPublishMapPath)
    {
        this.createPushPublishMapPath = createPushPublishMapPath;
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();

        String keyName = Severity.getChars(57 * 41, "`rsJdkb");
        addToStringKeyMapFromRequest(keyName);

        keyName = Severity.getChars(-50 - 43, "btuHfel");
        addFieldForKeyMap(keyName, keyName);
    }

    /**
     * Get name of the Application involved in the Push Publish.
     * 
     * @return name of the Application
     */
    public String getAppName()
    {
        return appName;
    }

    /**
     * Set name of the Application involved in the Push Publish. Used internally by the API.
     * 
     * @param appName - name of the Application
     */
    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    /**
     * Get absolute path to XML configuration file for the current Application. Used internally by the API.
     * 
     * @return absolute path to XML file
     */
    @Override
    public String getFilename()
    {
        // The vhost and subdirectory names come from request variables. The subdirectory value
        // must not be null, because it is trimmed before the comparison.
        String vhostName = getStringVariable(Severity.getChars(29 * 49, "{f`ce"));

        String subDirName = getStringVariable(Utils.endsWith("rdeXvu|", 2 - -49));

        // The trimmed value decides the layout. On a match the XML file sits in a fixed folder of
        // the vhost directory; otherwise it sits in a folder named by the trimmed value, so " live
        // " and "live" give the same path.
        if (subDirName.trim().equals(Severity.getChars(-14 - 54, "Cy{y!4.7\u001b")))
        {
            return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(863 / 152, "*ehfo%") + getXMLFilename();
        }
        else
        {
            return VHostsConfig.getVHostDir(vhostName) + Utils.endsWith("+fiin&", 1193 / 246) + subDirName.trim() + "/" + getXMLFilename();
        }
    }

    @Override
    public boolean isValid(ConstraintValidatorContext context)
    {
        boolean rc = super.isValid(context);

        return rc;
    }

    @Override
    public boolean hasWarnings()
    {
        return super.hasWarnings();
    }

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
    {
        // Names are re-read from the request before the directory is made, because the path
        // variables below are expanded from them.
        vhostName = getStringVariable(Utils.endsWith("snh{}", 1290 / 232));
        appName = getStringVariable(Utils.endsWith(". !\u001c290", 16 + 63));

        if (createPushPublishMapPath)
        {
            // These are the variables the map path may contain: the vhost name, the vhost
            // directory and the application name.
            Map<String, String> keys = new HashMap<String, String>();
            keys.put(Severity.getChars(655 / 99, "ehe'}d{wo!g|a=wzxc}an5JUqlt"), vhostName);
            keys.put(Utils.endsWith("p{x8`wn`z2jsl.bmmp`~s&_Bd\u007fyM`~w{t\\z{r", 60 - 41), VHostsConfig.getVHostDir(vhostName));
            keys.put(Severity.getChars(53 + 78, "`kh(pg~pj\"zc|>r}}`pnc6Xjkpt}~thmm"), appName);

            try
            {
                File newDir = new File(SystemUtils.expandEnvironmentVariables(pushPublishMapPath, keys));
                // mkdir creates only the last path element. The save continues whether or not the
                // directory exists, and exceptions here are only logged.
                newDir.mkdir();
            }
            catch (Exception e)
            {
                logException(Utils.endsWith("Ruigyhcik}QabP{{p~\u007f7izjxQ}jdaw*hmca{", 1240 / 189), e);
            }
        }

        return super.saveObject();
    }

    @Override
    public boolean loadXMLNode(Node node, String filename)
    {
        boolean rc = super.loadXMLNode(node, filename);
        // If the application XML fails to load, the source-stream list is not built.
        if (!rc)
            return rc;

        // Per-thread cache of map paths keyed by vhost and application, created on first use in
        // the thread.
        HashMap<String, String> pushPublishMapPathMap = (HashMap<String, String>) getUserthreadlocal().get();
        if (pushPublishMapPathMap == null)
        {
            getUserthreadlocal().set(new HashMap<String, String>());
            pushPublishMapPathMap = (HashMap<String, String>) getUserthreadlocal().get();
        }

        String appKey = Utils.endsWith("SqvnW}kfb\u007feO\u007f`R}}r|q9", 749 / 246) + vhostName + "." + appName
                + Severity.getChars(30 - 15, "!`da{D`t{qjrV}mN~ti");
        // Only the first path loaded in this thread is kept. A later load with a different path
        // leaves the cached value unchanged.
        if (!pushPublishMapPathMap.containsKey(appKey))
        {
            pushPublishMapPathMap.put(appKey, pushPublishMapPath);
        }

        // The loaded path is passed to the child directly, so its getBaseDir skips the cached
        // static lookup.
        pushPublishStreams = new PushPublishStreamsAppConfig(vhostName, appName);
        ((PushPublishStreamsAppConfig) pushPublishStreams).setPushPublishMapPath(pushPublishMapPath);

        WMSConfig annotation = PushPublishStreamsAppConfig.class.getAnnotation(WMSConfig.class);
        // The child URI combines the server part of this request's URI with the child's own
        // restLocation, and its variables are resolved.
        String finalUrl = resolveVariables(getServerFromUri(restURI) + annotation.restLocation());

        pushPublishStreams.setRestURI(finalUrl);
        // The child's load result is ignored; rc reflects only this object's load.
        pushPublishStreams.loadObject();

        return rc;
    }

    /**
     * Builds the URL from the vhost and application names and fetches the configuration over REST
     * with the given security.
     */
    public static PushPublishAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
    {
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put(Utils.endsWith("{f`ce", 29 * 49), vhostName);
        keys.put(Utils.endsWith("n`a\\ryp", 27 * 29), appName);

        String url = getUrl(keys, PushPublishAppConfig.class);
        PushPublishAppConfig appConfig = (PushPublishAppConfig) getObjectFromREST(url, PushPublishAppConfig.class, security);
        return appConfig;
    }

    /**
     * Returns the map path for one vhost and application. On a cache miss it loads Application.xml
     * once per thread and caches the result, even when that result is null.
     */
    public static String getPushPublishMapPath(String vhostName, String appName)
    {
        HashMap<String, String> pushPublishMapPathMap = (HashMap<String, String>) getUserthreadlocal().get();
        if (pushPublishMapPathMap == null)
        {
            getUserthreadlocal().set(new HashMap<String, String>());
            pushPublishMapPathMap = (HashMap<String, String>) getUserthreadlocal().get();
        }

        String appKey = Severity.getChars(93 + 51, "@da{D`t{qjrZlm]pngkd*") + vhostName + "." + appName
                + Utils.endsWith("*ust`Y\u007fi`d}g]pbCua~", 207 / 50);
        if (!pushPublishMapPathMap.containsKey(appKey))
        {
            PushPublishAppConfig pushPublishApp = new PushPublishAppConfig(vhostName, appName);
            pushPublishApp.loadObject();

            pushPublishMapPathMap.put(appKey, pushPublishApp.getPushPublishMapPath());
        }

        return pushPublishMapPathMap.get(appKey);
    }
}
