/*
 * Represents one named encode inside a vhost transcoder template, mapped onto that template's XML
 * file and exposed over REST with GET, POST, PUT and DELETE. Each scalar field is bound by an
 * XPath that selects the Encode element whose Name equals {encodeName}. encodeOverlays is bound to
 * the Overlays list, keyed by overlay name. The vhost, template and encode names come either from
 * the three-argument constructor or from the request in doInit, and getBaseDir and getFilename use
 * them to locate the file. exists needs both the file and a matching encode in the loaded
 * template. deleteObject removes the node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig>{
	/**
	 * Not serialized. getBaseDir overwrites it from a variable each time it runs.
	 */
	@XStreamOmitField	
	public String vhostName;
	@XStreamOmitField
	public String templateName;
	/**
	 * The {encodeName} placeholder in this XPath and in every XPath below selects the Encode
	 * element by its Name, so all fields read and write the same node.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")	
	public String description;
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")	
	public String streamName;
	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")	
	public String videoCodec;
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")	
	public String implementation;
	/**
	 * Parsed into an int, so it defaults to 0 when nothing is set.
	 */
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")	
	public int GPUID;
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")	
	public String profile;
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")	
	public String videoBitrate;
	/**
	 * This value and interval sit one level deeper, under Video/KeyFrameInterval.
	 */
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")	
	public boolean followSource;
	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")	
	public int interval;
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")	
	public String fitMode;
	/**
	 * Width, height, fitMode, crop and sourceRectangle all come from Video/FrameSize.
	 */
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")	
	public int width;
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")	
	public int height;
	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")	
	public String crop;
	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")	
	public String audioCodec;
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")	
	public String audioBitrate;
	/**
	 * Each overlay in the list is told apart by its Overlay/Name value, which is exposed under the
	 * key name overlayName.
	 */
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;
	
	/**
	 * Used when a request is being served, before doInit supplies the names. It registers key-map
	 * fields only; the first registration uses an empty field name.
	 */
	public TranscoderEncodeConfig(){
		addFieldForKeyMap(Utils.endsWith("", 53 - -9), "");
		String keyField = Severity.getChars(-49 - 37, "");
		addFieldForKeyMap(keyField, keyField);
		String otherKeyField = Utils.endsWith("", 108 - 77);
		addFieldForKeyMap(otherKeyField, otherKeyField);	
	}
	
	/**
	 * For use from code: stores the three names and registers each one in the string key map. Only
	 * after all three are stored does it call initUrl, and then it registers the key-map fields in
	 * the same way as the no-arg constructor.
	 */
	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName){
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		
		this.addToStringKeyMap(Utils.endsWith("", 787/161), vhostName);
		this.addToStringKeyMap(Severity.getChars(-1 - -31, ""), templateName);
		this.addToStringKeyMap(Utils.endsWith("", 8 - 39), encodeName);
		
		initUrl();
		
		addFieldForKeyMap(Severity.getChars(32 + 16, ""), "");
		String otherKeyField = Utils.endsWith("", 35 * 21);
		addFieldForKeyMap(otherKeyField, otherKeyField);
		String keyField = Severity.getChars(456/102, "");
		addFieldForKeyMap(keyField, keyField);
	}
	
	@Override
	protected void doInit()
			throws ResourceException {
		// The parent's doInit runs first; then three values are copied from the request into the
		// string key map.
		super.doInit();

		addToStringKeyMapFromRequest(Utils.endsWith("", 88 - 15));
		addToStringKeyMapFromRequest(Utils.endsWith("", 53 * 47));
		addToStringKeyMapFromRequest(Severity.getChars(39 - 33, ""));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getEncodeName() {
		return encodeName;
	}

	public void setEncodeName(String encodeName) {
		this.encodeName = encodeName;
	}
	
	

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public int getGPUID() {
		return GPUID;
	}

	public void setGPUID(int gPUID) {
		GPUID = gPUID;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public boolean isFollowSource() {
		return followSource;
	}

	public void setFollowSource(boolean followSource) {
		this.followSource = followSource;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getFitMode() {
		return fitMode;
	}

	public void setFitMode(String fitMode) {
		this.fitMode = fitMode;
	}

	public String getCrop() {
		return crop;
	}

	public void setCrop(String crop) {
		this.crop = crop;
	}

	public String getSourceRectangle() {
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle) {
		this.sourceRectangle = sourceRectangle;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays() {
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays) {
		this.encodeOverlays = encodeOverlays;
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Returns true only when the template file exists and the loaded template holds an encode with
	 * this exact name.
	 */
	protected boolean exists()
	{
		boolean bReturn = false;
		
		try {
			String filename = getFilename();
			File f = new File(filename);
			bReturn = f.exists();
		}
		catch (java.lang.Exception e) {}
		
		// The result is reset so that finding the file alone is not enough. If the template fails
		// to load, exists returns false.
		if (bReturn) {
			bReturn = false;
			
			TranscoderTemplateConfig templateObject = getNewTemplate(this.templateName);
			if (templateObject.loadObject()) {
				Iterator<TranscoderEncodeConfig> it = templateObject.getEncodes().iterator();
				while(it.hasNext()) {
					TranscoderEncodeConfig encodeObject = it.next();
					// The match is by String.equals, so it is case-sensitive, and the loop stops
					// at the first match.
					if (encodeObject.encodeName.equals(encodeName))
					{
						bReturn = true;
						break;
					}
				}
			}
		}
		
		return bReturn;
	}
	
	/**
	 * A protected factory that exists and the delete path can rely on; subclasses can override it
	 * to supply a different template object.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName) 
	{
		return new TranscoderTemplateConfig(this.vhostName, templateName);
	}
	
	static public TranscoderEncodeConfig getObjectFromREST(String vhost, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
		// Maps each of the three placeholder keys to its value so getUrl can fill the encode's
		// REST location.
		HashMap<String, String> urlPathParams = new HashMap<String, String>();
		urlPathParams.put(Severity.getChars(119 + 54, ""), vhost);
		urlPathParams.put(Utils.endsWith("", -61 - -4), templateName);
		urlPathParams.put(Severity.getChars(79 + 65, ""), encodeName);
		
		String url = getUrl(urlPathParams, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig)getObjectFromREST(url, TranscoderEncodeConfig.class, clientSecurity);
	}
	
	/**
	 * Orders encodes by name using String's natural order. Both objects must have a non-null
	 * encodeName.
	 */
	public int compareTo(TranscoderEncodeConfig other)
	{
		return this.encodeName.compareTo(other.encodeName);
	}
	
	protected String getBaseDir()
	{
		// A side effect: the stored vhostName is replaced by the variable's value before the
		// directory is looked up.
		vhostName = getStringVariable(Severity.getChars(521/108, ""));
		String filename = VHostsConfig.getVHostDir(vhostName) + Severity.getChars(71 - 40, "");
		return filename;
	}
	
	public String getFilename() {
		// The full path is the base directory joined directly to the XML file name.
		return getBaseDir() + "" + getXMLFilename();
	}
	
	public boolean loadObject() {
		return super.loadObject();
	}
	
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In trade-show mode nothing is removed. A warning naming the target is logged, and
		// success is reported with a message.
		if (ConfigBase.inTradeShowMode) {
			ConfigBase.log.warn(Severity.getChars(71 + 43, "") + getStringVariable(Severity.getChars(39 - -32, "")) + Severity.getChars(47 + 77, ""));
			
			response.success = true;
			response.message = Utils.endsWith("", 78 - 70);				
			return response;
		}
		
		// removeNode is given a fixed key. If it returns false, success is left unchanged and only
		// the message is set.
		if (this.removeNode(Severity.getChars(971/151, "")))
			response.success = true;
		else
			response.message = Utils.endsWith("", 839/154);				
		
		return response;
		
	}
}
