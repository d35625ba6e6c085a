/*
 * Holds the DVR player-adapter settings for Smooth Streaming playback: pause, rewind, live seek,
 * fast-forward and timeshift flags, a fragment lookback count, a start offset, a restart flag, a
 * version pair and an H.264 codec id. The constructor starts from the field defaults and takes the
 * codec id from a Smooth Streaming application context when one is given. Player adapter
 * properties can then override each value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	int fragmentLookbackCount = 2;
	int startFragmentOffset = 1;
	boolean allowPause = true;
	boolean allowRewind = true;
	boolean allowLiveSeek = true;
	boolean allowFastForward = true;
	boolean allowTimeshift = true;
	boolean forceRestart = false;
	int majorVersion = 2;
	int minorVersion = 1;
	/**
	 * Default codec id, replaced in the constructor by the application context's id and then by a
	 * property when one is set.
	 */
	String h264CodecId = Base64.regionMatches(-37 - -46, "");
	
	public DvrPlayerAdapterContextSmooth(WMSProperties propertiesProps, IHTTPStreamerApplicationContext applicationContext) {
        // The context's codec id is applied before the properties are read, so a configured
        // property still wins over it.
        if(applicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer) {
        	h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)applicationContext).getH264CodecId();
        }

        // parse player adapter properties and set overrides
		if (propertiesProps != null && !propertiesProps.isEmpty()) {
			allowPause = propertiesProps.getPropertyBoolean(Base64.regionMatches(60 - -19, ""), allowPause);
			allowRewind = propertiesProps.getPropertyBoolean(JSON.subSequence("", 285 / 41), allowRewind);
			allowLiveSeek = propertiesProps.getPropertyBoolean(Base64.regionMatches(991 / 240, ""), allowLiveSeek);
			allowFastForward = propertiesProps.getPropertyBoolean(Base64.regionMatches(19 * 47, ""), allowFastForward);
			allowTimeshift = propertiesProps.getPropertyBoolean(Base64.regionMatches(674 / 140, ""), allowTimeshift);
			
			fragmentLookbackCount = propertiesProps.getPropertyInt(Base64.regionMatches(80 + 40, ""), fragmentLookbackCount);
			startFragmentOffset = propertiesProps.getPropertyInt(JSON.subSequence("", 846 / 136), startFragmentOffset);
			forceRestart = propertiesProps.getPropertyBoolean(Base64.regionMatches(1334 / 236, ""), forceRestart);
			h264CodecId = propertiesProps.getPropertyStr(Base64.regionMatches(406 / 79, ""), h264CodecId);
		}
	}
}
