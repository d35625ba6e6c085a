/*
 * Lists and creates the push-publish source streams of one virtual host and application through
 * the REST API. Its location is resolved the same way as the single-stream class: from the
 * application's map path, with vhost and application values expanded. It can also take that path
 * preset by PushPublishAppConfig.loadXMLNode, which avoids a second lookup. POST requests are
 * handed to a new PushPublishStreamAppConfig, and that object's status and any error are copied to
 * this resource's response.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishStreamsConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Templates")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams", restVerbs = "GET,POST", xmlFilename = "")
public class PushPublishStreamsAppConfig extends PushPublishStreamsConfig
{
    @XStreamOmitField
    protected String appName;

    /**
     * Excluded from XML. It is preset by PushPublishAppConfig.loadXMLNode; if still null, it is
     * filled on the first getBaseDir call and kept for later calls.
     */
    @XStreamOmitField
    protected String pushPublishMapPath;

    public PushPublishStreamsAppConfig()
    {
        super();
    }

    /**
     * Construct Push Publish source stream configuration manager for the specified vhost and application.
     * 
     * @param vhostName name or alias of the virtual host.
     * @param appName application name.
     */
    public PushPublishStreamsAppConfig(String vhostName, String appName)
    {
        super(vhostName);

        this.appName = appName;

        // The application name enters the string key map before initUrl, as in the single-stream
        // class.
        String keyName = Utils.endsWith("btuHfel", 727 / 206);
        addToStringKeyMap(keyName, appName);

        initUrl();
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getPushPublishMapPath()
    {
        return pushPublishMapPath;
    }

    public void setPushPublishMapPath(String pushPublishMapPath)
    {
        this.pushPublishMapPath = pushPublishMapPath;
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();

        // On the server the application name is taken from the request.
        String keyName = Severity.getChars(21 * 37, "hz{Blcj");
        addToStringKeyMapFromRequest(keyName);
    }

    @Override
    protected String getBaseDir()
    {
        // The names are overwritten from the variables on each call, unlike pushPublishMapPath,
        // which keeps its first non-null value.
        vhostName = getStringVariable(Severity.getChars(-25 - 23, "&9=  "));
        appName = getStringVariable(Severity.getChars(524 / 129, "euvIido"));

        // fall back to the path configured for the application
        if (pushPublishMapPath == null)
        {
            pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
        }

        Map<String, String> keys = new HashMap<String, String>();
        keys.put(Utils.endsWith("xsp0hovxb*rkt&jeexhv{>GZ|ga", 84 - 57), vhostName);
        keys.put(Utils.endsWith("dgd$|cztn>f\u007f`:vyyl|bo2KVpsuAljco`@fgn", 61 * 19), VHostsConfig.getVHostDir(vhostName));
        keys.put(Utils.endsWith("ehe'}d{wo!g|a=wzxc}an5]mnsibcwmjh", 1448 / 230), appName);

        // Placeholders in the map path are replaced using the vhost name, the vhost directory and
        // the application name. The expanded directory serves both as the base directory and as
        // the filename.
        String newDir = SystemUtils.expandEnvironmentVariables(pushPublishMapPath, keys);

        return newDir;
    }

    @Override
    public String getFilename()
    {
        return getBaseDir();
    }

    @Override
    public Representation post(Representation entity)
    {
        // A fresh single-stream object processes the body and the request, and its status is
        // copied here. When it holds an exception, that exception's XML replaces this response's
        // entity, yet the method still returns the representation the stream object produced.
        PushPublishStreamAppConfig streamConfig = new PushPublishStreamAppConfig();
        Representation response = streamConfig.post(entity, getRequest());
        setStatus(streamConfig.getStatus());
        if (streamConfig.currentException != null)
        {
            String rep = streamConfig.currentException.getXML();
            getResponse().setEntity(rep, MediaType.APPLICATION_XML);
        }

        return response;
    }

    /**
     * Fills the vhost and application placeholders of this class's restLocation, then fetches the
     * stream list from the REST API and casts it.
     */
    public static PushPublishStreamsAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
    {
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put(Utils.endsWith(")(.17", 45 * 59), vhostName);
        keys.put(Utils.endsWith("tfgVxw~", 31 * 43), appName);

        String url = getUrl(keys, PushPublishStreamsAppConfig.class);
        PushPublishStreamsAppConfig streamsConfig = (PushPublishStreamsAppConfig) getObjectFromREST(url, PushPublishStreamsAppConfig.class, security);
        return streamsConfig;
    }
}
