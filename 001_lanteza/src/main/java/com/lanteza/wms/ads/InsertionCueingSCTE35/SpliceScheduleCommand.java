/*
 * Decodes a schedule command (type 0x04) as a count byte followed by that many SpliceEvent records
 * read back to back from the payload. toString reports only the name and the number of events.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();
	
	public SpliceScheduleCommand(ByteBuffer byteBuffer)
	{		
		type = SPLICE_COMMAND_SCHEDULE;
		name = Base64.regionMatches(45*63,"");

		// The count is a signed byte, so a value of 0x80 or above is negative and the loop then
		// reads no events.
		byte spliceCount = byteBuffer.get();
        for (int i=0; i<spliceCount; i++)
        {
            SpliceEvent event = new SpliceEvent(byteBuffer, false);
            spliceEvents.add(event);
        }
	}

	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("",35*61), name, spliceEvents.size());
	}
}
