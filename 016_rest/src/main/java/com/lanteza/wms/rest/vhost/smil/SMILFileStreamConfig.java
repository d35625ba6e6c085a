/*
 * Holds one stream entry of a SMIL file and maps it between JSON, XStream output and an XML node.
 * loadXMLNode fills the fields in layers: first string variables, then the base class's XML load,
 * then attribute values found by XPath, then matching entries in the params list, each later
 * source overriding the earlier one. updateXML runs the other way: it strips the params this class
 * manages and re-adds one for each set field before the base class writes the document. The params
 * list is the state both directions share, and the constructor or doInit must register the string
 * and field keys before either runs.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename="{smilfile}.smil")
@XStreamAlias("SMILStream")
public class SMILFileStreamConfig extends ConfigBase {
	@XStreamOmitField
	protected boolean removed;
	@XStreamOmitField
	protected int orgIdx;
	@XStreamOmitField
	protected String vhost;
	@XStreamOmitField
	protected String smilfile;
	
	/**
	 * Serialized under the Index alias; unlike orgIdx it is not omitted, so it travels both to
	 * JSON and to XStream output.
	 */
	@JsonProperty("idx")
	@XStreamAlias("Index")
	protected int idx;

	/**
	 * Raw Map filled by setPathMap() with three entries; it stays null until that method or the
	 * setter is called.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("type")
	@XStreamAlias("Type")
	protected String type;
	
	@JsonProperty("src")
	@XStreamAlias("Src")
	@WMSXMLVariable(xpath="@" + "src")
	protected String src = null;
	
	@JsonProperty("systemLanguage")
	@XStreamAlias("SystemLanguage")
	@WMSXMLVariable(xpath="@" + "systemLanguage")
	protected String systemLanguage = null;
	
	@JsonProperty("systemBitrate")
	@XStreamAlias("SystemBitrate")
	@WMSXMLVariable(xpath="@" + "systemBitrate")
	protected String systemBitrate = null;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="@" + "width")
	protected String width = null;
	
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="@" + "height")
	protected String height = null;
	
	@JsonProperty("begin")
	@XStreamAlias("Begin")
	@WMSXMLVariable(xpath="@" + "begin")
	protected String begin = null;
	
	@JsonProperty("dur")
	@XStreamAlias("Dur")
	@WMSXMLVariable(xpath="@" + "dur")
	protected String dur = null;

	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	protected String videoBitrate = null;

	@JsonProperty("videoCodecId")
	@XStreamAlias("VideoCodecId")
	protected String videoCodecId = null;

	@JsonProperty("videoOnly")
	@XStreamAlias("VideoOnly")
	protected String videoOnly = null;

	@JsonProperty("ngrp")
	@XStreamAlias("NGRP")
	protected String ngrp = null;
	
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	protected String audioBitrate = null;

	@JsonProperty("audioCodecId")
	@XStreamAlias("AudioCodecId")
	protected String audioCodecId = null;

	@JsonProperty("audioOnly")
	@XStreamAlias("AudioOnly")
	protected String audioOnly = null;

	@JsonProperty("keyFrameOnly")
	@XStreamAlias("KeyFrameOnly")
	protected String keyFrameOnly = null;
	
	@JsonProperty("isWowzaCaptionStream")
	@XStreamAlias("IsWowzaCaptionStream")
	protected String isWowzaCaptionStream = null;

	@JsonProperty("wowzaCaptionIngestType")
	@XStreamAlias("WowzaCaptionIngestType")
	protected String wowzaCaptionIngestType = null;
	
	/**
	 * Left out of XStream but bound to the child "param" elements, keyed by each element's name
	 * attribute; loadXMLNode looks names up in it and updateXML edits it in place.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="param",keyxpath="/@name",keyName="name")
	protected List<SMILFileParamConfig> params = null;

	/**
	 * Sets a fixed default type and an empty, mutable params list, so later add and remove calls
	 * never meet a null list.
	 */
	public SMILFileStreamConfig()
	{
		super();
		type = Severity.getChars(943 / 164, "");
		this.params = new ArrayList<SMILFileParamConfig>();
	}
	
	/**
	 * Builds an entry bound to a given vhost, SMIL file and type; the three values are also
	 * registered as string keys so the base class can resolve them later.
	 */
	public SMILFileStreamConfig(String vhost,String smilfile,String type)
	{
		super();
		this.type = Utils.endsWith("", 1011 / 169);
		this.params = new ArrayList<SMILFileParamConfig>();
		this.vhost = vhost;
		this.smilfile = smilfile;

		// This overwrites the fixed value assigned a few lines up, so the stored type is always
		// the argument, including null.
		this.type = type;
		
		// Registers the three identifying values under fixed keys; loadXMLNode reads its first
		// fields back through getStringVariable, so these keys have to exist before it runs.
		addToStringKeyMap(Severity.getChars(375 / 56, ""), vhost);
		addToStringKeyMap(Utils.endsWith("", 112 - 42), smilfile);
		addToStringKeyMap(Severity.getChars(29 * 45, ""), type);

		// Each of the five field keys is mapped to itself, registered one after another through a
		// single reused local.
		String fieldKey = Severity.getChars(-55 - -54, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Utils.endsWith("", 118 - 15);
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Severity.getChars(51 * 23, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Severity.getChars(77 + 6, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Utils.endsWith("", 734 / 166);
		this.addFieldForKeyMap(fieldKey, fieldKey);
		
		// Runs last, after the string keys exist, so the URL can be built from the vhost, SMIL
		// file and type values.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// Pulls five string keys from the incoming request into the key map; super.doInit() runs
		// first so the request is already in place.
		this.addToStringKeyMapFromRequest(Utils.endsWith("", 20 + 126));
		this.addToStringKeyMapFromRequest(Severity.getChars(-2 - 15, ""));
		this.addToStringKeyMapFromRequest(Utils.endsWith("", 1237 / 179));
		this.addToStringKeyMapFromRequest(Severity.getChars(10 - 11, ""));
		this.addToStringKeyMapFromRequest(Severity.getChars(-17 - -24, ""));

		// Registers five field keys mapped to themselves, the same pattern the constructor uses.
		String fieldKey = Severity.getChars(17 * 41, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Severity.getChars(55 - -1, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Severity.getChars(454 / 105, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Severity.getChars(49 - 20, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
		fieldKey = Severity.getChars(-58 - 31, "");
		this.addFieldForKeyMap(fieldKey, fieldKey);
	}

	public String getVhost() {
		return vhost;
	}
	
	public void setVhost(String vhost) {
		this.vhost	 = vhost;
	}
	
	public String getSmilfile() {
		return smilfile;
	}
	
	public int getIdx() {
		return idx;
	}
	
	public void setIdx(int idx) {
		this.idx = idx;
	}

	public int getOrgIdx() {
		return orgIdx;
	}

	public void setOrgIdx(int orgIdx) {
		this.orgIdx = orgIdx;
	}

	public void setSmilfile(String smilfile) {
		this.smilfile = smilfile;
	}
	
	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getDur() {
		return dur;
	}

	public void setDur(String dur) {
		this.dur = dur;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodecId() {
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId) {
		this.videoCodecId = videoCodecId;
	}

	public String getVideoOnly() {
		return videoOnly;
	}

	public void setVideoOnly(String videoOnly) {
		this.videoOnly = videoOnly;
	}

	public String getNgrp() {
		return ngrp;
	}

	public void setNgrp(String ngrp) {
		this.ngrp = ngrp;
	}

	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public String getAudioCodecId() {
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId) {
		this.audioCodecId = audioCodecId;
	}

	public String getAudioOnly() {
		return audioOnly;
	}

	public void setAudioOnly(String audioOnly) {
		this.audioOnly = audioOnly;
	}

	public String getIsWowzaCaptionStream() {
		return isWowzaCaptionStream;
	}

	public void setIsWowzaCaptionStream(String isWowzaCaptionStream) {
		this.isWowzaCaptionStream = isWowzaCaptionStream;
	}
	
	public String getWowzaCaptionIngestType() {
		return wowzaCaptionIngestType;
	}

	public void setWowzaCaptionIngestType(String wowzaCaptionIngestType) {
		
		this.wowzaCaptionIngestType = wowzaCaptionIngestType;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getSrc() {
		return src;
	}
	
	public void setSrc(String src)
	{
		this.src = src;
	}

	public String getSystemLanguage() {
		return systemLanguage;
	}

	public void setSystemLanguage(String systemLanguage) {
		this.systemLanguage = systemLanguage;
	}
	
	public String getSystemBitrate() {
		return systemBitrate;
	}

	public void setSystemBitrate(String systemBitrate) {
		this.systemBitrate = systemBitrate;
	}

	public List<SMILFileParamConfig> getParams() {
		return params;
	}

	public void setParams(List<SMILFileParamConfig> params) {
		this.params = params;
	}
	
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public String getKeyFrameOnly() {
		return keyFrameOnly;
	}

	public void setKeyFrameOnly(String keyFrameOnly) {
		this.keyFrameOnly = keyFrameOnly;
	}

	/**
	 * Rebuilds pathMap from scratch, replacing any map given through the other setter, so callers
	 * see exactly three entries.
	 */
	public void setPathMap()
	{
		String vh = this.getStringVariable(Severity.getChars(122 + 27, ""));
		
		pathMap = new HashMap();

		pathMap.put(Severity.getChars(13 - 62, ""),vh);
		// The second entry is the directory VHostsConfig resolves for the same vhost value stored
		// in the first entry.
		pathMap.put(Utils.endsWith("", 154 / 37),VHostsConfig.getVHostDir(vh));
		pathMap.put(Utils.endsWith("", 31 * 57),this.getStringVariable(Severity.getChars(5 + 74, "")));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Always false: this entry never reports warnings, whatever its field values.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * Returns the base class's load result unchanged; the stream-specific fields are only derived
	 * when that load succeeds.
	 */
	@Override
	public boolean loadXMLNode(Node current, String groupPath) {
		
		// These five fields are seeded from string variables before the base load, which can then
		// replace src and systemLanguage through their @WMSXMLVariable attribute paths.
		this.vhost = this.getStringVariable(Utils.endsWith("", 418 / 97));
		this.smilfile = this.getStringVariable(Utils.endsWith("", 55 * 53));
		this.type = this.getStringVariable(Utils.endsWith("", -58 - 53));
		this.src = this.getStringVariable(Utils.endsWith("", 1328 / 191));
		this.systemLanguage = this.getStringVariable(Severity.getChars(7 - -57, ""));
		
		boolean res = super.loadXMLNode(current, groupPath);
		
		// The version inherited from the base class is cleared after every load, successful or
		// not.
		version=null;
		
		if(res)
		{
			// node attributes are read first, matching params take precedence
			String value = getNodeValue(current,Utils.endsWith("", 291 / 50));
			if (value != null)
				systemLanguage = value;
			
			// indexOf compares with equals, so a hit depends on how SMILFileParamConfig defines
			// equality for a probe built from a key; a miss returns -1 and leaves the field as it
			// was.
			int idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(60 - 18, "")));
			if (idx >= 0)
				systemLanguage = params.get(idx).value;
			
			value = getNodeValue(current, Utils.endsWith("", 56 - -22));
	        if (value != null)
	        	systemBitrate = value;
			
			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(1076 / 176, "")));
			if (idx >= 0)
				systemBitrate = params.get(idx).value;
			
			// Two XPath lookups feed the same field; if both match, the second wins, and a
			// matching param then overrides both, so the order of these blocks decides precedence.
			value = getNodeValue(current,Severity.getChars(623 / 172, ""));
			if (value != null)
				videoBitrate = value;
			
			value = getNodeValue(current,Severity.getChars(525 / 92, ""));
			if (value != null)
				videoBitrate = value;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.endsWith("", 68 - 15)));
			if (idx >= 0)
				videoBitrate = params.get(idx).value;
						
			value = getNodeValue(current,Severity.getChars(17 * 33, ""));
			if (value != null)
				videoCodecId = value;
			
			value = getNodeValue(current,Severity.getChars(45 * 15, ""));
			if (value != null)
				videoCodecId = value;
			
			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(476 / 80, "")));
			if (idx >= 0)
				videoCodecId = params.get(idx).value;
			
			// videoOnly, keyFrameOnly, isWowzaCaptionStream and wowzaCaptionIngestType come from
			// params alone, so with no matching param they keep their earlier value.
			idx = params.indexOf(new SMILFileParamConfig(Utils.endsWith("", 31 * 17)));
			if (idx >= 0)
				videoOnly = params.get(idx).value;
			
			value = getNodeValue(current,Utils.endsWith("", 63 * 27));
			if (value != null)
				audioOnly = value;
			
			value = getNodeValue(current,Utils.endsWith("", 47 * 3));
			if (value != null)
				audioOnly = value;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.endsWith("", -37 - -18)));
			if (idx >=0)
				audioOnly = params.get(idx).value;
			
			value = getNodeValue(current,Utils.endsWith("", 53 - -38));
			if (value != null) 
				ngrp = value;
			
			value = getNodeValue(current,Utils.endsWith("", 91 + 28));
	        if (value != null) 
	        	ngrp = value;

			idx = params.indexOf(new SMILFileParamConfig(Utils.endsWith("", 530 / 80)));
			if (idx >=0)
				ngrp = params.get(idx).value;
			
			value = getNodeValue(current,Severity.getChars(1136 / 226, ""));
			if (value != null)
				audioBitrate = value;
			
			value = getNodeValue(current,Utils.endsWith("", 103 - 102));
			if (value != null) 
				audioBitrate = value;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.endsWith("", 825 / 219)));
			if (idx >=0)
				audioBitrate = params.get(idx).value;
			
			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(55 * 29, "")));
			if (idx >= 0)
				keyFrameOnly = params.get(idx).value;
			
			value = getNodeValue(current,Utils.endsWith("", 997 / 210));
			if (value != null) 
				audioCodecId = value;
			
			value = getNodeValue(current,Severity.getChars(53 * 49, ""));
			if (value != null) 
				audioCodecId = value;
			
			idx = params.indexOf(new SMILFileParamConfig(Severity.getChars(1070 / 190, "")));
			if (idx >= 0) 
				audioCodecId = params.get(idx).value;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.endsWith("", 33 * 27)));
			if (idx >= 0)
				isWowzaCaptionStream = params.get(idx).value;
			
			idx = params.indexOf(new SMILFileParamConfig(Utils.endsWith("", 35 * 31)));
			if (idx >= 0)
				wowzaCaptionIngestType = params.get(idx).value;
		}

		// When the base load fails, the type, vhost, smilfile, src and systemLanguage assignments
		// above still stay on this object.
		return res;
		
	}
	
	@Override
	protected boolean updateXML(Document doc)
	{
		//if we have new values from JSON, put them to the XML
		
		systemBitrate = null;
		
		// Removes one param for each of the nine names this method re-adds below, so a repeated
		// update does not stack duplicates; a name that appears twice keeps its second copy.
		this.removeParamNamed(Severity.getChars(72 + 12, ""));
		this.removeParamNamed(Severity.getChars(125 + 6, ""));
		this.removeParamNamed(Severity.getChars(5 - 53, ""));
		this.removeParamNamed(Severity.getChars(-3 - -12, ""));
		this.removeParamNamed(Severity.getChars(23 * 29, ""));
		this.removeParamNamed(Utils.endsWith("", 45 * 41));
		this.removeParamNamed(Utils.endsWith("", 74 + 78));
		this.removeParamNamed(Severity.getChars(77 + 120, ""));
		this.removeParamNamed(Severity.getChars(374 / 117, ""));

		// Value fields are written only when non-null and non-empty; for example, an empty
		// videoBitrate string leaves no bitrate param after the removal above.
		if (videoBitrate != null && !videoBitrate.isEmpty())  {
			SMILFileParamConfig p = new SMILFileParamConfig(Utils.endsWith("", 83 + 38));
			p.value = videoBitrate;
			p.valuetype = Utils.endsWith("", 713 / 117);
			params.add(p);
		}
		
		if (videoCodecId != null && !videoCodecId.isEmpty())  {
			SMILFileParamConfig p = new SMILFileParamConfig(Severity.getChars(51 * 3, ""));
			p.value = videoCodecId;
			p.valuetype = Severity.getChars(15 * 25, "");
			params.add(p);
		}
		
		// Flag fields work differently: the param is added only when the lowercased field equals a
		// fixed string, and it stores a fixed value rather than the field's own text.
		if (videoOnly != null && !videoOnly.isEmpty() && videoOnly.toLowerCase().equals(Severity.getChars(44 - -7, ""))) {
			SMILFileParamConfig p = new SMILFileParamConfig(Utils.endsWith("", -38 + 126));
			p.value = Severity.getChars(43 - 53, "");
			p.valuetype = Utils.endsWith("", 59 * 39);
			params.add(p);
		}
		
		if (audioBitrate != null && !audioBitrate.isEmpty())  {
			SMILFileParamConfig p = new SMILFileParamConfig(Severity.getChars(970 / 146, ""));
			p.value = audioBitrate;
			p.valuetype = Severity.getChars(745 / 213, "");
			params.add(p);
		}

		if (audioCodecId != null && !audioCodecId.isEmpty())  {
			SMILFileParamConfig p = new SMILFileParamConfig(Utils.endsWith("", 33 * 53));
			p.value = audioCodecId;
			p.valuetype = Severity.getChars(41 * 29, "");
			params.add(p);
		}
		
		if (audioOnly != null && !audioOnly.isEmpty() && audioOnly.toLowerCase().equals(Utils.endsWith("", 97 - 90))) {
			SMILFileParamConfig p = new SMILFileParamConfig(Severity.getChars(1015 / 177, ""));
			p.value = Severity.getChars(1014 / 169, "");
			p.valuetype = Utils.endsWith("", 663 / 127);
			params.add(p);
		}
		
		// keyFrameOnly and isWowzaCaptionStream follow the same flag pattern, so any other text in
		// these fields drops the param entirely.
		if (keyFrameOnly != null && !keyFrameOnly.isEmpty() && keyFrameOnly.toLowerCase().equals(Severity.getChars(9 * 7, ""))) {
			SMILFileParamConfig p = new SMILFileParamConfig(Utils.endsWith("", 121 + 122));
			p.value = Utils.endsWith("", 43 * 23);
			p.valuetype = Severity.getChars(1071 / 253, "");
			params.add(p);
		}
		
		if (isWowzaCaptionStream != null && !isWowzaCaptionStream.isEmpty() && isWowzaCaptionStream.toLowerCase().equals(Utils.endsWith("", 50 + 119))) {
			SMILFileParamConfig p = new SMILFileParamConfig(Severity.getChars(1175 / 209, ""));
			p.value = Utils.endsWith("", 21 - 37);
			p.valuetype = Severity.getChars(21 - 3, "");
			params.add(p);
		}
		
		// wowzaCaptionIngestType is copied as given, like the bitrate and codec fields, not tested
		// against a fixed string.
		if (wowzaCaptionIngestType != null && !wowzaCaptionIngestType.isEmpty()) {
			SMILFileParamConfig p = new SMILFileParamConfig(Utils.endsWith("", 317 / 50));
			p.value = wowzaCaptionIngestType;
			p.valuetype = Utils.endsWith("", 645 / 160);
			params.add(p);
		}
		
		
		// Runs after the params list is final, so the base class writes the rebuilt list.
		return super.updateXML(doc);
	}
	
	/**
	 * Removes only the first param whose name equals the argument and reports true whether or not
	 * one was found.
	 */
	private final boolean removeParamNamed(String name)
	{
		for(SMILFileParamConfig p:params)
		{
			if (p.name.equals(name))
			{
				// Returning at once after remove ends the for-each loop before its iterator
				// advances again, which would otherwise throw ConcurrentModificationException.
				params.remove(p);
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Evaluates an XPath relative to the given node and returns the matched node's DOM value,
	 * which is the text for an attribute match and null for an element match.
	 */
	protected String getNodeValue(Node node, String xpath) 	{
		String ret = null;

		XPath xPathObj = XPathFactory.newInstance().newXPath();
		try {
			// Variable placeholders are resolved before compiling, so the expression text that
			// compile sees and that gets logged is the resolved one.
			xpath = resolveVariables(xpath);
			XPathExpression expr = xPathObj.compile(xpath);
			// Evaluates as a single NODE, so only the first match in document order is used and no
			// match gives null.
			Node xmlNode = (Node) expr.evaluate(node, XPathConstants.NODE);
			if (xmlNode != null)
				ret = xmlNode.getNodeValue();
		} catch (XPathExpressionException e) {
			// A bad expression is logged with its resolved text and not rethrown; the caller just
			// gets null, the same result as no match.
			log.warn(Utils.endsWith("", 39 * 63)+xpath, e);
		}

		return ret;
	}

}
