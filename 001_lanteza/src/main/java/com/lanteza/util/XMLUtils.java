/*
 * Reads configuration values from DOM elements, either by tag name or by XPath. Every XPath reader
 * goes through evaluateNode and getNodeValue, so a missing node, a bad expression or an unparsable
 * number all fall back to the caller's default. loadConfigProperies turns Property elements into
 * typed values and hands them to WMSProperties in document order.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading of the XML configuration files. A property is written as
 * <Property><Name>name</Name><Value>value</Value><Type>Boolean|Integer|Long|Double|String</Type></Property>;
 * without a Type it is a String.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * The version attribute of a configuration file's root element, 0 if it has none.
	 */
	public static int getVersion(Element root)
	{
		try
		{
			// A missing attribute reads as the empty string, which fails to parse and so gives 0.
			return Integer.parseInt(root.getAttribute("version").trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * The first child element of that name, else the first descendant of that name; null if none.
	 */
	public static Node getNodeByTagName(Element element, String tagName)
	{
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// Direct children are preferred, so a nested element of the same name is used only
			// when no child matches.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName))
				return child;
		}
		// The fallback search covers all depths, in document order.
		NodeList nodes = element.getElementsByTagName(tagName);
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		// Text of all descendants is joined and then trimmed, so surrounding whitespace and line
		// breaks in the XML are dropped.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValue(Element element)
	{
		return getNodeValue((Node)element);
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		Node node = getNodeByTagName(element, tagName);
		return node == null ? null : getNodeValue(node);
	}

	private static Node evaluateNode(XPath xpath, String expression, Element element)
	{
		try
		{
			return (Node)xpath.evaluate(expression, element, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			// Any XPath error or non-node result counts as absent, so callers return their
			// default.
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Element element)
	{
		return evaluateNode(xpath, expression, element) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element element)
	{
		return getXMLPropertyStr(xpath, expression, element, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element element, String defaultValue)
	{
		Node node = evaluateNode(xpath, expression, element);
		return node == null ? defaultValue : getNodeValue(node);
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Element element, int defaultValue)
	{
		try
		{
			String value = getXMLPropertyStr(xpath, expression, element, null);
			// The trimmed text must be a plain integer; empty text or 10k gives defaultValue.
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static long getXMLPropertyLong(XPath xpath, String expression, Element element, long defaultValue)
	{
		try
		{
			String value = getXMLPropertyStr(xpath, expression, element, null);
			return value == null ? defaultValue : Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Element element, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, element, null);
		// Empty text gives defaultValue; any text other than true, in any case, gives false.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * Loads the Property elements inside the child element tagName of element.
	 */
	public static void loadConfigProperies(Element element, String tagName, WMSProperties properties)
	{
		Node container = getNodeByTagName(element, tagName);
		if (container != null)
			loadConfigProperies(((Element)container).getElementsByTagName("Property"), properties);
	}

	public static void loadConfigProperies(NodeList nodes, WMSProperties properties)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Skips non-element nodes when a caller passes a mixed list.
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element property = (Element)nodes.item(i);
			String name = getNodeValueByTagName(property, "Name");
			String value = getNodeValueByTagName(property, "Value");
			String type = getNodeValueByTagName(property, "Type");
			// Properties lacking a Name or Value are skipped; an empty Value element still counts
			// as the empty string.
			if (name == null || value == null)
				continue;
			Object typed = value;
			try
			{
				// Type matching ignores case; an unknown or missing Type leaves the value as a
				// String.
				if ("Boolean".equalsIgnoreCase(type))
					typed = Boolean.valueOf(value);
				else if ("Integer".equalsIgnoreCase(type))
					typed = Integer.valueOf(value);
				else if ("Long".equalsIgnoreCase(type))
					typed = Long.valueOf(value);
				else if ("Double".equalsIgnoreCase(type))
					typed = Double.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				// Example: Value abc with Type Integer keeps the String abc rather than failing
				// the load.
				typed = value;
			}
			properties.setProperty(name, typed);
		}
	}
}
