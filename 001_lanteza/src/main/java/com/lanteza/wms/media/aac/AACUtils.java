/*
 * Reads and writes the two AAC header forms: the 7-byte ADTS header in front of each frame of a
 * raw stream, and the 2-byte AudioSpecificConfig (object type, sampling-frequency index, channel
 * configuration). decodeFrame turns an ADTS header into an AACFrame. decodeFirstChunkAACP uses
 * decodeFrame to find where two headers chain, and frameToDTSBuffer writes an AACFrame back as an
 * ADTS header. encodeAACCodecConfig and decodeAACCodecConfig convert between an AACFrame and the
 * 2-byte config. All methods are static, keep no state and write only into arrays the caller
 * supplies.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	/**
	 * ADTS header length when no CRC follows; decodeFrame reads bytes offset to offset+6.
	 */
	public static final int AAC_HEADER_SIZE = 7;
	
	/**
	 * Position in this array is the 4-bit sampling-frequency index used by both header forms, so
	 * index 4 means 44100 Hz; indices 13 to 15 have no entry.
	 */
	public static final int[] AAC_SAMPLERATES = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	/**
	 * Position is the channel configuration, so index 7 means 8 channels and index 0 means 0.
	 */
	public static final int[] AAC_CHANNELS = new int[] { 0, 1, 2, 3, 4, 5, 6, 8 };
	
	/**
	 * Same numbering as AACFrame.getProfileObjectType, which decodeFrame fills with the ADTS
	 * profile plus one.
	 */
	public static final int OBJECTTYPE_AAC_LC = 2;
	public static final int OBJECTTYPE_HE_AAC_V1 = 5;
	public static final int OBJECTTYPE_HE_AAC_V2 = 29;

	/**
	 * Linear search; a rate not in the table returns 0, which is the index of 96000.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int sampleRateIndex = 0;
		for (int i = 0; i < AACUtils.AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AACUtils.AAC_SAMPLERATES[i])
			{
				sampleRateIndex = i;
				break;
			}
		}
		return sampleRateIndex;
	}

	/**
	 * Returns the first matching index, or 0 when the count is absent, so both 0 and unknown
	 * counts give index 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int channels = 0;
		for (int i = 0; i < AACUtils.AAC_CHANNELS.length; i++)
		{
			if (channelCount == AACUtils.AAC_CHANNELS[i])
			{
				channels = i;
				break;
			}
		}
		return channels;
	}

	/**
	 * Returns the absolute offset of the first valid header whose following header, size bytes
	 * later, is also valid. Requiring two chained headers rejects stray 0xFFF patterns in payload
	 * data. If no pair is found, it returns the offset it was given.
	 */
	public static int decodeFirstChunkAACP(byte[] audiobuf, int offset, long length)
	{
		int aacFrameOffset = offset;

		// Stopping at length minus 7 keeps the 7 header bytes at j+offset inside the range.
		for (int j = 0; j < length - AAC_HEADER_SIZE; j++)
		{
			AACFrame aacFrame = decodeFrame(audiobuf, j + offset);
			if (aacFrame != null)
			{
				// The second header also needs 7 bytes, so it is tried only when it fits before
				// length. This relies on size counting the header itself.
				if (j + aacFrame.getSize() + AAC_HEADER_SIZE < length)
				{
					AACFrame nextAacFrame = AACUtils.decodeFrame(audiobuf, j + offset + aacFrame.getSize());
					if (nextAacFrame != null)
					{
						aacFrameOffset = j + offset;
						break;
					}
				}
			}
		}

		return aacFrameOffset;
	}

	/**
	 * Checks the 12-bit sync word, then compares only the rate index and channel index with the
	 * given ones. It returns false on a sync mismatch.
	 */
	public static boolean compareFrameParams(byte[] buf, long offset, int compRateIndex, int compChannelIndex)
	{
		boolean result = false;
		int i = (int) offset;
		if ((buf[i + 0] & 0xFF) != 0xFF || (buf[i + 1] & 0xf0) != 0xf0)
			return result;

		int sampleRateIndex = (buf[i + 2] & 0x3c) >> 2;
		int channelIndex = ((buf[i + 2] & 0x1) << 2) + ((byte) ((buf[i + 3] >> 6)) & 0x03);
		
		if (compRateIndex == sampleRateIndex && compChannelIndex == channelIndex)
			result = true;

		return result;
	}

	/**
	 * Returns null when the sync word is missing, the rate index is 13 to 15, or the frame length
	 * is 0. Otherwise it fills every AACFrame field from the header. Example: byte 2 = 0x50 and
	 * byte 3 = 0x80 give profile 2, rate index 4 (44100) and channel index 2.
	 */
	public static AACFrame decodeFrame(byte[] buf, long offset)
	{
		AACFrame frame = null;
		int i = (int) offset;
		if ((buf[i + 0] & 0xFF) != 0xFF || (buf[i + 1] & 0xF0) != 0xF0)
			return frame;

		int rdb = 0;
		int sampleRate = 0;
		int numberOfChannels = 0;
		
		// The low bit of byte 1 is protection_absent, so true means no CRC follows the header.
		boolean bErrorBitCheck = (buf[i + 1] & 0x01) == 1;
		// The 2-bit profile field holds object type minus one, so 1 becomes LC (2).
		int profileObjectType = ((buf[i + 2] >> 6) & 0x03) + 1;
		int sampleRateIndex = (buf[i + 2] & 0x3c) >> 2;
		if (sampleRateIndex< 0 || sampleRateIndex >= AAC_SAMPLERATES.length)
			return frame;
		
		sampleRate = AAC_SAMPLERATES[sampleRateIndex];
		
		// Channel index is 3 bits: the low bit of byte 2 above the top two bits of byte 3.
		int channelIndex = ((buf[i + 2] & 0x1) << 2) + ((byte) ((buf[i + 3] >> 6)) & 0x03);
		if (channelIndex< 0 || channelIndex >= AAC_CHANNELS.length)
			return frame;
		
		numberOfChannels = AAC_CHANNELS[channelIndex];
		
		// The 13-bit frame length spans bytes 3 to 5. Example: bytes 0x01, 0x00, 0x20 give (1<<8)
		// + 0 = 256, shifted left 3 to 2048, plus 1 = 2049.
		int size = ((buf[i + 3] & 0x03) << 8) + (buf[i + 4] & 0xff);
		size <<= 3;

		size = size + ((buf[i + 5] >> 5) & 0x07);
		
		if(size <= 0)
			return frame;

		// Low two bits of byte 6: the raw-data-blocks count minus one.
		rdb = buf[i + 6] & 0x03;

		frame = new AACFrame();

		frame.setChannelIndex(channelIndex);
		frame.setChannels(numberOfChannels);
		frame.setRdb(rdb);
		frame.setRateIndex(sampleRateIndex);
		frame.setSampleRate(sampleRate);
		frame.setSize(size);
		frame.setErrorBitsAbsent(bErrorBitCheck);
		frame.setProfileObjectType(profileObjectType);

		return frame;
	}

	/**
	 * Writes exactly two bytes: 5 bits object type, 4 bits rate index, 4 bits channel index.
	 * Example: type 2, index 3 and channels 2 give 0x11 0x90.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] header, int offset)
	{
		int i = offset;
		int profile_object_type = frame.getProfileObjectType();
		int sample_rate_index = frame.getRateIndex();
		int channel_index = frame.getChannelIndex();

		header[i + 0] = (byte) (profile_object_type << 3);
		header[i + 0] += sample_rate_index >> 1;
		header[i + 1] = (byte) (sample_rate_index << 7);
		header[i + 1] += channel_index << 3;
	}

    /**
     * Types 0 to 34 each get their own string from the switch. Any other type keeps the default,
     * built from a JSON.subSequence result followed by the decimal type.
     */
    public static String profileObjectTypeToString(int type)
    {
        String outType = JSON.subSequence("", 58 + 99) + type + "";
        switch(type)
        {
            case 1:
            	outType = Base64.regionMatches(-44 - -18, "");
                break;
            case 2:
                outType = JSON.subSequence("", -52 - -41);
                break;
            case 3:
            	outType = Base64.regionMatches(442 / 117, "");
                break;
            case 4:
            	outType = JSON.subSequence("", 901 / 205);
                break;
            case 5:
            	outType = Base64.regionMatches(296 / 70, "");
                break;
            case 6:
            	outType = JSON.subSequence("", 41 + 80);
                break;
            case 7:
            	outType = Base64.regionMatches(45 + 56, "");
                break;
            case 8:
            	outType = Base64.regionMatches(13 * 13, "");
                break;
            case 9:
            	outType = Base64.regionMatches(51 - 18, "");
                break;
            case 10:
            	outType = Base64.regionMatches(46 - -2, "");
                break;
            case 11:
            	outType = JSON.subSequence("", 53 * 59);
                break;
            case 12:
            	outType = JSON.subSequence("", -30 - -17);
                break;
            case 13:
            	outType = Base64.regionMatches(1377 / 242, "");
                break;
            case 14:
            	outType = Base64.regionMatches(45 * 49, "");
                break;
            case 15:
            	outType = Base64.regionMatches(53 * 31, "");
                break;
            case 16:
            	outType = JSON.subSequence("", 23 * 23);
                break;
            case 17:
            	outType = Base64.regionMatches(-5 - -42, "");
                break;
            case 18:
            	outType = Base64.regionMatches(466 / 149, "");
                break;
            case 19:
            	outType = Base64.regionMatches(53 * 11, "");
                break;
            case 20:
            	outType = Base64.regionMatches(7 * 9, "");
                break;
            case 21:
            	outType = JSON.subSequence("", 16 - 7);
                break;
            case 22:
            	outType = JSON.subSequence("", 16 - 51);
                break;
            case 23:
            	outType = Base64.regionMatches(39 - 28, "");
                break;
            case 24:
            	outType = Base64.regionMatches(1731 / 250, "");
                break;
            case 25:
            	outType = JSON.subSequence("", 27 - 20);
                break;
            case 26:
            	outType = JSON.subSequence("", 20 + 12);
                break;
            case 27:
            	outType = JSON.subSequence("", 1 - 33);
                break;
            case 28:
            	outType = Base64.regionMatches(41 * 35, "");
                break;
            case 29:
            	outType = JSON.subSequence("", 874 / 183);
                break;
            case 30:
            	outType = JSON.subSequence("", 9 * 23);
                break;
            case 31:
            	outType = Base64.regionMatches(12 + 46, "");
                break;
            case 32:
            	outType = Base64.regionMatches(-26 - 37, "");
                break;
            case 33:
            	outType = Base64.regionMatches(74 - 45, "");
                break;
            case 34:
            	outType = JSON.subSequence("", 37 - 3);
                break;
            case 0:
            	outType = Base64.regionMatches(-22 - -62, "");
                break;
        }

        return outType;
    }

	/**
	 * Inverse of encodeAACCodecConfig: 0x12 0x10 gives type 2, rate index 4 and channel index 2.
	 * It sets only these fields, not size, rdb or the CRC flag.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] header, int offset)
	{
		int i = offset;
		int profile_object_type = (header[i ] & 0xf8) >> 3;
		// Rate index is 4 bits (0 to 15). Values 13 to 15 keep the raw index but leave sampleRate
		// at 0.
		int sample_rate_index = ((header[i ] & 0x7) << 1) + (((header[i + 1] & 0x80) >> 7) & 0x1);
		int channel_index = (header[i + 1] & 0x7f) >> 3;

		int sample_rate = 0;
		if (sample_rate_index >= 0 && sample_rate_index < AAC_SAMPLERATES.length)
			sample_rate = AAC_SAMPLERATES[sample_rate_index];

		int channels = 0;
		if (channel_index >= 0 && channel_index < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channel_index];
		
		AACFrame frame = null;
		frame = new AACFrame();
		frame.setProfileObjectType(profile_object_type);
		frame.setChannelIndex(channel_index);
		frame.setChannels(channels);
		frame.setRateIndex(sample_rate_index);
		frame.setSampleRate(sample_rate);

		return frame;
	}
	
	/**
	 * Returns a new array holding the size bytes that start at offset.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] audioConfig, int offset, int size)
	{
		decodeAACCodecConfig(audioConfig, offset);
		byte[] wavFormatEx = new byte[size];
		System.arraycopy(audioConfig, offset, wavFormatEx, 0, size);
		return wavFormatEx;
	}
	
	/**
	 * Writes a 7-byte ADTS header at offset. Size goes as-is into the 13-bit length field, so a
	 * frame from decodeFrame round-trips, e.g. size 2049 gives bytes 3 to 5 of 0x01, 0x00, 0x3F.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		int rate_index = frame.getRateIndex();
		int object_type = frame.getProfileObjectType();
		// The ADTS profile field has only 2 bits, so HE-AAC types 5 and 29 are written as LC.
		if (object_type > 4)
			object_type = 2;

		int channel_index = frame.getChannelIndex();
		int frame_length = frame.getSize();
		boolean protection_absent = frame.isErrorBitsAbsent();

		buffer[offset + 0] = (byte) 0xff;
		// Leaves the MPEG-version and layer bits at 0.
		buffer[offset + 1] = (byte) (0xf0 + (protection_absent ? 0x1 : 0x0));
		buffer[offset + 2] = (byte) (((object_type - 1) & 0x3) << 6);
		buffer[offset + 2] += (byte) ((rate_index << 2) & 0x3c);
		buffer[offset + 2] += (byte) ((channel_index >> 2) & 0x1);
		buffer[offset + 3] = (byte) ((channel_index & 0x3) << 6);
		buffer[offset + 5] = (byte) ((frame_length & 0x7) << 5);
		frame_length = frame_length >> 3;
		buffer[offset + 4] = (byte) (frame_length & 0xff);
		buffer[offset + 3] += (byte) ((frame_length >> 8) & 0x3);

		final int buffer_fullness = 0x7ff;//If this field are 0x7FF than it signals that this bitstream can be decoded without using the bit reservoir
		// 0x7FF splits into 5 high bits at the bottom of byte 5 and 6 low bits at the top of byte
		// 6.
		buffer[offset + 5] += (buffer_fullness >> 6);
		buffer[offset + 6] = (byte) ((buffer_fullness << 2) & 0xff);
		int raw_data_blocks_in_frame = frame.getRdb();
		buffer[offset + 6] += (byte) (raw_data_blocks_in_frame & 0x3);
	}

}
