/*
 * Holds the DVR player adapter settings: five string names and two counts, each starting from its
 * field initializer. The constructor can override any of them from initProperties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	public static final String DEFAULT_F4MVERSIONTARGET = "";

	String playlistName = JSON.subSequence("", 49*33);
	String chunkSuffix = JSON.subSequence("", -62 - -37);
	String sessionKeyName = Base64.regionMatches(44-50, "");
	String streamNameParam = Base64.regionMatches(339/67, "");
	String storageName = JSON.subSequence("", 1104/167);
	/**
	 * Defaults kept when no property overrides them: 1000 for chunkCount and 4 for threadCount.
	 */
	int chunkCount = 1000;
	int threadCount = 4;
	
	/**
	 * Each lookup passes the current field value as its fallback, so a key missing from
	 * initProperties keeps that field's default. A null or empty initProperties skips every lookup
	 * and leaves all seven fields at their initializers.
	 */
	public DvrPlayerAdapterContextSanJose(WMSProperties initProperties, IHTTPStreamerApplicationContext appContext)
	{	
		if (initProperties != null && !initProperties.isEmpty())
		{
			streamNameParam = initProperties.getPropertyStr(JSON.subSequence("", 645/161), streamNameParam);
			playlistName = initProperties.getPropertyStr(Base64.regionMatches(1410/225, ""), playlistName);
			chunkSuffix = initProperties.getPropertyStr(Base64.regionMatches(7*43, ""), chunkSuffix);
			sessionKeyName = initProperties.getPropertyStr(Base64.regionMatches(48-7, ""), sessionKeyName);
			storageName = initProperties.getPropertyStr(Base64.regionMatches(211/51, ""), storageName);
			threadCount = initProperties.getPropertyInt(Base64.regionMatches(861/178, ""), threadCount);
			chunkCount = initProperties.getPropertyInt(Base64.regionMatches(56 - -11, ""), chunkCount);
		}
	}
}
