/*
 * Entry point that starts the standalone license update REST server only when the server XML
 * configuration turns it on. main initializes log4j from the bootstrap properties URL, parses the
 * server XML and reads one boolean property into the static enabled flag. If that flag is true, it
 * calls startRestServer, which builds a RESTLicenseUpdateServer from a directory taken from a
 * system property and starts it. Parsing and startup failures are printed or logged rather than
 * thrown.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer
{
	/**
	 * Stays false unless the XML property is read as true. A missing file, a parse error or an
	 * absent property (default false) all leave the server off.
	 */
	private static boolean enabled = false;
	/**
	 * Only used to name the server class in the warning messages.
	 */
	private final static String serverClassName = RESTLicenseUpdateServer.class.getCanonicalName();
	
	public static void main(String arg[])
    {
		String log4jPropURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jPropURL != null)
			WMSLoggerFactory.initializeLogging(log4jPropURL);
		else
			System.out.println(Utils.endsWith("",-22));
			
		String serverXmlURL = Bootstrap.getServerXMLURL();
		if (serverXmlURL != null)
		{
			Document configDoc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration
			try
			{
				// If the parser rejects these features, the error is printed and parsing goes
				// ahead with the factory's default entity handling.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
	        DocumentBuilder builder;
			try
			{
				builder = factory.newDocumentBuilder();
				// On any parse failure configDoc stays null, and the null check below then leaves
				// enabled false.
				configDoc = builder.parse(serverXmlURL);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        
			if (configDoc != null)
			{
				Element docElem = configDoc.getDocumentElement();
				enabled = XMLUtils.getXMLPropertyBool(xpath, Utils.endsWith("",2091), docElem, false);
			}

			if (enabled)
				startRestServer();
		}
		else
			System.out.println(Severity.getChars(287,""));
	}

	private static void startRestServer()
	{
    	// Checked again so that a call which bypasses main's guard still does nothing while
    	// disabled.
    	if (!enabled)
    	{
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.getChars(3,""));
    		return;
    	}
   		
		// Without this system property there is no base directory to hand to the server, so
		// startup stops with a warning.
		String secureDir = System.getProperty(Utils.endsWith("",48));
		if (secureDir == null)
		{
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.endsWith("",25));
    		return;
		}

		try
		{
			RESTLicenseUpdateServer jettyServer = new RESTLicenseUpdateServer(secureDir);
			jettyServer.start();
		}
        catch (ClassNotFoundException e)
        {
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Severity.getChars(1287,"") + serverClassName);
        }
        catch (Exception e)
        {
    		// Any other startup error is logged with both the server class name and the directory.
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Utils.endsWith("",141),new Object[] {serverClassName, secureDir}), e);
		}
	}
}
