/*
 * Adds one option to the MPEG-DASH push-publish profile. After the parent's load, a representation
 * id is taken from the params map and applied. init and setDebugLog only delegate to the parent.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishHTTPMPEGDashAkamaiHandler extends PushPublishHTTPMPEGDashAkamai
{
	public static final Class<PushPublishHTTPMPEGDashAkamaiHandler> CLASS = PushPublishHTTPMPEGDashAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPMPEGDashAkamaiHandler";
	
	public PushPublishHTTPMPEGDashAkamaiHandler() throws LicensingException
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		super.init(appInstance, srcStreamName, srcStream, streamConfig, params, debugLog);
	}
	
	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);
		
		// Both null and empty values are ignored, so an empty setting cannot clear a
		// representation id set elsewhere.
		String propValue = PushPublishUtils.removeMapString(params, Base64.regionMatches(9 * 19, ""));
		if (!StringUtils.isEmpty(propValue))
			setRepresentationId(propValue);
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
	}	
}
