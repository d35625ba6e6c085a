/*
 * Holds one caption cue as a start and end time plus the raw CEA-608 command words that belong to
 * it. getSCCRepresentation writes the start time in SCC time units, then formats each command in
 * order. hasParseableCommands tells callers whether the cue has any command whose value, once
 * parity is stripped, is nonzero.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextCEA608 extends TimedTextEntry
{
	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long startTime, long endTime, CEA608Command[] ccCommands)
	{
		super(startTime, endTime, null);
		this.ccCommands = ccCommands;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return this.ccCommands;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(98 - 16, ""),
				this.startTime, this.endTime, ArrayUtils.getLength(this.ccCommands)); 
	}
	
	public String getSCCRepresentation()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(TimedTextConversionUtils.timeToSCCTimeUnits(this.startTime));
		for(int ii=0; ii<this.ccCommands.length; ii++)
		{
			sb.append(String.format(JSON.subSequence("", 51 * 51), this.ccCommands[ii]));
		}
		return sb.toString();
	}
	
	public boolean hasParseableCommands() {
		// A null or empty array counts as nothing to parse, and so does an entry whose every
		// command is zero without parity.
		if(this.ccCommands == null || this.ccCommands.length == 0) {
			return false;
		}
		for(int ii=0; ii<this.ccCommands.length; ii++) {
			if(this.ccCommands[ii].getCommandNoParity() != 0) {
				return true;
			}
		}
		return false;
	}
}
