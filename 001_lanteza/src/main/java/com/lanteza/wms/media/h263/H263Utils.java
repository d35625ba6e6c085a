/*
 * Reads just enough of an H.263 picture header to report its source format and to map its picture
 * coding type to an FLV frame type.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

/*
 * H.263 picture header (ITU-T H.263 5.1.1 - 5.1.4)
 */
public class H263Utils
{
	/*
	 * the picture header at offset; null when it does not start with a picture start code
	 */
	public static H263Frame decodeH263Header(byte[] data, int offset, int len)
	{
		// Five bytes hold the 22 bit start code, temporal reference, PTYPE bits and source format,
		// so shorter input is rejected before any read.
		if (len < 5)
			return null;
		BitReader reader = new BitReader(data, offset, len);
		if (reader.getInt(22) != 0x20) // picture start code
			return null;
		reader.getInt(8); // temporal reference
		reader.getInt(5); // PTYPE bits 1 - 5
		H263Frame frame = new H263Frame();
		frame.sourceFormat = reader.getInt(3);
		int pictureType;
		if (frame.sourceFormat == 7) // PLUSPTYPE
		{
			if (reader.getInt(3) == 1) // UFEP: OPPTYPE follows
				reader.getLong(18);
			pictureType = reader.getInt(3);
		}
		else
			pictureType = reader.getInt(1);
		// Picture type 0 (intra) gives key frame 1, and PLUSPTYPE type 3 (B picture) gives
		// disposable 3; anything else is inter 2, e.g. the one bit type 1 of a plain header.
		frame.frameType = (pictureType == 0) ? 1 : ((pictureType == 3) ? 3 : 2);
		return frame;
	}
}
