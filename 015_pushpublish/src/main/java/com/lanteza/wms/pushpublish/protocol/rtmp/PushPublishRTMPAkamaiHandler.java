/*
 * Builds an RTMP push-publish target from profile parameters. load reads credentials, destination
 * name, stream id, stream angle, bandwidth and two boolean switches into fields. init then uses
 * those fields: it builds the destination host from streamId and the backup flag, sets a fixed
 * application name, and rewrites the destination stream name through createAkamaiStreamName. That
 * rewrite may also fill streamId, adaptiveStreaming and streamBandWidth from parts of the name.
 * When the connection's flash version is recognised as FMLE, an Adobe challenge-response auth
 * provider is attached with the stored credentials.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishRTMPAkamaiHandler extends PushPublishRTMPProfileHandler
{
	public static final Class<PushPublishRTMPAkamaiHandler> CLASS = PushPublishRTMPAkamaiHandler.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Chooses between the two host prefixes in init; it is set from a boolean parameter by
	 * loadSendOriginalTimecodes.
	 */
	protected boolean SendToBackupServer;
	/**
	 * When true, createAkamaiStreamName splits the clip name into clip, adaptive part and
	 * bandwidth; when false it only appends the stream id.
	 */
	private boolean parseStreamNameParts = true;
	/**
	 * Bandwidth part of the destination name. It comes from the name, a parameter or a default,
	 * and is replaced by a fixed value when it is not an integer.
	 */
	protected String streamBandWidth = null;
	
	public PushPublishRTMPAkamaiHandler() throws LicensingException
	{
		setImplementation(JSON.subSequence("", 558 / 83));
	}

	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		super.init(appInstance, streamName, srcStream, streamConfig, params, debugLog);
		
		// The host uses streamId as loaded. createAkamaiStreamName below may set streamId
		// afterwards, which changes the stream name but not this host.
		String dstHost = (!SendToBackupServer ? "" : "")
				+ JSON.subSequence("", 82 + 39) 
				+ streamId 
				+ JSON.subSequence("", 17 - -10);
		String dstApplication = JSON.subSequence("", -1 - 12);
		
		setHost(dstHost);
		setApplication(dstApplication);
		
		// Falls back to the source stream name when no destination name was configured.
		if (dstStreamName == null)
			setDstStreamName(srcStreamName);
		
		// This only logs; init carries on, and createAkamaiStreamName may still take an id from
		// the name.
		if (streamId == null)
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 1651 / 245));
		
		// The rewritten name replaces the configured one through the parent setter.
		super.setDstStreamName(createAkamaiStreamName(dstStreamName));

		
		// The challenge-response provider is created and installed only when the flash version is
		// recognised as FMLE.
		if (PushPublishRTMP.isFlashVersionFMLE(getConnectionFlashVersion()))
		{
			PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
			authProvider.init(this);
			authProvider.setUserName(userName);
			authProvider.setPassword(password);
			setRTMPAuthProvider(authProvider);
		}
	}

	@Override
	public void load(HashMap<String, String> params)
	{
		// Two alternative keys feed the same parse flag before super.load runs; if both are
		// present, the second one wins.
		String propValue = PushPublishUtils.removeMapString(params, Base64.regionMatches(210 / 39, ""));
		loadAdaptiveStreaming(propValue);
		propValue = PushPublishUtils.removeMapString(params, Base64.regionMatches(17 + 53, ""));
		loadAdaptiveStreaming(propValue);
		
		super.load(params);
		
		// The setters overridden in this class return early on null, so a missing key leaves their
		// field unchanged.
		setAkamaiUserName(PushPublishUtils.removeMapString(params, Base64.regionMatches(490 / 71, "")));
		setAkamaiPassword(PushPublishUtils.removeMapString(params, JSON.subSequence("", -30 - -28))); 
		setDstStreamName(PushPublishUtils.removeMapString(params, Base64.regionMatches(55 * 21, "")));
		setAkamaiOriginIp(PushPublishUtils.removeMapString(params, JSON.subSequence("", 63 * 53)));
		setAkamaiOriginPort(PushPublishUtils.removeMapString(params, Base64.regionMatches(-54 - 41, "")));
		setAkamaiStreamId(PushPublishUtils.removeMapString(params, Base64.regionMatches(23 * 11, "")));
		propValue = PushPublishUtils.removeMapString(params, JSON.subSequence("", 1292 / 245)); 
		loadSendOriginalTimecodes(propValue);
		propValue = PushPublishUtils.removeMapString(params, Base64.regionMatches(13 * 19, "")); 
		setStreamAngle(propValue);
		propValue = PushPublishUtils.removeMapString(params, JSON.subSequence("", -59 - -19));
		setStreamBandWidth(propValue);
	}
	
	/**
	 * An absent value keeps the default of true; any text other than "true" (case-insensitive)
	 * turns name parsing off.
	 */
	private final void loadAdaptiveStreaming(String propValue)
	{
		if (propValue == null)
			return;
		parseStreamNameParts = Boolean.parseBoolean(propValue);
	}
	
	/**
	 * Same parse rule as loadAdaptiveStreaming, but the result picks the host prefix in init.
	 */
	private final void loadSendOriginalTimecodes(String propValue)
	{
		if (propValue == null)
			return;
		SendToBackupServer = Boolean.parseBoolean(propValue);
	}

	/**
	 * Generic credential setters route into setAkamaiUserName/setAkamaiPassword, and a null
	 * argument is ignored rather than clearing the stored value.
	 */
	@Override
	public void setUserName(String akamaiUserName) 
	{
		if (akamaiUserName == null) return;
		setAkamaiUserName(akamaiUserName);
	}

	@Override
	public void setPassword(String akamaiPassword)
	{
		if (akamaiPassword == null) return;
		setAkamaiPassword(akamaiPassword);
	}


	@Override
	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		if (akamaiOriginIp == null) return;
	}

	public void setAkamaiOriginPort(String akamaiOriginPort)
	{
		if (akamaiOriginPort == null) return;
	}

	/**
	 * setAkamaiStreamId and setStreamId behave the same: null is ignored, and any other value
	 * replaces streamId.
	 */
	public void setAkamaiStreamId(String streamId)
	{
		if (streamId == null) return;
		this.streamId = streamId;
	}
	
	public void setStreamId(String streamId)
	{
		if (streamId == null) return;
		this.streamId = streamId;
	}

	@Override
	public void setAkamaiUserName(String userName) 
	{
		if (userName == null) return;
		super.setAkamaiUserName(userName);
	}

	@Override
	public void setAkamaiPassword(String password) 
	{
		if (password == null) return;
		super.setAkamaiPassword(password);
	}


	/**
	 * The stream angle lives in the parent's adaptiveStreaming field, which createAkamaiStreamName
	 * can overwrite from the name.
	 */
	public String getStreamAngle() 
	{
		return super.adaptiveStreaming;
	}

	public void setStreamAngle(String streamAngle) 
	{
		if (streamAngle == null) return;
		super.adaptiveStreaming = streamAngle;
	}

	public String getStreamBandWidth() 
	{
		return streamBandWidth;
	}

	public void setStreamBandWidth(String streamBandWidth) 
	{
		if (streamBandWidth == null) return;
		this.streamBandWidth = streamBandWidth;
	}
	
	/**
	 * Returns null for a null or empty name. A name that splits into exactly two parts, with a
	 * non-empty second part, supplies that part as streamId only if none is set; its first part
	 * becomes the clip name. With parsing on, the clip name's parts fill clip, adaptiveStreaming
	 * and streamBandWidth, missing parts get defaults with warnings, and the result gets streamId
	 * appended. Without any streamId, the input name is returned unchanged.
	 */
	public String createAkamaiStreamName(String streamName)
	{

		if (streamName == null || streamName.length() < 1)
			return null;

		String dstClipName;
		
		String dstClipNameTmp;
		String[] parsedPublishingPath = streamName.split("");
		if (parsedPublishingPath.length==2 && parsedPublishingPath[1].length()>0)
		{		
			if(streamId==null || streamId.length() == 0)
			{		
				streamId = parsedPublishingPath[1];				  	 
			}																		
			dstClipNameTmp = parsedPublishingPath[0];
		}
		else
		{
			dstClipNameTmp = streamName;
		}

		String publishName = dstClipNameTmp;
		String[] clipNameArr = null;
		if (parseStreamNameParts)
		{
			clipNameArr = dstClipNameTmp.split("");
			
			// Only one separator is removed, so a clip name with five or more parts still has more
			// than three here, and the parts past the third are not used below.
			if(clipNameArr.length>3)
			{// too many parts: drop the first separator and split again
				int firstSeparator=dstClipNameTmp.indexOf("");
				String dstClipNameSwap= dstClipNameTmp.substring(0,firstSeparator) + dstClipNameTmp.substring(firstSeparator+1);
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 59 - 47)+dstClipNameTmp+""+streamId+JSON.subSequence("", 55 * 17)+dstClipNameSwap+""+streamId+"");
				dstClipNameTmp=dstClipNameSwap;
				clipNameArr = dstClipNameTmp.split("");
			}
			

			if(clipNameArr.length>0)
			{
				dstClipNameTmp = clipNameArr[0];
			}

			// A non-empty part from the name overrides any stream angle loaded from parameters.
			if (clipNameArr.length>1 && clipNameArr[1].length()>0 )
			{									 
				super.adaptiveStreaming = clipNameArr[1];
			}

			// The third part is taken as bandwidth unless it is empty or equals one reserved word;
			// in that case the loaded or default bandwidth stays.
			if (clipNameArr.length>2 && clipNameArr[2].length()>0 && !clipNameArr[2].equalsIgnoreCase(JSON.subSequence("", 40 + 79)))
			{									 
				streamBandWidth = clipNameArr[2];
			}

			if (super.adaptiveStreaming == null)
			{
		    	super.adaptiveStreaming = "";
		    	WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(33 * 11, "")+publishName+""+streamId+Base64.regionMatches(1 + 55, "")+""+"");
			}

			if (streamBandWidth == null)
			{
				streamBandWidth = Base64.regionMatches(68 + 86, "");
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(27 + 46, "")+publishName+""+streamId+Base64.regionMatches(1192 / 171, "")+ Base64.regionMatches(86 + 43, "") + "");
			}

			// This only validates. A non-integer bandwidth, whether it came from the name, a
			// parameter or the default, is logged and replaced by a fixed value.
			try
			{
				Integer.parseInt(streamBandWidth);
			}
			catch(NumberFormatException nfe)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-65 - -35, "")+publishName+""+streamId+Base64.regionMatches(186 / 36, "")+streamBandWidth+JSON.subSequence("", 131 / 42)+JSON.subSequence("", 119 - 55)+"");
				streamBandWidth = JSON.subSequence("", 1253 / 181);
			}

			// Checked after parsing, so an id taken from the name counts. Without one, the
			// original name is returned rather than the parsed clip name.
			if (streamId == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 29 * 55)+publishName+JSON.subSequence("", -54 - -36));
				return streamName;
			}
			// The result is made of the clip name, adaptive part, bandwidth and stream id, in that
			// order.
			dstClipName = dstClipNameTmp + ""+super.adaptiveStreaming + "" + streamBandWidth + "" + streamId;
		}
		else
		{
			if (streamId == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1463 / 234, "")+publishName+JSON.subSequence("", 968 / 230));
				return streamName;
			}
			dstClipName = dstClipNameTmp + ""+streamId;
		}
		return dstClipName;
	}
}
