/*
 * Checks whether a byte range holds a well-formed series of Speex frames by stepping through its
 * bits without decoding audio. validatePacket wraps the bytes in a BitReaderFast and calls
 * validateFrame repeatedly on that shared reader. Each call moves past optional wideband layers
 * and one narrowband frame or in-band block, using the skip tables to learn how many bits each
 * mode takes. The packet is valid when no call reports an error and at most eight bits are left
 * over.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	// speex modes
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;

	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;

	/**
	 * Indexed by the 4-bit value read after narrowband mode 14; gives the number of bits to skip.
	 */
	public static final int INBAND_SKIP_TABLE[] = { 1, 1, 4, 4, 4, 4, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64 };

	/**
	 * Total bits for each wideband layer, by 3-bit mode, counting the 4 header bits; -1 rejects
	 * modes 5 to 7.
	 */
	public static final int WB_SKIP_TABLE[] = { 4, 36, 112, 192, 352, -1, -1, -1 };

	/**
	 * Total bits for each narrowband frame, by 4-bit mode 0 to 8; the code subtracts 5
	 * already-read bits before skipping.
	 */
	public static final int NB_SKIP_TABLE[] = { 5, 43, 119, 160, 220, 300, 364, 492, 79 };

	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;

	public static int validateFrame(IBitReader br)
	{
		if (br.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;

		int nbSubMode = 0;
		while (br.remaining() >= 5)
		{
			int lowBitRateMode = 0;
			int sbSubModeFlag;
			// A flag bit is read only when at least 4 bits remain; otherwise it counts as 0 and no
			// bit is consumed.
			do
			{
				// speex wideband
				if ((sbSubModeFlag = (br.remaining() >= 4 ? br.getInt(1) : 0)) != 0)
				{
					int mode = br.getInt(SB_SUBMODE_BITS);
					int skipBits = WB_SKIP_TABLE[mode];

					if (skipBits < 0)
						return -1;

					// The table counts the flag and mode bits just read, so mode 1 skips 36 - 4 =
					// 32 bits.
					skipBits -= 1 + SB_SUBMODE_BITS;
					if (br.remaining() < skipBits)
						return -1;

					br.skip(skipBits);

					// at most two wideband layers per frame
					if (++lowBitRateMode > 2)
						return -1;
				}
			}
			// check if there is another subband
			while (sbSubModeFlag != 0 && br.remaining() >= 1 && br.peekInt(1) != 0);

			// have we got a good frame?
			if (nbSubMode > 0)
				return VALIDFRAMERESULT_GOODFRAME;

			// Reached only while nbSubMode is 0, because once a narrowband frame has been skipped
			// the next pass returns right after its wideband layers.
			if (br.remaining() < 4)
				return -1;

			// read sub-mode from narrowband
			int mode = br.getInt(NB_SUBMODE_BITS);

			if (mode == 15)
			{
				return VALIDFRAMERESULT_ENDSEQUENCE;
			}
			else if (mode == 14)
			{
				// check whether we can read the length
				if (br.remaining() < 4)
					return -1;

				int skipBits = br.getInt(NB_SUBMODE_BITS);
				skipBits = INBAND_SKIP_TABLE[skipBits];

				if (br.remaining() < skipBits)
					return -1;

				br.skip(skipBits);
			}
			else if (mode == 13)
			{
				// check whether the size can be read
				if (br.remaining() < 5)
					return -1;

				int skipBits = br.getInt(5);
				// The 5-bit count is in bytes; shifting by 3 turns a count of 6 into 48 bits.
				skipBits = (skipBits << 3);

				if (br.remaining() < skipBits)
					return -1;

				br.skip(skipBits);
			}
			else if (mode > 8)
			{
				// Modes 9 to 12 have no table entry and are rejected.
				return -1;
			}
			else
			{
				// check whether we can read the rest of this frame
				int skip = NB_SKIP_TABLE[mode];
				// Mode 3 gives 160 - 5 = 155 bits to skip.
				skip -= 5;

				if (br.remaining() < skip)
					return -1;

				br.skip(skip);
				nbSubMode++;

				// check if there is room for another good frame
				if (br.remaining() < 1)
					return VALIDFRAMERESULT_GOODFRAME;

				// A following 1 bit means wideband layers belong to this frame, so the loop goes
				// round again to consume them before returning.
				int nextIsNarrowband = br.peekInt(1);
				if (nextIsNarrowband == 0)
					return VALIDFRAMERESULT_GOODFRAME;
			}
		}
		return VALIDFRAMERESULT_OK;
	}

	public static boolean validatePacket(byte[] data, int offset, int size)
	{
		boolean isPacketValid = true;
		try
		{
			IBitReader br = new BitReaderFast(data, offset, size);

			int nbFrames = 0;
			boolean endSequence = false;
			while (true)
			{
				// remaining
				int frmRemain = br.remaining();
				// Below 43 bits no further frame is parsed; the packet passes only if 8 bits or
				// fewer remain.
				if (frmRemain < 43)
				{
					isPacketValid = (br.remaining() <= 8);
					break;
				}

				int validateFrame = validateFrame(br);
				if (validateFrame == VALIDFRAMERESULT_ERROR)
				{
					isPacketValid = false;
					break;
				}
				else if (validateFrame == VALIDFRAMERESULT_ENDSEQUENCE)
				{
					endSequence = true;
				}
				else if (validateFrame == VALIDFRAMERESULT_GOODFRAME)
				{
					nbFrames++;
				}
			}
		}
		catch (Exception e)
		{
			// After logging, the method returns whatever isPacketValid held, which is true unless
			// a branch above set it false.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(JSON.subSequence("", 18 + 77), e);
		}
		return isPacketValid;
	}
}
