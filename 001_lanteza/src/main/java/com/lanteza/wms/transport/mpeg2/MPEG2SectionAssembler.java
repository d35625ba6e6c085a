/*
 * Rebuilds PSI sections from the payloads of transport packets on one PID. processMpeg2Packet
 * reports or skips the adaptation field, drops duplicate packets, notes counter gaps, then copies
 * the payload and feeds it through append, which fills the current section. append asks the
 * listeners once per section whether they want it, and when the section is complete it delivers
 * the section to those that said yes, along with the gap flag. section, deliverTo and the counter
 * are unsynchronized state, so packets must be fed in stream order from one thread.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// gathers the PSI sections carried on one PID (ISO/IEC 13818-1 2.4.4): follows pointer_field and continuity_counter,
// asks the listeners once the first headerLengthMin bytes of a section are in, and hands the whole section to those that want it
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * Bytes a section must hold before listeners are asked about it; the default of 3 covers
	 * table_id and the section_length field.
	 */
	private int headerLengthMin = 3;
	private boolean adaptationHeaders = false;
	/**
	 * Stays -1 until the first packet with a payload, so that packet is never flagged as a gap.
	 */
	private int continuityCounter = -1;
	/**
	 * Set by a counter gap and reported with the next completed section, then cleared; a payload
	 * unit start also clears it.
	 */
	private boolean discontinuity = false;
	private MPEG2Section section = null;
	private List<IMPEG2SectionListener> deliverTo = null;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = headerLengthMin;
	}

	public void notifyAdaptationHeaders(boolean adaptationHeaders)
	{
		this.adaptationHeaders = adaptationHeaders;
	}

	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			if (adaptationHeaders)
			{
				AdaptationField af = packet.adaptationFieldRead();
				if (af != null)
				{
					for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
						listener.adaptationHeader(af);
				}
			}
			else
			{
				// Without parsing, the first payload byte is adaptation_field_length, and that
				// many bytes are skipped to reach the payload.
				int adaptationFieldLength = packet.payloadRead();
				if (adaptationFieldLength > 0)
					packet.payloadSkip(adaptationFieldLength);
			}
		}
		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) == 0)
			return;

		if (continuityCounter >= 0)
		{
			if (packet.continuityCounter == continuityCounter)
				return; // duplicate packet
			// The expected counter is the previous one plus one, modulo 16, so 15 is followed by
			// 0; any other value marks a gap, but the packet is still used.
			if (packet.continuityCounter != ((continuityCounter + 1) & 0x0F))
				discontinuity = true;
		}
		continuityCounter = packet.continuityCounter;

		int avail = packet.payloadAvailable();
		if (avail <= 0)
			return;
		byte[] data = new byte[avail];
		packet.payloadRead(data, 0, avail);

		int pos = 0;
		if (packet.PUSI)
		{
			// pointer_field counts the bytes that finish the open section before the next one
			// starts; for example, pointer 10 sends bytes 1 to 10 to the open section and starts
			// the next section at offset 11.
			int pointer = data[0] & 0xFF;
			pos = 1;
			if (section != null)
				append(data, pos, Math.min(pointer, avail - pos));
			section = null; // a section still open here was cut short
			pos += pointer;
			discontinuity = false;
		}
		else if (section == null)
			return; // no section start seen yet

		while (pos < avail)
		{
			if (section == null)
			{
				if ((data[pos] & 0xFF) == 0xFF)
					break; // stuffing to the end of the packet
				section = new MPEG2Section();
				deliverTo = null;
			}
			int written = append(data, pos, avail - pos);
			// A write that takes no bytes ends the loop, so it cannot spin on the same position.
			if (written <= 0)
				break;
			// pos moves only by what write accepted, so the remaining bytes start the next section
			// in the same packet.
			pos += written;
		}
	}

	private int append(byte[] data, int offset, int length) throws IOException
	{
		if (length <= 0)
			return 0;
		int written = section.write(Arrays.copyOfRange(data, offset, offset + length));

		// section_length counts the bytes after the 3-byte header, so a section_length of 13 is
		// complete at 16 bytes; the length is only trusted when it is not negative.
		boolean complete = section.getSectionLength() >= 0 && section.bytesWritten() >= section.getSectionLength() + 3;
		// Listeners are asked once per section, when headerLengthMin bytes are in, or earlier if
		// the section is already complete; only those that return true get sectionNotify.
		if (deliverTo == null && (complete || section.bytesWritten() >= headerLengthMin))
		{
			deliverTo = new ArrayList<IMPEG2SectionListener>();
			for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
			{
				if (listener.headerNotify(section))
					deliverTo.add(listener);
			}
		}
		if (complete)
		{
			MPEG2Section done = section;
			// The section is cleared before the callbacks, so the next bytes start a fresh
			// section.
			section = null;
			for (IMPEG2SectionListener listener : deliverTo)
				listener.sectionNotify(done, discontinuity);
			discontinuity = false;
		}
		return written;
	}
}
