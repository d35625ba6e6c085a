/*
 * Reads and writes the stream settings in one application's Application.xml: stream type, storage
 * and key directories, the live stream packetizer list and one packetizer property, each mapped by
 * xpath. Loading first collects the stream types and packetizers defined by the running vhost.
 * Validation checks submitted values against those lists when they exist and cleans the packetizer
 * list. After a load, storageDirExists reports whether the expanded storage directory is on disk;
 * on save, createStorageDir asks for that directory to be made, and the application info cache is
 * updated before the XML is written.
 */
package com.lanteza.wms.rest.application.stream;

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
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Streams")
@WMSConfig(
		xmlFilename = "Application.xml",
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streams", 
		restVerbs = "GET,PUT"
) 
public class StreamConfig extends ApplicationConfigBase {
	
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
    @WMSXMLVariable(
            xpath = "/Root/Application/Streams/StreamType/text()"
    )
    protected String streamType;
	
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
    @WMSXMLVariable(
            xpath = "/Root/Application/Streams/StorageDir/text()"
    )
    protected String storageDir;
	
	/**
	 * Has no xpath mapping and is set from the request; when true, saveObject creates the storage
	 * directory.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir;
	
	/**
	 * Computed in loadXMLNode from the disk rather than read from the XML.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;

	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
    @WMSXMLVariable(
            xpath = "/Root/Application/Streams/KeyDir/text()"
    )
    protected String keyDir;

	/**
	 * isValid rewrites this list in place, so it must be mutable.
	 */
	@JsonProperty("liveStreamPacketizer") 
	@XStreamAlias("LiveStreamPacketizers")
    @WMSXMLVariable(
            xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()"
    )
    protected List<String> liveStreamPacketizer;

	/**
	 * Kept as a named property under the LiveStreamPacketizer element rather than as element text,
	 * with false as the default.
	 */
	@JsonProperty("httpRandomizeMediaName") 
	@XStreamAlias("HTTPRandomizeMediaName")
    @WMSXMLProperty(
            root = "/Root/Application/LiveStreamPacketizer",
            name = "httpRandomizeMediaName",
            defaultValue = "false"
    )
	protected boolean httpRandomizeMediaName;

    /**
     * Null until loadOptions finds a vhost; while null, isValid skips the stream type membership
     * check.
     */
    @XStreamOmitField
	protected List<String> streamTypeOptions;

    /**
     * Null until loadOptions finds a vhost; while null, isValid leaves the packetizer list
     * untouched.
     */
    @XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

    public StreamConfig() {
		super();
	}

	public StreamConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir) {
		this.createStorageDir = createStorageDir;
	}


	public boolean isStorageDirExists() {
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists) {
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir() {
		return keyDir;
	}

	public void setKeyDir(String keyDir) {
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions() {
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions) {
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}
	

	public List<String> getStreamTypeOptions() {
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions) {
		this.streamTypeOptions = streamTypeOptions;
	}
	

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}
	

    // Collects the available stream types and live stream packetizers from the running vhost, if present
    private final void loadOptions()
    {
        // If the class lookup fails, the exception is swallowed and both option lists keep their
        // previous values.
        try {
            Class.forName(Utils.endsWith("", 17 * 23));
            IVHost vhost = VHostSingleton.getInstance(Utils.endsWith("", -39 + 109));
            if (vhost != null) {
            	// New lists are built on each call, so repeated loads never accumulate duplicates;
            	// each list is sorted by name.
            	streamTypeOptions = new ArrayList<String>();
            	liveStreamPacketizerOptions = new ArrayList<String>();
                Set<String> lspd = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet();
                for(String entry : lspd)
                	liveStreamPacketizerOptions.add(entry);
                Collections.sort(liveStreamPacketizerOptions);
                Set<String> streamTypes = vhost.getStreamTypes().getStreamDefs().keySet();
                for(String entry : streamTypes)
                	streamTypeOptions.add(entry);
                Collections.sort(streamTypeOptions);
            }
        }
        catch (ClassNotFoundException e) {
        }
    }

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
    	
    	// vhost and appName are overwritten from the request variables before the cache update and
    	// the directory expansion use them.
    	vhost = getStringVariable(Utils.endsWith("", -30 - -15));
    	appName = getStringVariable(Utils.endsWith("", 35 * 53));
    	ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);	
    	
    	if (createStorageDir)
    	{
			// A local map of the vhost name, the vhost directory and the application name is used
			// instead of this object's pathMap.
			Map<String, String> pathMap = new HashMap<String, String>();
			pathMap.put(Utils.endsWith("", 125 + 108), vhost);
			pathMap.put(Severity.getChars(-27 - 44, ""), VHostsConfig.getVHostDir(vhost));
			pathMap.put(Severity.getChars(99 + 96, ""), appName);
	    	
			try {
				// mkdir makes only the last directory of the path; an exception is logged and the
				// save still proceeds.
				new File(SystemUtils.expandEnvironmentVariables(storageDir, pathMap)).mkdir();
			} catch (Exception e) {
				logException(Utils.endsWith("", -29 + 76), e);
			}
    	}
    	
        return super.saveObject();
    }

    @Override
	public boolean loadObject() {
		// Options are gathered before the XML is read, so validation after a load has them at
		// hand.
		loadOptions();
		return super.loadObject();
	}
    
    @Override
    public boolean loadXMLNode(Node node, String basePath) 
    {

    	boolean result = super.loadXMLNode(node, basePath);

    	// Reset first, so a failed load or a missing storage directory reports false instead of a
    	// value left from an earlier load.
    	this.storageDirExists = false;
    	
    	if (result && this.storageDir != null)
    	{
    		
    		setPathMap();
    		
        	// Placeholders are expanded against this object's freshly built path map before the
        	// existence check.
        	String expandedPath = SystemUtils.expandEnvironmentVariables(this.storageDir, this.pathMap);
        	
        	storageDirExists = new File(expandedPath).exists();
        	
    		
    	}
    	
    	return result;
    }

    @Override
    public boolean isValid(ConstraintValidatorContext context) 
    {
    	boolean isValid = super.isValid(context);
    	
    	// Reloads the options, so the checks reflect the stream types and packetizers the vhost
    	// defines now.
    	loadOptions();
    	
        // A null saveFieldList means every field is being saved, so the check runs; otherwise it
        // runs only when this field is listed.
        if (saveFieldList == null || saveFieldList.contains(Severity.getChars(17 * 39, "")))
        {
            if (streamType != null) {
                streamType = streamType.trim();
                
                // The trimmed value is kept even if it fails the check.
                if (this.streamTypeOptions != null && !streamTypeOptions.contains(streamType))
                {
                	String pattern = Severity.getChars(35 + 24, "");
                    String message = pattern + streamType;
                    addErrorMessage(context, Utils.endsWith("", -3 - -2), message);
                    isValid = false;
                }
            }
        }
        
        
        // Blank entries are dropped, the rest trimmed, names not among the options reported, and
        // duplicates removed. For example, [" b", "a", "b", ""] becomes [a, b]. Reported names
        // still stay in the rewritten list.
        if ((saveFieldList == null || saveFieldList.contains(Utils.endsWith("", -46 - 10))) && 
        		this.liveStreamPacketizer != null && this.liveStreamPacketizerOptions != null)
        {
        	List<String>newList = new ArrayList<String>();
        	for(String entry : liveStreamPacketizer)
        	{
        		if (entry.trim().length() > 0 && this.liveStreamPacketizerOptions != null)
        		{
        			if (!liveStreamPacketizerOptions.contains(entry.trim()))
        			{
                    	String pattern = Utils.endsWith("", 49 * 53);
                    	String message = pattern + entry;
                        addErrorMessage(context, Utils.endsWith("", 76 + 12), message);
                        isValid = false;
        			}
        			
        			if (!newList.contains(entry.trim()))
        				newList.add(entry.trim());
        			
        		}
        	}
    		// Replaced in place, so any holder of this list sees the cleaned, sorted contents.
    		this.liveStreamPacketizer.clear();
    		this.liveStreamPacketizer.addAll(newList);
			Collections.sort(this.liveStreamPacketizer);

        }
        
        return isValid;
    }
    
	/**
	 * If the stream type is being saved and starts with the prefix returned by Severity.getChars,
	 * adds a warning with an empty message argument.
	 */
	public boolean hasWarnings()
	{
		boolean hasWarnings = super.hasWarnings();
		
        if (saveFieldList == null || saveFieldList.contains(Severity.getChars(13 * 43, "")))
        {
        	if (streamType != null && streamType.startsWith(Severity.getChars(31 * 35, "")))
        	{
    			addWarningMessage(Utils.endsWith("", 121 - 66), "");
        		hasWarnings = true;
        	}
        }

        return hasWarnings;
	}
	
	/**
	 * Builds this class's REST URL from the vhost and application names, then fetches and casts
	 * the remote object.
	 */
	public static StreamConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(-51 - -55, ""), vhostName);
		map.put(Severity.getChars(350 / 73, ""), appName);
		
		String url = getUrl(map, StreamConfig.class);
		Object o = getObjectFromREST(url, StreamConfig.class, security);
		
		return (StreamConfig)o;
	}

}
