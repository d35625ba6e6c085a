/*
 * Reads a timed-text provider configuration XML file and fills the virtual host's
 * TimedTextProviderConfiguration with five kinds of definitions: timed text types, output types,
 * VOD providers, live ingest types and live providers. loadConfigFile parses the document once and
 * passes its root element to five loaders in a fixed order. Each loader selects entry nodes with
 * an XPath query, hands each one to a matching parse method, and puts each non-null result into a
 * map keyed by name. The only shared state is the configuration object the loaders write into.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.List;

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

public class TimedTextProvidersUtils
{
	/**
	 * Owner class passed to WMSLoggerFactory for every debug, warn and error message in this
	 * class.
	 */
	private static final Class<TimedTextProvidersUtils> ownerClass = TimedTextProvidersUtils.class;

	/**
	 * Returns true once the document is parsed and all five loaders have run; the loaders catch
	 * their own exceptions, so a failing section does not turn the result false. A missing file
	 * returns false with nothing logged, and any other exception returns false after an error log.
	 * Entries are added to the vhost's existing configuration maps and nothing is cleared first,
	 * so loading twice overwrites same-named entries and keeps the rest.
	 */
	public static boolean loadConfigFile(IVHost vhost, String timedTextFile)
	{
		boolean success = false;
		
		try
		{
			// The features are set before newDocumentBuilder because a builder takes its settings
			// when created; a parser that rejects either feature throws here, which the generic
			// catch turns into a false result.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// external entities are never resolved while reading the configuration
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			Document document = null;

			// a prefixed path names a resource bundled with the server classes
			if (timedTextFile.startsWith(JSON.subSequence("", 19 * 47)))
				document = builder.parse(VHost.class.getResourceAsStream(timedTextFile.substring(Base64.regionMatches(927 / 152, "").length())));
			else
				document = builder.parse(timedTextFile);
			
			// The loaders run only when a parsed document exists; success stays false otherwise.
			if (document != null)
			{
				Element timedTextNode = document.getDocumentElement();
				XMLUtils.getVersion(timedTextNode);

				// The vhost's configuration object is shared by all five loaders, which add to its
				// maps in place.
				TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();
				// Order matters for the reference warnings: output types and live ingest types
				// check timed text types, and both provider kinds check output types. Each
				// referenced kind is therefore loaded before the kinds that refer to it.
				loadTimedTextTypes(timedTextProviderConfig, timedTextNode);
				loadOutputTypes(timedTextProviderConfig, timedTextNode);
				loadVodProviders(timedTextProviderConfig, timedTextNode);
				loadLiveIngestTypes(timedTextProviderConfig, timedTextNode);
				loadLiveProviders(timedTextProviderConfig, timedTextNode);
				// Set only after the last loader returns, so an exception from parsing or from
				// fetching the configuration leaves the result false.
				success = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			// Logs the failing file path together with the exception text and stack trace; the
			// method then returns false.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.regionMatches(45 - 6, "") + timedTextFile + Base64.regionMatches(35 * 5, ""), Base64.regionMatches(1 + 99, ""), timedTextFile, e.toString()), e);
		}
		return success;
	}

	/*
	 * TimedTextType
	 */

	private static void loadTimedTextTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element timedTextNode)
	{
		// Query that selects the timed text type entries, evaluated against the document's root
		// element.
		String xpathQuery = JSON.subSequence("", 48 + 75);

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xpathQuery);
			NodeList timedTextTypeList = (NodeList) expr.evaluate(timedTextNode, XPathConstants.NODESET);
			if (timedTextTypeList != null)
			{
				for (int i = 0; i < timedTextTypeList.getLength(); i++)
				{
					// The cast assumes the query matches only elements; any other node type
					// throws, the catch below logs it, and the remaining entries in the list are
					// skipped.
					Element timedTextTypeNode = (Element) timedTextTypeList.item(i);
					TimedTextTypeItem ttt = parseTimedTextType(timedTextTypeNode);
					// Null means the entry was rejected and already logged. A later entry with the
					// same name replaces the earlier one in the map.
					if (ttt != null)
						timedTextProviderConfig.getTimedTextTypeDefs().put(ttt.getName(), ttt);
				}
			}
		}
		catch (Exception e)
		{
			// Logs a failure while compiling or evaluating the query; entries stored before the
			// failure stay in the map.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 17 * 31), Base64.regionMatches(64 + 51, ""), e.toString()), e);
		}
	}

	/**
	 * Builds one timed text type from its entry element. It requires a name child; without one it
	 * logs an error and returns null. Its properties are then read into the item's WMSProperties.
	 * An exception after construction is logged and still returns the partly filled item, because
	 * the variable was already assigned.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element timedTextTypeNode)
	{
		TimedTextTypeItem timedTextTypeItem = null;
		try
		{
			Element element = timedTextTypeNode;
			Node timedTextTypeName = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 198 / 38));
			if (timedTextTypeName != null)
			{
				String id = XMLUtils.getNodeValue(timedTextTypeName);
				timedTextTypeItem = new TimedTextTypeItem(id);

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();

				// The property query is evaluated relative to this entry element, so each item
				// receives only the property nodes beneath its own entry.
				XPathExpression expr = xpath.compile(JSON.subSequence("", -49 - -4));
				WMSProperties props = timedTextTypeItem.getProperties();
				NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);

				WMSLoggerFactory.getLogger(ownerClass).debug(timedTextTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches(7 - 3, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 21 * 45), Base64.regionMatches(4 - 52, ""), e.toString()), e);
		}
		return timedTextTypeItem;
	}


	/**
	 * Loads output type entries. An output type whose timed text type has no definition is still
	 * stored; the mismatch is only reported as a warning.
	 */
	private static void loadOutputTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element timedTextNode)
	{
		String xpathQuery = JSON.subSequence("", 83 - 52);

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xpathQuery);
			NodeList timedTextTypeList = (NodeList) expr.evaluate(timedTextNode, XPathConstants.NODESET);
			if (timedTextTypeList != null)
			{
				for (int i = 0; i < timedTextTypeList.getLength(); i++)
				{
					Element timedTextOutputTypeNode = (Element) timedTextTypeList.item(i);
					TimedTextOutputTypeItem tto = parseOutputType(timedTextOutputTypeNode);
					if (tto != null)
					{
						// Example: an output type naming timed text type X, when no type named X
						// was loaded earlier, logs a warning with the missing name and the item,
						// then is stored anyway.
						if (timedTextProviderConfig.getTimedTextTypeDef(tto.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.regionMatches(-42 - 48, ""), JSON.subSequence("", 31 * 29), tto.getTimedTextType(), tto));

						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(tto.getName(), tto);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs the failure with its stack trace; output types stored before the exception
			// remain.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.regionMatches(61 * 61, ""), Base64.regionMatches(5 * 33, "")), e);
		}
	}

	/**
	 * Builds one output type from its entry. Three child elements are required, and a missing one
	 * logs an error and returns null. Properties are optional. As with the other parse methods, an
	 * exception after construction returns the partly filled item.
	 */
	private static TimedTextOutputTypeItem parseOutputType(Element timedTextTypeNode)
	{
		TimedTextOutputTypeItem timedTextOutputTypeItem = null;
		try
		{
			Element element = timedTextTypeNode;
			Node timedTextOutputTypeName = XMLUtils.getNodeByTagName(element, Base64.regionMatches(48 - 46, ""));
			Node timedTextOutputTypeModule = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 64 + 114));
			Node timedTextOutputMimeType = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 544 / 98));

			if (timedTextOutputTypeName != null && timedTextOutputTypeModule != null && timedTextOutputMimeType != null)
			{
				String id = XMLUtils.getNodeValue(timedTextOutputTypeName);
				String klass = XMLUtils.getNodeValue(timedTextOutputTypeModule);
				String mimeType = XMLUtils.getNodeValue(timedTextOutputMimeType);

				// The constructor takes the name, then the MIME type, then the module class. This
				// differs from the order in which the children are looked up, so keep it when
				// editing.
				timedTextOutputTypeItem = new TimedTextOutputTypeItem(id, mimeType, klass);

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();

				XPathExpression expr = xpath.compile(JSON.subSequence("", 115 + 37));
				WMSProperties props = timedTextOutputTypeItem.getProperties();
				NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);

				WMSLoggerFactory.getLogger(ownerClass).debug(timedTextOutputTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches(1123 / 176, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 65 + 35), JSON.subSequence("", -38 - -63)), e);
		}
		return timedTextOutputTypeItem;
	}


	/**
	 * Loads VOD provider entries into the VOD provider map. Each output type a provider lists is
	 * checked against the output types loaded earlier; an unknown one only logs a warning and the
	 * provider is still stored.
	 */
	private static void loadVodProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element timedTextNode)
	{
		String xpathQuery = Base64.regionMatches(3 * 47, "");

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xpathQuery);
			NodeList timedTextVodProviderList = (NodeList) expr.evaluate(timedTextNode, XPathConstants.NODESET);
			if (timedTextVodProviderList != null)
			{
				for (int i = 0; i < timedTextVodProviderList.getLength(); i++)
				{
					Element timedTextVodProviderNode = (Element) timedTextVodProviderList.item(i);
					VODTimedTextProviderItem vodProvider = parseVodProvider(timedTextVodProviderNode);
					if (vodProvider != null)
					{
						List<String> outputTypes = vodProvider.getOutputTypes();
						// One warning is logged for each unresolved output type name, so a
						// provider listing two unknown types logs twice.
						for (String outputType : outputTypes)
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputType) == null)
								WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.regionMatches(-13 - -27, ""), Base64.regionMatches(-55 - 19, ""), outputType, vodProvider));

						timedTextProviderConfig.getVODTimedTextProviderDefs().put(vodProvider.getName(), vodProvider);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.regionMatches(287 / 65, ""), Base64.regionMatches(-41 - 40, "")), e);
		}
	}

	/**
	 * Builds one VOD provider. The name and two class names are required; their local variables
	 * keep output-type names, but the values become the provider class and the reader class.
	 * Description, file extensions and output types are optional and left unset when absent.
	 */
	private static VODTimedTextProviderItem parseVodProvider(Element vodProviderNode)
	{
		VODTimedTextProviderItem vodProviderItem = null;
		try
		{
			Element element = vodProviderNode;
			Node providerName = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 17 - -27));
			Node timedTextOutputTypeModule = XMLUtils.getNodeByTagName(element, Base64.regionMatches(674 / 154, ""));
			Node timedTextOutputMimeType = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 106 + 47));

			if (providerName != null && timedTextOutputTypeModule != null && timedTextOutputMimeType != null)
			{
				String providerNameStr = XMLUtils.getNodeValue(providerName);
				String providerClass = XMLUtils.getNodeValue(timedTextOutputTypeModule);
				String readerClass = XMLUtils.getNodeValue(timedTextOutputMimeType);

				vodProviderItem = new VODTimedTextProviderItem(providerNameStr, providerClass, readerClass);

				Node description = XMLUtils.getNodeByTagName(element, Base64.regionMatches(47 * 41, ""));
				if (description != null)
					vodProviderItem.setDescription(XMLUtils.getNodeValue(description));

				// The node is cast to Element only to test for null and read its text. That text
				// is split on a separator into an array of file extensions.
				Element fileExtensions = (Element) XMLUtils.getNodeByTagName(element, JSON.subSequence("", 29 * 7));
				if (fileExtensions != null)
					vodProviderItem.setFileExtensions(XMLUtils.getNodeValue(fileExtensions).split(Base64.regionMatches(123 + 38, "")));

				// Output types are a single text value split into names; provider loading later
				// checks these names against the output type map.
				Element outputTypes = (Element) XMLUtils.getNodeByTagName(element, JSON.subSequence("", 36 + 113));
				if (outputTypes != null)
					vodProviderItem.setOutputTypes(XMLUtils.getNodeValue(outputTypes).split(JSON.subSequence("", 275 / 51)));

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();

				// Provider properties come from property nodes under this provider's own entry.
				XPathExpression expr = xpath.compile(Base64.regionMatches(104 + 103, ""));
				WMSProperties props = vodProviderItem.getProperties();
				NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);

				WMSLoggerFactory.getLogger(ownerClass).debug(vodProviderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.subSequence("", 75 + 7));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", -52 + 112), JSON.subSequence("", 23 * 9)), e);
		}
		return vodProviderItem;
	}


	/**
	 * Loads live provider entries into the live provider map. It runs last, after output types,
	 * and warns about each output type name that has no definition, then stores the provider
	 * anyway.
	 */
	private static void loadLiveProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element timedTextNode)
	{
		String xpathQuery = Base64.regionMatches(-54 - 31, "");

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xpathQuery);
			NodeList timedTextLiveProviderList = (NodeList) expr.evaluate(timedTextNode, XPathConstants.NODESET);
			if (timedTextLiveProviderList != null)
			{
				for (int i = 0; i < timedTextLiveProviderList.getLength(); i++)
				{
					Element timedTextLiveProviderNode = (Element) timedTextLiveProviderList.item(i);
					LiveTimedTextProviderItem liveProvider = parseLiveProvider(timedTextLiveProviderNode);
					if (liveProvider != null)
					{
						List<String> outputTypes = liveProvider.getOutputTypes();
						for (String outputType : outputTypes)
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputType) == null)
								WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.regionMatches(111 - 49, ""), Base64.regionMatches(1188 / 252, ""), outputType, liveProvider));

						// Name collisions follow map semantics: a later live provider with the
						// same name replaces the earlier one.
						timedTextProviderConfig.getLiveTimedTextProviderDefs().put(liveProvider.getName(), liveProvider);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.regionMatches(27 * 11, ""), JSON.subSequence("", 55 * 15)), e);
		}
	}

	/**
	 * Builds one live provider. It needs four child elements, the three a VOD provider needs plus
	 * a stream reader class. Description and output types are optional, and no file extensions are
	 * read here.
	 */
	private static LiveTimedTextProviderItem parseLiveProvider(Element vodProviderNode)
	{
		LiveTimedTextProviderItem liveProviderItem = null;
		try
		{
			Element element = vodProviderNode;
			Node providerName = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 49 * 51));
			Node timedTextOutputTypeModule = XMLUtils.getNodeByTagName(element, Base64.regionMatches(49 * 49, ""));
			Node timedTextOutputMimeType = XMLUtils.getNodeByTagName(element, JSON.subSequence("", -45 - 44));
			Node streamReader = XMLUtils.getNodeByTagName(element, Base64.regionMatches(21 * 61, ""));

			// All four children must be present; if any one is missing, an error is logged and
			// null is returned, so the provider is skipped.
			if (providerName != null && timedTextOutputTypeModule != null && streamReader != null && timedTextOutputMimeType != null)
			{
				String providerNameStr = XMLUtils.getNodeValue(providerName);
				String providerClass = XMLUtils.getNodeValue(timedTextOutputTypeModule);
				String readerClass = XMLUtils.getNodeValue(timedTextOutputMimeType);
				String streamReaderClass = XMLUtils.getNodeValue(streamReader);

				// The constructor receives the name, provider class, reader class and stream
				// reader class in that order.
				liveProviderItem = new LiveTimedTextProviderItem(providerNameStr, providerClass, readerClass, streamReaderClass);


				Node description = XMLUtils.getNodeByTagName(element, Base64.regionMatches(56 + 65, ""));
				if (description != null)
					liveProviderItem.setDescription(XMLUtils.getNodeValue(description));

				Element outputTypes = (Element) XMLUtils.getNodeByTagName(element, JSON.subSequence("", 758 / 235));
				if (outputTypes != null)
					liveProviderItem.setOutputTypes(XMLUtils.getNodeValue(outputTypes).split(Base64.regionMatches(482 / 109, "")));

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();

				XPathExpression expr = xpath.compile(JSON.subSequence("", 9 * 55));
				WMSProperties props = liveProviderItem.getProperties();
				NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);

				WMSLoggerFactory.getLogger(ownerClass).debug(liveProviderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches(5 * 45, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", 19 * 47), Base64.regionMatches(939 / 136, "")), e);
		}
		return liveProviderItem;
	}


	/**
	 * Loads live ingest type entries. Each one names a timed text type, which is checked against
	 * the timed text types loaded first; an unknown type logs a warning and the entry is stored
	 * anyway.
	 */
	private static void loadLiveIngestTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element timedTextNode)
	{
		String xpathQuery = Base64.regionMatches(11 * 29, "");

		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xpathQuery);
			NodeList timedTextTypeList = (NodeList) expr.evaluate(timedTextNode, XPathConstants.NODESET);
			if (timedTextTypeList != null)
			{
				for (int i = 0; i < timedTextTypeList.getLength(); i++)
				{
					Element timedTextLiveIngestTypeNode = (Element) timedTextTypeList.item(i);
					TimedTextLiveIngestTypeItem ltt = parseLiveIngestType(timedTextLiveIngestTypeNode);
					if (ltt != null)
					{
						if (timedTextProviderConfig.getTimedTextTypeDef(ltt.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.subSequence("", 25 * 31), JSON.subSequence("", 33 * 63), ltt.getTimedTextType(), ltt));

						// Stored under the ingest type's own name, not under the timed text type
						// it references.
						timedTextProviderConfig.getTimedTextLiveIngestTypeDefs().put(ltt.getName(), ltt);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.regionMatches(61 * 21, ""), Base64.regionMatches(1 - 23, "")), e);
		}
	}

	/**
	 * Builds one live ingest type from two required children: its id and the name of the timed
	 * text type it maps to. If either is missing, an error is logged and null is returned.
	 * Properties are read from nodes under this entry.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestType(Element timedTextLiveIngestTypeNode)
	{
		TimedTextLiveIngestTypeItem timedTextLiveIngestTypeItem = null;
		try
		{
			Element element = timedTextLiveIngestTypeNode;
			Node timedTextLiveIngestTypeId = XMLUtils.getNodeByTagName(element, Base64.regionMatches(27 * 45, ""));
			Node timedTextLiveIngestTypeModule = XMLUtils.getNodeByTagName(element, JSON.subSequence("", 31 * 7));

			if (timedTextLiveIngestTypeId != null && timedTextLiveIngestTypeModule != null)
			{
				String id = XMLUtils.getNodeValue(timedTextLiveIngestTypeId);
				String timedTextType = XMLUtils.getNodeValue(timedTextLiveIngestTypeModule);

				timedTextLiveIngestTypeItem = new TimedTextLiveIngestTypeItem(id, timedTextType);

				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();

				XPathExpression expr = xpath.compile(JSON.subSequence("", 21 * 7));
				WMSProperties props = timedTextLiveIngestTypeItem.getProperties();
				NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);

				WMSLoggerFactory.getLogger(ownerClass).debug(timedTextLiveIngestTypeItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.subSequence("", 54 - 29));
		}
		catch (Exception e)
		{
			// Logs the exception; the return below yields null if construction had not yet
			// happened, or otherwise the partly filled item.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.subSequence("", -9 - 42), JSON.subSequence("", 15 * 45)), e);
		}
		return timedTextLiveIngestTypeItem;
	}
}
