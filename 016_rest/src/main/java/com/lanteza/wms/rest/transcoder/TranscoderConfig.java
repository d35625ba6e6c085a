/*
 * Exposes the transcoder's availability and license counts as a read-only REST resource. Before
 * the base class loads the object, either from scratch or from an XML node, the four public fields
 * are refreshed from the thread's ServerStatusConfig. The fields are then serialized under the
 * JSON and XStream names in their annotations.
 */
package com.lanteza.wms.rest.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@XStreamAlias("Transcoder")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restVerbs = "GET", restLocation = "/v1/{server}/transcoder")
public class TranscoderConfig extends ConfigBase
{

    @JsonProperty("available")
    @XStreamAlias("Available")
    public boolean available;
    @JsonProperty("licensed")
    @XStreamAlias("Licensed")
    public boolean licensed;
    @JsonProperty("licenses")
    @XStreamAlias("Licenses")
    public int licenses;
    @JsonProperty("licensesInUse")
    @XStreamAlias("LicensesInUse")
    public int licensesInUse;

    /**
     * initUrl runs after super() so that the base class is set up before the resource URL is
     * built.
     */
    public TranscoderConfig()
    {
        super();
        initUrl();
    }

    public boolean isAvailable()
    {
        return available;
    }

    public boolean isLicensed()
    {
        return licensed;
    }

    public int getLicenses()
    {
        return licenses;
    }

    public int getLicensesInUse()
    {
        return licensesInUse;
    }

    /**
     * Refreshes the fields before the base load, so that the base class sees the current server
     * status values.
     */
    public boolean loadObject()
    {
        loadServerStatus();
        return super.loadObject();
    }

    /**
     * Refreshes from server status first, for the same reason as loadObject, then hands the node
     * and XML to the base class.
     */
    public boolean loadXMLNode(Node node, String xml)
    {
        loadServerStatus();
        return super.loadXMLNode(node, xml);
    }

    /**
     * Returns true unconditionally, so the base class never treats this resource as missing.
     */
    public boolean exists()
    {
        return true;
    }

    /**
     * Copies the transcoder values from the thread's ServerStatusConfig.
     */
    private void loadServerStatus()
    {
        try
        {
            // the values are only copied when this class lookup succeeds
            Class.forName(Utils.endsWith("", -44 - -34));
            // getThreadLocalObject supplies the status for the current thread, so values can
            // differ between threads handling separate requests.
            ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject();
            available = serverStatusConfig.isTranscoderAvailable();
            licenses = serverStatusConfig.getTranscoderLicenses();
            licensed = serverStatusConfig.isTranscoderLicensed();
            licensesInUse = serverStatusConfig.getTranscoderLicensesInUse();
        }
        catch (ClassNotFoundException e)
        {
            // fields keep their current values
        }
    }

    /**
     * Builds the URL from this class's WMSConfig location and returns the base result cast to this
     * type.
     */
    public static TranscoderConfig getObjectFromREST(WMSClientSecurity sec)
    {
        return (TranscoderConfig)getObjectFromREST(getUrl(TranscoderConfig.class), TranscoderConfig.class, sec);
    }

}
