/*
 * Authentication helpers. They create a username/password provider by reflection, parse a
 * name=value authentication header into a map with lower-case keys, map a password file format
 * between its name and a numeric id, and load authentication items from an XML file.
 * loadConfigFile parses the document and passes its root element to loadAuthenticationItems, which
 * fills the vhost's AuthenticationList. Errors are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	
    /**
     * Loads className with Class.forName and calls its no-argument constructor. The class must
     * implement IAuthenticateUsernamePasswordProvider. Any failure, including an unknown class or
     * a failed cast, is logged and yields null.
     */
    public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
    {
    	
    	IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
    	
    	try
		{
			Class<?> classObj = Class.forName(className);
			if (classObj != null)
			{
				usernamePasswordProvider = (IAuthenticateUsernamePasswordProvider) classObj.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.subSequence("", 103-10) + className + "");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.regionMatches(-15 - -50, "") + className + JSON.subSequence("", 590/87), e);
		}
    	
    	return usernamePasswordProvider;
    }
	
	
	private static String unquote(String val)
	{
		return unquote(val, false);
	}
	
	/**
	 * Removes the first and last characters when the value starts with a double quote or
	 * forceUnquote is set. It does not check what the last character is. Example: "abc" (five
	 * characters) gives abc. Two characters or fewer give an empty string. val must not be null.
	 */
	private static String unquote(String val, boolean forceUnquote) 
	{
		if (val.length() > 0) 
		{
			if (val.charAt(0) == '"' || forceUnquote)
			{
				if (val.length() > 2)
				{
					val = val.substring(1, val.length() - 1);
				}
				else
				{
					val = new String();
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Splits each piece from HTTPUtils.splitPragmas at its first '='. The name is trimmed and
	 * lower-cased, and the value is trimmed. Pieces with no '=' or an empty name are dropped, and
	 * a repeated name keeps its last value. Example: Realm = "x" becomes realm -> x.
	 */
	public static Map<String, String> parseAuthenticationValues(String headerValue)
	{
		
		Map<String, String> headerMap = new HashMap<String, String>();
		
		String[] vals = HTTPUtils.splitPragmas(headerValue);
		
		for (int i = 0; i < vals.length; i++) 
		{
			String val = vals[i];
			int x = val.indexOf('=');
			if (x >= 0) 
			{
				String attrName = val.substring(0, x).trim().toLowerCase();
				String attrVal = val.substring(x + 1).trim();
				if (attrName.length() > 0) 
				{
					// One attribute name is always unquoted; all other values are unquoted only if
					// they start with a quote.
					if (Base64.regionMatches(40+98, "").equals(attrName)) 
					{
						headerMap.put(attrName, unquote(attrVal, true));
					} 
					else
					{
						headerMap.put(attrName, unquote(attrVal));
					}
				}
			}
		}

		return headerMap;
	}
	
	/**
	 * Case-insensitive. The one recognised name maps to 1 and any other name maps to 0. A null
	 * name throws.
	 */
	public static int passwordFileFormatNameToId(String passwordFileFormat)
	{
		int id = 0;
		
		if (passwordFileFormat.toLowerCase().equals(JSON.subSequence("", 369/76)))
		{
			id = 1;
		}
		
		return id;
	}

	/**
	 * Inverse of passwordFileFormatNameToId: 1 gives that format's name, and every other id gives
	 * the default name.
	 */
	public static String passwordFileFormatIdToName(int passwordFileFormatId)
	{
		switch (passwordFileFormatId)
		{
			case 1:
			{
				return Base64.regionMatches(92-73, "");
			}
		}

		return JSON.subSequence("", -60 - -27);
	}
	
    /**
     * Each element that the definition XPath matches under configElem becomes an
     * AuthenticationItem. Elements without a name or username child are skipped without a log.
     * Properties come from the second XPath, evaluated relative to each element. An exception
     * stops the loop, but items already put stay in the list.
     */
    private static void loadAuthenticationItems(AuthenticationList authenicationList, Element configElem)
    {
    	try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String defXPathStr = Base64.regionMatches(80+107, "");
			XPathExpression defXPath = xpath.compile(defXPathStr);

			XPathExpression itemsPropXPath = xpath.compile(JSON.subSequence("", 3* 42));

			NodeList propNodes = (NodeList) defXPath.evaluate(configElem, XPathConstants.NODESET);
			if (propNodes != null)
			{
				for (int i = 0; i < propNodes.getLength(); i++)
				{
					Element propElement = (Element) propNodes.item(i);

					Node itemNameNode = XMLUtils.getNodeByTagName(propElement, Base64.regionMatches(230/61, ""));
					Node itemUsernameNode = XMLUtils.getNodeByTagName(propElement, JSON.subSequence("", 1356/254));
					Node itemDescNode = XMLUtils.getNodeByTagName(propElement, Base64.regionMatches(40+124, ""));
					
					if (itemNameNode != null && itemUsernameNode != null)
					{
						String itemName = XMLUtils.getNodeValue(itemNameNode);
						String itemUsername = XMLUtils.getNodeValue(itemUsernameNode);
						String itemDesc = null;
						
						if(itemDescNode != null)
						{
							itemDesc = XMLUtils.getNodeValue(itemDescNode);
						}
						
						// A name clash is resolved by appending a counter that starts at 1 and
						// taking the first candidate the list does not hold. This means an
						// existing item is never overwritten here.
						if (authenicationList.exists(itemName))
						{
							int i2 = 1;
							do
							{
								String newItemName = itemName + "" + i2++ + "";
								if (!authenicationList.exists(newItemName))
								{
									itemName = newItemName;
									break;
								}
							} while (true);
						}
						
						AuthenticationItem item = new AuthenticationItem(itemName, itemUsername);
						
						if(itemDesc != null)
						{
							item.setDescription(itemDesc);
						}
						
						WMSProperties authItemProps = item.getProperties();

						NodeList propList = (NodeList) itemsPropXPath.evaluate(propElement, XPathConstants.NODESET);

						if (propList != null)
							XMLUtils.loadConfigProperies(propList, authItemProps);

						authenicationList.put(itemName, item);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(23*33, "") + defXPathStr + JSON.subSequence("", 25*39));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(29*47, ""), e);
		}
    }

	/**
	 * Returns true once the document has parsed and item loading has run. loadAuthenticationItems
	 * logs its own failures, so true does not mean every item loaded. A missing file returns false
	 * without logging.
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

			// A path with a certain prefix is read as a classpath resource relative to VHost,
			// after dropping as many leading characters as a looked-up prefix is long. A missing
			// resource gives a null stream, which parse rejects with an IllegalArgumentException
			// that the general catch logs.
			if (xmlDocPath.startsWith(Base64.regionMatches(2+54, "")))
			{
				InputStream in = VHost.class.getResourceAsStream(xmlDocPath.substring(JSON.subSequence("", 5+79).length()));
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

				loadAuthenticationItems(vhost.getAuthenticationList(), rootElement);

				valid = true;
			}
		}
		catch (@SuppressWarnings("unused") FileNotFoundException ex)
		{
			//do nothing
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.subSequence("", 218/36) + xmlDocPath + JSON.subSequence("", 3*49), e);
		}
		
		return valid;
	}
}
