/*
 * Data record serialized by Jackson, only through its JsonProperty fields, and by XStream with
 * field aliases. equals compares id and href, treating null as equal to null, and hashCode uses id
 * alone.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An entry of a REST list: the name of an item and the URI of its own resource.
 */
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShortObject
{
	@JsonProperty("id")
	@XStreamAlias("Id")
	protected String id;

	@JsonProperty("href")
	@XStreamAlias("Href")
	protected String href;

	/**
	 * The no-argument constructor lets a deserializer create the object before filling its fields.
	 */
	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ShortObject))
			return false;
		ShortObject other = (ShortObject) obj;
		return (id == null ? other.id == null : id.equals(other.id)) && (href == null ? other.href == null : href.equals(other.href));
	}

	/**
	 * Equal objects share an id, so hashing on id alone keeps the contract; a null id gives 0.
	 */
	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}
}
