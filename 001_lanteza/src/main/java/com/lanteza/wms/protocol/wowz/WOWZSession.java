/*
 * Frames messages of protocol 4 on a stream and keeps the negotiated version. An outgoing message
 * needs updateFlags, then writeHeader and the body between sendStart and sendStop, which count it.
 * wrapWrite cuts raw RTMP bytes into protocol messages. parseHeader reads incoming headers, and
 * handleProtocolMessage or handleMessage then decides whether the session continues.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/*
 * One session of the server to server protocol: writes and parses the message headers (see WOWZHeader)
 */
public class WOWZSession
{
	public static final int VERSION = 1;
	public static final int PROTOCOL_MSG_VERSION = 1;
	public static final int PROTOCOL_MSG_RAW = 2;
	public static final int MAX_PROTOCOL_MSG_SIZE = 512;

	private int version = VERSION;
	private int peerVersion = 0;
	private int sessionId = 0;
	private long messagesSent = 0;
	private long messagesReceived = 0;

	public WOWZSession(int peerVersion, int sessionId)
	{
		this.peerVersion = peerVersion;
		// The version in use is the lower of ours and the peer's, so a peer at 0 yields 0.
		this.version = Math.min(VERSION, peerVersion);
		this.sessionId = sessionId;
	}

	public int getVersion()
	{
		return version;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public int getHeaderSize(byte flags)
	{
		// 8 fixed bytes (flags, cid, type, size) plus the timecode and the optional src: flags
		// 0x30 give 8 + 8 + 4 = 20, and flags 0 give 12.
		int size = 8 + (((flags & WOWZHeader.FLAG_LONGTIMECODE) != 0) ? 8 : 4);
		if ((flags & WOWZHeader.FLAG_SRC) != 0)
			size += 4;
		return size;
	}

	public WOWZHeader parseHeader(byte[] data, int offset, int len)
	{
		// Returns null until the whole header is in, so the caller can wait for more bytes; len is
		// checked before data[offset] is read.
		if (len < 1 || len < getHeaderSize(data[offset]))
			return null;

		WOWZHeader header = new WOWZHeader();
		header.flags = data[offset];
		header.readFlags();
		int pos = offset + 1;
		header.cid = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		header.type = 0xFF & data[pos++];
		header.size = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int tcLen = ((header.flags & WOWZHeader.FLAG_LONGTIMECODE) != 0) ? 8 : 4;
		header.timecode = BufferUtils.byteArrayToLong(data, pos, tcLen);
		pos += tcLen;
		if ((header.flags & WOWZHeader.FLAG_SRC) != 0)
			header.src = BufferUtils.byteArrayToInt(data, pos, 4);
		return header;
	}

	public int writeHeader(OutputStream out, WOWZHeader header)
	{
		// The buffer size follows flags, so updateFlags must have run first. The header goes out
		// in one write, and an IOException comes back unchecked.
		byte[] buffer = new byte[getHeaderSize(header.flags)];
		buffer[0] = header.flags;
		BufferUtils.intToByteArray(header.cid, buffer, 1, 2);
		buffer[3] = (byte)header.type;
		BufferUtils.intToByteArray(header.size, buffer, 4, 4);
		int tcLen = ((header.flags & WOWZHeader.FLAG_LONGTIMECODE) != 0) ? 8 : 4;
		BufferUtils.longToByteArray(header.timecode, buffer, 8, tcLen);
		if ((header.flags & WOWZHeader.FLAG_SRC) != 0)
			BufferUtils.intToByteArray(header.src, buffer, 8 + tcLen, 4);
		try
		{
			out.write(buffer);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return buffer.length;
	}

	// a message goes out whole behind its header: nothing frames it, the session counts it
	public int sendStart(OutputStream out)
	{
		return 0;
	}

	public int sendStop(OutputStream out)
	{
		messagesSent++;
		return 0;
	}

	// raw RTMP bytes (control messages) go to the peer as a protocol message, which it reads past
	public int wrapWrite(OutputStream out, byte[] data, int offset, int len)
	{
		int written = 0;
		int pos = 0;
		while (pos < len)
		{
			WOWZHeader header = new WOWZHeader();
			header.isProtocol = true;
			header.type = PROTOCOL_MSG_RAW;
			// Slices hold at most 512 bytes: 1200 bytes go out as 512, 512 and 176, each behind a
			// 12-byte header, so 1236 is returned. A len of 0 writes nothing.
			header.size = Math.min(len - pos, MAX_PROTOCOL_MSG_SIZE);
			header.updateFlags();
			written += sendStart(out);
			written += writeHeader(out, header);
			try
			{
				out.write(data, offset + pos, header.size);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			written += header.size;
			written += sendStop(out);
			pos += header.size;
		}
		return written;
	}

	/**
	 * Counts the message and lets the session continue, whatever the message holds.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		messagesReceived++;
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
	}

	// protocol messages carry session settings: type 1 is the peer's version (4 bytes); type 2 raw RTMP bytes, read past
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		if (header.type == PROTOCOL_MSG_RAW)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
		// A version message shorter than 4 bytes falls through to the disconnect for its type,
		// "type:1".
		if (header.type == PROTOCOL_MSG_VERSION && len >= 4)
		{
			peerVersion = BufferUtils.byteArrayToInt(data, offset, 4);
			// A peer version of 2 gives 1 and the session goes on; 0 gives 0 and a disconnect with
			// "version:0".
			version = Math.min(VERSION, peerVersion);
			if (version >= 1)
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "version:" + peerVersion);
		}
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "type:" + header.type);
	}
}
