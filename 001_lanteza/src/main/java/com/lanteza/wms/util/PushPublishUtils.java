/*
 * Keys keep the case they were stored with, and lookups scan the key set for a case-insensitive
 * match, so each lookup is a pass over the map. loadConfigFile turns each Protocol element into a
 * map of the trimmed text of its child elements plus its Property name and value pairs, and stores
 * that map under the lower-cased Name.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// push publish settings: maps of strings whose keys are matched without regard to case
public class PushPublishUtils
{
	/**
	 * Returns the first matching key in iteration order; HashMap order is unspecified, so keys
	 * that differ only in case give no fixed winner. With keys {Host}, a lookup of host returns
	 * Host.
	 */
	public static String GetMapStringKey(Set<String> keys, String key)
	{
		for (String k : keys)
		{
			if (k.equalsIgnoreCase(key))
				return k;
		}
		return null;
	}

	public static String getMapString(HashMap<String, String> map, String key)
	{
		String k = GetMapStringKey(map.keySet(), key);
		return k == null ? null : map.get(k);
	}

	public static String removeMapString(HashMap<String, String> map, String key)
	{
		String k = GetMapStringKey(map.keySet(), key);
		// Returns the removed value, or null when no key matches.
		return k == null ? null : map.remove(k);
	}

	/*
	 * PushPublish.xml: <Root><PushPublish><Protocols><Protocol> with Name and further elements (BaseClass,
	 * ...) and Properties/Property (Name, Value); each becomes the profile of that name.
	 */
	public static boolean loadConfigFile(VHost vhost, String configURL)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configURL);
			// Protocol elements are found at any depth in document order.
			NodeList protocols = doc.getDocumentElement().getElementsByTagName("Protocol");
			for (int i = 0; i < protocols.getLength(); i++)
			{
				HashMap<String, String> profile = new HashMap<String, String>();
				// Only direct children of Protocol become entries.
				for (Node child = protocols.item(i).getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (!(child instanceof Element))
						continue;
					Element element = (Element)child;
					if (element.getTagName().equals("Properties"))
					{
						NodeList props = element.getElementsByTagName("Property");
						for (int j = 0; j < props.getLength(); j++)
						{
							Element prop = (Element)props.item(j);
							String name = childText(prop, "Name");
							String value = childText(prop, "Value");
							// Property pairs share the map with the element entries, and a later
							// entry replaces an earlier one with exactly the same key.
							if (name != null && value != null)
								profile.put(name, value);
						}
					}
					else
						profile.put(element.getTagName(), element.getTextContent().trim());
				}
				String name = getMapString(profile, "Name");
				if (name != null)
					vhost.getPushPublishContext().putProfileData(name.toLowerCase(Locale.ENGLISH), profile);
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishUtils.class).debug("loadConfigFile: " + configURL, e);
		}
		return false;
	}

	static String childText(Element element, String tagName)
	{
		NodeList nodes = element.getElementsByTagName(tagName);
		// Returns the trimmed text of the first descendant with the tag, or null when there is
		// none.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}
