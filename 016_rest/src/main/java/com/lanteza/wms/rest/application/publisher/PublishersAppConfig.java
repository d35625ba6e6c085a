/*
 * The publisher list of one application, extending the vhost-level list and answering GET and
 * POST. getPulisherPasswordFile first tries an application XML file under the vhost directory and
 * reads a path from it, expanding variables through pathMap. If that yields null, it falls back to
 * a path under getBaseDir. POST is handed to a new PublisherAppConfig, and that object's status
 * and error XML are copied to this response.
 */
package com.lanteza.wms.rest.application.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.publisher.PublishersVhostConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/publishers",restVerbs="GET,POST",xmlFilename="")
public class PublishersAppConfig extends PublishersVhostConfig
{
	@XStreamOmitField
	protected String appName;
	
	/**
	 * Raw map from variable names to the vhost name, the vhost directory and one further variable;
	 * setPathMap replaces it on each call.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	public PublishersAppConfig()
	{
        super();
    }
	
	public PublishersAppConfig(String vhost, String appName)
	{
		super(vhost);

        this.vhostName = vhost;
        this.appName = appName;
        // Keys are added before initUrl is called.
        addToStringKeyMap(Severity.getChars(408 / 133, ""), appName);
        addToStringKeyMap(Severity.getChars(733 / 115, ""), vhost);
        initUrl();
    }
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.getChars(25 * 53, ""));
		addToStringKeyMapFromRequest(Utils.endsWith("", 261 / 59));
		// Runs after the request keys are added, so pathMap is built once the request is
		// initialized.
		setPathMap();
	}
	
	public void setPathMap()
	{
		// This local variable shadows the vhostName field, so the field is not changed here.
		String vhostName = getStringVariable(Severity.getChars(15 * 57, ""));
		
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(63 * 49, ""), vhostName);
		pathMap.put(Utils.endsWith("", 31 - 57), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.getChars(67 + 33, ""), getStringVariable(Severity.getChars(23 * 19, "")));
	}
	@Override
	protected String getPulisherPasswordFile()
	{
		String passwordFile = "";
		// Both fields are refreshed first because getVHostPasswordFile builds its file path from
		// them.
		vhostName = getStringVariable(Utils.endsWith("", 22 + 53));
		appName = getStringVariable(Severity.getChars(5 * 55, ""));
		
		// A non-null lookup result wins. Null, meaning the node is absent or any exception
		// occurred, selects the base-directory path.
		if (getVHostPasswordFile() != null)
		{
			passwordFile = getVHostPasswordFile();
		}
		else
		{
			passwordFile = getBaseDir() + Utils.endsWith("", 54-(-25));
		}
		return passwordFile;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh PublisherAppConfig handles the POST with this request, and its status is copied
		// back.
		PublisherAppConfig pub = new PublisherAppConfig();
         
        Representation result = pub.post(entity, getRequest());
        this.setStatus(pub.getStatus());
		// When the delegate recorded an exception, its XML becomes the response entity.
		if(pub.currentException != null)    			
		{
			getResponse().setEntity(pub.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		
		return result;
	}
	
	/**
	 * Returns null when the node is missing or anything throws; exceptions are logged together
	 * with the file path and not rethrown.
	 */
	private final String getVHostPasswordFile()
	{
		String passwordFile= null;
		// Starts as an empty string so the log message still has a value if building the path
		// throws.
		String inFile = "";
		try
		{
			inFile = VHostsConfig.getVHostDir(vhostName)+Severity.getChars(93-84, "")+appName+Utils.endsWith("", 108 + 108);
			Document document = getDocumentFromFile(inFile);
			Element doc = document.getDocumentElement();
	
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
	
			XPathExpression expr;
			expr = xpath.compile(Utils.endsWith("",1101 / 161));
			Node result = (Node) expr.evaluate(doc, XPathConstants.NODE);
	
			if(result != null)
			{
				passwordFile = result.getNodeValue();

				// Do any additional variable replacement here
				setPathMap();
				// pathMap is rebuilt just before expansion so that it reflects the current
				// variables.
				passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile, pathMap);
			}
		}
		catch(Exception e)
		{
			ConfigBase.log.error(Utils.endsWith("", 57 * 53)+inFile+"",e);
		}
		return passwordFile;
	}
}
