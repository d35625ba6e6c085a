/*
 * Carries one repeater item. Each constructor fixes the item type and sets only the fields that
 * type needs, and deserialize rebuilds an item from a byte block. Start items hold the stream
 * mode, codecs and encryption settings. TS items wrap a CupertinoTSHolder and caption items wrap a
 * WebVTT chunk. Codec info and message items hold their payload. After construction, only the type
 * and the two codec infos can be changed.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/*
 * One item of the live repeater feed of a Cupertino packetizer: chunk start/end, a TS block,
 * a reset marker, codec info, captions or a message. Types 11-13 and 14-16 are the start/end/TS
 * items of the audio only and video only renditions.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * These are the codes stored in the type byte of a serialized header. deserialize reads that
	 * byte signed, so the codes must stay at or below 127.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_VIDEO_START = 14;
	public static final int REPEATER_VIDEO_END = 15;
	public static final int REPEATER_VIDEO_TS = 16;
	public static final int REPEATER_CAPTIONS = 20;
	public static final int REPEATER_MSG = 100;

	/**
	 * Fields a type does not use keep these defaults, for example chunkId 0 on a reset item.
	 */
	private int repeaterType = 0;
	private long sequence = 0;
	private int chunkId = 0;
	private long timecode = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;
	private CupertinoTSHolder holder = null;
	private LiveStreamPacketizerWebVTTChunk captions = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * A reset marker sets only the sequence.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Always yields REPEATER_START. Audio-only and video-only start items come from deserialize or
	 * from setRepeaterType.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * An end marker carries the chunk id and its time.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The item's timecode is read from the holder, so the holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * The chunk id and start time come from the captions chunk. The duration stays in the chunk
	 * itself.
	 */
	public CupertinoRepeaterHolder(long sequence, LiveStreamPacketizerWebVTTChunk captions)
	{
		this.sequence = sequence;
		this.captions = captions;
		this.chunkId = captions.getChunkIndex();
		this.timecode = captions.getStartTimecode();
		this.repeaterType = REPEATER_CAPTIONS;
	}

	/**
	 * An empty string read from the stream becomes null.
	 */
	private static String readString(DataInputStream io) throws Exception
	{
		String str = io.readUTF();
		return str.length() <= 0 ? null : str;
	}

	/**
	 * A length of 0 or less means null. A length beyond the header bytes left throws EOFException,
	 * which deserialize turns into a null result.
	 */
	private static byte[] readBytes(DataInputStream io) throws Exception
	{
		int len = io.readInt();
		if (len <= 0)
			return null;
		if (len > io.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		io.readFully(bytes);
		return bytes;
	}

	/*
	 * layout: 2 byte length of the header that follows, then version(1) type(1) timecode(8) sequence(8) chunkId(4)
	 * and the type's fields; the bytes of a TS block follow the header
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] block, int offset, int length)
	{
		// Returns null when the block is too short or its header is malformed.
		CupertinoRepeaterHolder repeater = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than 4 bytes cannot hold the length prefix and a header.
			if (length < 4)
				return null;
			// The first 2 bytes give the header length, and pos counts from offset. For example,
			// length 100 and headerLen 40 put the header at offset+2..offset+41 and leave 58 TS
			// bytes from offset+42.
			int headerLen = BufferUtils.byteArrayToInt(block, offset, 2);
			int pos = 2;
			if (headerLen > length - pos)
				return null;
			// The stream is bounded to the header, so an over-long field read ends in EOFException
			// instead of running into the TS bytes.
			DataInputStream io = new DataInputStream(new ByteArrayInputStream(block, offset + pos, headerLen));
			pos += headerLen;

			// The version byte is read to keep the fields aligned, but its value is never checked.
			io.readByte(); // version
			repeater.repeaterType = io.readByte();
			repeater.timecode = io.readLong();
			repeater.sequence = io.readLong();
			repeater.chunkId = io.readInt();

			switch (repeater.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
				case REPEATER_VIDEO_START:
					repeater.streamMode = io.readInt();
					repeater.videoCodec = io.readInt();
					repeater.audioCodec = io.readInt();
					repeater.encMethod = io.readInt();
					repeater.encUrl = readString(io);
					repeater.encRepeaterBytes = readBytes(io);
					repeater.encIVBytes = readBytes(io);
					repeater.encKeyFormat = readString(io);
					repeater.encKeyFormatVersion = readString(io);
					repeater.encPlayReadyHeader = readString(io);
					repeater.originRepeaterContext = readString(io);
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
				case REPEATER_VIDEO_TS:
					// TS fields: timecode90 is kept apart from the item's timecode, which becomes
					// the holder's other time.
					int tsType = io.readByte();
					int codec = io.readByte();
					boolean isKey = io.readByte() != 0;
					int dataLen = io.readInt();
					long timecode90 = io.readLong();
					// Everything after the header is TS data, copied into a new array.
					byte[] data = new byte[length - pos];
					System.arraycopy(block, offset + pos, data, 0, data.length);
					repeater.holder = new CupertinoTSHolder(tsType, codec, data, 0, data.length, repeater.timecode, timecode90);
					repeater.holder.setKey(isKey);
					repeater.holder.setDataLen(dataLen);
					break;
				case REPEATER_SETCODECINFOVIDEO:
					byte[] videoInfo = readBytes(io);
					// A codec info object is created even when the payload is empty, so these
					// types never yield a null info.
					repeater.codecInfoVideo = new MediaCodecInfoVideo();
					if (videoInfo != null)
						repeater.codecInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					byte[] audioInfo = readBytes(io);
					repeater.codecInfoAudio = new MediaCodecInfoAudio();
					if (audioInfo != null)
						repeater.codecInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
					break;
				case REPEATER_CAPTIONS:
					// Captions are rebuilt from the header alone: chunk id, start time and
					// duration.
					repeater.captions = new LiveStreamPacketizerWebVTTChunk(repeater.chunkId);
					repeater.captions.setStartTimecode(repeater.timecode);
					repeater.captions.setDuration(io.readLong());
					break;
				case REPEATER_MSG:
					// Messages use readUTF directly, so an empty message stays empty rather than
					// becoming null.
					repeater.repeaterMessage = io.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and yields null. Unknown types fall through the switch and
			// return an item with only the common fields set.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize", e);
			repeater = null;
		}
		return repeater;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public LiveStreamPacketizerWebVTTChunk getCaptions()
	{
		return captions;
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

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
