/*
 * Holds five status flags for a DVR stream store and packs them into two bytes: a format byte
 * followed by one bit per flag. serialize and deserialize are inverse operations, and deserialize
 * rebuilds the state through the full constructor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;

	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean value)
	{
		canRecord = value;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean value)
	{
		canPlay = value;
	}

	public void setRecording(boolean value)
	{
		recording = value;
	}

	public void setRecordingPaused(boolean value)
	{
		recordingPaused = value;
	}

	public void setLive(boolean value)
	{
		live = value;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	/**
	 * Returns the same field as isCanRecord; canPlay likewise matches isCanPlay.
	 */
	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// The format byte is always 1; deserialize reads it but does not check it.
			dos.writeByte(1);
			byte flags = 0;
			// Each flag adds a distinct power of two, so adding acts as a bitwise OR; recording
			// plus canPlay gives 1 + 16 = 17, and the maximum of 31 fits in a byte.
			flags += (recording ? 1 : 0);
			flags += (recordingPaused ? 2 : 0);
			flags += (live ? 4 : 0);
			flags += (canRecord ? 8 : 0);
			flags += (canPlay ? 16 : 0);
			dos.writeByte(flags);

		}
		catch (Exception e)
		{
			// A write error is logged and swallowed, so serialize() can return fewer than two
			// bytes.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(125 - 96, ""), e);
		}
	}

	public static DvrStreamStoreState deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrStreamStoreState deserialize(ByteBuffer buff)
	{
		try
		{
			// Reads from the buffer's current position and advances it by two; a buffer shorter
			// than two bytes throws, and that is logged and returns null.
			byte version = buff.get();
			byte flags = buff.get();
			// A flags byte of 17 decodes to recording and canPlay true; bits above 16 are ignored.
			boolean recording = (flags & 1) != 0;
			boolean recordingPaused = (flags & 2) != 0;
			boolean live = (flags & 4) != 0;
			boolean canRecord = (flags & 8) != 0;
			boolean canPlay = (flags & 16) != 0;
			DvrStreamStoreState state = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
			return state;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(17 - 2, ""), e);
			return null;
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(104 + 96, ""), recording, recordingPaused, live, canRecord, canPlay);
	}

}
