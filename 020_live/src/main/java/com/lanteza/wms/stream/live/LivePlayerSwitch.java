/*
 * Name, parent name and transition are set once in the constructor, while the switch fields below
 * are public and change directly.
 */
package com.lanteza.wms.stream.live;

// a switch of a live player to another stream, and how far the switch has come
public class LivePlayerSwitch
{
	private String name = null;
	private String parentName = null;
	private int playerTransition = 0;

	/**
	 * Public and unsynchronized, so code using a switch reads and writes these fields directly;
	 * they start at -1, 0 or false.
	 */
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;
	public long switchVideoKeyFrameSeq = -1;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String parentName, int playerTransition)
	{
		this.name = name;
		this.parentName = parentName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
