/*
 * Reads codec and frame fields from the first bytes of FLV audio (8) and video (9) tag bodies, and
 * parses or rewrites AMF script data (types 18 and 15) for onMetaData and onCuePoint. Writing
 * starts with fileHeader and an onMetaData tag, then goes through writeChunk for each tag;
 * getHeaderFlags, writeHeaderFlags, getLastTC and writeDuration patch or inspect a finished file.
 * interleavePackets and writePackets merge separate audio, video and data lists into one
 * time-ordered sequence, advancing the caller's currentTCs. Failures are caught: parsing returns
 * null or false, writing reports through MediaWriterStatus, and file patching returns 0 or does
 * nothing.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * FLV helpers: the codec and frame fields of audio/video tag bodies, and FLV file layout
 * (9 byte header, then tags of 11 byte header + body + 4 byte previous tag size).
 */
public class FLVUtils
{
	/**
	 * Values found in the high nibble of a video tag's first byte; frameTypeToString shows them as
	 * K, P and B.
	 */
	public static final int FRAME_KEYFRAME = 1;
	public static final int FRAME_INTER = 2;
	public static final int FRAME_DISPOSABLE = 3;

	/**
	 * The FLV header size, which is also written into the header itself, and the fixed size of
	 * every tag header.
	 */
	public static final int FLV_HEADER_SIZE = 9;
	public static final int FLV_TAG_HEADER_SIZE = 11;

	// FLV script data names (onMetaData / onCuePoint) as the format defines them
	private static final String ONMETADATA = "onMetaData";
	private static final String SETDATAFRAME = "@setDataFrame";
	private static final String ONCUEPOINT = "onCuePoint";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_TIME = "time";

	public static int getAudioCodec(int firstByte)
	{
		// The sound format is the high nibble: a first byte of 0xAF gives 10, the id that
		// isAudioCodecConfig checks.
		return (firstByte >> 4) & 0x0f;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getAudioCodec(packet.getFirstByte()) : -1;
	}

	public static int getVideoCodec(int firstByte)
	{
		// The codec id is the low nibble: 0x17 gives 7 and 0x2C gives 12.
		return firstByte & 0x0f;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getVideoCodec(packet.getFirstByte()) : -1;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getFrameType(packet.getFirstByte()) : -1;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// Only video tags (type 9) count, so an audio byte with the same nibble is never taken as
		// a keyframe.
		return packet.getType() == 9 && getVideoFrameType(packet) == FRAME_KEYFRAME;
	}

	/**
	 * AVC (7) and HEVC (12) carry their decoder configuration in a tag whose packet type (second byte) is 0.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		int codec = getVideoCodec(firstByte);
		return (codec == 7 || codec == 12) && secondByte == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() >= 2 && isVideoCodecConfig(packet.getFirstByte(), packet.getSecondByte());
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// Audio format 10 with a second byte of 0 marks the codec configuration tag; shorter
		// packets are rejected before the second byte is read.
		return packet.getType() == 8 && packet.getSize() >= 2 && getAudioCodec(packet.getFirstByte()) == 10 && packet.getSecondByte() == 0;
	}

	/**
	 * Composition time offset (signed 24 bits) of an AVC/HEVC NAL unit tag; 0 for anything else.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		// Five bytes are needed: the format byte, the packet type byte and the 24-bit offset.
		if (data == null || data.length < 5)
			return 0;
		int codec = getVideoCodec(data[0]);
		// Packet type 1 marks NAL unit data; every other packet type yields 0.
		if ((codec != 7 && codec != 12) || data[1] != 1)
			return 0;
		int value = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		// Shifting up and back down sign-extends the 24 bits: FF FF FE becomes -2.
		return (value << 8) >> 8;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		if (packet == null || packet.getSize() < 5)
			return 0;
		return getVideoTimecodeOffset(packet.getData());
	}

	/**
	 * MPEG audio layer (1, 2 or 3) of an MP3 tag, read from the frame header after the tag's first byte; -1 if none.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// data[0] is the FLV format byte; the frame sync needs 0xFF, then the three high bits set
		// in the next byte.
		if (data == null || packet.getSize() < 3 || (data[1] & 0xff) != 0xff || (data[2] & 0xe0) != 0xe0)
			return -1;
		// Layer bits 3, 2 and 1 mean layers I, II and III, hence 4 - bits; 0 is reserved and gives
		// -1.
		int layer = (data[2] >> 1) & 0x03;
		return layer == 0 ? -1 : 4 - layer;
	}

	public static String streamCodecToString(int codec)
	{
		return codec == 0 ? "MPEGTS" : "Unknown[" + codec + "]";
	}

	/**
	 * Codec names as onMetaData's audiocodecid/videocodecid strings.
	 */
	public static String audioCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
		case 2: return ".mp3";
		case 10: return "mp4a";
		case 11: return ".spx";
		default: return MediaUtils.audioCodecTypeToString(codec);
		}
	}

	public static String videoCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
		case 7: return "avc1";
		case 12: return "hvc1";
		default: return MediaUtils.videoCodecTypeToString(codec);
		}
	}

	public static String frameTypeToString(int frameType)
	{
		switch (frameType)
		{
		case FRAME_KEYFRAME: return "K";
		case FRAME_INTER: return "P";
		case FRAME_DISPOSABLE: return "B";
		default: return "?";
		}
	}

	private static AMFDataList toDataList(byte[] data, int offset, int len, int type)
	{
		// Type 15 bodies start with a zero byte before the AMF values; it is skipped for parsing
		// and put back by updateOnCuePointTimecode.
		if (type == 15 && len > 0 && data[offset] == 0)
		{
			offset++;
			len--;
		}
		AMFDataList list = new AMFDataList(data, offset, len);
		// A leading @setDataFrame is dropped so that the handler name is item 0; a list holding
		// only that name keeps it.
		if (list.size() > 1 && SETDATAFRAME.equals(list.getString(0)))
			list.remove(0);
		return list;
	}

	private static AMFDataObj getNamedObject(AMFDataList list, String command)
	{
		// Needs the name as item 0 and an object as item 1; otherwise the result is null.
		if (list.size() < 2 || !command.equals(list.getString(0)))
			return null;
		AMFData obj = list.get(1);
		return obj instanceof AMFDataObj ? (AMFDataObj)obj : null;
	}

	private static double getNumber(AMFDataObj obj, String key)
	{
		AMFData item = obj.get(key);
		if (item instanceof AMFDataItem && ((AMFDataItem)item).getValue() instanceof Number)
			return ((Number)((AMFDataItem)item).getValue()).doubleValue();
		// -1 marks a missing or non-numeric value, so it can't be told apart from a stored -1.
		return -1;
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		try
		{
			if (packet.getType() != 18 && packet.getType() != 15)
				return false;
			AMFDataList list = toDataList(packet.getData(), 0, packet.getSize(), packet.getType());
			return list.size() > 0 && ONMETADATA.equals(list.getString(0));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		try
		{
			AMFDataObj obj = getNamedObject(toDataList(packet.getData(), 0, packet.getSize(), packet.getType()), ONMETADATA);
			if (obj == null)
				return null;
			OnMetadataBasic result = new OnMetadataBasic();
			result.framerate = getNumber(obj, "framerate");
			result.videodatarate = getNumber(obj, "videodatarate");
			result.audiodatarate = getNumber(obj, "audiodatarate");
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The body of an onCuePoint data tag with its time set to timecode (ms); null if the body is no cue point.
	 */
	private static byte[] updateOnCuePointTimecode(byte[] data, int offset, int len, int type, long timecode)
	{
		try
		{
			if (type != 18 && type != 15)
				return null;
			AMFDataList list = toDataList(data, offset, len, type);
			AMFDataObj obj = getNamedObject(list, ONCUEPOINT);
			// Only cue points that already carry a time are rewritten; anything else returns null.
			if (obj == null || obj.get(KEY_TIME) == null)
				return null;
			// The time is stored in seconds: timecode 2500 becomes 2.5.
			obj.put(KEY_TIME, new AMFDataItem(timecode / 1000.0));
			byte[] body = list.serialize();
			if (type == 15)
			{
				// Copies the body one byte in, leaving index 0 as the zero marker.
				byte[] body3 = new byte[body.length + 1];
				System.arraycopy(body, 0, body3, 1, body.length);
				body = body3;
			}
			return body;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		byte[] body = updateOnCuePointTimecode(packet.getData(), 0, packet.getSize(), packet.getType(), timecode);
		if (body == null)
			return null;
		// The new packet carries the rewritten body and the source packet's absolute timecode.
		AMFPacket newPacket = new AMFPacket(packet.getType(), 0, body.length);
		newPacket.setAbsTimecode(packet.getAbsTimecode());
		newPacket.addData(body, 0, body.length);
		return newPacket;
	}

	/**
	 * The buffer with its cue point time set to timecode, or the buffer itself when it is no cue point.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int type, long timecode)
	{
		// Copies from index 0 up to the limit, whatever the buffer's position, and returns the
		// same buffer object when nothing changed.
		byte[] data = toBytes(buffer, buffer.limit());
		byte[] body = updateOnCuePointTimecode(data, 0, data.length, type, timecode);
		return body == null ? buffer : ByteBuffer.wrap(body);
	}

	private static byte[] toBytes(ByteBuffer buffer, int size)
	{
		byte[] data = new byte[size];
		if (buffer != null && size > 0)
		{
			// A duplicate is read so the caller's buffer keeps its position, and rewind makes the
			// copy start at index 0. A size above the limit throws BufferUnderflowException.
			ByteBuffer dup = buffer.duplicate();
			dup.rewind();
			dup.get(data, 0, size);
		}
		return data;
	}

	/**
	 * FLV file header (signature, version 1, audio/video flags, header size) and the first previous tag size (0).
	 */
	private static byte[] fileHeader(int flags)
	{
		// Thirteen bytes: nine of header plus the first previous tag size, left at 0.
		byte[] header = new byte[FLV_HEADER_SIZE + 4];
		header[0] = 'F';
		header[1] = 'L';
		header[2] = 'V';
		header[3] = 1;
		// The flags byte; in FLV, 4 marks audio and 1 marks video, so 5 means both.
		header[4] = (byte)flags;
		BufferUtils.intToByteArray(FLV_HEADER_SIZE, header, 5, 4);
		return header;
	}

	public static MediaWriterStatus writeShortHeader(OutputStream out)
	{
		return writeBytes(out, fileHeader(0));
	}

	private static MediaWriterStatus writeBytes(OutputStream out, byte[] data)
	{
		// Exceptions are stored in the status instead of thrown, so every writer here reports
		// failure the same way.
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			out.write(data);
			status.setSuccess(true);
		}
		catch (Exception e)
		{
			status.setException(e);
			status.setSuccess(false);
		}
		return status;
	}

	/**
	 * Writes one FLV tag: header (type, body size, timestamp with its extension byte, stream id 0), body and tag size.
	 */
	public static MediaWriterStatus writeChunk(OutputStream out, ByteBuffer data, int size, long timecode, byte type)
	{
		// One array holds the whole tag, so it goes out in a single write.
		byte[] tag = new byte[FLV_TAG_HEADER_SIZE + size + 4];
		tag[0] = type;
		BufferUtils.intToByteArray(size, tag, 1, 3);
		// The low 24 bits go in bytes 4 to 6 and the top byte at 7: timecode 0x12345678 gives 34
		// 56 78, then 12. Bytes 8 to 10, the stream id, stay 0.
		BufferUtils.longToByteArray(timecode & 0xffffff, tag, 4, 3);
		tag[7] = (byte)((timecode >> 24) & 0xff);
		if (size > 0)
			System.arraycopy(toBytes(data, size), 0, tag, FLV_TAG_HEADER_SIZE, size);
		// The trailing previous tag size is header plus body, 11 + size; for example, a 100-byte
		// body gives 111.
		BufferUtils.intToByteArray(FLV_TAG_HEADER_SIZE + size, tag, FLV_TAG_HEADER_SIZE + size, 4);
		return writeBytes(out, tag);
	}

	public static MediaWriterStatus writeHeader(FileOutputStream out, int flags, Map<String, Object> metaData)
	{
		MediaWriterStatus status = writeBytes(out, fileHeader(flags));
		// onMetaData is written only after the header succeeds, with duration 0 and no codec ids
		// (-1).
		return status.isSuccess() ? writeMetaData(out, 0.0, -1, -1, metaData) : status;
	}

	public static MediaWriterStatus writeHeader(OutputStream out, double duration, int videoCodecId, int audioCodecId, String videoStr, Map<String, Object> metaData)
	{
		MediaWriterStatus status = writeBytes(out, fileHeader(0));
		return status.isSuccess() ? writeMetaData(out, duration, videoCodecId, audioCodecId, metaData) : status;
	}

	/**
	 * Writes the onMetaData script tag: duration, the codec ids that are known, then the given extra values.
	 */
	private static MediaWriterStatus writeMetaData(OutputStream out, double duration, int videoCodecId, int audioCodecId, Map<String, Object> metaData)
	{
		AMFDataMixedArray array = new AMFDataMixedArray();
		array.put(KEY_DURATION, new AMFDataItem(duration));
		if (videoCodecId >= 0)
			array.put("videocodecid", new AMFDataItem(videoCodecId));
		if (audioCodecId >= 0)
			array.put("audiocodecid", new AMFDataItem(audioCodecId));
		if (metaData != null)
		{
			for (Map.Entry<String, Object> entry : metaData.entrySet())
			{
				// Each extra value goes through AMFUtils.convertParams, and a null result drops
				// that key.
				AMFData[] values = AMFUtils.convertParams(new Object[] {entry.getValue()});
				if (values != null)
					array.put(entry.getKey(), values[0]);
			}
		}
		AMFDataList list = new AMFDataList();
		list.add(ONMETADATA);
		list.add(array);
		byte[] body = list.serialize();
		return writeChunk(out, ByteBuffer.wrap(body), body.length, 0, (byte)18);
	}

	public static byte getHeaderFlags(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			// Byte 4 is the flags byte; a file shorter than a header, or an unreadable one, gives
			// 0.
			if (raf.length() < FLV_HEADER_SIZE)
				return 0;
			raf.seek(4);
			return raf.readByte();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static void writeHeaderFlags(File file, byte flags)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			if (raf.length() < FLV_HEADER_SIZE)
				return;
			raf.seek(4);
			raf.writeByte(flags);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Timestamp of the file's last tag, found through the trailing previous tag size; 0 if there is none.
	 */
	public static long getLastTC(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			long len = raf.length();
			// 28 bytes is the smallest file with one tag: 13 for the header part plus an 11-byte
			// tag header and its 4-byte size.
			if (len < FLV_HEADER_SIZE + 4 + FLV_TAG_HEADER_SIZE + 4)
				return 0;
			raf.seek(len - 4);
			long tagSize = raf.readInt() & 0xffffffffL;
			// Example: a file of length 100 with a trailing size of 20 puts the last tag at 76.
			// The & keeps sizes above 2^31 positive.
			long tagStart = len - 4 - tagSize;
			// A size smaller than a tag header, or one that reaches back into the file header,
			// means there is no valid tag.
			if (tagSize < FLV_TAG_HEADER_SIZE || tagStart < FLV_HEADER_SIZE + 4)
				return 0;
			raf.seek(tagStart + 4);
			byte[] ts = new byte[4];
			raf.readFully(ts);
			return BufferUtils.byteArrayToLong(ts, 0, 3) | ((long)(ts[3] & 0xff) << 24);
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/**
	 * Sets the duration number of the onMetaData tag that follows the file header.
	 */
	public static void writeDuration(File file, double duration)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			// Only the tag right after the 13 header bytes is examined, and it must be a script
			// tag (18) that is fully present in the file.
			long tagStart = FLV_HEADER_SIZE + 4;
			if (raf.length() < tagStart + FLV_TAG_HEADER_SIZE)
				return;
			raf.seek(tagStart);
			byte[] tagHeader = new byte[FLV_TAG_HEADER_SIZE];
			raf.readFully(tagHeader);
			int size = BufferUtils.byteArrayToInt(tagHeader, 1, 3);
			if (tagHeader[0] != 18 || raf.length() < tagStart + FLV_TAG_HEADER_SIZE + size)
				return;
			byte[] body = new byte[size];
			raf.readFully(body);
			byte[] key = KEY_DURATION.getBytes(StandardCharsets.US_ASCII);
			// Looks for the AMF0 encoding of the key: two length bytes (0, 8), the key, then
			// number marker 0 and an 8-byte double, all inside the body.
			for (int i = 2; i + key.length + 9 <= size; i++)
			{
				if (body[i - 2] != 0 || body[i - 1] != key.length || body[i + key.length] != 0)
					continue;
				boolean match = true;
				for (int j = 0; j < key.length && match; j++)
					match = body[i + j] == key[j];
				if (!match)
					continue;
				// Jumps past the marker byte and overwrites the double in place, so the file size
				// never changes; only the first match is written.
				raf.seek(tagStart + FLV_TAG_HEADER_SIZE + i + key.length + 1);
				raf.writeDouble(duration);
				return;
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Index (0 audio, 1 video, 2 data) of the list whose next packet comes first: each timecode list holds the
	 * time since that list's previous packet, added to currentTCs. Data goes first on ties, then audio.
	 */
	private static int nextList(int[] pos, List[] buffers, List[] timecodes, long[] currentTCs)
	{
		// Example: audio at 1000 with a delta of 20 (1020) goes before video at 1000 with a delta
		// of 33 (1033). -1 means every list is used up or null.
		int next = -1;
		long nextTC = Long.MAX_VALUE;
		for (int k : new int[] {2, 0, 1})
		{
			if (buffers[k] == null || pos[k] >= buffers[k].size())
				continue;
			long tc = currentTCs[k] + ((Number)timecodes[k].get(pos[k])).longValue();
			if (tc < nextTC)
			{
				next = k;
				nextTC = tc;
			}
		}
		return next;
	}

	private static final int[] TYPES = {8, 9, 18};

	/**
	 * Walks the three lists by ascending absolute time, building one AMFPacket per buffer; a null
	 * buffer gives an empty packet. currentTCs is updated in place, so afterwards it holds each
	 * list's last absolute time and a further call continues from there.
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] currentTCs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		List[] buffers = {audioBuffers, videoBuffers, dataBuffers};
		List[] timecodes = {audioTCs, videoTCs, dataTCs};
		int[] pos = new int[3];
		int k;
		while ((k = nextList(pos, buffers, timecodes, currentTCs)) >= 0)
		{
			ByteBuffer buffer = (ByteBuffer)buffers[k].get(pos[k]);
			currentTCs[k] += ((Number)timecodes[k].get(pos[k])).longValue();
			// Data entries take their type from dataTypes at the same index, read before pos
			// advances; without dataTypes they are 18.
			int type = (k == 2 && dataTypes != null) ? ((Number)dataTypes.get(pos[k])).intValue() : TYPES[k];
			pos[k]++;
			byte[] data = toBytes(buffer, buffer == null ? 0 : buffer.limit());
			AMFPacket packet = new AMFPacket(type, 0, data.length);
			packet.setAbsTimecode(currentTCs[k]);
			packet.addData(data, 0, data.length);
			packets.add(packet);
		}
		return packets;
	}

	/**
	 * Same merge as interleavePackets, but each buffer is written as an FLV tag, and data buffers
	 * first pass through the adjuster with their absolute time.
	 */
	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] currentTCs, IFLVWriterAdjustTimecode adjuster)
	{
		List[] buffers = {audioBuffers, videoBuffers, dataBuffers};
		List[] timecodes = {audioTCs, videoTCs, dataTCs};
		int[] pos = new int[3];
		int k;
		while ((k = nextList(pos, buffers, timecodes, currentTCs)) >= 0)
		{
			ByteBuffer buffer = (ByteBuffer)buffers[k].get(pos[k]);
			currentTCs[k] += ((Number)timecodes[k].get(pos[k])).longValue();
			int type = (k == 2 && dataTypes != null) ? ((Number)dataTypes.get(pos[k])).intValue() : TYPES[k];
			pos[k]++;
			if (k == 2 && adjuster != null && buffer != null)
				buffer = adjuster.adjustDataTimecode(buffer, type, currentTCs[k]);
			// Stops at the first failed write; currentTCs already includes that tag's delta, so it
			// is one step ahead of what reached the stream.
			if (!writeChunk(out, buffer, buffer == null ? 0 : buffer.limit(), currentTCs[k], (byte)type).isSuccess())
				return;
		}
	}
}
