/*
 * Acts as a live player on a stream: on each play call it pulls pending repeater items from a DVR
 * stream manager and writes them to the output stream as packets. The first play call may lock the
 * repeater streams, and close releases that lock. The packetizer id and the next sequence number
 * carry over between calls. A changed id resets the sequence and sends an initial set of items;
 * otherwise only items from nextSequence on are fetched, and a heartbeat item is added when
 * nothing is pending and the interval has passed. Each item is serialized with the manager's
 * shared secret and encryption settings, then packetOutput frames it through either a session
 * protocol (id 4) or chunk headers split at the client's send chunk size.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;

	private boolean debugLogging = false;

	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Sequence of the next repeater item to request; reset to -1 when the packetizer id changes,
	 * otherwise set to the last sent item's sequence plus one.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch buffer for chunk header bytes; checkWorkBuffer grows it to the send chunk size and
	 * never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1, so the first call with a usable manager takes the initial-items branch unless
	 * the packetizer id is also -1.
	 */
	private int lastPacketizerId = -1;

	/**
	 * Locked at most once, on the first play call, and released in close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * These two flags keep a configuration problem from being logged on every play call; a fully
	 * configured pass sets both back to true.
	 */
	private boolean warnMissingManager = true;
	private boolean warnMissingSecret = true;
	/**
	 * Milliseconds without a send before a heartbeat item is added; the DVR property overrides it,
	 * and zero or less turns heartbeats off.
	 */
	private int heartbeatInterval = 4000;
	/**
	 * Stays -1 until the first batch is sent, so no heartbeat is sent before any real item.
	 */
	private long lastSendTime = -1;
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		this.stream = stream;
		this.liveStreamPacketizer = this.stream.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.stream.getLiveStreamRepeater();
		this.appInstance = streamMap.getAppInstance();

		WMSProperties dvrProps = appInstance.getDvrProperties();

		this.heartbeatInterval = dvrProps.getPropertyInt(Base64.regionMatches(25 + 120, ""),this.heartbeatInterval);

		this.debugLogging = dvrProps.getPropertyBoolean(JSON.subSequence("",1737 / 253),this.debugLogging);

		// Decides whether the first play call locks the repeater streams; the lookup uses the
		// repeater name, not the packetizer name.
		hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);

		this.contextStr = buildContextStr();
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(1 - 43, ""),Base64.regionMatches(724 / 138, ""), getContextStr(), liveStreamPacketizer, liveStreamRepeater, hasLiveStreamPacketizer));
	}

	@Override
	public void close()
	{
		// The lock is released before the parent closes, so the repeater streams are not left
		// locked after this player is gone.
		this.streamLock.unlockRepeaterStreams(this.appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or too small, and old contents are dropped.
	 * Example: sizes 128, then 4096, then 128 give a new 128 array, a new 4096 array, then reuse
	 * of the 4096 one.
	 */
	protected void checkWorkBuffer(int requiredSize)
	{
		boolean resize = false;
		if (this.workBuffer == null)
		{
			resize = true;
		}
		else if (this.workBuffer.length < requiredSize)
		{
			resize = true;
		}

		if(resize)
			this.workBuffer = new byte[requiredSize];
	}
	
	/**
	 * This overload sends nothing; output goes through the overload without a stream argument.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj amf, AMFObj packet, AMFObj timecode, long[] timecodeNext)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj amf, AMFObj packet, AMFObj timecode, long[] timecodeNext)
	{
		int count = 0;

		// Runs once per player, so the lock taken below is never taken twice.
		if (firstPlay)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 56 - -19), JSON.subSequence("", 29 * 39), getContextStr(), hasLiveStreamPacketizer));

			if (hasLiveStreamPacketizer)
			{
				String streamName = stream.getName();
				String transName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String sessionId = Base64.regionMatches(57 * 27, "");
				streamLock.lockRepeaterStreams(transName, appInstance, liveStreamPacketizer, liveStreamRepeater, sessionId);				
			}

			firstPlay = false;
		}

		// The chunk size is read on every call, so a change on the client side applies to the next
		// batch and grows the buffer to match.
		sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();

		// message buffer
		this.checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, liveStreamPacketizer, streamName, true);
			ILiveStreamPacketizer livePacketizer = streamManager;
			if (livePacketizer == null)
			{
				if (warnMissingManager)
				{
					warnMissingManager = false;
				}
			}
			else
			{
				IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();
				// A missing or unplayable store is logged once and nothing is sent until a later
				// call finds it ready.
				if (streamStore == null || !streamStore.canPlay())
				{
					if (warnMissingManager)
					{
						String streamContextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(55 + 87, ""), Base64.regionMatches(-51 - 45, ""), streamContextStr, streamStore));
						warnMissingManager = false;
					}
				}
				else
				{
					String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();

					String encryptionConfigStr = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.subSequence("", -35 - -22),null);

					String dvrId = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();

					// An encrypted store without a shared secret logs an error once and sends
					// nothing, rather than sending items that could not be keyed.
					if (StringUtils.isEmpty(sharedSecret) && streamStore.hasEncryption())
					{
						if (warnMissingSecret)
						{
							String streamContextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 49 - 48), Base64.regionMatches(92 + 65, ""), streamContextStr, JSON.subSequence("", 853 / 161)));
							warnMissingSecret = false;
						}
					}
					else
					{
						// reset so that further configuration problems are logged again
						warnMissingManager = true;
						warnMissingSecret = true;
						
						List<DvrRepeaterHolder> messageList = new ArrayList<DvrRepeaterHolder>();

						// A different packetizer id means the item sequence starts over. The
						// sequence is reset, a repeater message is queued first, and the full
						// initial set follows it. The message text depends on whether a positive
						// id was seen before.
						int streamingStorePacketizerId = livePacketizer.getLiveStreamPacketizerId();
						if (lastPacketizerId != streamingStorePacketizerId)
						{
							if(debugLogging)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 88 + 74), Base64.regionMatches(837 / 204, ""), stream.getContextStr(), lastPacketizerId, streamingStorePacketizerId));
							nextSequence = -1;
							messageList.add(DvrRepeaterHolder.createRepeaterMessage((lastPacketizerId > 0) ? Base64.regionMatches(323 / 57, "") : JSON.subSequence("", 373 / 62)));
							streamManager.getInitialRepeaterItems(messageList);
						}
						else
						{
							// Fetches only items from nextSequence onward, so items already sent
							// are not repeated.
							streamManager.getRepeaterItemsDvr(messageList, nextSequence);
						}
						lastPacketizerId = streamingStorePacketizerId;

						// if heartbeat is turned on and messageList is empty, send a heartbeat instead
						if (heartbeatInterval > 0 && messageList.size() == 0)
						{
							// A heartbeat needs at least one earlier send and a strictly longer
							// gap than the interval. Example: interval 4000 and last send at
							// 10000: at 14500 the gap is 4500, so a heartbeat is added and
							// fetched; at 14000 it is skipped.
							if (lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartbeatInterval)
							{
								if(streamManager.isActive())
								{
									streamManager.addRepeaterHeartBeatItem();
									streamManager.getRepeaterItemsDvr(messageList, nextSequence);
								}
							}
						}

						int messageCount = messageList.size();
						if (messageCount > 0)
						{
							count += sendRepeaterItems(messageList, sharedSecret, encryptionConfigStr, dvrId, out, amf, packet, timecode, timecodeNext);
	
							// Relies on the list ending with its highest sequence. Example: last
							// item sequence 41 means the next fetch starts at 42.
							nextSequence = messageList.get(messageCount - 1).getSequence() + 1;
	
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the fetch or send path is logged, and the count gathered so far is
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(59 * 3, "") + getContextStr() + Base64.regionMatches(59 * 23, ""), e);
		}

		return count;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	//
	// Repeater item handling
	//
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterList
			, String sharedSecret, String encryptionConfigStr, String contextStr, OutputStream out, AMFObj amfObj, AMFObj packet, AMFObj timecode, long[] timecodeNext)
	{
		int count = 0; 
		
		try
		{
			for (DvrRepeaterHolder item : repeaterList)
			{
				// The dvrId built in play arrives here as contextStr; items that serialize to null
				// are skipped and the rest are still sent.
				DvrRepeaterHolderSerialized serializedItem = item.serialize(sharedSecret, encryptionConfigStr, contextStr);

				if (serializedItem == null)
				{
					continue;
				}

				// The same packet object is shared by every item, so each call's timecode and
				// source bookkeeping carries over to the next item.
				packetOutput(out, serializedItem.getHeader(), serializedItem.getHoffset(), serializedItem.getHlen(), serializedItem.getData(), serializedItem.getDoffset(), serializedItem.getDlen(), serializedItem.getTimecode(), serializedItem.getType(), packet, workBuffer, sendChunkSize);
			}
		}
		catch (Exception ex)
		{
			// An exception stops the remaining items of this batch.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 640 / 130) + this.getContextStr() + Base64.regionMatches(-19 - -33, ""), ex);
		}
		return count;
	}

	public int packetOutput(OutputStream out, byte[] headerbuf, int hboff, int hlen, byte[] data, int doff, int dlen, long timecodeval, int type, AMFObj fromObj, byte[] workbuf, int sendChunkSize)
	{
		int count = 0;
		try
		{
			// Protocol id 4 selects the session framing below; any other id gets chunk headers
			// written directly.
			int protocolId = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = fromObj.getId();
			int src = 1;
			
			int size = hlen + dlen;
			// A fresh packet object always gets an absolute timecode, because there is no earlier
			// value to take a delta from.
			boolean isAbsolute = fromObj.isNew();
			
			IFasterByteArrayWriteReference writerRef = null;
			if(out instanceof IFasterByteArrayWriteReference)
				writerRef = (IFasterByteArrayWriteReference)out;

			if (!isAbsolute)
			{
				// A timecode earlier than the last one sent cannot be a positive delta, so it is
				// sent as absolute instead.
				if (timecodeval < fromObj.getAbsTimecode())
				{
					isAbsolute = true;
				}
			}

			// Example: last absolute 5000 and current 5040 give a delta of 40; a current value of
			// 4900 is sent as 4900 absolute.
			long sendVal = isAbsolute ? timecodeval : (timecodeval - fromObj.getAbsTimecode());

			// Stored now so the next packet's delta is measured from this one.
			fromObj.setAbsTimecodeLong(timecodeval);
			fromObj.setNew(false);

			boolean timecodeIsAbsolute = isAbsolute;
			boolean timeIsExtended = false;
			// 24-bit timecode as written in the chunk header
			long shortVal = (sendVal & 0xFFFFFFL);
			// A masked value of exactly 0xFFFFFF is replaced by 0.
			if (shortVal == 16777215L)
			{
				shortVal = 0;
			}

			// In session framing the header object carries the full timecode and size, and the
			// payload is written whole between sendStart and sendStop, with no chunk splitting.
			if (protocolId == 4)
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = sendVal;
				header.isTimecodeAbs = timecodeIsAbsolute;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();

				fromObj.setSize(size);
				fromObj.setType(type);
				// The packet object keeps the delta, or 0 when the timecode was absolute.
				fromObj.setTimecode(isAbsolute ? 0 : sendVal);
				fromObj.setLastSentAbsTimecode(isAbsolute);
				fromObj.setSrc(src);

				count += session.sendStart(out);
				count += session.writeHeader(out, header);

				if (size > 0) 
				{
					if(writerRef != null)
					{
						if (hlen > 0)
							writerRef.write(headerbuf, hboff, hlen, true);
						if (dlen > 0)
							writerRef.write(data, doff, dlen, true);
					}
					else
					{
						if (hlen > 0)
							out.write(headerbuf, hboff, hlen);
						if (dlen > 0)
							out.write(data, doff, dlen);
					}

					count += size;
				}
				count += session.sendStop(out);
			}
			else
			{
				// Basic header layout: byte 0 is the channel id, then 3 timecode bytes, 3 size
				// bytes and 1 type byte, so i is 8; an optional 4-byte source field brings it to
				// 12.
				int i = 0;

				// The source field is written for absolute timecodes, or when the source differs
				// from the last one recorded.
				boolean sendSrc = timecodeIsAbsolute;

				workbuf[i++] = (byte) (cid & 0xFF);

				if (shortVal >= 16777215L)
				{
					workbuf[i++] = (byte) 255;
					workbuf[i++] = (byte) 255;
					workbuf[i++] = (byte) 255;
					timeIsExtended = true;
				}
				else
				{
					workbuf[i++] = (byte) ((shortVal >> 16) & 0xFF);
					workbuf[i++] = (byte) ((shortVal >> 8) & 0xFF);
					workbuf[i++] = (byte) (shortVal & 0xFF);
				}

				// Size is big-endian in three bytes. Example: 70000 = 0x011170 is written as 0x01,
				// 0x11, 0x70.
				workbuf[i++] = (byte) ((size >> 16) & 0xFF);
				workbuf[i++] = (byte) ((size >> 8) & 0xFF);
				workbuf[i++] = (byte) (size & 0xFF);

				workbuf[i++] = (byte) type;

				fromObj.setSize(size);
				fromObj.setType(type);
				fromObj.setTimecode(isAbsolute ? 0 : sendVal);

				if (sendSrc || fromObj.getSrc() != src)
				{
					// Unlike the other fields, the source is written low byte first.
					workbuf[i++] = (byte) ((src) & 0xFF);
					workbuf[i++] = (byte) ((src >> 8) & 0xFF);
					workbuf[i++] = (byte) ((src >> 16) & 0xFF);
					workbuf[i++] = (byte) ((src >> 24) & 0xFF);
					fromObj.setSrc(src);
				}

				fromObj.setLastSentAbsTimecode(isAbsolute);

				// Channel ids of 64 and up replace byte 0 with a 2- or 3-byte prefix holding cid
				// minus 64, low byte first. Example: cid 300 gives 236 in one byte; cid 400 gives
				// 336, written as 0x50 then 0x01.
				if (cid >= 64)
				{
					int sc = cid - 64;

					int lex = 2;
					if (sc > 255)
						lex++;

					byte[] cidExt = new byte[lex];

					// i below 12 means no source field was added; 64 plus lex minus 2 gives 64 for
					// a two-byte prefix and 65 for a three-byte one.
					if (i < 12)
					{
						cidExt[0] = (byte) (64 + lex - 2);
					}

					cidExt[1] = (byte) (sc & 0xFF);

					if (lex == 3)
						cidExt[2] = (byte) (sc >> 8 & 255);

					if(writerRef != null)
					{
						writerRef.write(cidExt,0,lex,true);
						byte[] packetBuf = new byte[i - 1];
						System.arraycopy(workbuf, 1, packetBuf, 0,i - 1);
						writerRef.write(packetBuf, 0, packetBuf.length, true);
					}
					else
					{
						out.write(cidExt, 0, lex);
						out.write(workbuf, 1, i - 1);
					}
					// Bytes written are the prefix plus the header without its original first
					// byte.
					count += (i + lex - 1);
				}
				else
				{
					if (i < 12)
					{
						// When the source field is omitted, bit 6 is set on the channel byte;
						// example: cid 5 becomes 0x45.
						workbuf[0] |= 1 << 6;
					}

					if(writerRef != null)
					{
						byte[] packetBuf = new byte[i];
						System.arraycopy(workbuf, 0, packetBuf, 0,i);
						writerRef.write(packetBuf, 0, packetBuf.length, true);
					}
					else
					{
						out.write(workbuf, 0, i);
					}
					count += i;
				}

				// When the extended flag is set, the full timecode follows the header as four
				// big-endian bytes.
				if (timeIsExtended)
				{
					workbuf[0] = (byte) ((sendVal >> 24) & 0xFF);
					workbuf[1] = (byte) ((sendVal >> 16) & 0xFF);
					workbuf[2] = (byte) ((sendVal >> 8) & 0xFF);
					workbuf[3] = (byte) (sendVal & 0xFF);
					if(writerRef != null)
					{
						byte[] packetBuf = new byte[4];
						System.arraycopy(workbuf, 0, packetBuf, 0,4);
						writerRef.write(packetBuf, 0, packetBuf.length, true);						
					}
					else
					{
						out.write(workbuf, 0, 4);
					}
					count = 4;
				}

				// The payload is split into chunks of at most sendChunkSize bytes. Every chunk
				// after the first starts with a continuation header: one byte (cid with 0xC0) for
				// small ids, or a prefix starting 192 or 193 for large ids.
				if (size > 0)
				{
					int chunkmax = sendChunkSize;
					int hpos = 0;
					int dpos = 0;

					byte smallFirstByte = (byte) cid;

					do
					{
						if ((hpos + dpos) > 0)
						{
							if (cid >= 64)
							{
								int sc = cid - 64;
								int lex = 2;
								if (sc > 255)
									lex++;

								workbuf[0] = (byte) (64 + 128 + lex - 2);
								workbuf[1] = (byte) (sc & 0xFF);

								if (lex == 3)
									workbuf[2] = (byte) (sc >> 8 & 255);

								if(writerRef != null)
								{
									byte[] packetBuf = new byte[lex];
									System.arraycopy(workbuf, 0, packetBuf, 0, lex);
									writerRef.write(packetBuf, 0, packetBuf.length, true);
								}
								else
								{
									out.write(workbuf, 0, lex);
								}
								count += lex;

							}
							else
							{
								workbuf[0] = (byte) ((smallFirstByte & 0xFF) | 0xC0);
								if(writerRef != null)
								{
									byte[] packetBuf = new byte[1];
									System.arraycopy(workbuf,0,packetBuf,0,1);
									writerRef.write(packetBuf, 0, packetBuf.length, true);
								}
								else
								{
									out.write(workbuf, 0, 1);
								}
								count += 1;
							}

							if (timeIsExtended)
							{
								workbuf[0] = (byte) ((sendVal >> 24) & 0xFF);
								workbuf[1] = (byte) ((sendVal >> 16) & 0xFF);
								workbuf[2] = (byte) ((sendVal >> 8) & 0xFF);
								workbuf[3] = (byte) (sendVal & 0xFF);

								if(writerRef != null)
								{
									byte[] packetBuf = new byte[4];
									System.arraycopy(workbuf, 0, packetBuf, 0, 4);
									writerRef.write(packetBuf, 0, packetBuf.length, true);
								}
								else
								{
									out.write(workbuf, 0, 4);
								}
								count = 4;
							}
						}

						// determine the max allowed packet in this chunk
						int chunk = chunkmax;
						// The last chunk is shortened to what remains. Example: size 300 with
						// chunk size 128 gives chunks of 128, 128 and 44.
						if (chunk > (size - (hpos + dpos)))
							chunk = size - (hpos + dpos);

						// Header bytes fill a chunk before data bytes, and data fills the rest of
						// that same chunk. Example: hlen 5, dlen 200, chunk 128: the first chunk
						// holds 5 header and 123 data bytes, the second the last 77.
						if (chunk > 0 && hpos < hlen)
						{
							int hchunk = chunk;
							if (hchunk > (hlen - hpos))
								hchunk = (hlen - hpos);

							if(writerRef != null)
								writerRef.write(headerbuf, hboff + hpos, hchunk, true);
							else
								out.write(headerbuf, hboff + hpos, hchunk);

							hpos += hchunk;
							count += hchunk;
							chunk -= hchunk;
						}

						if (chunk > 0 && dpos < dlen)
						{
							int dchunk = chunk;
							if (dchunk > (dlen - dpos))
								dchunk = (dlen - dpos);

							if(writerRef != null)
								writerRef.write(data, doff + dpos, dchunk, true);
							else
								out.write(data, doff + dpos, dchunk);
							dpos += dchunk;
							count += dchunk;
							chunk -= dchunk;
						}
					}
					while ((hpos + dpos) < size);
				}
			}
		}
		catch (Exception e)
		{
			// A write failure is logged and the count reached so far is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(3 * 19, "") + getContextStr() + JSON.subSequence("", -40 - -31), e);
		}

		return count;
	}

	public String getContextStr()
	{
		return this.contextStr;
	}

	/**
	 * Joins the application name, instance name and stream name. Each part is guarded separately,
	 * so a failure on one part keeps what came before it, and the result is empty when both
	 * objects are null.
	 */
	private final String buildContextStr()
	{
		String contextString = ""; 
		try
		{
			if(appInstance != null)
				contextString = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e)
		{}
		
		try
		{
			if(this.stream != null)
				contextString += ""+this.stream.getName();
		}
		catch (Exception e)
		{}
		
		return contextString;
	}

}
