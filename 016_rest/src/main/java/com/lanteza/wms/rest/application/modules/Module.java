/*
 * One module entry of an application's configuration, holding its order, name, description and
 * implementing class name. XStream aliases map it to XML, and the XPath variables keyed by
 * {modulename} do the same. Jackson properties map it to JSON. Equality depends only on the class
 * name, while natural ordering depends only on the order field. As a result, list lookups and
 * removals match by class name, and Collections.sort arranges modules by order. getFilename
 * derives the XML file path from the vhost directory and an application-name variable.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Module")
@WMSConfig(xmlFilename = "Application.xml")
public class Module extends ConfigBase implements Comparable<Module>
{
	/**
	 * Excluded from XStream output, and also from JSON because auto-detection is off and the field
	 * has no JsonProperty; it is read and written through its accessors.
	 */
	@XStreamOmitField
	protected boolean removed = false;
	
	/**
	 * Sort key used by compareTo; ModulesConfig overwrites it with the list position whenever the
	 * list is loaded.
	 */
	@JsonProperty("order")
	@XStreamAlias("Order")
	protected int order;
	
	/**
	 * The {modulename} placeholder selects the Module element whose Name matches this entry;
	 * ModulesConfig declares modulename as the key of its list.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")
	protected String description;
	
	@JsonProperty("class")
	@XStreamAlias("Class")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")
	protected String className;
	
	public Module()
	{
		super();
		
		// Registers a key-map field with an empty default value.
		addFieldForKeyMap(Severity.getChars(1036 / 235, ""),"");
	}
	
	public Module(String name, String description, String className)
	{
		super();

		this.name = name;
		this.description = description;
		this.className = className;
		// Using 99 places a newly created module after the loaded ones, which are numbered from 0.
		// For example, with loaded orders 0, 1 and 2, the new module sorts fourth.
		order = 99;
		
		addFieldForKeyMap(Severity.getChars(-3 - -5, ""),"");
	}
	
	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getOrder() 
	{
		return order;
	}

	public void setOrder(int order) 
	{
		this.order = order;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public String getClassName() 
	{
		return className;
	}

	public void setClassName(String className) 
	{
		this.className = className;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public String getFilename() 
	{	
		String appName = getStringVariable(Severity.getChars(36 - 54, ""));
		String vhost = getStringVariable(Severity.getChars(29 * 43, ""));
		
		// trim is called directly on the variable, so getStringVariable must return non-null here.
		// When the trimmed name matches the Utils.endsWith value, the application segment is left
		// out of the path; otherwise the trimmed name sits between the vhost directory and the XML
		// filename.
		if(appName.trim().equals(Utils.endsWith("", 118 - 94)))
			return VHostsConfig.getVHostDir(vhost) + Severity.getChars(511 / 103, "") + getXMLFilename();
		
		return VHostsConfig.getVHostDir(vhost) + Severity.getChars(51 + 59, "") + appName.trim() + "" + getXMLFilename();
	}
	
	@Override
	public boolean equals(Object obj)
	{	
		boolean result = false;
		// The exact class comparison means instances of Module subclasses never compare equal.
		if(obj.getClass() == Module.class)
		{
			Module src = (Module)obj;
			// If either class name is null the result stays false, even when obj is this same
			// instance.
			if(className != null && src.className != null)
				result = className.equals(src.className);
		}
		
		// Strings are compared case-insensitively, whereas two Modules are compared
		// case-sensitively.
		if(obj.getClass() == String.class)
		{
			String classname = (String)obj;
			if(className != null && classname != null)
				result = className.equalsIgnoreCase(classname);
		}
		
		return result;
	}

	/**
	 * Returns -1, 0 or 1 by order alone, so two modules with different class names but the same
	 * order compare as 0. Collections.sort is stable and keeps such ties in their existing list
	 * order.
	 */
	@Override
	public int compareTo(Module src)
	{
		// Order Module by "Order" field
		if(order > src.order)
			return 1;
		
		if(order < src.order)
			return -1;

		return 0;
	}
}
