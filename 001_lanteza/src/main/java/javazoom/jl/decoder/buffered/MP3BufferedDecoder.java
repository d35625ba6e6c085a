/*
 * Recognises 4-byte MPEG audio frame headers held in byte arrays and parses them into a
 * caller-owned MP3HeaderData. syncHeader packs the first four bytes big-endian and accepts them
 * through isSyncMark. decodeHeader then splits the word into fields and calls calculateFrameSize,
 * and frequency and samples_per_frame read those fields back. The MP3HeaderData also carries the
 * sync state: the first decodeHeader records the version, layer, sample-rate and channel-mode
 * bits, and later STRICT_SYNC checks accept only words that match them. Sizes and rates come from
 * JLayer's Header tables.
 */
package javazoom.jl.decoder.buffered;

/**
 * Reads MPEG audio frame headers out of byte buffers (live packets, RTP payloads, TS audio),
 * with the header logic of JLayer's Bitstream and Header (javazoom.jl.decoder), which only read
 * from a stream.
 */
public class MP3BufferedDecoder
{
	/**
	 * Sync modes for syncHeader: INITIAL_SYNC always takes the loose check, and any other value
	 * compares against the recorded header once headerData.synced is true.
	 */
	public static final int INITIAL_SYNC = 0;
	public static final int STRICT_SYNC = 1;

	/**
	 * Values of h_version as decodeHeader sets them from header bits 19 and 20; they also index
	 * the first dimension of both tables.
	 */
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	/**
	 * h_mode and h_sample_frequency values that the subband and frame size code tests against.
	 */
	public static final int JOINT_STEREO = 1;
	public static final int SINGLE_CHANNEL = 3;
	public static final int FOURTYEIGHT = 1;
	public static final int THIRTYTWO = 2;

	/**
	 * These are the same array objects as JLayer's Header tables, indexed [version][sample-rate
	 * index] and [version][layer - 1][bitrate index].
	 */
	public static final int[][] frequencies = javazoom.jl.decoder.Header.frequencies;
	public static final int[][][] bitrates = javazoom.jl.decoder.Header.bitrates;

	/**
	 * Returns the first 4 bytes of data as a header word when they carry a valid frame sync
	 * (and, once synced, match the stream's earlier headers), else 0.
	 */
	public static int syncHeader(byte syncmode, byte[] data, MP3HeaderData headerData)
	{
		// Fewer than 4 bytes cannot hold a header, so the result is 0 as for a bad header; an
		// accepted header is never 0 because its eleven sync bits are set.
		if (data == null || data.length < 4)
			return 0;
		// Each mask drops the sign extension of a negative byte: data[1] = 0xFB widens to
		// 0xFFFFFFFB, and after the shift by 16 the mask keeps only 0x00FB0000.
		int headerstring = ((data[0] << 24) & 0xFF000000) | ((data[1] << 16) & 0x00FF0000) | ((data[2] << 8) & 0x0000FF00) | (data[3] & 0x000000FF);
		// Strict checking needs a recorded header, so the first header of a stream is always
		// judged loosely, even in STRICT_SYNC mode.
		boolean strict = syncmode != INITIAL_SYNC && headerData != null && headerData.synced;
		return isSyncMark(headerstring, strict, headerData) ? headerstring : 0;
	}

	static boolean isSyncMark(int headerstring, boolean strict, MP3HeaderData headerData)
	{
		boolean sync = false;
		// Loose check: the eleven sync bits must all be set. Strict check: the sync, version,
		// layer and sample-rate bits must equal the recorded syncword, and the header must agree
		// with the first one on being single channel (mode bits 11) or not.
		if (!strict)
			sync = ((headerstring & 0xFFE00000) == 0xFFE00000);
		else
			sync = ((headerstring & 0xFFF80C00) == headerData.syncword) && (((headerstring & 0x000000C0) == 0x000000C0) == headerData.single_ch_mode);

		// filter out invalid sample rate, layer and version
		if (sync)
			sync = (((headerstring >>> 10) & 3) != 3);
		if (sync)
			sync = (((headerstring >>> 17) & 3) != 0);
		if (sync)
			sync = (((headerstring >>> 19) & 3) != 1);
		return sync;
	}

	/**
	 * Fills headerData from a header word (as JLayer's Header.read_header does) and works out
	 * the frame size.
	 */
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData h)
	{
		// Bit 19 alone gives MPEG1 (1) or MPEG2_LSF (0); when bit 20 is also clear, the header is
		// MPEG 2.5.
		h.h_version = ((headerstring >>> 19) & 1);
		if (((headerstring >>> 20) & 1) == 0 && h.h_version == MPEG2_LSF) // MPEG2.5
			h.h_version = MPEG25_LSF;
		h.h_sample_frequency = ((headerstring >>> 10) & 3);
		// Precedence makes this (4 - (headerstring >>> 17)) & 3, which still maps the two layer
		// bits: 01 gives 3, 10 gives 2 and 11 gives 1.
		h.h_layer = 4 - (headerstring >>> 17) & 3;
		h.h_protection_bit = (headerstring >>> 16) & 1;
		h.h_bitrate_index = (headerstring >>> 12) & 0xF;
		h.h_padding_bit = (headerstring >>> 9) & 1;
		h.h_mode = ((headerstring >>> 6) & 3);
		h.h_mode_extension = (headerstring >>> 4) & 3;
		// The joint stereo bound counts subbands: mode extension 0..3 gives 4, 8, 12 or 16, capped
		// below once the subband count is known.
		if (h.h_mode == JOINT_STEREO)
			h.h_intensity_stereo_bound = (h.h_mode_extension << 2) + 4;
		else
			h.h_intensity_stereo_bound = 0;
		h.h_copyright = ((headerstring >>> 3) & 1) == 1;
		h.h_original = ((headerstring >>> 2) & 1) == 1;

		if (h.h_layer == 1)
			h.h_number_of_subbands = 32;
		else
		{
			// The layer II subband count depends on a per-channel bitrate index. For stereo modes,
			// index 4 maps to 1 and higher indices drop by 4, so stereo index 6 behaves like mono
			// index 2 and gets 12 subbands at sample-rate index THIRTYTWO, 8 otherwise.
			int channel_bitrate = h.h_bitrate_index;
			if (h.h_mode != SINGLE_CHANNEL)
			{
				if (channel_bitrate == 4)
					channel_bitrate = 1;
				else
					channel_bitrate -= 4;
			}
			if ((channel_bitrate == 1) || (channel_bitrate == 2))
				h.h_number_of_subbands = (h.h_sample_frequency == THIRTYTWO) ? 12 : 8;
			else if ((h.h_sample_frequency == FOURTYEIGHT) || ((channel_bitrate >= 3) && (channel_bitrate <= 5)))
				h.h_number_of_subbands = 27;
			else
				h.h_number_of_subbands = 30;
		}
		if (h.h_intensity_stereo_bound > h.h_number_of_subbands)
			h.h_intensity_stereo_bound = h.h_number_of_subbands;

		// The frame size reads the fields set above, so it must come after them.
		calculateFrameSize(h);

		// Only the first decoded header sets the strict-sync reference and later ones never change
		// it, so a new stream needs a fresh MP3HeaderData or synced set back to false.
		if (!h.synced)
		{
			// The combined mask equals 0xFFF80C00 with the mode bits cleared, the same mask
			// isSyncMark applies before comparing.
			h.syncword = (headerstring & 0xFFF80CC0) & 0xFFFFFF3F;
			h.single_ch_mode = ((headerstring & 0x000000C0) == 0x000000C0);
			h.synced = true;
		}
	}

	/**
	 * Frame size in bytes, without the 4 header bytes (JLayer's Header.calculate_framesize);
	 * -1 for a header that names no valid layer or sample rate.
	 */
	public static int calculateFrameSize(MP3HeaderData h)
	{
		// Layer 0 or sample-rate index 3 would index past the tables, so such headers get -1 and
		// no slots.
		if (h.h_layer < 1 || h.h_layer > 3 || h.h_sample_frequency > 2)
		{
			h.framesize = -1;
			h.nSlots = 0;
			return h.framesize;
		}
		int framesize;
		int nSlots = 0;
		if (h.h_layer == 1)
		{
			framesize = (12 * bitrates[h.h_version][0][h.h_bitrate_index]) / frequencies[h.h_version][h.h_sample_frequency];
			if (h.h_padding_bit != 0)
				framesize++;
			framesize <<= 2; // one slot is 4 bytes long
		}
		else
		{
			// Layers II and III use 144 * bitrate / rate bytes, halved for MPEG2 and 2.5. For
			// example, 128000 and 44100 give 417 by integer division, 418 with padding, and 413
			// after the header.
			framesize = (144 * bitrates[h.h_version][h.h_layer - 1][h.h_bitrate_index]) / frequencies[h.h_version][h.h_sample_frequency];
			if (h.h_version == MPEG2_LSF || h.h_version == MPEG25_LSF)
				framesize >>= 1;
			if (h.h_padding_bit != 0)
				framesize++;
			// nSlots is the layer III main-data space: frame bytes minus side info (17 or 32 for
			// MPEG1, 9 or 17 otherwise, mono first), minus 2 for a CRC when the protection bit is
			// 0, minus the 4 header bytes; for example, MPEG1 stereo with CRC gives 417 - 32 - 2 -
			// 4 = 379.
			if (h.h_layer == 3)
			{
				if (h.h_version == MPEG1)
					nSlots = framesize - ((h.h_mode == SINGLE_CHANNEL) ? 17 : 32) - ((h.h_protection_bit != 0) ? 0 : 2) - 4;
				else
					nSlots = framesize - ((h.h_mode == SINGLE_CHANNEL) ? 9 : 17) - ((h.h_protection_bit != 0) ? 0 : 2) - 4;
			}
		}
		framesize -= 4; // subtract header size
		h.framesize = framesize;
		h.nSlots = nSlots;
		return framesize;
	}

	/**
	 * Samples per channel in one frame: 384 for layer I, 1152 for layer II and MPEG-1 layer III,
	 * 576 for MPEG-2/2.5 layer III.
	 */
	public static int samples_per_frame(MP3HeaderData h)
	{
		// Only layer III of MPEG2 or 2.5 reaches 576.
		if (h.h_layer == 1)
			return 384;
		if (h.h_layer == 2 || h.h_version == MPEG1)
			return 1152;
		return 576;
	}

	/**
	 * Sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData h)
	{
		// Index 3 has no table column, so it gives 0 rather than reading out of range.
		if (h.h_sample_frequency > 2)
			return 0;
		return frequencies[h.h_version][h.h_sample_frequency];
	}
}
