/*
 * Parses sync frame headers into AC3Frame, writes an AC3Frame out as a dac3 or dec3 box, and reads
 * such boxes back. It also builds SmoothStreaming private data and a DASH role value from the same
 * fields. Sample rate, channel count and layout are always derived from fscod, acmod and lfeon
 * through the tables here.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;

import java.io.ByteArrayOutputStream;

/*
 * AC-3 / E-AC-3 sync frame headers (ATSC A/52 5.3, ETSI TS 102 366 E.1.2) and their
 * dac3 / dec3 boxes (TS 102 366 F.4, F.6); the codec config of a stream is its whole box
 */
public class AC3Utils
{
	private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	private static final int[] SAMPLE_RATES_HALF = {24000, 22050, 16000};
	/**
	 * Indexed by bit_rate_code (frmsizecod / 2), in kbit/s; the 19 entries cover codes 0 to 18.
	 */
	private static final int[] BIT_RATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	/**
	 * Indexed by acmod, with lfeon added on top: acmod 7 with LFE gives 6 channels.
	 */
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	/**
	 * acmod 7 (L C R Ls Rs) maps to 0xF800, and OR-ing lfeon sets bit 0, giving 0xF801.
	 */
	private static final int[] ACMOD_LAYOUT = {0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800};
	/**
	 * WAVEFORMATEXTENSIBLE speaker masks per acmod; LFE (0x08) is added when lfeon is set.
	 */
	private static final int[] ACMOD_MASK = {0x03, 0x04, 0x03, 0x07, 0x103, 0x107, 0x33, 0x37};
	private static final int[] BLOCKS = {1, 2, 3, 6};
	/**
	 * 16-byte sub format GUIDs copied into the SmoothStreaming private data, chosen by isEAC3.
	 */
	private static final byte[] GUID_AC3 = {(byte)0x92, 0, 0, 0, 0, 0, 0x10, 0, (byte)0x80, 0, 0, (byte)0xAA, 0, 0x38, (byte)0x9B, 0x71};
	private static final byte[] GUID_EAC3 = {(byte)0xAF, (byte)0x87, (byte)0xFB, (byte)0xA7, 0x02, 0x2D, (byte)0xFB, 0x42, (byte)0xA4, (byte)0xD4, 0x05, (byte)0xCD, (byte)0x93, (byte)0x84, 0x3B, (byte)0xDD};

	/*
	 * the sync frame header at offset; null when there is no sync word
	 */
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		// Every header field read below lies within the first 7 bytes.
		if (len < 7 || (data[offset] & 0xFF) != 0x0B || (data[offset + 1] & 0xFF) != 0x77)
			return null;
		AC3Frame frame = new AC3Frame();
		// bsid sits in the top 5 bits of byte 5 in both syntaxes, so it is read before one is
		// chosen: values up to 10 mean AC-3, higher values mean E-AC-3.
		frame.bsid = (data[offset + 5] & 0xFF) >> 3;
		BitReader reader = new BitReader(data, offset + 2, len - 2);
		if (frame.bsid <= 10)
		{
			reader.getInt(16); // crc1
			frame.fscod = reader.getInt(2);
			int frmsizecod = reader.getInt(6);
			// fscod 3 is reserved in AC-3, and frmsizecod above 37 would index past BIT_RATES.
			if (frame.fscod > 2 || frmsizecod > 37)
				return null;
			reader.getInt(5); // bsid
			frame.bsmod = reader.getInt(3);
			frame.acmod = reader.getInt(3);
			// These optional mix fields depend on acmod and must be skipped so that lfeon is read
			// at the right bit.
			if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
				reader.getInt(2); // cmixlev
			if ((frame.acmod & 0x04) != 0)
				reader.getInt(2); // surmixlev
			if (frame.acmod == 2)
				reader.getInt(2); // dsurmod
			frame.lfeon = reader.getInt(1);
			frame.bitRateCode = frmsizecod >> 1;
			frame.dataRate = BIT_RATES[frame.bitRateCode];
			frame.sampleRate = SAMPLE_RATES[frame.fscod];
			// Frame size in 16-bit words. For example, frmsizecod 30 gives code 15 (448 kbit/s),
			// and at 48 kHz 448 * 96000 / 48000 = 896 words, or 1792 bytes. At 44.1 kHz the
			// division truncates, and the low frmsizecod bit adds the extra word.
			int words = frame.dataRate * 96000 / frame.sampleRate;
			if (frame.fscod == 1)
				words += frmsizecod & 0x01;
			frame.frameSize = words * 2;
			frame.samplesPerFrame = 1536;
		}
		else
		{
			frame.isEAC3 = true;
			reader.getInt(2); // strmtyp
			reader.getInt(3); // substreamid
			// frmsiz holds the frame length in words minus one: 767 gives 1536 bytes.
			frame.frameSize = (reader.getInt(11) + 1) * 2;
			frame.fscod = reader.getInt(2);
			int blocks = 6;
			// fscod 3 means a half rate taken from fscod2, always with six blocks; otherwise
			// numblkscod picks 1, 2, 3 or 6 blocks.
			if (frame.fscod == 3)
			{
				int fscod2 = reader.getInt(2);
				if (fscod2 > 2)
					return null;
				frame.sampleRate = SAMPLE_RATES_HALF[fscod2];
			}
			else
			{
				blocks = BLOCKS[reader.getInt(2)];
				frame.sampleRate = SAMPLE_RATES[frame.fscod];
			}
			frame.acmod = reader.getInt(3);
			frame.lfeon = reader.getInt(1);
			frame.samplesPerFrame = 256 * blocks;
			// Bit rate from size and duration: 1536 bytes at 48 kHz over 1536 samples gives 1536 *
			// 8 * 48000 / 1536 / 1000 = 384 kbit/s.
			frame.dataRate = (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame / 1000);
		}
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = ACMOD_LAYOUT[frame.acmod] | frame.lfeon;
		return frame;
	}

	/*
	 * the dac3 or dec3 box (header included)
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Box size: 8 header bytes plus a 5-byte dec3 or 3-byte dac3 payload.
		int size = frame.isEAC3 ? 13 : 11;
		out.write(new byte[] {0, 0, 0, (byte)size}, 0, 4);
		out.write(new byte[] {'d', frame.isEAC3 ? (byte)'e' : (byte)'a', 'c', '3'}, 0, 4);
		if (frame.isEAC3)
		{
			out.write((frame.dataRate >> 5) & 0xFF);
			out.write((frame.dataRate << 3) & 0xF8); // num_ind_sub 0: one independent substream
			// This byte holds fscod, bsid and a reserved bit; the next holds asvc 0, bsmod, acmod
			// and lfeon.
			out.write((frame.fscod << 6) | ((frame.bsid & 0x1F) << 1));
			out.write(((frame.bsmod & 0x07) << 4) | (frame.acmod << 1) | frame.lfeon);
			out.write(0); // no dependent substreams
		}
		else
		{
			// 24 bits from the top: fscod 2, bsid 5, bsmod 3, acmod 3, lfeon 1, bit_rate_code 5,
			// then 5 zero bits.
			int bits = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | (frame.bitRateCode << 5);
			out.write((bits >> 16) & 0xFF);
			out.write((bits >> 8) & 0xFF);
			out.write(bits & 0xFF);
		}
		return out.toByteArray();
	}

	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return ac3FrameToBox(frame);
	}

	private static boolean isBox(byte[] data, int offset, int len)
	{
		return len >= 8 && data[offset + 4] == 'd' && (data[offset + 5] == 'a' || data[offset + 5] == 'e') && data[offset + 6] == 'c' && data[offset + 7] == '3';
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		return codecConfig != null && isBox(codecConfig, 0, codecConfig.length) && codecConfig[5] == 'e';
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		// A config without a box header is read as dac3, because the type test fails.
		return boxToAC3Frame(codecConfig, 0, codecConfig.length, isCodecConfigEAC3(codecConfig));
	}

	/*
	 * a dac3 (isEAC3 false) or dec3 box, with or without its header
	 */
	public static AC3Frame boxToAC3Frame(byte[] data, int offset, int len, boolean isEAC3)
	{
		if (isBox(data, offset, len))
		{
			offset += 8;
			len -= 8;
		}
		if (len < (isEAC3 ? 5 : 3))
			return null;
		AC3Frame frame = new AC3Frame();
		frame.isEAC3 = isEAC3;
		BitReader reader = new BitReader(data, offset, len);
		if (isEAC3)
		{
			frame.dataRate = reader.getInt(13);
			reader.getInt(3); // num_ind_sub
			frame.fscod = reader.getInt(2);
			frame.bsid = reader.getInt(5);
			reader.getInt(2); // reserved, asvc
			frame.bsmod = reader.getInt(3);
			frame.acmod = reader.getInt(3);
			frame.lfeon = reader.getInt(1);
			// The box carries no block count, so a dec3 frame is taken as 1536 samples and its
			// frameSize stays 0.
			frame.samplesPerFrame = 1536;
		}
		else
		{
			frame.fscod = reader.getInt(2);
			frame.bsid = reader.getInt(5);
			frame.bsmod = reader.getInt(3);
			frame.acmod = reader.getInt(3);
			frame.lfeon = reader.getInt(1);
			frame.bitRateCode = reader.getInt(5);
			if (frame.bitRateCode < BIT_RATES.length)
				frame.dataRate = BIT_RATES[frame.bitRateCode];
		}
		// fscod 3 leaves sampleRate 0, and for AC-3 it leaves frameSize 0 as well.
		frame.sampleRate = frame.fscod < 3 ? SAMPLE_RATES[frame.fscod] : 0;
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = ACMOD_LAYOUT[frame.acmod] | frame.lfeon;
		if (frame.sampleRate > 0 && !isEAC3)
			frame.frameSize = 2 * (frame.dataRate * 96000 / frame.sampleRate);
		return frame;
	}

	/*
	 * SmoothStreaming CodecPrivateData: the WAVEFORMATEXTENSIBLE extension (samples per block,
	 * channel mask, sub format) followed by the box payload
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		// A box header, if present, is skipped; only the payload is copied after the 22 fixed
		// bytes.
		int offset = isBox(box, 0, box.length) ? 8 : 0;
		byte[] ret = new byte[22 + box.length - offset];
		// Little-endian fields: 1536 becomes 0x00 0x06, and acmod 7 with LFE gives mask 0x3F,
		// written as 3F 00 00 00.
		ret[0] = (byte)(frame.samplesPerFrame & 0xFF);
		ret[1] = (byte)((frame.samplesPerFrame >> 8) & 0xFF);
		int mask = ACMOD_MASK[frame.acmod] | (frame.lfeon != 0 ? 0x08 : 0);
		for (int i = 0; i < 4; i++)
			ret[2 + i] = (byte)((mask >> (8 * i)) & 0xFF);
		System.arraycopy(frame.isEAC3 ? GUID_EAC3 : GUID_AC3, 0, ret, 6, 16);
		System.arraycopy(box, offset, ret, 22, box.length - offset);
		return ret;
	}

	/*
	 * DASH Role value of the TV-Anytime AudioPurposeCS for the bit stream mode
	 */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		// Other bsmod values, 0 and 1 among them, fall through to 6.
		switch (frame.bsmod)
		{
			case 2:
				return 1; // visually impaired
			case 3:
				return 2; // hearing impaired
			case 5:
				return 3; // commentary
		}
		return 6; // main programme
	}
}
