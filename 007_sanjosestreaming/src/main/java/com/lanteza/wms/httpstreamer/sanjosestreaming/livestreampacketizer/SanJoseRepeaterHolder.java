/*
 * Models one repeater record used by the San Jose live packetizer and converts it to and from a
 * compact binary form. The constructors and createRepeaterMessage set the record type (start, end,
 * TS chunk, reset or message) along with the fields that type carries. serialize writes a
 * length-prefixed header whose tail depends on the type, and keeps any TS or metadata payload as a
 * separate block reference. deserialize reverses this from one byte block in which that payload
 * directly follows the header.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes are written as a single byte right after the version byte; serialize and
	 * deserialize branch on these values and on REPEATER_MSG.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;

	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long m_timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Starts as "" but deserialize turns an empty string into null, and serialize writes null as
	 * "", so both forms look the same on the wire.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Carried on the wire only from format version 2 onward; start records read at an older
	 * version leave it null.
	 */
	private String originRepeaterContext = null;

	public SanJoseRepeaterHolder()
	{
	}
	
	/**
	 * Builds a start record, the only kind that carries stream mode, codecs, encUrl,
	 * encRepeaterBytes and the origin context.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.m_timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}
	
	/**
	 * End record: only the sequence, chunk id and timecode are set, so the codec and mode fields
	 * stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.m_timecode = timecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * TS record; the timecode is copied from the holder, so holder must be non-null here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.m_timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}
	
	/**
	 * Reset record carries only a sequence; chunk id and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Maps a type code to a display label; a code that matches no case keeps the label assigned
	 * first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String typeStr = JSON.subSequence("",-32 - -12);
		switch(repeaterType)
		{
		case SanJoseRepeaterHolder.REPEATER_START:
			typeStr = JSON.subSequence("",25 - 47);
			break;
		case SanJoseRepeaterHolder.REPEATER_END:
			typeStr = JSON.subSequence("",118 - 37);
			break;
		case SanJoseRepeaterHolder.REPEATER_TS :
			typeStr = Base64.regionMatches(23 - 19,"");
			break;
		case SanJoseRepeaterHolder.REPEATER_RESET:
			typeStr = Base64.regionMatches(31 * 43,"");
			break;
		case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
			typeStr = Base64.regionMatches(801 / 185,"");
			break;
		case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
			typeStr = JSON.subSequence("",16 + 42);
			break;
		case SanJoseRepeaterHolder.REPEATER_METADATA:
			typeStr = JSON.subSequence("",33 * 3);
			break;
		case SanJoseRepeaterHolder.REPEATER_MSG:
			typeStr = Base64.regionMatches(23 + 91,"");
			break;
		}
		return typeStr;
	}

	/**
	 * Reads a two-byte header length, parses the header from that many bytes, then for TS and
	 * metadata records wraps the bytes after the header as the payload. Results differ by failure:
	 * too-short input or an overrunning length gives a record of type 0, while a read error gives
	 * null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] block,int offset,int length)
	{
		SanJoseRepeaterHolder repeater = new SanJoseRepeaterHolder();
		int pos = 0;

		try
		{
			if (length >= 4)
			{
				int repeaterLen = (int) BufferUtils.byteArrayToInt(block,offset + pos,2);
				pos += 2;

				// The prefix counts only header bytes and excludes itself, so it must fit in what
				// remains after the two prefix bytes.
				if (repeaterLen > length - pos)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("",818 / 231) + repeaterLen + "" + length);
				}
				else
				{
					ByteArrayInputStream byteStream = new ByteArrayInputStream(block,offset + pos,repeaterLen);
					DataInputStream io = new DataInputStream(byteStream);
					// pos now points just past the header, which is where a TS or metadata payload
					// begins.
					pos += repeaterLen;

					// The common header is version, type, timecode, sequence and chunk id: 22
					// bytes after the prefix, matching the write order in serialize.
					byte version = io.readByte();
					repeater.repeaterType = io.readByte();
					repeater.m_timecode = io.readLong();
					repeater.sequence = io.readLong();
					repeater.chunkId = io.readInt();

					switch(repeater.repeaterType)
					{
					case REPEATER_TS :
						byte tsType = io.readByte();
						int duration = io.readInt();
						byte codec = io.readByte();
						boolean isKey = io.readByte() != 0;
						// Payload is everything after the header. Example: length 1031 with prefix
						// 29 gives pos 31, so the holder sees the 1000 bytes starting at offset +
						// 31.
						repeater.holder = new SanJoseTSHolder(tsType,codec,block,offset + pos,length - pos,repeater.m_timecode);
						repeater.holder.setKey(isKey);
						repeater.holder.setDuration(duration);
						break;
					case REPEATER_START:
						repeater.streamMode = io.readInt();
						repeater.videoCodec = io.readInt();
						repeater.audioCodec = io.readInt();
						repeater.encUrl = io.readUTF();
						if (repeater.encUrl != null && repeater.encUrl.length() <= 0)
							repeater.encUrl = null;
						// Read as a signed short to mirror writeShort in serialize; a length of 0
						// leaves encRepeaterBytes null.
						int encLength = io.readShort();
						if (encLength > 0)
						{
							repeater.encRepeaterBytes = new byte[encLength]; 
							io.read(repeater.encRepeaterBytes);
						}
						// Records written before version 2 have no origin context field, so
						// reading it unconditionally would run past their header.
						if (version >= 2)
						{
							repeater.originRepeaterContext = io.readUTF();
							if (repeater.originRepeaterContext != null && repeater.originRepeaterContext.length() <= 0)
								repeater.originRepeaterContext = null;									
						}
						break;
					case REPEATER_MSG:
						repeater.repeaterMessage = io.readUTF();
						break;
					case REPEATER_SETCODECINFOVIDEO:
						repeater.codecInfoVideo = new MediaCodecInfoVideo();
						int serSize = io.readInt();
						// A declared size larger than the remaining header throws, which the catch
						// below turns into a null result.
						if (serSize > io.available())
							throw new EOFException();
						if(serSize > 0)
						{
							byte[] sData = new byte[serSize];
							io.read(sData);
							repeater.codecInfoVideo.deserialize(sData, 0, serSize);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						repeater.codecInfoAudio = new MediaCodecInfoAudio();
						serSize = io.readInt();
						if (serSize > io.available())
							throw new EOFException();
						if(serSize > 0)
						{
							byte[] sData = new byte[serSize];
							io.read(sData);
							repeater.codecInfoAudio.deserialize(sData, 0, serSize);
						}
						break;
					case REPEATER_METADATA:
						tsType = io.readByte();
						duration = io.readInt();
						codec = io.readByte();
						isKey = io.readByte() != 0;
						repeater.holder = new SanJoseTSHolder(tsType,codec,block,offset + pos,length - pos,repeater.m_timecode);
						repeater.holder.setKey(isKey);
						repeater.holder.setDuration(duration);
						break;
					// End and reset records carry nothing beyond the common header; unknown types
					// are kept with only that header filled.
					default :
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any read failure, such as a truncated header, makes the whole result null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("",59 - 46),e);
			repeater = null;
		}

		return repeater;
	}

	/**
	 * Builds a message record; every field other than the type and message keeps its default.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		SanJoseRepeaterHolder repeater = new SanJoseRepeaterHolder();
		repeater.setRepeaterType(REPEATER_MSG);
		repeater.setRepeaterMessage(message);
		return repeater;
	}
	
	/**
	 * Writes a two-byte placeholder and the header, then backfills the placeholder with the header
	 * length. TS and metadata payloads are referenced through data, doffset and dlen rather than
	 * copied, and deserialize expects them to follow the header in the same block.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized ser = new SanJoseRepeaterHolderSerialized();
		ser.timecode = m_timecode;
		ser.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream io = new DataOutputStream(byteStream);

			// Placeholder for the length prefix, overwritten once the header size is known.
			io.writeShort(0);
			byte version = 2; // 2 == added originRepeaterContext
			io.writeByte(version);
			io.writeByte(repeaterType);
			io.writeLong(m_timecode);
			io.writeLong(sequence);
			io.writeInt(chunkId);

			switch(repeaterType)
			{
			case REPEATER_TS :
				// Every type except REPEATER_MSG is reported with type 9; a message record keeps
				// 100 from the assignment above.
				ser.type = 9;
				
				
				io.writeByte(holder.getType());
				io.writeInt(holder.getDuration());
				io.writeByte(holder.getCodec());
				io.writeByte(holder.isKey() ? 1 : 0);
				
				// The payload bytes stay in the holder's own block; only the header bytes are
				// produced here.
				ser.data = holder.getBlock();
				ser.doffset = holder.getOffset();
				ser.dlen = holder.getLen();
				break;
			case REPEATER_START:
				ser.type = 9;
				
				io.writeInt(streamMode);
				io.writeInt(videoCodec);
				io.writeInt(audioCodec);
				// null is written as an empty string, which deserialize turns back into null.
				io.writeUTF((encUrl == null) ? "" : encUrl);
				if (encRepeaterBytes != null)
				{
					io.writeShort(encRepeaterBytes.length);
					io.write(encRepeaterBytes);
				}
				else
					io.writeShort(0);
				// Always written because version is fixed at 2, which tells deserialize to read
				// it.
				io.writeUTF((originRepeaterContext == null) ? "" : originRepeaterContext);
				break;
			case REPEATER_END:
				ser.type = 9;
				break;
			case REPEATER_RESET :
				ser.type = 9;
				break;
			case REPEATER_MSG :
				// A null message makes writeUTF throw, which the catch below logs, so the header
				// fields are never assigned.
				io.writeUTF(repeaterMessage);
				break;
			case REPEATER_SETCODECINFOVIDEO :
				ser.type = 9;
				// A missing codec info is written as size 0, and the reader then builds an empty
				// codec info object instead of null.
				if(codecInfoVideo != null)
				{
					int serSize = codecInfoVideo.getSerializeSize();
					io.writeInt(serSize);
					byte[] sData = new byte[serSize];
					codecInfoVideo.serialize(sData,0);
					io.write(sData);
				}
				else
				{
					io.writeInt(0);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO :
				ser.type = 9;
				if(codecInfoAudio != null)
				{
					int serSize = codecInfoAudio.getSerializeSize();
					io.writeInt(serSize);
					byte[] sData = new byte[serSize];
					codecInfoAudio.serialize(sData,0);
					io.write(sData);
				}
				else
				{
					io.writeInt(0);
				}
				break;
			case REPEATER_METADATA:
				ser.type = 9;
				io.writeByte(holder.getType());
				io.writeInt(holder.getDuration());
				io.writeByte(holder.getCodec());
				io.writeByte(holder.isKey() ? 1 : 0);
				
				ser.data = holder.getBlock();
				ser.doffset = holder.getOffset();
				ser.dlen = holder.getLen();
				break;
			}

			byte[] block = byteStream.toByteArray();
			int sLength = block.length;
			// Backfills the prefix with the header length minus itself. Example: a TS header of 2
			// + 22 + 7 = 31 bytes stores 29.
			BufferUtils.intToByteArray((int) (sLength - 2),block,0,2);

			ser.header = block;
			ser.hoffset = 0;
			ser.hlen = sLength;
		}
		catch (Exception e)
		{
			// On failure, header, hoffset and hlen are left unassigned while timecode and type are
			// already set.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("",497 / 74),e);
		}
		

		return ser;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return m_timecode;
	}

	public void setTimecode(long timecode)
	{
		this.m_timecode = timecode;
	}

	/**
	 * Set only for TS and metadata records, whether built by the constructor or by deserialize.
	 */
	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}
	
}
