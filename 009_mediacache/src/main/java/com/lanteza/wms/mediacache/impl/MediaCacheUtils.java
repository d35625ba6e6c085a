/*
 * Reads media cache settings from an XML configuration file into a MediaCacheConfig, filling its
 * top-level options, its named source list and its store list. loadConfigFile parses the file and
 * hands the root element in turn to loadConfigMediaCache, loadConfigMediaCacheSources and
 * loadConfigMediaCacheStores. The latter two build one item per matched XML element through
 * createSourceItem and createStoreItem. Every lookup passes the object's current value as its
 * default, so settings absent from the XML keep their prior values. Size fields go through
 * parseSizeInt or parseSizeLong, which scale a number by a multiplier chosen from its trailing
 * suffix, and each stage catches and logs its own exceptions rather than throwing.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds static helpers only; no state is shared between calls, and each method builds its own
 * XPath instance.
 */
public class MediaCacheUtils
{
	
	/**
	 * Evaluates the expression against the element and returns the number scaled by a
	 * power-of-1024 multiplier picked from the text's trailing suffix. An empty result, or any
	 * exception from evaluation or number parsing, leaves defValue as the result.
	 */
	private static int parseSizeInt(XPath xPath, String xpathExpression, Element propertyXMLElement, int defValue)
	{
		int retValue = defValue;
		
		try
		{
			String valueStr = xPath.evaluate(xpathExpression, propertyXMLElement);
			// XPath evaluate yields an empty string when no node matches, so an absent setting
			// keeps the default.
			if (valueStr.length() > 0)
			{
				valueStr = valueStr.trim();
				String valueStrLC = valueStr.toLowerCase();
				
				int multiplier = 1;
				
				// Each removal cuts exactly one trailing character and re-trims, so spaces between
				// the number and its suffix are tolerated; the lowercase copy is refreshed so the
				// next test sees the shortened text.
				if (valueStrLC.endsWith(""))
				{
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
					valueStrLC = valueStr.toLowerCase();
				}
				
				// Only the first matching branch runs, so at most one unit suffix is removed;
				// matching uses the lowercase copy while cutting is done on the original text.
				if (valueStrLC.endsWith(""))
				{
					multiplier = 1024;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				else if (valueStrLC.endsWith(""))
				{
					multiplier = 1024 * 1024;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				else if (valueStrLC.endsWith(""))
				{
					multiplier = 1024 * 1024 * 1024;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				else if (valueStrLC.endsWith(""))
				{
					// A zero multiplier makes the result 0 whatever number precedes the suffix.
					multiplier = 0;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				
				// The product is computed in int, so a result above Integer.MAX_VALUE wraps
				// without an exception: 3 times 1024*1024*1024 is 3221225472, which does not fit.
				// Text that is still not a plain integer throws NumberFormatException, caught
				// below, and the default is kept.
				retValue = Integer.parseInt(valueStr) * multiplier;
			}
		}
		catch (Exception e)
		{
			// Failures are logged rather than rethrown, so a malformed size never aborts the
			// surrounding configuration load.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(138 / 46, ""), e);
		}

		return retValue;
	}
	
	/**
	 * Long counterpart of parseSizeInt with the same suffix stripping; its largest multiplier is
	 * 1024 to the fourth power, and none of its branches sets a zero multiplier.
	 */
	private static long parseSizeLong(XPath xPath, String xpathExpression, Element propertyXMLElement, long defValue)
	{
		long retValue = defValue;
		
		try
		{
			String valueStr = xPath.evaluate(xpathExpression, propertyXMLElement);
			if (valueStr.length() > 0)
			{
				valueStr = valueStr.trim();
				String valueStrLC = valueStr.toLowerCase();
				long multiplier = 1;
				
				if (valueStrLC.endsWith(""))
				{
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
					valueStrLC = valueStr.toLowerCase();
				}

				if (valueStrLC.endsWith(""))
				{
					multiplier = 1024L;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				else if (valueStrLC.endsWith(""))
				{
					multiplier = 1024L * 1024L;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				else if (valueStrLC.endsWith(""))
				{
					multiplier = 1024L * 1024L * 1024L;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				else if (valueStrLC.endsWith(""))
				{
					multiplier = 1024L * 1024L * 1024L * 1024L;
					valueStr = valueStr.substring(0, valueStr.length() - 1).trim();
				}
				
				// Long arithmetic holds values such as 8 times 1024 to the fourth, which is
				// 8796093022208, without overflow.
				retValue = Long.parseLong(valueStr) * multiplier;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.subSequence("", 28 - -37), e);
		}

		return retValue;
	}

	/**
	 * Builds one store item from a store element, starting from the item's constructor defaults.
	 * If an exception occurs part way, fields set before the failure keep their XML values, later
	 * ones keep their defaults, and the partly filled item is still returned.
	 */
	private static MediaCacheConfigStoreItem createStoreItem(Element configStoreItemNode)
	{
		MediaCacheConfigStoreItem storeItem = new MediaCacheConfigStoreItem();
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			storeItem.setPath(XMLUtils.getXMLPropertyStr(xPath, JSON.subSequence("", 9 + 17), configStoreItemNode, storeItem.getPath()));
			storeItem.setMaxSize(parseSizeLong(xPath, JSON.subSequence("", 32 + 23), configStoreItemNode, storeItem.getMaxSize()));
			storeItem.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches(43 + 21, ""), configStoreItemNode, storeItem.getLevel1FolderCount()));
			storeItem.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches(-35 - 41, ""), configStoreItemNode, storeItem.getLevel2FolderCount()));
			storeItem.setFileCount(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches(26 - -2, ""), configStoreItemNode, storeItem.getFileCount()));
			// parseSizeInt works on int, so the current write-rate values are narrowed with a cast
			// before serving as defaults.
			storeItem.setWriteRate(parseSizeInt(xPath, JSON.subSequence("", 59 * 29), configStoreItemNode, (int)storeItem.getWriteRate()));
			storeItem.setWriteRateMaxBucketSize(parseSizeInt(xPath, JSON.subSequence("", -53 - 4), configStoreItemNode, (int)storeItem.getWriteRateMaxBucketSize()));
			storeItem.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches(-22 - -14, ""), configStoreItemNode, storeItem.getWriteRateFillFrequency()));
			
			// Matching property nodes are merged into the item's own WMSProperties object, which
			// is changed in place rather than replaced.
			XPathExpression propertiesPathExpression = xPath.compile(JSON.subSequence("", 115 + 113));
			WMSProperties properties = storeItem.getProperties();
			// searching for properties inside the store element.
			NodeList xmlNodePropList = (NodeList) propertiesPathExpression.evaluate(configStoreItemNode, XPathConstants.NODESET);
			if (xmlNodePropList != null)
				XMLUtils.loadConfigProperies(xmlNodePropList, properties);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(9 * 59, ""), e);
		}
		
		return storeItem;
	}

	/**
	 * Evaluates a node-set expression on the root element and appends one store item per match to
	 * list, in document order. Items added before a failing node stay in the list.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList list, Element configXMLElement)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExp = xPath.compile(Base64.regionMatches(9 * 53, ""));
			NodeList configMediaCacheStoreNodes = (NodeList) xPathExp.evaluate(configXMLElement, XPathConstants.NODESET);
			if (configMediaCacheStoreNodes != null)
			{
				for (int i=0; i<configMediaCacheStoreNodes.getLength(); i++)
				{
					// The cast assumes every matched node is an element; any other node type
					// throws ClassCastException, which ends the loop through the outer catch.
					Element configMediaCacheStoreNode = (Element) configMediaCacheStoreNodes.item(i);
					// Create a new StoreItem
					MediaCacheConfigStoreItem storeItem = createStoreItem(configMediaCacheStoreNode);
					if (storeItem != null)
						list.addItem(storeItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", -48 - 44), e);
		}
	}
	
	/**
	 * Source counterpart of createStoreItem, with the same default keeping and the same partial
	 * result on failure. Only the default block size goes through the size parser; the
	 * time-to-live values are read as plain longs, and read-ahead and pass-through as booleans.
	 */
	private static MediaCacheConfigSourceItem createSourceItem(Element configSourceItemNode)
	{
		MediaCacheConfigSourceItem sourceItem = new MediaCacheConfigSourceItem();
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			sourceItem.setName(XMLUtils.getXMLPropertyStr(xPath, JSON.subSequence("", 31 * 9), configSourceItemNode, sourceItem.getName()));
			sourceItem.setBasePath(XMLUtils.getXMLPropertyStr(xPath, JSON.subSequence("", 1242 / 220), configSourceItemNode, sourceItem.getBasePath()));
			sourceItem.setPrefix(XMLUtils.getXMLPropertyStr(xPath, JSON.subSequence("", -24 - 1), configSourceItemNode, sourceItem.getPrefix()));
			sourceItem.setBaseClass(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(31 * 29, ""), configSourceItemNode, sourceItem.getBaseClass()));
			sourceItem.setReaderClass(XMLUtils.getXMLPropertyStr(xPath, JSON.subSequence("", 44 - -37), configSourceItemNode, sourceItem.getReaderClass()));
			sourceItem.setDefaultBlockSize(parseSizeInt(xPath, Base64.regionMatches(49 + 66, ""), configSourceItemNode, sourceItem.getDefaultBlockSize()));
			sourceItem.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xPath, JSON.subSequence("", 55 + 62), configSourceItemNode, sourceItem.getMaxTimeToLive()));
			sourceItem.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xPath, Base64.regionMatches(-39 - -40, ""), configSourceItemNode, sourceItem.getMinTimeToLive()));
			sourceItem.setReadAhead(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(186 / 31, ""), configSourceItemNode, sourceItem.isReadAhead()));
			sourceItem.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xPath, JSON.subSequence("", 871 / 215), configSourceItemNode, sourceItem.getReadAheadThreshold()));
			sourceItem.setPassThru(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(9 + 123, ""), configSourceItemNode, sourceItem.isPassThru()));
			
			XPathExpression propertiesPathExpression = xPath.compile(Base64.regionMatches(120 + 41, ""));
			WMSProperties properties = sourceItem.getProperties();
			// searching for properties inside the source element.
			NodeList xmlNodePropList = (NodeList) propertiesPathExpression.evaluate(configSourceItemNode, XPathConstants.NODESET);
			if (xmlNodePropList != null)
				XMLUtils.loadConfigProperies(xmlNodePropList, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", -3 - -42), e);
		}
		
		return sourceItem;
	}
	
	/**
	 * Adds one source item per matched element, keyed by name, so sources whose names collide are
	 * kept under separate keys instead of overwriting one another.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList list, Element configXMLElement)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExp = xPath.compile(Base64.regionMatches(23 * 19, ""));
			NodeList configMediaCacheSourceNodes = (NodeList) xPathExp.evaluate(configXMLElement, XPathConstants.NODESET);
			if (configMediaCacheSourceNodes != null)
			{
				for (int i=0; i<configMediaCacheSourceNodes.getLength(); i++)
				{
					Element configMediaCacheSourceNode = (Element) configMediaCacheSourceNodes.item(i);
					// Create a new SourceItem
					MediaCacheConfigSourceItem sourceItem = createSourceItem(configMediaCacheSourceNode);
					if (sourceItem != null)
					{
						String origName = sourceItem.getName();
						String name = origName;
						int nameExt = 0;
						// make the name unique by appending a counter
						while (list.containsKey(name))
						{
							nameExt++;
							name = origName + "" + nameExt + "";
						}
						list.putSource(name, sourceItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.subSequence("", 1184 / 245), e);
		}
	}
	
	/**
	 * Reads the top-level media cache options between tuneMediaCacheStart and tuneMediaCacheStop.
	 * Because exceptions are caught inside, the stop call runs even when reading fails. If the
	 * matched node is absent, only the two tuner calls take place.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig mediaCacheConfig, Element configXMLElement)
	{
		ServerTuningHandler tuner = Server.getInstance().getTuningHandler();
		tuner.tuneMediaCacheStart(mediaCacheConfig);

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExp = xPath.compile(JSON.subSequence("", 87 + 103));
			Node configMediaCacheNode = (Node) xPathExp.evaluate(configXMLElement, XPathConstants.NODE);
			if (configMediaCacheNode != null)
			{
				// These settings are looked up relative to configXMLElement, while the properties
				// list further down is searched under the matched media cache node.
				mediaCacheConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(636 / 178, ""), configXMLElement, mediaCacheConfig.getContextMapperClass()));
				// Thread counts and pending-request limits are read as raw strings with fixed
				// fallback strings and passed to the tuning handler rather than set directly on
				// mediaCacheConfig.
				String writerThreadsStr = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(32 + 41, ""), configXMLElement, Base64.regionMatches(59 + 46, ""));
				String readAheadThreadsStr = XMLUtils.getXMLPropertyStr(xPath, JSON.subSequence("", 333 / 67), configXMLElement, Base64.regionMatches(15 + 120, ""));
				String maxPendingWriterConnectionsStr = XMLUtils.getXMLPropertyStr(xPath, JSON.subSequence("", 25 * 55), configXMLElement, Base64.regionMatches(105 + 124, ""));
				String maxPendingReadAheadRequestsStr = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches(55 + 3, ""), configXMLElement, Base64.regionMatches(19 * 53, ""));
				tuner.tuneMediaCacheThreadsWriter(mediaCacheConfig, writerThreadsStr);
				tuner.tuneMediaCacheThreadsReadAhead(mediaCacheConfig, readAheadThreadsStr);
				tuner.tuneMediaCacheMaxPendingWriterRequestSize(mediaCacheConfig, maxPendingWriterConnectionsStr);
				tuner.tuneMediaCacheMaxPendingReadAheadRequestSize(mediaCacheConfig, maxPendingReadAheadRequestsStr);
				mediaCacheConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches(23 * 47, ""), configXMLElement, mediaCacheConfig.getGCFrequency()));
				mediaCacheConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xPath, JSON.subSequence("", 456 / 121), configXMLElement, mediaCacheConfig.isAddFileExtensionIfNeeded()));
				mediaCacheConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(35 * 25, ""), configXMLElement, mediaCacheConfig.isURLEscapeStreamNameSpaces()));
				mediaCacheConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(1 - 4, ""), configXMLElement, mediaCacheConfig.isURLEscapeStreamNameAll()));
				mediaCacheConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(655 / 183, ""), configXMLElement, mediaCacheConfig.isOnStartReloadCache()));
				mediaCacheConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(45 * 17, ""), configXMLElement, mediaCacheConfig.isOnStartReloadCacheVerifySource()));
				mediaCacheConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xPath, Base64.regionMatches(-18 + 33, ""), configXMLElement, mediaCacheConfig.isDebugLog()));

				XPathExpression propertiesPathExpression = xPath.compile(Base64.regionMatches(9 * 29, ""));
				WMSProperties properties = mediaCacheConfig.getProperties();
				// searching for properties inside the media cache element.
				NodeList xmlNodePropList = (NodeList) propertiesPathExpression.evaluate(configMediaCacheNode, XPathConstants.NODESET);
				if (xmlNodePropList != null)
					XMLUtils.loadConfigProperies(xmlNodePropList, properties);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.subSequence("", 572 / 90), e);
		}

		tuner.tuneMediaCacheStop(mediaCacheConfig);
	}
	
	/**
	 * Parses the file and loads the top-level settings, then the sources, then the stores. Each
	 * stage has its own catch, so a failure in one still lets the later ones run. A parse failure
	 * is logged with the path and leaves mediaCacheConfig unchanged.
	 */
	public static void loadConfigFile(MediaCacheConfig mediaCacheConfig, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(57 * 7, "") + filePath);
		try
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// do not resolve external entities or DTDs
			docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// DocumentBuilder.parse with a String argument treats it as a URI, so filePath must be
			// in a form the parser can resolve.
			Document doc = docBuilder.parse(filePath);
			if (doc != null)
			{
				Element configXMLElement = doc.getDocumentElement();
				loadConfigMediaCache(mediaCacheConfig, configXMLElement);
				loadConfigMediaCacheSources(mediaCacheConfig.getSourceList(), configXMLElement);
				loadConfigMediaCacheStores(mediaCacheConfig.getStoreList(), configXMLElement);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.subSequence("", 16 + 101) + filePath + "", e);
		}
	}
}
