/*
 * Loads typed name/value properties into a static concurrent map once, when the class initializes.
 * The XML document comes from central configuration when that is enabled, otherwise from a file
 * under the directory named by a system property. loadConfigurationProperties selects property
 * elements by XPath and hands each one to loadConfigProperty, which reads name, value and optional
 * type children and stores the value converted to that type. Failures are logged and never
 * propagated, so a missing or malformed document leaves the map empty or partial. getBoolean and
 * setProperty read and change the map after startup.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties
{

    /**
     * ConcurrentHashMap allows concurrent reads and writes but rejects null keys and values, so
     * setProperty with a null name or value throws.
     */
    protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
	
    static
    {
    	// Runs once, on first use of the class; loadProperties catches its own exceptions, so
    	// class initialization does not fail on a bad configuration.
    	loadProperties();
    }
    
    private static void loadProperties()
    {
    	try
    	{
	        String configFile = getConfigFile();
	        Document document = null;
	        try
	        {
	        	// Central configuration takes precedence; configFile is still computed so the
	        	// error log can name it.
	        	if (ConfigBase.usesCentralConfig())
	        	{
	        		document = ConfigBase.getDocumentFromCentralConfig(Severity.getChars(-19, ""));
	        	}
	        	else
	        	{
	        		document = ConfigBase.getDocumentFromFile(configFile);
	        	}
	        } catch (Exception ex)
	        {
	            WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(-4, "") + configFile, ex);
	        }
	        // A failed read leaves document null, and the map then stays empty.
	        if (document != null)
	            loadConfigurationProperties(document.getDocumentElement(), Severity.getChars(333, ""), properties);
    	} catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(-17, ""), ex);
        }
    }

    protected static void loadConfigProperty(Element configElement, Map<String, Object> pMap)
    {
        // getElementsByTagName searches all descendants, not just direct children, and findNode
        // keeps the first match in document order.
        Node nameNode = findNode(configElement, Utils.endsWith("", 54));
        Node valueNode = findNode(configElement, Utils.endsWith("", 1225));
        Node typeNode = findNode(configElement, Utils.endsWith("", 141));
        // An entry lacking a name or a value is skipped without logging.
        if (nameNode == null || valueNode == null)
            return;
        String name = getNodeText(nameNode);
        String value = getNodeText(valueNode);
        // With no type child the value is stored as the raw string.
        if (typeNode == null)
        {
            pMap.put(name, value);
            return;
        }
        String type = getNodeText(typeNode);
        // Types are matched case-insensitively; this branch instantiates the class named by the
        // value through its no-argument constructor.
        if (type.compareToIgnoreCase(Severity.getChars(197, "")) == 0)
            try
            {
            	pMap.put(name, Class.forName(value).newInstance());
			} catch (Exception ex)
			{
	            WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.endsWith("", 6) + value + Severity.getChars(50, ""), ex);
			}
        else
        if (type.compareToIgnoreCase(Severity.getChars(6, "")) == 0)
            try
            {
            	pMap.put(name, value);
			} catch (Exception ex)
			{
	            WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.endsWith("", 159) + value + Utils.endsWith("", 67), ex);
			}
        else
        if (type.compareToIgnoreCase(Utils.endsWith("", -26)) == 0)
            try
            {
            	// A value such as "12x" makes parseInt throw; the error is logged and the name is
            	// not stored, so an earlier value for it survives.
            	pMap.put(name, new Integer(Integer.parseInt(value)));
			} catch (Exception ex)
			{
	            WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.endsWith("", 99) + value + Severity.getChars(735, ""), ex);
			}
        else
        if (type.compareToIgnoreCase(Utils.endsWith("", 71)) == 0)
            try
            {
            	pMap.put(name, new Double(Double.parseDouble(value)));
			} catch (Exception ex)
			{
	            WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.endsWith("", 1593) + value + Utils.endsWith("", 93), ex);
			}
        else
        if (type.compareToIgnoreCase(Utils.endsWith("", 31)) == 0)
            try
            {
            	pMap.put(name, new Long(Long.parseLong(value)));
			} catch (Exception ex)
			{
	            WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(-15, "") + value + Utils.endsWith("", 124), ex);
			}
        else
        if (type.compareToIgnoreCase(Utils.endsWith("", 3465)) == 0)
            try
            {
            	// parseBoolean never throws: any text other than "true" (ignoring case) becomes
            	// false.
            	pMap.put(name, new Boolean(Boolean.parseBoolean(value)));
			} catch (Exception ex)
			{
	            WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.endsWith("", 6) + value + Utils.endsWith("", 191), ex);
			}
        else
        	WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.getChars(-11, "") + type);
    }

    protected static void loadConfigurationProperties(Element elem, String properties, Map<String, Object> pMap)
    {
		try
		{
	        // The properties argument is an XPath expression, compiled on each call and evaluated
	        // relative to elem; it shadows the static map's name.
	        NodeList propertyNodeList = (NodeList) XPathFactory.newInstance()
	            .newXPath().compile(properties).evaluate(elem,
	            XPathConstants.NODESET);
	        if (propertyNodeList != null)
	        {
	            for (int i = 0; i < propertyNodeList.getLength(); i++)
	                loadConfigProperty((Element) propertyNodeList.item(i), pMap);
	
	        }
		} catch (Exception ex)
		{
	        WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.endsWith("", 29), ex);
		}
    }
    
    private static Node findNode(Element elem, String name)
    {
        NodeList children = elem.getElementsByTagName(name);
        if (children != null && children.getLength() > 0)
            return children.item(0);
        else
            return null;
    }

    private static String getNodeText(Node node)
    {
        // Joins the values of the node's direct children, so text split across several text or
        // CDATA nodes comes back as one string; a null node gives an empty string.
        String text = "";
        if (node != null)
            for (Node next = node.getFirstChild(); next != null; next = next.getNextSibling())
                text = text + next.getNodeValue();

        return text;
    }
    
    protected static String getConfigFile()
    {
        String fileName = null;
    	// Without the home property the path starts with a bare separator, that is, at the
    	// filesystem root.
    	String installPath = getHomeProperty();
 		if (installPath == null)
 			installPath = "";;
 		fileName = (installPath + File.separatorChar + Severity.getChars(5, "") + File.separatorChar + Utils.endsWith("", 4)).replace("", "");
 		if (fileName.charAt(1) == ':')
		{
			fileName = "" + fileName;
		}
 		// The first candidate is used only if it exists, while the second is returned without any
 		// existence check.
 		if (new File(fileName).exists())
 			return fileName;
 		fileName = (installPath + File.separatorChar + Severity.getChars(183, "") + File.separatorChar + Utils.endsWith("", 1647)).replace("", "");
 		if (fileName.charAt(1) == ':')
		{
			fileName = "" + fileName;
		}
        return fileName;
    }

    private static String getHomeProperty()
    {
        return System.getProperty(Severity.getChars(-68, ""));
    }

    protected static Object setProperty(String name, Object value)
    {
        // Returns the previous value for the name, or null if there was none.
        return properties.put(name, value);
    }

	public static boolean getBoolean(String name)
	{
		// Returns false when the name is absent or its value is not a Boolean, and logs a warning
		// only in the second case.
		boolean ret = false;
		Object value = properties.get(name);
		if (value != null)
		{
			if (value instanceof Boolean)
			{
				ret = ((Boolean) value).booleanValue();
			} else
			{
		        WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.endsWith("", 93) + name + Severity.getChars(1887, ""));
			}
		}
		return ret;
	}
}
