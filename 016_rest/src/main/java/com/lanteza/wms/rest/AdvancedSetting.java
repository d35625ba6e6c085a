/*
 * Data record sent over REST as JSON through Jackson and as XML through XStream. With
 * JsonAutoDetect NONE only the JsonProperty fields are written, and unknown JSON properties are
 * ignored on read. equals compares every field, while hashCode uses the name alone.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One advanced setting of a configuration (see ConfigBaseAdv): where it lives, its type, value and default,
 * whether it is enabled, documented and removable.
 */
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("AdvancedSetting")
public class AdvancedSetting
{
	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove;

	/**
	 * Null-tolerant equality: two nulls match, and a null never matches a non-null.
	 */
	private static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AdvancedSetting))
			return false;
		AdvancedSetting other = (AdvancedSetting) obj;
		return same(sectionName, other.sectionName) && same(section, other.section) && same(name, other.name) && same(type, other.type)
				&& same(value, other.value) && same(defaultValue, other.defaultValue) && enabled == other.enabled && documented == other.documented && canRemove == other.canRemove;
	}

	/**
	 * Hashing on name alone keeps the contract, since equal settings have equal names. Settings
	 * that share a name but differ elsewhere just share a bucket, and a null name hashes to 0.
	 */
	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}
}
