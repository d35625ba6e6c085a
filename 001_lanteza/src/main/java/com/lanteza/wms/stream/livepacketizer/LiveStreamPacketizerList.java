/*
 * Keeps packetizer definitions in a HashMap keyed by name, with lookup by name, a membership test
 * and the names as a list.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> packetizerItems = new HashMap<String, LiveStreamPacketizerItem>();
	
	/**
	 * Returns the backing map itself, so definitions are added or removed through it.
	 */
	public Map<String,LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return packetizerItems;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		// Each call returns a new list, in the HashMap's unspecified order.
		return new ArrayList<String>(packetizerItems.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return packetizerItems.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return packetizerItems.containsKey(name);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(562 / 174, ""), packetizerItems);
	}
	
}
