/*
 * Builds single-packet PAT and PMT tables for a transport stream with one program, and maps codec
 * ids to PMT stream types. fillPAT and fillPMT each write a full 188 byte packet at pos.
 * startPacket writes the header and stuffing, writeSection the common section fields, and the
 * caller the table body. writeCRC must come last, since its CRC covers everything before it.
 */
package com.lanteza.wms.media.ts;

/*
 * MPEG-2 transport stream tables (ISO/IEC 13818-1 2.4.4): one program, PAT and PMT each in one 188 byte packet
 */
public class TransportStreamUtils
{
	/**
	 * PID the PAT points at and the PMT packet is sent on.
	 */
	public static final int PMT_PID = 0x1000;
	public static final int TS_PACKETLEN = 188;

	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7:
				return 0x1B; // H.264
			case 12:
				return 0x24; // H.265
			case 10:
				return 0x10; // MPEG-4 Visual
			case 11:
				return 0x02; // MPEG-2 video
		}
		// -1 for an unknown codec, which fillPMT treats as no stream.
		return -1;
	}

	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case 10:
				return 0x0F; // AAC in ADTS
			case 2:
			case 14:
				return 0x03; // MPEG audio
			case 1:
				return 0x81; // AC-3
		}
		return -1;
	}

	private static int startPacket(byte[] block, int pos, int pid, long cc)
	{
		// Prefilling with 0xFF leaves every byte after the CRC as stuffing.
		for (int i = 0; i < TS_PACKETLEN; i++)
			block[pos + i] = (byte)0xFF;
		block[pos] = 0x47;
		block[pos + 1] = (byte)(0x40 | ((pid >> 8) & 0x1F)); // payload unit start
		block[pos + 2] = (byte)(pid & 0xFF);
		// Only the low 4 bits of cc are used, so 17 is written as 1.
		block[pos + 3] = (byte)(0x10 | (cc & 0x0F)); // payload only
		block[pos + 4] = 0; // pointer field
		return pos + 5;
	}

	// section_length, the fixed fields up to last_section_number, and the CRC after the body
	private static int writeSection(byte[] block, int start, int tableId, int bodyLen)
	{
		// section_length counts the bytes after it: 5 fixed bytes, the body and the 4 CRC bytes.
		// The PAT gives 5 + 4 + 4 = 13, and a PMT with two streams 5 + 14 + 4 = 23.
		int sectionLength = 5 + bodyLen + 4;
		block[start] = (byte)tableId;
		block[start + 1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		block[start + 2] = (byte)(sectionLength & 0xFF);
		block[start + 3] = 0x00;
		block[start + 4] = 0x01; // transport_stream_id / program_number 1
		block[start + 5] = (byte)0xC1; // version 0, current
		block[start + 6] = 0;
		block[start + 7] = 0;
		return start + 8;
	}

	private static void writeCRC(byte[] block, int start, int end)
	{
		int crc = 0xFFFFFFFF;
		for (int i = start; i < end; i++)
		{
			crc ^= (block[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc < 0) ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
		}
		// Stored big-endian right after the body, from end to end + 3.
		block[end] = (byte)(crc >> 24);
		block[end + 1] = (byte)(crc >> 16);
		block[end + 2] = (byte)(crc >> 8);
		block[end + 3] = (byte)crc;
	}

	public static void fillPAT(byte[] block, int pos, long cc)
	{
		int start = startPacket(block, pos, 0, cc);
		int p = writeSection(block, start, 0x00, 4);
		block[p++] = 0x00;
		block[p++] = 0x01; // program_number
		block[p++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		block[p++] = (byte)(PMT_PID & 0xFF);
		writeCRC(block, start, p);
	}

	/*
	 * a stream type below 0 leaves its stream out; the PCR is on the video PID when there is video
	 */
	public static void fillPMT(byte[] block, int pos, long cc, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int start = startPacket(block, pos, PMT_PID, cc);
		int streams = (videoStreamType >= 0 ? 1 : 0) + (audioStreamType >= 0 ? 1 : 0);
		int p = writeSection(block, start, 0x02, 4 + 5 * streams);
		// 0x1FFF, the null PID, means no PCR; otherwise the video PID carries it when video is
		// present, else the audio PID.
		int pcrPID = disablePCRPID ? 0x1FFF : (videoStreamType >= 0 ? videoPID : audioPID);
		block[p++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		block[p++] = (byte)(pcrPID & 0xFF);
		block[p++] = (byte)0xF0; // program_info_length 0
		block[p++] = 0;
		// Video is always listed before audio, and each entry takes 5 bytes.
		int[][] entries = {{videoStreamType, videoPID}, {audioStreamType, audioPID}};
		for (int[] entry : entries)
		{
			if (entry[0] < 0)
				continue;
			block[p++] = (byte)entry[0];
			block[p++] = (byte)(0xE0 | ((entry[1] >> 8) & 0x1F));
			block[p++] = (byte)(entry[1] & 0xFF);
			block[p++] = (byte)0xF0; // ES_info_length 0
			block[p++] = 0;
		}
		writeCRC(block, start, p);
	}
}
