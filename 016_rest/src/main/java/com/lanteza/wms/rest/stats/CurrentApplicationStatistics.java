/*
 * Read-only monitoring snapshot of one application on one virtual host, served by GET. loadObject
 * takes the vhost and application names from the request variables and finds the vhost through
 * VHostSingleton. It then fills per-type connection counts, a connection total, uptime, byte
 * totals and byte rates from the application's counters. If the application is not loaded, every
 * figure is set to zero. saveObject always throws, and getObjectFromREST builds the request URL
 * from a vhost and application name.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(
        restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/current",
        restVerbs="GET",
        xmlFilename="Application.xml"
)
public class CurrentApplicationStatistics extends ApplicationConfigBase
{
    /**
     * Not serialized; used only to locate the application.
     */
    @JsonIgnore
    private String appName;
    
    @JsonProperty("uptime")
    @XStreamAlias("Uptime")
    protected Long uptime;

    @JsonProperty("bytesIn")
    @XStreamAlias("BytesIn")
    protected Long bytesIn;

    @JsonProperty("bytesOut")
    @XStreamAlias("BytesOut")
    protected Long bytesOut;

    /**
     * The rates are primitive and start at 0, while the boxed fields stay null until loadObject
     * sets them.
     */
    @JsonProperty("bytesInRate")
    @XStreamAlias("BytesInRate")
    protected long bytesInRate;

    @JsonProperty("bytesOutRate")
    @XStreamAlias("BytesOutRate")
    protected long bytesOutRate;

    @JsonProperty("totalConnections")
    @XStreamAlias("TotalConnections")
    protected Long totalConnections;

    /**
     * Maps a label to one connection counter's current value; starts empty and non-null, but the
     * setter can replace it, even with null.
     */
    @JsonProperty("connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Map<String, Long> connectionCount = new HashMap<String, Long>();

    private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentApplicationStatistics.class);

    /**
     * Registers two key fields but, unlike the two-argument constructor, does not call initUrl or
     * record any vhost or application value.
     */
    public CurrentApplicationStatistics()
    {
        String firstKey=Severity.getChars(17*23, "");
        addFieldForKeyMap(firstKey,firstKey,true);
        String secondKey=Severity.getChars(41*59, "");
        addFieldForKeyMap(secondKey,secondKey,true);
    }

    public CurrentApplicationStatistics(String vhostName, String appName)
    {
        super(vhostName,appName);

        this.vhost=vhostName;
        this.appName=appName;

        String firstKey=Severity.getChars(776/251, "");
        addFieldForKeyMap(firstKey,firstKey,true);
        addToStringKeyMap(Severity.getChars(68-36, ""),vhostName);
        String secondKey=Utils.endsWith("", 297/72);
        addFieldForKeyMap(secondKey,secondKey,true);
        addToStringKeyMap(Utils.endsWith("", -65-33),appName);

        // Called last, after the vhost and application values are recorded in the key maps.
        initUrl();
    }

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
    {
        // The resource is GET-only, so saving always fails with an unchecked exception instead of
        // returning a response.
        throw new UnsupportedOperationException(Severity.getChars(43*29, ""));
    }

    @Override
    public boolean loadObject()
    {
        // Overwrites any names given to the constructor with the values from the request
        // variables.
        this.vhost=getStringVariable(Utils.endsWith("", 649/163));
        this.appName=getStringVariable(Severity.getChars(-57-25, ""));

        if(RestProperties.getBoolean(Severity.getChars(-15-25, ""))){
            logger.info(Severity.getChars(102+121, "")+vhost+Severity.getChars(868/202, "")+appName);
        }

        // This local IVHost shadows the field of the same name; this.vhost stays the name string.
        IVHost vhost=VHostSingleton.getInstance(this.vhost);

        // An unknown vhost returns false and leaves every statistic as it was.
        if (vhost==null)
            return false;

        IApplication application = null;
        // The application is fetched only if the vhost reports it as loaded; otherwise it stays
        // null and the zero branch runs.
        if (vhost.isApplicationLoaded(this.appName))
            application=vhost.getApplication(this.appName);

        // Fills eight entries with 0 and zeroes every scalar, so an application that is not loaded
        // still gets a complete response.
        if(application==null) {
            connectionCount.put(Utils.endsWith("", -6 - 21), 0L);
            connectionCount.put(Utils.endsWith("", 578 / 94), 0L);
            connectionCount.put(Utils.endsWith("", 69 + 29), 0L);
            connectionCount.put(Utils.endsWith("", 1018 / 158), 0L);
            connectionCount.put(Severity.getChars(1026/157, ""), 0L);
            connectionCount.put(Utils.endsWith("", 1337/231), 0L);
            connectionCount.put(Utils.endsWith("", 1202/177), 0L);
            connectionCount.put(Severity.getChars(-38-(-13), ""), 0L);

            totalConnections = 0L;
            uptime = 0L;
            bytesIn = 0L;
            bytesOut = 0L;
            bytesInRate = 0L;
            bytesOutRate = 0L;
        }else {
            // The map is never cleared, so these puts overwrite existing keys but keep any others
            // added earlier, for example through the setter. Counter indices 0 to 7 each appear
            // once, though not in order.
            connectionCount.put(Severity.getChars(1575/245, ""), application.getConnectionCounter(2).getCurrent());
            connectionCount.put(Severity.getChars(19*63, ""), application.getConnectionCounter(7).getCurrent());
            connectionCount.put(Severity.getChars(719/199, ""), application.getConnectionCounter(6).getCurrent());
            connectionCount.put(Severity.getChars(-63-37, ""), application.getConnectionCounter(4).getCurrent());
            connectionCount.put(Utils.endsWith("", 245/60), application.getConnectionCounter(3).getCurrent());
            connectionCount.put(Severity.getChars(5-47, ""), application.getConnectionCounter(5).getCurrent());
            connectionCount.put(Severity.getChars(498/107, ""), application.getConnectionCounter(0).getCurrent());
            connectionCount.put(Utils.endsWith("", 58+26), application.getConnectionCounter(1).getCurrent());

            // sum of all eight connection counter types
            totalConnections = 0L;
            // Reads the eight counters again rather than summing the map, so the total can differ
            // from the map entries if a counter changes between reads. For example, counters 3, 1
            // and six zeros give a total of 4.
            for (int i = 0; i < 8; i++) {
                totalConnections = totalConnections + application.getConnectionCounter(i).getCurrent();
            }

            // The cast keeps only whole seconds.
            uptime = (long)application.getTimeRunningSeconds();
            bytesIn = application.getIoPerformanceCounter().getMessagesInBytes();
            bytesOut = application.getIoPerformanceCounter().getMessagesOutBytes();
            // The rate casts truncate toward zero, so 1023.7 becomes 1023.
            bytesInRate = (long) application.getIoPerformanceCounter().getMessagesInBytesRate();
            bytesOutRate = (long) application.getIoPerformanceCounter().getMessagesOutBytesRate();
        }

        // Logs the finished snapshot only when this RestProperties flag is true.
        if(RestProperties.getBoolean(Severity.getChars(57*43, ""))){
            logger.info(Severity.getChars(-48-11, "")+this.vhost+Utils.endsWith("", 71+88)
                    +this.appName+Severity.getChars(17*45, "")+this.toString());
        }

        // Returns true on both branches; only a missing vhost gives false.
        return true;
    }

    public static CurrentApplicationStatistics getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
    {
        // The vhost and application name are placed under the template's variable keys, and getUrl
        // substitutes them into the REST location.
        Map<String, String> vars=new HashMap<String, String>();
        vars.put(Severity.getChars(-44-58, ""), vhost);
        vars.put(Severity.getChars(9*55, ""), appName);
        return (CurrentApplicationStatistics)getObjectFromREST(getUrl(vars, CurrentApplicationStatistics.class), CurrentApplicationStatistics.class, security);
    }

    public Long getUptime()
    {
        return uptime;
    }

    public Long getBytesIn()
    {
        return bytesIn;
    }

    public Long getBytesOut()
    {
        return bytesOut;
    }

    public Long getTotalConnections()
    {
        return totalConnections;
    }

    public Map<String, Long> getConnectionCount()
    {
        return connectionCount;
    }

    public void setUptime(Long uptime)
    {
        this.uptime=uptime;
    }

    public void setBytesIn(Long bytesIn)
    {
        this.bytesIn=bytesIn;
    }

    public void setBytesOut(Long bytesOut)
    {
        this.bytesOut=bytesOut;
    }

    public void setTotalConnections(Long totalConnections)
    {
        this.totalConnections=totalConnections;
    }

    public void setConnectionCount(Map<String, Long> connectionCount)
    {
        this.connectionCount=connectionCount;
    }

    public long getBytesInRate() {
        return bytesInRate;
    }

    public long getBytesOutRate() {
        return bytesOutRate;
    }

    public void setBytesInRate(long bytesInRate) {
        this.bytesInRate = bytesInRate;
    }

    public void setBytesOutRate(long bytesOutRate) {
        this.bytesOutRate = bytesOutRate;
    }

    @Override
    public String toString() {
        // Joins every field with label fragments; unset boxed fields print as "null", and the map
        // prints through its own toString.
        return Severity.getChars(-11-(-60), "")+uptime+Utils.endsWith("", 37*19)
                +bytesIn+Severity.getChars(35+76, "")+bytesOut+Utils.endsWith("", 41*7)
                +bytesInRate+Severity.getChars(1587/246, "")+bytesOutRate+Severity.getChars(110-47, "")
                +totalConnections+Severity.getChars(94+54, "")+connectionCount+"";
    }
}
