/*
 * parseTracks walks a flat run of EBML elements in the buffer, enters Tracks masters by recursion
 * and hands each track entry to parseTrackEntry. After each element it seeks to that element's
 * end, so skipped or partly read elements do not shift the walk. parseTrackEntry gathers the
 * entry's children, stepping into the video and audio masters within the same loop, and then calls
 * the listener. readId and readSize decode each element's header. All positions are relative to
 * the reader's range.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the track entries of WebM (Matroska, EBML of RFC 8794) data and tells the context's
 * listener about each: its video or audio settings first, then the track itself.
 */
public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;

	/**
	 * Reads the elements that start in the next length bytes: Tracks elements are entered, track
	 * entries are read whole (as far as the data goes).
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long length)
	{
		// Clamps to the data present, so a length running past the buffer stops at the buffer's
		// end.
		long end = Math.min(reader.length(), reader.getFilePointer() + length);
		while (reader.getFilePointer() < end)
		{
			long id = readId(reader);
			long size = readSize(reader);
			// A missing id or an unreadable size ends the walk. An unknown size (-1) is allowed
			// and runs to the end of the data.
			if (id < 0 || size == -2)
				break;
			long dataStart = reader.getFilePointer();
			// Example: element data starting at 100 with size 30 gives dataEnd 130, or the buffer
			// length if that is smaller.
			long dataEnd = size < 0 ? reader.length() : Math.min(reader.length(), dataStart + size);
			if (id == ID_TRACKS)
				parseTracks(reader, context, dataEnd - dataStart);
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(reader, context, dataEnd);
			// Seeks again even after a recursive call, so every element, read or not, is stepped
			// over whole.
			reader.seek(dataEnd);
		}
	}

	/**
	 * Reads the entry's children up to end and then reports them; end is the entry's data end, not
	 * a length.
	 */
	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long end)
	{
		long trackNumber = 0;
		long trackUID = 0;
		byte[] trackType = null;
		long defaultDuration = 0;
		String codecID = null;
		String codecName = null;
		byte[] codecPrivate = null;
		boolean isVideo = false;
		long flagInterlaced = 0;
		long stereoMode = 0;
		long pixelWidth = 0;
		long pixelHeight = 0;
		long[] colourInfo = null;
		double frameRate = 0;
		boolean isAudio = false;
		// Used when the entry has no sampling frequency element; channels likewise default to 1.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (reader.getFilePointer() < end)
		{
			long id = readId(reader);
			long size = readSize(reader);
			// Unlike parseTracks, an unknown size also stops the entry, as does a missing id.
			if (id < 0 || size < 0)
				break;
			// Child data is clamped to the entry's end.
			long dataEnd = Math.min(end, reader.getFilePointer() + size);
			byte[] data = null;
			// The video and audio elements only set a flag, and the colour element is read as
			// children further down. Every other child's data is read whole here.
			if (id == 0xE0L)
				isVideo = true;
			else if (id == 0xE1L)
				isAudio = true;
			else if (id != 0x55B0L)
				data = readData(reader, dataEnd);

			// Each id stores its data in the variable it is assigned to. Unsigned values are
			// big-endian, and floats are 4 or 8 bytes.
			if (id == 0xD7L)
				trackNumber = toUnsigned(data);
			else if (id == 0x73C5L)
				trackUID = toUnsigned(data);
			else if (id == 0x83L)
				trackType = data;
			else if (id == 0x23E383L)
				defaultDuration = toUnsigned(data);
			else if (id == 0x86L)
				codecID = new String(data, StandardCharsets.UTF_8);
			else if (id == 0x258688L)
				codecName = new String(data, StandardCharsets.UTF_8);
			else if (id == 0x63A2L)
				codecPrivate = data;
			else if (id == 0x9AL)
				flagInterlaced = toUnsigned(data);
			else if (id == 0x53B8L)
				stereoMode = toUnsigned(data);
			else if (id == 0xB0L)
				pixelWidth = toUnsigned(data);
			else if (id == 0xBAL)
				pixelHeight = toUnsigned(data);
			else if (id == 0x2383E3L)
				frameRate = toFloat(data);
			else if (id == 0x55B0L)
				colourInfo = readUnsignedChildren(reader, dataEnd);
			else if (id == 0xB5L)
				samplingFrequency = toFloat(data);
			else if (id == 0x78B5L)
				outputSamplingFrequency = toFloat(data);
			else if (id == 0x9FL)
				channels = toUnsigned(data);
			else if (id == 0x6264L)
				bitDepth = toUnsigned(data);
			// the video and audio elements are masters: their children follow in this loop
			if (id != 0xE0L && id != 0xE1L)
				reader.seek(dataEnd);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		// Without a listener nothing is reported.
		if (listener == null)
			return;
		// Calls go in this order: onTrackVideo, then onTrackAudio, then onTrack; an entry that is
		// neither video nor audio only gets onTrack. The boolean passed to onTrackVideo is whether
		// a non-zero default duration was found.
		if (isVideo)
			listener.onTrackVideo(flagInterlaced, stereoMode, pixelWidth, pixelHeight, colourInfo, frameRate, defaultDuration > 0);
		// With no output sampling frequency, the sampling frequency is passed for both, e.g.
		// 48000.0 twice.
		if (isAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
		listener.onTrack(trackNumber, trackUID, trackType, defaultDuration, codecID, codecName, codecPrivate);
	}

	/**
	 * Reads each child element up to end as a big-endian unsigned value, in file order. The ids
	 * are not kept, so the array gives values by position only. Stops at a bad id or an unknown
	 * size.
	 */
	private static long[] readUnsignedChildren(WebMRandomAccessReaderBuffer reader, long end)
	{
		List<Long> values = new ArrayList<Long>();
		while (reader.getFilePointer() < end)
		{
			long id = readId(reader);
			long size = readSize(reader);
			if (id < 0 || size < 0)
				break;
			values.add(toUnsigned(readData(reader, Math.min(end, reader.getFilePointer() + size))));
		}
		long[] ret = new long[values.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = values.get(i);
		return ret;
	}

	/**
	 * Reads from the current position up to end; an end at or before the position gives an empty
	 * array.
	 */
	private static byte[] readData(WebMRandomAccessReaderBuffer reader, long end)
	{
		byte[] data = new byte[(int)Math.max(0, end - reader.getFilePointer())];
		if (data.length > 0)
			reader.read(data, 0, data.length);
		return data;
	}

	// an element id with its length marker, -1 at the end or on a bad id
	static long readId(WebMRandomAccessReaderBuffer reader)
	{
		// A zero first byte counts as bad because it has no length marker. len is one plus the
		// number of zero bits before the first one bit of the byte, e.g. 0x1A gives 4 and 0xAE
		// gives 1.
		int b = reader.read();
		if (b <= 0)
			return -1;
		int len = Integer.numberOfLeadingZeros(b) - 24 + 1;
		// Ids longer than 4 bytes are refused.
		if (len > 4)
			return -1;
		long id = b;
		for (int i = 1; i < len; i++)
		{
			int n = reader.read();
			if (n < 0)
				return -1;
			// The marker bits stay in the id, so ids compare against their written form, as
			// ID_TRACKS does.
			id = (id << 8) | n;
		}
		return id;
	}

	// a data size, -1 for an unknown size, -2 at the end or on a bad size
	static long readSize(WebMRandomAccessReaderBuffer reader)
	{
		// As in readId, the first byte gives the length, from 1 to 8 bytes.
		int b = reader.read();
		if (b <= 0)
			return -2;
		int len = Integer.numberOfLeadingZeros(b) - 24 + 1;
		// The marker bit is masked off: 0x81 gives len 1 and size 1, and 0x40 0x02 gives len 2 and
		// size 2.
		long size = b & (0xff >> len);
		// A value made entirely of one bits, e.g. 0xFF alone, means an unknown size and yields -1.
		boolean allOnes = size == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int n = reader.read();
			if (n < 0)
				return -2;
			allOnes &= n == 0xff;
			size = (size << 8) | n;
		}
		return allOnes ? -1 : size;
	}

	/**
	 * Big-endian; an empty array gives 0, and {0x01, 0x00} gives 256.
	 */
	static long toUnsigned(byte[] data)
	{
		long value = 0;
		for (int i = 0; i < data.length; i++)
			value = (value << 8) | (data[i] & 0xff);
		return value;
	}

	/**
	 * 4 bytes are read as a float, 8 as a double, and any other length gives 0; e.g. 0x41C80000
	 * gives 25.0.
	 */
	static double toFloat(byte[] data)
	{
		long bits = toUnsigned(data);
		if (data.length == 4)
			return Float.intBitsToFloat((int)bits);
		return data.length == 8 ? Double.longBitsToDouble(bits) : 0;
	}
}
