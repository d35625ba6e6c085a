/*
 * Helpers for picking the live caption provider configuration for a stream.
 * determineLiveCaptionProvider starts from a default ingest type, can override it from a property
 * on the stream's caption rendition found by getTextStreamRendition, and then returns the first
 * virtual-host provider definition whose ingest type matches. getTextStreamRendition walks the
 * stream map, name group, media list and first segment, and uses isMatchingCaptionRendition to
 * choose the rendition.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils
{
	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String rendSource, String defaultCaptionProvider, boolean disableCaptionProperty)
	{
		LiveTimedTextProviderItem item = null;
		MediaListRendition mlr = null;
		
		WMSProperties props = null;
		String captionProvider = defaultCaptionProvider;

		// The rendition lookup and its property override happen only when this flag is true;
		// otherwise the default provider name is used as given.
		if (disableCaptionProperty)
		{
			mlr = getTextStreamRendition(appInstance, rendSource);
			if (mlr != null)
			{
				props = mlr.getProperties();
				if (props != null)
					captionProvider = props.getPropertyStr(Base64.regionMatches(119 - 85, ""), captionProvider);
			}			
		}
		
		// The first definition whose ingest type equals captionProvider, ignoring case, wins; null
		// is returned if none matches.
		for(LiveTimedTextProviderItem ltp : appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values())
		{
			if (ltp.getIngestType().equalsIgnoreCase(captionProvider))
			{
				item = ltp;
				break;
			}
		}

		return item;
	}


	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String rendSource)
	{
		try
		{
			MediaListRendition mlr = null;
			if (appInstance == null)
					return null;

			MediaStreamMap streamMap = appInstance.getStreams();
			if (streamMap == null)
					return null;

			Set<MediaStreamMapGroup> streamGroupSet = streamMap.getNameGroups(rendSource);
			// If no group matches the bare name, the lookup is retried with a fixed prefix added
			// before rendSource.
			if (streamGroupSet == null || streamGroupSet.isEmpty())
			{
				streamGroupSet = streamMap.getNameGroups(JSON.subSequence("", 39 * 41) + rendSource);
			}

			if (streamGroupSet == null || streamGroupSet.isEmpty())
					return null;

			// Only the group that the set's iterator yields first is examined.
			MediaStreamMapGroup sgroup = streamGroupSet.iterator().next();
			if (sgroup == null)
					return null;

			MediaList medialist = sgroup.getMediaList();
			if (medialist == null)
					return null;

			MediaListSegment mlsg = medialist.getFirstSegment();
			if (mlsg == null)
					return null;
			
			List<MediaListRendition> renditionList = mlsg.getRenditions();
			if (renditionList == null || renditionList.isEmpty())
					return null;
			
			for (MediaListRendition rendition : renditionList)
			{
				if (LiveTimedTextUtils.isMatchingCaptionRendition(rendition, rendSource))
				{
					mlr = rendition;
					break;
				}
			}
			return mlr;
		}
		catch(Exception e)
		{			
		}
		
		return null;
	}

	/**
	 * A rendition matches only if its type code is 18, its name equals rendSource or rendSource
	 * with a fixed prefix, and its properties are non-empty with a boolean flag set to true.
	 */
	public static boolean isMatchingCaptionRendition(MediaListRendition rendition, String rendSource)
	{
		if (rendition.getType() != 18)
			return false;
		
		String name = rendition.getName();
		if (StringUtils.isEmpty(name))
			return false;
	
		if(!(name.equals(rendSource) || name.equals(Base64.regionMatches(61 * 7, "") + rendSource)))
			return false;
		
		WMSProperties props = rendition.getProperties();
		boolean hasProps = props != null && !props.isEmpty();
		if(!(hasProps && props.getPropertyBoolean(JSON.subSequence("", 147 / 48), false)))
			return false;

		return true;
	}
	
}
