/*
 * Push-publish handler that passes setup and debug toggling straight to its parent and, after the
 * parent reads its entry settings, takes one more entry value to use as the representation id.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PushPublishHTTPSanJoseAkamaiHandler extends PushPublishHTTPSanJoseAkamai
{
	public static final Class<PushPublishHTTPSanJoseAkamaiHandler> CLASS = PushPublishHTTPSanJoseAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPSanJoseAkamaiHandler";
	
	public PushPublishHTTPSanJoseAkamaiHandler() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> entry, HashMap<String, String> params, boolean debugLog)
	{
		super.init(appInstance, streamName, stream, entry, params, debugLog);
	}
	
	@Override
	public void load(HashMap<String, String> entry)
	{
		// The parent reads the entry first, so the value set below overrides any representation id
		// it chose.
		super.load(entry);
		// The map key is built at runtime by Base64.regionMatches from the literal and offset
		// shown.
		String string = PushPublishUtils.removeMapString(entry, Base64.regionMatches(70 + 3, ":+%&\"=*~#7#&0%26-;/520\u0016$"));
		// A null or empty value leaves the representation id unchanged.
		if (!StringUtils.isEmpty(string))
			setRepresentationId(string);
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
	}
}
