/*
 * Reassembles incoming client bytes into complete messages and acts on each one as it is
 * completed. There are two framing schemes: a WOWZ header parser when the client's protocol value
 * is 4, and otherwise an RTMP-style chunk parser. Bytes left over from the previous call and
 * partially built request functions are stored on the Client between calls. Each call first
 * restores them and saves them back at the end. Finished audio, video and data messages go to the
 * owning media stream; control messages adjust client state or queue replies; command-type
 * messages become RequestFunctions that are flushed through RequestProcessFunctions.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window in timestamp units used by the 24-bit rollover check: a wrap is assumed only when the
	 * stored time sits within 250 above an epoch boundary and the new value lies within 250 of
	 * 0xFFFFFF.
	 */
	public final static long TIMEROLLOVERSLOP = 250L;

	/**
	 * A contiguous region of bytes to parse: myData is the array, index is the first byte, and
	 * myDataLen is the exclusive end offset, not a count.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Logs the client id, closes the client's MINA session while ignoring any exception from the
	 * close, then removes the client from the virtual host by id; nothing further happens if the
	 * host or client is null.
	 */
	protected static void killConnection(IVHost vh, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.regionMatches(67 + 15, "") + client.getClientId());

		if (vh == null || client == null)
			return;

		IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
				/* ignore */
			}
		}

		vh.removeClient(client.getClientId());
	}

	/**
	 * Runs a single completed function through RequestProcessFunctions, drops it from the pending
	 * list and refreshes the client's activity time; a function that is still partial is left
	 * untouched to collect more data.
	 */
	public static void flushFunction(IVHost vh, Client client, List<RequestFunction> functions, RequestFunction f)
	{
		if (!f.isPartial())
		{
			List<RequestFunction> f1 = new ArrayList<RequestFunction>();
			f1.add(f);
			RequestProcessFunctions.processFunctions(vh, client, f1);
			// Removing the function here keeps the end-of-call loop from moving an already
			// processed function back to the client.
			functions.remove(f);
			client.touch();
		}
	}

	/**
	 * Parses dataLen bytes of buffer starting at index, after first prepending any leftover bytes
	 * saved by the previous call. Control loops over one or two content chunks; each pass reads
	 * one header plus one chunk, appends the chunk to the AMFObj for its chunk stream id, and
	 * dispatches the message once that object is full. Any exception is logged and swallowed, and
	 * the buffer is released on every exit, so callers must not use it afterwards.
	 */
	@SuppressWarnings("unchecked")
	public static void processNextRequest(IVHost vh, Client client, ByteBuffer buffer, int index, int dataLen, List<RequestFunction> functions)
	{
		boolean hasErrored = false;

		try
		{
			byte[] leftOverData;
			leftOverData = client.getLeftOverData();

			int leftOverMissing;
			leftOverMissing = client.getLeftOverMissing();

			int leftOverCID;
			leftOverCID = client.getLeftOverCID();

			// Leftover state is consumed now and is only set again below if this call also ends
			// mid-chunk.
			client.clearLeftOverData();

			buffer.position(0);
			int bufferIndex = index;
			byte[] bufferData = buffer.array();

			ContentChunk[] contentBuffer;

			if (leftOverData != null)
			{
				// With no known shortfall, or a shortfall larger than this read, everything is
				// joined into one copy: 10 leftover bytes plus dataLen 100 gives a single 110-byte
				// chunk.
				if (leftOverMissing <= 0 || leftOverMissing > dataLen)
				{
					contentBuffer = new ContentChunk[1];
					contentBuffer[0] = new ContentChunk();
					contentBuffer[0].myDataLen = leftOverData.length + dataLen;
					contentBuffer[0].myData = new byte[contentBuffer[0].myDataLen];

					System.arraycopy(leftOverData, 0, contentBuffer[0].myData, 0, leftOverData.length);
					System.arraycopy(bufferData, bufferIndex, contentBuffer[0].myData, leftOverData.length, dataLen);

				}
				else
				{
					// The shortfall fits, so just enough new bytes finish the cut chunk. For
					// example, 10 leftover, missing 5 and dataLen 100 give a 15-byte copied chunk.
					// They also give a second chunk over the original buffer from bufferIndex+5 up
					// to bufferIndex+100.
					contentBuffer = new ContentChunk[(leftOverMissing < dataLen) ? 2 : 1];
					contentBuffer[0] = new ContentChunk();
					contentBuffer[0].myDataLen = leftOverMissing + leftOverData.length;
					contentBuffer[0].myData = new byte[contentBuffer[0].myDataLen];

					System.arraycopy(leftOverData, 0, contentBuffer[0].myData, 0, leftOverData.length);
					System.arraycopy(bufferData, bufferIndex, contentBuffer[0].myData, leftOverData.length, leftOverMissing);

					if (contentBuffer.length > 1)
					{
						contentBuffer[1] = new ContentChunk();
						// This is an end offset into the shared array, matching how the parse loop
						// compares index against dataLen.
						contentBuffer[1].myDataLen = bufferIndex + dataLen;
						contentBuffer[1].myData = bufferData;
						contentBuffer[1].index = bufferIndex + leftOverMissing;
					}
				}
			}
			else
			{
				contentBuffer = new ContentChunk[1];
				contentBuffer[0] = new ContentChunk();
				contentBuffer[0].myDataLen = bufferIndex + dataLen;
				contentBuffer[0].myData = bufferData;
				contentBuffer[0].index = bufferIndex;
			}

			// Functions left partial by the previous call are re-added to the work list and
			// tracked by chunk stream id, so the new data can be matched to them.
			Map<Integer, RequestFunction> newPartialFunctions = new HashMap<Integer, RequestFunction>();

			Map<Integer, RequestFunction> partialFunctions = client.getPartialFunctions();
			for (Integer cid : partialFunctions.keySet())
			{
				newPartialFunctions.put(cid, partialFunctions.get(cid));
				functions.add(partialFunctions.get(cid));
			}

			client.clearPartialFunctions();

			List<AMFObj> reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap mediaStreams = null;
			if (appInstance != null)
				mediaStreams = appInstance.getStreams();
			int receiveChunkSize = client.getReceiveChunkSize();

			IMediaStream mediaStream = null;
			int videoStreamIdCur = -1;
			AMFObj amfObjCur = null;
			int amfObjCid = -1;
			int cid = -1;

			// The position of the current header, used to rewind when a header or chunk is
			// incomplete so those bytes are saved for the next call.
			int oldIndex = -1;

			int protocol = client.getProtocol();

			WOWZSession wowzSession = client.getWowzSession();

			for (int j = 0; j < contentBuffer.length; j++)
			{
				int msgWantedLen = 0, messageSrc = 0;

				index = contentBuffer[j].index;
				byte[] data = contentBuffer[j].myData;
				dataLen = contentBuffer[j].myDataLen;
				int len = 0;
				int missing = 0;

				int headerLen;

				int msgtype = -1, chunkLen = 0, contentLen = 0;
				long timecode = 0;

				while (true)
				{
					headerLen = 0;

					oldIndex = index;

					if (protocol == 4)
					{
						WOWZHeader header = null;

						// The previous call ended inside a WOWZ message on this cid, so the data
						// continues that message directly with no new header.
						if (leftOverCID >= 0)
						{
							cid = leftOverCID;
							leftOverCID = -1;
						}
						else
						{
							// A null header means too few bytes to parse one; the loop stops and
							// the rest is saved as leftover.
							header = wowzSession.parseHeader(data, index, dataLen - index);
							if (header == null)
							{
								break;
							}

							headerLen = wowzSession.getHeaderSize(header.flags);

							// The header and up to 512 bytes of the body must be present before
							// the session handles the message; otherwise parsing waits for more
							// data.
							if ((index + headerLen + Math.min(header.size, 512)) > dataLen)
							{
								break;
							}

							index += headerLen;

							WOWZProtocolMsgResponse response = wowzSession.handleMessage(header, data, index, Math.min(header.size, 512));

							// Action 2 from the session is treated as fatal: it is logged and the
							// connection is killed, but parsing of this buffer carries on.
							if (response.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(-29 - -35, "") + response.description);
								RequestProcessData.killConnection(vh, client);
							}

							// Protocol messages are consumed by the session alone, so the index
							// skips the header and at most 512 bytes of body, and no AMFObj is
							// touched.
							if (header.isProtocol)
							{
								WOWZProtocolMsgResponse pResponse = wowzSession.handleProtocolMessage(header, data, index, Math.min(header.size, 512));

								if (pResponse.action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", 51 - -8) + response.description);
									RequestProcessData.killConnection(vh, client);
								}
								index += Math.min(header.size, 512);

								continue;
							}

							cid = header.cid;
						}

						// One AMFObj per chunk stream id is created lazily in reqAMFObjs, which is
						// padded with nulls up to cid. amfObjCid caches the last lookup so
						// consecutive chunks on the same id skip the list access.
						if (amfObjCid != cid)
						{
							amfObjCur = (cid < reqAMFObjs.size()) ? reqAMFObjs.get(cid) : null;

							if (amfObjCur == null)
							{
								amfObjCur = new AMFObj(cid, client.getObjectEncoding());
								while (reqAMFObjs.size() <= cid)
									reqAMFObjs.add(null);

								reqAMFObjs.set(cid, amfObjCur);
							}

							amfObjCid = cid;
						}

						if (header != null)
						{
							amfObjCur.setSize(header.size);
							amfObjCur.setType(header.type);
							amfObjCur.setSrc(header.src);

							// The header timecode is either absolute or a delta added to the
							// stream's running absolute time.
							if (header.isTimecodeAbs)
								amfObjCur.setAbsTimecodeLong(header.timecode);
							else
								amfObjCur.incAbsTimecode(header.timecode);
						}

						messageSrc = amfObjCur.getSrc();
						msgtype = amfObjCur.getType();
						// The bytes still needed for this message: the declared size minus what is
						// already buffered. A negative value means the buffered data exceeds the
						// declared size.
						contentLen = amfObjCur.getSize() - amfObjCur.getByteContainerLevel();
						// Logs the client id, flash version, header length and buffer level with a
						// hex dump of up to 128 bytes from the header start. The connection is
						// then killed, and contentLen is forced to 0 so parsing can carry on.
						if (contentLen < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.subSequence("", 33 * 27);
							String dumpData = "";
							if (oldIndex >= 0)
							{
								int dumpLen = 128;
								if (dumpLen > dataLen - oldIndex)
									dumpLen = dataLen - oldIndex;

								if (dumpLen > 0)
									dumpData = BufferUtils.encodeHexString(data, oldIndex, dumpLen);
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", 3 * 11) + client.getClientId() + "" + flashVer + JSON.subSequence("", 55 - 8) + headerLen + "" + amfObjCur.getByteContainerLevel() + "" + dumpData);

							if (hasErrored == false)
								hasErrored = true;

							RequestProcessData.killConnection(vh, client);

							contentLen = 0;
						}

						chunkLen = contentLen;

						// When the message runs past this buffer, only the available bytes are
						// taken and the cid is remembered, so the next call resumes without a
						// header.
						if (contentLen > dataLen - index)
						{
							chunkLen = dataLen - index;
							leftOverCID = cid;
						}

					}
					else
					{
						// The top two bits of the first byte select the header size: 0 → 12 bytes,
						// 64 → 8, 128 → 4, 192 → 1.
						headerLen = 1;

						switch (data[index] & 0xC0)
						{
							case 0:
								headerLen = 12;
								break;
							case 64:
								headerLen = 8;
								break;
							case 128:
								headerLen = 4;
								break;
							case 192:
								headerLen = 1;
								break;
							default:
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = Base64.regionMatches(49 * 15, "");
								String dumpData = "";
								if (oldIndex >= 0)
								{
									int dumpLen = 128;
									if (dumpLen > dataLen - oldIndex)
										dumpLen = dataLen - oldIndex;

									if (dumpLen > 0)
										dumpData = BufferUtils.encodeHexString(data, oldIndex, dumpLen);
								}

								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", -13 - -25) + client.getClientId() + "" + flashVer + Base64.regionMatches(-58 - -53, "") + (data[oldIndex] & 0xC0) + Base64.regionMatches(9 * 3, "") + dumpData);

								if (hasErrored == false)
									hasErrored = true;
								RequestProcessData.killConnection(vh, client);
							}
						}

						// The low six bits hold the chunk stream id; 0 and 1 mean it follows in one or two extra bytes
						len = 0;
						cid = (data[index] & 0x3F);
						if (cid <= 1)
						{
							index++;
							len += cid + 1;

							if ((index + len) > dataLen)
							{
								index = oldIndex;
								break;
							}

							// Extended ids start at 64: a first byte of 0 followed by a byte of 5
							// gives cid 69. The index is left on the last id byte so the shared
							// index++ below steps past the basic header.
							cid = 64 + BufferUtils.byteArrayToInt(data, index, len, true);
							index += (len - 1);
						}

						if (amfObjCid != cid)
						{
							amfObjCur = (cid < reqAMFObjs.size()) ? reqAMFObjs.get(cid) : null;

							if (amfObjCur == null)
							{
								amfObjCur = new AMFObj(cid, client.getObjectEncoding());
								while (reqAMFObjs.size() <= cid)
									reqAMFObjs.add(null);

								reqAMFObjs.set(cid, amfObjCur);
							}

							amfObjCid = cid;
						}

						// The whole header must be in the buffer; if not, the index is rewound and
						// the header is re-read next time from the leftover bytes.
						if ((index + headerLen + len) > dataLen)
						{
							index = oldIndex;
							break;
						}

						index++;

						timecode = -1;
						// The 4-, 8- and 12-byte forms carry a 3-byte timestamp. The 8- and
						// 12-byte forms add a 3-byte size and a 1-byte type, and the 12-byte form
						// adds a 4-byte source stream id.
						if (headerLen >= 4)
						{
							timecode = BufferUtils.byteArrayToInt(data, index, 3, false);
							// A timestamp of 0xFFFFFF marks that a 4-byte extended timestamp
							// follows the header.
							amfObjCur.setLongTimecode((timecode == 0xFFFFFF));

							index += 3;
						}
						if (headerLen >= 8)
						{
							msgWantedLen = BufferUtils.byteArrayToInt(data, index, 3, false);
							index += 3;
							amfObjCur.setSize(msgWantedLen);
							msgtype = 0xFF & data[index];
							amfObjCur.setType(msgtype);
							index++;
						}
						if (headerLen == 12)
						{
							messageSrc = BufferUtils.byteArrayToInt(data, index, 4, true);
							amfObjCur.setSrc(messageSrc);
							index += 4;
						}
						if (amfObjCur.isLongTimecode())
						{
							if ((index + 4) > dataLen)
							{
								index = oldIndex;
								break;
							}
							timecode = BufferUtils.byteArrayToLong(data, index, 4, false);
							index += 4;
						}

						messageSrc = amfObjCur.getSrc();
						msgtype = amfObjCur.getType();
						chunkLen = receiveChunkSize;

						// Any header carrying a timestamp starts a new message on this chunk
						// stream, so bytes buffered for an earlier message there are dropped.
						if (headerLen >= 4)
							amfObjCur.clearByteContainer();

						contentLen = amfObjCur.getSize() - amfObjCur.getByteContainerLevel();
						if (contentLen < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.regionMatches(-19 - 25, "");
							String dumpData = "";
							if (oldIndex >= 0)
							{
								int dumpLen = 128;
								if (dumpLen > dataLen - oldIndex)
									dumpLen = dataLen - oldIndex;

								if (dumpLen > 0)
									dumpData = BufferUtils.encodeHexString(data, oldIndex, dumpLen);
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", -24 - 50) + client.getClientId() + "" + flashVer + JSON.subSequence("", 11 - -42) + headerLen + "" + amfObjCur.getByteContainerLevel() + "" + dumpData);

							if (hasErrored == false)
								hasErrored = true;

							RequestProcessData.killConnection(vh, client);

							contentLen = 0;
						}

						// A chunk is at most receiveChunkSize bytes and never more than the
						// message still needs: size 128 with 300 remaining gives 128, and with 50
						// remaining it gives 50.
						if (chunkLen > contentLen)
							chunkLen = contentLen;

						// If the chunk body is cut, missing records the shortfall. For example,
						// 128 wanted with 100 present gives 28, which lets the next call size its
						// merge exactly.
						if ((index + chunkLen) > dataLen)
						{
							missing = chunkLen - (dataLen - index);
							index = oldIndex;
							break;
						}

						// A 1-byte header reuses the stream's stored timestamp; 4- and 8-byte
						// headers store theirs as the new per-stream delta.
						if (timecode == -1)
							timecode = amfObjCur.getTimecode();
						else if (headerLen < 12 && !amfObjCur.isLongTimecode())
							amfObjCur.setTimecode(timecode);

						// The absolute time is updated only on the first chunk of a message, so
						// continuation chunks do not advance it again.
						if (amfObjCur.isByteContainerEmpty())
						{
							long prevVideoTC = amfObjCur.getAbsTimecode();
							String tsinfo = "";

							if (amfObjCur.isLongTimecode())
							{
								amfObjCur.setAbsTimecodeLong(timecode);

								tsinfo = JSON.subSequence("", 41 + 66);
							}
							else if (headerLen == 12)
							{
								long bottomBits;
								long curTime = amfObjCur.getAbsTimecode();
								long topBits = curTime & ~(0x00FFFFFFL);

								// A 12-byte header gives only the low 24 bits of an absolute time.
								// It is taken as-is unless the stored time has high bits, sits
								// within 250 above that boundary, and the new value is within 250
								// of 0xFFFFFF.
								if (topBits <= 0 || (bottomBits = curTime & (0x00FFFFFFL)) > TIMEROLLOVERSLOP || timecode <= (0x00FFFFFFL - TIMEROLLOVERSLOP))
								{
									amfObjCur.setAbsTimecodeShort(timecode);

									if (prevVideoTC == 0) // First time we get a TC, sync the stream value
										amfObjCur.setTimecode(timecode);

									tsinfo = Base64.regionMatches(19 * 53, "");
								}
								else
								// We've rolled.
								{
									// The late value is placed in the previous epoch. For example,
									// a stored time of 0x1000064 with timecode 0xFFFFF0 gives 0 +
									// 0xFFFFF0 = 0xFFFFF0, not 0x1FFFFF0.
									curTime = topBits - (0x01000000L) + timecode;

									amfObjCur.setAbsTimecodeLong(curTime);

									tsinfo = Base64.regionMatches(1001 / 207, "");

									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.subSequence("", 41 + 85) + topBits + JSON.subSequence("", 23 - 15) + bottomBits + JSON.subSequence("", 45 * 5) + timecode + Base64.regionMatches(588 / 110, "") + curTime);
								}
							}
							else
							{
								amfObjCur.incAbsTimecode(timecode);

								tsinfo = JSON.subSequence("", -28 - 59);
							}
						}
					}

					byte[] copyFrom = data;
					int copyIndex = index;

					long chunkCounter = client.incAndGetLastReqChunkCounter();

					List<AMFObjChunk> chunkList = null;
					AMFObjChunk firstAmfObjChunk = null;

					// Each chunk is appended to its stream's AMFObj along with a running
					// per-client chunk counter, which the pending-bytes check below compares
					// against.
					amfObjCur.addChunk(copyFrom, copyIndex, chunkLen);
					amfObjCur.incByteContainerLevel(chunkLen);
					amfObjCur.setChunkCounter(chunkCounter);

					// Once the byte container is full, the chunk list is taken for dispatch and
					// the object is reset for the next message on this cid.
					boolean messageReady = amfObjCur.isByteContainerFull();
					if (messageReady)
					{
						chunkList = amfObjCur.getChunks();
						if (chunkList.size() > 0)
							firstAmfObjChunk = chunkList.get(0);

						amfObjCur.clearByteContainer();
						amfObjCur.setLongTimecode(false);
					}

					// Every 100th chunk, buffered bytes of incomplete messages are totalled. Only
					// streams with id above 63 that did not receive this chunk count toward the
					// limit.
					if (chunkCounter % 100 == 0)
					{
						long totalReadBytes = 0;
						long readBytes = 0;
						long maxOffset = 0;

						for (AMFObj a : reqAMFObjs)
						{
							if (a == null)
								continue;

							long b = a.getByteContainerLevel();
							if (b > 0)
							{
								totalReadBytes += b;

								if (a.getChunkCounter() == chunkCounter)
									continue;

								if (a.getId() > 63)
								{

									long off = chunkCounter - a.getChunkCounter();
									if (off > maxOffset)
										maxOffset = off;

									readBytes += b;
								}

							}
						}

						long maxPendingReadBytes = client.getMaximumPendingReadBytes();
						// A positive client maximum that is exceeded by those pending bytes causes
						// the connection to be logged and killed; 0 or less disables the check.
						if (maxPendingReadBytes > 0 && readBytes > maxPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.regionMatches(58 + 109, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", 235 / 61) + client.getClientId() + "" + flashVer + JSON.subSequence("", -38 - 63) + msgtype + JSON.subSequence("", 13 * 25) + amfObjCur.getSize() + Base64.regionMatches(501 / 93, "") + readBytes + "" + maxPendingReadBytes);

							RequestProcessData.killConnection(vh, client);
						}
					}

					if (messageReady)
					{
						// Types 8, 9, 18 and 15 with a nonzero source id are routed to the media
						// stream for that id.
						if ((msgtype == 8) || (msgtype == 9) || (msgtype == 18) || (msgtype == 15))
						{

							if (messageSrc > 0)
							{

								// The stream lookup is cached by source id across messages in this
								// call and reset to -1 when no usable stream is found.
								if (messageSrc != videoStreamIdCur)
									mediaStream = mediaStreams.getStream(client, messageSrc);

								if (mediaStream != null)
								{
									IClient tstClient = mediaStream.getClient();
									// A stream owned by a different client is ignored, so one
									// client cannot feed another client's stream.
									if (tstClient != null && tstClient.getClientId() != client.getClientId())
										mediaStream = null;
								}

								if (mediaStream != null)
								{
									videoStreamIdCur = messageSrc;

									int reallen = amfObjCur.getSize();
									if (msgtype == 8)
									{
										mediaStream.setAudioSize(reallen);
										mediaStream.setAudioTC(amfObjCur.getAbsTimecode());
										mediaStream.setHeaderSize(headerLen);

										mediaStream.startAudioPacket();
										for (AMFObjChunk ahcChunk : chunkList)
											mediaStream.addAudioData(ahcChunk.buffer, ahcChunk.offset, ahcChunk.len);
									}
									else if (msgtype == 9)
									{
										mediaStream.setVideoSize(reallen);
										mediaStream.setVideoTC(amfObjCur.getAbsTimecode());
										mediaStream.setHeaderSize(headerLen);

										mediaStream.startVideoPacket();
										for (AMFObjChunk ahcChunk : chunkList)
											mediaStream.addVideoData(ahcChunk.buffer, ahcChunk.offset, ahcChunk.len);
									}
									else if (msgtype == 18 || msgtype == 15)
									{
										mediaStream.setDataType(msgtype);
										mediaStream.setDataSize(reallen);
										mediaStream.setDataTC(amfObjCur.getAbsTimecode());
										mediaStream.setHeaderSize(headerLen);

										mediaStream.startDataPacket();
										for (AMFObjChunk ahcChunk : chunkList)
											mediaStream.addDataData(ahcChunk.buffer, ahcChunk.offset, ahcChunk.len);
									}

									// Estimated wire bytes: the body plus one header plus one byte
									// per extra chunk. For example, 10000 bytes with chunk size
									// 4096 and a 12-byte header count as 10000+12+2 = 10014.
									int mediaInLen = reallen + headerLen + (reallen / receiveChunkSize);

									client.incrementMediaInBytes(mediaInLen);
									mediaStream.incrementMediaInBytes(mediaInLen);
								}
								else
									videoStreamIdCur = -1;
							}
						}

						if (msgtype == 8 || msgtype == 9)
						{
							// audio and video were passed to the stream above
						}
						else if (msgtype == 1)
						{
							// The new chunk size is read from the start of the message; zero or
							// negative values are ignored. It is stored on the client so later
							// calls parse with it.
							if (firstAmfObjChunk != null)
							{
								int newChunkSize = BufferUtils.byteArrayToInt(firstAmfObjChunk.buffer, firstAmfObjChunk.offset);
								if (newChunkSize > 0)
									receiveChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(receiveChunkSize);
						}
						else if (msgtype == 4)
						{
							int controlMessageType = 0;
							if (firstAmfObjChunk != null)
								controlMessageType = BufferUtils.byteArrayToInt(firstAmfObjChunk.buffer, firstAmfObjChunk.offset, 2);

							if (controlMessageType == 3)
							// set buffer length
							{
								int streamId = 0;
								int bufferLength = 0;

								if (firstAmfObjChunk != null)
								{
									streamId = BufferUtils.byteArrayToInt(firstAmfObjChunk.buffer, firstAmfObjChunk.offset + 2, 4);
									bufferLength = BufferUtils.byteArrayToInt(firstAmfObjChunk.buffer, firstAmfObjChunk.offset + 6, 4);
								}

								if (streamId == 0)
								// stream 0 applies to the client itself
								{
									client.setBufferTime(bufferLength);
								}
								else
								{
									// For a nonzero stream id, the buffer length is turned into a
									// four-item AMF command of type 20 for that stream and
									// processed straight away.
									AMFDataList dataList = new AMFDataList();
									dataList.add(new AMFDataItem(JSON.subSequence("", 83 + 29)));
									dataList.add(new AMFDataItem(0.0));
									dataList.add(new AMFDataItem());
									dataList.add(new AMFDataItem((double) bufferLength));

									byte[] data2 = dataList.serialize();

									RequestFunction f = new RequestFunction();
									f.setSize(data2.length);
									f.setSrc(streamId);
									f.setType(20);
									f.setTimecode(amfObjCur.getAbsTimecode());
									f.setWmsNumber(cid);
									f.addData(data2, 0, data2.length);

									functions.add(f);

									flushFunction(vh, client, functions, f);
								}
							}
							else if (controlMessageType == 6)
							{
								// ping

								int objectInt = 0;

								if (firstAmfObjChunk != null)
									objectInt = BufferUtils.byteArrayToInt(firstAmfObjChunk.buffer, firstAmfObjChunk.offset + 2, 4);

								// pong: control chunk stream 2, message type 4, event 7 echoing the ping value
								byte[] data2 = new byte[] {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, (byte)(objectInt >> 24), (byte)(objectInt >> 16), (byte)(objectInt >> 8), (byte)objectInt};

								ResponseFunction f = new ResponseFunction(client);

								f.addBytes(data2);

								// The reply is queued on the client's response list rather than
								// written here.
								client.getRespFunctions().add(f);
							}
							else if (controlMessageType == 7)
							{
								// pong

								int objectInt = 0;

								if (firstAmfObjChunk != null)
									objectInt = BufferUtils.byteArrayToInt(firstAmfObjChunk.buffer, firstAmfObjChunk.offset + 2, 4);

								// The echoed value from a pong is passed to the client's ping
								// tracking.
								client.handlePingResult(objectInt, true);
							}
						}
						else if (msgtype == 3)
						{
							if (firstAmfObjChunk != null)
								BufferUtils.byteArrayToInt(firstAmfObjChunk.buffer, firstAmfObjChunk.offset);
						}
						else if (msgtype == 16 || msgtype == 20 || msgtype == 18 || msgtype == 15 || msgtype == 17 || msgtype == 19)
						{
							// Command and data message types are gathered into a RequestFunction
							// keyed by chunk stream id.
							Integer cidCurInteger = new Integer(cid);
							RequestFunction f = newPartialFunctions.get(cidCurInteger);

							// A message declaring zero or negative size is logged with a hex dump
							// of its first chunk, and the connection is killed.
							if (amfObjCur.getSize() <= 0)
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = JSON.subSequence("", 52 + 115);
								String dumpData = "";
								int dumpLen = 0;

								if (oldIndex >= 0)
								{
									if (firstAmfObjChunk != null)
										dumpData = BufferUtils.encodeHexString(firstAmfObjChunk.buffer, firstAmfObjChunk.offset, firstAmfObjChunk.len);
								}

								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", 36 - -48) + client.getClientId() + "" + flashVer + Base64.regionMatches(-47 - -4, "") + msgtype + JSON.subSequence("", 47 * 29) + amfObjCur.getSize() + "" + dumpData);

								if (hasErrored == false)
									hasErrored = true;
								RequestProcessData.killConnection(vh, client);
							}

							// a new function is created even when a partial one exists
							boolean newFunction = (f == null);
							if (!newFunction)
								newFunction = true;

							if (newFunction)
							{
								f = new RequestFunction();
								f.setSize(amfObjCur.getSize());
								f.setSrc(amfObjCur.getSrc());
								f.setType(msgtype);
								f.setTimecode(amfObjCur.getAbsTimecode());
								f.setWmsNumber(cid);
								f.setHeaderSize(headerLen);
								// A function is added to the work list only when its size is
								// positive, so a zero-size message never reaches flushFunction
								// processing.
								newPartialFunctions.put(cidCurInteger, f);

								if (amfObjCur.getSize() > 0)
									functions.add(f);
							}

							if (f != null)
							{
								for (AMFObjChunk ahcChunk : chunkList)
									f.addData(ahcChunk.buffer, ahcChunk.offset, ahcChunk.len);

								// Remove the partial
								if (messageReady)
									newPartialFunctions.remove(cidCurInteger);

							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(67 + 92, ""));
								if (hasErrored == false)
									hasErrored = true;
							}

							// flushFunction only acts once the function has all its data;
							// otherwise it stays in the list and is saved as partial at the end.
							if (f != null)
								flushFunction(vh, client, functions, f);

						}
					}

					// The next header starts right after this chunk; reaching the end of the chunk
					// region ends the loop.
					index += chunkLen;
					if (index >= dataLen)
						break;
				}

				// Unparsed tail bytes are saved with the shortfall and any resume cid for the next
				// call.
				if (index < dataLen)
					client.setLeftOverData(data, index, dataLen - index, missing, leftOverCID);
				else
				{
					if (leftOverCID >= 0)
					{
						// A WOWZ message cut exactly at the buffer end leaves no bytes, but its
						// cid is still kept so the next data continues that message.
						client.setLeftOverData(null, 0, 0, 0, leftOverCID);
					}
				}
			}

			// keep functions that are still partial on the client for the next request
			for (Iterator<RequestFunction> it = functions.iterator(); it.hasNext();)
			{
				RequestFunction f = it.next();

				if (f.isPartial())
				{
					client.addPartialFunction(new Integer(f.getWmsNumber()), f);
					// Partial functions are handed back to the client and taken out of the
					// caller's list, so the caller sees only functions that are complete.
					it.remove();
				}
			}

		}
		catch (Exception e)
		{
			// Any parse failure is logged with its exception; leftover and partial state set
			// before the failure stays on the client.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.subSequence("", 49 * 49), e);
		}
		finally
		{
			buffer.release();
		}
	}

}
