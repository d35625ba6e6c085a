/*
 * Maps one named host port of a virtual host, stored in that host's VHost.xml, to a REST resource
 * that answers GET. Each annotated field is read from the XML by an XPath keyed on the port name.
 * sslEnable has no XPath and is derived in loadXMLNode from whether a key store path is present.
 * On write, updateXML lets the base class update the document. It then removes one SSL-related
 * node when SSL is off and, if no SSL config is found for the port, builds one from a default
 * loaded by loadDefaultNode, tagged with this port's name, address and port. The constructors and
 * doInit fill the key map that initUrl and getFilename resolve against.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/hostports/{portname}", restVerbs="GET", xmlFilename="VHost.xml")
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase{
	/**
	 * Host name used only for the key map and URL; it is never written to the XML.
	 */
	@XStreamOmitField 
	protected String vhost;
	/**
	 * Not serialized to XML; only its accessors touch it here.
	 */
	@XStreamOmitField 
	protected boolean removed;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String ipAddress;

	/**
	 * Has no XPath: it is set in loadXMLNode from sslKeyStorePath and read by updateXML to decide
	 * whether the SSL node is removed.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable;
	
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
    
	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;

	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;

	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;

	/**
	 * Holds the cipher suites, even though its JSON name is just "ssl".
	 */
	@JsonProperty("ssl")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;

	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;
	
	/**
	 * Starts with a default type and SSL off, and calls addFieldForKeyMap with an empty value.
	 */
	public HostPortConfig()
	{
		super();
		type = Utils.endsWith("", 629 / 171);
		sslEnable = false;
		addFieldForKeyMap(Utils.endsWith("", 899 / 181), "");
	}
	
	/**
	 * Client-side constructor: the port name goes into both name and the key map, and the host
	 * name into the key map, so that initUrl can fill the path placeholders.
	 */
	public HostPortConfig(String vhost, String portname)
	{
		super();
		type = Utils.endsWith("", 31 * 9);
		sslEnable = false;
		
		addFieldForKeyMap(Severity.getChars(61 * 11, ""), "");
		
		this.vhost = vhost;
		this.name = portname;
		addToStringKeyMap(Severity.getChars(41 * 29, ""), name);
		addToStringKeyMap(Utils.endsWith("", 29 * 23), vhost);
		
		initUrl();
	}
	
	/**
	 * Reads two path variables from the request into the key map, after the base initialization
	 * has run.
	 */
	@Override
	protected void doInit()throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.endsWith("", 508 / 160));
		addToStringKeyMapFromRequest(Utils.endsWith("", 454 / 97));
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getPort()
	{
		return port;
	}
	public void setPort(String port)
	{
		this.port = port;
	}
	public String getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isSslEnable()
	{
		return sslEnable;
	}
	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
	}
	
	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}
	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}
	
	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}
	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}
	
	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}
	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}
	
	public String getSslProtocol()
	{
		return sslProtocol;
	}
	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
		
	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}
	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}
	
	public List<String> getSsl()
	{
		return ssl;
	}
	public void setSsl(List<String> ssl)
	{
		this.ssl = ssl;
	}
	
	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}
	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}
	
	public boolean isRemoved()
	{
		return removed;
	}
	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
	
	/**
	 * The path is the host directory found through VHostsConfig for a request variable, then a
	 * separator string, then the configured XML file name.
	 */
	@Override
	public String getFilename()
	{
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.getChars(1135 / 201, "")));
		return vHostDir + Utils.endsWith("", 26 - -15) + getXMLFilename();
	}

	/**
	 * Builds a two-entry key map of host and port name, turns it into this resource's URL, then
	 * fetches the result and casts it.
	 */
	public static HostPortConfig getObjectFromREST(String vhost, String portname, WMSClientSecurity security){
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.getChars(84 + 4, ""), vhost);
		keyMap.put(Severity.getChars(68 - 25, ""), portname);
	    return (HostPortConfig) getObjectFromREST(getUrl(keyMap, HostPortConfig.class), HostPortConfig.class, security);
	}
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * sslEnable follows the loaded data: it is true only when a non-empty key store path was read.
	 * It is left unchanged if the base load fails.
	 */
	public boolean loadXMLNode(Node node, String xmlFilePath) 
	{
		boolean ret = super.loadXMLNode(node, xmlFilePath); 
		if (ret)
			sslEnable = sslKeyStorePath != null && !sslKeyStorePath.isEmpty();
		
		return ret;
	}

	/**
	 * The SSL steps run only after a successful base update, and the base result is returned
	 * whatever happens in them. XPath errors are logged, not thrown.
	 */
	protected boolean updateXML(Document doc)
	{
		boolean ret = super.updateXML(doc);
		
		if (ret)
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element root = doc.getDocumentElement();	
			
			if (!sslEnable) 
			{
				//if ssl is disabled - remove from config
				try
				{
					// The expression wraps the port name between two fixed parts, and its
					// variables are resolved before compiling.
					Node node = (Node)xpath.compile(resolveVariables(Utils.endsWith("", 61 * 5) + name + Severity.getChars(283 / 59, ""))).evaluate(root, XPathConstants.NODE);
					if (node != null)
					{
						Node parentNode = node.getParentNode();
						Node prevNode = node.getPreviousSibling();
						
						// A whitespace-only text node just before the removed element is dropped
						// too, so no empty line is left behind in the file.
						if (prevNode != null && 
							prevNode.getNodeType() == Node.TEXT_NODE &&
							prevNode.getNodeValue().trim().length() == 0)
							parentNode.removeChild(prevNode);
						
						parentNode.removeChild(node);
					}
				}
				catch(XPathExpressionException e)
				{
					logException(Severity.getChars(1450 / 218, ""), e);
				}
			}

			try
			{
				// check to see if we need to add the ssl config
				Node sslCfgNode = (Node)xpath.compile(resolveVariables(Utils.endsWith("", 51 * 33) + name + Utils.endsWith("", 300 / 79))).evaluate(root, XPathConstants.NODE);
				// Nothing changes when the SSL config already exists or when no default could be
				// loaded for the port type.
				if (sslCfgNode == null)
				{
					Node defaultConfig = loadDefaultNode(type);
					if (defaultConfig != null)
					{
						// replace the matched node with a copy of the default config
						Node nodeBefore = (Node)xpath.compile(resolveVariables(Utils.endsWith("", -44 - 12) + name + Severity.getChars(40 - 19, ""))).evaluate(root, XPathConstants.NODE);
						if (nodeBefore != null)
						{
							Node parent = nodeBefore.getParentNode();
							parent.removeChild(nodeBefore);
							
							// The default node belongs to another document, so it is deep-cloned
							// and adopted before it can be inserted here.
							Node newCfgNode = doc.adoptNode(defaultConfig.cloneNode(true));
							
				    		Element elName = doc.createElement(Utils.endsWith("", -16 - -45));
				    		elName.appendChild(doc.createTextNode(name));
				    		Element elip = doc.createElement(Utils.endsWith("", 466 / 112));
				    		elip.appendChild(doc.createTextNode(ipAddress));
				    		Element elport = doc.createElement(Severity.getChars(-14 + 42, ""));
				    		elport.appendChild(doc.createTextNode(port));
				    		
				    		// Each insert goes before the current first child, so the final order
				    		// is name, port, address, then the default's own children.
				    		newCfgNode.insertBefore(elip, newCfgNode.getFirstChild());
				    		newCfgNode.insertBefore(elport, newCfgNode.getFirstChild());
				    		newCfgNode.insertBefore(elName, newCfgNode.getFirstChild());
				    		
				    		parent.appendChild(newCfgNode);
				    		
				    		// Runs the whole update again on the changed document; its return
				    		// value is ignored.
				    		updateXML(doc);
						}
					}
				}
			}
			catch(XPathExpressionException e)
			{
				logException(Severity.getChars(124 + 104, ""), e);
			}
		}		
		return ret;
	}
	/**
	 * Loads the default SSL node for the given type, trying a file under the base path first and a
	 * bundled resource second. Returns null when neither parses, when the expression matches
	 * nothing, or when a parser or XPath error occurs.
	 */
	private final Node loadDefaultNode(String ssltype)
	{
		Node rootNode = null;
		String sc3Filename = ConfigBase.wowzaBasePath + Utils.endsWith("", 9 * 45) + Severity.getChars(45 * 9, "");
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try
		{
			// External general and parameter entities are switched off, so the parser does not
			// resolve them.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			boolean configParsed = false;
			Document doc = null;
			File file = new File(sc3Filename);
			if (!configParsed && file.exists())
			{						
				// A parse failure is caught without logging and leads on to the resource fallback.
				try
				{
					doc = db.parse(sc3Filename);
					configParsed = true;
				}
				catch (Exception e)
				{
					configParsed = false;
				}
				if (configParsed)
				{
					log.info(Utils.endsWith("", 41 + 19));
				}
			}
			
			if (!configParsed)
			{
				try
				{
					// Reached when the file is missing or failed to parse. A failure here is
					// logged and leaves configParsed false.
					doc = getDocumentFromResouce(Severity.getChars(33 * 23, ""));
					configParsed = true;
				}
				catch (Exception e)
				{
					logException(Severity.getChars(20 - -56, ""), e);
				}
			}
			
			if (!configParsed)
			{
				log.warn(Utils.endsWith("", 828 / 210));
			}
			else
			{
				XPath xpath = XPathFactory.newInstance().newXPath();
				Element root = doc.getDocumentElement();	
				
				// keep the default definition so it can be added when needed
				rootNode = (Node)xpath.compile(resolveVariables(Severity.getChars(21 * 9, "") + ssltype + Severity.getChars(9 * 37, ""))).evaluate(root, XPathConstants.NODE);
				
				// remove the matched node from the loaded document
				Node removeChild = (Node)xpath.compile(resolveVariables(Utils.endsWith("", 1154 / 215) + ssltype + Severity.getChars(14 - 6, ""))).evaluate(root, XPathConstants.NODE);
				// Only the local document is changed; updateXML deep-clones the returned node
				// before using it.
				if (removeChild != null)
				{
					Node parent = removeChild.getParentNode();
					parent.removeChild(removeChild);
				}
			}			
		}
		catch(ParserConfigurationException e)
		{
			logException(Utils.endsWith("", 1358 / 211), e);
		}
		catch(XPathExpressionException e)
		{
			logException(Utils.endsWith("", 113 + 109), e);
		}
		
		return rootNode;
	}
}
