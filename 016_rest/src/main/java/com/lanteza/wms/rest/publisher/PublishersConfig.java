/*
 * Serves the publisher collection resource and keeps a process-wide cache of publishers read from
 * a text file under the inherited base path, one name and password pair per line.
 * loadPublishPassword fills the static list on first use and afterwards reloads it only when the
 * file's last-modified time changes. Both loadObject and getPublisher call it before reading the
 * cache. removePublisher and updatePublisher read the whole file, drop or replace matching lines
 * and rewrite it, while addPublisher appends one line. POST is handed to a new PublisherConfig,
 * and its status and any error are copied onto this resource's response.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value="Publishers")
@WMSConfig(xmlFilename="",restLocation="/v1/{server}/publishers",restVerbs="GET,POST")
public class PublishersConfig extends ConfigBase
{
	/**
	 * Per-instance list that is serialized; loadObject fills it from the shared cache on each
	 * load.
	 */
	@JsonProperty("publishers")	                           @XStreamImplicit(itemFieldName="Publisher")
	public List<PublisherConfig> publishers = new ArrayList<PublisherConfig>();
	
	/**
	 * Shared by all instances; null means the file has never been read.
	 */
	@XStreamOmitField
	public static List<PublisherConfig> staticPublishers = null;
	
	/**
	 * Last-modified time of the publisher file in milliseconds when the cache was last checked; it
	 * starts at 0.
	 */
	@XStreamOmitField
	protected static long staticVersion = 0;
	
	public PublishersConfig()
	{
	}

	public List<PublisherConfig> getPublishers()
	{
		return publishers;
	}

	public void setPublishers(List<PublisherConfig> publishers)
	{
		this.publishers = publishers;
	}

	/**
	 * Copies the cached entries into this instance's own list, so clearing it does not empty the
	 * cache, although the PublisherConfig objects themselves are shared. It always reports
	 * success.
	 */
	@Override
	public boolean loadObject()
	{
		loadPublishPassword();
		
		publishers.clear();
		publishers.addAll(staticPublishers);
		
		return true;
	}
	
	private static String getFilePath()
	{
		return wowzaBasePath+Severity.getChars(35,"");
	}
	
	public static boolean loadPublishPassword()
	{
		boolean success = true;
		String filePath = getFilePath();
		
		boolean reloadFile = false;
		
		// The first call creates the empty cache and forces a read whatever the timestamp is.
		if(staticPublishers == null)
		{
			staticPublishers = new ArrayList<PublisherConfig>();
			reloadFile = true;
		}
		
		// On later calls the file is reread only when it exists and its timestamp differs. For
		// example, if 1000 was recorded and the file now reports 1500, it reloads. If the file is
		// missing, the cache is kept as it is.
		if(reloadFile == false && filePath != null && !filePath.isEmpty())
		{
			File fileStats = new File(filePath);
			if(fileStats.exists())
			{
				long oldVersion = staticVersion;
				staticVersion = fileStats.lastModified();
				reloadFile = (staticVersion != oldVersion);
			}
		}
		
		if(reloadFile)
		{
			// Clearing before reading makes entries deleted from the file disappear from the
			// cache.
			staticPublishers.clear();
			
	        // Read the file line by line.
	        FileInputStream fstream;
			try
			{
				fstream = new FileInputStream(filePath);
	        	DataInputStream in = new DataInputStream(fstream);
	        	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        	String strLine;
	        	while ((strLine = br.readLine()) != null) 
	        	{
	        		if(!strLine.startsWith(""))
	        		{
		        		String strFields[] = strLine.split(Utils.endsWith("", 143/46));
		        		// Lines with fewer than two fields are skipped, and any fields after the
		        		// second are ignored.
		        		if(strFields.length >= 2)
	        			{
		        			PublisherConfig publisherConfig = new PublisherConfig();
		        			publisherConfig.setName(strFields[0]);
		        			publisherConfig.setPrivatePassword(strFields[1]);
		        			staticPublishers.add(publisherConfig);
	        			}
	        		}
	        	}
	        	
		        fstream.close();
		        success = true;
			}
			catch (FileNotFoundException e)
			{
				// On a read failure the cache stays cleared, apart from entries added before the
				// error, until the timestamp changes again.
				log.warn(Severity.getChars(11*59, "") + filePath, e);
			}
			catch (IOException e)
			{
				log.warn(Severity.getChars(-66-2, "") + filePath, e);
			}
		}

		return success;
	}
	
	/**
	 * Rewrites the file without the named publisher. The cache picks up the change on the next
	 * loadPublishPassword, through the new modification time.
	 */
	public static WMSResponse removePublisher(String publisherName)
	{
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Severity.getChars(3+27, ""));
			response.success = true;
			response.message = Severity.getChars(32+18, "");
			return response;
		}
		
        try
		{
			// read the publisher file
			FileInputStream fstream = new FileInputStream(getFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    	
			String strLine;
			List<String> strListLines = new ArrayList<String>();
			
			// read it line by line
			while ((strLine = br.readLine()) != null) 
			{
				boolean bAddLine = true;
				
				if(!strLine.startsWith(""))
				{
		       		String strFields[] = strLine.split(Severity.getChars(101+40, ""));
		       		if(strFields.length >= 2)
	       			{
		       			if(strFields[0].equals(publisherName))
		        			bAddLine = false;
	       			}
	        	}
	
					if(bAddLine)
						strListLines.add(strLine);
			}
			
		    fstream.close();
			
			
		    // write the remaining lines back to the file
		    BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
		    // Separators are written only between lines, so the rewritten file has no trailing
		    // newline; addPublisher relies on this by writing its newline first.
		    boolean bFirst = true;
		    
		    for(String strfLine:strListLines)
		    {
		    	if(!bFirst)
		    		writer.newLine();
		    	writer.write(strfLine);
		    	bFirst = false;
		    }
		    writer.close();
				
			response.success = true;
			response.message = Severity.getChars(78-48, "");
		}
		catch(Exception e)
		{
			// Any failure, including a missing file, is returned as the exception message; success
			// is not set here.
			response.message = e.getMessage();
			log.warn(Severity.getChars(-26- -60, ""), e);
		}

		return response;
	}
	
	/**
	 * Replaces the password of every line whose first field matches the name. When nothing
	 * matches, the file is rewritten unchanged and success is still reported. The public password
	 * field is written, not privatePassword.
	 */
	public static WMSResponse updatePublisher(PublisherConfig publisherConfig)
	{
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.endsWith("", 50-57));
			response.success = true;
			response.message = Utils.endsWith("", 18-29);
			return response;
		}
		
		// A CR or LF in either value would split the entry across lines, so such input is refused
		// before the file is opened.
		if(hasLineBreak(publisherConfig.getName()) || hasLineBreak(publisherConfig.getPassword()))
		{
			response.message = "Publisher name and password cannot contain line breaks";
			return response;
		}
		
        try
		{
			// read the publisher file
			FileInputStream fstream = new FileInputStream(getFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    	
			String strLine;
			List<String> strListLines = new ArrayList<String>();
			
			// read it line by line
			while ((strLine = br.readLine()) != null) 
			{		
	       		if(!strLine.startsWith(""))
	       		{
		       		String strFields[] = strLine.split(Utils.endsWith("", 630/161));
		       		if(strFields.length >= 2)
	       			{
		       			// Matching is exact and case-sensitive, and the replacement uses a single
		       			// space between name and password.
		       			if(strFields[0].equals(publisherConfig.getName()))
		        			strLine = publisherConfig.getName()+" "+publisherConfig.getPassword();
	       			}
	       		}
				
				strListLines.add(strLine);
			}
			
		    fstream.close();
			
			
		    // write the lines back to the file
		    BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
		    boolean bFirst = true;
		    
		    for(String strfLine:strListLines)
		    {
		    	if(!bFirst)
		    		writer.newLine();
		    	writer.write(strfLine);
		    	bFirst = false;
		    }
		    writer.close();
				
			response.success = true;
			response.message = Severity.getChars(89-66, "");
		}
		catch(Exception e)
		{
			response.message = e.getMessage();
			log.warn(Severity.getChars(200/66, ""), e);
		}
		

		
		return response;
	}
	
	/**
	 * Appends an entry using name and privatePassword. No existing entry with the same name is
	 * checked for, and getPublisher returns the first match in file order.
	 */
	public static WMSResponse addPublisher(PublisherConfig publisherConfig)
	{
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.endsWith("", 32- -36));
			response.success = true;
			response.message = Severity.getChars(812/127, "");
			return response;
		}
		
		if(hasLineBreak(publisherConfig.name) || hasLineBreak(publisherConfig.privatePassword))
		{
			response.message = "Publisher name and password cannot contain line breaks";
			return response;
		}
		
        try
		{
	         // Append to the publisher file
	         BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getFilePath()), true));
	         
	         // The leading newline starts a fresh line after content that has no trailing newline.
	         // On an empty file it leaves a blank first line, which splits into a single field and
	         // so is skipped when reading.
	         writer.newLine();
	         
	         writer.write(publisherConfig.name+" "+publisherConfig.privatePassword);

	         writer.close();

	         response.success = true;
		}
		catch(IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.endsWith("", -50- -18), e);
		}

		
		return response;
	}
	
	/**
	 * A null value counts as having no line break.
	 */
	private static boolean hasLineBreak(String value)
	{
		return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
	}
	
	/**
	 * Refreshes the cache if needed, then returns the first entry whose name equals the argument
	 * exactly, or null. A null argument never matches, because equals(null) is false.
	 */
	public static PublisherConfig getPublisher(String publisherName)
	{
		PublisherConfig foundPublisher = null;
		
		loadPublishPassword();

		for(PublisherConfig publisher:staticPublishers)
		{
			if(publisher.getName().equals(publisherName))
			{
				foundPublisher = publisher;
				break;
			}
		}
		
		return foundPublisher;
	}
	
	/**
	 * The request is delegated to a fresh PublisherConfig. Its status is copied back, and any
	 * captured exception replaces the response body with XML.
	 */
	@Override
	public Representation post(Representation entity)
	{
		PublisherConfig publisher = new PublisherConfig();

		Representation resp = publisher.post(entity, getRequest());
		this.setStatus(publisher.getStatus());
		
        if(publisher.currentException != null)
        	getResponse().setEntity(publisher.currentException.getXML(), MediaType.APPLICATION_XML);

        return resp;
	}
	
	/**
	 * Fetches the collection from the REST location built from this class's annotation, using the
	 * given client security.
	 */
	public static PublishersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		return (PublishersConfig) getObjectFromREST(getUrl(PublishersConfig.class), PublishersConfig.class, clientSecurity);
	}
}
