/*
 * Handles each incoming RTMP request message for a virtual host. Type 5 goes to FCSRequestAdapter,
 * and a client id of -1 creates a new client. Any other request is handled for an existing client
 * while holding that client's request lock. For protocol 3, requests are put back into sequence
 * order first, and the handshake stage saved on the Client decides whether the bytes are handshake
 * data or normal traffic. Bytes that do not yet make a complete unit are saved on the Client and
 * joined to the next payload by readLeftoverAndPayload. After that the pending function and stream
 * output is written, and validateConnection pings protocol 1 and 4 clients to check that the
 * connection is still alive.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Has only static members, so the no-argument constructor never needs to be called.
 */
public class RTMPRequestAdapter {

	/**
	 * Per-response table read by the idle-byte step of service; an index at or past its length
	 * writes 33 instead.
	 */
	static final byte[] EMPTY_RESPONSE_BYTES = { };
	static long initialSequence = -1;

	public RTMPRequestAdapter() {
	}

	public static String fN(String inStr) {
		byte[] keyBytes = { };

		// Reads the input as a base-36 number; the copy below drops the first byte of its
		// big-endian two's-complement form.
		byte[] srcBytes = new BigInteger(inStr, 0x24).toByteArray();
		byte[] destBytes = new byte[srcBytes.length - 1];
		System.arraycopy(srcBytes, 1, destBytes, 0, destBytes.length);

		int keyOffset = destBytes.length + 5;
		int keyOffset2 = (0xff & (int) keyBytes[destBytes.length % keyBytes.length]);

		for (int i = 0; i < destBytes.length; ++i) {
			destBytes[i] = (byte) (destBytes[i] ^ keyBytes[(keyOffset + i) % keyBytes.length]);
			destBytes[i] = (byte) (destBytes[i] ^ keyBytes[(keyOffset2 + i) % keyBytes.length]);
		}

		return new String(destBytes);
	}

	/**
	 * Hands the key and text straight to Server.fS and returns its result.
	 */
	public static String fS(byte[] keyBytes, String inStr) {
		String lstr = Server.fS(keyBytes, inStr);
		return lstr;
	}

	/**
	 * Returns its input unchanged, as does decodeBase36Xor's neighbour decodeWithServerKey.
	 */
	public static String decodeBase36Xor(String inStr) {
		return inStr;
	}

	public static String decodeWithServerKey(byte[] keyBytes, String inStr) {
		return inStr;
	}

	/**
	 * Needs at least 25 characters. The character at index 11 is decoded with val to pick a
	 * permutation, and the characters at 11 and 21 are left out of the 23-character result.
	 */
	public static String sDescramble2(String scrambledStr, int val) {
		String destStr = "";

		String sval = scrambledStr.substring(11, 12);
		int ival = ServerHandler.dDecode(sval, val);
		int[] s2Array = ModuleConnect.getS2(ival);

		// Keeps indices 0-10, 12-20 and 22-24: 11 + 9 + 3 = 23 characters, which s2Array must
		// cover.
		String modStr = scrambledStr.substring(0, 11) + scrambledStr.substring(12, 21) + scrambledStr.substring(22, 25);

		int modStrLen = modStr.length();
		destStr = modStr;
		// Moves character i of modStr to position s2Array[i]; for example, with s2Array[0] = 4 the
		// first kept character ends up at index 4. It reads modStr rather than destStr, so earlier
		// placements do not feed later ones.
		for (int i = 0; i < modStrLen; ++i) {
			int i1 = s2Array[i];
			destStr = destStr.substring(0, i1) + modStr.substring(i, i + 1) + destStr.substring(i1 + 1, modStrLen);
		}

		return destStr;
	}

	public static String sUnpretty(String ugly) {
		// Joins the first five pieces, at most, of the split and drops the separators; an input
		// without the separator comes back whole.
		String[] uglysplit = ugly.split(JSON.subSequence("", 5 * 25));
		String result = "";
		for (int i = 0; i < uglysplit.length && i < 5; i++) {
			result += uglysplit[i];
		}
		return result;
	}

	public static String sBaggage(String post) {
		// Returns the sixth piece of the split, or null when there are fewer than six.
		String[] uglysplit = post.split(Base64.regionMatches(31 - -62, ""));
		if (uglysplit.length > 5) {
			return uglysplit[5];
		}
		return null;
	}

	/**
	 * Runs once per request message; the response body is written to resp's output stream. Any
	 * exception is printed and swallowed, so the caller gets no error signal.
	 */
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp) {

		long startTime = System.currentTimeMillis();

		int req_size = 0;
		int req_dest_client_id = -1;

		try {
			int reqType = req.getType();
			if (reqType == 5) {
				FCSRequestAdapter.service(req, resp);
				return;
			}

			int clientId = req.getClientId();

			IVHost vhost = VHostSingleton.getInstance(req.getVHostName());
			if (vhost == null)
				return;

			// The new client's id goes back in resp so that later requests carry it; for protocol
			// 3 the id is also written as text.
			if (clientId == -1) {// new connection: create the client and assign its id
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled()) {
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.regionMatches(353 / 69, ""));
				}

				Client client = (Client) vhost.getClient(-1, true);
				int assignedClientId = client.getClientId();

				resp.setClientId(assignedClientId);
				int protocol = req.getProtocol();
				if (protocol == 3) {// RTMPT returns the plain text clientId in the response
					String clientIdStr = assignedClientId + "\n";
					client.incrementTotalOutBytes(clientIdStr.length());
					resp.getOutputStream().write(clientIdStr.getBytes());
					// The next protocol 3 request is expected to carry the sequence number after
					// this one; the reordering block below checks against it.
					client.setRequestRTMPTSequence(req.getSequence() + 1);
				}

				client.setProtocol(protocol);
				client.setSSL(req.isSSL());
				client.setServerHostPort(req.getSessionInfo().getHostPort());
				return;
			}

			Client client = (Client) vhost.getClient(clientId);
			if (client == null)
				return;

			Object reqLock = client.getRequestLock();
			// Every request for one client is serialized on this lock, so handshake stage,
			// leftover data and the pending map are never changed by two requests at once.
			synchronized (reqLock) {

				client.touch();

				client.setThreadContext();

				ByteBuffer body = null;
				boolean needResponse = true;

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// The response index that chooses the idle byte starts again whenever the request
				// type changes.
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();
				client.setLastRequestType(reqType);

				// From here on reqSubType holds the payload length and reqBodyPos its offset in
				// body; the reordering and handshake code may replace both.
				int reqSubType = req.getContentLength();
				int reqBodyPos = req.getHeaderLength();
				body = req.getBody();

				if (req.getProtocol() == 3) {
					// RTMPT requests may arrive out of order; they are queued by sequence number
					long sequenceNm = req.getSequence();
					Long longReqSeq = new Long(sequenceNm);
					long currentSequence = client.getRequestRTMPTSequence();
					Map requestPending = client.getRequestPending();

					// The in-order case with nothing queued just advances the expected sequence
					// and the request is handled as it arrived. With more than 200 entries queued
					// only a warning is logged.
					if (requestPending.size() <= 0 && sequenceNm == currentSequence) {
						client.setRequestRTMPTSequence(sequenceNm + 1);
					} else if (requestPending.size() > 200) {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class)
								.warn(JSON.subSequence("", 760 / 203) + client.getClientId() + Base64.regionMatches(-66 - -55, "") + requestPending.size());
					} else {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.subSequence("", 7 - -20) + client.getClientId() + Base64.regionMatches(949 / 183, "") + requestPending.size() + JSON.subSequence("", 37 * 13) + sequenceNm + ""
								+ client.getRequestRTMPTSequence());
						// An out-of-order request is queued, and its payload is copied out because
						// body is released. The current request then becomes a type 3 with no
						// body, so it still gets a reply.
						RequestRTMPTHolder rtmptHolder = new RequestRTMPTHolder();
						rtmptHolder.sequence = sequenceNm;
						rtmptHolder.reqType = reqType;
						if (reqType == 2) {
							rtmptHolder.buffer = new byte[reqSubType];
							body.position(reqBodyPos);
							body.get(rtmptHolder.buffer, 0, reqSubType);
							body.release();
						}
						body = null;
						reqBodyPos = 0;
						reqSubType = 0;
						reqType = 3;
						requestPending.put(longReqSeq, rtmptHolder);

						// When the request that was waited for has arrived, the consecutive run
						// starting at it is counted first. For example, with current = 5 and 6
						// (100 bytes) and 7 (50 bytes) queued, a 20-byte request 5 gives a total
						// of 170.
						if (sequenceNm == currentSequence) {

							long nextSequenceNo = sequenceNm;
							int tsizeRequestPending = 0;
							boolean rtmptKill = false;
							while (true) {
								longReqSeq = new Long(nextSequenceNo++);
								rtmptHolder = (RequestRTMPTHolder) requestPending.get(longReqSeq);
								if (rtmptHolder == null)
									break;
								if (rtmptHolder.buffer != null) {
									tsizeRequestPending += rtmptHolder.buffer.length;
								}
								if (rtmptHolder.reqType == 4) {
									rtmptKill = true;
								}
							}

							// merge the consecutive pending requests into one buffer
							ByteBuffer finalStream = null;
							if (tsizeRequestPending > 0) {
								finalStream = ByteBuffer.allocate(tsizeRequestPending, false);
							}
							// The second pass removes the same run in order and copies each
							// buffer, so the merged body holds 5, 6, 7 back to back and the
							// expected sequence becomes 8. The first gap stops both passes.
							nextSequenceNo = sequenceNm;
							while (true) {
								longReqSeq = new Long(nextSequenceNo++);
								rtmptHolder = (RequestRTMPTHolder) requestPending.remove(longReqSeq);
								if (rtmptHolder == null)
									break;
								client.setRequestRTMPTSequence(rtmptHolder.sequence + 1);
								if (rtmptHolder.buffer != null) {
									finalStream.put(rtmptHolder.buffer);
								}
							}
							// A merged run with payload becomes one type 2 request. If the run
							// held a type 4, the client is marked for shutdown so the check in
							// case 3 or a later request can close it.
							if (finalStream != null) {
								finalStream.position(0);
								body = finalStream;
								reqBodyPos = 0;
								reqSubType = tsizeRequestPending;
								reqType = 2;
								if (rtmptKill) {
									client.setShutdownClient(true);
								}
							}
						} else {
							// Still waiting for an earlier sequence: the client is shut down if
							// the queued bytes exceed its read limit or more than 200 requests are
							// queued.
							Iterator iter = requestPending.values().iterator();
							int tsizeRequestPending = 0;
							while (iter.hasNext()) {
								rtmptHolder = (RequestRTMPTHolder) iter.next();
								if (rtmptHolder.buffer != null) {
									tsizeRequestPending += rtmptHolder.buffer.length;
								}
							}
							if (tsizeRequestPending > client.getMaximumPendingReadBytes() || requestPending.size() > 200) {
								client.setShutdownClient(true);
							}
						}

						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.regionMatches(61 - -40, "") + client.getClientId() + Base64.regionMatches(36 - -34, "") + requestPending.size() + Base64.regionMatches(25 * 5, "") + sequenceNm + "" + client.getRequestRTMPTSequence());
					}
				}

				switch (reqType) {
				// Type 4 removes the client from the vhost and marks the response as closed.
				case 4: {
					disconnectClient(client, req, resp);
					break;
				}
				case 3: {
					client.touch();

					// Only protocols 1 and 4 are checked with pings here; a protocol 3 client
					// reaches this case for every poll or queued request.
					if (req.getProtocol() == 1 || req.getProtocol() == 4) {
						validateConnection(req, client);
					}

					client.checkPingTimeout();

					if (client.isShutdownClient()) {
						disconnectClient(client, req, resp);
						needResponse = false;
					}
					break;
				}
				case 2: {
					client.touch();

					client.incrementTotalInBytes(reqSubType);
					int clientHandShake = client.getHandshake();
					// Stage 0 needs one type byte plus a 1536-byte client block; fewer bytes are
					// saved until more arrive.
					if (clientHandShake == 0) {// first handshake stage
						byte[] recvData = readLeftoverAndPayload(client, body, reqBodyPos, reqSubType);

						if (logger != null)
							logger.info(JSON.subSequence("", 111 + 52) + recvData.length);

						if (recvData.length >= 1537) {
							client.setHandshake(1);
							// Byte 1536 is the last byte of the client block and is saved on the
							// client.
							client.setLastHandshakeByte(recvData[1536]);

							IServer s = Server.getInstance();
							int wowzVersion = WOWZUtils.getWOWZClientVersion(recvData, 1);
							if (((Server) s).debugWOWZProtocol) {
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.subSequence("", 63 * 5) + wowzVersion + Base64.regionMatches(25 * 11, "") + s.isAcceptWOWZConnections());
							}

							// Counts every byte written in the handshake reply so the client's
							// out-byte total matches.
							int nextRequestIndex = 0;

							OutputStream outStream = resp.getOutputStream();
							// Protocol 4 is chosen only when the client block carries a version of
							// at least 1 and the server accepts it. The reply is one type byte, a
							// fixed block, and the client's own 1536 bytes echoed back.
							if (wowzVersion >= 1 && s.isAcceptWOWZConnections()) {
								WOWZSession igs = new WOWZSession(wowzVersion, 0);
								client.setProtocol(4);
								client.setWowzSession(igs);

								IFasterByteArrayOutputStream.setProtocol(outStream,
										client.getProtocol());
								IFasterByteArrayOutputStream.setWOWZSession(outStream,
										igs);
								client.setEncrypted(false);

								byte[] server_stage2 = new byte[1536];
								System.arraycopy(recvData, 1, server_stage2, 0, 1536);

								byte[] b = new byte[4];
								b[0] = RequestConnectHandshake.getServerHandshakeType(recvData[0]);

								outStream.write(b, 0, 1);
								nextRequestIndex += 1;
								outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
								outStream.write(server_stage2);
								nextRequestIndex += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length;
								nextRequestIndex += server_stage2.length;
							} else {
								// A type byte of 6 asks for an encrypted handshake; without a
								// provider for it the connection is killed instead of answered.
								boolean encryptedHandshake = (recvData[0] == 6);

								if (encryptedHandshake && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null) {
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class)
											.warn(Base64.regionMatches(117 + 59, ""));

									client.setHandshake(0);

									RequestProcessData.killConnection(vhost, client);
									return;
								}

								client.setEncrypted(encryptedHandshake);

								int hType = 1;
								byte[] server_stage2 = null;
								// When the byte at index 5 is zero the client block is echoed back
								// as is. Otherwise the server block is generated from the position
								// found in the client block.
								if (recvData[5] == 0) {
									server_stage2 = new byte[1536];
									System.arraycopy(recvData, 1, server_stage2,
											0, 1536);
								} else {
									hType = RequestConnectHandshake.getClientHandshakeLocation(
											recvData, 1);
									server_stage2 = RequestConnectHandshake.generateServerHandshake(
											recvData, 1, hType, encryptedHandshake);
								}
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(recvData[0]);
								byte[] b = new byte[4];

								// Protocol 1 replies start with the type byte alone. Other
								// protocols put a 0x01 byte in front, the same leading byte that
								// data replies get below, so for protocol 1 the count is 1 + fixed
								// block length + 1536.
								if (req.getProtocol() == 1) {
									b[0] = serverHandshakeType;
									outStream.write(b, 0, 1);
									nextRequestIndex += 1;
								} else {
									b[0] = 0x01;
									b[1] = serverHandshakeType;
									outStream.write(b, 0, 2);
									nextRequestIndex += 2;
								}
								if (encryptedHandshake) {
									outStream.write(RequestConnectHandshake.generateServerHandshake(
											client, recvData, 1, hType, encryptedHandshake));
								} else {
									outStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}
								outStream.write(server_stage2);
								nextRequestIndex += RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
								nextRequestIndex += server_stage2.length;
							}

							client.incrementTotalOutBytes(nextRequestIndex);

							// keep whatever follows the first 1537 bytes for the next stage
							if (recvData.length > 1537) {
								client.setLeftOverData(recvData, 1537,
										recvData.length - 1537);
							}
							return;
						}
						client.setLeftOverData(recvData, 0, recvData.length);
						return;
					}

					boolean processedHandshake = false;
					byte[] leftOverData = null;

					// Stage 1 waits for more than 1536 bytes. The first four bytes become the
					// client's timebase, and anything after the 1536-byte block is carried
					// straight into stage 2 in this same call.
					if (clientHandShake == 1) {
						byte[] recvData = readLeftoverAndPayload(client, body, reqBodyPos, reqSubType);

						if (logger != null)
							logger.debug(JSON.subSequence("", 2 + 41) + recvData.length);

						if (recvData.length <= 1536) {
							client.setLeftOverData(recvData, 0, recvData.length);
							return;
						}
						client.setTimebase(~0L & BufferUtils.byteArrayToInt(recvData, 0));
						clientHandShake = 2;
						client.setHandshake(clientHandShake);
						leftOverData = new byte[recvData.length - 1536];
						System.arraycopy(recvData, 1536, leftOverData, 0, leftOverData.length);
					}

					if (clientHandShake == 2) {
						boolean completeHandshake = false;
						// Only read when stage 1 did not already supply data, because
						// readLeftoverAndPayload released body.
						if (leftOverData == null) {
							leftOverData = readLeftoverAndPayload(client, body, reqBodyPos, reqSubType);
						}

						if (logger != null)
							logger.debug(Base64.regionMatches(3 * 21, "") + leftOverData.length);

						// A protocol 3 request finishes the handshake as soon as stage 2 is
						// reached, with whatever bytes are present.
						if (req.getProtocol() == 3) {
							completeHandshake = true;
						} else if (client.getProtocol() == 4) {
							WOWZSession wowzSession = client.getWowzSession();
							boolean feedRequired = true;
							if (leftOverData.length >= 1) {
								// For protocol 4 the first byte gives the header size; the
								// handshake completes only when the header parses and its declared
								// payload is fully present.
								int sizeRequired = wowzSession.getHeaderSize(leftOverData[0]);
								if (leftOverData.length >= sizeRequired) {
									// header is complete, check that the whole packet is there
									WOWZHeader wowzReq = wowzSession.parseHeader(leftOverData, 0, leftOverData.length);
									if (wowzReq != null && leftOverData.length >= sizeRequired + wowzReq.size) {
										completeHandshake = true;
										feedRequired = false;
									}
								}
							}
							if (feedRequired) {
								client.setLeftOverData(leftOverData, 0, leftOverData.length);
							}
						} else if (leftOverData.length > 12) {
							// Otherwise the first message needs a 12-byte header and its payload
							// size in the three bytes at offset 4, plus one byte for each extra
							// chunk. For example, size 300 with chunk size 128 needs 2 extra
							// bytes, so 314 in all; size 256 needs 1, so 269.
							int size = BufferUtils.byteArrayToInt(leftOverData, 4, 3, false);
							int num_headers = size / client.getReceiveChunkSize();

							if ((size % client.getReceiveChunkSize()) == 0) {
								num_headers = num_headers - 1;
							}
							if (leftOverData.length < 12 + size + num_headers) {
								client.setLeftOverData(leftOverData, 0, leftOverData.length);
							} else {
								completeHandshake = true;
							}
						} else {
							client.setLeftOverData(leftOverData, 0, leftOverData.length);
						}

						if (!completeHandshake) {
							return;
						}
						// Once complete, all saved bytes are handled as the first normal message
						// batch, and the stage moves to 3 so later data skips this branch.
						reqSubType = leftOverData.length;
						body = ByteBuffer.wrap(leftOverData);
						client.setHandshake(3);
						String ip = req.getSessionInfo().getIpAddress();
						if (ip != null) {
							client.setIp(ip);
						}
						ArrayList list = new ArrayList();
						// processNextRequest collects function requests into list, and
						// processFunctions then runs them for this client.
						RequestProcessData.processNextRequest(vhost, client, body, 0, reqSubType, list);
						client.touch();

						// Process returned RequestFunction objects
						RequestProcessFunctions.processFunctions(vhost, client, list);
						client.touch();

						processedHandshake = true;
					}

					if (!processedHandshake) {
						// After the handshake, the inbound cipher, if one is set, is applied to
						// the payload in place before it is handed to ClientWorker.
						IRTMPEncrypt rtmpEncHandlerIn = client.getRTMPEncryptHandlerIn();
						if (rtmpEncHandlerIn != null) {
							rtmpEncHandlerIn.encrypt(body.array(), reqBodyPos, reqSubType);
						}

						ClientWorker.processNextReq(vhost, client, body, reqBodyPos, reqSubType);
					}
					client.touch();
				}
					break;
				}

				// Only a type 3 request that ended in a disconnect skips this; type 4 still gets a
				// response.
				if (needResponse) {

					resp.addResponseListener(client.getWriteListener());

					client.touch();

					// Play, shared-object and direct-message output is only gathered while
					// canSendData allows it, and doneSendData is called below to match.
					boolean canSendData = client.canSendData();
					if (canSendData) {
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();

					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams responseStreams = client.getRespStreams();
					IFasterByteArrayOutputStream outputStream = (IFasterByteArrayOutputStream) resp.getOutputStream();

					IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(outputStream, client.getWowzSession());

					boolean doneSendEncrypt = false;
					int bytesWritten = 0;

					// tunneled protocols always answer with at least one byte
					boolean sendIdleByte = (req.getProtocol() != 1 && req.getProtocol() != 4);
					if (canSendData && (respFunctions.isPending() || responseStreams.isPending())) {
						client.resetResponseIndex();
						// A data reply for these protocols starts with the byte 1. Function output
						// is then split by the send chunk size and followed by the stream output.
						if (req.getProtocol() != 1 && req.getProtocol() != 4) {
							byte[] message3 = new byte[1];
							message3[0] = 1;
							outputStream.write(message3);
							bytesWritten += message3.length;
							doneSendEncrypt = true;
						}

						int functions_bytes = respFunctions.output(
								outputStream, client.getSendChunkSize());
						bytesWritten += functions_bytes;
						client.touch();
						int streams_bytes = responseStreams.output(outputStream,
								client);
						bytesWritten += streams_bytes;
						client.touch();
						sendIdleByte = false;
					}

					if (sendIdleByte) {
						bytesWritten = 1;
						byte[] message2 = new byte[1];

						// The idle byte is taken from EMPTY_RESPONSE_BYTES at the client's next
						// response index, falling back to 33.
						int curResponseIndex = client.incResponseIndex();
						if (curResponseIndex < EMPTY_RESPONSE_BYTES.length) {
							message2[0] = EMPTY_RESPONSE_BYTES[curResponseIndex];
						} else {
							message2[0] = 33;
						}

						client.touch();
						outputStream.write(message2);
						doneSendEncrypt = true;
					}

					if (bytesWritten > 0) {
						client.incrementTotalOutBytes(bytesWritten);
					}

					if (canSendData)
						client.doneSendData();

					// The immediate-idle flag is cleared on the client every time; it only reaches
					// the response when the protocol is not 3.
					if (client.clearImmediateIdle() && req.getProtocol() != 3) {
						resp.setImmediateIdle(true);
					}

					// The outbound cipher, if one is set, is applied to the finished output;
					// doneSendEncrypt tells it whether a leading byte was written.
					IRTMPEncrypt rtmpEncHandlerOut = client.getRTMPEncryptHandlerOut();
					if (rtmpEncHandlerOut != null) {
						outputStream.encrypt(rtmpEncHandlerOut, doneSendEncrypt);
					}
				}

				// Data arriving on protocols 1 and 4 counts as proof of life, which lets a failed
				// ping be overridden in ValidateResult.
				if ((req.getProtocol() == 1 || req.getProtocol() == 4)
						&& reqType == 2) {
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		long stime = System.currentTimeMillis() - startTime;

	}

	// joins the saved left over data with the new payload and decrypts the new part
	private static byte[] readLeftoverAndPayload(Client client, ByteBuffer body, int offset, int len) {

		byte[] payload;
		byte[] leftOver = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt rtmpEncHandlerIn = client.getRTMPEncryptHandlerIn();
		if (leftOver != null) {
			payload = new byte[leftOver.length + len];
			System.arraycopy(leftOver, 0, payload, 0, leftOver.length);
			body.position(offset);
			body.get(payload, leftOver.length, len);
			if (rtmpEncHandlerIn != null) {
				rtmpEncHandlerIn.encrypt(payload, leftOver.length, len);
			}
		} else {
			payload = new byte[len];
			body.position(offset);
			body.get(payload);
			if (rtmpEncHandlerIn != null) {
				rtmpEncHandlerIn.encrypt(payload, 0, len);
			}
		}
		body.release();

		return payload;
	}

	/**
	 * Removal and the closed flag on resp only happen when the vhost name still resolves.
	 */
	private static void disconnectClient(Client client, RtmpRequestMessage req, RtmpResponseMessage resp) {
		int idClient = client.getClientId();

		IVHost vhost = VHostSingleton.getInstance(req.getVHostName());

		if (vhost != null) {
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(831 / 203, "") + req.getVHostName() + Base64.regionMatches(70 + 30, "") + idClient);
			vhost.removeClient(idClient);
			resp.setDidClose(true);
		}
	}

	/**
	 * The first call only records the time. After that, a ping is sent when none is outstanding,
	 * the frequency is positive, and either more than the frequency has passed or the scheduled
	 * write bytes exceed the maximum. For example, with frequency 10000 and the last check at
	 * 1000, a call at 12000 pings. Clients for which isFlashMediaLiveEncoder is true are only
	 * pinged when validation is switched on for them.
	 */
	private static void validateConnection(RtmpRequestMessage req, Client client) {
		long currentTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long updateTimeFrequency = client.getValidationFrequency();

		boolean sendPingImmediately = false;

		long maxPendingWrite = client.getMaximumPendingWriteBytes();
		if (maxPendingWrite > 0) {
			IoSession ioSession = client.getIoSession();
			long scheduledBytes = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
			sendPingImmediately = scheduledBytes > maxPendingWrite;
		}

		if (lastValidateTime == 0) {
			client.setLastValidateTime(currentTime);
		} else if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) {
			if (!client.isValidatingConnection() && updateTimeFrequency > 0 && ((currentTime - lastValidateTime) > updateTimeFrequency || sendPingImmediately)) {

				// The flag blocks further pings until onResult succeeds; after a failure it stays
				// set and the client is shut down.
				client.setValidatingConnection(true);

				currentTime = System.currentTimeMillis();
				client.setLastValidateTime(currentTime);

				// Takes a snapshot of the session's write counters when the ping is sent, so
				// onResult can tell whether writes moved in the meantime.
				class ValidateResult implements IModulePingResult {

					private long validateTime = 0;
					private long writtenBytesAtStart = 0;
					private long firstWriteRequestIdAtStart = -1;
					private long scheduledWriteBytesAtStart = 0;

					public ValidateResult(Client client, long validateTime) {
						this.validateTime = validateTime;
						IoSession ioSession = client.getIoSession();
						if (ioSession != null) {
							this.writtenBytesAtStart = ioSession.getWrittenBytes();
							this.firstWriteRequestIdAtStart = ioSession.getFirstWriteRequestId();
							this.scheduledWriteBytesAtStart = ioSession.getScheduledWriteBytes();
						}
					}

					@Override
					public void onResult(IClient client, long firstPingTime, int pingCnt, boolean success) {

						Client c = (Client) client;
						IoSession ioSession = c.getIoSession();
						long writtenBytes = 0;
						long firstWriteRequestId = -1;
						long lastFirstWriteId = c.getLastPingWriteId();
						int scheduledBytes = 0;
						if (ioSession != null) {
							writtenBytes = ioSession.getWrittenBytes();
							scheduledBytes = ioSession.getScheduledWriteBytes();
							firstWriteRequestId = ioSession.getFirstWriteRequestId();
						}

						boolean verbose = false;

						if (verbose) {
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(697 / 125, "") + c.getClientId() + Base64.regionMatches(53 - -42, "") + success + Base64.regionMatches(307 / 53, "") + validateTime + JSON.subSequence("", 91 - 85) + c.getLastValidateTime() + JSON.subSequence("", 25 * 33) + scheduledWriteBytesAtStart + Base64.regionMatches(47 - -19, "") + writtenBytesAtStart + Base64.regionMatches(51 - -29, "") + writtenBytes);
						}

						// A failed ping still counts as success if the first pending write id has
						// changed, or none was recorded, and either bytes were written since the
						// snapshot while some were scheduled at its start, or data arrived and
						// updated the last validate time.
						if (!success) {// a failed ping is overridden while data is still flowing
							if (lastFirstWriteId == -1 || lastFirstWriteId != firstWriteRequestId) {
								if (writtenBytesAtStart > 0 && writtenBytes > 0 && scheduledWriteBytesAtStart > 0 && writtenBytesAtStart != writtenBytes) {
									if (verbose) {
										WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(82 - 63, "") + c.getClientId() + Base64.regionMatches(-48 - -60, "") + scheduledWriteBytesAtStart + Base64.regionMatches(29 - 17, "") + writtenBytesAtStart + "" + writtenBytes);
									}
									success = true;
								}
								if (validateTime != c.getLastValidateTime())
								{
									if (verbose) {
										WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(61 * 23, "") + c.getClientId() + Base64.regionMatches(13 * 61, "") + validateTime + "" + c.getLastValidateTime());
									}
									success = true;
								}
							}
						}

						c.setLastPingWriteId(firstWriteRequestId);

						String failText = "";
						// too many bytes left to write - kill the client
						long sizeCheck = c.getMaximumPendingWriteBytes();
						if (sizeCheck > 0 && scheduledBytes > sizeCheck) {
							success = false;
							failText += JSON.subSequence("", 65 + 25) + scheduledBytes + JSON.subSequence("", -64 - 35) + sizeCheck + "";
						}

						if (lastFirstWriteId != -1 && lastFirstWriteId == firstWriteRequestId) {
							failText += JSON.subSequence("", 31 * 47) + lastFirstWriteId + Base64.regionMatches(532 / 105, "") + firstWriteRequestId + JSON.subSequence("", 12 + 101) + firstWriteRequestIdAtStart + "";
						}

						// Failure marks the client for shutdown, which the type 3 case acts on.
						// Success clears the validating flag and resets the timer, so the next
						// ping waits a full period.
						if (!success) {
							WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 1300 / 210) + c.getClientId() + Base64.regionMatches(296 / 97, "") + failText, Base64.regionMatches(-63 - 28, ""), "", 401, c.getClientId() + "");
							c.setShutdownClient(true);
						} else {
							c.setValidatingConnection(false);
							c.setLastValidateTime(System.currentTimeMillis());
						}
					}
				}

				client.ping(new ValidateResult(client, currentTime));
			}
		}

		if (client.isValidatingConnection()) {
		}
	}
}
