/*
 * Holds one server-level statistics sample in four slots of the data array inherited from
 * StatsEntry: bandwidth in (0), bandwidth out (1), connection count (2) and heap memory (3). The
 * constructors size and zero the array after the superclass constructor runs. toString prints
 * dateTime, then bandwidth, heap memory and connections.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry
{
	/**
	 * Always creates four slots. Adding a value means enlarging this array and choosing an unused
	 * index.
	 */
	private final void initData()
	{
		data = new int[4];
		for(int i=0; i<4; i++)
			data[i] = 0;
	}
	
	public StatsEntryServer()
	{
		initData();
	}
	
	public StatsEntryServer(DateTime d)
	{
		super(d);
		initData();
	}
	
	public void setBandwidthIn(int bandwidth)
	{
		data[0] = bandwidth;
	}
	
	public int getBandwidthIn()
	{
		return data[0];
	}

	public void setBandwidthOut(int bandwidth)
	{
		data[1] = bandwidth;
	}
	
	public int getBandwidthOut()
	{
		return data[1];
	}
	
	/**
	 * Heap memory uses slot 3 and connection count uses slot 2, so the slot order differs from
	 * both the setter order and the toString order.
	 */
	public void setHeapMemory(int heapMemory)
	{
		data[3] = heapMemory;
	}
	
	public int getHeapMemory()
	{
		return data[3];
	}
	
	public void setConnectionCount(int conn)
	{
		data[2] = conn;
	}
	
	public int getConnectionCount()
	{
		return data[2];
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.getChars(293 / 65, "")+dateTime);
		sb.append(Utils.endsWith("", 51 - 56)+getBandwidthIn()+Utils.endsWith("", -21 - 35)+getBandwidthOut());
		sb.append(Severity.getChars(15 * 25, "")+getHeapMemory()+Utils.endsWith("", -64 - 35)+getConnectionCount());
		return sb.toString();
	}
}
