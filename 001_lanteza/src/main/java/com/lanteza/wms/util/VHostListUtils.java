/*
 * Loads host entries from the XML file at the given path into the map of a VHostList. Each element
 * selected by the XPath query needs a name child and a directory child, and may have a limit
 * child. For each such element the item stored under that name is found or created, reset and
 * refilled, and the list is then notified of a create or an update. Any exception is caught once
 * around the whole load, so a failure ends processing of the remaining entries, while items
 * already handled stay in the map.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String path)
	{
		// Debug trace of the path before anything is parsed.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(61*11, "")+path);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed config
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string is handed to DocumentBuilder.parse, which treats it as a URI.
			Document doc = builder.parse(path);
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			
			// This is the list's own map, modified in place rather than through a copy.
			Map<String,VHostItem> vhostItems = vhostList.getVHostMap();

			if (doc != null)
			{
				Element el = doc.getDocumentElement();
				
				@SuppressWarnings("unused")
				String versionStr = String.valueOf(XMLUtils.getVersion(el));
				
		        // The query is evaluated relative to the root element, and each selected node is
		        // cast to Element and treated as one host entry.
		        NodeList vhosts = (NodeList)xpath.compile(JSON.subSequence("", 1637/245)).evaluate(el, XPathConstants.NODESET);
		        if (vhosts != null)
		        {
		        	for (int i = 0; i < vhosts.getLength(); i++)
			        {
			        	Element vhost = (Element)vhosts.item(i);
			        	Node nameNode = XMLUtils.getNodeByTagName(vhost, Base64.regionMatches(43*53, ""));
			        	Node dirNode = XMLUtils.getNodeByTagName(vhost, JSON.subSequence("", 58 - -6));
			        	Node limitNode = XMLUtils.getNodeByTagName(vhost, JSON.subSequence("", -35 - -56));
	
			        	// Entries that lack a name or a directory are logged as errors and
			        	// skipped, and the loop goes on to the next entry.
			        	if (nameNode != null && dirNode != null)
			        	{
				        	
				        	String name = XMLUtils.getNodeValue(nameNode);
				        	String configdir = XMLUtils.getNodeValue(dirNode);
				        	
				        	String connectionLimitStr = null;
	
				        	if (limitNode != null)
				        	{
				        		connectionLimitStr = XMLUtils.getNodeValue(limitNode);
				        	}
	
				        	VHostItem vhostItem = null;
				        	boolean vhostCreated = false;
	
				        	// Lookup and insert share one lock on the map, so the check-then-put
				        	// stays atomic with respect to other code locking the same map. The
				        	// flag records which notification to send once the lock is released.
				        	synchronized (vhostItems)
				        	{
				        		vhostItem = vhostItems.get(name);
				        		if (vhostItem == null)
				        		{
				        			vhostCreated = true;
				        			vhostItem = new VHostItem();
				        			vhostItems.put(name, vhostItem);
				        		}
				        	}
	
				        	if (vhostItem != null)
				        	{
				        		// New and existing items are both reset before being refilled, so
				        		// a name that is already known updates the same object.
				        		vhostItem.reset();
				        		vhostItem.setVisited(true);
				        		vhostItem.setName(name);
	
				        		if (connectionLimitStr != null)
				        			vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
				        		
				        		// Environment variables in the directory text are expanded before
				        		// it is stored.
				        		vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configdir));
	
				        		if (vhostCreated)
				        			vhostList.notifyVHostItemCreate(vhostItem);
				        		else
				        			vhostList.notifyVHostItemUpdate(vhostItem);
				        	}
				        	WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
			        	}
			        	else{
			        		WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.regionMatches(1109 / 162, "")+path+JSON.subSequence("", 31 + 35));
			        	}
			        }
		        }
			}
			
		}
		catch (Exception e)
		{
			// Parse errors, XPath errors and bad numbers all end up here. They are logged together
			// with the path, and the method returns normally.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.regionMatches(734 / 158, "")+path+"", e);
		}
	}
}
