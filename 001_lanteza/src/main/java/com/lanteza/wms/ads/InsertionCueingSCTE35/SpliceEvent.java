/*
 * Parses one SCTE 35 splice event from a ByteBuffer, starting at its current position and moving
 * past every field it reads. When insert is set it uses the splice_insert() layout: an immediate
 * flag and an optional PTS read through SpliceTime. Otherwise it uses the schedule layout, which
 * carries a 32-bit UTC time instead. Fields left at -1 or 0 were not in the stream, and toString
 * prints the parsed result.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

// one splice event of SCTE 35, as splice_insert() carries it (insert) or one entry of splice_schedule() (not insert)
public class SpliceEvent
{
	public long eventId = -1;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = -1;
	public int componentCount = 0;
	public boolean autoReturn = false;
	public long breakDuration = -1;
	public int uniqueProgramId = -1;
	public int availNum = 0;
	public int availsExpected = 0;

	public SpliceEvent(ByteBuffer byteBuffer, boolean insert)
	{
		eventId = byteBuffer.getInt() & 0xFFFFFFFFL;
		cancel = (byteBuffer.get() & 0x80) == 0x80;
		// A set cancel bit ends the event after this byte, so every later field keeps its default.
		if (cancel)
			return;

		int flags = byteBuffer.get() & 0xFF;
		outOfNetwork = (flags & 0x80) == 0x80;
		programSplice = (flags & 0x40) == 0x40;
		boolean durationFlag = (flags & 0x20) == 0x20;
		spliceImmediate = insert && (flags & 0x10) == 0x10;

		if (programSplice)
		{
			if (!insert)
				utcSpliceTime = byteBuffer.getInt() & 0xFFFFFFFFL;
			else if (!spliceImmediate)
				spliceTime = new SpliceTime(byteBuffer);
		}
		else
		{
			// Component splices keep only the count; each component's tag and time are read only
			// to step past them.
			componentCount = byteBuffer.get() & 0xFF;
			for (int i = 0; i < componentCount; i++)
			{
				byteBuffer.get(); // component_tag
				if (!insert)
					byteBuffer.getInt();
				else if (!spliceImmediate)
					new SpliceTime(byteBuffer);
			}
		}

		if (durationFlag)
		{
			int b = byteBuffer.get() & 0xFF;
			autoReturn = (b & 0x80) == 0x80;
			// Example: b = 0x81 followed by an int of 0 gives autoReturn true and breakDuration 1
			// << 32 = 4294967296.
			breakDuration = ((long)(b & 0x01) << 32) | (byteBuffer.getInt() & 0xFFFFFFFFL);
		}

		uniqueProgramId = byteBuffer.getShort() & 0xFFFF;
		availNum = byteBuffer.get() & 0xFF;
		availsExpected = byteBuffer.get() & 0xFF;
	}

	@Override
	public String toString()
	{
		return eventId + (cancel ? " cancel" : (outOfNetwork ? " out" : " in") + (spliceImmediate ? " immediate" : " at " + (spliceTime != null ? spliceTime.toString() : Long.toString(utcSpliceTime)))
			+ (breakDuration >= 0 ? " duration " + breakDuration : "") + " program " + uniqueProgramId);
	}
}
