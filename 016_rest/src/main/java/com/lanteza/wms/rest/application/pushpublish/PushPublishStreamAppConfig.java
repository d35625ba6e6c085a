/*
 * Manages one push-publish source stream of a given virtual host and application through the REST
 * API. It extends the vhost-level stream config with the application name. That name is registered
 * for URL building and as a key field, either by the constructor or, on the server, from the
 * request in doInit. The stream's location is the application's push-publish map directory:
 * getBaseDir asks PushPublishAppConfig for the configured map path, which is cached per thread,
 * and expands its placeholders. exists checks the stream name against the list loaded through
 * PushPublishStreamsAppConfig.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishStreamConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SourceStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig
{
    /**
     * Excluded from the XML form. It serves as a key for URLs and lookups and is set by the
     * constructor, getBaseDir or exists.
     */
    @XStreamOmitField
    protected String appName;

    /**
     * Creates an instance with no vhost, application or stream set.
     * PushPublishStreamsAppConfig.post builds one this way before handing it the request.
     */
    public PushPublishStreamAppConfig()
    {
        super();
    }

    public PushPublishStreamAppConfig(String vhostName, String appName, String sourceStreamName)
    {
        super(vhostName, sourceStreamName);

        this.appName = appName;

        // The application name goes into the string key map before initUrl runs, so it is already
        // present when the URL is set up.
        String keyName = Utils.endsWith("8*+\u0012<3:", 15 + 106);
        addToStringKeyMap(keyName, appName);

        initUrl();

        keyName = Utils.endsWith("!12\r%(#", 77 - 13);
        addFieldForKeyMap(keyName, keyName);
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();

        // On the server the application name comes from the request instead of a constructor
        // argument. It is then registered as a key field, as in the constructor.
        String keyName = Utils.endsWith("fxyDjah", 17 * 55);
        addToStringKeyMapFromRequest(keyName);

        keyName = Severity.getChars(51 * 41, "j|}@n}t");
        addFieldForKeyMap(keyName, keyName);
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    @Override
    protected String getBaseDir()
    {
        // Both names are re-read from the resolved variables on every call, so the fields follow
        // the current variables rather than earlier values.
        vhostName = getStringVariable(Utils.endsWith("%<:%#", 23 * 5));
        appName = getStringVariable(Severity.getChars(-47 - 40, "hz{Blcj"));

        // Returns the path cached for this vhost and application on the current thread. The
        // application's configuration is loaded only when the cache misses, and the result may
        // still hold placeholders.
        String pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);

        // The three keys supply the vhost name, the vhost's directory and the application name for
        // placeholder expansion in the map path.
        Map<String, String> keys = new HashMap<String, String>();
        keys.put(Utils.endsWith("zuv2jqhz`,tiv(dgg~nty YX~ag", 61 * 13), vhostName);
        keys.put(Utils.endsWith("fij&~e|vl x}b<p{{br`m4MTrmkCnlembNhel", 1235 / 247), VHostsConfig.getVHostDir(vhostName));
        keys.put(Severity.getChars(1107 / 252, "gjk)\u007ff}qm#ybc?q|zasol7[klqw|auklj"), appName);

        String newDir = SystemUtils.expandEnvironmentVariables(pushPublishMapPath, keys);
        return newDir;
    }

    @Override
    public String getFilename()
    {
        // The stream has no XML file of its own (xmlFilename is empty), so its location is the
        // expanded map directory itself.
        return getBaseDir();
    }

    @Override
    protected Field[] getDeclaredFields()
    {
        Field[] oldFields = null;

        try
        {
            // Only the superclass's declared fields are listed, so for an instance of this exact
            // class appName is left out. On any exception a warning with the query is logged and
            // null is returned.
            List<Field> objectFieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
            oldFields = objectFieldList.toArray(new Field[objectFieldList.size()]);
        }
        catch (Exception e)
        {
            ConfigBase.logWarn(Severity.getChars(15 * 55, "Iht~q{r`&'70,( h-/( ,<*4q4:192$by") + this.getQuery(), e);
        }

        return oldFields;
    }

    @Override
    protected boolean exists()
    {
        // Only appName is refreshed here; vhostName keeps whatever value the field already holds.
        appName = getStringVariable(Utils.endsWith("fxyDjah", 42 - 3));

        PushPublishStreamsAppConfig appConfig = new PushPublishStreamsAppConfig(vhostName, appName);
        // If the stream list cannot be loaded, the stream counts as missing, and a null list also
        // gives false. Otherwise it exists when any listed id equals sourceStreamName; the loop
        // checks every entry without stopping at a match.
        boolean exists = appConfig.loadObject();
        if (exists)
        {
            exists = false;

            if (appConfig.getSourceStreams() != null)
            {
                for (ShortObject streamInfo : appConfig.getSourceStreams())
                {
                    exists |= streamInfo.getId().equals(sourceStreamName);
                }
            }
        }

        return exists;
    }

    /**
     * Fills the vhost, application and stream-name placeholders of this class's restLocation, then
     * fetches the object at that URL and casts it.
     */
    public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, String streamName, WMSClientSecurity security)
    {
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put(Severity.getChars(41 * 33, "?\"$?9"), vhostName);
        keys.put(Utils.endsWith("gwxGkfi", 720 / 109), appName);
        keys.put(Severity.getChars(63 + 71, "uh}{in_y|jq|\\ryp"), streamName);

        String url = getUrl(keys, PushPublishStreamAppConfig.class);
        PushPublishStreamAppConfig streamConfig = (PushPublishStreamAppConfig) getObjectFromREST(url, PushPublishStreamAppConfig.class, security);
        return streamConfig;
    }
}
