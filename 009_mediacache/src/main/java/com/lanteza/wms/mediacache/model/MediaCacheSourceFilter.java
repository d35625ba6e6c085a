/*
 * Matches names against a pattern in which only '*' is special, by turning the pattern into a
 * regex; a null filter or a null name never matches.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A filter on media cache source names: an application lets its streams use the sources whose
 * names match one of its filters ('*' stands for any run of characters).
 */
public class MediaCacheSourceFilter
{
	private String filter = null;

	public MediaCacheSourceFilter(String filter)
	{
		this.filter = filter;
	}

	public boolean isMatch(String name)
	{
		if (filter == null || name == null)
			return false;
		// The filter is quoted between \Q and \E, and each '*' becomes \E.*\Q: 'vod*' turns into
		// \Qvod\E.*\Q\E. That matches 'vod' and 'vod1', but not 'myvod', because matches needs the
		// whole name.
		return name.matches(("\\Q" + filter + "\\E").replace("*", "\\E.*\\Q"));
	}
}
