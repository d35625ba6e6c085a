/*
 * Reads and writes a single SMIL file under a virtual host and exposes it over REST. The vhost and
 * file names are kept in the inherited string key map, and getBaseDir, getFilename and
 * loadXMLDocument read them back from there. Loading lets the base class fill the annotated
 * fields, then builds one SMILFileStreamConfig per matched child element. Saving rebuilds the
 * container element's children from the streams list, in list order. copyAction copies the file to
 * a new name inside the same base directory, and connectAction asks HTTPStreamManager to connect a
 * stream built from this file.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename="{smilfile}.smil")

public class SMILFileConfig extends ConfigBase {
	
	/**
	 * These three fields carry XStreamOmitField, so XStream never serializes them; because of
	 * JsonAutoDetect NONE, only the JsonProperty fields appear in JSON.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String smilFile;
	@XStreamOmitField
	protected Map pathMap;
	
	/**
	 * Bound through WMSXMLVariable to the title attribute of the smil root element.
	 */
	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title;
	
	/**
	 * Replaced by a new list on every load, and written back element by element in this order by
	 * updateXML.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;

	public SMILFileConfig() {
		super();
	}

	/**
	 * Both names go into the key map before initUrl runs.
	 */
	public SMILFileConfig(String vhostName, String smilFile) {
		super();
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		
		addToStringKeyMap(com.lanteza.wms.rest.Severity.getChars(562 / 168, ""), vhostName);
		addToStringKeyMap(com.lanteza.wms.rest.Utils.endsWith("", 78 + 17), smilFile);
		
		initUrl();
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getSmilFile() {
		return smilFile;
	}

	public void setSmilFile(String smilFile) {
		this.smilFile = smilFile;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}	
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public List<SMILFileStreamConfig> getStreams() {
		return streams;
	}
	
	public void setStreams(List<SMILFileStreamConfig> streams) {
		this.streams = streams;
	}
	
	/**
	 * Uses getClass(), so it lists only the fields declared on the runtime class, with no
	 * inherited fields.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		List fields = Arrays.asList(this.getClass().getDeclaredFields());
		List declaredFields = new ArrayList();
		for (Field f : (List<Field>)fields)
			declaredFields.add(f);
		return (Field[])fields.toArray();
	}
	
	/**
	 * A config built by the framework through the no-arg constructor has no keys yet, so the same
	 * kinds of values are taken from the request attributes here.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(com.lanteza.wms.rest.Severity.getChars(-62 + 94, ""));
		addToStringKeyMapFromRequest(com.lanteza.wms.rest.Utils.endsWith("", 58 - -6));
	}

	/**
	 * Each call replaces pathMap with a new three-entry map: the vhost name, that vhost's
	 * directory from VHostsConfig.getVHostDir, and one more key-map value.
	 */
	public void setPathMap() {
		String vhostName = getStringVariable(com.lanteza.wms.rest.Severity.getChars(50+126, ""));
		
		pathMap = new HashMap();
		pathMap.put(com.lanteza.wms.rest.Severity.getChars(-34 - -59, ""), vhostName);
		pathMap.put(com.lanteza.wms.rest.Severity.getChars(45*35, ""), com.lanteza.wms.rest.vhosts.VHostsConfig.getVHostDir(vhostName));
		pathMap.put(com.lanteza.wms.rest.Utils.endsWith("", -3+76), getStringVariable(com.lanteza.wms.rest.Severity.getChars(88+85, "")));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		return super.isValid(constraintContext);
	}	
	
	@Override
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * The result is the vhost directory with a fixed suffix appended; getFilename appends the XML
	 * file name to it.
	 */
	protected String getBaseDir() {
		String vhostName = getStringVariable(com.lanteza.wms.rest.Severity.getChars(35*55, ""));
		String baseDir = com.lanteza.wms.rest.vhosts.VHostsConfig.getVHostDir(vhostName);
		baseDir += com.lanteza.wms.rest.Severity.getChars(-7-45, "");
		return baseDir;
	}

	@Override
	public String getFilename() {
		return getBaseDir()+getXMLFilename();
	}

	/**
	 * The names are refreshed from the key map, and streams is reset before parsing, so loading
	 * the same object twice does not duplicate its stream entries.
	 */
	@Override
	protected boolean loadXMLDocument(Document xmlDocument, String filepath) {

		vhostName = getStringVariable(com.lanteza.wms.rest.Severity.getChars(160/34, ""));
		smilFile = getStringVariable(com.lanteza.wms.rest.Severity.getChars(120-4, ""));
		streams = new ArrayList<SMILFileStreamConfig>();

		boolean result = super.loadXMLDocument(xmlDocument, filepath);
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		Element xmlRoot = xmlDocument.getDocumentElement();

		try {
			NodeList streamEntries = (NodeList)xpath.compile(com.lanteza.wms.rest.Utils.endsWith("", 1-47)).evaluate(xmlRoot, XPathConstants.NODESET);

			if (streamEntries != null) {
				for (int i = 0; i < streamEntries.getLength(); i++) {
					String title = null;
					String src = null;
					Node entry = streamEntries.item(i);
						
					Node node = (Node)xpath.compile(com.lanteza.wms.rest.Severity.getChars(86-50, "")).evaluate(entry, XPathConstants.NODE);
					if (node != null)
						title = node.getFirstChild().getNodeValue();
					// The first expression is tried first, and the second is consulted only when
					// the first matches no node.
					node = (Node)xpath.compile(com.lanteza.wms.rest.Utils.endsWith("", 10-(-10))).evaluate(entry, XPathConstants.NODE);
					if (node != null)
						src = node.getFirstChild().getNodeValue();
					else {
						node = (Node)xpath.compile(com.lanteza.wms.rest.Utils.endsWith("", 800/167)).evaluate(entry, XPathConstants.NODE);
						if (node != null)
							src = node.getFirstChild().getNodeValue();
					}
					
					// Each stream is typed by its element's own node name; updateXML later creates
					// an element with that same name, so the element type survives a load and
					// save.
					SMILFileStreamConfig streamConfig = new SMILFileStreamConfig(vhostName, smilFile, entry.getNodeName());
					streamConfig.loadXMLNode(entry, filepath);
					streamConfig.setRestURI(null);
					// The index is the element's position among the matches, so the third matched
					// element gets 2.
					streamConfig.setIdx(i);
					streams.add(streamConfig);
				}
			}
		} catch (XPathExpressionException e) {
            // On an XPath failure, the base load result is still returned, along with any streams
            // added before the failure.
            log.warn(com.lanteza.wms.rest.Utils.endsWith("", 757 / 124) + filepath, e);
        }

		return result;
	}

	@Override
	protected boolean updateXML(Document xmlDocument) {
		// The base class writes the annotated fields first; the stream children are then rebuilt
		// from scratch.
		boolean result = super.updateXML(xmlDocument);

		Node smilNode = null;
		
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            Element xmlRoot = xmlDocument.getDocumentElement();

            smilNode = (Node)xpath.compile(com.lanteza.wms.rest.Utils.endsWith("", -63 - 51)).evaluate(xmlRoot, XPathConstants.NODE);
			if (smilNode != null) {
				// The first child is removed repeatedly until none is left, which avoids the index
				// shifting that a forward loop over the child list would hit.
				while (true) {
					Node curNode = smilNode.getFirstChild();
					if (curNode == null)
						break;
					smilNode.removeChild(curNode);
				}	
			}
			else
				smilNode = createNewNode(xmlDocument, xmlRoot, com.lanteza.wms.rest.Utils.endsWith("", 1246 / 231));
        } catch (XPathExpressionException e) {
            // After an XPath failure smilNode stays null.
            log.warn(com.lanteza.wms.rest.Utils.endsWith("", 245 / 49), e);
        }
		
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			if (getStreams() != null) {
				for (SMILFileStreamConfig streamConfig : getStreams()) {
					// Each stream writes into its own scratch document rooted at an element named
					// after its type. The result is deep-copied with importNode, because DOM does
					// not allow appending a node owned by another document.
					Document newEntryXML = builder.newDocument();
					Element root = newEntryXML.createElement(streamConfig.getType());
					newEntryXML.appendChild(root);
					streamConfig.updateXML(newEntryXML);
					smilNode.appendChild(xmlDocument.importNode(newEntryXML.getFirstChild(), true));
				}
			}
		} catch (ParserConfigurationException e) {
			log.warn(com.lanteza.wms.rest.Severity.getChars(48 - 14, ""), e);
		}
		
		return result;
	}
	
	/**
	 * Builds the two-entry key map, turns it into this class's REST URL with getUrl, and casts the
	 * object that the base getObjectFromREST returns.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilFile, WMSClientSecurity clientSecurity) {
	
		HashMap keyMap = new HashMap();
		keyMap.put(com.lanteza.wms.rest.Severity.getChars(41 * 49, ""), vhostName);
		keyMap.put(com.lanteza.wms.rest.Utils.endsWith("", 58 - -3), smilFile);
		return (SMILFileConfig)getObjectFromREST(getUrl(keyMap, SMILFileConfig.class), SMILFileConfig.class, clientSecurity);
	}
	
	public WMSResponse copyAction(String newSmilFileName) {
		WMSResponse restResponse = new WMSResponse();

		try {
			// Only the new name is decoded; smilFile is used as stored.
			newSmilFileName = URLDecoder.decode(newSmilFileName, com.lanteza.wms.rest.Severity.getChars(2+18, ""));
			
			String baseDir = getBaseDir();
			// The source and target paths are both baseDir plus the name plus a fixed suffix.
			String srcFilename = baseDir+smilFile+com.lanteza.wms.rest.Severity.getChars(49+41, "");
			String targetFilename = baseDir+newSmilFileName+ com.lanteza.wms.rest.Severity.getChars(23 - 1, "");
			File srcFile = new File(srcFilename);
			File targetFile = new File(targetFilename);
			// Both paths must resolve inside baseDir; a failure throws a SecurityException, which
			// the catch below turns into the response message.
			if (!isInBaseDir(baseDir, srcFile))
				throw new SecurityException("Invalid SMIL file name: " + smilFile);
			if (!isInBaseDir(baseDir, targetFile))
				throw new SecurityException("Invalid SMIL file name: " + newSmilFileName);
			// An existing target is checked before a missing source, so when both hold the reply
			// only mentions the target.
			if (targetFile.exists())
				restResponse.message = com.lanteza.wms.rest.Utils.endsWith("", 1325/209) + newSmilFileName + com.lanteza.wms.rest.Utils.endsWith("", 1229/238);
			else if (!srcFile.exists())
				restResponse.message = com.lanteza.wms.rest.Severity.getChars(33 * 13, "") + smilFile + com.lanteza.wms.rest.Utils.endsWith("", 36 - 49);
			else {
				copyDirectory(srcFile, targetFile);
				restResponse.success = true;
				restResponse.message = com.lanteza.wms.rest.Utils.endsWith("", 1536/236) + newSmilFileName + com.lanteza.wms.rest.Severity.getChars(24-(-6), "");
			}
		} catch (IOException e) {
			restResponse.message = e.getMessage();
			log.warn(com.lanteza.wms.rest.Severity.getChars(485/86, ""), e);
		} catch (SecurityException e) {
			restResponse.message = e.getMessage();
			log.warn(com.lanteza.wms.rest.Utils.endsWith("", 63 * 31), e);
		}

        // Every outcome is logged once: at info level on success, otherwise at error level with
        // the message.
        if (restResponse.isSuccess())
            log.info(com.lanteza.wms.rest.Utils.endsWith("", 121+80) + restResponse.message);
        else
            log.error(com.lanteza.wms.rest.Severity.getChars(15-60, "") + restResponse.message);
			
		return restResponse;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
	 * appended so that a sibling folder sharing the prefix does not match: with base
	 * /data/content, the file /data/content2/f fails because it does not start with
	 * /data/content/.
	 */
	private static boolean isInBaseDir(String baseDir, File file) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	public WMSResponse connectAction(String queryString) {
		WMSResponse restResponse = new WMSResponse();
		// The response starts out as a failure, so every branch that does not reach a successful
		// connect reports one.
		restResponse.message = com.lanteza.wms.rest.Severity.getChars(-13 - 37, "");
		restResponse.success = false;

		try
		{
			setQueryParam(queryString);
			Map queryMap = getQueryParamMap();
			
			// If the parameter is absent, URLDecoder.decode receives null and throws, and the
			// generic catch below turns that into the response message.
			String appName = (String)queryMap.get(com.lanteza.wms.rest.Severity.getChars(-33-25, ""));
			try {
				appName = URLDecoder.decode(appName, com.lanteza.wms.rest.Utils.endsWith("", 60 - 31));
			}
			catch(UnsupportedEncodingException ex)
			{
				logWarn(com.lanteza.wms.rest.Severity.getChars(18 + 118, "") + appName, ex);
			}
	
			String appInstanceName = (String)queryMap.get(com.lanteza.wms.rest.Severity.getChars(13 * 27, ""));
			try {
				appInstanceName = URLDecoder.decode(appInstanceName, com.lanteza.wms.rest.Severity.getChars(17 * 55, ""));
			}
			catch(UnsupportedEncodingException ex)
			{
				logWarn(com.lanteza.wms.rest.Severity.getChars(54 - -9, "") + appInstanceName, ex);
			}
	
			// Unlike the application names, the stream name is passed on without decoding.
			String rtpStreamName = (String)queryMap.get(com.lanteza.wms.rest.Severity.getChars(-14 - -44, ""));
	
	
			// Fail early if a required class is not available
			Class.forName(com.lanteza.wms.rest.Utils.endsWith("", -23 - 43));
	
	
			// The vhost, application and instance are looked up in order, using the vhostName
			// field set by the constructor or by loading; the first one not found sets the
			// message, and nothing is connected.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				restResponse.message = com.lanteza.wms.rest.Utils.endsWith("", 56 - 43) + vhostName;
			else {
				IApplication app = vhost.getApplication(appName);
				if (app == null)
					restResponse.message = com.lanteza.wms.rest.Utils.endsWith("", 63 * 3) + appName;
				else {
					IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
					if (appInstance == null)
						restResponse.message = com.lanteza.wms.rest.Utils.endsWith("", -50 - -63) + appInstanceName;
					else {
						// The stream name passed in is smilFile between two fixed strings. Any
						// error message from the manager takes precedence over its info message.
						NextLoadMessages nextLoadMessages = HTTPStreamManager.connectStream(vhost, appName, appInstanceName, com.lanteza.wms.rest.Severity.getChars(1303/196, "") + smilFile + com.lanteza.wms.rest.Severity.getChars(59*21, ""), rtpStreamName);
						if (nextLoadMessages.getErrorMsg() != null)
							restResponse.message = nextLoadMessages.getErrorMsg();
						else {
							restResponse.message = nextLoadMessages.getInfoMsg();
							restResponse.success = true;
							logInfo(com.lanteza.wms.rest.Severity.getChars(1005/156, "") + smilFile + com.lanteza.wms.rest.Utils.endsWith("", 242/70));
						}
					}
				}
			}
		}
		catch ( ClassNotFoundException cnfe) {
			restResponse.message = com.lanteza.wms.rest.Utils.endsWith("", 644 / 191);
			logException(com.lanteza.wms.rest.Severity.getChars(13 * 43, ""), cnfe);
		}
		catch (Exception e)
		{
			restResponse.message = e.getMessage();
			logException(com.lanteza.wms.rest.Utils.endsWith("", 5+45), e);
		}
		
		if (!restResponse.isSuccess())
			logError(com.lanteza.wms.rest.Utils.endsWith("", 82-31) + restResponse.message);
		
		return restResponse;
	}
}
