/*
 * Turns an RtmpResponseMessage into HTTP-style response bytes for a MINA demultiplexing encoder: a
 * status line, one line per header, an optional length line, a blank line, then the body buffers.
 * outputHeader builds the header part. encode picks one of two ways to send it, based on the
 * RtmpSessionInfo stored as a session attribute. SSL sessions go through encodeExpand, which
 * copies header and body into one buffer. Other sessions hand the header buffer and the body
 * buffer list, wrapped in a FastMinaMessage, to MINA as the extra of a one-byte placeholder
 * buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder {

	/**
	 * Holds only RtmpResponseMessage, so the demultiplexer routes just that class here; the
	 * unmodifiable wrapper keeps callers of getMessageTypes from changing it.
	 */
	private static final Set messageTypes;
	/**
	 * Carriage return and line feed; they end the status line, each header line and the whole
	 * header block.
	 */
	private static final byte crlf[];

	static {
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(set);

		crlf = new byte[] { 13, 10 };
	}

	/**
	 * Writes the header into buf and returns buf's position, which equals the header byte count
	 * when buf starts at position 0, as it does for both callers here. A null buf gets a fresh
	 * auto-expanding local buffer, so the call then only measures the header. Returns 0 without
	 * writing when isSendHeader is false. If an exception occurs, it is printed and the partial
	 * position is returned.
	 */
	public static int outputHeader(RtmpResponseMessage rtmpResponseMessage, ByteBuffer buf) {

		if (buf == null) {
			buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
		}

		if (!rtmpResponseMessage.isSendHeader())
			return 0;

		try {
			// Every string part of the header goes through this encoder for the default charset
			// that MINA reports.
			CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
			
			// Status line: protocol, response code and status text
			buf.putString(rtmpResponseMessage.getProtocolStr() + " ", encoder);
			buf.putString(String.valueOf(rtmpResponseMessage.getResponseCode()), encoder);
			String statusMsg = HTTPUtils.statusCodeToStr(rtmpResponseMessage.getResponseCode());
			buf.putString(" " + statusMsg, encoder);
			buf.put(crlf);
			
			// Headers
			Iterator<Map.Entry<String, String>> iter=rtmpResponseMessage.getHeaders().entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> pairs=iter.next();
				buf.putString(pairs.getKey(), encoder);
				buf.putString(Base64.regionMatches(78 + 26, ""), encoder);
				buf.putString(pairs.getValue(), encoder);
				buf.put(crlf);
			}

			boolean forceContentLength = false;
			long contentLength = 0;
			// The body length only counts when the body is sent
			if (rtmpResponseMessage.isSendBody())
				contentLength = rtmpResponseMessage.getBodyLength();
			// A forced content length overrides the body length
			long forcedContentLength = rtmpResponseMessage.getForcedContentLength();
			if (forcedContentLength >= 0) {
				contentLength = forcedContentLength;
				forceContentLength = true;
			}
			// A length that is not forced is written even when it is 0, and getBodyLength is never
			// negative. A forced length of 0 suppresses the line. Example: forced 0 with a
			// 500-byte body writes no length line, while no force and no body writes 0.
			if ((!forceContentLength && contentLength >= 0) || (forceContentLength && contentLength > 0)) {
				buf.putString(Base64.regionMatches(608 / 119, ""), encoder);
				buf.putString(String.valueOf(contentLength), encoder);
				buf.put(crlf);
			}
			
			// This empty line ends the header block.
			buf.put(crlf);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return buf.position();
	}

	/**
	 * Writes the header and body into one auto-expanding buffer and sends it as a single message.
	 * The starting capacity is the body size plus 1024, so the buffer only grows when the header
	 * is larger than that margin.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception { 
		RtmpResponseMessage rtmpResponseMessage = (RtmpResponseMessage) message;

		
		ByteBuffer buf = ByteBuffer.allocate(rtmpResponseMessage.getContentLength() + 1024);
		buf.setAutoExpand(true);

		try {
			// First Line and Headers
			outputHeader(rtmpResponseMessage, buf);

			// Body
			if (rtmpResponseMessage.isSendBody()) {
				int bytes = 0;
				int bytes2 = 0;
				// Appends the body buffers in list order; put reads each buf2 from its position to
				// its limit.
				for (ByteBuffer buf2 : rtmpResponseMessage.getBodyList()) {
					bytes = buf.limit() - buf.position();
					buf.put(buf2);
					bytes2 += bytes;
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		// Flip makes the written bytes the readable range before MINA receives the buffer.
		buf.flip();

		out.write(buf);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		// SSL sessions take the single-buffer path; the session must already carry its
		// RtmpSessionInfo attribute when encoding starts.
		if (((RtmpSessionInfo) session.getAttribute(JSON.subSequence("", -20 - -29))).isSSL()) {
			encodeExpand(session, message, out);
			return;
		}

		try {
			
			RtmpResponseMessage rtmpResponseMessage = (RtmpResponseMessage) message;

			ByteBuffer buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
			outputHeader(rtmpResponseMessage, buf);

			int bodyLength = 0;
			
			// Total byte count given to FastMinaMessage: header bytes plus body size. Example: a
			// 180-byte header and a 4000-byte body give 4180.
			bodyLength = buf.position() + rtmpResponseMessage.getContentLength();
			buf.flip();

			
			List<ByteBuffer> bufList=rtmpResponseMessage.getBodyList();
			// With the body suppressed, its buffers are cleared from the list, so only the header,
			// if any, remains.
			if(!rtmpResponseMessage.isSendBody())
			{
				bufList.clear();
			}
			if(rtmpResponseMessage.isSendHeader())
			{
				// The header buffer is inserted at index 0 so it is written ahead of the body
				// buffers.
				bufList.add(0,buf);
			}

			// One-byte placeholder that carries header and body buffers as its extra
			ByteBuffer byteBuf = ByteBuffer.allocate(1,false);
			
			byteBuf.setExtra(new FastMinaMessage(bufList,bodyLength));
			byteBuf.put((byte)0);
			byteBuf.flip();
			out.write(byteBuf);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Set getMessageTypes() {
		return messageTypes;
	}

}
