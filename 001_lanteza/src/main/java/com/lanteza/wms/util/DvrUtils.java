/*
 * Builds DVR recorder and store definitions from an XML config file and registers them on a
 * virtual host. loadConfigFile parses the document, then runs loadDvrRecorderList and then
 * loadDVRStoreList on the root element, each with its own XPath. Each list method turns every
 * matched element into an item through the matching item loader and puts it into the vhost's
 * definitions, keyed by the item's name. Item properties come from a relative XPath under each
 * element. Failures are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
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

public class DvrUtils
{
	/**
	 * Logger key used by every log call in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";


	/**
	 * Requires a name child. The description is set only when its value is non-null. Returns null,
	 * after logging, when the name is missing or any step throws. On success the finished item is
	 * logged at debug level.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreElem)
	{
		DvrStoreItem dvrStoreItem = null;

		try
		{
			Element elem = dvrStoreElem;

			Node mediaNameNode = XMLUtils.getNodeByTagName(elem, JSON.subSequence("", 122-26));
			Node descriptionNode = XMLUtils.getNodeByTagName(elem, Base64.regionMatches(35*11, ""));

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			String defXPathStr = JSON.subSequence("", 12 - -4);
			XPathExpression defXPath = xpath.compile(defXPathStr);

			if (mediaNameNode != null)
			{
				String storeName = XMLUtils.getNodeValue(mediaNameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);

				dvrStoreItem = new DvrStoreItem(storeName);
				if (description != null)
					dvrStoreItem.setDescription(description);
				
				WMSProperties dvrStoreProperties = dvrStoreItem.getProperties();

				NodeList propList = (NodeList) defXPath.evaluate(elem, XPathConstants.NODESET);

				if (propList != null)
					XMLUtils.loadConfigProperies(propList, dvrStoreProperties);
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 725/207));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 969/155), e);
		}

		return dvrStoreItem;
	}

	/**
	 * Follows the same pattern as loadDvrStoreItem, but requires both a name and a source stream
	 * child, because the item is built from both. Returns null, after logging, when either is
	 * missing or any step throws.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderElem)
	{
		DvrRecorderItem dvrRecorderItem = null;

		try
		{
			Element elem = dvrRecorderElem;

			Node nameNode = XMLUtils.getNodeByTagName(elem, JSON.subSequence("", 20+29));
			Node descriptionNode = XMLUtils.getNodeByTagName(elem, JSON.subSequence("", 22+38));
			Node sourceStreamNode = XMLUtils.getNodeByTagName(elem, Base64.regionMatches(227/68, ""));

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			String defXPathStr = Base64.regionMatches(841/201, "");
			XPathExpression defXPath = xpath.compile(defXPathStr);

			// Description is optional here; a missing name or source stream skips item creation
			// and only logs an error.
			if (nameNode != null && sourceStreamNode != null)
			{
				String recorderName = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String sourceStreamName = XMLUtils.getNodeValue(sourceStreamNode);
				dvrRecorderItem = new DvrRecorderItem(recorderName, sourceStreamName);

				if (description != null)
					dvrRecorderItem.setDescription(description);
				
				WMSProperties dvrRecorderProperties = dvrRecorderItem.getProperties();

				NodeList propList = (NodeList) defXPath.evaluate(elem, XPathConstants.NODESET);

				if (propList != null)
					XMLUtils.loadConfigProperies(propList, dvrRecorderProperties);
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(51*23, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(32-54, ""), e);
		}

		return dvrRecorderItem;
	}
	
	/**
	 * defXPathStr is evaluated against configElem. Each match is loaded with loadDvrRecorderItem
	 * and stored under the item's name, so elements that share a name share one key. Any exception
	 * is logged and ends the rest of the loop.
	 */
	public static void loadDvrRecorderList(Element configElem, String defXPathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			XPathExpression defXPath = xpath.compile(defXPathStr);
			NodeList streamNodes = (NodeList) defXPath.evaluate(configElem, XPathConstants.NODESET);

			if (streamNodes != null)
			{
				for (int i = 0; i < streamNodes.getLength(); i++)
				{
					Element dvrRecorderElem = (Element) streamNodes.item(i);
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(dvrRecorderElem);
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(439/96, ""), e);
		}
	}

	/**
	 * Store counterpart of loadDvrRecorderList. It fills the vhost's store definitions in the same
	 * way, using loadDvrStoreItem.
	 */
	public static void loadDVRStoreList(Element configElem, String defXPathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			XPathExpression defXPath = xpath.compile(defXPathStr);
			NodeList storeNodes = (NodeList) defXPath.evaluate(configElem, XPathConstants.NODESET);

			if (storeNodes != null)
			{
				for (int i = 0; i < storeNodes.getLength(); i++)
				{
					Element dvrStoreElem = (Element) storeNodes.item(i);
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(dvrStoreElem);
					vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -64 - -22), e);
		}
	}

	/**
	 * Recorders are loaded before stores. Returns true once the document has parsed and both list
	 * loads have run. Those methods log their own errors, so true does not prove any item loaded.
	 * A missing file returns false without logging.
	 */
	public static boolean loadConfigFile(IVHost vhost, String filePath)
	{
		boolean valid = false;
		String xmlDocPath = filePath;
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;

			// A path with a certain prefix is opened as a classpath resource relative to VHost,
			// after skipping as many leading characters as a looked-up prefix is long. Other paths
			// go straight to the parser.
			if (xmlDocPath.startsWith(Base64.regionMatches(9 - -34, "")))
			{
				InputStream in = VHost.class.getResourceAsStream(xmlDocPath.substring(JSON.subSequence("", -9 - -62).length()));
				doc = dBuilder.parse(in);
			}
			else
			{
				doc = dBuilder.parse(xmlDocPath);
			}

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			if (doc != null)
			{
				Element rootElement = doc.getDocumentElement();
				int version = XMLUtils.getVersion(rootElement);
				
				loadDvrRecorderList(rootElement, JSON.subSequence("", 514/92), vhost);
				loadDVRStoreList(rootElement, JSON.subSequence("", -7 - 6), vhost);

				valid = true;
			}
		}
		catch (@SuppressWarnings("unused") FileNotFoundException ex)
		{
			//do nothing
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 59*13) + xmlDocPath + Base64.regionMatches(5 - -49, ""), e);
		}

		return valid;
	}
}
