/*
 * Represents one named param element inside a SMIL file. Its name, value and valuetype are bound
 * to attributes of the param element whose name attribute matches. Every constructor sets type;
 * the full constructor registers vhost, file, src, name and type in the key map before initUrl,
 * and the six-argument form sets value and valuetype only after that. doInit fills five key-map
 * entries from the request, loadObject clears version after loading, and equals matches by name.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Param")
@WMSConfig(restLocation = "", restVerbs = "", xmlFilename="{smilfile}.smil")

public class SMILFileParamConfig extends ConfigBase {
	
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String smilFile;
	@XStreamOmitField
	protected Map pathMap;
	@XStreamOmitField
	protected String src;
	@XStreamOmitField
	protected String type;

	/**
	 * All three bound values come from one param element, chosen by a {name} placeholder in each
	 * xpath.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@name")
	protected String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@value")
	protected String value;

	@JsonProperty("valuetype")
	@XStreamAlias("Valuetype")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@valuetype")
	protected String valuetype;

	public SMILFileParamConfig() {
		super();
		// Every constructor sets type, so it is never left unset even on the framework's no-arg
		// path.
		type = com.lanteza.wms.rest.Severity.getChars(352/61, "");
	}

	public SMILFileParamConfig(String paramName) {
		super();
		type = com.lanteza.wms.rest.Utils.endsWith("", 1071/203);
		this.name = paramName;
		
		addToStringKeyMap(com.lanteza.wms.rest.Severity.getChars(57 * 31, ""), paramName);
	}

	public SMILFileParamConfig(String vhostName, String smilFile, String src, String paramName) {
		super();
		type = com.lanteza.wms.rest.Severity.getChars(21 * 3, "");
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		this.src = src;
		this.name = paramName;
		
		addToStringKeyMap(com.lanteza.wms.rest.Utils.endsWith("", 417/65), vhostName);
		addToStringKeyMap(com.lanteza.wms.rest.Severity.getChars(116+58, ""), smilFile);
		addToStringKeyMap(com.lanteza.wms.rest.Severity.getChars(63+48, ""), src);
		addToStringKeyMap(com.lanteza.wms.rest.Utils.endsWith("", 117-89), paramName);
		addToStringKeyMap(com.lanteza.wms.rest.Utils.endsWith("", 59-7), type);
		
		initUrl();
	}
	/**
	 * value and valuetype are assigned after the delegated constructor has already run initUrl.
	 */
	public SMILFileParamConfig(String vhostName, String smilFile, String src, String paramName, String value, String valuetype) {
		this(vhostName, smilFile, src, paramName);
		this.value = value;
		this.valuetype = valuetype;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		// Fills the same kinds of key-map entries from the request that the four-argument
		// constructor registers directly.
		addToStringKeyMapFromRequest(com.lanteza.wms.rest.Utils.endsWith("", 18 + 31));
		addToStringKeyMapFromRequest(com.lanteza.wms.rest.Severity.getChars(654/132, ""));
		addToStringKeyMapFromRequest(com.lanteza.wms.rest.Severity.getChars(668/136, ""));
		addToStringKeyMapFromRequest(com.lanteza.wms.rest.Severity.getChars(9 * 45, ""));
		addToStringKeyMapFromRequest(com.lanteza.wms.rest.Utils.endsWith("", 113+112));
	}

	public void setPathMap() {
		String vhostName = getStringVariable(com.lanteza.wms.rest.Utils.endsWith("", 96-81));
		
		pathMap = new HashMap();
		pathMap.put(com.lanteza.wms.rest.Utils.endsWith("", 22-46), vhostName);
		pathMap.put(com.lanteza.wms.rest.Severity.getChars(62-47, ""), com.lanteza.wms.rest.vhosts.VHostsConfig.getVHostDir(vhostName));
		pathMap.put(com.lanteza.wms.rest.Utils.endsWith("", 595/197), getStringVariable(com.lanteza.wms.rest.Severity.getChars(495/91, "")));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		return super.isValid(constraintContext);
	}	
	
	@Override
	public boolean hasWarnings() {
		return false;
	}

	protected String getBaseDir() {
		String vhostName = getStringVariable(com.lanteza.wms.rest.Utils.endsWith("", 11 * 29));
		String baseDir = com.lanteza.wms.rest.vhosts.VHostsConfig.getVHostDir(vhostName);
		baseDir += com.lanteza.wms.rest.Utils.endsWith("", 69+41);
		return baseDir;
	}

	@Override
	public String getFilename() {
		return getBaseDir()+getXMLFilename();
	}


	/**
	 * The success flag from the base load is passed through unchanged, but version is always null
	 * afterwards.
	 */
	@Override
	public boolean loadObject() {
		boolean success = super.loadObject();
		version = null;
		return success;
	}

	/**
	 * Returns null when no name has been set.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * A plain String counts as equal when it matches the name, so a param named x equals "x";
	 * "x".equals(param) is still false, because String.equals accepts only Strings. Subclass
	 * instances fail the exact class test and fall through to super.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj.getClass() == String.class)
			return ((String)obj).equals(this.name);
			
		if (obj.getClass() == SMILFileParamConfig.class)
			return this.name.equals(((SMILFileParamConfig)obj).name);
		return super.equals(obj);
	}
}
