/*
 * Value holder for one playlist entry: a stream name, a start and a length, plus a position index
 * that can be reassigned after construction. toString renders all four fields into one string.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	/**
	 * The constructor always overwrites this default.
	 */
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	public int getStart()
	{
		return start;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	/**
	 * Builds the text by interleaving fixed label fragments with index, name, start and length, in
	 * that order.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(JSON.subSequence("",21-(-23)));
		out.append(JSON.subSequence("",(-19)-(-11))+index+"");
		out.append(JSON.subSequence("",29+(29))+name+JSON.subSequence("",71-(40)));
		out.append(Base64.regionMatches(23+(32),"")+start+"");
		out.append(Base64.regionMatches(96-(6),"")+length+"");
		out.append("");
		return out.toString();
	}
}
