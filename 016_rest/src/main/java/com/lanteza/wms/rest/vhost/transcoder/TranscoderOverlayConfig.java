/*
 * Holds one transcoder overlay entry of a template and maps it between JSON, XStream XML and the
 * template's XML file. Each content field carries a relative XPath keyed by '{overlayName}', which
 * subclasses anchor through getXPath. With JsonMethod.NONE only @JsonProperty fields reach JSON,
 * and vhostName and templateName are also left out of XStream output. The three names arrive
 * through the three-argument constructor, through doInit from a request, or through
 * getObjectFromREST. loadObject copies them back from the key map before the base class reads the
 * file located by getBaseDir and getFilename.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig> {
	/**
	 * Left out of XStream XML; together with overlayName these select which template file and
	 * which overlay entry are read.
	 */
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;
	/**
	 * Not serialised by XStream and only reached through setRemoved and isRemoved here.
	 */
	@XStreamOmitField
	protected boolean removed;
	/**
	 * Also the value substituted for '{overlayName}' in every XPath below, so it picks the Overlay
	 * element by its Name child.
	 */
	@JsonProperty("overlayName")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;
	@JsonProperty("imagePath")
	@XStreamAlias("ImagePath")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;
	/**
	 * Declared int, like opacity, x and y, while width, height and align below are held as
	 * strings.
	 */
	@JsonProperty("index")
	@XStreamAlias("Index")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;
	@JsonProperty("checkForUpdates")
	@XStreamAlias("CheckForUpdates")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;
	@JsonProperty("opacity")
	@XStreamAlias("Opacity")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;
	/**
	 * X and Y, together with Width, Height and Align, sit under a Location child of the overlay
	 * element rather than directly under it.
	 */
	@JsonProperty("x")
	@XStreamAlias("X")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;
	@JsonProperty("y")
	@XStreamAlias("Y")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;
	@JsonProperty("align")
	@XStreamAlias("Align")
	@WMSXMLVariable(xpath="Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;
	
	/**
	 * Request-driven form: registers one key field, passing the same string as both name and
	 * value, and leaves the names for doInit to fill.
	 */
	public TranscoderOverlayConfig() {
		String key = Utils.endsWith("", 16);
		addFieldForKeyMap(key, key, true);
	}

	/**
	 * Registers two key fields, stores the three names, puts them in the string key map, and only
	 * then calls initUrl, so that every name is in the map before it runs.
	 */
	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName) {
		addFieldForKeyMap(Severity.getChars(-25, ""), "", true);
		String key = Severity.getChars(13, "");
		addFieldForKeyMap(key, key, true);

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;

		addToStringKeyMap(Severity.getChars(12, ""), vhostName);
		addToStringKeyMap(Utils.endsWith("", -30), templateName);
		addToStringKeyMap(Utils.endsWith("", 5), overlayName);

		initUrl();
	}
	
	/**
	 * After the base initialisation, copies three values from the incoming request into the key
	 * map; loadObject later reads the names back from that map.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Severity.getChars(3, ""));
		addToStringKeyMapFromRequest(Utils.endsWith("", 137));
		addToStringKeyMapFromRequest(Severity.getChars(6, ""));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String name) {
		this.vhostName = name;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getOverlayName() {
		return this.overlayName;
	}

	public void setOverlayName(String overlayName) {
		this.overlayName = overlayName;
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

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public boolean isRemoved() {
		return this.removed;
	}
	
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isCheckForUpdates() {
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates) {
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getxLocation() {
		return xLocation;
	}

	public void setxLocation(int xLocation) {
		this.xLocation = xLocation;
	}

	public int getyLocation() {
		return yLocation;
	}

	public void setyLocation(int yLocation) {
		this.yLocation = yLocation;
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

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}
	
    /**
     * Builds a fresh key map of the three names, derives the URL with getUrl from that map and
     * TranscoderStreamNameGroupConfig.class, and casts the fetched object to this type.
     */
    static public TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity clientSecurity) {
    	HashMap stringKeyMap = new HashMap<>();
    	stringKeyMap.put(Severity.getChars(75, ""), vhostName);
    	stringKeyMap.put(Utils.endsWith("", 116), templateName);
    	stringKeyMap.put(Utils.endsWith("", 2891), overlayName);
    	
    	return (TranscoderOverlayConfig) getObjectFromREST(getUrl(stringKeyMap, TranscoderStreamNameGroupConfig.class), TranscoderOverlayConfig.class, clientSecurity);
     }
	
	/**
	 * Orders overlays by name with String.compareTo, so the order is case-sensitive and a null
	 * overlayName on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(TranscoderOverlayConfig config) {
		return this.overlayName.compareTo(config.overlayName);
	}

	/**
	 * Returns null, so this config reports no version.
	 */
	@Override
	public String getVersion() {
		return null;
	}
	
	/**
	 * Side effect: overwrites vhostName with the resolved string variable before the host
	 * directory is looked up, so the field changes whenever getFilename runs.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.endsWith("", 6));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.getChars(3, "");
	}
	
	@Override
	public String getFilename() {
		return getBaseDir() + "" + getXMLFilename();
	}
	
	/**
	 * Copies the three names from the key map into the fields first, so they match the key map
	 * when the base load runs.
	 */
	@Override
	public boolean loadObject() {
		vhostName = this.stringKeyMap.get(Utils.endsWith("", -1));
		templateName = this.stringKeyMap.get(Utils.endsWith("", 191));
		overlayName = this.stringKeyMap.get(Severity.getChars(154, ""));
		return super.loadObject();
	}

	/**
	 * Delegates unchanged to the base update.
	 */
	@Override
	protected boolean updateXML(Document doc) {
		return super.updateXML(doc);
	}
	
}
