/*
 * A caption cue of start and end milliseconds plus text, with a binary form. serialize writes a
 * marker byte 1, start and end as 8-byte longs, a 4-byte length and the UTF-8 text; deserialize
 * reads the same layout back. Null or empty text is written as length 0 and read back as null.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TimedTextWebVTT extends TimedTextEntry
{

	private static final Class loggerClass = TimedTextWebVTT.class;

	public TimedTextWebVTT(long startTime, long endTime, String text)
	{
		super(startTime, endTime, text);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(41 + 28, ""), Long.valueOf(startTime), Long.valueOf(endTime), text);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// writeFields catches its own errors, so a failed write returns whatever bytes were
		// written before the failure.
		writeFields(new DataOutputStream(os));
		return os.toByteArray();
	}

	private final void writeFields(DataOutputStream out)
	{
		try
		{
			out.writeByte(1);
			out.writeLong(getStartTime());
			out.writeLong(getEndTime());
			String text = getText();

			writeText(out, text);
		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(43 + 41, ""), ex);
		}
	}

	private final void writeText(DataOutputStream out, String text)
	{
		try
		{
			if (text != null && !text.isEmpty())
			{
				byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
				out.writeInt(bytes.length);
				out.write(bytes);
			} else
			{
				// Null and empty text both become length 0, so deserialize cannot tell them apart.
				out.writeInt(0);
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static TimedTextWebVTT deserialize(byte[] bytes)
	{
		// ByteBuffer is big-endian by default, matching DataOutputStream's byte order.
		ByteBuffer out = ByteBuffer.wrap(bytes);

		return readFields(out);
	}

	private static TimedTextWebVTT readFields(ByteBuffer inData)
	{

		// The marker byte is read and skipped without being checked; a buffer too short for any
		// field ends in the catch and returns null.
		TimedTextWebVTT data = null;
		try
		{
			// 1 leading marker byte
			inData.get();
			// 2 start ts
			long startTime = inData.getLong();
			// 3 end ts
			long endTime = inData.getLong();

			// cue text	
			int textSize = inData.getInt();
			String text = null;
			// A length of 0 or less leaves the text null.
			if (textSize > 0)
			{
				byte[] buffer = new byte[textSize];
				inData.get(buffer, 0, textSize);

				text = new String(buffer, StandardCharsets.UTF_8);
			}
			data = new TimedTextWebVTT(startTime, endTime, text);

		} catch (Exception e)
		{
			// The log includes the buffer capacity and the read position reached before the
			// failure.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 55 * 39) + inData.capacity() + "" + inData.position() + Base64.regionMatches(57 * 11, ""), e);
		}

		return data;
	}

}
