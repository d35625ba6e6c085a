/*
 * Adds a wire protocol number and a WOWZSession to OutputStream. Static helpers that accept any
 * OutputStream read and set them, so code holding a plain stream can still reach them. Subclasses
 * supply buffer access, chunked RTMP writing and encryption.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import org.apache.mina.common.ByteBuffer;
import java.util.List;

/**
 * Base of the in-memory output streams responses are written to (the VHost picks the class). Besides the bytes,
 * a stream carries the wire protocol of its connection (1 RTMP, 4 server to server) and that protocol's session.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public static final int PROTOCOL_DEFAULT = 1;

	/**
	 * Each stream starts at PROTOCOL_DEFAULT until setProtocol changes it.
	 */
	protected int protocol = PROTOCOL_DEFAULT;
	protected WOWZSession wowzSession = null;

	public static int getProtocol(OutputStream out)
	{
		// Any other stream type reports PROTOCOL_DEFAULT, so callers need no type check.
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).protocol : PROTOCOL_DEFAULT;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		// Other stream types ignore the call silently; getProtocol still returns PROTOCOL_DEFAULT
		// for them.
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		// Null both for other stream types and before a session is set.
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).wowzSession : null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	/**
	 * The written bytes as a list of buffers, in order.
	 */
	public abstract List<ByteBuffer> getBuffers();

	/**
	 * Writes len bytes of buf as the part of an RTMP message body that starts at messageOffset: before each
	 * chunkSize boundary of the body the continuation header of chunk stream cid is written. Returns the bytes written.
	 */
	public abstract int write(byte[] buf, int off, int len, int messageOffset, int chunkSize, int cid);

	/**
	 * Encrypts what was written (RTMPE); with skipFirstByte the leading byte of a tunneled response stays plain.
	 */
	public abstract void encrypt(IRTMPEncrypt encrypter, boolean skipFirstByte);
}
