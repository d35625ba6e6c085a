/*
 * Callback interface through which a CEA-608 decoder hands over decoded captions and XDS commands,
 * each call naming the decoder they came from.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.ArrayList;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);
	public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands);
}
