/*
 * A Jackson-serialized holder of a sample time, written through JodaTimeSerializer, and its
 * values.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.JodaTimeSerializer;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;

/**
 * One sample (or min/max/avg of samples) at a time: the values of its fields, one int each.
 */
public class StatsEntry
{
	@JsonProperty
	@JsonSerialize(using = JodaTimeSerializer.class)
	protected DateTime dateTime = null;

	@JsonProperty
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] data)
	{
		this.data = data;
	}
}
