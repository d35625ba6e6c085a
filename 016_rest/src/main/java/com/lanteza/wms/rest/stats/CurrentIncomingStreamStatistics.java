/*
 * Serves the current monitoring figures for one incoming stream of an application instance as a
 * REST resource, serialized through the Jackson property names and XStream aliases on its fields.
 * loadObject reads the vhost, application, instance and stream names from string variables and
 * walks from VHostSingleton to the application, then to the instance. It sums the per-protocol
 * session counts into connectionCount and totalConnections, then reads byte counters from the
 * stream and from every play stream of the same name. When the stream is fed by a
 * LiveMediaStreamReceiver, bytesIn is replaced by that receiver's connection counters. The
 * constructors and doInit register the key-map entries that initUrl and setPathMap turn into the
 * resource URL, and getObjectFromREST fills the same path variables to fetch a remote copy.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/monitoring/current", xmlFilename = "Application.xml", restVerbs = "GET,PUT")
@XStreamAlias("IncomingStreamMonitoringConfig")
@JsonAutoDetect(JsonMethod.NONE)
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase {

	/**
	 * Set by the four-argument constructor, or re-read from a string variable on each loadObject
	 * call.
	 */
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	/**
	 * Whole seconds from the stream's elapsed timer; keeps its previous value when the stream has
	 * no timer.
	 */
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0;

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0;

	/**
	 * Accumulated with += over the matching play streams rather than assigned, so its value
	 * depends on what the object held before loadObject ran.
	 */
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0;

	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0;

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0;

	/**
	 * Sum of every count put into connectionCount during one loadObject call; it is reset to zero
	 * before the counts are added.
	 */
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0;

	/**
	 * One entry per counter read in loadObject, keyed by strings computed at run time; a repeated
	 * load overwrites entries with the same key.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Integer> connectionCount = new HashMap<String, Integer>();
	
	/**
	 * No-argument form used when serving a request; it registers two key-map fields with empty
	 * values, and doInit later takes the actual names from the request.
	 */
	public CurrentIncomingStreamStatistics() {
		this.addFieldForKeyMap(Utils.endsWith("", 58 - 3), "");
		this.addFieldForKeyMap(Severity.getChars(57 * 31, ""), "");
	}
	
    /**
     * The key-map entries and both names must be in place before initUrl runs, because the URL is
     * built from them.
     */
    public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName) {
    	super(vhostName, appName);
    	
    	this.instanceName = instanceName;
    	this.streamName = streamName;
    	this.addFieldForKeyMap(Utils.endsWith("", 75 - 68), "");
    	this.addToStringKeyMap(Utils.endsWith("", 59 * 59), this.instanceName);
    	this.addFieldForKeyMap(Severity.getChars(1105 / 208, ""), "");
    	this.addToStringKeyMap(Utils.endsWith("", 12 + 122), this.streamName);
    	this.initUrl();
    }
	
	/**
	 * super.doInit runs first so the base state exists; the two request values must be added
	 * before setPathMap so the path map includes them.
	 */
	@Override
    protected void doInit() throws ResourceException
    {
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.getChars(37 * 59, ""));
		this.addToStringKeyMapFromRequest(Severity.getChars(19 * 63, ""));
		
		this.setPathMap();
    }

	public String getInstanceName() {
		return instanceName;
	}

	public String getStreamName() {
		return streamName;
	}

	public long getUptime() {
		return uptime;
	}

	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}

	public long getBytesInRate() {
		return bytesInRate;
	}

	public long getBytesOutRate() {
		return bytesOutRate;
	}

	public long getTotalConnections() {
		return totalConnections;
	}

	public Map<String, Integer> getConnectionCount() {
		return connectionCount;
	}

	/**
	 * Returns true only when the vhost, the application and the instance all resolve; a missing
	 * stream map or stream still yields true, with the byte fields left at zero or their previous
	 * values.
	 */
	@Override
	public boolean loadObject()
	{		
		boolean result = false;
		
		// All four names are taken from string variables on every call, so they replace anything
		// passed to the constructor.
		vhost = this.getStringVariable(Utils.endsWith("", 7 * 39));
		appName = this.getStringVariable(Utils.endsWith("", 1146 / 197));
		instanceName = this.getStringVariable(Utils.endsWith("", 49 * 5));
		streamName = this.getStringVariable(Utils.endsWith("", -37 - -59));

		int count = 0;
		try {
			// Loads a class whose name is computed at run time; if it is absent, the
			// ClassNotFoundException is logged and false is returned before any counters are read.
			Class.forName(Utils.endsWith("", 15 * 11));
	        IVHost vhost = VHostSingleton.getInstance(this.vhost);
	        if (vhost != null) 
	        {
	      	    IApplication app = vhost.getApplication(appName);
	      	    if (app != null)
	      	    {
	      	    	IApplicationInstance instance = app.getAppInstance(instanceName);
	      	    	if (instance != null)
	      	    	{
	      	    		totalConnections = 0;
	      			
	      	    		// HTTP streamer session counts, one per protocol id
	      	    		count = instance.getHTTPStreamerSessionCount(1, streamName);
	      	    		// Example: if protocol ids 1, 4, 2 and 0 report 3, 0, 5 and 1 sessions,
	      	    		// the play count is 2 and the RTP count is 0, totalConnections ends at 11.
	      	    		connectionCount.put(Severity.getChars(-20 - -6, ""), count);
	      	    		totalConnections += count;
	      	    		
	      	    		count = instance.getHTTPStreamerSessionCount(4, streamName);
	      	    		connectionCount.put(Severity.getChars(41 * 53, ""), count);
	      	    		totalConnections += count;
	      	    		
	      	    		count = instance.getHTTPStreamerSessionCount(2, streamName);
	      	    		connectionCount.put(Severity.getChars(663 / 112, ""), count);
	      	    		totalConnections += count;
	      			
		    			count = instance.getHTTPStreamerSessionCount(0, streamName);
		    			connectionCount.put(Severity.getChars(50 + 91, ""), count);
		    			totalConnections += count;
	      			
		    			// Play-stream and RTP session counts are added to the same total as the
		    			// HTTP streamer sessions.
		    			count = instance.getPlayStreamCount(streamName);
		    			connectionCount.put(Utils.endsWith("", 5 * 21), count);
		    			totalConnections += count;
	      			
		    			count = instance.getRTPSessionCount(streamName);
		    			connectionCount.put(Severity.getChars(541 / 175, ""), count);
		    			totalConnections += count;
		    			
		    			MediaStreamMap streams = instance.getStreams();
		    			if (streams != null)
		    			{
		    				IMediaStream stream = streams.getStream(streamName);
		    				if (stream != null)
		    				{
		    					// Provisional input figures taken from the stream itself; the
		    					// media-caster block below can replace them.
		    					bytesIn = stream.getMediaIOPerformance().getMessagesInBytes();
		    					bytesInRate = (long)stream.getMediaIOPerformance().getMessagesInBytesRate();
		    					ElapsedTimer timer = stream.getElapsedTime();
		    					if (timer != null)
		    						uptime = (long)timer.getTimeSeconds();
		    					
		    					// Scans every stream of the instance; only streams with the same
		    					// name that are playing contribute outgoing bytes and rate.
		    					List<IMediaStream> streamList = streams.getStreams();
		    					for(IMediaStream stream2 : streamList)
		    					{
		    						if (stream2.getName().equals(streamName) && stream2.isPlay())
		    						{
		    							bytesOut += stream2.getMediaIOPerformance().getMessagesOutBytes();
		    							bytesOutRate += (long)stream2.getMediaIOPerformance().getMessagesOutBytesRate();
		    						}
		    					}
		    					
		    					ConfigBase.log.debug(Utils.endsWith("", -48 - 23)+streamName+Utils.endsWith("", 9 * 51)+bytesIn+""+bytesInRate+Severity.getChars(-37 - -31, "")+bytesOut+""+bytesOutRate);
		    					
		    				}
		    				
		    				
		    				// Runs whenever the stream map exists, even if the named stream itself
		    				// was not found.
		    				MediaCasterStreamMap mediaCasterMap = instance.getMediaCasterStreams();
		    				if (mediaCasterMap != null)
		    				{
		    					MediaCasterStreamItem mediaCasterItem = mediaCasterMap.getMediaCaster(streamName);
		    					if (mediaCasterItem != null)
		    					{
		    						IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
		    						// Only a LiveMediaStreamReceiver exposes a NetConnection;
		    						// other caster types leave bytesIn as read from the stream.
		    						if (mediaCaster != null && mediaCaster instanceof LiveMediaStreamReceiver)
		    						{
		    							LiveMediaStreamReceiver liveMediaStreamReceiver = (LiveMediaStreamReceiver)mediaCaster;
		    							
		    							IMediaStream mcStream = mediaCaster.getStream();
		    							if (mcStream != null)
		    							{
		    								NetConnection netConnection = liveMediaStreamReceiver.getNetConnection();
		    								if (netConnection != null)
		    								{
	    										// The receiving connection's counters overwrite the
	    										// values read from the stream's own IO performance.
	    										bytesIn = netConnection.getMediaIOPerformanceCounter().getMessagesInBytes();
	    										bytesInRate = (long)netConnection.getMediaIOPerformanceCounter().getMessagesInBytesRate();
		    								}
		    							}
		    						}
		    					}
		    				}
		    			}
	      	    	
		    			result = true;
	      	    	}
	      	    }
	        }
		}
		catch (ClassNotFoundException e) 
		{
			// The exception is only logged; result stays false.
			ConfigBase.log.error(Severity.getChars(61 * 43, "")+e);
	    }
		
		return result;
	}
	
	/**
	 * Fills the four path variables, builds the resource URL from them and the class's annotation,
	 * then fetches the object and casts it to this type.
	 */
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.endsWith("", 57 * 21), vhostName);
		pathMap.put(Severity.getChars(43 - -6, ""), appName);
		pathMap.put(Severity.getChars(687 / 167, ""), instanceName);
		pathMap.put(Utils.endsWith("", 40 + 52), streamName);

		return (CurrentIncomingStreamStatistics)getObjectFromREST(getUrl(pathMap, CurrentIncomingStreamStatistics.class), CurrentIncomingStreamStatistics.class, clientSecurity);
	}
	
}
