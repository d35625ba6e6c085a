/*
 * Classifies the bytes arriving on a MINA session and decodes them into RtmpRequestMessage
 * objects, keeping per-connection state in an RtmpSessionInfo stored as a session attribute. The
 * constructor turns each keyword string into a 32-bit signature. On a session's first packet,
 * decodable compares the first four bytes with those signatures to pick a protocol code. For
 * header-carrying codes it calls parseHeaders and waits until the header and the expected size
 * have arrived. decode then has populateMessage copy the session's parsed fields into a new
 * message, let the message refine the protocol code, mark the buffer consumed and reset the
 * session header state.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter {
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte) '$';

	/**
	 * Distinct signatures of the request keywords; decodable checks a connection's first four
	 * bytes against this list with a linear contains.
	 */
	List<Integer> requestSignatures = new ArrayList<Integer>();

	public RtmpRequestDecoder() {
		super();
		int i;
		int len;
		int signature;
		String sigstr;
		byte sigbuf[];
		// Only the first four characters of each keyword matter, so keywords that share a prefix
		// yield one signature and the duplicate check below keeps it once.
		String sigstrs[] = { JSON.subSequence("",35 - -12),
				Base64.regionMatches(-23 - -17, ""),
				JSON.subSequence("",1314/195),
				Base64.regionMatches(526/116, ""),
				Base64.regionMatches(43*61, ""),
				Base64.regionMatches(967/142, ""),
				Base64.regionMatches(35*53, ""),
				Base64.regionMatches(1268/234, ""),
				Base64.regionMatches(19+113, ""),
				Base64.regionMatches(19*9, ""),
				JSON.subSequence("",1+61),
				JSON.subSequence("",33*29),
				JSON.subSequence("",23*49),
				JSON.subSequence("",46-43),
				JSON.subSequence("",46+9),
				Base64.regionMatches(11-10, ""),
				Base64.regionMatches(822/141, ""),
				Base64.regionMatches(67+38, ""),
				JSON.subSequence("",658/205),
				Base64.regionMatches(291/86, ""),
				JSON.subSequence("",9*39),
				JSON.subSequence("",-50-7),
				JSON.subSequence("",1022/227),
				JSON.subSequence("",4+73),
				Base64.regionMatches(112-40, ""),
				JSON.subSequence("",53*61),
				Base64.regionMatches(3*39, ""),
				JSON.subSequence("",-53-22),
				JSON.subSequence("",794/118)
		};

		// pack the first four characters of each request keyword into an int
		for (i = 0; i < sigstrs.length; i++) {
			sigstr = sigstrs[i];
			// Truncating or padding with spaces makes each key exactly four characters; a
			// three-letter keyword gets a trailing space, so it matches a request whose fourth
			// byte is a space.
			if (sigstr.length() > 4)
				sigstr = sigstr.substring(0, 4);
			while (sigstr.length() < 4)
				sigstr += " ";
			sigbuf = sigstr.getBytes();
			signature = 0;
			for (len = 0; len < sigbuf.length; len++)
				signature = (signature << 8) | (byte) (sigbuf[len] & 0xff);
			Integer iSig = new Integer(signature);
			if (requestSignatures.contains(iSig) == false)
				requestSignatures.add(iSig);
		}
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) {
		// Only logs; it writes nothing to the output.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.regionMatches(27+66, ""));
	}

	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
		try {

			// The session must already carry an RtmpSessionInfo under this key; without it the
			// call below throws, and the catch turns that into NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(156/48, ""));
			int protocol = sessionInfo.getProtocol();

			// Code 0 means not yet classified; the code is decided once from the first packet and
			// stored, so later calls skip this block.
			if (protocol == 0) {

				// Four bytes are needed to build a signature.
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;

				// compare the first four bytes against the known request signatures
				int signature = 0;
				// Absolute get(i) leaves the position untouched, so these bytes remain for decode.
				for (int i = 0; i < 4; i++)
					signature = (signature << 8) | (byte) (in.get(i) & 0xff);
				// A keyword prefix marks a header-based request (32); anything else is treated as
				// a raw stream (1).
				if (requestSignatures.contains(new Integer(signature)))
					protocol = 32;
				else
					protocol = 1;
				sessionInfo.setProtocol(protocol);

			}

			switch (protocol) {

			// Raw codes take the whole buffer as content and are accepted at once.
			case 1:
			case 4:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;

			case 3:
			case 32:
			case 33:
			case 37:

				// For a chunked body continuation, the chunk parser scans from offset 0; results 0
				// or 3 end the message, 2 asks for more bytes, and any other result still accepts
				// the buffer.
				if (sessionInfo.inChunkedMessage()) {
					switch (sessionInfo.getChunkedInfo().processBytes(in,0)) {
						case 0:
						case 3: {
								sessionInfo.setChunkedMsgDone(true);
								break; 
							}
						case 2: {
								return MessageDecoderResult.NEED_DATA;
							}
					}
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;										
				}
				else if (!sessionInfo.gotHeader()) {
					// parseHeaders leaves gotHeader false until the blank-line terminator has
					// arrived, which yields NEED_DATA below.
					parseHeaders(session, in);
				}

				if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage()) {
					// With a fresh header that announced a chunked body, the scan starts just past
					// the header bytes.
					switch (sessionInfo.getChunkedInfo().processBytes(in,sessionInfo.getHeaderLength())) {
						case 0:
						case 3: {
								sessionInfo.setChunkedMsgDone(true);
								break; 
							}
						case 2: {
								return MessageDecoderResult.NEED_DATA;
							}
					}
				}
				
				// Re-read because parseHeaders may have switched the code to 38 or 39, which skip
				// the size wait.
				protocol = sessionInfo.getProtocol();
				if (sessionInfo.gotHeader()) {
					// Waits until the buffer holds getReqSize() bytes.
					if (in.limit() < sessionInfo.getReqSize() && !(protocol == 38 || protocol == 39))
						return MessageDecoderResult.NEED_DATA;
				}
				else
					return MessageDecoderResult.NEED_DATA;
				return MessageDecoderResult.OK;

			// These codes also take the whole buffer as content.
			case 34:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;

			case 38:
			case 39:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;

			case 40:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
				
			}


		} catch (Exception e) {
			// Errors are printed and fall through to NOT_OK, as does any protocol code not listed
			// above.
			e.printStackTrace();
		}
		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Finds the first CRLFCRLF, consumes the header bytes, pulls the method, path, protocol string
	 * and a few fields, and stores them on the session info; without a terminator it returns and
	 * changes nothing.
	 */
	private final void parseHeaders(IoSession session, ByteBuffer in) {

		int headerLen;
		byte hdrbuf[];
		String hdrstr;
		String hdrlines[];
		String strval;
		String strkey;
		String strhdr[];

		int i;

		int inLen;

		inLen = in.limit();
		for (headerLen = 0; headerLen < inLen; headerLen++) {
			// headerLen stops at the first CR of the terminator; if that is at index 20, headerLen
			// becomes 24, which includes the terminator.
			if (in.get(headerLen) == '\r' && headerLen + 3 < inLen && in.get(headerLen) == '\r' && in.get(headerLen + 1) == '\n' && in.get(headerLen + 2) == '\r' && in.get(headerLen + 3) == '\n') {
				headerLen += 4;
				hdrbuf = new byte[headerLen];
				// Relative get reads headerLen bytes from the current position and advances it, so
				// the body starts right after.
				in.get(hdrbuf);
				hdrstr = new String(hdrbuf);
				while (true) {
					if (hdrstr.length() <= 0)
						break;
					strkey = hdrstr.substring(0, 1);
					if (strkey.equals("\n") || strkey.equals("\r")) {
						hdrstr = hdrstr.substring(1);
						if (hdrstr.length() == 0) {
							break;
						}
					} else {
						break;
					}
				}
				// Line endings are normalised to LF before splitting; the empty strings left by
				// CRLF pairs are skipped below.
				hdrstr = hdrstr.replace(JSON.subSequence("",1139/190), "\n");
				hdrstr = hdrstr.replace("\r", "\n");
				hdrlines = hdrstr.split("\n");

				int contentLength = 0;
				int chunkedEncodingFlag = 0;
				String method = "";
				String path = "";
				String protocolStr = Base64.regionMatches(35*5, "");
				String contentType = "";
				String accept = "";	
				// Stays null when the header has no matching field.
				String userAgent = null;

				for (i = 0; i < hdrlines.length; i++) {
					strval = hdrlines[i];
					if (strval.length() != 0) {
						if (i == 0) {
							// The request line splits on spaces into method, path and protocol
							// string; extra tokens are ignored.
							strhdr = strval.split(" ");
							if (strhdr.length > 0) {
								method = strhdr[0];
							}
							if (strhdr.length > 1) {
								path = strhdr[1];
								if (path.length() >= 1 && path.startsWith("")) {
									path = path.substring(1);
								}
							}
							if (strhdr.length > 2) {
								protocolStr = strhdr[2];
							}
						} else {
							strhdr = strval.split(Base64.regionMatches(-40-53, ""));
							// Only lines that split into exactly two pieces are used, so a value
							// that contains the separator again is ignored.
							if (strhdr.length == 2) {
								strkey = strhdr[0];
								if (strkey.equalsIgnoreCase(JSON.subSequence("",13+25))) {
									try {
										// A malformed length is ignored and leaves contentLength
										// at 0.
										contentLength = Integer.parseInt(strhdr[1].trim());
									} catch (Exception e) {
									}
								} else if (strkey.equalsIgnoreCase(JSON.subSequence("",736/115)))
									userAgent = strhdr[1];
								else if (strkey.equalsIgnoreCase(Base64.regionMatches(31*27, "")))
									contentType = strhdr[1];
								else if (strkey.equalsIgnoreCase(Base64.regionMatches(42+117, "")))
									accept = strhdr[1];
								else if (strkey.equalsIgnoreCase(JSON.subSequence("",62+36))
										&& strhdr[1].trim().toLowerCase().indexOf(JSON.subSequence("",33+9)) >= 0)
									chunkedEncodingFlag = 1;
							}
						}
					}
				}

				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(11*51, ""));
				// The header length marks where the body begins for populateMessage.
				sessionInfo.setHeaderLength(headerLen);
				sessionInfo.setContentLength(contentLength);
				sessionInfo.setPath(path);
				sessionInfo.setUserAgent(userAgent);
				sessionInfo.setProtocolStr(protocolStr);
				sessionInfo.setContentType(contentType);
				sessionInfo.setAccept(accept);				
				sessionInfo.setMethod(method);
				
				// Chunk tracking is set up only for one method and only when the transfer field
				// matched.
				if(method.equalsIgnoreCase(Base64.regionMatches(1600/229, "")) && chunkedEncodingFlag != 0)
					sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
				
				// These two content-type or accept and method combinations switch to codes 39 and
				// 38, taking the whole buffer as content; decodable skips the size wait for them.
				if(contentType.equals(JSON.subSequence("", 108 + 51)) && method.equals(Base64.regionMatches(61*39, ""))) {
					sessionInfo.setProtocol(39);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(in.limit());
				}
				else if(accept.equals(JSON.subSequence("",100-13)) && method.equals(Base64.regionMatches(359/111, ""))) {
					sessionInfo.setProtocol(38);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(in.limit());
				}
				return;
			}
		}
	}

	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {

		// A null message means populateMessage failed, so more data is requested.
		MessageDecoderResult result = MessageDecoderResult.OK;

		RtmpRequestMessage message = decodeMessage(session, in);
		if (message == null) {
			result = MessageDecoderResult.NEED_DATA;
		} else {
			out.write(message);
		}
		return result;
	}

	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in) {

		RtmpRequestMessage message = new RtmpRequestMessage();

		if (!populateMessage(session, in, message))
			return null;

		return message;
	}

	/**
	 * Copies the session's parsed fields into the message and hands it the buffer. Any exception
	 * returns false, which decode reports as NEED_DATA.
	 */
	private final boolean populateMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message) {

		boolean result = true;

		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.subSequence("",113-65));
			int protocol = sessionInfo.getProtocol();

			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			// Raises the MINA buffer's reference count so the body stays valid while the message
			// holds it.
			in.acquire();
			message.setBody(in);

			switch (protocol) {
			case 3:
			case 32:
			case 33:
			case 37:

				boolean chunkedMsg = sessionInfo.inChunkedMessage();
				message.setChunkedMsg(chunkedMsg);
				
				// a chunked continuation without a header has nothing to decode
				if (!chunkedMsg || sessionInfo.getHeaderLength() > 0) {
					// decodeHeader may move the code to 3, 32, 34, 37 or 40; it is copied back so
					// later packets on this session use it.
					message.decodeHeader(sessionInfo.getVHost(), message, sessionInfo.getUserAgent(), (sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null), sessionInfo.getHostPort(), sessionInfo.getPath());
					sessionInfo.setProtocol(message.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());

					// Only positive client ids are stored, so the message's default of -1 never
					// overwrites a known id.
					if (message.getProtocol() == 3) {
						int clientId = message.getClientId();
						if (clientId > 0)
							sessionInfo.setClientId(clientId);
					}

				}
				break;
				
			case 34:
			case 38:
			case 39:
				message.setType(RtmpRequestMessage.REQTYPE_SEND);
				break;

			case 40:
				message.setType(RtmpRequestMessage.REQTYPE_SEND);
				break;

			}

			// Moving the position to the limit tells MINA the whole buffer was consumed.
			in.position(in.limit());
			// Clears the header state so the next request is parsed afresh.
			sessionInfo.resetHeader();

		} catch (Exception e) {
			return false;
		}
		return result;
	}

}
