/*
 * Converts the timed text cues of one language into WebVTT after init has received the context.
 * The result is a raw List, so callers cast its elements.
 */
package com.lanteza.wms.timedtext.webvtt;

import java.util.List;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext ctx);
	@SuppressWarnings("rawtypes")
	public List convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> cues);
}
