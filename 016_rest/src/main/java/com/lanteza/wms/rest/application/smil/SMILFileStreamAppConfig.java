package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileStreamConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename="")
public class SMILFileStreamAppConfig extends SMILFileStreamConfig
{
	@XStreamOmitField
	protected String appName;
	
	public SMILFileStreamAppConfig()
	{
		super();
	}
	
	public SMILFileStreamAppConfig(String vhostConfigName, String appName, String smilfile, String type, String src, String systemLanguage)
	{
		super();
		super.vhost = vhostConfigName;
		this.appName = appName;
		super.smilfile = smilfile;
		super.type = type;
		super.src = src;
		super.systemLanguage = systemLanguage;
		
		addToStringKeyMap(Severity.getChars(47, "yx~ag"), vhostConfigName);
		addToStringKeyMap(Severity.getChars(124, "=-.\u0011alg"), appName);
		addToStringKeyMap(Severity.getChars(3, "piljaaeo"), smilfile);
		addToStringKeyMap(Utils.endsWith("--c", -2), src);
		addToStringKeyMap(Utils.endsWith("w}uc", 3), type);
		addToStringKeyMap(Utils.endsWith("|ibfvyYwy\u007fl{|y", 15), systemLanguage);

		// each key maps to itself
		addFieldForKeyMap(Severity.getChars(3, "uljus"), Severity.getChars(3, "uljus"));
		addToStringKeyMap(Utils.endsWith(". !\u001c290", 1647), Utils.endsWith(". !\u001c290", 1647));
		addFieldForKeyMap(Utils.endsWith("nsv,'+/!", 61), Utils.endsWith("nsv,'+/!", 61));
		addFieldForKeyMap(Severity.getChars(107, "8>."), Severity.getChars(107, "8>."));
		addFieldForKeyMap(Severity.getChars(-54, ">2<("), Severity.getChars(-54, ">2<("));
		addFieldForKeyMap(Severity.getChars(1947, "henjzmMcmcpg`m"), Severity.getChars(1947, "henjzmMcmcpg`m"));

		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.getChars(6, "pogz~"));
		addToStringKeyMap(Utils.endsWith("$67\u0006('.", 357), appName);
		addToStringKeyMapFromRequest(Utils.endsWith("2$%\u001865<", -45));
		addToStringKeyMapFromRequest(Utils.endsWith("piljaaeo", 3));
		
		setPathMap();
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
}
