/*
 * Each parse method takes a box's payload from IAtom.getData, decodes fixed and flag-selected
 * fields at known offsets into a data object, and keeps nothing between calls. Full boxes begin
 * with a version byte and 3 flag bytes, so their fields start at offset 4. The uuid boxes put 16
 * bytes of uuid before those, so their fields start at UUID_HEADER.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/*
 * reads the payloads of fragment boxes (ISO/IEC 14496-12 mfhd, tfhd, trun, sdtp) and of the uuid boxes
 * the fragment and DVR chunk writers add (payload: 16 byte uuid, version, 3 byte flags, fields)
 */
public class AtomDetailParser
{
	/**
	 * 16 bytes of uuid plus version and flags; the first field of each uuid payload sits at this
	 * offset, 20.
	 */
	private static final int UUID_HEADER = 16 + 4;

	private static int getInt(byte[] data, int offset)
	{
		return BufferUtils.byteArrayToInt(data, offset, 4);
	}

	private static long getLong(byte[] data, int offset)
	{
		return BufferUtils.byteArrayToLong(data, offset, 8);
	}

	private static byte[] copy(byte[] data, int offset, int len)
	{
		// A negative len yields an empty array.
		byte[] ret = new byte[Math.max(0, len)];
		System.arraycopy(data, offset, ret, 0, ret.length);
		return ret;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// The 4-byte value at offset 4, right after version and flags.
		return new MfhdData(getInt(atom.getData(), 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Flags are bytes 1 to 3. The value at 4 is passed third, and optional fields follow from
		// 8 in flag order.
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int pos = 8;
		long baseDataOffset = -1;
		int[] values = {-1, -1, -1, -1};
		// Flag 0x01 adds an 8-byte base data offset, which stays -1 when absent.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = getLong(data, pos);
			pos += 8;
		}
		// Flags 0x02, 0x08, 0x10 and 0x20 then each add a 4-byte field, in that order, each -1
		// when absent; e.g. flags 0x28 read values[1] at 8 and values[3] at 12.
		int[] bits = {0x02, 0x08, 0x10, 0x20};
		for (int i = 0; i < bits.length; i++)
		{
			if ((flags & bits[i]) != 0)
			{
				values[i] = getInt(data, pos);
				pos += 4;
			}
		}
		return new TfhdData(data[0] & 0xFF, flags, getInt(data, 4), baseDataOffset, values[0], values[1], values[2], values[3]);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		// The sample count is at 4. Flag 0x001 adds a 4-byte data offset and flag 0x004 a first
		// sample flags field, each -1 when absent.
		int count = getInt(data, 4);
		int pos = 8;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x001) != 0)
		{
			dataOffset = getInt(data, pos);
			pos += 4;
		}
		if ((flags & 0x004) != 0)
		{
			firstSampleFlags = getInt(data, pos);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each sample carries the fields its flags select (0x100, 0x200, 0x400 and 0x800 in that
		// order), 4 bytes each, 0 when absent. E.g. flags 0x301 with count 2 read the data offset
		// at 8, then records at 12/16 and 20/24.
		for (int i = 0; i < count; i++)
		{
			int[] values = {0, 0, 0, 0};
			int[] bits = {0x100, 0x200, 0x400, 0x800};
			for (int j = 0; j < bits.length; j++)
			{
				if ((flags & bits[j]) != 0)
				{
					values[j] = getInt(data, pos);
					pos += 4;
				}
			}
			records.add(new TrunDataRecord(values[0], values[1], values[2], values[3]));
		}
		return new TrunData(data[0] & 0xFF, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// After version and flags, the rest of the payload is kept as one byte per sample.
		return new SdtpData(data[0] & 0xFF, copy(data, 4, data.length - 4));
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Two 8-byte values: the one at 28 is passed first and the one at 20 second.
		return new UUIDDurationData(getLong(data, UUID_HEADER + 8), getLong(data, UUID_HEADER));
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// One count byte, then count pairs of an 8-byte start time and duration; count 2 reads at
		// 21, 29, 37 and 45.
		int count = data[UUID_HEADER] & 0xFF;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = getLong(data, UUID_HEADER + 1 + 16 * i);
			durations[i] = getLong(data, UUID_HEADER + 9 + 16 * i);
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/*
	 * media type (2 bytes), codec (4), codec info size (2) and the serialized codec info
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_HEADER;
		// Type at 20, codec at 22, info size at 26, and the info itself from 28.
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		int codec = getInt(data, pos + 2);
		int infoSize = BufferUtils.byteArrayToInt(data, pos + 6, 2);
		IMediaCodecInfo codecInfo = null;
		// A zero info size leaves codecInfo null.
		if (infoSize > 0)
		{
			// Type 9 is decoded as video info, and every other type as audio info.
			if (type == 9)
			{
				MediaCodecInfoVideo info = new MediaCodecInfoVideo();
				info.deserialize(data, pos + 8, infoSize);
				codecInfo = info;
			}
			else
			{
				MediaCodecInfoAudio info = new MediaCodecInfoAudio();
				info.deserialize(data, pos + 8, infoSize);
				codecInfo = info;
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/*
	 * version 3: composition time, utc time, packet time, packet time at 90 kHz, time scale, chunk duration
	 * (in that time scale, kept in milliseconds), encryption info size and bytes
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		// The version byte is at 16 and the fields start at 20, after the flags. The fields are
		// read the same way for every version.
		int pos = 16;
		int version = data[pos] & 0xFF;
		pos += 4;
		long dvrStart = getLong(data, pos);
		long realStart = getLong(data, pos + 8);
		long packetStart = getLong(data, pos + 16);
		long packetStart90 = getLong(data, pos + 24);
		int timescale = getInt(data, pos + 32);
		int duration = getInt(data, pos + 36);
		// Duration goes from timescale units to milliseconds in long arithmetic, so 180000 at a
		// timescale of 90000 gives 2000. A timescale of 0 or less leaves the raw value.
		if (timescale > 0)
			duration = (int)(duration * 1000L / timescale);
		pos += 40;
		DvrEncryptionInfoHolder encrypts = null;
		// Encryption info follows at 60 only if 4 more bytes are there; otherwise there is none.
		int encLength = (pos + 4 <= data.length) ? getInt(data, pos) : 0;
		if (encLength > 0)
		{
			encrypts = new DvrEncryptionInfoHolder();
			// Its bytes start at 64.
			encrypts.deserialize(copy(data, pos + 4, encLength));
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, 0, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// A 4-byte size at 20, then that many bytes from 24.
		int size = getInt(data, UUID_HEADER);
		return new UUIDMetadataData(copy(data, UUID_HEADER + 4, size));
	}

	/*
	 * flags 1: algorithm id (3 bytes), iv size (1), key id (16) follow; the rest is the sample entries
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Flags are bytes 17 to 19 of the uuid header, and the version is byte 16.
		int flags = BufferUtils.byteArrayToInt(data, 17, 3);
		int pos = UUID_HEADER;
		int algorithmId = 0;
		int ivLen = 0;
		int keyIdCount = 0;
		// Flag 0x01 means a 3-byte algorithm id at 20, an iv size at 23 and a 16-byte key id at
		// 24. The key id is stepped over and keyIdCount only records that one was there. The
		// remaining bytes then begin at 40 instead of 20.
		if ((flags & 0x01) != 0)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			ivLen = data[pos + 3] & 0xFF;
			keyIdCount = 1;
			pos += 4 + 16;
		}
		return new UUIDPlayReadyData(data[16] & 0xFF, keyIdCount, ivLen, algorithmId, flags, copy(data, pos, data.length - pos));
	}
}
