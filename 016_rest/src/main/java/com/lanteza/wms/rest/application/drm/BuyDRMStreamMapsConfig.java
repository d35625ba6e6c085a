/*
 * Reads and writes a stream-name map file whose path comes from an application setting, and
 * exposes its entries as a list of BuyDRMStreamMapConfig items over REST and XML. loadXMLNode lets
 * the superclass load the setting, expands environment variables through pathMap, lets queryParam
 * replace the path, then rebuilds the list from the file line by line and sorts it by order.
 * saveObjectToFile runs the superclass save first and, when that succeeds, rewrites the whole file
 * from the sorted list. getObjectFromREST builds the REST URL from server, vhost and an optional
 * application name, then fetches an instance. The list is shared state: loading clears it and
 * saving sorts it in place.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/buydrmmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * Path of the map file as configured; it may contain environment variables, which are expanded
	 * only when the file is read or written, so this field keeps the unexpanded form.
	 */
	@JsonProperty(value = "buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile", defaultValue = "")
    protected String drmBuyDRMStreamNameMapFile;

    /**
     * Entries parsed from the map file; in XML they appear inline, each item as its own element.
     */
    @JsonProperty(value = "buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName = "BuyDRMStreamMap")
    protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}
	
	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList=buyDRMStreamMapList;
	}
	
	public String getDrmBuyDRMStreamNameMapFile()
	{
		return drmBuyDRMStreamNameMapFile;
	}
	
	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile)
	{
		this.drmBuyDRMStreamNameMapFile=drmBuyDRMStreamNameMapFile;
	}
	
	public BuyDRMStreamMapsConfig()
	{
		super();
	}

	public BuyDRMStreamMapsConfig(String name, String description) 
	{
		super(name, description);
	}
    
	/**
	 * Returns true only when the superclass loads the node and the map file exists and is read
	 * without an I/O error; an empty path or a missing file leaves the list empty and returns
	 * false.
	 */
	@Override
    public boolean loadXMLNode(Node node, String prefix)
    {
    	boolean ret = false;
    
		if (super.loadXMLNode(node,prefix)) 
		{

			// pathMap must be filled before expansion, because the variables are looked up in it.
			setPathMap();
			String realDrmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
    		
    		// a query parameter may override the configured map file
    		if (queryParam != null)
   			{
    			// The match ignores case because queryParam is lower-cased first. The path taken
    			// is everything after the ninth character, and it also replaces the stored field,
    			// so a later save writes to the same file.
    			if (queryParam.toLowerCase().startsWith(Severity.getChars(-19 - 23, "")))
   				{
   					String mapFile = queryParam.substring(9);
   					drmBuyDRMStreamNameMapFile=mapFile;
   					realDrmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(mapFile, pathMap);
   				}
   			}
			    					
			// Cleared before reading so a reload never appends to earlier entries, even when the
			// file turns out to be absent.
			buyDRMStreamMapList.clear();
			if (realDrmBuyDRMStreamNameMapFile != null && !realDrmBuyDRMStreamNameMapFile.isEmpty())
			{
   	       		try
   	        	{
   		        	File f = new File(realDrmBuyDRMStreamNameMapFile);
   		        	if (f.exists())
   		        	{
	    				// The version is the file's modification time in milliseconds, kept as
	    				// text.
	    				version = f.lastModified()+"";
	
	    				FileInputStream fstream = new FileInputStream(realDrmBuyDRMStreamNameMapFile);
	    		  		DataInputStream in = new DataInputStream(fstream);
	    			  	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    		 		
    		  			String strLine = null;
    		  			// order counts accepted lines from 0; skipped lines use no number, so the
    		  			// sort after reading keeps file order.
    		  			int order=0;
    		  			while ((strLine = br.readLine()) != null)   
    		  			{
    		  				String[] fields = strLine.split("");
    		  				// A line that does not split into exactly two fields is skipped
    		  				// without a message.
    		  				if (fields.length == 2)
    		  				{
    		  					// drop the enclosing delimiters around the item list
    		  					fields[1] = fields[1].substring(1, fields[1].length()-1);
        		  				
        		  				BuyDRMStreamMapConfig sMap = new BuyDRMStreamMapConfig();
        		  				sMap.streamName = fields[0];
        		  				sMap.order = order++;

        		  				String[] itemFields = fields[1].split("");
        		  				for(int i=0; i<itemFields.length; i++)
        		  				{
        		  					// An item must split into exactly a name and a value, or it is
        		  					// skipped. Names are lower-cased and trimmed before matching,
        		  					// values are kept as read, unknown names are ignored, and a
        		  					// repeated name keeps its last value.
        		  					String[] nameValue = itemFields[i].split("");
        		  					if (nameValue.length == 2)					
        		  					{
        		  						nameValue[0] = nameValue[0].toLowerCase().trim();
        		  						if (nameValue[0].equals(Utils.endsWith("", -64 - -41)))
        		  							sMap.keyID = nameValue[1];
        		  						if (nameValue[0].equals(Utils.endsWith("", 51 + 44)))
        		  							sMap.contentID = nameValue[1];
        		  						if (nameValue[0].equals(Severity.getChars(5 * 45, "")))
        		  							sMap.mediaID = nameValue[1];
        		  					}
        		  				}
        		  				
        		  				buyDRMStreamMapList.add(sMap);
    		  				}
    		  			}
    		  			// Closing the outer stream also closes the file stream it wraps.
    		  			in.close();
    	        		Collections.sort(buyDRMStreamMapList);
   		        		
   		        		ret = true;
   		        	}
   	        	}
       			catch (FileNotFoundException e) 
		    	{
					// Read errors are logged with the prefix and leave the result false; entries
					// added before the failure stay in the list.
					log.warn(Utils.endsWith("", 13 * 25) + prefix, e);
				}
       			catch (IOException e) 
		    	{
					log.warn(Severity.getChars(5 - 13, "") + prefix, e);
				}
			}
    	}
    	
    	return ret;
    }

	@Override
    protected WMSResponse saveObjectToFile(String name)
    {
    	// In trade show mode nothing is written and a success response is returned at once.
    	if (inTradeShowMode) 
    	{
    		log.warn(Severity.getChars(68 + 7, "") + name + Utils.endsWith("", 104 + 66));
    		WMSResponse response = new WMSResponse();
    		response.success = true;
    		response.message = Severity.getChars(677 / 163, "");
    		return response;
    	}
    	
    	// The superclass save runs first; the map file is written only if that save succeeded.
    	WMSResponse response = super.saveObjectToFile(name);

	    if (response.isSuccess())
	    {
	    	setPathMap();
	    	String realDrmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
		
			// A null saveFieldList means every field is being saved; otherwise the file is
			// rewritten only when the list names this particular field.
			if ((saveFieldList == null || saveFieldList.contains(Utils.endsWith("", 590 / 97)))
					&&
					(realDrmBuyDRMStreamNameMapFile != null && !realDrmBuyDRMStreamNameMapFile.isEmpty()) 
					&&
					response.isSuccess())
			{
				response.success = true;
				// Sorting before writing makes the file order follow the order values; the list
				// itself is reordered, so callers see the change.
				Collections.sort(buyDRMStreamMapList);
				
		        try 
				{
		            // Opened without append, so each save truncates and fully rewrites the file;
		            // an empty list gives an empty file.
		            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(realDrmBuyDRMStreamNameMapFile), false));
				  	for(BuyDRMStreamMapConfig map : buyDRMStreamMapList)
				  	{
				  		// Each line is built from the stream name and then the key, content and
				  		// media IDs with their labels; a null ID is written as the text null by
				  		// string concatenation.
				  		String strLine = ""+map.streamName+Severity.getChars(668 / 113, "");
				  		strLine += Utils.endsWith("", -54 - 58)+map.keyID+"";
				  		strLine += Utils.endsWith("", 57 * 7)+map.contentID+"";
				  		strLine += Utils.endsWith("", 13 - 31)+map.mediaID+"";
				  		bw.write(strLine);
				  		bw.newLine();
				  	}
		            bw.close();

		            response.success = true;
		            response.message = Utils.endsWith("", 21 - -59);
				}
				catch (Exception e) 
				{
					// The message carries the exception text, while success stays true as set
					// before the write.
					response.message = e.getMessage();
					log.warn(Severity.getChars(15 * 51, "") + name, e);
				}
			}
	    }

		return response;
    }
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{	
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{	
		return super.hasWarnings();
	}
	
	/**
	 * Passes an empty application name, so nothing is appended to the URL.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security)
	{
		return getObjectFromREST(serverName, vhostName, "", security);
	}
	
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String appName, WMSClientSecurity security)
	{
		// Only server and vhost go into the parameter map; a given application name is URL-encoded
		// and appended to the built URL.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(Severity.getChars(31 - -50, ""), serverName);
		paramMap.put(Severity.getChars(1216 / 211, ""), vhostName);
		String restURL = getUrl(paramMap, BuyDRMStreamMapsConfig.class);
		
		if (appName != null && !appName.isEmpty())
		{
			try {
				appName = URLEncoder.encode(appName, Severity.getChars(35 * 21, ""));
				restURL = restURL + "" + appName;
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the name is logged and the URL is used without it.
				log.warn(Severity.getChars(11 + 108, "") + appName, e);
			}
		}
		
		return (BuyDRMStreamMapsConfig)getObjectFromREST(restURL, BuyDRMStreamMapsConfig.class, security);		
	}
	
	/**
	 * One entry of the map file: a stream name with its key, content and media IDs and its
	 * position.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{	
		/**
		 * Excluded from XML output, so it lives only in memory or JSON handling.
		 */
		@XStreamOmitField
		protected boolean removed;
		
    	@JsonProperty(value="streamName")
		@XStreamAlias("StreamName")
	    protected String streamName;

    	@JsonProperty(value="order")
		@XStreamAlias("Order")
	    protected int order;

    	@JsonProperty(value="keyID")
		@XStreamAlias("KeyID")
	    protected String keyID;

    	@JsonProperty(value="contentID")
		@XStreamAlias("ContentID")
	    protected String contentID;

    	@JsonProperty(value="mediaID")
		@XStreamAlias("MediaID")
	    protected String mediaID;

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getKeyID()
		{
			return keyID;
		}

		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}

		public String getContentID()
		{
			return contentID;
		}

		public void setContentID(String contentID)
		{
			this.contentID = contentID;
		}

		public String getMediaID()
		{
			return mediaID;
		}

		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
		}

		public boolean isRemoved() 
		{
			return removed;
		}
		
		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}
		
        /**
         * Compares by order alone; equal orders give 0 whatever the other fields hold, and since
         * Collections.sort is stable such items keep their relative position.
         */
        @Override
        public int compareTo(BuyDRMStreamMapConfig o)
    	{
        	if (order>o.order)
        		return 1;
        	else if (order<o.order)
        		return -1;
        	
    		return 0;
    	}    
	}
}
