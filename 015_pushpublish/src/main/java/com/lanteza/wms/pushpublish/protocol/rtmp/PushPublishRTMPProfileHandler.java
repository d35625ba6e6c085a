/*
 * Configures an RTMP push-publish target from string settings and picks how it authenticates. load
 * lets the parent read the map first. It then removes each known key with
 * PushPublishUtils.removeMapString and passes the value to a string setter. Each of those setters
 * ignores null and converts the text with Boolean.parseBoolean or getNumberFromString before
 * calling the typed overload. Connection values are expanded against the properties map seeded in
 * the constructor, and URL entries are parsed into host, port and application. init defaults the
 * destination stream name to the source name and attaches a Limelight or Adobe auth provider.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
	public static final Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
	public static final String CLASSNAME = "";
	
	protected String streamId = null;
	protected String adaptiveStreaming = null;	// stream angle of an Akamai stream name
	String urlOverride = null;
	String urlBase = null;
	
	public PushPublishRTMPProfileHandler() throws LicensingException
	{
		super();
		// Seeds the properties map with three entries, the last holding the current
		// connectionSwfURL; load passes this same map to expandEnvironmentVariables when it
		// resolves connection values, so these entries are available for substitution there.
		properties.put(Base64.regionMatches(74 + 113, ""), "");
		properties.put(JSON.subSequence("", 39 * 15), "");
		properties.put(Base64.regionMatches(32 + 100, ""), connectionSwfURL);
	}

	
	// string setters that parse their values and pass them on
	
	public void setConnectionTimeout(String timeout)
	{
		// A missing key arrives as null, so returning early keeps the value already held;
		// otherwise the numeric overload receives whatever getNumberFromString makes of the text.
		if(timeout == null)
			return;
		this.setConnectionTimeout(getNumberFromString(timeout));
	}
	
	public void setSendFCPublish(String sendFCPublish)
	{
		if(sendFCPublish == null)
			return;
		// Boolean.parseBoolean yields true only for "true" in any letter case, so values such as
		// "yes" or "1" switch the option off rather than leaving it unchanged; the same holds for
		// every boolean string setter here.
		this.setSendFCPublish(Boolean.parseBoolean(sendFCPublish));
	}

	public void setSendReleaseStream(String sendReleaseStream)
	{
		if(sendReleaseStream == null)
			return;
		this.setSendReleaseStream(Boolean.parseBoolean(sendReleaseStream));
	}

	public void setConnectionInfoQueryString(String connectionQueryStr)
	{
		if(connectionQueryStr == null)
			return;
		// Unlike the boolean and numeric setters, the text is passed through unparsed to the
		// parent's setter.
		super.setConnectionQueryStr(connectionQueryStr);
	}
	
	public void connect_Out()
	{
		// Forces debug logging on for every attempt made through this entry point, before the
		// connect attempt starts.
		this.setDebugLog(true);
		this.tryToConnect();
	}

	@Override
	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		if(connectionFlashVersion == null)
			return;
		super.setConnectionFlashVersion(connectionFlashVersion);
	}

	public void setConnectionInfoSwfURL(String connectionSwfURL)
	{
		if(connectionSwfURL == null)
			return;
		super.setConnectionSwfURL(connectionSwfURL);
	}

	public void setConnectionInfoPageURL(String connectionPageURL)
	{
		if(connectionPageURL == null)
			return;
		super.setConnectionPageURL(connectionPageURL);
	}

	@Override
	public void setSecureTokenSharedSecret(String sharedSecret)
	{
		if(sharedSecret == null)
			return;
		super.setSecureTokenSharedSecret(sharedSecret);
	}

	public void setSendFCAnnounce(String sendFCAnnounce)
	{
		if(sendFCAnnounce == null)
			return;
		this.setSendFCAnnounce(Boolean.parseBoolean(sendFCAnnounce));
	}

	public void setValidationFrequency(String validationFrequency)
	{
		if(validationFrequency == null)
			return;
		this.setValidationFrequency(getNumberFromString(validationFrequency));
	}

	public void setConnectLastAttempt(String connectLastAttempt)
	{
		if(connectLastAttempt == null)
			return;
		this.setConnectLastAttempt(getNumberFromString(connectLastAttempt));
	}

	public void setReconnectWaitTime(String timeout)
	{
		if(timeout == null)
			return;
		this.setReconnectWaitTime(getNumberFromString(timeout));
	}

	public void setConnectLastSuccess(String connectLastSuccess)
	{
		if(connectLastSuccess == null)
			return;
		this.setConnectLastSuccess(getNumberFromString(connectLastSuccess));
	}

	public void setSendOriginalTimecodes(String sendOriginalTimecodes)
	{
		if(sendOriginalTimecodes == null)
			return;
		this.setSendOriginalTimecodes(Boolean.parseBoolean(sendOriginalTimecodes));
	}

	public void setSendOnMetadata(String sendOnMetadata)
	{
		if(sendOnMetadata == null)
			return;
		this.setSendOnMetadata(Boolean.parseBoolean(sendOnMetadata));
	}

	public void setRemoveDefaultAppInstance(String removeDefaultAppInstance)
	{
		if(removeDefaultAppInstance == null)
			return;
		this.setRemoveDefaultAppInstance(Boolean.parseBoolean(removeDefaultAppInstance));
	}

	public void setOnMetadataToSetDataFrame(String onMetadataToSetDataFrame)
	{
		if(onMetadataToSetDataFrame == null)
			return;
		this.setOnMetadataToSetDataFrame(Boolean.parseBoolean(onMetadataToSetDataFrame));
	}

	public void setSendStreamCloseCommands(String sendStreamCloseCommands)
	{
		if(sendStreamCloseCommands == null)
			return;
		this.setSendStreamCloseCommands(Boolean.parseBoolean(sendStreamCloseCommands));
	}

	public void setStreamCloseWaitTime(String streamCloseWaitTime)
	{
		if(streamCloseWaitTime == null)
			return;
		this.setStreamCloseWaitTime(getNumberFromString(streamCloseWaitTime));
	}

	// OriginalTimecode
	@Override
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		if(originalTimecodeThreshold == null)
			return;
		this.setOriginalTimecodeThreshold(getNumberFromString(originalTimecodeThreshold));
	}

	public void setResetOnTimecodeOutOfOrder(String resetOnTimecodeOutOfOrder)
	{
		if(resetOnTimecodeOutOfOrder == null)
			return;
		this.setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(resetOnTimecodeOutOfOrder));
	}

	public void setTimecodesOutOfOrderThreshold(String TimecodesOutOfOrderThreshold)
	{
		if(TimecodesOutOfOrderThreshold == null)
			return;
		this.setTimecodesOutOfOrderThreshold(PushPublishRTMP.getNumberFromString(TimecodesOutOfOrderThreshold));
	}

	// WaitOnMetadata
	public void setWaitOnMetadataTimeout(String WaitOnMetadataTimeout)
	{
		if(WaitOnMetadataTimeout == null)
			return;
		this.setWaitOnMetadataTimeout(PushPublishRTMP.getNumberFromString(WaitOnMetadataTimeout));
	}

	public void setWaitOnMetadataAvailable(String WaitOnMetadataAvailable)
	{
		if(WaitOnMetadataAvailable == null)
			return;
		this.setWaitOnMetadataAvailable(Boolean.parseBoolean(WaitOnMetadataAvailable));
	}

	public void setWaitOnMetadataVideo(String WaitOnMetadataVideo)
	{
		if(WaitOnMetadataVideo == null)
			return;
		this.setWaitOnMetadataVideo(Boolean.parseBoolean(WaitOnMetadataVideo));
	}

	public void setWaitOnMetadataAudio(String WaitOnMetadataAudio)
	{
		if(WaitOnMetadataAudio == null)
			return;
		this.setWaitOnMetadataAudio(Boolean.parseBoolean(WaitOnMetadataAudio));
	}

	public void setWaitOnMetadataVideoDatarate(String waitOnMetadataVideoDatarate)
	{
		if(waitOnMetadataVideoDatarate == null)
			return;
		this.setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(waitOnMetadataVideoDatarate));
	}

	public void setWaitOnMetadataAudioDatarate(String waitOnMetadataAudioDatarate)
	{
		if(waitOnMetadataAudioDatarate == null)
			return;
		this.setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(waitOnMetadataAudioDatarate));
	}
	
	
	public void setSSL(String ssl)
	{
		if(ssl == null)
			return;
		this.setSSL(Boolean.parseBoolean(ssl));
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP#load(java.util.HashMap)
	 */
	@Override
	public void load(HashMap<String, String> params)
	{
		// The parent reads its own keys first, and every key this method takes is removed from
		// params, so a subclass that calls super.load afterwards sees only the keys neither level
		// consumed.
		super.load(params);
		// All keys share this one try block, so an exception from any setter skips every key after
		// it; the error is logged and load returns normally.
		try
		{

			// Connection values are expanded against the properties map before they are stored,
			// and an absent key leaves the current value in place.
			String connectionFlashVersion = PushPublishUtils.removeMapString(params, Base64.regionMatches(572 / 96, ""));
			if(connectionFlashVersion != null)
				setConnectionFlashVersion(com.lanteza.util.SystemUtils.expandEnvironmentVariables(connectionFlashVersion, properties));

			String connectionFlashVerion = PushPublishUtils.removeMapString(params, JSON.subSequence("", 98 + 12));
			if(connectionFlashVerion != null)
				this.setConnectionFlashVerion(com.lanteza.util.SystemUtils.expandEnvironmentVariables(connectionFlashVerion, properties));
			
			String connectionPageURL = PushPublishUtils.removeMapString(params, JSON.subSequence("", 125 - 108));
			if(connectionPageURL != null)
				setConnectionInfoPageURL(com.lanteza.util.SystemUtils.expandEnvironmentVariables(connectionPageURL, properties));

			String connectionQueryStr = PushPublishUtils.removeMapString(params, Base64.regionMatches(-61 - -7, ""));
			if(connectionQueryStr != null)
				setConnectionInfoQueryString(com.lanteza.util.SystemUtils.expandEnvironmentVariables(connectionQueryStr, properties));
			
			String connectionSwfURL = PushPublishUtils.removeMapString(params, Base64.regionMatches(443 / 132, ""));
			if(connectionSwfURL != null)
				setConnectionInfoSwfURL(com.lanteza.util.SystemUtils.expandEnvironmentVariables(connectionSwfURL, properties));

			// setApplication and setDstApplicationName both write dstApplicationName, so when both
			// keys are present the second call wins, and the URL entries further down can
			// overwrite it again through setApplication.
			setApplication(PushPublishUtils.removeMapString(params, JSON.subSequence("", -47 - -31)));
			setDstApplicationName(PushPublishUtils.removeMapString(params, JSON.subSequence("", 69 + 45)));
			setlocalBindAddress(PushPublishUtils.removeMapString(params, Base64.regionMatches(56 + 111, "")));
			// From here each raw string, possibly null, goes to a string setter that drops null
			// and parses the rest, so absent keys never reset a setting.
			setConnectionTimeout(PushPublishUtils.removeMapString(params, Base64.regionMatches(723 / 207, "")));
			setConnectLastAttempt(PushPublishUtils.removeMapString(params, Base64.regionMatches(-21 - 31, "")));
			setConnectLastSuccess(PushPublishUtils.removeMapString(params, JSON.subSequence("", -36 - 9)));
			setHowToPublish(PushPublishUtils.removeMapString(params, Base64.regionMatches(1106 / 220, "")));
			setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(params, JSON.subSequence("", 710 / 212)));
			setReconnectWaitTime(PushPublishUtils.removeMapString(params, JSON.subSequence("", 119 + 95)));
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(params, Base64.regionMatches(1002 / 175, "")));
			// Two different keys feed setRemoveDefaultAppInstance; when both are present, the
			// value from this second one is the one kept.
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(params, Base64.regionMatches(146 / 33, "")));
			setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(params, JSON.subSequence("", 426 / 128)));
			setSecureTokenSharedSecret(PushPublishUtils.removeMapString(params, Base64.regionMatches(-51 - -49, "")));
			setSendFCAnnounce(PushPublishUtils.removeMapString(params, Base64.regionMatches(40 - 14, "")));
			setSendFCPublish(PushPublishUtils.removeMapString(params, Base64.regionMatches(41 * 5, "")));
			setSendOnMetadata(PushPublishUtils.removeMapString(params, Base64.regionMatches(17 + 83, "")));
			setSendReleaseStream(PushPublishUtils.removeMapString(params, Base64.regionMatches(-38 - 59, "")));
			setSendStreamCloseCommands(PushPublishUtils.removeMapString(params, JSON.subSequence("", 57 * 35)));
			setStreamCloseWaitTime(PushPublishUtils.removeMapString(params, JSON.subSequence("", 21 + 7)));
			setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(params, Base64.regionMatches(39 * 5, "")));
			setValidationFrequency(PushPublishUtils.removeMapString(params, Base64.regionMatches(98 - 8, "")));
			setWaitOnMetadataAudio(PushPublishUtils.removeMapString(params, Base64.regionMatches(103 + 80, "")));
			setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(params, Base64.regionMatches(-15 - -24, "")));
			setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(params, JSON.subSequence("", 764 / 168)));
			setWaitOnMetadataTimeout(PushPublishUtils.removeMapString(params, JSON.subSequence("", 849 / 216)));
			setWaitOnMetadataVideo(PushPublishUtils.removeMapString(params, JSON.subSequence("", 87 + 122)));
			setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(params, Base64.regionMatches(23 * 7, "")));
			setSSL(PushPublishUtils.removeMapString(params, JSON.subSequence("", 48 - -30)));
			setDebugPackets(PushPublishUtils.removeMapString(params, JSON.subSequence("", -34 - 44)));

			// dest app instance name
			setDstAppInstanceName(PushPublishUtils.removeMapString(params, JSON.subSequence("", 56 + 50)));

			// URLS
			loadAdaptiveStreaming(params.remove(Base64.regionMatches(57 * 3, "")));
			// Two URL keys are read in turn; params.remove returns null for an absent key, which
			// loadAdaptiveStreaming ignores, and a second URL overrides the host, port and
			// application set by the first.
			loadAdaptiveStreaming(params.remove(Base64.regionMatches(-62 - 46, "")));

			// Null or empty names are ignored by setDstStreamName, keeping any name already set;
			// init later fills a still-null name from the source stream.
			setDstStreamName(PushPublishUtils.removeMapString(params, JSON.subSequence("", -7 - 62)));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1078 / 198, ""), e);
		}
	}
	
	// sets host, port and application from a URL, stripping an optional prefix first
	private final void loadAdaptiveStreaming(String url)
	{
		if(url == null || url.length() < 1)
			return;

		// When the marker occurs after the first character, the text before it is compared
		// case-insensitively with a fixed prefix, and on a match the first regex match of another
		// constant is removed from the URL before parsing.
		int ndx = url.indexOf(Base64.regionMatches(-30 - -2, ""));
		if(ndx > 0)
		{
			String adaptiveStreamIndex = url.substring(0, ndx);
			ndx += 3;
			if(adaptiveStreamIndex.equalsIgnoreCase(Base64.regionMatches(-51 - -26, "")))
				url = url.replaceFirst(JSON.subSequence("", 41 * 3), "");
				
		}
		try
		{
			// java.net.URL throws for malformed text or an unknown protocol; the exception is
			// logged here and host, port and application stay as they were.
			URL objURL = new URL(url);
			setHost(objURL.getHost());
			if(objURL.getPort() != -1)
				setPort(objURL.getPort());
			setApplication(objURL.getPath());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(60 + 97, ""), e);
		}
		
	}


	@Override
	public boolean isDebugPackets()
	{
		return debugPackets;
	}


	@Override
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}
	
	public void setDebugPackets(String debugPackets)
	{
		if(debugPackets == null)
			return;
		// Writes the field directly instead of going through the boolean overload; null keeps the
		// current flag.
		this.debugPackets = Boolean.parseBoolean(debugPackets);
	}


	@Override
	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}


	@Override
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	public void setApplication(String application)
	{
		if(application == null)
			return;
		
		if(application.startsWith(""))
			application = application.substring(1);
		
		if(application.endsWith(""))
			application = application.substring(0, application.length()-1);
		
		// This is the same field that setDstApplicationName writes and getDstApplicationName
		// returns, so whichever setter runs last decides the name.
		dstApplicationName = application;
	}
	
	@Override
	public void setDstApplicationName(String dstApplicationName)
	{
		if(dstApplicationName == null)
			return;
		this.dstApplicationName = dstApplicationName;
	}


	@Override
	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setlocalBindAddress(String localaddr)
	{
		if(localaddr == null)
			return;
		// Only null is rejected; an empty string is stored as given.
		bindAddress = localaddr;
	}
	
	public String getLocalBindAddress()
	{
		return bindAddress;
	}


	@Override
	public void init(IApplicationInstance appInstance, String name, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		// The parent init runs before the checks below, which read inherited fields such as
		// mImplementation, userName, password and srcStreamName.
		super.init(appInstance, name, srcStream, streamConfig, params, debugLog);
		
		if(this.pushPublishStreamDebug)
			setDebugLog(true);
		
		// set up auth provider
    	if(this.mImplementation != null && this.mImplementation.compareToIgnoreCase(Base64.regionMatches(19 - 8, "")) == 0)
    	{
	    	// set stream name
	    	if(dstStreamName == null)
	    		dstStreamName = srcStreamName;

	    	// use the destination app name, or the user name when none is set
	    	if(!StringUtils.isEmpty(dstApplicationName))
	    		setApplication(dstApplicationName);
	    	else
	    		setApplication(userName);

			// In this branch the application name comes from dstApplicationName, or from userName
			// when that is empty, and the provider is attached even when no user name is set.
			PushPublishRTMPAuthProviderLimelight authProvider = new PushPublishRTMPAuthProviderLimelight();
			authProvider.init(this);
			authProvider.setUserName(userName);
			authProvider.setPassword(password);
			setRTMPAuthProvider(authProvider);
    	}
    	else
    	{
	    	// set stream name
	    	if(dstStreamName == null)
	    		dstStreamName = srcStreamName;
	    	
    		// Outside the matched implementation, an Adobe provider is attached only for a
    		// non-empty user name; otherwise no provider is set here.
    		if(userName != null && userName.length() > 0)
    		{
				PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
				authProvider.init(this);
				authProvider.setUserName(userName);
				authProvider.setPassword(password);
				setRTMPAuthProvider(authProvider);
    		}
    	}
	}

	@Override
	public void setDstStreamName(String dstStreamName)
	{
		// Empty input returns early, so an empty setting cannot blank out a name, and init's null
		// check still falls back to the source stream name when nothing was set.
		if(dstStreamName == null || dstStreamName.length() < 1)
			return;
		super.setDstStreamName(dstStreamName);
	}

	@Override
	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		// Null or empty names are ignored, so an empty entry in the map cannot blank out an
		// instance name that is already set.
		if(dstAppInstanceName == null || dstAppInstanceName.length() < 1)
			return;
		super.setDstAppInstanceName(dstAppInstanceName);
	}




	
}
