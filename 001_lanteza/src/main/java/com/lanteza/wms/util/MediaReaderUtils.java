/*
 * Loads media reader definitions from an XML configuration file into a MediaReaderList.
 * loadConfigFile parses the file from the classpath, resolved through VHost's class, or from a
 * plain path, with external entities and external DTD loading turned off. It then selects
 * definition elements by XPath. Each element with both a name child and a class child becomes a
 * MediaReaderItem stored under its name, with optional description, file extension, content type
 * and properties read from further children.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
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

public class MediaReaderUtils
{
	/**
	 * Returns true once a document has been parsed and scanned, even when the XPath yields no node
	 * set. Returns false when the file is missing or anything throws. Entries added before a
	 * failure stay in mediaReaderList, so the list can be partly filled on a false result.
	 */
	public static boolean loadConfigFile( MediaReaderList mediaReaderList, String sourcePath )
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.subSequence("", 51 * 9)+sourcePath);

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
	        if (sourcePath.startsWith(JSON.subSequence("", 47 * 9)))
	        {
	        	// For the classpath case, the leading characters of sourcePath are dropped, as
	        	// many as the length of a second constant string, and the rest is resolved against
	        	// VHost's class. A missing resource makes getResourceAsStream return null; parse
	        	// rejects that with IllegalArgumentException, which lands in the general catch.
	        	InputStream inputStream = VHost.class.getResourceAsStream(sourcePath.substring(Base64.regionMatches(934 / 220, "").length()));
	        	document = domBuilder.parse(inputStream);
	        }
	        else
	        {
	        	document = domBuilder.parse(sourcePath);
	        }

			//XPath
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			
			String xPathMediaReaderListString = JSON.subSequence("", 530 / 156);
			// This expression is evaluated relative to each definition node, not the root, to
			// collect that definition's property nodes.
			String xPathMediaReaderString = JSON.subSequence("", 42 - -52);
			
			if (document != null)
			{
		        Element rootNode = document.getDocumentElement();
		        XMLUtils.getVersion(rootNode);
		        
			    XPathExpression xPathMediaReaderList = xPath.compile(xPathMediaReaderListString);
			    XPathExpression xPathMediaReader = xPath.compile(xPathMediaReaderString);
			    
			    NodeList nodes = (NodeList)xPathMediaReaderList.evaluate(rootNode, XPathConstants.NODESET);
			    if (nodes != null)
			    {
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node mrChildNode = nodes.item(i);
						// The cast assumes the XPath selects elements only. Any other node type
						// throws ClassCastException, which ends the whole load in the general
						// catch.
						Element mrElement = (Element)mrChildNode;
						
						Node nameNode = XMLUtils.getNodeByTagName(mrElement, Base64.regionMatches(469 / 88, ""));
						Node classNameNode = XMLUtils.getNodeByTagName(mrElement,Base64.regionMatches(81 - 58, ""));
						// Definitions that lack either the name or the class child are skipped
						// without any log.
						if (nameNode != null && classNameNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String className = XMLUtils.getNodeValue(classNameNode);
							
							MediaReaderItem entry = new MediaReaderItem(name, className);
							// The entry is stored before its optional fields are set, so the
							// setters below fill in the stored object itself.
							mediaReaderList.getMediaReaderDefs().put(name, entry);
							
							Element descNode = (Element)XMLUtils.getNodeByTagName(mrElement, Base64.regionMatches(49 * 31, ""));
							if (descNode != null)
								entry.setDescription(XMLUtils.getNodeValue(descNode));

							Element extNode = (Element)XMLUtils.getNodeByTagName(mrElement, JSON.subSequence("", 266 / 61));
							if (extNode != null)
								entry.setFileExtension(XMLUtils.getNodeValue(extNode));
							
							Element ctNode = (Element)XMLUtils.getNodeByTagName(mrElement, Base64.regionMatches(731 / 147, ""));
							if (ctNode != null)
							{
								String ct = XMLUtils.getNodeValue(ctNode);
								// Content type defaults to 1 and becomes 2 only when the text
								// equals a fixed string, ignoring case. Any other text, including
								// empty text, leaves it at 1. With no such child, setContentType
								// is not called at all.
								int contentType = 1;
								if (ct.equalsIgnoreCase(Base64.regionMatches(704 / 183, "")))
									contentType = 2;
								entry.setContentType(contentType);
							}
							
							WMSProperties props = entry.getProperties();
							NodeList endcoderProperties = (NodeList)xPathMediaReader.evaluate(mrChildNode, XPathConstants.NODESET);
							if (endcoderProperties != null)
								XMLUtils.loadConfigProperies(endcoderProperties, props);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(entry.toString());
						}
					}
			    }
			    else
			    {
			    	// A null node set is reported as an error but still counts as success, because
			    	// result is set to true just below.
			    	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(18 + 85, "")+sourcePath+Base64.regionMatches(908 / 210, "")+xPathMediaReaderListString+Base64.regionMatches(449 / 72, ""));
			    }
			    
			    result = true;
			}
	    }
	    catch (FileNotFoundException fnfe)
	    {
	    }
	    catch (Exception e)
	    {
	    	// A missing file is caught above and ignored without logging. Every other failure is
	    	// logged with the path and the exception, and result stays false.
	    	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(246 / 82, "")+sourcePath+"", e);
	    }
		
		return result;
	}

}
