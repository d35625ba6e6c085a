/*
 * Collects the SEI messages of one H.264 frame so they can be inspected or removed, then written
 * back. The static extract methods walk the length prefixed NAL units, unescape each SEI unit and
 * split it into messages; injectSEIMessages encodes the remaining messages as a single SEI NAL
 * unit and rebuilds the frame around it. removeMessage sets the modified flag and rewriting the
 * packet clears it.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * the SEI messages of one H.264 frame: read from its SEI NAL units and written back as one SEI NAL unit
 */
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void removeMessage(int index)
	{
		messages.remove(index);
		modified = true;
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/*
	 * the SEI messages of a video packet (5 byte FLV video header, then length prefixed NAL units)
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		// A packet of 5 bytes or less gives null, while a packet with NAL units but no SEI unit
		// gives an empty collection.
		if (packet.getSize() <= 5)
			return null;
		H264SEIMessages ret = extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
		return ret == null ? new H264SEIMessages() : ret;
	}

	/*
	 * the SEI messages of length prefixed NAL units; null when there is no SEI NAL unit
	 */
	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		H264SEIMessages ret = null;
		int pos = 0;
		int seiUnitID = 0;
		// Each step needs the length prefix plus at least one byte; a zero or overlong length ends
		// the walk and the units after it are not looked at.
		while (pos + nalUnitLen < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > len)
				break;
			if ((buffer[offset + pos + nalUnitLen] & 0x1F) == 6)
			{
				if (ret == null)
					ret = new H264SEIMessages();
				// Each SEI unit gets a running ID starting at 0, stored in every message read from
				// it.
				extractSEIMessagesFromSEIUnit(ret, seiUnitID++, buffer, offset + pos + nalUnitLen, nalLen);
			}
			pos += nalUnitLen + nalLen;
		}
		return ret;
	}

	/*
	 * reads the sei_message()s of one SEI NAL unit (NAL header byte first)
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] buffer, int offset, int len)
	{
		// Skips the NAL header byte and removes emulation prevention bytes, so payload offsets
		// refer to the new RBSP array.
		byte[] rbsp = H264Utils.nalUnescape(buffer, offset + 1, len - 1);
		int pos = 0;
		// A 0x80 byte where a message would start is the rbsp_trailing_bits and ends the list.
		while (pos < rbsp.length && (rbsp[pos] & 0xFF) != 0x80)
		{
			int payloadType = 0;
			// Type and size are each a run of FF bytes adding 255 apiece plus a final byte, e.g.
			// FF FF 05 gives 515.
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xFF;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xFF;
			// A truncated message stops reading; messages already added are kept.
			if (pos + payloadSize > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			messages.addMessage(message);
			pos += payloadSize;
		}
	}

	/*
	 * one SEI NAL unit (header byte, escaped payload) holding all the messages
	 */
	private byte[] toSEINALUnit()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			// Writes type and length in the same FF run form the reader parses, e.g. length 300
			// becomes FF 2D.
			for (int value : new int[] {message.getPayloadType(), message.getPayloadLen()})
			{
				for (; value >= 255; value -= 255)
					out.write(0xFF);
				out.write(value);
			}
			out.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		out.write(0x80); // rbsp_trailing_bits
		byte[] rbsp = out.toByteArray();
		// Escaping covers the whole RBSP including the trailing byte, so the payload cannot form a
		// start code.
		byte[] escaped = H264Utils.nalEscape(rbsp, 0, rbsp.length);
		byte[] nalUnit = new byte[escaped.length + 1];
		nalUnit[0] = 0x06;
		System.arraycopy(escaped, 0, nalUnit, 1, escaped.length);
		return nalUnit;
	}

	/*
	 * the NAL units with the SEI NAL units replaced by one holding these messages (after an access unit delimiter)
	 */
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList ret = new PacketFragmentList();
		// With no messages left no SEI unit is built, and the original SEI units are simply
		// dropped.
		byte[] seiUnit = messages.isEmpty() ? null : toSEINALUnit();
		int pos = 0;
		while (pos + nalUnitLen < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > len)
				break;
			int nalType = buffer[offset + pos + nalUnitLen] & 0x1F;
			// The new SEI unit goes before the first unit that is not an access unit delimiter, so
			// a leading AUD stays first; every original SEI unit is left out.
			if (seiUnit != null && nalType != 9)
			{
				addNALUnit(ret, seiUnit, nalUnitLen);
				seiUnit = null;
			}
			if (nalType != 6)
				ret.addPacketFragment(new PacketFragment(buffer, offset + pos, nalUnitLen + nalLen));
			pos += nalUnitLen + nalLen;
		}
		// When the frame held only AUDs or no readable units, the SEI unit is appended at the end.
		if (seiUnit != null)
			addNALUnit(ret, seiUnit, nalUnitLen);
		return ret;
	}

	private static void addNALUnit(PacketFragmentList list, byte[] nalUnit, int nalUnitLen)
	{
		byte[] lenBytes = new byte[nalUnitLen];
		BufferUtils.intToByteArray(nalUnit.length, lenBytes, 0, nalUnitLen);
		list.addPacketFragment(new PacketFragment(lenBytes, 0, nalUnitLen));
		list.addPacketFragment(new PacketFragment(nalUnit, 0, nalUnit.length));
	}

	/*
	 * writes the messages back into the video packet
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet.getSize() <= 5)
			return;
		byte[] frame = injectSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen).toByteArray();
		// The 5 byte FLV video header is copied unchanged ahead of the rebuilt NAL units.
		byte[] data = new byte[frame.length + 5];
		System.arraycopy(packet.getData(), 0, data, 0, 5);
		System.arraycopy(frame, 0, data, 5, frame.length);
		packet.setDataBuffer(data);
		modified = false;
	}
}
