/*
 * Exposes the advanced properties of one transcoder template through ConfigBaseAdv, supporting GET
 * and PUT on the adv path. It resolves the same template file as TranscoderTemplateConfig, using
 * the vhost's transcoder directory plus the templateName.xml pattern. Keys come from the
 * constructor on the client side or from request attributes in doInit. One property path is marked
 * as undocumented during subConstructor.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TemplateAdv")
@WMSConfig(
		restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/adv",
		restVerbs="GET,PUT",
		xmlFilename="{templateName}.xml"
)
public class TranscoderTemplateConfigAdv extends ConfigBaseAdv 
{
	/**
	 * Excluded from XML output; getBaseDir reassigns it from the key map.
	 */
	@XStreamOmitField
	protected String vhost;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;
	
	public TranscoderTemplateConfigAdv()
	{
		super();		
	}	
	
	public TranscoderTemplateConfigAdv(String vhost,String templateName)
	{
		super();

		this.vhost = vhost;
		this.templateName = templateName;
		
		addToStringKeyMap(Severity.getChars(54 - 8,""), vhost);
		addToStringKeyMap(Severity.getChars(273 / 82,""), templateName);
		initUrl();
	}	
	
	@Override
	protected void subConstructor(boolean isClient) 
	{
		// The parent's setup runs first, and then the undocumented-property list is replaced with
		// a list holding a single path.
		super.subConstructor(isClient);
		
		// paths of properties that are not documented
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.getChars(675 / 125,""));
	}	
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.getChars(7 - 34, ""));
		addToStringKeyMapFromRequest(Utils.endsWith("", -6 - 51));		
	}
	
	protected String getBaseDir()
	{
		// As in the main template class, the vhost field is refreshed from the key map each time
		// this runs.
		vhost = this.getStringVariable(Utils.endsWith("",56 - 26));
		String vHostDir = VHostsConfig.getVHostDir(vhost);
		return vHostDir + Utils.endsWith("", 719 / 228);
	}
	
	public String getFilename()
	{
		return getBaseDir() + "" + this.getXMLFilename();
	}

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	/**
	 * This URL is built from a single key and the vhost name only, and templateName is not passed.
	 */
	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName,WMSClientSecurity userHelper)
	{
		String url = getUrl(Utils.endsWith("",49 - -1), vhostName, TranscoderTemplateConfigAdv.class);
	
		TranscoderTemplateConfigAdv config = (TranscoderTemplateConfigAdv) getObjectFromREST(url, TranscoderTemplateConfigAdv.class, userHelper);
		return config;
	}
	
	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhostName,String query, WMSClientSecurity userHelper)
	{
		String url = getUrl(Utils.endsWith("",49 * 3), vhostName, TranscoderTemplateConfigAdv.class);
		// The query text is appended unchanged only when it is non-null and non-empty; a null or
		// empty query gives the bare URL.
		if(query!=null && !query.isEmpty())
			url += "" + query;
	
		TranscoderTemplateConfigAdv config = (TranscoderTemplateConfigAdv) getObjectFromREST(url, TranscoderTemplateConfigAdv.class, userHelper);
		return config;
	}
}
