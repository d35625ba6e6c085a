/*
 * Turns the bytes received on a connection into complete messages. Protocol 4 reads WOWZ session
 * frames; any other protocol reads RTMP-style chunks with 12-, 8-, 4- or 1-byte headers. Payload
 * bytes are collected in an AMFObj kept for each chunk stream id in the connection's request list.
 * Bytes left over from the previous call come first, and an incomplete tail is stored back on the
 * connection for the next call. When a message is full, media goes to its stream, control types 1
 * and 4 are handled here, and command types go to NetConnectionProcessFunctions.processFunctions.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs the client id, then closes the connection. A failure to close is logged and not thrown,
	 * so the parse loop can stop cleanly after a protocol error.
	 */
	private static void closeConnection(INetConnection netConnection)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.regionMatches(583, "")+netConnection.getClientId());
		if (netConnection !=null)
		{
			try
			{
				netConnection.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", 3213), e);
			}
		}
	}
	
	/**
	 * Parses the last tmpLen bytes before buf's limit. On return, readyRequests holds requests
	 * that are no longer partial. buf is released in the finally block on every path, so callers
	 * must not touch it afterwards.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void processNextRequest(INetConnection netConnection, ByteBuffer buf, int receiveChunkSize, int tmpLen, List readyRequests)
	{
		try
		{
			int pos = 0;
			byte[] byteBuffer = null;
			int len = 0;

			// Taking the leftover bytes and clearing them makes this call their only owner. They
			// are stored again at the end only if they are still incomplete.
			byte[] lastByteBuffer = netConnection.getLeftOverData();
			int leftOverCID = netConnection.getLeftOverCID();
			netConnection.clearLeftOverData();

			// Leftover bytes go first and the new bytes follow. For example, 10 leftover bytes and
			// tmpLen 30 give len 40, with the new data copied in at offset 10.
			if (lastByteBuffer != null)
			{
				len = tmpLen + lastByteBuffer.length;
				byteBuffer = new byte[len];
				System.arraycopy(lastByteBuffer, 0, byteBuffer, 0, lastByteBuffer.length);

				buf.position(buf.limit() - tmpLen);
				buf.get(byteBuffer, lastByteBuffer.length, tmpLen);
			}
			else
			{
				len = tmpLen;
				// With no leftover, offsets index buf's backing array directly. For example, limit
				// 100 and tmpLen 40 give pos 60 and len 100. If array() throws, the new bytes are
				// copied into a fresh array starting at 0.
				try
				{
					byteBuffer = buf.array();
					pos = buf.limit() - tmpLen;
					len += pos;
				}
				catch (Exception e)
				{
				}
				if (byteBuffer == null)
				{
					byteBuffer = new byte[tmpLen];
					buf.position(buf.limit() - tmpLen);
					buf.get(byteBuffer);
				}
			}

			int initPos = pos;
			int initLen = len - pos;

			Map partialFuncs = new HashMap();

			// Partial requests from the previous call are moved into the local map and into
			// readyRequests. The final pass can then park again any that are still partial.
			Map rawFuncs = netConnection.getPartialFunctions();
			Iterator it = rawFuncs.keySet().iterator();
			while (it.hasNext())
			{
				Integer key = (Integer) it.next();
				partialFuncs.put(key, rawFuncs.get(key));
				readyRequests.add(rawFuncs.get(key));
			}
			netConnection.clearPartialFunctions();

			// Indexed by chunk stream id. Each AMFObj keeps its size, type, source and timecode
			// across calls, which lets continuation headers omit them.
			List reqList = netConnection.getReqAMFObjs();

			MediaStreamMap streams = netConnection.getStreams();

			// the chunk size stored on the connection is used, not the argument
			receiveChunkSize = netConnection.getReceiveChunkSize();

			// lastReqCID and lastSrc cache the last AMFObj and stream lookups, so runs of chunks
			// on the same id or stream skip the lookup.
			int lastReqCID = -1;
			AMFObj amfObj = null;
			int lastSrc = -1;
			IMediaStream stream = null;
			boolean logParseErr = false;
			int hst = netConnection.getProtocol();
			WOWZSession session = netConnection.getWowzSession();
			int ts_delta = -1;

			// Each pass reads one header and at most one chunk payload. When a header or payload
			// is cut off, the loop breaks with pos reset to oldPos, and those bytes become
			// leftover data.
			while (true)
			{
				int oldPos = pos;

				boolean hasTimestamp = false;
				int hdrLen = 0;

				int callId = -1;
				int rtmpType = -1;
				long timecode = -1L;
				int src = 0;
				int toread = 0;

				if (hst == 4)
				{

					WOWZHeader header = null;

					// The previous call stopped in the middle of this id's payload. The bytes at
					// pos therefore continue it with no header in front.
					if (leftOverCID >= 0)
					{
						callId = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						header = session.parseHeader(byteBuffer, pos, len - pos);
						if (header == null)
							break;

						hdrLen = session.getHeaderSize(header.flags);
						// The header and up to 512 payload bytes must all be present before the
						// message is handed to the session. If not, the loop waits for more data.
						if (pos + hdrLen + Math.min(header.size, 512) > len)
							break;

						pos += hdrLen;

						WOWZProtocolMsgResponse msg = session.handleMessage(header, byteBuffer, pos, Math.min(header.size, 512));
						// An action value of 2 closes the connection, but parsing of this buffer
						// goes on.
						if (msg.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error((JSON.subSequence("", 2)) + msg.description);
							closeConnection(netConnection);
						}

						// Protocol frames are consumed here and skipped. They never reach an
						// AMFObj.
						if (header.isProtocol)
						{
							msg = session.handleProtocolMessage(header, byteBuffer, pos, Math.min(header.size, 512));
							if (msg.action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error((JSON.subSequence("", 561)) + msg.description);
								closeConnection(netConnection);
							}

							pos += Math.min(header.size, 512);
							continue;
						}

						callId = header.cid;
					}

					// Looks up the AMFObj for this id, or creates one. The list is first padded
					// with nulls so that set is in range. For example, a list of size 3 and callId
					// 5 gets nulls added at 3, 4 and 5 before index 5 is set.
					if (lastReqCID != callId)
					{
						if (callId < reqList.size())
							amfObj = (AMFObj) reqList.get(callId);
						else
							amfObj = null;

						if (amfObj == null)
						{
							amfObj = new AMFObj(callId, netConnection.getObjectEncoding());
							while (reqList.size() <= callId)
								reqList.add(null);

							reqList.set(callId, amfObj);
						}

						lastReqCID = callId;
					}

					// A parsed header starts a new message. The header timecode is either absolute
					// or a delta added to the running absolute timecode.
					if (header != null)
					{
						amfObj.setSize(header.size);
						amfObj.setType(header.type);
						amfObj.setSrc(header.src);

						if (header.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(header.timecode);
						else
							amfObj.incAbsTimecode(header.timecode);

						amfObj.clearByteContainer();
					}

					src = amfObj.getSrc();
					rtmpType = amfObj.getType();
					// A negative value means more bytes were collected than the declared size.
					int remain = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (remain < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(775, "") + remain);
						if (!logParseErr)
						{
							closeConnection(netConnection);
							logParseErr = true;
							break;
						}
						remain = 0;
					}

					toread = remain;
					// The WOWZ path may split a payload across calls. For example, remain 300 with
					// 120 bytes left reads 120, and leftOverCID makes the next call continue
					// without a header.
					if (remain > (len - pos))
					{
						toread = len - pos;
						leftOverCID = callId;
					}
				}
				else
				{
					byte b = byteBuffer[pos];
					// The top two bits select the header length: 00 gives 12, 01 gives 8, 10 gives
					// 4, 11 gives 1.
					switch (byteBuffer[pos] & 0xC0)
					{
						case 0: // 00:
							hdrLen = 12;
							break;
						case 0x40: // 01:
							hdrLen = 8;
							break;
						case 0x80: // 10:
							hdrLen = 4;
							break;
						case 0xC0: // 11:
							hdrLen = 1;
							break;
	
						default:
							String hexCode = Integer.toHexString(b & 0xFF);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error((Base64.regionMatches(72, "")) + hexCode + (Base64.regionMatches(885, "")) + pos);
							if (!logParseErr)
							{
								closeConnection(netConnection);
								logParseErr = true;
							}
	
					}
	
					int extraHdr = 0;
	
					callId = 0;
					// values 0 and 1 mean the chunk stream id follows in one or two extra bytes
					int firstByte = (int) (0x3F & byteBuffer[pos]);
					if (firstByte > 1)
					{
						callId = firstByte;
					}
					else
					{
						// The id takes firstByte + 1 extra bytes, plus 64. For example, a zero low
						// field followed by the byte 5 gives id 69. Afterwards pos rests on the
						// last extra byte, and the later pos++ steps past it.
						pos++;
						extraHdr += firstByte + 1;
						if (pos + extraHdr > len)
						{
							pos = oldPos;
							break;
						}
	
						// 64 + CID
						callId = 64 + BufferUtils.byteArrayToInt(byteBuffer, pos, extraHdr, true);
						pos += extraHdr - 1;
					}
	
					if (lastReqCID != callId)
					{
						if (callId < reqList.size())
							amfObj = (AMFObj) reqList.get(callId);
						else
							amfObj = null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(callId, netConnection.getObjectEncoding());
							while (reqList.size() <= callId)
								reqList.add(null);
							reqList.set(callId, amfObj);
						}
						lastReqCID = callId;
					}
	
					if ((pos + hdrLen + extraHdr) > len)
					{
						pos = oldPos;
						break;
					}
	
					pos++;
	
					// A 3-byte timestamp of 0xFFFFFF flags a 4-byte extended timestamp after the
					// header. The flag is kept on the AMFObj, so continuation chunks of the same
					// message also read that field.
					if (hdrLen >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(byteBuffer, pos, 3, false);
						hasTimestamp = timecode == 0xFFFFFF;
						amfObj.setLongTimecode(hasTimestamp);
						pos += 3;
					}
	
					if (hdrLen >= 8)
					{
						int realSize = BufferUtils.byteArrayToInt(byteBuffer, pos, 3, false);
						pos += 3;
	
						amfObj.setSize(realSize);
						amfObj.setType(byteBuffer[pos] & 0xFF);
						pos++;
	
					}
	
					if (hdrLen == 12)
					{
						// Only 12-byte headers carry the 4-byte stream id. Shorter headers reuse
						// the src already stored on the AMFObj.
						amfObj.setSrc(BufferUtils.byteArrayToInt(byteBuffer, pos, 4, true));
						pos += 4;
					}
	
					if (amfObj.isLongTimecode())
					{
						if (pos + 4 > len)
						{
							pos = oldPos;
							break;
						}
	
						timecode = BufferUtils.byteArrayToLong(byteBuffer, pos, 4, false);
						amfObj.setTimecode(timecode);
						pos += 4;
					}
	
					src = amfObj.getSrc();
					rtmpType = amfObj.getType();
	
					// A chunk carries at most the receive chunk size, capped by what the message
					// still needs. For example, size 300 with chunk size 128 arrives as 128, 128
					// and 44 bytes.
					toread = receiveChunkSize;
					if (hdrLen >= 4)
						amfObj.clearByteContainer();
					
					int remain = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (remain < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(125, "") + remain);
						if (!logParseErr)
						{
							closeConnection(netConnection);
							logParseErr = true;
							break;
						}
						remain = 0;
					}
					if (toread > remain)
					{
						toread = remain;
					}
					// Unlike the WOWZ path, an RTMP chunk is never split across calls. Its header
					// is parsed again once the full payload has arrived.
					if ((pos+toread) > len)
					{
						pos = oldPos;
						break;
					}
	
					// A 1-byte header has no timestamp, so the stored delta is used.
					if (timecode == -1L)
					{
						// chunk header without timestamp
						timecode = amfObj.getTimecode();
					}
					else
					{
						if (hdrLen < 12 && !amfObj.isLongTimecode())
							amfObj.setTimecode(timecode);
					}
	
					// The absolute timecode advances only on a message's first chunk. An extended
					// timestamp sets it outright, a 12-byte header sets it from the 24-bit value,
					// and shorter headers add a delta.
					if (amfObj.isByteContainerEmpty())
					{
						long curTC = amfObj.getAbsTimecode();
						String errStr = "";
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
							errStr += (Base64.regionMatches(47, ""));
						}
						else if (hdrLen == 12)
						{
							long absTC = amfObj.getAbsTimecode();
							long absTCLong = absTC & ~0x00FFFFFF;
							long absTCShort = absTC & 0x00FFFFFF;
	
							// Handles a 24-bit timestamp that arrives just before a wrap, while
							// the absolute value has already wrapped. Example: absTC 0x1000064
							// (high 0x1000000, low 100) with timecode 0xFFFF80 gives newAbsTC
							// 0xFFFF80.
							if (
									(absTCLong > 0) &&
									(absTCShort <= 250) &&
									(timecode >= (0xFFFFFF - 249))
							)
							{
								long newAbsTC = absTCLong - 0x1000000 + timecode;
								amfObj.setAbsTimecodeLong(newAbsTC);
								
								errStr += (Base64.regionMatches(3, "")) + (absTC - curTC);

								WMSLoggerFactory.getLogger(RequestProcessData.class).warn((Base64.regionMatches(147, "")) + absTCLong + (JSON.subSequence("", -36)) + absTCShort + (JSON.subSequence("", 32)) + timecode
										+ (Base64.regionMatches(122, "")) + newAbsTC);
							}
							else
							{
								amfObj.setAbsTimecodeShort(timecode);
								if (curTC == 0)
									amfObj.setTimecode(timecode);
	
								errStr = (JSON.subSequence("", 375)) + (absTC - curTC);
							}
						}
						else
						{
							amfObj.incAbsTimecode(timecode);
	
							errStr += (Base64.regionMatches(4, "")) + (amfObj.getAbsTimecode() - curTC);
						}
					}
	
				}

				List<AMFObjChunk> chunkList = null;
				AMFObjChunk lastChunk = null;
				// The chunk is recorded as a slice of byteBuffer (offset and length).
				amfObj.addChunk(byteBuffer, pos, toread);
				amfObj.incByteContainerLevel(toread);

				// Control messages below are read from the first chunk only. Resetting the
				// long-timecode flag stops the next message's continuation chunks from reading an
				// extended timestamp.
				boolean isByteContainerFull = amfObj.isByteContainerFull();
				if (isByteContainerFull)
				{
					chunkList = amfObj.getChunks();
					if (chunkList.size() > 0)
						lastChunk = chunkList.get(0);
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				if (isByteContainerFull)
				{
					// Audio (8), video (9) and data (18, 15) messages with a nonzero stream id go
					// to a media stream. A target stream set on the connection takes priority over
					// the stream map.
					if (
							((rtmpType == 8 || rtmpType == 9) || (rtmpType == 18 || rtmpType == 15)) 
							&& 
							(src > 0)
					)
					{
						// media and stream data packets
						if (src != lastSrc)
						{
							IMediaStream targetStream = ((NetConnection) netConnection).getTargetStream();
							if (targetStream != null)
								stream = targetStream;
							else
								stream = streams.getStream(netConnection, src);
						}
						if (stream != null)
						{
							lastSrc = src;

							int streamLen = amfObj.getSize();
							if (rtmpType == 8)
							{
								stream.setAudioSize(streamLen);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.startAudioPacket();
								for (AMFObjChunk tmpChunk : chunkList)
								{
									stream.addAudioData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(tmpChunk.len);
								}
							}
							else if (rtmpType == 9)
							{
								stream.setVideoSize(streamLen);
								stream.setVideoTC(amfObj.getAbsTimecode());
								stream.startVideoPacket();
								for (AMFObjChunk tmpChunk : chunkList)
								{
									stream.addVideoData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(tmpChunk.len);
								}
							}
							else if (rtmpType == 18 || rtmpType == 15)
							{
								stream.setDataType(rtmpType);
								stream.setDataSize(streamLen);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								for (AMFObjChunk tmpChunk : chunkList)
								{
									stream.addDataData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
									((NetConnection) netConnection).incrementMediaInBytes(tmpChunk.len);
								}
							}
						}
						else
						{
							// Resetting to -1 forces a fresh stream lookup for the next message.
							lastSrc = -1;
						}
					}

					// control and command messages
					if (rtmpType != 8 && rtmpType != 9)
					{
						// The first 4 bytes give the new chunk size, and values of 0 or less are
						// ignored. The size is saved on the connection so later chunks in this
						// call and in later calls use it.
						if (rtmpType == 0x01)
						{
							if (lastChunk != null)
							{
								int newChunkSize = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset);
								if (newChunkSize > 0)
									receiveChunkSize = newChunkSize;
							}
							netConnection.setReceiveChunkSize(receiveChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug((Base64.regionMatches(4, "")) + receiveChunkSize);
						}
						else if (rtmpType == 0x03)
						{
							int bytesReceived = 0;
							if (lastChunk != null)
								bytesReceived = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset);
						}
						else
						// User control type
						if (rtmpType == 0x04)
						{
							int cmdID = 0;
							int streamID = 0;
							int buflnMS = 0;
							if (lastChunk != null)
								cmdID = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset, 2);
							// The stream id is at offset 2 and the buffer length in ms at offset
							// 6. Both are wrapped as an AMF command of type 20 on that stream id
							// and dispatched at once.
							if (cmdID == 0x03) // buffer length message
							{
								streamID = 0;
								buflnMS = 0;
								if (lastChunk != null)
								{
									streamID = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 2, 4);
									buflnMS = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 6, 4);
								}

								AMFDataList pdMsg = new AMFDataList();
								pdMsg.add(new AMFDataItem((Base64.regionMatches(42, ""))));
								pdMsg.add(new AMFDataItem(0.0));
								pdMsg.add(new AMFDataItem());
								pdMsg.add(new AMFDataItem((double) buflnMS));

								byte[] data = pdMsg.serialize();
								RequestFunction request = new RequestFunction();
								request.setSize(data.length);
								request.setSrc(streamID);
								request.setType(20);
								request.setTimecode(amfObj.getAbsTimecode());
								request.setWmsNumber(callId);
								request.addData(data, 0, data.length);

								List grList = new ArrayList();
								grList.add(request);

								NetConnectionProcessFunctions.processFunctions(netConnection, grList);
							}
							else if (cmdID == 6) // ping request
							{
								int timeMS = 0;
								if (lastChunk != null)
								{
									timeMS = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 2, 4);
								}
								// pong: control chunk stream 2, message type 4, event 7 echoing the ping value
								byte[] data = new byte[] {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte)(timeMS >> 24), (byte)(timeMS >> 16), (byte)(timeMS >> 8), (byte)timeMS};
								ResponseFunction response = new ResponseFunction(netConnection);
								response.addBytes(data);
								// The pong is queued on the connection's response functions rather
								// than written here.
								netConnection.getRespFunctions().add(response);
							}
							else if (cmdID == 7) // ping response
							{
								int timeMS = 0;
								if (lastChunk != null)
								{
									timeMS = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 2, 4);
								}
								netConnection.handlePingResult(timeMS, true);
							}

						}
						else if (rtmpType == 20 || rtmpType == 17 || rtmpType == 18 || rtmpType == 15 || rtmpType == 19 || rtmpType == 16)
						{
							// determine if we are on a new packet or a partial
							// get the last action in hash table
							RequestFunction request = (RequestFunction) partialFuncs.get((int) (callId));
							// A command message with no size is treated as a parse error. The
							// first one closes the connection and stops the loop.
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error((Base64.regionMatches(943, "")) + rtmpType + (Base64.regionMatches(693, "")) + amfObj.getSize());
								if (!logParseErr)
								{
									closeConnection(netConnection);
									logParseErr = true;
									break;
								}
							}
							boolean isNew = request == null;
							if (!isNew)
							{
								isNew = true;
							}

							if (isNew)
							{
								// Each new request is keyed by chunk stream id in partialFuncs. It
								// joins readyRequests only when its size is positive.
								request = new RequestFunction();
								request.setSize(amfObj.getSize());
								request.setSrc(amfObj.getSrc());
								request.setType(rtmpType);
								request.setTimecode(amfObj.getAbsTimecode());
								request.setWmsNumber(callId);

								partialFuncs.put(new Integer(callId), request);
								if (amfObj.getSize() > 0)
									readyRequests.add(request);
							}

							if (request != null)
							{
								for (AMFObjChunk tmpChunk : chunkList)
								{
									request.addData(tmpChunk.buffer, tmpChunk.offset, tmpChunk.len);
								}

								if (isByteContainerFull)
								{
									// The request is dispatched, then taken out of readyRequests
									// and partialFuncs so the final pass does not park it as
									// partial.
									List grList = new ArrayList();

									grList.add(request);

									NetConnectionProcessFunctions.processFunctions(netConnection, grList);
									readyRequests.remove(request);
									partialFuncs.remove(new Integer(callId));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.subSequence("", 3));
							}
						}
					}
				}

				// Moves past the payload. Reaching len ends the loop, so nothing is left over.
				pos += toread;
				if (pos >= len)
				{
					break;
				}
			}

			// Unparsed bytes are saved together with the pending id. When every byte was used but
			// a WOWZ payload is still open, only the id is saved.
			if (pos < len)
			{
				netConnection.setLeftOverData(byteBuffer, pos, len - pos, leftOverCID);
			}
			else if (leftOverCID >= 0)
			{
				netConnection.setLeftOverData(null, 0, 0, leftOverCID);
			}

			// Requests that are still partial are parked on the connection by wms number and
			// dropped from readyRequests.
			Iterator iter = readyRequests.iterator();
			while (iter.hasNext())
			{
				RequestFunction request = (RequestFunction) iter.next();
				if (request.isPartial())
				{
					netConnection.addPartialFunction(Integer.valueOf(request.getWmsNumber()), request);
					iter.remove();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.subSequence("", 5), e);
		}
		finally
		{
			buf.release();
		}
	}
}
