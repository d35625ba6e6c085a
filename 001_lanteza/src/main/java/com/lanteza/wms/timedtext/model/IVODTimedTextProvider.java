/*
 * A named source of VOD timed text for a media reader. After init with its configuration item and
 * context, it tells whether it can provide text, indexes it and serves language renditions. It
 * also reports which languages, interfaces and file extensions it supports.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public String getName();
	public String getSourceType();
	public boolean canProvideTimedText();
	public void indexTimedText();
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
	public List<String> getSupportedLanguageIDs();
	public boolean supportsLanguage(String languageId);
	public boolean supportsInterface(Class<?> clazz);
	public boolean supportsFileExtension(String extension);
}
