/*
 * Keeps live transcoder definitions in a HashMap keyed by name, together with a cap on concurrent
 * transcodes; lookups treat a null name as absent.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> items = new HashMap<String, LiveStreamTranscoderItem>();
	// -1: no limit
	private int maximumConcurrentTranscodes = -1;

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	/**
	 * Stores the value as given, with no range check; -1 is the only value the field's comment
	 * gives a meaning to.
	 */
	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return items;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return name == null ? null : items.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return name != null && items.containsKey(name);
	}
}
