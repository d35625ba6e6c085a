/*
 * Configures a VOD timed-text delegate that serves captions through AMF providers for a single
 * language. The constructor fixes the provider interface and the language limit. init then runs
 * the base setup, applies caption-language and debug settings from the application's timed-text
 * properties, and builds the providers.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{

	@SuppressWarnings("unused")
	private static final Class<VODTimedTextDelegateRtmp> thisClass = VODTimedTextDelegateRtmp.class;

	public VODTimedTextDelegateRtmp()
	{
		// Only providers that implement the AMF interface are used, and at most one language is
		// served.
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext params, Class<?> thisClass)
	{
		super.init(mediaReader, params, thisClass);
		// Without an application instance the base-class defaults stand, but providers are still
		// built below.
		if (params != null && params.appInstance != null)
		{
			WMSProperties props = params.appInstance.getTimedTextProperties();
			// Each setting is read under two keys in turn, with the current value passed as the
			// second argument, so the second key is applied on top of the first.
			captionDefaultLanguages = props.getPropertyStr(JSON.subSequence("", 834/236), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(JSON.subSequence("", 45+41), captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(JSON.subSequence("", 1187/208), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(JSON.subSequence("", 693/137), debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(Base64.regionMatches(119-47, ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(Base64.regionMatches(815/177, ""), debugProviderDetermination);
		}
		
		initializeTimedTextProviders();		
	}
	
	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}
	
	/**
	 * Returns true for any language and item without looking at either, so this delegate filters
	 * out none of the providers the base class offers.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String language, VODTimedTextProviderItem vttPI)
	{
		// classes that extend VODTimedTextDelegateBase must override this method 
		// to see whether the subtitles for the VODTimedTextProviderItem should be exposed or not.
		return true;
	}
	}
