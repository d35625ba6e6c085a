/*
 * Turns the timed text entries of one language of a representation into a raw list of AMF items,
 * after init has given it a timed text context.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);
	@SuppressWarnings("rawtypes")
	public List convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> textEntries);
}
