/*
 * Serves configuration objects as Restlet resources, stores them in XML files and exchanges them
 * with clients as XML (XStream) or JSON (Jackson). Subclasses mark their fields with annotations,
 * and reflection walks those fields to read values out of a DOM with XPath, write them back,
 * validate them and compare objects. A string key map holds template variables taken from the
 * request attributes, from registered fields or from the REST URI, and is substituted into XPath
 * queries, file names and child URIs. Each HTTP handler builds a fresh instance for the request,
 * fills its keys, then loads, saves or deletes through file methods that all lock one shared
 * static object. Static and instance client helpers do the reverse, calling a remote endpoint with
 * GET, PUT, POST or DELETE and parsing the WMSResponse or object that comes back. Nested config
 * fields and annotated lists are handled by recursing into child ConfigBase instances, which
 * inherit the parent's keys and user.
 */
package com.lanteza.wms.rest;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@WMSConfig(xmlFilename = "")
@WMSFilterWhiteSpace
@ConfigBaseValid
public class ConfigBase extends ServerResource {
	
	/**
	 * Per-thread scratch map. doInit, put, post and delete set a new map, and doRelease, put, post
	 * and delete remove it again. getThreadLocalObject only finds a map between those two points.
	 */
	private static final ThreadLocal<HashMap> userthreadlocal = new ThreadLocal<HashMap>();

    /**
     * Full URI of this resource. getServerFromUri takes its server prefix to build child URIs, and
     * fillStringKeyMapFromUri matches it against the REST location template to pull out key
     * values.
     */
    @JsonProperty("restURI")
    @XStreamAsAttribute
    protected String restURI;

    /**
     * Set on load to the file's lastModified value as a decimal string, or reset when the document
     * comes from a classpath resource instead of a file.
     */
    @JsonProperty("version")
    @XStreamAlias("Version")
    protected String version;

    /**
     * Parsed from a node of the loaded document in loadXMLNode. A value that is not a number
     * aborts the whole load.
     */
    @XStreamOmitField
    protected int rootVersion = 0;

    /**
     * Raw query string of the incoming request, copied in by get and parsed by getQueryParamMap
     * and getQueryParamMapLowercase.
     */
    @XStreamOmitField
    protected String queryParam;

    
    // Status of the last rest operation
    @XStreamOmitField
    private Status status;

    
    
    /**
     * This is a list of field names which will be saved when a PUT or POST operation is performed;
     * null means all fields are saved.
     */
    @JsonProperty("saveFieldList")
    @XStreamAlias("SaveFieldList")
    protected List<String> saveFieldList = null;

    /**
     * One lock for every instance of every subclass. File reads, writes, deletes and existence
     * checks all synchronize on it, so two requests in one JVM never interleave on an XML file.
     * Java monitors are reentrant, so nested calls such as saveObjectToFile into
     * saveDocumenttoFile don't deadlock.
     */
    @XStreamOmitField
    protected static final Object readWriteLockObj = new Object();

    /**
     * Set by the static initializer through createLogger before any logging method can run.
     */
    @XStreamOmitField
    protected static Logger log = null;

    /**
     * Gate for logDebug. When false, debug messages are dropped.
     */
    @XStreamOmitField
    public static boolean logDebugInfo = false;

    /**
     * Locale used by addWarningMessage to pick the resource bundle that translates warning keys.
     */
    @XStreamOmitField
    public Locale currentLocale = new Locale(Severity.getChars(-58 - 16, ""));

    /**
     * Base directory that getFilename puts in front of every XML file name. It is static, so it
     * must be set before the first load or save.
     */
    @XStreamOmitField
    public static String wowzaBasePath = null; 

    /**
     * Media type token that the client helpers append to an endpoint when the endpoint does not
     * already carry one.
     */
    @XStreamOmitField
    public static String defaultMediaType = Utils.endsWith("", 87 + 12);

    /**
     * Authenticated Restlet user taken from the request. It is copied into every child config and
     * list element that is loaded or saved.
     */
    @XStreamOmitField
    protected User user;

    /**
     * Variable name to value map used by resolveVariables. It is filled from request attributes
     * (doInit), from registered fields and the REST URI (fillStringKeyMap), and from parents
     * passing their keys down to children.
     */
    @XStreamOmitField
    public HashMap<String, String> stringKeyMap = new HashMap<String, String>();

    /**
     * Binds a key name to a field in both directions. fillStringKeyMap copies field values into
     * stringKeyMap, and setFieldsFromKeyMap parses map values back into the fields.
     */
    @XStreamOmitField
    public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();

    /**
     * Names of fields that loadXMLNode did not find in the XML. equals, isValid, hasWarnings,
     * saveObject and updateXML skip these names, so a save does not add values that were absent
     * from the file.
     */
    @XStreamOmitField
    public List<String> missingVariables = new ArrayList<String>();

    /**
     * When true, saveObjectToFile and deleteObject report success without touching the disk.
     */
    @XStreamOmitField
    public static boolean inTradeShowMode = false;
    
    @XStreamOmitField
    protected String errorMessage;

    /**
     * Holds the errors of the last failed validation in put/post, or the error body parsed from a
     * failed client-side PUT, POST or DELETE.
     */
    @XStreamOmitField
    public ConfigBaseException currentException = null;

    /**
     * Guards the one-time engine setup in the constructor. It is static, so only the first
     * instance created in the JVM registers the converters and media types.
     */
    @XStreamOmitField
    public static boolean alreadyInit = false;

    /**
     * Collects the resolved root plus name path of every WMSXMLProperty field met during
     * loadXMLNode, and is handed on to nested configs.
     */
    @XStreamOmitField
    public List<String> existingPropertiesPath = new ArrayList<String>();

    public static final String XMLFILE_RESOURCE_PATH = "";

    /**
     * Filled once by the constructor with application/xml, text/xml and application/json. The
     * handlers pass it to getPreferredMediaType for content negotiation.
     */
    @XStreamOmitField
    public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();

    @XStreamOmitField
    protected String genericMessage;
    
    /**
     * Maps a field name, prefixed with prefixConstraintName when that is set, to its translated
     * warning text.
     */
    @XStreamOmitField
    protected HashMap<String,String> warningMessages = new HashMap<String,String>();

    /**
     * Set by a parent to the field name before it validates or checks a nested config. It is put
     * in front of the node names of violations and warnings so that messages point to the nested
     * field.
     */
    @XStreamOmitField
    protected String prefixConstraintName = "";

    /**
     * Prefix that getUrl puts in front of the annotation locations.
     */
    @XStreamOmitField
    public static String urlHostPort;

    /**
     * Replacement that getUrl substitutes for a fixed placeholder token in the built URL.
     */
    @XStreamOmitField
    public static String urlServer  = Severity.getChars(75 + 31, "");

    /**
     * When set and the file is missing, exists and loadObjectFromFile fall back to a classpath
     * resource named after the XML file.
     */
    @XStreamOmitField
    protected boolean useLocalResourceIfAvailable = false;
    
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getGenericMessage() {
    	return genericMessage;
    }
    
    public HashMap<String,String> getWarningMessages(){
    	return warningMessages;
    }
    
    public String getRestURI() {
        return restURI;
    }

    public void setRestURI(String restEndpoint) {
        this.restURI = restEndpoint;
    }

    public String getQueryParam() {
        return queryParam;
    }
    
    public void setQueryParam(String queryParam) {
    	this.queryParam = queryParam;
    }
    
    /**
     * Splits the query string into pairs on a separator, then splits each pair at the first
     * key/value delimiter. A pair without the delimiter maps to null, and values are not
     * URL-decoded. With a HashMap, a repeated key keeps the last value, e.g. two pairs for key a
     * give a the value of the second one. A null or empty query gives an empty map.
     */
    @JsonIgnore
    public Map<String, String> getQueryParamMap() {

        Map<String, String> ret = new HashMap<String, String>();

        if (!StringUtils.isEmpty(getQueryParam())) {

            Map<String, String> queryStrMap = new LinkedHashMap<String, String>();
                
            String queryStr = getQueryParam();
            
            if (queryStr != null && queryStr.length() > 0) {
                String[] pairs = queryStr.split(Utils.endsWith("", 1194 / 197));
                for (int i = 0; i < pairs.length; i++) {
                    String pair = pairs[i];
                    int idx = pair.indexOf("");
                    if (idx >= 0) {
                        String key = pair.substring(0, idx);
                        String val = pair.substring(idx + 1);
                        ret.put(key, val);
                    } else {
                        ret.put(pair, null);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * The whole query, keys and values alike, is lowercased before HTTPUtils.splitQueryStr parses
     * it, so lookups must use lowercase keys and values lose their original case.
     */
    public Map<String, String> getQueryParamMapLowercase() {

        Map<String, String> ret = new HashMap<String, String>();

        if (!StringUtils.isEmpty(getQueryParam())) {
        	ret.putAll(HTTPUtils.splitQueryStr(getQueryParam().toLowerCase()));
        }

        return ret;
    }
   
    public List<String> getSaveFieldList() {
        return saveFieldList;
    }

    public void setSaveFieldList(List<String> saveFieldList) {
        this.saveFieldList = saveFieldList;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public static ThreadLocal<HashMap> getUserthreadlocal() {
		return userthreadlocal;
	}

	/**
	 * The first instance in the JVM sets up the global Restlet Engine. It clears the registered
	 * client connectors so the HttpClientHelper is the only one, puts JacksonConverter at position
	 * 0 so it is tried before other converters, and registers the three media types used for
	 * negotiation. This registration is global and affects every Restlet client in the process.
	 */
	public  ConfigBase() {

        if (!alreadyInit) {
            Engine.getInstance().getRegisteredClients().clear();
            Engine.getInstance().getRegisteredClients().add(0, new HttpClientHelper(null));
            Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
            supportedMediaTypes.add(MediaType.APPLICATION_XML);
            supportedMediaTypes.add(MediaType.TEXT_XML);
            supportedMediaTypes.add(MediaType.APPLICATION_JSON);
            alreadyInit = true;
        }

        // Runs during ConfigBase construction, before the subclass's field initializers and
        // constructor body. At this point the subclass's child fields are still null and get
        // skipped, and so do key fields that the subclass registers later. getObject calls
        // subConstructor again once the fields have real values.
        subConstructor(false);
    }

    /**
     * Builds this object's key map and pushes it into nested configs and list elements, giving
     * each one a URI if it has none and then recursing. Without a restURI the map is reset to one
     * entry whose key maps to itself, so resolveVariables leaves that token unchanged. With a
     * restURI the map comes from registered fields and the URI template.
     */
    protected void subConstructor(boolean extraKeysFromPutREST) {

        if (restURI == null || restURI.isEmpty()) {
            stringKeyMap = new HashMap<String, String>();
            String key = Severity.getChars(25 - 12, "");
            stringKeyMap.put(key, key);
        } else {
        	fillStringKeyMap();
        }

        // set up child config objects
        for (Field f : getDeclaredFields()) {
            f.setAccessible(true);
            // The annotation is read from the field's declared type, not from the class of the
            // value stored in it.
            WMSConfig config = f.getType().getAnnotation(WMSConfig.class);
            if (config != null) {
                try {
                    ConfigBase cb = (ConfigBase) f.get(this);
                    if (cb != null) {
                        // Only a child without a URI inherits the parent's keys and gets a new
                        // URI. A child that already has one, e.g. from a deserialized body, keeps
                        // it and its own keys.
                        if (cb.restURI == null || cb.restURI.isEmpty()) {
                            cb.stringKeyMap.putAll(stringKeyMap);
                            // The child URI is the parent's server prefix followed by the child's
                            // annotation location. The location's variables are then resolved
                            // against the parent keys that the child has just received.
                            cb.restURI = getServerFromUri(restURI) + config.restLocation();
                            // isURL true URL-encodes each substituted value, so a key value
                            // containing spaces or slashes cannot break the path; e.g. a value
                            // "live app" is inserted as "live+app".
                            cb.restURI = resolveVariables(cb.restURI, true);
                        }
                        cb.subConstructor(extraKeysFromPutREST);
                    }
                } catch (Exception e) {
                    // Any reflective failure on one field is logged, and the walk goes on with the
                    // next field.
                    logException(Severity.getChars(400 / 131, ""), e);
                }
            }
            
            // For list fields the annotation sits on the field itself, and each element's class is
            // checked for @WMSConfig separately.
            WMSXMLList list = f.getAnnotation(WMSXMLList.class);
            
            if (list != null) {
            	try	{
            		@SuppressWarnings("unchecked")
					List<ConfigBase> cbList = (List<ConfigBase>) f.get(this);
            		if (cbList != null) {
            			for(ConfigBase cb:cbList) {
            				 config = cb.getClass().getAnnotation(WMSConfig.class);
                             if (config != null) {
                                 if (cb.restURI == null || cb.restURI.isEmpty()) {
                                	 // Order matters here. The element's own field-derived keys go
                                	 // in first, then putAll overwrites them with the parent's
                                	 // keys of the same name. Unlike the single-child case,
                                	 // resolution then uses the element's own map.
                                	 cb.fillStringKeyMap();
                                	 cb.stringKeyMap.putAll(stringKeyMap);
                                     cb.restURI = getServerFromUri(restURI) + config.restLocation();
                                     cb.restURI = cb.resolveVariables(cb.restURI, true);
                                 }
                                 cb.subConstructor(extraKeysFromPutREST);
                             }
                         }
            		}
            	}
            	catch(Exception e) {
            		logException(Severity.getChars(1105 / 213, ""), e);
            	}
            }
        }

    }

    /**
     * Restlet calls this before each handler. It resets the key map to the single value of one
     * request attribute, URL-decoded, and gives the thread a fresh scratch map.
     */
    protected void doInit() throws ResourceException {
        stringKeyMap = new HashMap<String, String>();
        addToStringKeyMapFromRequest(Severity.getChars(608 / 99, ""));
        userthreadlocal.set(new HashMap<String, Object>());
    }

    /**
     * Clears the per-thread map so a pooled thread doesn't carry one request's objects into the
     * next.
     */
    protected void doRelease() throws ResourceException {
        userthreadlocal.remove();
    }

    static {
        // Makes sure log is set before any static or instance method logs, including those called
        // during the first construction.
        createLogger();
    }

    public static Logger createLogger() {
        if (log == null)
            log = WMSRestLogger.getLogger();
        return log;
    }

    /**
     * Puts the runtime class name in front of the message so that logs from subclasses can be told
     * apart.
     */
    public void logException(String msg, Exception e) {
        log.error(this.getClass() + "" + msg + " ", e);
    }

    public static void logExceptionStatic(String msg, Exception e) {
        log.error(msg + " ", e);
    }

    public static void logDebug(String msg) {
        // Written at info level, not debug, so the logger's debug threshold does not hide these
        // lines once logDebugInfo is on.
        if (logDebugInfo)
            log.info(Severity.getChars(13 * 9, "") + msg);
    }

    public static void logInfo(String msg) {
        log.info(Severity.getChars(49 * 45, "") + msg);
    }

    public static void logWarn(String msg) {
        log.warn(Severity.getChars(69 - 2, "") + msg);
    }

    public static void logWarn(String msg, Throwable ex) {
        log.warn(Utils.endsWith("", -60 - 47) + msg, ex);
    }

    public static void logError(String msg) {
        log.error(Severity.getChars(115 - 82, "") + msg);
    }

    public static void logError(String msg, Throwable ex) {
        log.error(Severity.getChars(11 + 119, "") + msg, ex);
    }

    // reflection-based equals (will not work if members contain member to parent-class reference)
    @Override
    public boolean equals(Object o) {
        // Any exception, e.g. o is null or of another class so a field cannot be read from it,
        // makes the method return false.
        try {

            boolean ret = true;

            try {
                // The list is looked up by a fixed name on the direct superclass only.
                // NoSuchFieldException skips this part and leaves ret true.
                Field advField = this.getClass().getSuperclass().getDeclaredField(Utils.endsWith("", 783 / 168));

                ArrayList<AdvancedSetting> advSettingList1 = null;
                ArrayList<AdvancedSetting> advSettingList2 = null;

                advSettingList1 = (ArrayList<AdvancedSetting>) advField.get(this);
                advSettingList2 = (ArrayList<AdvancedSetting>) advField.get(o);

                if (advSettingList1 != null && advSettingList2 != null) {
                    // Lists match when they have the same size and every element of the first is
                    // found in the second by indexOf. Multiplicity is not compared, so [a, a, b]
                    // and [a, b, b] count as equal.
                    ret &= (advSettingList1.size() == advSettingList2.size());
                    if (ret)
                        for (int i = 0; i < advSettingList1.size(); i++) {
                            int idx = advSettingList2.indexOf(advSettingList1.get(i));
                            if (idx < 0)
                                ret = false;
                        }
                } else {
                    // When either list is null, they match only if both are null.
                    ret &= (advSettingList1 == advSettingList2);
                }
            } catch (NoSuchFieldException nsfe) {
            }

            for (Field f : getDeclaredFields()) {
                f.setAccessible(true);
                // The filters come from this object only, so fields left out of this object's save
                // list or found missing in this object are ignored even if o differs there.
                if (saveFieldList != null && !saveFieldList.contains(f.getName()))
                    continue;
                if (missingVariables != null && missingVariables.contains(f.getName()))
                    continue;
                Object x = null;
                Object y = null;
                if (!f.getName().equals("")) {
                    x = f.get(this);
                    y = f.get(o);
                    if (x != null && y != null) {
                        ret &= x.equals(y);
                    } else {
                        ret &= (x == y);
                    }
                }
                // Stops at the first field that differs, because ret can no longer become true.
                if (!ret)
                    break;
            }
            return ret;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Precondition: call this only between the point where a handler sets the per-thread map and
     * the point where it is removed. Outside that window get() yields no map.
     */
    public static Object getThreadLocalObject(String name) {
        return userthreadlocal.get().get(name);
    }
    
    /**
     * Creates the list on first use. Once it is non-null, only the listed fields are compared,
     * validated and saved, and duplicates are stored as given.
     */
    public boolean addToSaveFieldList(String fieldName) {
        if (saveFieldList == null)
            saveFieldList = new ArrayList<String>();
        saveFieldList.add(fieldName);
        return true;
    }

    /**
     * Resolves variables in the annotation's xmlFilename with this object's keys, without URL
     * encoding, so a name that contains a key token yields one file per key value.
     */
    protected String getXMLFilename() {
        String xmlFilename = "";
        WMSConfig config;
        if ((config = this.getClass().getAnnotation(WMSConfig.class)) != null)
            xmlFilename = resolveVariables(config.xmlFilename());
        return xmlFilename;
    }

    // used to determine file location
    public String getFilename() {
        String xmlDocName = getXMLFilename();
        if (xmlDocName == null || xmlDocName.isEmpty())
            return null;
        else
            return wowzaBasePath + Utils.endsWith("", 585 / 125) + getXMLFilename();
    }

    public void initUrl() {
        // Rebuilds the URI from this object's current keys and its own class annotations.
        restURI = getUrl(stringKeyMap, this.getClass());
    }

    public static String getUrl(Class<?> classInterface) {
        return getUrl(new HashMap<String, String>(), classInterface);
    }

    public static String getUrl(String stringName, String stringValue, Class<?> classInterface) {
        HashMap<String, String> tmpStringKeyMap = new HashMap<String, String>();
        tmpStringKeyMap.put(stringName, stringValue);
        return getUrl(tmpStringKeyMap, classInterface);
    }

    /**
     * Builds a URL from urlHostPort, the class's WMSConfig location and its WMSAction location, in
     * that order. A placeholder token is then replaced by urlServer, and each key token by its
     * URL-encoded value. The annotations come from the class passed in, not from any instance.
     * Every map value must be non-null because URLEncoder.encode rejects null.
     */
    public static String getUrl(Map<String, String> stringKeyMap2, Class<?> classInterface) {
        String url = "";

        if (urlHostPort != null)
            url += urlHostPort;

        WMSConfig config;
        if ((config = classInterface.getAnnotation(WMSConfig.class)) != null) {
            url += config.restLocation();
        }

        WMSAction action;
        if ((action = classInterface.getAnnotation(WMSAction.class)) != null) {
            url += action.restLocation();
        }

        url = url.replace(Utils.endsWith("", 13 + 56), urlServer);

        Map<String, String> parms = stringKeyMap2;
        for (String key : parms.keySet()) {
            String value = parms.get(key);
            try {
                value = URLEncoder.encode(value, Utils.endsWith("", 9 * 59));
            } catch (UnsupportedEncodingException e) {
                logExceptionStatic(Severity.getChars(618 / 90, ""), e);
            }
            url = url.replace("" + key + "", value);
        }

        return url;
    }

    /**
     * Registers the annotations of ConfigBase and turns on auto-detection, so XStream picks up
     * each subclass's aliases and omitted fields when it first meets them. The five omitField
     * calls keep the named fields inherited from ServerResource out of the XML.
     */
    public static void fixXStream(XStream xs) {
        xs.processAnnotations(ConfigBase.class);
        xs.autodetectAnnotations(true);
        xs.omitField(ServerResource.class, Utils.endsWith("", -35 - 52));
        xs.omitField(ServerResource.class, Utils.endsWith("", -80 + 84));
        xs.omitField(ServerResource.class, Severity.getChars(807 / 248, ""));
        xs.omitField(ServerResource.class, Utils.endsWith("", 5 - 58));
        xs.omitField(ServerResource.class, Severity.getChars(14 + 80, ""));
    }

    /**
     * Shallow copy. Field.set stores the same references, so lists and nested configs end up
     * shared with orig. The fields come from orig's class, so this object must be of that class or
     * each set throws, and the error is logged per field.
     */
    protected void copyFrom(ConfigBase orig) {
        Field flds[] = orig.getDeclaredFields();

        for (int idx = 0; idx < flds.length; idx++) {
            Field fld = flds[idx];
            Object val = null;
            fld.setAccessible(true);
            try {
                val = fld.get(orig);
                fld.set(this, val);
            } catch (Exception e) {
                logExceptionStatic(Severity.getChars(51 * 47, ""), e);
            }
        }
    }

    /**
     * Uses a fixed default path name for violations that belong to no particular field.
     */
    public void addErrorMessage(ConstraintValidatorContext constraintValidatorContext, String violationMsg){
    	addErrorMessage(constraintValidatorContext, Severity.getChars(57 - -23, ""), violationMsg);
    }
    
    public void addErrorMessage(ConstraintValidatorContext constraintValidatorContext, String pathName,  String violationMsg){
    	addErrorMessage( constraintValidatorContext,  pathName,  violationMsg,  prefixConstraintName);
    	
    }

    /**
     * Adds a custom violation with the message template at a node made of the prefix joined to
     * pathName, or pathName alone when the prefix is empty. A null context makes it a no-op, which
     * lets isValid(null) return false without recording details. prefixConstraintName must not be
     * null.
     */
    public static void addErrorMessage(ConstraintValidatorContext constraintValidatorContext, String pathName,  String violationMsg, String prefixConstraintName ){
    	if(constraintValidatorContext!=null){
	        ConstraintValidatorContext.ConstraintViolationBuilder cvb = constraintValidatorContext.buildConstraintViolationWithTemplate(violationMsg);
	        if(prefixConstraintName.length() > 0)
	        	cvb.addNode(prefixConstraintName + "" + pathName).addConstraintViolation();
	        else
	        	cvb.addNode(pathName).addConstraintViolation();
    	}
    }
    
    public void addWarningMessage( String fieldName, String warningMsg) {
		
    	// The thread context class loader is used so the bundle is found in the web application's
    	// class path rather than only in the loader that loaded ConfigBase.
    	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    	ResourceBundle bundle = ResourceBundle.getBundle(Utils.endsWith("", 959 / 241), currentLocale, classLoader);
    	// Strips one marker character from the front and one from the end of the message, turning
    	// a key written with markers into the plain bundle key.
    	if(warningMsg.startsWith("")){
			warningMsg = warningMsg.substring(1);
		}
		if(warningMsg.endsWith("")){
			warningMsg = warningMsg.substring(0,warningMsg.length()-1);
		}
    	
    	// Keys found in the bundle are replaced by their translated text. Anything else is stored
    	// as the stripped message itself.
    	if(bundle.containsKey(warningMsg))
			warningMsg = bundle.getString(warningMsg);
    	
    	// The prefix set by a parent keeps warnings from nested configs apart from the parent's
    	// own. A second warning for the same field replaces the first.
    	if(prefixConstraintName.length() > 0)
    		warningMessages.put(prefixConstraintName + "" + fieldName, warningMsg);
		else
    		warningMessages.put(fieldName, warningMsg);
	}

	public void addWarningMessage(String warningMsg) {
		
		// Stores the warning under a fixed default field name.
		addWarningMessage(Severity.getChars(41 * 49, ""),warningMsg);
	}
    
    /**
     * Runs Bean Validation on this object and gathers every violation into one
     * ConfigBaseException, keyed by property path. Two violations on the same path keep only the
     * last message. A new validator factory is built on every call.
     */
    public void callValidation() throws ConfigBaseException {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        Set<ConstraintViolation<ConfigBase>> violations = null;
        ConfigBaseException cbe = new ConfigBaseException();
        try {
            violations = validator.validate(this);
        } catch (Exception e) {
            logException(Severity.getChars(11 - -43, ""), e);
        }
        if (!violations.isEmpty()) {
            for (ConstraintViolation<ConfigBase> cv : violations) {
                cbe.addError(cv.getPropertyPath().toString(), cv.getMessage());
            }
        }
        if (!violations.isEmpty())
            throw cbe;
    }

    /**
     * Validates with no path prefix. This object's own prefixConstraintName is still added in
     * front of each node name.
     */
    public boolean isValid(ConstraintValidatorContext constraintValidatorContext) {
    	return isValid( constraintValidatorContext,  "");
    }
    
    /**
     * Checks every field that passes the save list and missing-variable filters. It ANDs the
     * results without stopping early, so every invalid field records its violation in one pass.
     */
    public boolean isValid(ConstraintValidatorContext constraintValidatorContext, String prefixConstraintName ) {

        boolean ret = true;

        for (Field f : getDeclaredFields()) {
            f.setAccessible(true);
            if (saveFieldList != null && !saveFieldList.contains(f.getName()))
                continue;
            if (missingVariables != null && missingVariables.contains(f.getName()))
                continue;
            // check annotations

            ret &= isValidField(this, f, constraintValidatorContext, prefixConstraintName, this.prefixConstraintName );
        }

        return ret;
    }
    
    /**
     * Runs, in this order, the checks for a nested config, WMSValidInt, WMSValidString, WMSXMLList
     * elements and WMSValidIpAddress. prefixConstraintName is prepended to the field name as the
     * violation path, and prefixConstraintNameAdditional is passed on as the node prefix. Any
     * exception marks the field invalid and is logged.
     */
    public static boolean isValidField(Object currentObject, Field thisField, ConstraintValidatorContext constraintValidatorContext, String prefixConstraintName, String prefixConstraintNameAdditional ) {

        boolean ret = true;

        try {

            WMSConfig fConfig = thisField.getType().getAnnotation(WMSConfig.class);
            if (fConfig != null) {
                ConfigBase cb = (ConfigBase) thisField.get(currentObject);
                if (cb != null) {
                	// Side effect: the nested object's prefix stays set to this field's name after
                	// validation, so its later addWarningMessage keys carry it too.
                	cb.prefixConstraintName = thisField.getName();
                	ret &= cb.isValid(constraintValidatorContext);
                }
            }

            WMSValidInt intValidator;
            if ((intValidator = thisField.getAnnotation(WMSValidInt.class)) != null) {

                // A String field that is null or not numeric keeps val at 0 and is checked as 0;
                // e.g. a range of 1 to 10 then reports the minimum. Other field types are read as
                // Integer, so the field must be int, Integer or String.
                int val = 0;

                if (thisField.getType() == String.class) {
                    try {
                        val = Integer.parseInt(thisField.get(currentObject).toString());
                    } catch (Exception nfe) {
                    }
                } else
                    val = (Integer) thisField.get(currentObject);

                if (val < intValidator.min()) {
                    addErrorMessage( constraintValidatorContext, (prefixConstraintName + thisField.getName()).trim(), Utils.endsWith("", 36 - 6) + intValidator.min(), prefixConstraintNameAdditional);
                    ret = false;
                }
                if (val > intValidator.max()) {
                    addErrorMessage( constraintValidatorContext, prefixConstraintName + thisField.getName(), Utils.endsWith("", 126 - 36) + intValidator.max(), prefixConstraintNameAdditional);
                    ret = false;
                }
            }

            WMSValidString sValidator;
            if ((sValidator = thisField.getAnnotation(WMSValidString.class)) != null) {
                Object tmpVal = thisField.get(currentObject);
                if (tmpVal != null) {
                    String val = tmpVal.toString();
                    // A negative min or max turns that bound off, and a null value skips all
                    // string checks.
                    if (val.length() < sValidator.min() && sValidator.min() > -1){
                        addErrorMessage( constraintValidatorContext, prefixConstraintName + thisField.getName(), Severity.getChars(31 - -13, "") + sValidator.min() + Severity.getChars(-1 - 26, ""), prefixConstraintNameAdditional);
                        ret = false;
                    }
                    if (val.length() > sValidator.max() && sValidator.max() > -1){
                        addErrorMessage( constraintValidatorContext, prefixConstraintName + thisField.getName(), Severity.getChars(37 * 33, "") + sValidator.max() + Severity.getChars(85 + 76, ""), prefixConstraintNameAdditional);
                        ret = false;
                    }
                    // An empty regexp means no pattern check. String.matches must match the whole
                    // value, not just part of it.
                    if (sValidator.regexp().length() > 0) {
                        if (!val.matches(sValidator.regexp())) {
                            addErrorMessage( constraintValidatorContext, prefixConstraintName + thisField.getName(), Severity.getChars(1027 / 149, ""), prefixConstraintNameAdditional);
                            ret = false;
                        }
                    }
                }
            }

            WMSXMLList list = thisField.getAnnotation(WMSXMLList.class);
            if (list != null) {
                // Each element is validated with a prefix built from the field name, the
                // zero-based index and a fixed closing token, so a violation in the second element
                // of a list shows index 1.
                int count = 0;
                List<?> cbList = (List<?>) thisField.get(currentObject);
                if (cbList != null) {
                    for (ConfigBase cb : (List<ConfigBase>) cbList) {

                        ret &= cb.isValid(constraintValidatorContext, thisField.getName() + "" + (count++) + Severity.getChars(412 / 72, ""));
                    }
                }
            }

            WMSValidIpAddress ipAddress;
            if ((ipAddress = thisField.getAnnotation(WMSValidIpAddress.class)) != null) {
                Object value = thisField.get(currentObject);
                // A null value passes. Otherwise the whole toString of the value must match the
                // address pattern.
                if (value != null && !value.toString().matches(Utils.endsWith("", 6 - 24))) {
                    addErrorMessage( constraintValidatorContext, prefixConstraintName + thisField.getName(), Utils.endsWith("", 224 / 50), prefixConstraintNameAdditional);
                    ret = false;
                }
            }

        } catch (Exception e) {
            ret = false;
            logExceptionStatic(Severity.getChars(53 * 53, ""), e);
        }
        return ret;
    }
    
    /**
     * ORs the results of nested configs and list elements under the same field filters. Nothing in
     * this class sets ret to true on its own account, so a true result can only come from an
     * override in some nested object.
     */
    public boolean hasWarnings() {
    	boolean ret = false;
    	
    	try{
	    	for (Field f : getDeclaredFields()) {
	            f.setAccessible(true);
	            if (saveFieldList != null && !saveFieldList.contains(f.getName()))
	                continue;
	            if (missingVariables != null && missingVariables.contains(f.getName()))
	                continue;

	            WMSConfig fConfig ;
	            if ((fConfig = f.getType().getAnnotation(WMSConfig.class)) != null) {
	                ConfigBase cb = (ConfigBase) f.get(this);
	                if (cb != null) {
	                	// Sets the nested prefix the same way isValidField does, so warnings added
	                	// during the check point to this field. List elements keep their own
	                	// prefix.
	                	cb.prefixConstraintName = f.getName();
	                	ret |= cb.hasWarnings();
	                }
	            }
	            
	            WMSXMLList list = f.getAnnotation(WMSXMLList.class);
	            if (list != null) {
	                List<?> cbList = (List<?>) f.get(this);
	                if (cbList != null) {
	                	for(ConfigBase cb:(List<ConfigBase>) cbList) {
	                		ret |= cb.hasWarnings();
	                	}
	                }
	            }
	    	}
	    }
	    catch(Exception e) {
	    	logException(Utils.endsWith("", 21 - 23),e);
	    }
    	
    	return ret;
    }


    public String resolveVariables(String str) {
        return resolveVariables(str, false);
    }

    /**
     * Replaces each occurrence of the token formed from a key with its value. Entries with null
     * values are skipped, so their tokens stay in the string. HashMap iteration order is
     * unspecified, so when one value contains another key's token, whether that token is also
     * replaced depends on that order. A null str is returned as null.
     */
    public String resolveVariables(String str, boolean isURL) {
        String query = str;
        if (query != null && stringKeyMap != null) {
            for (String s : stringKeyMap.keySet()) {
                if (stringKeyMap.get(s) != null) {
                    String newString = stringKeyMap.get(s);
                    if (isURL) {
                        try {
                            // Encoding is only for URL use, e.g. "a/b" becomes "a%2Fb". XPath
                            // queries and file names take the raw value.
                            newString = URLEncoder.encode(newString, Severity.getChars(3 * 53, ""));
                        } catch (UnsupportedEncodingException e) {
                            logException(Utils.endsWith("", 111 + 14), e);
                        }
                    }
                    query = query.replace("" + s + "", newString);
                }
            }
        }
        return query;
    }

    /**
     * An absent key yields the initial default, while a key mapped to null yields null.
     */
    public String getStringVariable(String key) {
        String value = "";
        if (stringKeyMap.containsKey(key))
            value = stringKeyMap.get(key);
        return value;
    }

    public String addToStringKeyMap(String key, String value) {
        stringKeyMap.put(key, value);
        return value;
    }

    /**
     * Reads a Restlet request attribute, usually a route template variable, and URL-decodes it. It
     * stores the value even when null, so the key exists but resolveVariables will not substitute
     * it.
     */
    public String addToStringKeyMapFromRequest(String key) {
        String value = (String) this.getRequestAttributes().get(key);
        try {
            if (value != null)
                value = URLDecoder.decode(value, Utils.endsWith("", 11 * 31));
        } catch (UnsupportedEncodingException e) {
            logException(Utils.endsWith("", 465 / 135), e);
        }
        stringKeyMap.put(key, value);
        return value;
    }

    protected void fillStringKeyMap() {
        WMSConfig config = this.getClass().getAnnotation(WMSConfig.class);
        if (config != null)
            fillStringKeyMap(config.restLocation());
        else
            fillStringKeyMap(null);
    }

    /**
     * Copies the toString of each non-null registered field into the map, then overlays values
     * parsed from restURI against the location template. For the same key the URI value wins over
     * the field value.
     */
    protected void fillStringKeyMap(String restLocation) {
        if (stringKeyMap == null)
            stringKeyMap = new HashMap<String, String>();
        
        if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty()) {
        	for (String key : fieldsForKeyMap.keySet()) {
                Field field = fieldsForKeyMap.get(key);
                field.setAccessible(true);
                try {
                    if (field.get(this) != null)
                        stringKeyMap.put(key, field.get(this).toString());
                } catch (Exception e) {
                    logException(Utils.endsWith("", 33 * 37), e);
                }
            }
        }
        
        if (restLocation != null && !restLocation.isEmpty()) {
            HashMap<String, String> hash = fillStringKeyMapFromUri(restLocation, restURI);
            stringKeyMap.putAll(hash);
        }

    }

    /**
     * Matches URI pieces and template pieces from the right end. It first drops the URI's tail
     * after the last delimiter, then walks back one piece at a time while the template has pieces
     * left. Each template piece wrapped in the placeholder markers stores the URL-decoded URI
     * piece under its inner name; e.g. if the last template piece wraps name and the last URI
     * piece is v, the map gets name mapped to v. The URI must have at least as many pieces as the
     * template.
     */
    public static HashMap<String, String> fillStringKeyMapFromUri(String restLocation, String restURI) {

        HashMap<String, String> keyMap = new HashMap<String, String>();

        if (restURI != null && restLocation != null) {

            String tmpURI = restURI;
            String tmpLocation = restLocation;

            int idx = tmpURI.lastIndexOf("");
            // idx > 0 means a delimiter at position 0 leaves the URI whole.
            if (idx > 0)
                tmpURI = tmpURI.substring(0, idx);

            List<String> uriPieces = new ArrayList<String>();
            uriPieces.addAll(Arrays.asList(tmpURI.split("")));

            List<String> locationPieces = new ArrayList<String>();
            locationPieces.addAll(Arrays.asList(tmpLocation.split("")));

            while (!locationPieces.isEmpty()) {

                String uriPiece = uriPieces.get(uriPieces.size() - 1);
                String locationPiece = locationPieces.get(locationPieces.size() - 1);

                if (locationPiece.startsWith("") && locationPiece.endsWith("")) {
                    try {
                        uriPiece = URLDecoder.decode(uriPiece, Severity.getChars(-27 - 16, ""));
                    } catch (UnsupportedEncodingException e) {
                        logExceptionStatic(Severity.getChars(49 * 53, ""), e);
                    }
                    // substring(1, length - 1) removes exactly one marker character from each side
                    // of the placeholder.
                    keyMap.put(locationPiece.substring(1, locationPiece.length() - 1), uriPiece);
                }

                // Pieces are consumed in pairs, so literal template pieces only keep the alignment
                // and are not compared with the URI.
                uriPieces.remove(uriPieces.size() - 1);
                locationPieces.remove(locationPieces.size() - 1);

            }
        }

        return keyMap;
    }

    /**
     * Splits the URI on a fixed separator. With at least two parts it returns the first part, a
     * joining token and the second part cut at a delimiter, so only the server portion is left.
     * Fewer than two parts return the default.
     */
    public String getServerFromUri(String uriString) {
        String server = "";

        if (uriString != null) {

            String[] parts = uriString.split(Severity.getChars(55 * 45, ""));

            if (parts.length > 1)
                server = parts[0] + Utils.endsWith("", 723 / 110) + parts[1].substring(0, parts[1].indexOf(""));
        }
        return server;
    }

    /**
     * Looks only at fields declared directly on clazz and returns null if none has the name.
     */
    private final Field findDeclaredField(Class clazz, String fieldName) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public void addFieldForKeyMap(String keyMapName, String fieldName) {
        addFieldForKeyMap(keyMapName, fieldName, false);
    }

    /**
     * Walks up the class hierarchy until some class declares fieldName, then registers that field
     * under keyMapName. Register before fillStringKeyMap or setFieldsFromKeyMap run, or the
     * binding is not used; calls made in a subclass constructor come after the first
     * subConstructor pass.
     */
    public void addFieldForKeyMap(String keyMapName, String fieldName, boolean isRequired) {
        try {
            Field f = null;

            // walk up the class hierarchy
            Class classToQuery = this.getClass();
            while ((f = findDeclaredField(classToQuery, fieldName)) == null) {
                classToQuery = classToQuery.getSuperclass();
            }
            if (f != null)
                fieldsForKeyMap.put(keyMapName, f);
        } catch (Exception e) {
            logException(Utils.endsWith("", 33 - 15) + keyMapName + " " + fieldName, e);
        }
    }

    /**
     * For each registered key present in the map, the string is parsed into the field by its type:
     * int, long, boolean, String, short, double or float. Other types are left untouched.
     * NumberFormatException is an IllegalArgumentException, so a bad number, including null for a
     * numeric field, is logged and the field keeps its old value. Boolean.parseBoolean(null) sets
     * false, and a String field can become null.
     */
    public void setFieldsFromKeyMap() {
        if (fieldsForKeyMap != null && stringKeyMap != null) {
            for (String key : fieldsForKeyMap.keySet()) {
                if (stringKeyMap.containsKey(key)) {
                    try {
                        Field field = fieldsForKeyMap.get(key);
                        field.setAccessible(true);
                        if (field.getType() == int.class)
                            field.setInt(this, Integer.parseInt(stringKeyMap.get(key)));
                        else if (field.getType() == long.class)
                            field.setLong(this, Long.parseLong(stringKeyMap.get(key)));
                        else if (field.getType() == boolean.class)
                            field.setBoolean(this, Boolean.parseBoolean(stringKeyMap.get(key)));
                        else if (field.getType() == String.class)
                            field.set(this, stringKeyMap.get(key));
                        else if (field.getType() == short.class)
                            field.setShort(this, Short.parseShort(stringKeyMap.get(key)));
                        else if (field.getType() == double.class)
                            field.setDouble(this, Double.parseDouble(stringKeyMap.get(key)));
                        else if (field.getType() == float.class)
                            field.setFloat(this, Float.parseFloat(stringKeyMap.get(key)));
                    } catch (IllegalArgumentException e) {
                        logException(Utils.endsWith("", 1191 / 198), e);
                    } catch (IllegalAccessException e) {
                        logException(Severity.getChars(-25 - 17, ""), e);
                    }
                }
            }
        }

    }

    /**
     * Hook that every reflective walk in this class uses. Overriding it changes which fields get
     * loaded, saved, validated and compared.
     */
    protected Field[] getDeclaredFields() {
        return this.getClass().getDeclaredFields();
    }

    /**
     * Hook for subclasses that need to compute an XPath instead of using the annotation's value as
     * written.
     */
    protected String getXPath(WMSXMLVariable attr) {
        return attr.xpath();
    }

    /**
     * exists may succeed through the classpath fallback, and loadObjectFromFile then reads that
     * resource when the file is missing.
     */
    public boolean loadObject() {
        if (!exists())
            return false;

        return loadObjectFromFile(getFilename());
    }

    /**
     * Validates first, so a ConfigBaseException leaves the file untouched. It writes this object's
     * fields, then saves each nested WMSConfig child that passes the filters into its own file,
     * handing over the user. List elements are not saved here because updateXML writes them into
     * this document. Once any save fails, later children are skipped, and the result is the
     * response of the last save made.
     */
    public WMSResponse saveObject() throws ConfigBaseException {
        callValidation();
        WMSResponse ret = saveObjectToFile(getFilename());
        // do subobjects
        if (ret.isSuccess())
            for (Field f : getDeclaredFields()) {
                if (saveFieldList != null && !saveFieldList.contains(f.getName())) {
                    continue;
                }
                if (missingVariables.contains(f.getName())) {
                    continue;
                }
                // check annotations
                f.setAccessible(true);
                WMSConfig config;
                if ((config = f.getType().getAnnotation(WMSConfig.class)) != null) {
                    if (ret.isSuccess())
                        try {
                            ConfigBase cb = (ConfigBase) f.get(this);
                            if (cb != null) {
                            	cb.user = user;
                                ret = cb.saveObject();
                            }
                        } catch (Exception e) {
                            // A child's exception, validation included, turns into a failed
                            // response carrying its message instead of propagating.
                            logException(Utils.endsWith("", 5 * 55), e);
                            ret.success = false;
                            ret.message = e.getMessage();
                        }
                }
            }
        return ret;
    }

    /**
     * Removes only this object's own file, under the lock. Files of nested children remain. The
     * trade-show flag reports success without deleting.
     */
    public WMSResponse deleteObject() {
        WMSResponse ret = new WMSResponse();
        if (inTradeShowMode) {
            logWarn(Severity.getChars(97 + 74, "") + getFilename() + Utils.endsWith("", 15 * 41));
            ret.success = true;
            ret.message = Utils.endsWith("", 364 / 59);
            return ret;
        }
        synchronized (readWriteLockObj) {
            File file = new File(getFilename());
            ret.success = file.delete();
            if (!ret.isSuccess()) {
                ret.message = Utils.endsWith("", 29 * 23) + getFilename();
                logWarn(Severity.getChars(94 - 33, "") + getFilename());
            }
        }
        return ret;
    }

    public WMSResponse saveNewObject() throws ConfigBaseException {
        callValidation();
        return saveObject();
    }

    /**
     * Both streams are opened here and then closed by the stream overload once it has finished
     * copying.
     */
    public static void copyFile(String inFileStr, String outFileStr) throws IOException {

        // Get the streams.
        InputStream inStream = new FileInputStream(inFileStr);
        OutputStream outStream = new FileOutputStream(outFileStr);

        copyFile(inStream, outStream);
    }

    /**
     * Copies in 1024-byte chunks until read returns no more bytes, then closes both streams.
     */
    public static void copyFile(InputStream inStream, OutputStream outStream) throws IOException {

        // Transfer the bytes.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, read);
        }

        inStream.close();
        outStream.close();
    }

    /**
     * Recomputes restURI first, from the server prefix and the class location, with URL-encoded
     * variables. A null file name then counts as success, for objects whose data lives in a
     * parent's file. Under the lock it parses the file, or the classpath resource when allowed,
     * and fills the fields from the root element. Parse errors are logged and yield false.
     */
    protected boolean loadObjectFromFile(String filename) {
        boolean ret = false;
        try {
            // resolve the uri
            WMSConfig config;
            if ((config = this.getClass().getAnnotation(WMSConfig.class)) != null && config.restLocation().length() > 0) {
                restURI = getServerFromUri(restURI) + config.restLocation();
                restURI = resolveVariables(restURI, true);
            }

            if (filename == null) {
                ret = true;
            } else {
                synchronized (readWriteLockObj) {
                    Document doc = null;
                    File file = new File(filename);
                    if (file.exists()) {
                        doc = getDocumentFromFile(filename);
                        // File.lastModified is milliseconds since the epoch, so version becomes a
                        // decimal string such as 1700000000000.
                        this.version = "" + file.lastModified();
                    } else if (this.useLocalResourceIfAvailable) {
                        doc = getDocumentFromResouce(getXMLFilename());
                        this.version = "";
                        if( doc != null )
                        	logInfo(Severity.getChars(768 / 167, "") + getXMLFilename() + "");
                    }

                    if (doc != null) {
                        ret = loadXMLDocument(doc, filename);
                    } else {
                        logWarn(Utils.endsWith("", 19 * 45) + this.getXMLFilename() + "");
                    }
                }
            }
        } catch (SAXParseException spe) {
            logError(Utils.endsWith("", 34 + 3) + filename + Severity.getChars(-21 - 42, "") + spe);
        } catch (Exception e) {
            logException(Severity.getChars(23 * 51, ""), e);
        }
        return ret;
    }

    protected boolean loadXMLDocument(Document doc, String filename) {
        return loadXMLNode(doc.getDocumentElement(), filename);
    }

    /**
     * Turning off external general and parameter entities keeps a DOCTYPE from pulling in outside
     * content. The file is read through a Reader with a fixed charset, and with a character stream
     * the parser uses those characters as they are and does not apply the declared encoding.
     */
    public static Document getDocumentFromFile(String filename) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder dBuilder = null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dBuilder = dbFactory.newDocumentBuilder();
        InputStreamReader isReader = new InputStreamReader(new FileInputStream(filename), Severity.getChars(-50 - -31, ""));
        BufferedReader reader = new BufferedReader(isReader);
        Document doc = dBuilder.parse(new InputSource(reader));
        return doc;
    }

    /**
     * Uses the same entity settings, but parses a URL built from Bootstrap's config URL, a fixed
     * query piece and the URL-encoded path.
     */
    public static Document getDocumentFromCentralConfig(String path) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder dBuilder = null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dBuilder = dbFactory.newDocumentBuilder();

        String configURL = Bootstrap.getConfigURL();

        Document doc = dBuilder.parse(configURL + Severity.getChars(23 + 2, "") + URLUtils.encodeValue(Severity.getChars(43 * 13, "") + path));

        return doc;
    }

    /**
     * Probes for a class by name first, so the result is false wherever that class cannot be
     * loaded. Any failure also yields false.
     */
    protected static boolean usesCentralConfig() {
        boolean ret = false;

        try {
            Class.forName(Utils.endsWith("", 89 + 84));
            ret = Bootstrap.isServerURLConfig();
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Looks the path up as a classpath resource relative to ConfigBase's package base, behind a
     * fixed prefix, and returns null when no such resource exists.
     */
    public static Document getDocumentFromResouce(String path) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder dBuilder = null;
        Document doc = null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dBuilder = dbFactory.newDocumentBuilder();
        InputStream stream = ConfigBase.class.getResourceAsStream(Utils.endsWith("", 50 - 18) + path);
        if (stream != null)
            doc = dBuilder.parse(stream);

        return doc;
    }

    /**
     * Fills this object's fields from a DOM node. WMSXMLVariable fields take the value of their
     * XPath. Nested WMSConfig types become child instances loaded from the same node or from their
     * own file. WMSXMLProperty fields read a property value or its default. WMSXMLList fields
     * become one element per key node. Fields not found are recorded in missingVariables. Any
     * reflective or XPath exception stops the walk and returns false, while fields already set
     * keep their new values.
     */
    public boolean loadXMLNode(Node rootNode, String filename) {

        boolean ret = false;

        XPath xPath = XPathFactory.newInstance().newXPath();
        try {

            // A non-numeric root version throws NumberFormatException, and the outer catch then
            // aborts the whole load.
            Node nRoot = (Node) xPath.compile(Severity.getChars(82 + 20, "")).evaluate(rootNode, XPathConstants.NODE);
            if (nRoot != null) {
                String tmpRootVer = nRoot.getNodeValue();
                rootVersion = Integer.parseInt(tmpRootVer);
            }

            // walk through fields
            for (Field f : getDeclaredFields()) {
                f.setAccessible(true);
                WMSXMLVariable xmlVariable;
                WMSXMLProperty xmlProperty;
                if ((xmlVariable = f.getAnnotation(WMSXMLVariable.class)) != null) {
                    String query = getXPath(xmlVariable);
                    // Variables are substituted without URL encoding, so a key can pick the node,
                    // e.g. a query that selects an item by its name.
                    query = resolveVariables(query);
                    Node node = (Node) xPath.compile(query).evaluate(rootNode, XPathConstants.NODE);
                    String value = null;
                    if (node != null) {
                        value = node.getNodeValue();
                        try {

                            // A value that fails to parse is logged and leaves the field
                            // unchanged. The field is not marked missing, so it is still written
                            // on the next save.
                            if (f.getType() == int.class)
                                f.setInt(this, Integer.parseInt(value));
                            else if (f.getType() == long.class)
                                f.setLong(this, Long.parseLong(value));
                            else if (f.getType() == String.class)
                                f.set(this, value);
                            else if (f.getType() == boolean.class)
                                f.setBoolean(this, Boolean.parseBoolean(value));
                            else if (f.getType() == short.class)
                                f.setShort(this, Short.parseShort(value));
                            else if (f.getType() == double.class)
                                f.setDouble(this, Double.parseDouble(value));
                            else if (f.getType() == float.class)
                                f.setFloat(this, Float.parseFloat(value));
                            else if (f.getType() == ArrayList.class || f.getType() == List.class) {
                                // For a List or ArrayList of String the node value is split on a
                                // separator and each item trimmed. Lists of any other element type
                                // are silently left as they are.
                                ParameterizedType genericType = (ParameterizedType) f.getGenericType();

                                Type subType = genericType.getActualTypeArguments()[0];

                                if (subType == String.class) {
                                    List<String> strList = new ArrayList<String>();
                                    if (value != null) {
                                        String[] vals = value.split("");
                                        for (String val : vals) {
                                            strList.add(val.trim());
                                        }
                                    }
                                    f.set(this, strList);
                                }
                            } else {
                                logError(Severity.getChars(100 - 21, "") + f.getType() + Utils.endsWith("", 3 * 37));
                            }
                        } catch (NumberFormatException nfe) {
                            logWarn(Severity.getChars(954 / 230, "") + value + Severity.getChars(55 * 61, "") + query);
                        }
                    } else {
                        // Only a node that does not exist marks the field missing. An empty node
                        // is loaded as an empty value.
                        this.missingVariables.add(f.getName());
                    }
                } else {
                    // check for child objects
                    WMSConfig config;
                    if ((config = f.getType().getAnnotation(WMSConfig.class)) != null) {
                        // newInstance runs the ConfigBase constructor, so the child starts with
                        // the placeholder key map. The branch below replaces or fills it.
                        ConfigBase tmpCB = (ConfigBase) f.getType().newInstance();
                        // A child with its own location gets a URI and keys parsed from that URI.
                        // A child without one gets a copy of the parent's keys, so later changes
                        // to either map don't reach the other.
                        if (config.restLocation().length() > 0) {
                            tmpCB.setRestURI(resolveVariables(getServerFromUri(restURI) + config.restLocation(), true));
                            tmpCB.fillStringKeyMap(config.restLocation());
                        } else {
                            tmpCB.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
                        }
                        tmpCB.existingPropertiesPath.addAll(this.existingPropertiesPath);
                        tmpCB.setUser(this.user);
                        // Fields registered for keys are set before loading, so XPath queries that
                        // depend on them resolve for this child.
                        tmpCB.setFieldsFromKeyMap();
                        boolean ret2 = false;
                        // allow loading from one big XML file or a split file
                        if (config.xmlFilename().equals(getXMLFilename())) {
                            ret2 = tmpCB.loadXMLNode(rootNode, filename);
                        } else {
                            ret2 = tmpCB.loadObject();
                        }
                        // On failure the field keeps its previous value, often the one set by the
                        // field initializer.
                        if (ret2)
                            f.set(this, tmpCB);
                    } else if ((xmlProperty = f.getAnnotation(WMSXMLProperty.class)) != null) {

                        // The query is built from the resolved root, fixed path pieces and the
                        // property name. The node it selects supplies the value.
                        String rootName = resolveVariables(xmlProperty.root());
                        String rootPathRootName = resolveVariables(xmlProperty.root() + Severity.getChars(15 * 33, "") + xmlProperty.name());
                        // The path is recorded whether or not the property exists in the document.
                        existingPropertiesPath.add(rootPathRootName);
                        String queryRoot = rootName + Utils.endsWith("", 25 * 7);
                        String query = queryRoot + Utils.endsWith("", 24 - 26) + xmlProperty.name() + Utils.endsWith("", 212 / 44);
                        String query2 = query + Severity.getChars(17 * 9, "");

                        Node valueNode = ((Node) xPath.compile(query2).evaluate(rootNode, XPathConstants.NODE));
                        String result = "";
                        if (valueNode != null) {
                            result = valueNode.getNodeValue();
                        } else {
                            // The missing entry uses the WMSFieldName name when present. The walks
                            // in updateXML and the others compare f.getName(), so that entry only
                            // skips the field there if the two names match.
                            WMSFieldName fldName = f.getAnnotation(WMSFieldName.class);
                            if (fldName != null) {
                                missingVariables.add(fldName.name());
                            } else {
                                missingVariables.add(f.getName());
                            }
                            // Defaults follow the same type rules as found values: an empty
                            // default leaves int and long fields unchanged, any text other than
                            // true sets a boolean to false, and an empty double default logs a
                            // parse warning.
                            result = xmlProperty.defaultValue();
                        }

                        if (f.getType() == int.class) {
                            if (result != null && result.length() > 0) {
                                try {
                                    f.setInt(this, Integer.parseInt(result));
                                } catch (NumberFormatException nfe) {
                                    logWarn(Severity.getChars(415 / 103, "") + result + Severity.getChars(89 + 107, "") + query2);
                                }
                            }
                        } else if (f.getType() == String.class) {
                            f.set(this, result);
                        } else if (f.getType() == boolean.class) {
                            f.setBoolean(this, Boolean.parseBoolean(result));
                        } else if (f.getType() == long.class) {
                            if (result != null && result.length() > 0) {
                                try {
                                    f.setLong(this, Long.parseLong(result));
                                } catch (NumberFormatException nfe) {
                                    logWarn(Utils.endsWith("", 34 - 9) + result + Utils.endsWith("", -42 - 33) + query2);
                                }
                            }
                        } else if (f.getType() == double.class) {
                            try {
                                f.setDouble(this, Double.parseDouble(result));
                            } catch (NumberFormatException nfe) {
                                logWarn(Severity.getChars(-54 - -24, "") + result + Severity.getChars(1256 / 216, "") + query2);
                            }
                        } else {
                            // Property fields of other types, e.g. short or float, are not loaded.
                            // A warning naming the type and query is logged.
                            logWarn(Severity.getChars(-47 - -8, "") + f.getType().toString() + Severity.getChars(5 * 13, "") + query2);
                        }
                    } else {

                        WMSXMLList list = f.getAnnotation(WMSXMLList.class);

                        if (list != null) {
                            // The element class comes from the field's generic type argument, so
                            // the field must be declared as a parameterized list of a concrete
                            // ConfigBase subclass.
                            ParameterizedType type = (ParameterizedType) f.getGenericType();

                            Type atype = type.getActualTypeArguments()[0];

                            List<ConfigBase> objList = new ArrayList<ConfigBase>();

                            // When either path is empty, no elements are built and the field is
                            // set to an empty list.
                            if (!list.xpath().isEmpty() && !list.keyxpath().isEmpty()) {

                                String queryRoot = resolveVariables(list.xpath() + list.keyxpath());

                                NodeList subnodes = (NodeList) xPath.compile(queryRoot).evaluate(rootNode, XPathConstants.NODESET);

                                for (int i = 0; i < subnodes.getLength(); i++) {
                                    Node subnode = subnodes.item(i);
                                    // Key nodes without a first child are skipped, because they
                                    // have no key text.
                                    if (subnode.getFirstChild() != null) {

                                        final String key = subnode.getFirstChild().getNodeValue();

                                        ConfigBase tmpCB = (ConfigBase) ((Class) atype).newInstance();
                                        // Each element gets a copy of the parent's keys plus
                                        // keyName mapped to its key text. That lets its XPath
                                        // queries and file name pick out its own entry.
                                        tmpCB.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
                                        tmpCB.stringKeyMap.put(list.keyName(), key);
                                        tmpCB.setUser(this.user);

                                        WMSConfig wmsConfig;
                                        if ((wmsConfig = tmpCB.getClass().getAnnotation(WMSConfig.class)) != null
                                                && (wmsConfig.restLocation() != null && wmsConfig.restLocation().length() > 0)) {
                                            tmpCB.setRestURI(tmpCB.resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation(), true));
                                        }

                                        // The keys are set before this check, so getXMLFilename
                                        // can resolve to a file per key. A match means the element
                                        // lives in this document.
                                        if (tmpCB.getXMLFilename().equals(this.getXMLFilename())) {
                                            tmpCB.loadXMLNode(rootNode, filename);
                                        } else {
                                            String l = tmpCB.getXMLFilename();
                                            String r = this.getXMLFilename();
                                            boolean loaded = tmpCB.loadObject();
                                        }

                                        // The element is added whether or not its load succeeded,
                                        // which differs from single nested configs above.
                                        objList.add(tmpCB);
                                    }
                                }
                            }
                            f.set(this, objList);
                        }
                    }
                }
            }
            // True only when every field was processed without an exception.
            ret = true;
        } catch (IllegalArgumentException e) {
            logException(Utils.endsWith("", 22 - 47), e);
        } catch (IllegalAccessException e) {
            logException(Utils.endsWith("", 945 / 245), e);
        } catch (Exception e) {
            logException(Utils.endsWith("", 79 + 64), e);
        }
        return ret;
    }

    /**
     * Under the lock it starts from the existing file, so content no field maps to stays, or from
     * an empty document. updateXML writes the fields into it, and the file is written only when
     * updateXML succeeds. Exceptions come back as a failed response with the exception's message.
     */
    protected WMSResponse saveObjectToFile(String filename) {

        WMSResponse ret = new WMSResponse();

        if (inTradeShowMode) {
            logWarn(Utils.endsWith("", 77 + 85) + filename + Severity.getChars(28 + 84, ""));
            ret.success = true;
            ret.message = Severity.getChars(68 + 110, "");
            return ret;
        }

        try {
            Document doc = null;

            DocumentBuilder dBuilder;

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dBuilder = dbFactory.newDocumentBuilder();
            synchronized (readWriteLockObj) {
                File file = new File(filename);
                if (file.exists()) {
                    doc = getDocumentFromFile(filename);
                } else {
                    doc = dBuilder.newDocument();
                }

                if (doc != null) {
                    if (updateXML(doc)) {
                        saveDocumenttoFile(doc, filename);
                        ret.success = true;
                        ret.message = Severity.getChars(41 * 27, "");
                    }
                }
            }
        } catch (Exception e) {
            ret.message = e.getMessage();
            logException(Utils.endsWith("", 76 + 22), e);
        }

        return ret;
    }

    /**
     * Serializes with the JDK's internal XMLSerializer using a 255-character line width, 4-space
     * indent and no document type. It then reshapes the text with formatXml and writes it under
     * the lock with a fixed charset.
     */
    protected void saveDocumenttoFile(Document xmlDoc, String filename) throws IOException {

        OutputFormat outputFormat = new OutputFormat();
        outputFormat.setLineWidth(255);
        outputFormat.setIndenting(true);
        outputFormat.setIndent(4);
        outputFormat.setOmitDocumentType(true);

        StringWriter outText = new StringWriter();
        XMLSerializer serializer = new XMLSerializer(outText, outputFormat);
        serializer.serialize(xmlDoc);
        String xmlString = formatXml(outText.toString());
        synchronized (readWriteLockObj) {
            OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(filename), Utils.endsWith("", 47 * 37));
            fw.write(xmlString);
            fw.close();
        }

    }

    /**
     * Rebuilds the serialized text line by line, splitting on newline and ending each line with a
     * line end read from a system property. The first line is replaced by a fixed header line.
     */
    private final String formatXml(String xml) {
        String formatted = "";
        int lineCounter = 0;
        String lineEnd = System.getProperty(Utils.endsWith("", 52 - 51));

        for (String line : xml.split("\n")) {

            if (lineCounter == 0)
                formatted = Severity.getChars(22 + 107, "") + lineEnd;
            else {
                String tabs = "";

                int tabCount = 0;

                // For later lines, the leading run before a delimiter is treated as indentation,
                // and each fixed indent sequence in it becomes a tab.
                int idx = line.indexOf("");
                if (idx > 0) {
                    tabs = line.substring(0, idx);
                    tabs = tabs.replace(Severity.getChars(7 * 61, "+,-."), "\t");
                    line = tabs + line.substring(idx);

                    // When a line contains a fixed end token, the text back to the preceding
                    // delimiter is taken as the tag. The replacement appends the tag's first
                    // space-separated word, its name without attributes, and for one specific tag
                    // it also inserts a line end and the line's indentation.
                    tabCount = line.indexOf(Severity.getChars(39 * 33, ""));
                    if (tabCount >= 0) {
                        String tag = line.substring(line.lastIndexOf("", tabCount) + 1, tabCount);
                        String[] parts = tag.split(" ");
                        if (tag.equals(Severity.getChars(17 * 49, ""))) {
                            line = line.replace("" + tag + Severity.getChars(96 + 108, ""), "" + tag + "" + lineEnd + tabs + Utils.endsWith("", 1071 / 241) + parts[0] + "");
                        } else {
                            line = line.replace("" + tag + Utils.endsWith("", -4 - -52), "" + tag + Utils.endsWith("", 45 * 51) + parts[0] + "");
                        }
                    }
                }

                formatted += line + lineEnd;
            }
            lineCounter++;

        }
        return formatted;
    }

    /**
     * Under the lock it checks the file, then the classpath resource when the fallback is on, and
     * logs a warning when neither exists. A null file name only succeeds through the resource.
     */
    protected boolean exists() {
        boolean ret = false;

        try {
            synchronized (readWriteLockObj) {

                String filename = getFilename();

                if (filename != null) {
                    File f = new File(filename);
                    ret = f.exists();
                }
                
                if (!ret) {
                    if (this.useLocalResourceIfAvailable) {
                        ret = ConfigBase.class.getResourceAsStream(Severity.getChars(946 / 177, "") + getXMLFilename()) != null;
                        if( !ret )
                        	logWarn(Severity.getChars(9 * 3, "") + getXMLFilename() + Utils.endsWith("", 71 + 110));
                    } else{
                        logWarn(Severity.getChars(7 * 3, "") + filename + Severity.getChars(11 * 19, ""));
                    }
                }
            }
        } catch (Exception e) {
            logException(Utils.endsWith("", 34 + 43), e);
        }

        return ret;
    }

    /**
     * Same answer as exists(); put and post call this form.
     */
    protected boolean exists(String name) {
        return exists();
    }

    /**
     * Writes this object's fields into doc; nested WMSConfig fields are skipped here because
     * saveObject writes them to their own files. The document and file name first go through
     * XMLUpdate.UpdateXMLDocument. WMSXMLVariable fields get their node found or created.
     * WMSXMLProperty fields get a property created when missing and removed when set to the
     * default. WMSXMLList fields have their child nodes rebuilt in list order. True means the walk
     * finished.
     */
    protected boolean updateXML(Document doc) {

        boolean ret = false;

        if (doc != null) {
            // walk through fields
            try {
                XMLUpdate.UpdateXMLDocument(doc, getXMLFilename());

                XPath xPath = XPathFactory.newInstance().newXPath();
                Element rootNode = doc.getDocumentElement();
                List<Node> matches = new ArrayList<Node>();

                for (Field f : getDeclaredFields()) {

                    if (saveFieldList != null && !saveFieldList.contains(f.getName())) {
                        continue;
                    }
                    if (missingVariables.contains(f.getName())) {
                        continue;
                    }
                    // check annotations
                    f.setAccessible(true);
                    WMSXMLVariable xmlVariable;
                    WMSXMLProperty xmlProperty;
                    if ((xmlVariable = f.getAnnotation(WMSXMLVariable.class)) != null) {
                        Object value = f.get(this);

                        String query = getXPath(xmlVariable);
                        query = resolveVariables(query);
                        XPathExpression xp = xPath.compile(query);
                        // For an empty document the root element is created from the second piece
                        // of the split query, so queries must be absolute paths starting at the
                        // root.
                        if (rootNode == null) {
                            doc.appendChild(doc.createElement(query.split("")[1]));
                            rootNode = doc.getDocumentElement();
                        }
                        Node node = (Node) xp.evaluate(rootNode, XPathConstants.NODE);
                        if (node == null) {
                            // Queries with a particular prefix are only created when the value is
                            // non-empty, so empty values don't add nodes of that kind. Other
                            // queries are always created.
                            if (query.startsWith("")) {
                                if (value != null && !value.toString().isEmpty())
                                    node = createNewNode(doc, rootNode, query);
                            } else
                                node = createNewNode(doc, rootNode, query);
                        }
                        if (value != null && node != null) {

                            String newVal = value.toString();

                            if (f.getType() == ArrayList.class || f.getType() == List.class) {
                                // AbstractCollection.toString wraps the items in brackets, e.g.
                                // [a, b] becomes "a, b", the form that loadXMLNode splits and
                                // trims again.
                                newVal = newVal.substring(1, newVal.length() - 1);
                            }

                            node.setNodeValue(newVal);
                        }
                    } else {

                        // check for object
                        WMSConfig config;
                        if ((config = f.getType().getAnnotation(WMSConfig.class)) == null) {
                            if ((xmlProperty = f.getAnnotation(WMSXMLProperty.class)) != null) {

                                Object value = f.get(this);

                                String rootName = resolveVariables(xmlProperty.root());
                                String queryRoot = rootName + Severity.getChars(20 - 42, "");
                                String query = queryRoot + Utils.endsWith("", 630 / 128) + xmlProperty.name() + Utils.endsWith("", 42 - -46);
                                String query2 = query + Severity.getChars(-57 - 58, "");
                                XPathExpression xp = xPath.compile(query2);
                                // With no document element yet, the property's root path is built
                                // and its topmost ancestor is attached as the document element.
                                if (rootNode == null) {
                                    Node rnode = createNewNode(doc, rootNode, xmlProperty.root());
                                    Node tmpNode = rnode.getParentNode();
                                    while (tmpNode.getParentNode() != null) {
                                        tmpNode = tmpNode.getParentNode();
                                    }
                                    doc.appendChild(tmpNode);
                                    rootNode = doc.getDocumentElement();
                                }
                                Node node = (Node) xp.evaluate(rootNode, XPathConstants.NODE);

                                String defaultVal = Severity.getChars(19 * 61, "");

                                // A new property gets a default based on the field type, written
                                // into its default part. The actual value is set just below.
                                if (node == null) {
                                    if (f.getType() == int.class)
                                        defaultVal = Severity.getChars(9 * 49, "");
                                    else if (f.getType() == String.class)
                                        defaultVal = Severity.getChars(53 * 13, "");
                                    else if (f.getType() == boolean.class)
                                        defaultVal = Severity.getChars(126 + 77, "");
                                    else if (f.getType() == long.class)
                                        defaultVal = Severity.getChars(9 + 56, "");
                                    else if (f.getType() == double.class)
                                        defaultVal = Severity.getChars(47 * 63, "");

                                    node = createNewProperty(doc, rootNode, xmlProperty, defaultVal);
                                }

                                if (value != null) {

                                    // remove if value is equal to default
                                    if (value.toString().equals(xmlProperty.defaultValue())) {
                                        Node remNode = node.getParentNode().getParentNode();
                                        Node parentNode = remNode.getParentNode();
                                        Node prevNode = remNode.getPreviousSibling();
                                        if (prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE && prevNode.getNodeValue().trim().length() == 0) {
                                            parentNode.removeChild(prevNode);
                                        }
                                        parentNode.removeChild(remNode);
                                    } else {
                                        String newVal = value.toString();

                                        node.setNodeValue(newVal);
                                    }
                                }

                            } else {
                                WMSXMLList list = f.getAnnotation(WMSXMLList.class);

                                if (list != null && !list.xpath().isEmpty()) {
                                    String queryRoot = resolveVariables(list.xpath());
                                    XPathExpression xp = xPath.compile(queryRoot);
                                    Node node = (Node) xp.evaluate(rootNode, XPathConstants.NODE);
                                    List<Node> subNodeList = new ArrayList<Node>();
                                    if (node != null) {
                                        // All existing children of the list node are detached
                                        // first. Only those that match a current element's key are
                                        // put back, so entries whose elements were removed from
                                        // the list disappear from the file.
                                        subNodeList = removeChildNodes(node, false);
                                    }

                                    List<?> cbList = (List<?>) f.get(this);
                                    if (cbList != null) {
                                        for (ConfigBase cb : (List<ConfigBase>) cbList) {
                                        	
                                        	WMSConfig cbConfig = cb.getClass().getAnnotation(WMSConfig.class);
                                   		 	if (cbConfig != null) {
                                   		 		// Elements without their own location inherit the
                                   		 		// parent's keys, then add their field-derived keys,
                                   		 		// so their key variable and queries resolve.
                                   		 		if(cbConfig.restLocation().isEmpty())
                                   		 			cb.stringKeyMap.putAll(this.stringKeyMap);
                                   		 		cb.fillStringKeyMap();
                                   		 	}
                                   		 	
                                            // Putting back the matching old node keeps whatever
                                            // that entry held beyond this element's fields. A new
                                            // element with no match is written from scratch by its
                                            // own updateXML.
                                            Node nodeToAdd = getNode(subNodeList, list.keyxpath(), cb.getStringVariable(list.keyName()));
                                            if (nodeToAdd != null)
                                                node.appendChild(nodeToAdd);

                                            // Save-list entries of the form field name, one
                                            // separator character, rest are handed to the element
                                            // as rest. E.g. for a field named items (5 characters)
                                            // the first 6 characters are removed. newList refers
                                            // to the same list as saveFieldList.
                                            if (this.saveFieldList != null) {
                                                List<String> newList = new ArrayList<String>();
                                                newList = saveFieldList;
                                                for (final String newFieldName : newList) {
                                                    if (newFieldName.startsWith(f.getName() + "")) {
                                                        cb.addToSaveFieldList(newFieldName.substring(f.getName().length() + 1));
                                                    }
                                                }
                                            }
                                            // The element writes into the same document, so list
                                            // elements end up in this object's file.
                                            cb.updateXML(doc);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                ret = true;
            } catch (IllegalArgumentException e) {
                logException(Utils.endsWith("", 33 - 4), e);
            } catch (IllegalAccessException e) {
                logException(Utils.endsWith("", 35 * 27), e);
            } catch (XPathExpressionException e) {
                logException(Severity.getChars(974 / 228, ""), e);
            }
        }
        return ret;
    }

    /**
     * Always removes the first child, because the NodeList is live and shrinks on each removal. A
     * whitespace-only text node just before a child is dropped and not returned. Deep clones are
     * returned. With removeInspect true, grandchildren are stripped before cloning, so the clones
     * come back empty.
     */
    public static List<Node> removeChildNodes(Node parentNode, boolean removeInspect) {
        List<Node> subNodes = new ArrayList<Node>();

        NodeList allNodes = parentNode.getChildNodes();
        int allNodesCount = allNodes.getLength();

        while (allNodes.getLength() > 0) {
            Node childNode = allNodes.item(0);

            if (removeInspect && childNode.hasChildNodes())
                removeChildNodes(childNode, removeInspect);
            Node remNode = childNode.getPreviousSibling();
            if (remNode != null && (remNode.getNodeType() == Node.TEXT_NODE && remNode.getNodeValue().trim().length() == 0)) {
                parentNode.removeChild(remNode);
            }
            parentNode.removeChild(childNode);
            subNodes.add(childNode.cloneNode(true));
        }
        return subNodes;
    }

    public Node getNode(List<Node> nodeList, String lastPiece, String value) {

        Node matchingNode = null;
        XPath xPath = XPathFactory.newInstance().newXPath();

        // Only the last step of the key path is used, e.g. /Apps/App/Name gives Name, and each
        // candidate node is used as the context for evaluating it.
        String lastQueryPiece = lastPiece.substring(lastPiece.lastIndexOf('/') + 1);
        try {
            for (Node node : nodeList) {
                // The first node whose key step equals value is returned, or null when none does
                // or the expression fails.
                boolean hit = (boolean) xPath.evaluate(lastQueryPiece + Utils.endsWith("", 1037 / 158) + value + "", node, XPathConstants.BOOLEAN);
                if (hit) {
                    matchingNode = node;
                    break;
                }
            }

        } catch (XPathExpressionException e) {
            logException(Severity.getChars(3 - 52, ""), e);
        }
        return matchingNode;
    }

    public static boolean removeXPath(String xmlFilename, String xPath) {
        boolean ret = true;
        try {
            synchronized (readWriteLockObj) {
                File file = new File(xmlFilename);
                if (file.exists()) {

                    Document doc = getDocumentFromFile(xmlFilename);

                    if (doc != null) {
                        XPath xp = XPathFactory.newInstance().newXPath();
                        Element rootElement = doc.getDocumentElement();

                        NodeList matches = (NodeList) xp.compile(xPath).evaluate(rootElement, XPathConstants.NODESET);
                    }
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Takes root and name from the annotation.
     */
    protected Node createNewProperty(Document doc, Element rootNode, WMSXMLProperty xmlNode, String defaultVal) {
        return createNewProperty(doc, rootNode, xmlNode.root(), xmlNode.name(), defaultVal);
    }

    /**
     * If the named property already exists, an empty text node is appended to it and returned.
     * Otherwise the parent container is found or built with createNewNode, and a new property
     * element with name, empty value and default children is appended. The return is the value
     * text node that the caller then fills, or null on an XPath error.
     */
    protected Node createNewProperty(Document doc, Element rootNode, String rootNodeStr, String name, String defaultVal) {
        Node newNode = null;
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();

            String rootName = rootNodeStr;
            String queryRoot = rootName + Severity.getChars(1018 / 174, "");
            String query = queryRoot + Severity.getChars(-3 - 31, "") + name + Severity.getChars(43 * 19, "");

            Node node = (Node) xPath.compile(resolveVariables(query + Utils.endsWith("", 15 * 5))).evaluate(rootNode, XPathConstants.NODE);
            if (node != null) {
                newNode = doc.createTextNode("");
                node.appendChild(newNode);
            } else {
                // first find parent
                String parent = resolveVariables(rootNodeStr + Severity.getChars(25 * 21, ""));

                Node fNode = (Node) xPath.compile(parent).evaluate(rootNode, XPathConstants.NODE);

                if (fNode == null) {
                    // create parent
                    fNode = createNewNode(doc, rootNode, parent);
                }

                Element propertyElement = doc.createElement(Severity.getChars(99 - 59, ""));
                Element nameElement = doc.createElement(Severity.getChars(37 * 7, ""));
                nameElement.appendChild(doc.createTextNode(name));
                propertyElement.appendChild(nameElement);
                Element valueElement = doc.createElement(Utils.endsWith("", 969 / 246));
                newNode = doc.createTextNode("");
                valueElement.appendChild(newNode);
                propertyElement.appendChild(valueElement);
                Element defaultValueElement = doc.createElement(Severity.getChars(100 + 12, ""));
                defaultValueElement.appendChild(doc.createTextNode(defaultVal));
                propertyElement.appendChild(defaultValueElement);

                fNode.appendChild(propertyElement);
            }
        } catch (XPathExpressionException e) {
            logException(Utils.endsWith("", 23 + 51), e);
        }
        return newNode;
    }

    /**
     * Returns the node the query selects, or builds the path. Without a parent step it creates an
     * attribute on rootNode or an element under the document's first child. Otherwise it creates
     * the parent recursively and then appends an attribute, text node or element for the last
     * step. Name=value pairs in the step's qualifier become child elements with text.
     */
    protected Node createNewNode(Document doc, Element rootNode, String query) {

        Node node = null;

        try {
            if (query.length() != 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                XPathExpression xp = xPath.compile(query);

                if (rootNode != null) {
                    node = (Node) xp.evaluate(rootNode, XPathConstants.NODE);
                }
                if (node == null) {
                    // is there a parent?
                    int idx = -1;
                    int aidx = -1;
                    int sidx = 0;

                    // idx starts at the last path delimiter. When the delimiter lies inside the
                    // trailing qualifier, bounded by aidx and the earlier sidx, idx moves to the
                    // delimiter before it, so a delimiter within that section is not used as the
                    // parent/child split.
                    idx = query.lastIndexOf("");
                    aidx = query.lastIndexOf("");
                    if (aidx > 0)
                        sidx = query.lastIndexOf("", aidx - 1);
                    if (sidx < idx && idx < aidx)
                        idx = query.lastIndexOf("", idx - 1);
                    if (idx < 0) {
                        // no parent, just create it as a child of node
                        if (query.startsWith("")) {
                            Attr clonedNode = doc.createAttribute(query.substring(1));
                            rootNode.setAttributeNode(clonedNode);
                            node = clonedNode;
                        } else {
                            if (query.contains("")) {
                                // Any qualifier is cut off before the element name is used for
                                // createElement.
                                query = query.substring(0, query.indexOf(""));
                            }
                            Element foo = doc.createElement(query);
                            doc.getFirstChild().appendChild(foo);
                            node = foo;
                        }
                    } else {
                        // seperate parent and child
                        String parentQuery = query.substring(0, idx);
                        String childQuery = query.substring(idx + 1);

                        String[] attributes = null;

                        if (childQuery.contains("")) {
                            attributes = childQuery.substring(childQuery.indexOf("") + 1, childQuery.lastIndexOf("")).split(Utils.endsWith("", 74 + 108));
                            childQuery = childQuery.substring(0, childQuery.indexOf(""));
                        }

                        // Recursion builds the parent path top-down, so every level of a missing
                        // path ends up created and attached.
                        Node prefixNode = createNewNode(doc, rootNode, parentQuery);
                        Node newChildNode = (Node) xp.evaluate(rootNode, XPathConstants.NODE);

                        if (childQuery.startsWith("")) {
                            Node clonedNode = doc.createAttribute(childQuery.substring(1));
                            prefixNode.getAttributes().setNamedItem(clonedNode);
                            node = clonedNode;
                        } else {
                            if (rootNode != null) {
                                node = (Node) xPath.compile(query).evaluate(rootNode, XPathConstants.NODE);
                                if (node == null) {
                                    // A last step ending in a fixed token creates a text node
                                    // instead of an element.
                                    if (childQuery.endsWith(Severity.getChars(60 - 20, ""))) {
                                        node = doc.createTextNode("");
                                    } else {
                                        node = doc.createElement(childQuery);
                                    }
                                }
                            } else if (childQuery.endsWith(Utils.endsWith("", -13 - -47))) {
                                node = doc.createTextNode("");
                            } else {
                                node = doc.createElement(childQuery);
                            }

                            if (attributes != null) {
                                for (int aidx2 = 0; aidx2 < attributes.length; aidx2++) {
                                    String[] nameVals = attributes[aidx2].split("");
                                    if (nameVals.length > 1) {
                                        String tmpAttrName = nameVals[0].trim();
                                        // The value is the text after the first '=', trimmed and
                                        // with a fixed character removed.
                                        String tmpAttrVal = attributes[aidx2].substring(attributes[aidx2].indexOf('=') + 1).trim();
                                        tmpAttrVal = tmpAttrVal.replace("", "");

                                        Element xmlTag = doc.createElement(tmpAttrName);
                                        xmlTag.appendChild(doc.createTextNode(tmpAttrVal));
                                        node.appendChild(xmlTag);
                                    }
                                }
                            }
                            // The new node is attached only if a parent was obtained, otherwise it
                            // stays detached.
                            if (prefixNode != null)
                                prefixNode.appendChild(node);
                        }
                    }
                } else {
                    // node was found
                }
            }
        } catch (XPathExpressionException e) {
            logException(Utils.endsWith("", -10 - -53), e);
        }

        return node;
    }

    /**
     * Under the lock it loads the file, finds the node for the resolved XPath, removes it along
     * with the whitespace-only text just before it, and rewrites the file. It returns false when
     * the file or the node is missing or an error is logged.
     */
    public boolean removeNode(String pathToRemove) {
        boolean ret = false;
        try {
            Document doc = null;

            String filename = getFilename();

            synchronized (readWriteLockObj) {
                File file = new File(filename);
                if (file.exists()) {
                    doc = getDocumentFromFile(filename);

                    if (doc != null) {
                        XPath xPath = XPathFactory.newInstance().newXPath();
                        Element rootNode = doc.getDocumentElement();
                        Node nodeToRemove = (Node) xPath.compile(resolveVariables(pathToRemove)).evaluate(rootNode, XPathConstants.NODE);

                        if (nodeToRemove != null) {
                            Node parentOfNode = nodeToRemove.getParentNode();
                            // remove previous sibling empty text node
                            Node remNode = nodeToRemove.getPreviousSibling();
                            if (remNode != null && (remNode.getNodeType() == Node.TEXT_NODE && remNode.getNodeValue().trim().length() == 0)) {
                                parentOfNode.removeChild(remNode);
                            }
                            parentOfNode.removeChild(nodeToRemove);
                            saveDocumenttoFile(doc, filename);
                            ret = true;
                        }
                    }
                }
            }
        } catch (XPathExpressionException e) {
            logException(Utils.endsWith("", 25 * 33), e);
        } catch (ParserConfigurationException e) {
            logException(Utils.endsWith("", 94 - 1), e);
        } catch (SAXException e) {
            logException(Severity.getChars(37 * 45, ""), e);
        } catch (IOException e) {
            logException(Utils.endsWith("", 63 * 31), e);
        } catch (TransformerFactoryConfigurationError e) {
            logWarn(Severity.getChars(27 * 39, ""), e);
        }
        return ret;
    }

    public String getChildRestName() {
        return Severity.getChars(25 * 21, "");
    }

    public static ConfigBase getObject(Representation xr, Class<?> classInfo) throws IOException {
        ConfigBase hr = null;

        if (xr.getMediaType().equals(MediaType.APPLICATION_JSON)) {
            hr = (ConfigBase) new JacksonRepresentation(xr, classInfo).getObject();
            hr.subConstructor(true);
        } else if (xr.getMediaType().equals(MediaType.APPLICATION_XML)) {
            XstreamRepresentation xsRep = new XstreamRepresentation(xr, classInfo);
            // The whitelist must be in place before getObject, since that call performs the
            // deserialization.
            restrictXStreamTypes(xsRep.getXstream(), classInfo);
            hr = (ConfigBase) xsRep.getObject();
            hr.subConstructor(true);
        } else {
            logWarn(Severity.getChars(-4 - 13, "") + xr.getMediaType() + "");
            return null;
        }

        if (xr.getLocationRef() != null) {
        }

        WMSConfig config;
        if ((config = hr.getClass().getAnnotation(WMSConfig.class)) != null) {
            hr.fillStringKeyMap(config.restLocation());
        }

        return hr;
    }

    /**
     * Starts from deny-all, then allows null, primitives, String, three collection classes, the
     * target class, and any type in ConfigBase's package or its subpackages (the ** wildcard).
     */
    private static void restrictXStreamTypes(XStream xs, Class<?> classInfo) {
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypes(new Class[] { String.class, ArrayList.class, HashMap.class, LinkedHashMap.class, classInfo });
        xs.allowTypesByWildcard(new String[] { ConfigBase.class.getPackage().getName() + ".**" });
    }

    // Get
    public static ConfigBase getObjectFromREST(String endpoint, Class<?> clazz, WMSClientSecurity clientSecurity) throws ResourceException {
        int status = 0;
        ConfigBase result = null;
        WMSClientResource cr = null;

        // An endpoint that doesn't start with a fixed prefix is treated as relative and gets the
        // security object's server URL in front.
        if (!endpoint.toLowerCase().startsWith(Severity.getChars(7 * 31, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
            endpoint = clientSecurity.getServerURL() + endpoint;

        try {
            // Unless the endpoint already carries a fixed token, defaultMediaType is appended with
            // one of two joiners, chosen by whether the endpoint contains a second token. The
            // other client helpers below build their endpoints the same way.
            if (endpoint.contains(Severity.getChars(110 + 4, "")))
                cr = new WMSClientResource(endpoint, clientSecurity);
            else if (endpoint.contains(""))
                cr = new WMSClientResource(endpoint + Severity.getChars(51 - 9, "") + defaultMediaType, clientSecurity);
            else
                cr = new WMSClientResource(endpoint + Severity.getChars(432 / 125, "") + defaultMediaType, clientSecurity);

            Representation xr = cr.get();
            result = getObject(xr, clazz);
        } catch (Exception e) {
            if (cr != null && cr.getStatus() != null)
                status = cr.getStatus().getCode();

            // Only an exception whose class is exactly ResourceException is rethrown. Subclasses
            // and all other exceptions are logged along with the HTTP status, which is 0 when none
            // is known.
            if (e.getClass() == ResourceException.class)
                throw (ResourceException) e;

            logExceptionStatic(clazz.getName() + Severity.getChars(-13 - 30, "") + endpoint + Severity.getChars(31 + 19, "") + status, e);
        }

        if (result == null) {
            if (cr != null && cr.getStatus() != null)
                status = cr.getStatus().getCode();
            logWarn(clazz.getName() + Severity.getChars(57 - -16, "") + endpoint + Severity.getChars(19 * 57, "") + status + Utils.endsWith("", 59 * 25));
        }

        return result;
    }

    /**
     * GETs an action endpoint and parses a WMSResponse by media type. It returns null for other
     * types or on any failure, and the exception is logged rather than thrown.
     */
    public static WMSResponse callActionFromREST(String endpoint, WMSClientSecurity clientSecurity) {
        WMSResponse result = null;

        if (!endpoint.toLowerCase().startsWith(Severity.getChars(855 / 144, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
            endpoint = clientSecurity.getServerURL() + endpoint;

        try {

            WMSClientResource cr = null;
            if (endpoint.contains(Utils.endsWith("", 1291 / 216)))
                cr = new WMSClientResource(endpoint, clientSecurity);
            else if (endpoint.contains(""))
                cr = new WMSClientResource(endpoint + Utils.endsWith("", 111 - 2) + defaultMediaType, clientSecurity);
            else
                cr = new WMSClientResource(endpoint + Utils.endsWith("", 64 + 61) + defaultMediaType, clientSecurity);

            Representation xr = cr.get();

            if (xr != null) {
                if (xr.getMediaType().equals(MediaType.APPLICATION_XML)) {
                    result = (WMSResponse) new XstreamRepresentation(xr, WMSResponse.class).getObject();
                } else if (xr.getMediaType().equals(MediaType.APPLICATION_JSON)) {
                    result = (WMSResponse) new JacksonRepresentation(xr, WMSResponse.class).getObject();
                }
            }

        } catch (Exception e) {
            logExceptionStatic(Utils.endsWith("", -55 - -45), e);
        }
        return result;

    }

    /**
     * PUTs this object to its own restURI, which must be set. On ResourceException the response
     * body is parsed into currentException with setXML before rethrowing. An IOException is logged
     * and put into the response message.
     */
    public WMSResponse putObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException {
        WMSResponse response = new WMSResponse();

        String endPoint = restURI;

        if (!endPoint.toLowerCase().startsWith(Severity.getChars(59 + 46, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
            endPoint = clientSecurity.getServerURL() + endPoint;

        WMSClientResource cr = null;
        if (endPoint.contains(Utils.endsWith("", -47 - 21)))
            cr = new WMSClientResource(endPoint, clientSecurity);
        else if (endPoint.contains(""))
            cr = new WMSClientResource(endPoint + Severity.getChars(669 / 186, "") + defaultMediaType, clientSecurity);
        else
            cr = new WMSClientResource(endPoint + Utils.endsWith("", 447 / 72) + defaultMediaType, clientSecurity);

        Representation xr;

        try {
            if ((xr = cr.put(this)) != null) {
                if (xr.getMediaType().equals(MediaType.APPLICATION_XML)) {
                    response = (WMSResponse) new XstreamRepresentation(xr, WMSResponse.class).getObject();
                } else if (xr.getMediaType().equals(MediaType.APPLICATION_JSON)) {
                    response = (WMSResponse) new JacksonRepresentation(xr, WMSResponse.class).getObject();
                }
            }
        } catch (ResourceException re) {
            Representation r = cr.getResponseEntity();
            try {
                this.currentException = new ConfigBaseException();
                if (r != null)
                    this.currentException.setXML(r.getText());
            } catch (IOException e) {
            }
            throw re;
        } catch (IOException e) {
            response.message = e.toString();
            logException(Utils.endsWith("", 60 - -39), e);
        }

        return response;
    }

    /**
     * POST goes to the parent collection of restURI. The part from a fixed token onward is cut
     * off, the last path segment removed, and that part added back; so a query or suffix on the
     * item URI survives.
     */
    public WMSResponse postObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException {

        String endPoint = restURI;

        if (!endPoint.toLowerCase().startsWith(Utils.endsWith("", 121 + 5)) && clientSecurity != null && clientSecurity.getServerURL() != null)
            endPoint = clientSecurity.getServerURL() + endPoint;

        String suffix = "";

        if (endPoint.contains(""))
            suffix = endPoint.substring(endPoint.indexOf(""));
        endPoint = getParentUrl(endPoint) + suffix;
        return postObjectToREST(endPoint, clientSecurity);
    }

    /**
     * Cuts the URL at its last delimiter, so the URL must contain that delimiter.
     */
    protected String getParentUrl(String url) {
        int idx = url.lastIndexOf("");
        url = url.substring(0, idx);
        return url;
    }

    public WMSResponse postObjectToREST(String endPoint, WMSClientSecurity clientSecurity) throws ResourceException {

        WMSResponse response = new WMSResponse();
    	WMSClientResource cr = null;
    	
    	if (!endPoint.toLowerCase().startsWith(Utils.endsWith("", -59 - 19)) && clientSecurity != null && clientSecurity.getServerURL() != null)
            endPoint = clientSecurity.getServerURL() + endPoint;
    	
    	// Validation runs with a null context, so no violation details are recorded. An invalid
    	// object is never sent, and the response carries a fixed message.
    	if(isValid(null)){
        	
    		try {
    	        
    	        if (endPoint.contains(Utils.endsWith("", 319 / 70)))
    	            cr = new WMSClientResource(endPoint, clientSecurity);
    	        else if (endPoint.contains(""))
    	            cr = new WMSClientResource(endPoint + Utils.endsWith("", 61 + 58) + defaultMediaType, clientSecurity);
    	        else
    	            cr = new WMSClientResource(endPoint + Severity.getChars(617 / 92, "") + defaultMediaType, clientSecurity);
    	
    	        Representation xr;
    	        
    	        if ((xr = cr.post(this)) != null) {
    	            if (xr.getMediaType().equals(MediaType.APPLICATION_XML)) {
    	                response = new XstreamRepresentation<WMSResponse>(xr, WMSResponse.class).getObject();
    	            } else if (xr.getMediaType().equals(MediaType.APPLICATION_JSON)) {
    	                response = new JacksonRepresentation<WMSResponse>(xr, WMSResponse.class).getObject();
    	            }
    	            
    	        }
    	    
    	    } catch (ResourceException re) {
    	        Representation r = cr.getResponseEntity();
    	        try {
    	            this.currentException = new ConfigBaseException();
    	            if (r != null)
    	                this.currentException.setXML(r.getText());
    	        } catch (IOException e) {
    	        }
    	        throw re;
    	    } catch (IOException e) {
    	        response.message = e.getMessage();
    	        logException(Utils.endsWith("", 228 / 49), e);
    	    }

        }    
        else{
        	response.message = Utils.endsWith("", 27 * 25);
        	
        }
        return response;
    }

    /**
     * Like putObjectToREST, but when the failure has no body, the exception's message is stored in
     * currentException instead.
     */
    public WMSResponse deleteObjectToREST(WMSClientSecurity clientSecurity) throws ResourceException {
        WMSResponse response = new WMSResponse();

        WMSClientResource cr = null;

        String endPoint = restURI;
        
        if (!endPoint.toLowerCase().startsWith(Severity.getChars(290 / 79, "")) && clientSecurity != null && clientSecurity.getServerURL() != null)
            endPoint = clientSecurity.getServerURL() + endPoint;

        try {
            if (endPoint.contains(Severity.getChars(100 - 95, "")))
                cr = new WMSClientResource(endPoint, clientSecurity);
            else if (endPoint.contains(""))
                cr = new WMSClientResource(endPoint + Utils.endsWith("", 47 * 5) + defaultMediaType, clientSecurity);
            else
                cr = new WMSClientResource(endPoint + Severity.getChars(19 + 95, "") + defaultMediaType, clientSecurity);

            Representation xr;
            if ((xr = cr.delete()) != null) {
                if (xr.getMediaType().equals(MediaType.APPLICATION_XML)) {
                    response = new XstreamRepresentation<WMSResponse>(xr, WMSResponse.class).getObject();
                } else if (xr.getMediaType().equals(MediaType.APPLICATION_JSON)) {
                    response = (WMSResponse) new JacksonRepresentation(xr, WMSResponse.class).getObject();
                }
             }
        } catch (ResourceException re) {
            Representation r = cr.getResponseEntity();
            try {
                this.currentException = new ConfigBaseException();
                if (r != null)
                    this.currentException.setXML(r.getText());
                else
                    this.currentException.setXML(re.getMessage());
            } catch (IOException e) {
            }
            throw re;
        } catch (IOException e) {
            response.message = e.getMessage();
            logException(Utils.endsWith("", 45 * 35), e);
        }

        return response;
    }

    /**
     * Keeps a local copy so getStatus still has a value when the superclass reports none.
     */
    @Override
    public void setStatus(Status status) {
        this.status = status;
        super.setStatus(status);
    }

    // fall back to the locally stored status when the superclass has none
    @Override
    public Status getStatus() {
        if (super.getStatus() == null)
            return this.status;
        else
            return super.getStatus();
    }

    @Override
    public Representation get() {
        return get(this.getRequest());
    }

    /**
     * The verb must be listed in the class's restVerbs, otherwise 405. Status is set to 400 first,
     * so any path that doesn't set it reports bad request. A new instance receives a copy of the
     * keys from doInit, the request URI and the query, loads itself and is returned as XML or
     * JSON; a failed load gives 404.
     */
    public Representation get(Request req) {
        logDebug(Severity.getChars(30 - -61, "") + req.getResourceRef().toString());

        WMSConfig config;
        if ((config = this.getClass().getAnnotation(WMSConfig.class)) != null) {
            config.restVerbs();
            if (!config.restVerbs().contains(Severity.getChars(33 * 33, ""))) {
                this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
                logWarn(Utils.endsWith("", 7 * 33) + req.getResourceRef().toString());
                return null;
            }
        }

        Representation result = null;
        this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

        user = req.getClientInfo().getUser();

        try {
            // A separate instance is loaded so this resource object only carries request state;
            // the instance's constructor runs subConstructor with no URI yet.
            ConfigBase hr = this.getClass().newInstance();
            hr.user = this.user;
            hr.stringKeyMap = new HashMap<String, String>(stringKeyMap);
            hr.setRestURI(req.getResourceRef().toString());

            if ( req.getResourceRef().getQuery() != null ){
            	hr.setQueryParam(req.getResourceRef().getQuery(true));
            }
            
            hr.setFieldsFromKeyMap();
            if (hr.loadObject()) {
                
            	// The results are compared by identity, which works as long as
            	// getPreferredMediaType returns one of the constants stored in
            	// supportedMediaTypes.
            	MediaType mt = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
                if (mt == MediaType.APPLICATION_XML || mt == MediaType.TEXT_XML) {

                    result = new XstreamRepresentation(hr);
                    ConfigBase.fixXStream(((XstreamRepresentation) result).getXstream());
                    this.setStatus(Status.SUCCESS_OK);
                    
                } else if (mt == MediaType.APPLICATION_JSON) {
                    result = new JacksonRepresentation(hr);
                    this.setStatus(Status.SUCCESS_OK);
                    
                } else {
                    this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
                    logWarn(Severity.getChars(109 + 113, "") + req.getOriginalRef().toString());
                }
            } else {
                this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                logWarn(Utils.endsWith("", 61 - -14) + req.getResourceRef().toString());
            }
        } catch (IOException e) {
            logException(Utils.endsWith("", 731 / 234), e);
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        } catch (InstantiationException e) {
            logException(Severity.getChars(49 - 50, ""), e);
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        } catch (IllegalAccessException e) {
            logException(Severity.getChars(80 + 40, ""), e);
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
			logException(Severity.getChars(86 + 89, ""), e);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
		} 

        return result;
    }

    public Representation put(Representation entity) {
        return put(entity, this.getRequest());
    }

    /**
     * Updates an existing object. The body is parsed, the URI and keys completed and the file's
     * existence required, else 404. Then saveObject validates and writes. A ConfigBaseException
     * becomes 400 with the error XML as the response entity, and the per-thread map is removed
     * after every catch.
     */
    public Representation put(Representation entity, Request req) {

        logDebug(Severity.getChars(-45 - -20, "") + req.getResourceRef().toString());

        WMSConfig config;
        if ((config = this.getClass().getAnnotation(WMSConfig.class)) != null) {
            config.restVerbs();
            if (!config.restVerbs().contains(Utils.endsWith("", 412 / 112))) {
                this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
                logWarn(Severity.getChars(1257 / 235, "") + req.getResourceRef().toString());
                return null;
            }
        }

        userthreadlocal.set(new HashMap<String, Object>());

        Representation result = null;
        this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        user = req.getClientInfo().getUser();
        try {

            // getObject returns null for an unsupported body type, which leads to the 404 branch
            // below.
            ConfigBase hr = getObject(entity, this.getClass());

            if (hr != null) {

                hr.user = this.user;
                // The request URI and its keys are used only when the body carries no restURI. A
                // URI sent in the body is kept, together with the keys derived from it.
                if (hr.getRestURI() == null || hr.getRestURI().isEmpty()) {
                    hr.setRestURI(req.getResourceRef().toString());
                    hr.fillStringKeyMap();
                }

                hr.setFieldsFromKeyMap();
                if (hr.exists(Severity.getChars(348 / 61, ""))) {

                    WMSResponse rsp = hr.saveObject();

                    if (rsp != null) {
                    	MediaType mt = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
                        if (mt == MediaType.APPLICATION_XML || mt == MediaType.TEXT_XML) {

                            result = new XstreamRepresentation(rsp);
                            ConfigBase.fixXStream(((XstreamRepresentation) result).getXstream());
                            this.setStatus(Status.SUCCESS_OK);
                        } else if (mt == MediaType.APPLICATION_JSON) {
                            result = new JacksonRepresentation(rsp);
                            this.setStatus(Status.SUCCESS_OK);
                        } else {
                            this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
                            logWarn(Severity.getChars(15 * 41, "") + mt.toString() + Severity.getChars(-6 - 16, "") + req.getResourceRef().toString());
                        }
                    } else {
                        this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
                        logWarn(Severity.getChars(21 * 19, "") + req.getResourceRef().toString());
                    }
                } else {
                    this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                    logWarn(Severity.getChars(37 - 7, "") + req.getResourceRef().toString());
                }

            } else {
                this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                logWarn(Utils.endsWith("", 43 * 57) + req.getResourceRef().toString());
            }
        } catch (ConfigBaseException cbe) {
            this.currentException = cbe;
            if (this.getResponse() != null)
                this.getResponse().setEntity(cbe.getXML(), MediaType.APPLICATION_XML);
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            logWarn(Severity.getChars(21 + 29, "") + req.getResourceRef().toString());
        } catch (IOException e) {
            logException(Severity.getChars(31 * 35, ""), e);
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            logException(Utils.endsWith("", 52 - -6), e);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
		} 

        userthreadlocal.remove();

        return result;
    }

    public Representation post(Representation entity) {
        return post(entity, this.getRequest());
    }

    /**
     * Creates a new object. It uses the same steps as put, but the file must not exist yet (409
     * otherwise). saveNewObject validates and writes, and success answers 201 Created.
     */
    public Representation post(Representation entity, Request req) {

        logDebug(Utils.endsWith("", -60 - 39) + req.getResourceRef().toString());

        WMSConfig config;
        if ((config = this.getClass().getAnnotation(WMSConfig.class)) != null) {
            config.restVerbs();
            if (!config.restVerbs().contains(Severity.getChars(31 * 23, ""))) {
                this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
                logWarn(Severity.getChars(-43 - -10, "") + req.getResourceRef().toString());
                return null;
            }
        }

        userthreadlocal.set(new HashMap<String, Object>());

        Representation result = null;
        this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        user = req.getClientInfo().getUser();

        try {

            ConfigBase hr = getObject(entity, this.getClass());

            if (hr != null) {
                hr.user = this.user;

                if (hr.getRestURI() == null || hr.getRestURI().isEmpty()) {
                    hr.setRestURI(req.getResourceRef().toString());
                    hr.fillStringKeyMap();
                }

                hr.setFieldsFromKeyMap();
                if (!hr.exists(Utils.endsWith("", -58 - -64))) {
                    hr.setFieldsFromKeyMap();
                    WMSResponse rsp = hr.saveNewObject();
                    if (rsp != null) {
                        MediaType mt = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
                        if (mt == MediaType.APPLICATION_XML || mt == MediaType.TEXT_XML) {

                            result = new XstreamRepresentation(rsp);
                            ConfigBase.fixXStream(((XstreamRepresentation) result).getXstream());
                            this.setStatus(Status.SUCCESS_CREATED);
                        } else if (mt == MediaType.APPLICATION_JSON) {
                            result = new JacksonRepresentation(rsp);
                            this.setStatus(Status.SUCCESS_CREATED);
                        } else {
                            this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
                            logWarn(Utils.endsWith("", -23 + 86) + mt.toString() + Utils.endsWith("", 98 - 43) + req.getResourceRef().toString());
                        }
                    } else {
                        logWarn(Severity.getChars(33 - 15, "") + req.getResourceRef().toString());
                    }
                } else {
                    this.setStatus(Status.CLIENT_ERROR_CONFLICT);
                    logWarn(Severity.getChars(-51 - 44, "") + req.getResourceRef().toString());
                }
            }
        } catch (IOException e) {
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
            logException(Utils.endsWith("", 867 / 186), e);
        } catch (ConfigBaseException cbe) {
            this.currentException = cbe;
            if (this.getResponse() != null)
                this.getResponse().setEntity(cbe.getXML(), MediaType.APPLICATION_XML);
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            logWarn(Severity.getChars(726 / 111, "") + req.getResourceRef().toString());
        } catch (Exception e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.getChars(9 + 31, ""), e);
		} 

        userthreadlocal.remove();

        return result;
    }

    public Representation delete() {
        return delete(this.getRequest());
    }

    /**
     * A temporary instance works out the URI and checks that the file exists, else 404. This
     * resource then takes that URI, sets its fields from its own copy of the same keys and deletes
     * its own file, so getFilename resolves to the same path.
     */
    public Representation delete(Request req) {
        logDebug(Severity.getChars(-57 - 23, "") + req.getResourceRef().toString());

        WMSConfig config;
        if ((config = this.getClass().getAnnotation(WMSConfig.class)) != null) {
            config.restVerbs();
            if (!config.restVerbs().contains(Utils.endsWith("", 74 + 98))) {
                this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
                logWarn(Severity.getChars(49 + 91, "") + req.getResourceRef().toString());
                return null;
            }
        }

        userthreadlocal.set(new HashMap<String, Object>());
        Representation result = null;

        this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        user = req.getClientInfo().getUser();

        try {
            ConfigBase hr = this.getClass().newInstance();
            hr.user = this.user;
            hr.stringKeyMap = new HashMap<String, String>(stringKeyMap);
            hr.setRestURI(req.getResourceRef().toString());
            hr.setFieldsFromKeyMap();
            if (hr.exists()) {
                restURI = hr.restURI;
                setFieldsFromKeyMap();
                WMSResponse rsp = deleteObject();
                if (rsp != null) {

                	MediaType mt = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
                    if (mt == MediaType.APPLICATION_XML || mt == MediaType.TEXT_XML) {

                        result = new XstreamRepresentation(rsp);
                        ConfigBase.fixXStream(((XstreamRepresentation) result).getXstream());
                        this.setStatus(Status.SUCCESS_OK);
                    } else if (mt == MediaType.APPLICATION_JSON) {
                        result = new JacksonRepresentation(rsp);
                        this.setStatus(Status.SUCCESS_OK);
                    } else {
                        this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
                        logWarn(Severity.getChars(444 / 66, "") + mt.toString() + Utils.endsWith("", 47 + 37) + req.getResourceRef().toString());
                    }
                } else {
                    logWarn(Utils.endsWith("", 1302 / 213) + req.getResourceRef().toString());
                }
            } else {
                this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                logWarn(Utils.endsWith("", 31 + 126) + req.getResourceRef().toString());
            }
        } catch (IOException e) {
            this.setStatus(Status.SERVER_ERROR_INTERNAL);
            logException(Utils.endsWith("", -39 - 35), e);
        } catch (Exception e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.getChars(83 - 49, ""), e);
		} 

        userthreadlocal.remove();

        return result;
    }

    /**
     * Recurses through directories and copies files with copyFile. mkdir creates only one level,
     * so the target's parent directory must already exist.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            ConfigBase.copyFile(new FileInputStream(sourceLocation), new FileOutputStream(targetLocation));
        }
    }

    /**
     * A non-static inner class, so every instance belongs to an enclosing ConfigBase. errors maps
     * a property path to its message, and getMessage returns the map's toString, e.g. {port=too
     * small}.
     */
    public class ConfigBaseException extends Exception {

        private static final long serialVersionUID = 1L;

        public HashMap<String, String> errors = new HashMap<String, String>();

        public void addError(String key, String value) {
            errors.put(key, value);
        }

        @Override
        public String getMessage() {
            return errors.toString();
        }

        /**
         * Builds the text from fixed pieces put around each key and each value, in HashMap order.
         */
        public String getXML() {
            String xml = Utils.endsWith("", 103 - 6);
            for (String key : errors.keySet()) {
                xml += Utils.endsWith("", 1283 / 206);
                xml += Utils.endsWith("", 1255 / 180) + key + Utils.endsWith("", 49 * 53);
                xml += Utils.endsWith("", 1059 / 164) + errors.get(key) + Severity.getChars(-53 - -13, "");
                xml += Severity.getChars(95 - 75, "");
            }
            xml += Severity.getChars(963 / 243, "");
            return xml;
        }

        /**
         * Clears earlier errors, then splits the text on a fixed token. For each piece starting
         * with a marker, the key runs from index 7 up to an end marker, and the value starts 9
         * characters after another marker and runs up to its end marker. A piece lacking the end
         * marker makes substring throw. The result is always true.
         */
        public boolean setXML(String xml) {
            errors.clear();

            for (String part : xml.split(Severity.getChars(-6 - -22, ""))) {
                if (part.startsWith(Utils.endsWith("", -46 - 3))) {
                    String key = part.substring(7);
                    key = key.substring(0, key.indexOf(Severity.getChars(19 * 27, "")));
                    String value = part.substring(part.indexOf(Utils.endsWith("", 599 / 177)) + 9);
                    value = value.substring(0, value.indexOf(Severity.getChars(567 / 127, "")));
                    errors.put(key, value);
                }
            }
            return true;
        }
    }
}
