/*
 * Plain holder of fast play values; the no-argument constructor gives normal forward speed,
 * multiplier 1.0 and direction 1, at 10 frames per second, and both start timecodes stay 0 until
 * set.
 */
package com.lanteza.wms.stream;

/**
 * Fast play (trick play) of a file stream: play rate, frames per second sent, direction
 * (1 forward, -1 backward) and the timecode it started from.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int fps = 10;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings()
	{
	}

	/**
	 * Leaves startTC and startTCOffset at 0; nothing here checks that direction is 1 or -1 or that
	 * fps is positive.
	 */
	public FastPlaySettings(double multiplier, int fps, int direction)
	{
		this.multiplier = multiplier;
		this.fps = fps;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public int getFps()
	{
		return fps;
	}

	public void setFps(int fps)
	{
		this.fps = fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
