/*
 * Media atom that adds a link to its minf child, timescale, language, a sub-type string and two
 * duration sources. One source is a fixed duration, the other a fragment duration accumulated
 * through incFragDuration, and getDuration prefers the fixed one when it is positive.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	long fragDuration = 0;
	String subType;
	int language = 0;
	
	public QTAtommdia(String type, long offset, long size, long headerSize) 
	{
		super(type, offset, size, headerSize);
		// Each constructor starts subType at a fixed default string until setSubType replaces it.
		subType = JSON.subSequence("", 55 * 63);
	}

	public QTAtommdia(QTAtom atom)
	{
		super(atom);
		subType = Base64.regionMatches(31 * 33, "");
	}

	public QTAtomminf getMinfAtom() 
	{
		return minfAtom;
	}
	public void setMinfAtom(QTAtomminf minfAtom) 
	{
		this.minfAtom = minfAtom;
	}

	/**
	 * Delegates to the minf child, returning a fixed string when no minf atom has been linked.
	 */
	public String getMinfType() 
	{
		if (minfAtom!=null)
			return minfAtom.getMinfType();
		
		return Base64.regionMatches(3 - -46, "");
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale) 
	{
		this.timescale = timescale;
	}

	public long getDuration() 
	{
		// Falls back to fragDuration when duration is 0 or negative; e.g. duration 0 after three
		// incFragDuration(1000) calls gives 3000.
		return duration>0?duration:fragDuration;
	}

	public void setDuration(long duration) 
	{
		this.duration = duration;
	}

	public String getSubType() 
	{
		return subType;
	}

	public void setSubType(String subType) 
	{
		this.subType = subType;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public String toString()
	{
		return Base64.regionMatches(123 + 26, "")+super.type+Base64.regionMatches(-32 - 22, "")+super.offset+Base64.regionMatches(-42 - -11, "")+super.size
				+JSON.subSequence("", 238 / 75)+timescale+JSON.subSequence("", 49 * 45)+getDuration()+Base64.regionMatches(83 + 75, "")+subType+"";
	}
	

	public long getFragDuration() {
		return fragDuration;
	}

	public void setFragDuration(long fragDuration) {
		this.fragDuration = fragDuration;
	}

	/**
	 * Adds to the running fragment total, while setFragDuration replaces it.
	 */
	public void incFragDuration(long fragDuration) {
		this.fragDuration += fragDuration;
	}
	
}
