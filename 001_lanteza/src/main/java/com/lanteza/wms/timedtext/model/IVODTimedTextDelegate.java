/*
 * Manages the VOD timed text providers of a media reader. init binds it to the reader, the context
 * and an interface the providers must support. Providers are initialized and indexed, then listed
 * by supported interface and language. determineCaptionLanguages maps languages of a caption
 * request to providers.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader reader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> supportedInterface);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> supportedInterface, String languageID);
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> supportedInterface);
}
