/*
 * Holds the fields of one decoded frame header together with the sync reference that
 * MP3BufferedDecoder keeps between headers. decodeHeader overwrites the header fields in place for
 * each frame but sets syncword, single_ch_mode and synced only once, so one instance serves one
 * stream.
 */
package javazoom.jl.decoder.buffered;

/**
 * The fields of one MPEG audio frame header, as JLayer's Header keeps them, for headers
 * read from a byte buffer rather than from a Bitstream (see MP3BufferedDecoder).
 */
public class MP3HeaderData
{
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_mode_extension = 0;
	public int h_version = 0;
	public int h_mode = 0;
	public int h_sample_frequency = 0;
	public int h_number_of_subbands = 0;
	public int h_intensity_stereo_bound = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;
	/**
	 * Bytes after the 4-byte header, or -1 once calculateFrameSize rejects the header; nSlots is
	 * nonzero only for layer III.
	 */
	public int framesize = 0;
	public int nSlots = 0;

	// sync state: after the first header, later headers must match it (JLayer's STRICT_SYNC)
	public int syncword = 0;
	public boolean single_ch_mode = false;
	public boolean synced = false;

	/**
	 * Bitrate of this frame in bits per second (0 for free format or a bad header).
	 */
	public int bitrate_instant()
	{
		// Layer and version are checked before they index the table; decodeHeader always masks
		// h_bitrate_index to 4 bits.
		if (h_layer < 1 || h_layer > 3 || h_version < 0 || h_version > 2)
			return 0;
		return MP3BufferedDecoder.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
