/*
 * Holds one statistics sample for a machine, with CPU, memory and disk usage in slots 0, 1 and 2
 * of the data array inherited from StatsEntry. Both constructors replace data with three zeroed
 * slots, and toString prints dateTime followed by the three values.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	/**
	 * Runs after the StatsEntry constructor, so it replaces whatever data that constructor set
	 * with exactly three slots.
	 */
	private final void initData()
	{
		data = new int[3];
		for(int i=0; i<3; i++)
			data[i] = 0;
	}
	
	public StatsEntryMachine()
	{
		initData();
	}
	
	/**
	 * Passes d to the StatsEntry constructor before sizing data.
	 */
	public StatsEntryMachine(DateTime d)
	{
		super(d);
		initData();
	}
	
	public void setCPUUsage(int cpu)
	{
		data[0] = cpu;
	}
	
	public int getCPUUsage()
	{
		return data[0];
	}
	
	public void setMemoryUsage(int memory)
	{
		data[1] = memory;
	}
	
	public int getMemoryUsage()
	{
		return data[1];
	}
	
	public void setDiskUsage(int disk)
	{
		data[2] = disk;
	}
	
	public int getDiskUsage()
	{
		return data[2];
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.endsWith("", 7 * 43)+dateTime);
		sb.append(Utils.endsWith("", 71 + 88)+getCPUUsage()+Utils.endsWith("", -3 - -49)+getMemoryUsage()+Utils.endsWith("", -22 - 29)+getDiskUsage());
		return sb.toString();
	}
}
