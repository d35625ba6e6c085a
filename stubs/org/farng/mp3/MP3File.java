/*
 * Stand-in for jid3lib's MP3File (org.farng.mp3.MP3File), which no package registry serves:
 * reads the ID3v2 tag (v2.2, v2.3, v2.4) at the start of an MP3 file and the ID3v1 tag at its
 * end, through the server's random access reader.
 */
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MP3File
{
	private List<AbstractID3v2Frame> id3v2Frames = null;
	private AbstractID3v1 id3v1Tag = null;

	public MP3File(IRandomAccessReader reader, boolean writeable)
	{
		readID3v2(reader);
		readID3v1(reader);
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Frames != null;
	}

	/**
	 * The frames of the ID3v2 tag, in file order.
	 */
	public List<AbstractID3v2Frame> getID3v2Tag()
	{
		return id3v2Frames;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1Tag != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1Tag;
	}

	private static int readFully(IRandomAccessReader reader, byte[] buf)
	{
		int total = 0;
		while (total < buf.length)
		{
			int read = reader.read(buf, total, buf.length - total);
			if (read <= 0)
				break;
			total += read;
		}
		return total;
	}

	private void readID3v1(IRandomAccessReader reader)
	{
		long length = reader.length();
		if (length < 128)
			return;
		byte[] tag = new byte[128];
		reader.seek(length - 128);
		if (readFully(reader, tag) == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
			id3v1Tag = new AbstractID3v1(tag);
	}

	private void readID3v2(IRandomAccessReader reader)
	{
		byte[] header = new byte[10];
		reader.seek(0);
		if (readFully(reader, header) != 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return;
		int version = header[3];
		int flags = header[5] & 0xFF;
		if (version < 2 || version > 4)
			return;
		byte[] tag = new byte[synchsafe(header, 6)];
		if (readFully(reader, tag) != tag.length)
			return;
		// tag-wide unsynchronisation (v2.2 and v2.3; v2.4 marks it per frame)
		if ((flags & 0x80) != 0 && version < 4)
			tag = unsynchronise(tag, 0, tag.length);

		int pos = 0;
		if ((flags & 0x40) != 0 && version == 3)
			pos = 4 + int32(tag, 0);
		else if ((flags & 0x40) != 0 && version == 4)
			pos = synchsafe(tag, 0);

		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();
		while (pos + headerLength <= tag.length && tag[pos] != 0)
		{
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			int size;
			int frameFlags = 0;
			if (version == 2)
				size = ((tag[pos + 3] & 0xFF) << 16) | ((tag[pos + 4] & 0xFF) << 8) | (tag[pos + 5] & 0xFF);
			else
			{
				size = version == 4 ? synchsafe(tag, pos + 4) : int32(tag, pos + 4);
				frameFlags = ((tag[pos + 8] & 0xFF) << 8) | (tag[pos + 9] & 0xFF);
			}
			pos += headerLength;
			if (size <= 0 || pos + size > tag.length)
				break;
			byte[] data = (version == 4 && (frameFlags & 0x0002) != 0) ? unsynchronise(tag, pos, size) : java.util.Arrays.copyOfRange(tag, pos, pos + size);
			pos += size;
			// compressed or encrypted frames are not read
			boolean packed = version == 3 ? (frameFlags & 0x00C0) != 0 : version == 4 && (frameFlags & 0x000C) != 0;
			if (!packed && data.length > 0)
				frames.add(decodeFrame(id, data, version));
		}
		id3v2Frames = frames;
	}

	private static AbstractID3v2Frame decodeFrame(String id, byte[] data, int version)
	{
		String baseId = id.length() > 3 ? id : id + " ";
		int encoding = data[0] & 0xFF;
		AbstractMP3FragmentBody body = null;
		String identifier = id;

		if (baseId.equals("TXXX") || baseId.equals("TXX ") || baseId.equals("WXXX") || baseId.equals("WXX "))
		{
			int end = textEnd(data, 1, encoding);
			String description = text(data, 1, end, encoding);
			int valueStart = end + terminatorLength(encoding);
			String value = baseId.charAt(0) == 'W' ? text(data, valueStart, data.length, 0) : text(data, valueStart, data.length, encoding);
			body = textBody(value, encoding);
			body.setObject("Description", description);
			identifier = id + '\u0000' + description;
		}
		else if (baseId.charAt(0) == 'T')
		{
			body = textBody(text(data, 1, data.length, encoding), encoding);
		}
		else if (baseId.charAt(0) == 'W')
		{
			body = new AbstractMP3FragmentBody(text(data, 0, data.length, 0));
			body.setObject("URL", body.getBriefDescription());
		}
		else if (baseId.startsWith("COM") || baseId.startsWith("ULT") || baseId.equals("USLT"))
		{
			String language = data.length >= 4 ? new String(data, 1, 3, StandardCharsets.ISO_8859_1) : "";
			int end = textEnd(data, 4, encoding);
			String description = text(data, 4, end, encoding);
			body = textBody(text(data, end + terminatorLength(encoding), data.length, encoding), encoding);
			body.setObject("Language", language);
			body.setObject("Description", description);
			identifier = id + '\u0000' + language + description;
		}
		else if (baseId.equals("APIC") || baseId.equals("PIC "))
		{
			// v2.3/2.4: MIME type ending in NUL; v2.2: a 3 character image format
			int pos = 1;
			String mimeType;
			if (version == 2)
			{
				mimeType = text(data, 1, Math.min(4, data.length), 0);
				pos = 4;
			}
			else
			{
				int end = textEnd(data, 1, 0);
				mimeType = text(data, 1, end, 0);
				pos = end + 1;
			}
			long pictureType = pos < data.length ? (data[pos] & 0xFF) : 0;
			int end = textEnd(data, pos + 1, encoding);
			String description = text(data, pos + 1, end, encoding);
			int imageStart = Math.min(data.length, end + terminatorLength(encoding));
			body = new AbstractMP3FragmentBody(description);
			body.setObject("TextEncoding", Long.valueOf(encoding));
			body.setObject("MIME Type", mimeType);
			body.setObject("Picture Type", Long.valueOf(pictureType));
			body.setObject("Description", description);
			body.setObject("Picture Data", java.util.Arrays.copyOfRange(data, imageStart, data.length));
		}
		else
		{
			body = new AbstractMP3FragmentBody(null);
			body.setObject("Data", data);
		}
		return new AbstractID3v2Frame(identifier, body);
	}

	private static AbstractMP3FragmentBody textBody(String text, int encoding)
	{
		AbstractMP3FragmentBody body = new AbstractMP3FragmentBody(text);
		body.setObject("TextEncoding", Long.valueOf(encoding));
		body.setObject("Text", text);
		return body;
	}

	private static Charset charset(int encoding)
	{
		switch (encoding)
		{
		case 1:
			return StandardCharsets.UTF_16;
		case 2:
			return StandardCharsets.UTF_16BE;
		case 3:
			return StandardCharsets.UTF_8;
		default:
			return StandardCharsets.ISO_8859_1;
		}
	}

	private static int terminatorLength(int encoding)
	{
		return (encoding == 1 || encoding == 2) ? 2 : 1;
	}

	/**
	 * Index of the NUL that ends the string starting at start (or the end of data).
	 */
	private static int textEnd(byte[] data, int start, int encoding)
	{
		int step = terminatorLength(encoding);
		int i = start;
		while (i + step - 1 < data.length)
		{
			if (data[i] == 0 && (step == 1 || data[i + 1] == 0))
				return i;
			i += step;
		}
		return data.length;
	}

	private static String text(byte[] data, int start, int end, int encoding)
	{
		if (start >= end || start >= data.length)
			return "";
		String text = new String(data, start, Math.min(end, data.length) - start, charset(encoding));
		int nul = text.indexOf('\u0000');
		if (nul >= 0)
			text = text.substring(0, nul);
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		return text;
	}

	private static int synchsafe(byte[] b, int offset)
	{
		return ((b[offset] & 0x7F) << 21) | ((b[offset + 1] & 0x7F) << 14) | ((b[offset + 2] & 0x7F) << 7) | (b[offset + 3] & 0x7F);
	}

	private static int int32(byte[] b, int offset)
	{
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	/**
	 * Undoes unsynchronisation: a 0x00 that follows 0xFF was inserted and is dropped.
	 */
	private static byte[] unsynchronise(byte[] b, int offset, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		for (int i = offset; i < offset + length; i++)
		{
			out.write(b[i]);
			if ((b[i] & 0xFF) == 0xFF && i + 1 < offset + length && b[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}
}
