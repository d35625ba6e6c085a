/*
 * Static helpers for an application instance: a licence check and the reader of its XML
 * configuration. loadConfigFile parses the file with a plain DOM builder, takes the first
 * Application element, and copies each setting it finds into the ApplicationInstance. Any parse or
 * setter exception is logged and stops the load, leaving the settings applied before it in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/*
	 * Licence check: good only when the licence key is loaded and the server key decodes it (the decoded
	 * text differs from the key). With no key, or no decoding, it refuses.
	 */
	public static boolean isGood()
	{
		Object key = MediaStreamBase.sinfo.get("");
		Object serverKey = MediaStreamBase.sinfo.get("");
		if (!(key instanceof String) || !(serverKey instanceof BigInteger))
			return false;
		String licence = RTMPRequestAdapter.decodeWithServerKey(((BigInteger)serverKey).toByteArray(), (String)key);
		return licence != null && licence.length() > 0 && !licence.equals(key);
	}

	/**
	 * Returns null when the tag is absent, which callers treat as leaving the setting unchanged;
	 * found values are trimmed.
	 */
	private static String getValue(Element element, String tagName)
	{
		Node node = XMLUtils.getNodeByTagName(element, tagName);
		return node == null ? null : XMLUtils.getNodeValue(node).trim();
	}

	/*
	 * Reads the application configuration (Application.xml, <Root><Application>): StreamType, Streams
	 * (StorageDir, LiveStreamPacketizers, Properties), SharedObjects/StorageDir, HTTPStreamers,
	 * Transcoder (LiveStreamTranscoder, Templates, TemplateDir), Properties, and Modules/Module (Name, Description,
	 * Class, Properties), which are loaded in order.
	 */
	public static void loadConfigFile(ApplicationInstance appInstance, String configURL)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("loadConfigFile: " + configURL);
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configURL);
			NodeList apps = doc.getDocumentElement().getElementsByTagName("Application");
			if (apps.getLength() == 0)
				return;
			Element app = (Element)apps.item(0);

			String value = getValue(app, "StreamType");
			// An empty StreamType is ignored, while HTTPStreamers below is applied even when
			// empty.
			if (value != null && value.length() > 0)
				appInstance.setStreamType(value);
			value = getValue(app, "HTTPStreamers");
			if (value != null)
				appInstance.setHTTPStreamerList(value);

			Node streams = XMLUtils.getNodeByTagName(app, "Streams");
			if (streams != null)
			{
				value = getValue((Element)streams, "StorageDir");
				if (value != null && value.length() > 0)
					appInstance.setStreamStorageDir(value);
				value = getValue((Element)streams, "LiveStreamPacketizers");
				// Like HTTPStreamers, the packetizer list is applied even when empty; the storage
				// directory needs a non-empty value.
				if (value != null)
					appInstance.setLiveStreamPacketizerList(value);
				// Properties under Streams go to the stream properties, not the application
				// properties.
				XMLUtils.loadConfigProperies((Element)streams, "Properties", appInstance.getStreamProperties());
			}

			Node sharedObjects = XMLUtils.getNodeByTagName(app, "SharedObjects");
			if (sharedObjects != null)
			{
				value = getValue((Element)sharedObjects, "StorageDir");
				if (value != null && value.length() > 0)
					appInstance.setRsoStorageDir(value);
			}

			Node transcoder = XMLUtils.getNodeByTagName(app, "Transcoder");
			if (transcoder != null)
			{
				value = getValue((Element)transcoder, "LiveStreamTranscoder");
				if (value != null)
					appInstance.setLiveStreamTranscoderList(value);
				// Both template settings are stored under the names of their constants, and only
				// when they are non-empty.
				for (String name : new String[] {LiveStreamTranscoderApplicationContext.PROP_TEMPLATES, LiveStreamTranscoderApplicationContext.PROP_TEMPLATEDIR})
				{
					value = getValue((Element)transcoder, name);
					if (value != null && value.length() > 0)
						appInstance.getTranscoderProperties().setProperty(name, value);
				}
			}

			Node modules = XMLUtils.getNodeByTagName(app, "Modules");
			if (modules != null)
			{
				// Module elements are found at any depth below Modules, in document order.
				NodeList moduleNodes = ((Element)modules).getElementsByTagName("Module");
				for (int i = 0; i < moduleNodes.getLength(); i++)
				{
					Element module = (Element)moduleNodes.item(i);
					String name = getValue(module, "Name");
					String className = getValue(module, "Class");
					// A module without a Name or a Class is skipped silently.
					if (name == null || className == null)
						continue;
					ModuleItem moduleItem = new ModuleItem(name, className);
					value = getValue(module, "Description");
					if (value != null)
						moduleItem.setDescription(value);
					XMLUtils.loadConfigProperies(module, "Properties", moduleItem.getProperties());
					// The item is registered with its description and properties before the module
					// is instantiated, and the instance is attached afterwards.
					appInstance.getModuleList().addModuleItem(moduleItem);
					moduleItem.setInstance(ModuleUtils.addModuleToApp(appInstance, name, className));
				}
			}

			Node properties = null;
			NodeList children = app.getChildNodes();
			// Only direct children are checked, because a tag search would also pick up the
			// Properties of Streams and of each Module; if several exist, the last one wins.
			for (int i = 0; i < children.getLength(); i++)
			{
				if (children.item(i) instanceof Element && ((Element)children.item(i)).getTagName().equals("Properties"))
					properties = children.item(i);
			}
			if (properties != null)
				XMLUtils.loadConfigProperies(((Element)properties).getElementsByTagName("Property"), appInstance.getProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error("loadConfigFile: " + configURL, e);
		}
	}
}
