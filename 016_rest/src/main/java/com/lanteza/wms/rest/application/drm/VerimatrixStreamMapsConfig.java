/*
 * Manages a plain-text file that maps stream names to resource settings, together with the
 * Application.xml property that holds the file's path. loadXMLNode first loads the XML through the
 * base class. It then expands the path through pathMap, which setPathMap fills, and parses each
 * line of the file into a VerimatrixStreamMapConfig entry numbered in file order. saveObjectToFile
 * saves the XML first and then rewrites the whole map file from the list, sorted by order. version
 * is set to the file's last-modified time, and the list is exposed as repeated
 * "VerimatrixStreamMap" elements and as a JSON array.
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
import com.lanteza.wms.rest.WMSXMLList;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSConfig(xmlFilename="Application.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/verimatrixmapfile", restVerbs = "GET,PUT")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * The path is stored unexpanded; both load and save expand it through pathMap each time they
	 * run.
	 */
	@JsonProperty(value = "filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixStreamToResourceMapperPath",defaultValue="")
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	/**
	 * XStreamImplicit writes each entry as a repeated element with no wrapper; loadXMLNode clears
	 * and refills this same list instance.
	 */
	@JsonProperty(value = "verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
	@WMSXMLList(keyName="",keyxpath="", xpath="")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();

	public String getDrmVerimatrixStreamToResourceMapperPath()
	{
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath)
	{
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}

	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList()
	{
		return verimatrixStreamMapList;
	}

	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList)
	{
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}
	
	public VerimatrixStreamMapsConfig()
	{
	}

	/**
	 * Delegates to the base class only, and keeps no local copy of the application name.
	 */
	public VerimatrixStreamMapsConfig(String server, String application)
	{
		super(server, application);
	}
	
	/**
	 * The empty query string means nothing is added to the URL.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String server, String application, WMSClientSecurity security)
	{
		return getObjectFromREST(server,application, "",security);
	}
	
	/**
	 * The query string is URL-encoded with the charset name returned by Severity.getChars and
	 * joined straight onto the URL. If the encoding fails, the failure is logged and the URL is
	 * used without the query string.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String server, String application, String queryString, WMSClientSecurity security)
	{
		Map argMap = new HashMap();
		argMap.put(Severity.getChars(6,""), server);
		argMap.put(Utils.endsWith("",24), application);
		String url = getUrl(argMap, VerimatrixStreamMapsConfig.class);
		if(queryString!=null && !queryString.isEmpty())
		{
			try
			{
				url = url + ""+URLEncoder.encode(queryString, Severity.getChars(97,""));
			}
			catch (UnsupportedEncodingException e)
			{
				log.warn(Severity.getChars(-69,"")+queryString, e);
			}
		}
		return (VerimatrixStreamMapsConfig)getObjectFromREST(url, VerimatrixStreamMapsConfig.class,security);
	}

	/**
	 * Returns true only when the base load succeeds and the map file exists and is read without an
	 * IOException; if the file is missing, the result is false with an empty list.
	 */
	@Override
	public boolean loadXMLNode(Node configAppNode, String configFilePath)
	{
		boolean ok = false;
		if(super.loadXMLNode(configAppNode, configFilePath))
		{
			
			// This must run before expansion, because expandEnvironmentVariables reads pathMap.
			setPathMap();
			
			String filename = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			
			// the query parameter can name a different map file
			if(queryParam!=null && queryParam.toLowerCase().startsWith(Utils.endsWith("",4)))
			{
				// Everything after the first nine characters becomes the new path, and it also
				// replaces the field, so a later saveObjectToFile writes to this file.
				String newFilename = queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath = newFilename;
				filename = SystemUtils.expandEnvironmentVariables(newFilename, pathMap);
			}
			
			// The list is cleared before the file check, so a reload never keeps stale entries,
			// even when the file is missing.
			verimatrixStreamMapList.clear();
			
			if(filename!=null && !filename.isEmpty())
			{
				try
				{
					File fileHandle = new File(filename);
					if(fileHandle.exists())
					{
						// Stores the modification time in milliseconds as a decimal string.
						version = fileHandle.lastModified()+"";
						
						FileInputStream fstream = new FileInputStream(filename);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						
						String strLine;
						int order = 0;
						while ((strLine = br.readLine()) != null)   
						{
							String[] toks = strLine.split("");
							// Lines that do not split into exactly two tokens are skipped and use
							// no order number, so numbering stays 0, 1, 2 over the lines that are
							// kept.
							if(toks.length==2)
							{
								// Drops the first and last character of the second token; for
								// example, a five-character token keeps its middle three
								// characters.
								toks[1] = toks[1].substring(1, toks[1].length()-1);
								VerimatrixStreamMapConfig smc = new VerimatrixStreamMapConfig();
								smc.streamName = toks[0];
								smc.order = order++;
								
								String[] toks2 = toks[1].split("");
								for(int i=0;i<toks2.length;i++)
								{
									// Only pieces that split into exactly a name and a value are
									// used. The name is lower-cased and trimmed, the value is used
									// as is, and unrecognised names are ignored.
									String[] toks3 = toks2[i].split("");
									if(toks3.length==2)
									{
										
										String name = toks3[0].toLowerCase().trim();
										// A non-numeric count is swallowed here; that field stays
										// 0, but the entry is still added.
										try
										{
											if(name.equals(Utils.endsWith("",52)))
												smc.resID = toks3[1];
											if(name.equals(Utils.endsWith("",-44)))
												smc.posCount = Integer.parseInt(toks3[1]);
											if(name.equals(Utils.endsWith("",1275)))
												smc.keyInterval = Integer.parseInt(toks3[1]);
										}
										catch(NumberFormatException e)
										{
										}
										
									}
								}
								
								verimatrixStreamMapList.add(smc);
							}
						}
						
						// Closing the DataInputStream also closes the FileInputStream it wraps.
						in.close();
	
						// Sorting sorts by order, which was assigned in file order, so the list
						// keeps its file sequence.
						Collections.sort(verimatrixStreamMapList);
						
						ok = true;
					}
				}
				catch (FileNotFoundException e)
				{
					log.warn(Utils.endsWith("",17)+configFilePath, e);
				}
				catch (IOException e)
				{
					log.warn(Severity.getChars(94,"")+configFilePath, e);
				}
			}
		}
		return ok;
	}
	
	/**
	 * In trade-show mode this reports success without writing the XML or the map file. Otherwise
	 * the XML is saved first, and a failure there is returned before the map file is touched.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String configFilePath)
	{
		WMSResponse response = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Severity.getChars(6,"")+configFilePath+Severity.getChars(51,""));
			response.success = true;
			response.message = Utils.endsWith("",58);
			return response;
		}
		
		response = super.saveObjectToFile(configFilePath);
		if(!response.isSuccess())
		{
			return response;
		}
		
		setPathMap();
		
		String filename = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
		
		// A null saveFieldList means every field is being saved; a non-null list must contain this
		// key for the map file to be rewritten.
		if((saveFieldList!=null && !saveFieldList.contains(Utils.endsWith("",3))) || filename==null || filename.isEmpty())
			return response;
		

		// The file is written in order-value sequence, and the next load renumbers the entries 0,
		// 1, 2 in that same sequence.
		Collections.sort(verimatrixStreamMapList);

		try
		{
			File fileHandle = new File(filename);
			
			// Passing false to FileWriter truncates the file, so entries missing from the list
			// disappear from disk.
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileHandle,false));
			
			Iterator<VerimatrixStreamMapConfig> it = verimatrixStreamMapList.iterator();
			while(it.hasNext())
			{

				VerimatrixStreamMapConfig smc = it.next();
				// Each line is built from streamName and the resource ID, position count and key
				// interval, joined by fixed separator strings.
				String line = "";
				line += smc.streamName;
				line += Utils.endsWith("",86);
				line += Utils.endsWith("",343)+smc.resID+"";
				line += Severity.getChars(74,"")+smc.posCount+"";
				line += Severity.getChars(4,"")+smc.keyInterval+"";
				writer.write(line);
				writer.newLine();
			}
			
			writer.close();

			response.success = true;
			response.message = Utils.endsWith("",-22);
				
		}
		catch (Exception e)
		{
			// Only the message is replaced here, so success keeps the value returned by the base
			// save.
			response.message = e.getMessage();
			log.warn(Severity.getChars(122,"")+filename, e);
		}
		return response;
	}
	
	/**
	 * Holds one mapping line. Entries compare only by order, and the other fields do not affect
	 * sorting.
	 */
	@JsonAutoDetect(value = JsonMethod.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename="")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		/**
		 * Kept out of XStream output, and it is neither read nor written by the map-file load and
		 * save.
		 */
		@XStreamOmitField
		protected boolean removed;
		
		@JsonProperty(value = "streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		
		@JsonProperty(value = "order")
		@XStreamAlias("Order")
		protected int order;
		
		@JsonProperty(value = "resID")
		@XStreamAlias("ResID")
		protected String resID;
		
		@JsonProperty(value = "posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		
		@JsonProperty(value = "keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;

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

		public String getResID()
		{
			return resID;
		}

		public void setResID(String resID)
		{
			this.resID = resID;
		}

		public int getPosCount()
		{
			return posCount;
		}

		public void setPosCount(int posCount)
		{
			this.posCount = posCount;
		}

		public int getKeyInterval()
		{
			return keyInterval;
		}

		public void setKeyInterval(int keyInterval)
		{
			this.keyInterval = keyInterval;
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
		 * Sorts in ascending order; for example, order 2 against order 5 gives -1. Entries with
		 * equal order compare as 0, and Collections.sort is stable, so they keep their list
		 * positions.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig smc)
		{
			if(order>smc.order)
				return 1;
			if(order<smc.order)
				return -1;
			return 0;
		}
		
	}
	
	/**
	 * Delegates entirely to the base class, so the list entries get no validation of their own
	 * here.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		return super.isValid(ctx);
	}

	/**
	 * Reports only the base class's warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}


	
}
