/*
 * Maps one media cache store entry (name, description, path, size and write-rate values) between a
 * MediaCacheStore node of MediaCache.xml and JSON or XStream. All values are strings, and the name
 * selects the XML node and also orders stores through compareTo. Validation reloads the full
 * MediaCacheConfig and rejects a path that another store already uses. exists and deleteObject act
 * on the store's node in the shared XML file, not on a file of its own.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/mediacache/stores/{name}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml")
@XStreamAlias("MediaCacheStore")
@JsonAutoDetect(JsonMethod.NONE)
public class MediaCacheStoreConfig extends ConfigBase implements Comparable<MediaCacheStoreConfig>
{
	/**
	 * The {name} placeholder in every XPath below resolves to this value, so renaming a store
	 * changes which node all fields read and write.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Name/text()")
	public String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Description/text()")
	public String description;

	@JsonProperty("path")
	@XStreamAlias("Path")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Path/text()")
	public String path;

	/**
	 * Size and rate values are kept as strings, so no numeric parsing or range check happens here.
	 */
	@JsonProperty("maxSize")
	@XStreamAlias("MaxSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/MaxSize/text()")
	public String maxSize;
	
	@JsonProperty("writeRate")
	@XStreamAlias("WriteRate")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRate/text()")
	public String writeRate;

	@JsonProperty("writeRateMaxBucketSize")
	@XStreamAlias("WriteRateMaxBucketSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRateMaxBucketSize/text()")
	public String writeRateMaxBucketSize;

	/**
	 * Registers only the field key and builds no URL; the name-taking constructor is the one that
	 * also sets up the string key and URL.
	 */
	public MediaCacheStoreConfig()
	{
		String key = Severity.getChars(74,"");
		addFieldForKeyMap(key, key);
	}

	public MediaCacheStoreConfig(String name)
	{
		this.name = name;
		// The name goes into the string key map before initUrl, and the field key is added only
		// afterwards.
		addToStringKeyMap(Severity.getChars(5,""), name);
		initUrl();
		String key = Severity.getChars(18,"");
		addFieldForKeyMap(key, key);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(String writeRate)
	{
		this.writeRate = writeRate;
	}

	public String getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(String bucketSize)
	{
		this.writeRateMaxBucketSize = bucketSize;
	}
	
	public String getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(String maxSize)
	{
		this.maxSize = maxSize;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Pulls the store name key from the request and then registers the field key, in the same
		// order as the constructor.
		addToStringKeyMapFromRequest(Utils.endsWith("", 495));
		String key = Utils.endsWith("", 61);
		addFieldForKeyMap(key, key);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);

		try
		{
			// If this class cannot be loaded, the ClassNotFoundException below is swallowed and
			// the duplicate-path check is skipped, leaving only the superclass result.
			Class.forName(Utils.endsWith("", 60));
			
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			// Both a successful load and a non-null store list are needed; otherwise no
			// cross-store check runs and valid keeps the superclass result.
			if (mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheStores()!=null)
			{
				for(MediaCacheStoreConfig storeConfig : mediaCacheConfig.getMediaCacheStores())
				{
					// Entries with the same name are skipped, so the store's own saved copy never
					// clashes with it. Each other store on an equal path adds one more error; with
					// stores B and C both on this path, two messages are added.
					if (!storeConfig.name.equals(this.name) && storeConfig.path.equals(this.path))
					{
						addErrorMessage(context, Utils.endsWith("", 50), "");
						valid = false;
					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
		}

		return valid;
	}

	@Override
	public boolean hasWarnings()
	{
		// Stores never report warnings, whatever the superclass would say.
		return false;
	}

	// custom since we're looking in the xml mediacache store nodes
	@Override
	protected boolean exists()
	{
		boolean ret = false;

		try
		{
			// Any exception from resolving or checking the file is treated as the file not
			// existing.
			String filename = getFilename();
			ret = new File(filename).exists(); // first look for the file
		}
		catch (Exception e)
		{
		}

		if (ret)
		{
			// A present file is not enough; the store must also be listed in it by name.
			ret = false;

			MediaCacheConfig config = new MediaCacheConfig();
			if (config.loadObject())
			{			
				// Matching is exact and case-sensitive; the loop keeps going after a match, which
				// changes only the time spent, not the result.
				for (MediaCacheStoreConfig entry : config.getMediaCacheStores())
					if (entry.name.equals(name))
						ret = true;
			}
		}

		return ret;
	}

	static public MediaCacheStoreConfig getObjectFromREST(String serverName, WMSClientSecurity clientSecurity)
	{
		return (MediaCacheStoreConfig) getObjectFromREST(getUrl(Severity.getChars(5,""), serverName, MediaCacheStoreConfig.class), MediaCacheStoreConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(MediaCacheStoreConfig o)
	{
		// Orders by name using String.compareTo, so uppercase names sort before lowercase ones.
		return this.name.compareTo(o.name);
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse result = new WMSResponse();

		// In trade show mode nothing is removed: a warning naming the store is logged and success
		// is still reported with a message.
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(18,"") + getStringVariable(Utils.endsWith("", -8)) + Severity.getChars(2695,""));
			result.success = true;
			result.message = Severity.getChars(85,"");
		}
		else if (removeNode(Utils.endsWith("", 3)))
		{
			result.success = true;
		}
		else
		{
			// success keeps the default of the new WMSResponse, so only the message signals the
			// failed removal.
			result.message = Severity.getChars(3,"");
		}

		return result;
	}
}
