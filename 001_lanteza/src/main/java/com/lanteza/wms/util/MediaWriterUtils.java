/*
 * Provides a layered property lookup for media writer settings and loads media writer definitions
 * from XML into a MediaWriterList. loadConfigFile follows the same parse-and-scan path as the
 * reader loader: a classpath or file source with external entities and DTDs disabled, an XPath for
 * definition elements, then a second XPath per element for its properties. Each element with name
 * and class children becomes a MediaWriterItem with an optional description and file extension.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Passes no writer entry, so only the stream's application-level media writer properties can
	 * override defaultValue.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}

	/**
	 * Each source is queried with the value found so far as its fallback: first the entry's own
	 * properties, then the media writer properties of the stream's application instance, which are
	 * consulted last. With both entry and stream null, defaultValue comes back unchanged.
	 */
	public static String getPropertyString(MediaWriterItem entry, IMediaStream stream, String name, String defaultValue)
	{
		String result = defaultValue;
		
		if (entry != null)
			result = entry.getProperties().getPropertyStr(name, result);

		if (stream != null)
			result = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, result);
		
		return result;
	}
	
	/**
	 * Returns true after a document has been parsed and scanned, and false if the file is missing
	 * or anything throws. Definitions put before a failure remain in mediaWriterList.
	 */
	public static boolean loadConfigFile( MediaWriterList mediaWriterList, String sourcePath )
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.subSequence("", 683 / 197)+sourcePath);

		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document document = null;
	        if (sourcePath.startsWith(Base64.regionMatches(-60 - 63, "")))
	        {
	        	// Drops as many leading characters as a second constant string is long, then loads
	        	// the rest as a resource relative to VHost. A null stream from a missing resource
	        	// is rejected by parse and handled by the general catch.
	        	InputStream inputStream = VHost.class.getResourceAsStream(sourcePath.substring(Base64.regionMatches(47 * 27, "").length()));
	        	document = domBuilder.parse(inputStream);
	        }
	        else
	        {
	        	document = domBuilder.parse(sourcePath);
	        }

			//XPath
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			String xPathMediaWriterListString = JSON.subSequence("", 37 * 21);
			// The second expression runs per definition node to pick out that definition's
			// property nodes.
			String xPathMediaWriterString = Base64.regionMatches(63 * 45, "");
			
			if (document != null)
			{
		        Element rootNode = document.getDocumentElement();
		        XMLUtils.getVersion(rootNode);
		        
			    XPathExpression xPathMediaWriterList = xPath.compile(xPathMediaWriterListString);
			    XPathExpression xPathMediaWriter = xPath.compile(xPathMediaWriterString);
			    
			    NodeList nodes = (NodeList)xPathMediaWriterList.evaluate(rootNode, XPathConstants.NODESET);
			    if (nodes != null)
			    {
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node mrChildNode = nodes.item(i);
						// A selected node that is not an Element throws ClassCastException here,
						// which aborts the rest of the scan.
						Element mrElement = (Element)mrChildNode;
						
						Node nameNode = XMLUtils.getNodeByTagName(mrElement, Base64.regionMatches(25 * 55, ""));
						Node classNameNode = XMLUtils.getNodeByTagName(mrElement, Base64.regionMatches(21 * 43, ""));
						// Elements missing the name or class child are passed over silently.
						if (nameNode != null && classNameNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNameNode);
							
							MediaWriterItem entry = new MediaWriterItem(name, className);
							// The entry is stored first; the description and extension setters
							// below then update the stored object.
							mediaWriterList.getMediaWriterDefs().put(name, entry);
							
							Element descNode = (Element)XMLUtils.getNodeByTagName(mrElement, Base64.regionMatches(7 * 63, ""));
							if (descNode != null)
								entry.setDescription(XMLUtils.getNodeValue(descNode));

							Element extNode = (Element)XMLUtils.getNodeByTagName(mrElement, Base64.regionMatches(948 / 235, ""));
							if (extNode != null)
								entry.setFileExtension(XMLUtils.getNodeValue(extNode));
							
							WMSProperties props = entry.getProperties();
							NodeList endcoderProperties = (NodeList)xPathMediaWriter.evaluate(mrChildNode, XPathConstants.NODESET);
							if (endcoderProperties != null)
								XMLUtils.loadConfigProperies(endcoderProperties, props);
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(entry.toString());
						}
					}
			    }
			    else
			    {
			    	// A null node set is only logged; the method still returns true.
			    	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(883 / 144, "")+sourcePath+Base64.regionMatches(93 - 62, "")+xPathMediaWriterListString+JSON.subSequence("", 1116 / 179));
			    }
			    
			    result = true;
			}
	    }
	    catch (FileNotFoundException fnfe)
	    {
	    }
	    catch (Exception e)
	    {
	    	// FileNotFoundException is swallowed above without a log. Any other exception is
	    	// logged with the path, and false is returned.
	    	WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.subSequence("", 1264 / 237)+sourcePath+"", e);
	    }
		
		return result;
	}

}
