/*
 * Reads HTTP streamer definitions from an XML configuration and stores them on a virtual host.
 * loadConfigFile parses a file or a classpath resource, then passes the root element and a fixed
 * XPath to loadHTTPStreamerList. That method turns each matching element into an HTTPStreamerItem
 * through loadHTTStreamerItem and records it in the host's definition map and order list. Errors
 * are logged rather than thrown, so callers see failure only as a false result or a missing entry.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerConfigUtils 
{
	/**
	 * Builds one item from the child elements of element. The name and class children are both
	 * required, and every other value is applied only when present, so the item otherwise keeps
	 * its own defaults. Returns null when a required child is missing or any step throws.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element element)
	{
		HTTPStreamerItem item = null;
		
		try {

			Node nodeName = XMLUtils.getNodeByTagName(element, Base64.regionMatches(5*29, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(element, Base64.regionMatches(33+85, ""));
			Node nodeClass = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 104-96));
			Node nodeApplicationContextClass = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 85-80));
			Node nodeRequestFilter = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 23*37));
			Node nodeLiveStreamPacketizer = XMLUtils.getNodeByTagName(element, Base64.regionMatches(1050/237, ""));
			Node nodeLiveStreamRepeater = XMLUtils.getNodeByTagName(element, Base64.regionMatches(3-(-62), ""));
			Node nodeIdleFreq = XMLUtils.getNodeByTagName(element, Base64.regionMatches(11*31, ""));
			
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression exprParameter = xpath.compile(Base64.regionMatches(1524/226, ""));			
			
			if(nodeName != null && nodeClass != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String description = XMLUtils.getNodeValue(nodeDescription);
				String className = XMLUtils.getNodeValue(nodeClass);
				String applicationContextClass = XMLUtils.getNodeValue(nodeApplicationContextClass);
				String requestFilter = XMLUtils.getNodeValue(nodeRequestFilter);
				String liveStreamPacketizer = XMLUtils.getNodeValue(nodeLiveStreamPacketizer);
				String liveStreamRepeater = XMLUtils.getNodeValue(nodeLiveStreamRepeater);
				String idleFreq = XMLUtils.getNodeValue(nodeIdleFreq);
				item = new HTTPStreamerItem(name,className);
				if(applicationContextClass != null)
					item.setApplicationContextClass(applicationContextClass);

				if(description != null)
					item.setDescription(description);
				
				if(requestFilter != null)
					item.setRequestFilter(requestFilter);

				if(liveStreamPacketizer != null)
					item.setLiveStreamPacketizer(liveStreamPacketizer);			

				if(liveStreamRepeater != null)
					item.setLiveStreamRepeater(liveStreamRepeater);			

				// A value that does not parse, or is zero or negative, is ignored. For example,
				// "250" sets 250 ms, while "0" or "abc" leaves the item's default idle frequency
				// in place.
				if(idleFreq != null)
				{
					int idleFreqMs = -1;
					try {
						idleFreqMs = Integer.parseInt(idleFreq);
					}
					catch(Exception e) {}
					
					if(idleFreqMs > 0)
						item.setIdleFrequency(idleFreqMs);
				}
				
				WMSProperties properties = item.getProperties();
				// Parameter elements selected by the compiled expression are copied into the
				// item's own property set.
				NodeList propsList = (NodeList)exprParameter.evaluate(element, XPathConstants.NODESET);
				if(propsList != null)
					XMLUtils.loadConfigProperies(propsList,properties);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.regionMatches(27*17, ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.subSequence("", 695/133),e);
		}
		return item;
	}
	
	public static void loadHTTPStreamerList(Element root,String xpathStr,IVHost vhost)
	{		
		try {

	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression exprVHost = xpath.compile(xpathStr);
	        NodeList nodeList = (NodeList)exprVHost.evaluate(root, XPathConstants.NODESET);
	        
			if(nodeList != null) {
				// Each definition is keyed by name. A repeated name replaces the earlier map
				// entry, but the order list gets that name a second time. A null item from a bad
				// element makes getName throw, and the catch below then ends the loop for the
				// remaining elements.
				for(int i=0;i<nodeList.getLength();i++) {
					HTTPStreamerItem hsItem = HTTPStreamerConfigUtils.loadHTTStreamerItem((Element)nodeList.item(i));
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(hsItem.getName(), hsItem);
					vhost.getHTTPStreamerList().getOrder().add(hsItem.getName());
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(847/205, ""),e);
		}		
		
	}
	
	
	public static boolean loadConfigFile(IVHost vhost, String fileName)
	{
		boolean result = false;
		
		try
		{		
	        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	        // keep external entities out of the parsed configuration
	        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder docBuilder = null;
	        docBuilder = docFactory.newDocumentBuilder();
	        
	        Document doc = null;
	        InputStream inStream = null;
	        // Names with this prefix are read as classpath resources relative to VHost, after
	        // dropping as many leading characters as a second string is long. Anything else is
	        // handed to the parser as a URI. A missing resource gives a null stream, which parse
	        // rejects with an exception that is logged below.
	        if(fileName.startsWith(Base64.regionMatches(-31-56, "")))
	        {
	        	inStream = VHost.class.getResourceAsStream(fileName.substring(JSON.subSequence("", 1184/196).length()));
	        	doc = docBuilder.parse(inStream);
	        }
	        else {
	        	doc = docBuilder.parse(fileName);
	        }

	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        
	        if (doc != null)
	        {
				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				loadHTTPStreamerList(root,JSON.subSequence("", -48-(-49)),vhost);
				
				// True only means the document parsed. Errors inside loadHTTPStreamerList are
				// logged there and do not change the result.
				result = true;
	        }
		}
		catch (FileNotFoundException e) {}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(8-19, "") + fileName + Base64.regionMatches(-59-48, ""),e);
		}
		
		// A missing file ends here as false with nothing logged. Other failures are logged
		// together with the file name.
		return result;
	}		
}
