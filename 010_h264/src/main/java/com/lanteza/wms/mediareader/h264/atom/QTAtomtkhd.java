/*
 * Holds the values of a track header atom and turns the raw creation and modification times into
 * Date objects as they are set. It also reads track properties from individual bits of the flags
 * value.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom 
{

	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Until setCreationTime runs, this holds the time the object was constructed, while
	 * getCreationTime still returns 0.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String name, long atomSize, long atomPos, long globalOffset) 
	{
		super(name, atomSize, atomPos, globalOffset);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public String toString()
	{
		return Base64.regionMatches(53 * 57, "") 
		+ super.type 
		+ Base64.regionMatches(13 * 19, "") 
		+ super.offset + JSON.subSequence("", 9 * 11) + super.size
		+ Base64.regionMatches(56 + 57, "") + trackId
		+ Base64.regionMatches(59 * 7, "") + duration
		+ Base64.regionMatches(73 + 28, "") + creationDate
		+ JSON.subSequence("", 99 - 19) + modificationDate
		+ Base64.regionMatches(43 * 27, "") + trackWidth
		+ Base64.regionMatches(975 / 245, "") + trackHeight		
		+ "";
	}


	public long getTrackId()
	{
		return trackId;
	}


	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}


	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationDate;
	}


	/**
	 * Subtracts the fixed offset in seconds and multiplies by 1000 to get Java epoch milliseconds.
	 * For example, a value equal to 2082844800 gives millisecond 0, and one second more gives
	 * 1000. Smaller values give dates before the Java epoch.
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// Seconds since Jan 1, 1904
		this.creationDate = new Date((creationTime - 2082844800L)*1000);
	}


	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	/**
	 * Converts the time in the same way as setCreationTime and updates the raw value and the Date
	 * together.
	 */
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Seconds since Jan 1, 1904
		this.modificationDate = new Date((modificationTime - 2082844800L)*1000);
	}


	public long getDuration()
	{
		return duration;
	}


	public void setDuration(long duration)
	{
		this.duration = duration;
	}


	public int getLayer()
	{
		return layer;
	}


	public void setLayer(int layer)
	{
		this.layer = layer;
	}


	public int getAlternateGroup()
	{
		return alternateGroup;
	}


	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}


	public int getVolume()
	{
		return volume;
	}


	public void setVolume(int volume)
	{
		this.volume = volume;
	}


	public long getTrackWidth()
	{
		return trackWidth;
	}


	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}


	public long getTrackHeight()
	{
		return trackHeight;
	}


	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return this.flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Each of these four methods tests one of the lowest four flag bits. For example, flags 0x03
	 * reports enabled and in movie, but not in preview or in poster.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 0x01) == 0x01;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x02) == 0x02;
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 0x04) == 0x04;
	}

	public boolean isTrackInPoster()
	{
		return (flags & 0x08) == 0x08;
	}
}
