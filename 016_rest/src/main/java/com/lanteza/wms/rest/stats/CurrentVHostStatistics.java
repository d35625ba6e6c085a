/*
 * Serves the live statistics of one virtual host as a read-only REST resource, written to JSON
 * through the annotated fields and to XML through the XStream aliases. On the server, doInit
 * registers a key taken from the request, and loadObject reads the vhost name, finds the running
 * vhost and copies its connection counters, uptime and byte counters into the fields. On the
 * client, getObjectFromREST builds the URL for a vhost and returns the filled instance. Saving
 * always throws, and exists always returns true.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentVHostStatistics")
@WMSConfig(
		  	restLocation="/v1/{server}/vhosts/{vhost}/monitoring",
		  	xmlFilename = "",
		    restVerbs="GET")
public class CurrentVHostStatistics extends ConfigBase {

    @JsonIgnore protected String vhost;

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
     * Filled by its own pass over counter indexes 0 through 7, which reads each counter again
     * rather than summing connectionCount.
     */
    @JsonProperty("totalConnections")
    @XStreamAlias("TotalConnections")
    protected Long totalConnections;
    
    /**
     * Starts as an empty HashMap, so it is not null unless setConnectionCount passes null.
     * loadObject puts one entry per counter index, and a HashMap gives its entries no fixed order
     * when serialized.
     */
    @JsonProperty("connectionCount")
    @XStreamAlias("ConnectionCount")
    protected Map<String, Long> connectionCount = new HashMap<String, Long>();
        
    private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);

    /**
     * This no arguments constructor makes it possible to
     * initialize CurrentVHostStatistics objects via serialization.
     */
    public CurrentVHostStatistics() {
        super();
        // The key-map entry uses the same looked-up string as both key and field name, and no URL
        // is built because no vhost is known yet.
        String key = Severity.getChars(114 + 13, "");
        addFieldForKeyMap(key, key);
    }
    
    /**
     * This constructor takes a vhost name.
     * @param vhost the name of the vhost
     */
    public CurrentVHostStatistics(String vhost) {
        super();
        this.vhost = vhost;
        
        // Unlike the no-argument constructor, this one passes the extra true flag when registering
        // the field.
        String key = Utils.endsWith("", 11 * 51);
        addFieldForKeyMap(key, key, true);
        addToStringKeyMap(Severity.getChars(-9 - -52, ""), vhost);
        
        // Runs only after the vhost value is in the string key map.
        initUrl();
    }
    
    @Override
	protected void doInit() throws ResourceException {
    	// The base initialisation runs first, and then a value read from the request is added to
    	// the string key map.
    	super.doInit();
    	addToStringKeyMapFromRequest(Severity.getChars(62 + 122, ""));
    }
    
    @Override
    public WMSResponse saveObject() throws ConfigBaseException {
        throw new UnsupportedOperationException(Severity.getChars(13 * 29, ""));
    }

    @Override
    protected boolean exists() {
        return true;
    }

    @Override
    public boolean loadObject() {
        // Overwrites any vhost given to the constructor with the request variable.
        vhost = getStringVariable(Utils.endsWith("", 57 * 55));
        
        // The property flag is read on every call, so the logging can be switched on without a
        // restart of this code path.
        if (RestProperties.getBoolean(Severity.getChars(23 * 43, "")))
        	logger.info(Utils.endsWith("", 41 + 122)+vhost);

        IVHost vhostObj = VHostSingleton.getInstance(vhost);
        // When no vhost instance exists, this returns before any field is touched, so the
        // statistics stay null or keep their values from an earlier load.
        if (vhostObj == null)
        	return false;
        
        // current connection count per connection type index
        connectionCount.put(Utils.endsWith("", 843 / 215), vhostObj.getConnectionCounter(2).getCurrent());
        connectionCount.put(Utils.endsWith("", 19 * 17), vhostObj.getConnectionCounter(7).getCurrent());
        connectionCount.put(Utils.endsWith("", 97 - 94), vhostObj.getConnectionCounter(6).getCurrent());
        
        connectionCount.put(Severity.getChars(80 + 122, ""), vhostObj.getConnectionCounter(4).getCurrent());
        
        connectionCount.put(Severity.getChars(33 * 33, ""), vhostObj.getConnectionCounter(3).getCurrent());
        connectionCount.put(Utils.endsWith("", 49 * 29), vhostObj.getConnectionCounter(5).getCurrent());
        connectionCount.put(Severity.getChars(905 / 183, ""), vhostObj.getConnectionCounter(0).getCurrent());
        connectionCount.put(Severity.getChars(812 / 120, ""), vhostObj.getConnectionCounter(1).getCurrent());
        
        // Resetting to zero keeps repeated loads from adding up. For example, current counts of 3
        // at index 0, 5 at index 4 and 0 elsewhere give a total of 8.
        totalConnections = 0L;
        
        // sum over all eight connection types
        for (int i=0;i<8;i++)
        	totalConnections += vhostObj.getConnectionCounter(i).getCurrent();
        
        // Converts the running time to a long to fit the Long field.
        uptime = (long)vhostObj.getTimeRunningSeconds();
        
        // Both byte totals come from the vhost's IO performance counter, read through two separate
        // calls.
        bytesIn = vhostObj.getIoPerformanceCounter().getMessagesInBytes();
    	bytesOut = vhostObj.getIoPerformanceCounter().getMessagesOutBytes();
        
        // This log runs after every field is filled, so toString shows the complete loaded state.
        if (RestProperties.getBoolean(Utils.endsWith("", 96 + 1)))
        	logger.info(Utils.endsWith("", 687 / 125)+toString());
    	
        return true;
    }

    /**
     * Fetches the current statistics of the given vhost through the REST API.
     */
    
    public static CurrentVHostStatistics getObjectFromREST(String vhostKey, WMSClientSecurity security) {
    	// The URL is built from the class's REST location, using a single key for the vhost part,
    	// and the base fetch result is cast back to this class.
    	String url = getUrl(Severity.getChars(122 + 56, ""), vhostKey, CurrentVHostStatistics.class);    
    	return (CurrentVHostStatistics)getObjectFromREST(url, CurrentVHostStatistics.class, security);
    }

    public void setUptime(Long uptime) {
    	this.uptime = uptime;
	}

    public Long getUptime() {
		return uptime;
	}

    public Long getBytesIn() {
		return bytesIn;
	}

    public Long getBytesOut() {
		return bytesOut;
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes alter this object.
	 */
	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}

    public Long getTotalConnections() {
        return totalConnections;
    }

    /**
     * @param totalConnections the totalConnections to set
     */
    public void setTotalConnections(Long totalConnections) {
        this.totalConnections = totalConnections;
    }

    /**
     * @param bytesIn the bytesIn to set
     */
    public void setBytesIn(Long bytesIn) {
        this.bytesIn = bytesIn;
    }

    /**
     * @param bytesOut the bytesOut to set
     */
    public void setBytesOut(Long bytesOut) {
        this.bytesOut = bytesOut;
    }

    /**
     * @param connectionCount the connectionCount to set
     */
    public void setConnectionCount(Map<String, Long> connectionCount) {
        this.connectionCount = connectionCount;
    }

	@Override
	public String toString() {
		// Joins a label and value for each field. Null fields print as "null", and the map prints
		// in HashMap order.
		return 	Severity.getChars(333 / 77, "")+vhost+
				Utils.endsWith("", 55 + 29)+uptime+
				Severity.getChars(14 - 4, "")+bytesIn+
				Utils.endsWith("", 22 + 118)+bytesOut+
				Utils.endsWith("", 90 - 15)+totalConnections+
				Utils.endsWith("", -57 - -30) +
				connectionCount +
				"";
	}
}
