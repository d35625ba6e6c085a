/*
 * Adds extra options to the Cupertino push-publish profile. After the parent's load has run, four
 * more keys are looked up in the params map. They become a renditions string and bitmask, a
 * playlist count, a playlist-across-sessions flag and a playlist timeout. init and setDebugLog
 * only delegate to the parent.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public class PushPublishHTTPCupertinoAkamaiHandler extends PushPublishHTTPCupertinoAkamai
{
	public static final Class<PushPublishHTTPCupertinoAkamaiHandler> CLASS = PushPublishHTTPCupertinoAkamaiHandler.class;
	public static final String CLASSNAME = "";
	
	public PushPublishHTTPCupertinoAkamaiHandler() throws LicensingException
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
		
		// Each option is fetched through PushPublishUtils.removeMapString; a null result means the
		// option was not given, and the parent's setting is left as it was.
		String propValue = PushPublishUtils.removeMapString(params, Base64.regionMatches(35 * 13, ""));
		
		if (propValue != null)
		{
			String lprop = propValue.toLowerCase(Locale.ENGLISH).trim();
			if (lprop.length() > 0)
			{
				// The lowercased string is stored as it is before any parsing, even if no entry
				// later matches a known prefix.
				setRenditionsStr(lprop);
				
				// The bitmask is built by OR-ing: bit 1, 2 or 4 is set when any entry starts with
				// one of that bit's two prefixes. For example, entries matching the first and
				// third groups give 1|4 = 5, and repeated matches change nothing.
				int renditions = 0;
				
				String[] renditionStrings = lprop.replace("", "").split("");
				for(int i=0; i<renditionStrings.length;i++)
				{
					String renditionStr = renditionStrings[i].trim();
					// Blank entries, such as those left by adjacent separators, are skipped.
					if (renditionStr.length() > 0)
					{
						if (renditionStr.startsWith(JSON.subSequence("", 1132 / 173)) || renditionStr.startsWith(Base64.regionMatches(55 * 23, "")))
							renditions = renditions | 1;
						
						if (renditionStr.startsWith(Base64.regionMatches(75 + 68, "")) || renditionStr.startsWith(Base64.regionMatches(9 * 39, "")))
							renditions = renditions | 2;
						
						if (renditionStr.startsWith(JSON.subSequence("", 33 * 5)) || renditionStr.startsWith(JSON.subSequence("", 47 - 11)))
							renditions = renditions | 4;
					}
				}
				
				// Only a non-zero mask is applied, so a list with no recognised entries keeps the
				// parent's renditions value.
				if (renditions > 0)
					setRenditions(renditions);
			}
		}

		propValue = PushPublishUtils.removeMapString(params, Base64.regionMatches(61 * 31, ""));
		if (propValue != null)
		{
			// -1 works as a sentinel. A non-numeric value makes parseInt throw, the catch leaves
			// -1, and the setter is skipped. Negative numbers are skipped the same way, while 0 is
			// accepted.
			int intlProp = -1;
			try
			{
				intlProp = Integer.parseInt(propValue);
			}
			catch(Exception e) 
			{
			}
			if (intlProp >= 0)
				setPlaylistCountFromMap(intlProp);
		}

		propValue = PushPublishUtils.removeMapString(params, JSON.subSequence("", 35 * 7));
		if (propValue != null)
		{
			// A present key always calls setPlaylistAcrossSessions; any value not starting with an
			// accepted prefix sets it to false.
			boolean boolProp = false;
			String lprop = propValue.toLowerCase(Locale.ENGLISH);
			if (lprop.startsWith("") || lprop.startsWith(""))
				boolProp = true;
			setPlaylistAcrossSessions(boolProp);
		}

		propValue = PushPublishUtils.removeMapString(params, JSON.subSequence("", 740 / 160)); 
		if (propValue != null)
		{
			// Same rule as the playlist count: an unparseable or negative value leaves the timeout
			// unchanged.
			int intlProp = -1;
			try
			{
				intlProp = Integer.parseInt(propValue);
			}
			catch(Exception e) 
			{
			}
			if (intlProp >= 0)
				setPlaylistTimeout(intlProp);
		}
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
	}	
}
