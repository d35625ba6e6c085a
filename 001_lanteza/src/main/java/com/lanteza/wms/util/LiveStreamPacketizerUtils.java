/*
 * Reads live stream packetizer definitions from an XML configuration into a virtual host's
 * packetizer definition map. loadConfigFile parses a file URI or a prefixed classpath resource,
 * then passes the root element and a fixed XPath to loadLiveStreamPacketizerList. That method
 * builds one LiveStreamPacketizerItem per matching element through loadLiveStreamPacketizerItem.
 * Failures are logged through the ownClass logger instead of being thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Logger key shared by every method here.
	 */
	private static final Class<LiveStreamPacketizerUtils> ownClass = LiveStreamPacketizerUtils.class;
	
	/**
	 * The name and class child elements are both required; without both, an error is logged and
	 * null is returned. The repeater player class, receiver class, repeater flag and description
	 * are applied only when present, and parameter elements are copied into the item's properties.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element element)
	{
		LiveStreamPacketizerItem item = null;
		
		try {

			Node nodeName = XMLUtils.getNodeByTagName(element, Base64.regionMatches(-52-38, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 58+83));
			Node nodeClass = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 923/247));
			Node nodeRepeater = XMLUtils.getNodeByTagName(element, Base64.regionMatches(-10-(-40), ""));
			Node nodeLiveStreamRepeaterPlayerClass = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 120+61));
			Node nodeLiveStreamRepeaterReceiverClass = XMLUtils.getNodeByTagName(element, Base64.regionMatches(-42-3, ""));
			
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression exprParameter = xpath.compile(JSON.subSequence("", 9*31));			
			
			if(nodeName != null && nodeClass != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String description = XMLUtils.getNodeValue(nodeDescription);
				String className = XMLUtils.getNodeValue(nodeClass);
				String liveStreamRepeaterPlayerClass = XMLUtils.getNodeValue(nodeLiveStreamRepeaterPlayerClass);
				String liveStreamRepeaterReceiverClass = XMLUtils.getNodeValue(nodeLiveStreamRepeaterReceiverClass);
				String repeater = XMLUtils.getNodeValue(nodeRepeater);

				item = new LiveStreamPacketizerItem(name,className);
				if(liveStreamRepeaterPlayerClass != null)
					item.setLiveRepeaterPlayerClass(liveStreamRepeaterPlayerClass);

				if(liveStreamRepeaterReceiverClass != null)
					item.setLiveRepeaterReceiverClass(liveStreamRepeaterReceiverClass);
				
				// Without a repeater element, the item's own repeater default stays in place.
				if(repeater != null)
				{
					boolean bRepeater = (repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
					item.setRepeater(bRepeater);
				}

				if(description != null)
					item.setDescription(description);
				
				WMSProperties properties = item.getProperties();
				NodeList propsList = (NodeList)exprParameter.evaluate(element, XPathConstants.NODESET);
				if(propsList != null)
					XMLUtils.loadConfigProperies(propsList,properties);
				
				WMSLoggerFactory.getLogger(ownClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(-66-(-57), ""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(625/148, ""),e);
		}
		return item;
	}
	
	public static void loadLiveStreamPacketizerList(Element root,String xpathStr,IVHost vhost)
	{		
		try {

	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression exprVHost = xpath.compile(xpathStr);
	        NodeList nodeList = (NodeList)exprVHost.evaluate(root, XPathConstants.NODESET);
	        
			if(nodeList != null) {
				// Unlike the HTTP streamer loader, no order list is kept: definitions go only into
				// the map, where a repeated name replaces the earlier item. A null item from an
				// element lacking a name or class makes getName throw, and the catch then skips
				// all remaining elements.
				for(int i=0;i<nodeList.getLength();i++)
				{
					LiveStreamPacketizerItem lspItem = LiveStreamPacketizerUtils.loadLiveStreamPacketizerItem((Element)nodeList.item(i));
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(lspItem.getName(), lspItem);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(120/35, ""),e);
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
	        // A name with this prefix is loaded from the classpath relative to VHost, after
	        // dropping as many leading characters as a second string is long. Anything else goes
	        // to the parser as a URI. A missing resource yields a null stream that parse rejects,
	        // and that exception is logged below.
	        if(fileName.startsWith(JSON.subSequence("", 7*43)))
	        {
	        	inStream = VHost.class.getResourceAsStream(fileName.substring(Base64.regionMatches(8-(-17), "").length()));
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
				loadLiveStreamPacketizerList(root,JSON.subSequence("", 15+109),vhost);
				
				// Set once the document has parsed. Failures inside the list loader are logged
				// there and leave this true.
				result = true;
	        }
		}
		catch (FileNotFoundException e) {}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(723/203, "") + fileName + Base64.regionMatches(45*55, ""),e);
		}
		
		// A missing file returns false here and logs nothing. Other failures are logged with the
		// file name.
		return result;
	}		
}
