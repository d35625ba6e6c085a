/*
 * Serves the advanced video settings of one encode inside a transcoder template XML file, over a
 * REST path with GET and PUT. Each setting field carries an XPath into the Encode element whose
 * Name matches {encodeName}, so the vhost, template and encode keys must be in the string key map
 * before the base class reads or writes it. Existence is checked in two steps, first the template
 * file and then the encode's name in the loaded template. Before the XML is saved, updateXML adds
 * child elements that the template may lack.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("EncodeAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfigAdv extends ConfigBaseAdv
{
	/**
	 * Excluded from XStream output; getBaseDir overwrites it from the string variables each time
	 * the filename is built.
	 */
	@XStreamOmitField
	protected String vhost; 
	@XStreamOmitField
	public String templateName;	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String encodeName;

	/**
	 * The XPath reads the SkipFrameCount text of the matching encode, and a default of 0 is
	 * declared for when the value is absent.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "skipFrameCount", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/SkipFrameCount/text()", canRemove = true)
	public int skipFrameCount;

	/**
	 * Stored as a long although its declared default goes through defaultInt = 0; the XPath
	 * selects a Parameter by its Name text rather than by element name.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_preset", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.preset']/Value/text()", canRemove = true)
	public long nvenc_preset;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Video", name = "nvenc_rateControl", hasDefault = true, defaultInt = 0)
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Parameters/Parameter[Name='nvenc.rateControl']/Value/text()", canRemove = true)
	public long nvenc_rateControl;
	
	/**
	 * Each of the three registrations uses the same generated name as both key and field.
	 */
	public TranscoderEncodeConfigAdv()
	{
		addFieldForKeyMap(Severity.getChars(5,""),Severity.getChars(5,""));
		addFieldForKeyMap(Severity.getChars(25-22,""),Severity.getChars(25-22,""));
		addFieldForKeyMap(Utils.endsWith("",1593),Utils.endsWith("",1593));
	}
	
	/**
	 * initUrl is called only after all three names are in the string key map, and the field-key
	 * pairs are registered after it.
	 */
	public TranscoderEncodeConfigAdv(String vhost, String templateName, String encodeName)
	{
		this.vhost=vhost;
		this.templateName=templateName;
		this.encodeName=encodeName;
		
		addToStringKeyMap(Severity.getChars(99,""), vhost);
		addToStringKeyMap(Severity.getChars(53,""), templateName);
		addToStringKeyMap(Severity.getChars(1705,""), encodeName);
		
		initUrl();
		
		addFieldForKeyMap(Utils.endsWith("",50),Utils.endsWith("",50));
		addFieldForKeyMap(Severity.getChars(119,""),Severity.getChars(119,""));
		addFieldForKeyMap(Utils.endsWith("",222),Utils.endsWith("",222));
	}

	/**
	 * Replaces whatever list the base setup assigned with a new empty one.
	 */
	@Override
	protected void subConstructor(boolean bDefaultUseREST)
	{
		super.subConstructor(bDefaultUseREST);
		
		super.pathsForUndocumentedProperties = new ArrayList<String>();		
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The base init runs first, then three keys are copied from the incoming request.
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.getChars(682/181,""));
		addToStringKeyMapFromRequest(Severity.getChars(208/49,""));
		addToStringKeyMapFromRequest(Utils.endsWith("",3009));
	}
	
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	// overridden because this config is a subnode of a template file and is not its own file
	@Override
	protected boolean exists()
    {	
		// Any exception while building the filename or checking the file counts as a missing
		// template.
		boolean bTemplateExists = false;
    	try
    	{        	
    		String filename=getFilename();
    		bTemplateExists = (new File(filename)).exists();
    	}
    	catch(Exception e)
    	{
    	}
    		
		if(!bTemplateExists)
			return false;
		
		boolean bExists = false;
		
		// A template that fails to load, or has no encode whose name equals encodeName, makes the
		// result false.
		TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
		
		if(templateConfig.loadObject())
		{
			for (TranscoderEncodeConfig encodeConfig : templateConfig.getEncodes())
			{
				if(encodeConfig.encodeName.equals(encodeName))
				{
					bExists = true;
					break;
				}
			}
		}
		return bExists;
    }

	/**
	 * Kept as a separate overridable factory so a subclass can supply its own template object to
	 * exists.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhost, templateName);
	}
		
	protected String getBaseDir()
	{
		// Reassigns the vhost field from the string variables before the directory is looked up,
		// so the field tracks the request or constructor value.
		vhost=getStringVariable(Utils.endsWith("",127));
		
		String vHostDir = VHostsConfig.getVHostDir(vhost);
		vHostDir+=Severity.getChars(35,"");
		
		return vHostDir;
	}

	@Override
	public String getFilename()
	{
		// For the template "{templateName}.xml" pattern, the result is the vhost directory plus
		// its suffix plus that file name.
		return getBaseDir() + "" + getXMLFilename();
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	// adds nodes that may be missing from the template XML
	@Override
	protected boolean updateXML(Document xml)
	{
		// The base result is returned unchanged; addMissingNode always returns true, so its result
		// is not used.
		boolean r = super.updateXML(xml);
		
		addMissingNode(xml, Severity.getChars(100,""), "");
		addMissingNode(xml, Severity.getChars(195/63,""), "");
		
		return r;
	}
	
	/**
	 * Looks up a public field by name, resolves the XPath from its WMSXMLVariable annotation, and
	 * appends a child element with defaultValue as text when a matching element lacks it. No node
	 * is added if the field has no annotation or the XPath matches nothing. Every exception,
	 * including a missing field, is printed and still returns true.
	 */
	private final boolean addMissingNode(Document xml, String fieldName, String defaultValue)
	{		
		try
		{ 
			XPath xPath = XPathFactory.newInstance().newXPath();
			Element elem = xml.getDocumentElement();
			Field field = getClass().getField(fieldName);
			field.setAccessible(true);
			boolean bFound = false;
			
			WMSXMLVariable annField;
			if ((annField = field.getAnnotation(WMSXMLVariable.class)) != null)
			{
				String xpathStr = getXPath(annField);
				xpathStr=resolveVariables(xpathStr);
				XPathExpression xpath = xPath.compile(xpathStr);	
			  	Node node = (Node) xpath.evaluate(elem, XPathConstants.NODE); 
			  				  	
				if(node != null)
				{
					// Climbs from the matched text node to its element and then to that element's
					// parent. For the skipFrameCount XPath, this goes from the text to
					// SkipFrameCount to Video, so a new child goes under Video.
					node = node.getParentNode().getParentNode();
					if(node.hasChildNodes())
				  	{
						NodeList t = node.getChildNodes();
						t.getLength();
						
						// Only direct children are scanned, and any one child with the wanted name
						// prevents a duplicate from being added.
						for(int i=0;i<t.getLength();i++)
				        {		  				        		
							Node tempNode = t.item(i);
							
							if(tempNode.getNodeName().equals(Severity.getChars(876/131,"")))
								bFound = true;
				        }						
					
						if(!bFound)
						{
							Element newNameNode = xml.createElement(Utils.endsWith("",1599));
							newNameNode.appendChild(xml.createTextNode(defaultValue));
							node.appendChild(newNameNode);
						}
				  	}
				}
			}  
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return true;		
	}
	
	/**
	 * The URL is built from the keys and the TranscoderEncodeConfig class, and the fetched object
	 * is cast to this class.
	 */
	public static TranscoderEncodeConfigAdv getObjectFromREST(String vhostName, String templateName, String encodeName, String sectionName, WMSClientSecurity clientSecurityInfo)
	{						
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Utils.endsWith("",13), vhostName);
		keys.put(Severity.getChars(169/56,""), templateName);
		keys.put(Severity.getChars(7,""), encodeName);
		
		String restURL = getUrl(keys, TranscoderEncodeConfig.class);
		
		return (TranscoderEncodeConfigAdv)getObjectFromREST(restURL, TranscoderEncodeConfigAdv.class, clientSecurityInfo);
	}

}
