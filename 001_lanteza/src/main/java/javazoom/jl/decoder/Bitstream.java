/*
 * 11/19/04  1.0 moved to LGPL.
 * 
 * 11/17/04	 Uncomplete frames discarded. E.B, javalayer@javazoom.net 
 *
 * 12/05/03	 ID3v2 tag returned. E.B, javalayer@javazoom.net 
 *
 * 12/12/99	 Based on Ibitstream. Exceptions thrown on errors,
 *			 Temporary removed seek functionality. mdm@techie.com
 *
 * 02/12/99 : Java Conversion by E.B , javalayer@javazoom.net
 *
 * 04/14/97 : Added function prototypes for new syncing and seeking
 * mechanisms. Also made this file portable. Changes made by Jeff Tsay
 *
 *  @(#) ibitstream.h 1.5, last edit: 6/15/94 16:55:34
 *  @(#) Copyright (C) 1993, 1994 Tobias Bading (bading@cs.tu-berlin.de)
 *  @(#) Berlin University of Technology
 *-----------------------------------------------------------------------
 *   This program is free software; you can redistribute it and/or modify
 *   it under the terms of the GNU Library General Public License as published
 *   by the Free Software Foundation; either version 2 of the License, or
 *   (at your option) any later version.
 *
 *   This program is distributed in the hope that it will be useful,
 *   but WITHOUT ANY WARRANTY; without even the implied warranty of
 *   MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the
 *   GNU Library General Public License for more details.
 *
 *   You should have received a copy of the GNU Library General Public
 *   License along with this program; if not, write to the Free Software
 *   Foundation, Inc., 675 Mass Ave, Cambridge, MA 02139, USA.
 *----------------------------------------------------------------------
 */

/*
 * Changed for this project: the stream is read straight from an IRandomAccessReader (so its
 * position is the file position), framesize and frame_bytes are public, and rewind() and
 * tail_size() are added; a read that meets the end of the stream closes the frame.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;


/**
 * The <code>Bistream</code> class is responsible for parsing
 * an MPEG audio bitstream.
 *
 * <b>REVIEW:</b> much of the parsing currently occurs in the
 * various decoders. This should be moved into this class and associated
 * inner classes.
 */
public final class Bitstream implements BitstreamErrors
{
	/**
	 * Synchronization control constant for the initial
	 * synchronization to the start of a frame.
	 */
	static byte		INITIAL_SYNC = 0;

	/**
	 * Synchronization control constant for non-initial frame
	 * synchronizations.
	 */
	static byte		STRICT_SYNC = 1;

	// max. 1730 bytes per frame: 144 * 384kbit/s / 32000 Hz + 2 Bytes CRC
	/**
	 * Maximum size of the frame buffer.
	 */
	private static final int	BUFFER_INT_SIZE = 433;

	/**
	 * The frame buffer that holds the data for the current frame.
	 */
	private final int[]		framebuffer = new int[BUFFER_INT_SIZE];

	/**
	 * Number of valid bytes in the frame buffer.
	 */
	public int				framesize;

	/**
	 * The bytes read from the stream.
	 */
	public byte[]			frame_bytes = new byte[BUFFER_INT_SIZE*4];

	/**
	 * Index into <code>framebuffer</code> where the next bits are
	 * retrieved.
	 */
	private int				wordpointer;

	/**
	 * Number (0-31, from MSB to LSB) of next bit for get_bits()
	 */
	private int				bitindex;

	/**
	 * The current specified syncword
	 */
	private int				syncword;
	
	/**
	 * Audio header position in stream.
	 */
	private int				header_pos = 0;

	/**
	 *
	 */
	private boolean			single_ch_mode;
  //private int 			current_frame_number;
  //private int				last_frame_number;

	private final int		bitmask[] = {0,	// dummy
	 0x00000001, 0x00000003, 0x00000007, 0x0000000F,
	 0x0000001F, 0x0000003F, 0x0000007F, 0x000000FF,
	 0x000001FF, 0x000003FF, 0x000007FF, 0x00000FFF,
	 0x00001FFF, 0x00003FFF, 0x00007FFF, 0x0000FFFF,
     0x0001FFFF };

	/**
	 * Shared with the caller: reads advance its position and syncing seeks back, so the file
	 * pointer marks the next unread byte. close() never closes it.
	 */
	private final IRandomAccessReader	source;

	/**
	 * One Header is reused for every frame: readFrame returns this same object, so its fields
	 * change on the next read.
	 */
	private final Header			header = new Header();

	/**
	 * Scratch space for syncHeader, which puts each new byte at index 3, and for the four-byte
	 * peek in isSyncCurrentPosition.
	 */
	private final byte				syncbuf[] = new byte[4];

	/**
	 * Single slot through which read_header hands back the Crc16 of a protected frame, or null.
	 */
	private Crc16[]					crc = new Crc16[1];

	/**
	 * The whole ID3v2 tag, including its 10-byte header, or null when the stream does not begin
	 * with one.
	 */
	private byte[]					rawid3v2 = null;

	/**
	 * True until a frame has been read since construction or rewind, so that only that frame is
	 * checked for a VBR tag.
	 */
	private boolean					firstframe = true;


	/**
	 * Construct a IBitstream that reads data from a given reader,
	 * starting at the first audio frame after an ID3v2 tag.
	 *
	 * @param in	The reader to read from.
	 */
	public Bitstream(IRandomAccessReader in)
	{
		if (in==null) throw new NullPointerException("in");
		source = in;
		// Leaves the reader at the first audio byte; closeFrame then marks no frame loaded, so the
		// first readFrame syncs.
		loadID3v2();
		firstframe = true;
		closeFrame();
	}

	/**
	 * Return position of the first audio header.
	 * @return size of ID3v2 tag frames.
	 */
	public int header_pos()
	{
		return header_pos;
	}
	
	/**
	 * Load ID3v2 frames and leave the reader at the first audio header.
	 */
	private void loadID3v2()
	{
		source.seek(0);
		byte[] id3header = new byte[10];
		int size = 0;
		// Only the "ID3" magic at offset 0 is checked. The size is the low seven bits of bytes 6
		// to 9 plus the 10-byte header: bytes 0, 0, 2, 1 give (2 << 7) + 1 + 10 = 267. Fewer than
		// 10 bytes gives 0.
		if (readBytes(id3header, 0, 10) == 10 && (id3header[0]=='I') && (id3header[1]=='D') && (id3header[2]=='3'))
			size = ((id3header[6] & 0x7F) << 21) + ((id3header[7] & 0x7F) << 14) + ((id3header[8] & 0x7F) << 7) + (id3header[9] & 0x7F) + 10;
		header_pos = size;
		// Back to 0 so the saved tag starts with its own header.
		source.seek(0);
		if (size > 0)
		{
			rawid3v2 = new byte[size];
			// The count is not checked, so a tag cut off by the end of the stream keeps zeros at
			// its end.
			readBytes(rawid3v2, 0, size);
		}
		// header_pos is 0 without a tag, so audio then starts at byte 0.
		source.seek(header_pos);
	}

	/**
	 * Go back to the first audio header, to read the frames again from the start.
	 */
	public void rewind()
	{
		// The Header keeps its STRICT sync mode and syncword across a rewind, so frames are still
		// matched to the first frame found. firstframe turns true so the VBR tag is parsed again.
		source.seek(header_pos);
		firstframe = true;
		closeFrame();
	}

	/**
	 * Size of the ID3v1 tag at the end of the stream: 128 when there is one, else 0.
	 */
	public long tail_size()
	{
		// Looks for "TAG" 128 bytes before the end, then restores the reader position. A stream
		// shorter than 128 bytes past header_pos gives 0; with length 10000 the bytes at 9872 are
		// read.
		long length = source.length();
		if (length < 128 + header_pos)
			return 0;
		long pos = source.getFilePointer();
		byte[] tag = new byte[3];
		source.seek(length - 128);
		int read = readBytes(tag, 0, 3);
		source.seek(pos);
		return (read == 3 && tag[0]=='T' && tag[1]=='A' && tag[2]=='G') ? 128 : 0;
	}

	/**
	 * Return raw ID3v2 frames + header.
	 * @return ID3v2 InputStream or null if ID3v2 frames are not available.
	 */
	public InputStream getRawID3v2()
	{
		if (rawid3v2 == null) return null;
		else
		{
			// ByteArrayInputStream reads straight from rawid3v2; each call gives a fresh stream at
			// position 0.
			ByteArrayInputStream bain = new ByteArrayInputStream(rawid3v2);		
			return bain;
		}
	}

	/**
	 * Close the Bitstream.
	 * @throws BitstreamException
	 */
	public void close() throws BitstreamException
	{
		// the reader belongs to the caller, which closes it
		closeFrame();
	}

	/**
	 * Reads and parses the next frame from the input source.
	 * @return the Header describing details of the frame read,
	 *	or null if the end of the stream has been reached.
	 */
	public Header readFrame() throws BitstreamException
	{
		// Callers must call closeFrame after each frame, because while framesize is not -1
		// readNextFrame returns the loaded header again without reading. End of stream gives null.
		// An INVALIDFRAME (a body shorter than its header stated) gets one retry, whose end of
		// stream also gives null. Other errors are rethrown wrapped.
		Header result = null;
		try
		{
			result = readNextFrame();
			// E.B, Parse VBR (if any) first frame.
			if (firstframe == true)
			{
				// frame_bytes holds the body after the 4 header bytes, which is why parseVBR
				// subtracts 4 from its offsets.
				result.parseVBR(frame_bytes);
				firstframe = false;
			}			
		}
		catch (BitstreamException ex)
		{
			if ((ex.getErrorCode()==INVALIDFRAME))
			{
				// Try to skip this frame.
				//System.out.println("INVALIDFRAME");
				try
				{
					// Without closeFrame, the framesize left by the short read would stop
					// readNextFrame from reading anything.
					closeFrame();
					// This retry never calls parseVBR and leaves firstframe as it was.
					result = readNextFrame();
				}
				catch (BitstreamException e)
				{
					if ((e.getErrorCode()!=STREAM_EOF))
					{
						// wrap original exception so stack trace is maintained.
						throw newBitstreamException(e.getErrorCode(), e);
					}
				}
			}
			else if ((ex.getErrorCode()!=STREAM_EOF))
			{
				// wrap original exception so stack trace is maintained.
				throw newBitstreamException(ex.getErrorCode(), ex);
			}
			else
			{
				// no frame follows: the one loaded last must not be returned after a seek
				closeFrame();
			}
		}
		return result;
	}

	/**
	 * Read next MP3 frame.
	 * @return MP3 frame header.
	 * @throws BitstreamException
	 */
	private Header readNextFrame() throws BitstreamException
	{
		// -1 means no frame is loaded; any other value means the current frame still stands and
		// its header is returned again.
		if (framesize == -1)
		{
			nextFrame();
		}
		return header;
	}


	/**
	 * Read next MP3 frame.
	 * @throws BitstreamException
	 */
	private void nextFrame() throws BitstreamException
	{
		// entire frame is read by the header class.
		header.read_header(this, crc);
	}

	/**
	 * Unreads the bytes read from the frame.
	 * @throws BitstreamException
	 */
	// REVIEW: add new error codes for this.
	public void unreadFrame() throws BitstreamException
	{
		// Acts only between read_frame_data and parse_frame, when both pointers are -1 and a body
		// is loaded. Moving back by the body length leaves the reader just after the rejected
		// frame's 4 header bytes, where the next search starts.
		if (wordpointer==-1 && bitindex==-1 && (framesize>0))
		{
			source.seek(source.getFilePointer() - framesize);
		}
	}

	/**
	 * Close MP3 frame.
	 */
	public void closeFrame()
	{
		// -1 in all three marks no frame loaded, so readNextFrame reads a new one on its next
		// call.
		framesize = -1;
		wordpointer = -1;
		bitindex = -1;
	}

	/**
	 * Determines if the next 4 bytes of the stream represent a
	 * frame header.
	 */
	public boolean isSyncCurrentPosition(int syncmode) throws BitstreamException
	{
		// Peeks without consuming: the reader moves back by however many bytes were read. Zero
		// bytes, the end of the stream, counts as a sync so the last frame is accepted; 1 to 3
		// bytes counts as no sync.
		int read = readBytes(syncbuf, 0, 4);
		int headerstring = ((syncbuf[0] << 24) & 0xFF000000) | ((syncbuf[1] << 16) & 0x00FF0000) | ((syncbuf[2] << 8) & 0x0000FF00) | ((syncbuf[3] << 0) & 0x000000FF);

		source.seek(source.getFilePointer() - read);

		boolean sync = false;
		switch (read)
		{
			case 0:
				sync = true;
				break;
			case 4:
				sync = isSyncMark(headerstring, syncmode, syncword);
				break;
		}

		return sync;
	}


	// REVIEW: this class should provide inner classes to
	// parse the frame contents. Eventually, readBits will
	// be removed.
	public int readBits(int n)
	{
		return get_bits(n);
	}

	/**
	 * Same as readBits; no CRC check is made here.
	 */
	public int readCheckedBits(int n)
	{
		// REVIEW: implement CRC check.
		return get_bits(n);
	}

	protected BitstreamException newBitstreamException(int errorcode)
	{
		// Wraps the error code with no cause; the two-argument form keeps the cause so its stack
		// trace survives.
		return new BitstreamException(errorcode, null);
	}
	protected BitstreamException newBitstreamException(int errorcode, Throwable throwable)
	{
		return new BitstreamException(errorcode, throwable);
	}

  /**
   * Get next 32 bits from bitstream.
   * They are stored in the headerstring.
   * syncmod allows Synchro flag ID
   * The returned value is False at the end of stream.
   */

	int syncHeader(byte syncmode) throws BitstreamException
	{
		// Slides a 32-bit window one byte at a time until isSyncMark accepts it, leaving the
		// reader just after the header's fourth byte. The end of the stream throws STREAM_EOF at
		// any point. For bytes 00 FF FB 90 64 the windows are 0x00FFFB90, then 0xFFFB9064, which
		// passes in INITIAL mode.
		boolean sync;
		int headerstring;
		// read additional 2 bytes
		int bytesRead = readBytes(syncbuf, 0, 3);

		if (bytesRead!=3) throw newBitstreamException(STREAM_EOF, null);

		headerstring = ((syncbuf[0] << 16) & 0x00FF0000) | ((syncbuf[1] << 8) & 0x0000FF00) | ((syncbuf[2] << 0) & 0x000000FF);

		do
		{
			// The shift drops the oldest byte. Only headerstring tracks the window, and syncbuf
			// slots 0 to 2 keep the first three bytes.
			headerstring <<= 8;

			if (readBytes(syncbuf, 3, 1)!=1)
				throw newBitstreamException(STREAM_EOF, null);

			headerstring |= (syncbuf[3] & 0x000000FF);

			sync = isSyncMark(headerstring, syncmode, syncword);
		}
		while (!sync);

		//current_frame_number++;
		//if (last_frame_number < current_frame_number) last_frame_number = current_frame_number;

		return headerstring;
	}

	/**
	 * INITIAL mode needs the top 11 bits set, which also admits MPEG 2.5. STRICT mode needs the
	 * bits under 0xFFF80C00 (sync, version, layer, sample rate) to equal word, and the
	 * single-channel state to match. Both modes then reject sample-rate index 3, layer bits 00 and
	 * version bits 01; for 0xFFFB9064 these fields are 0, 1 and 3, so it passes.
	 */
	public boolean isSyncMark(int headerstring, int syncmode, int word)
	{
		boolean sync = false;

		if (syncmode == INITIAL_SYNC)
		{
			//sync =  ((headerstring & 0xFFF00000) == 0xFFF00000);
			sync =  ((headerstring & 0xFFE00000) == 0xFFE00000);	// SZD: MPEG 2.5
		}
		else
		{
			sync =  ((headerstring & 0xFFF80C00) == word) &&
			    (((headerstring & 0x000000C0) == 0x000000C0) == single_ch_mode);
		}

		// filter out invalid sample rate
		if (sync)
			sync = (((headerstring >>> 10) & 3)!=3);
		// filter out invalid layer
		if (sync)
			sync = (((headerstring >>> 17) & 3)!=0);
		// filter out invalid version
		if (sync)
			sync = (((headerstring >>> 19) & 3)!=1);

		return sync;
	}

	/**
	 * Reads the data for the next frame. The frame is not parsed
	 * until parse frame is called.
	 */
	int read_frame_data(int bytesize) throws BitstreamException
	{
 		// Returns the bytes actually read, since readFully zero-fills the rest, while framesize is
 		// set to the size asked for; Header compares the two. Pointers at -1 mark the frame as
 		// read but not parsed, which unreadFrame relies on.
 		int	numread = 0;
		numread = readFully(frame_bytes, 0, bytesize);
		framesize = bytesize;
		wordpointer = -1;
	    bitindex = -1;
	    return numread;
	}

  /**
   * Parses the data previously read with read_frame_data().
   */
  void parse_frame() throws BitstreamException
  {
	// Convert Bytes read to int
	int	b=0;
	// Packs the body into big-endian ints, with bytes past the end read as 0. A 417-byte body
	// gives 105 words, the last holding one byte in its top 8 bits. The body must fit the 1732
	// bytes of frame_bytes and the 433 words of framebuffer.
	byte[] byteread = frame_bytes;
	int bytesize = framesize;

	// Check ID3v1 TAG (True only if last frame).
	//for (int t=0;t<(byteread.length)-2;t++)
	//{
	//	if ((byteread[t]=='T') && (byteread[t+1]=='A') && (byteread[t+2]=='G'))
	//	{
	//		System.out.println("ID3v1 detected at offset "+t);
	//		throw newBitstreamException(INVALIDFRAME, null);
	//	} 	
	//}
	
	for (int k=0;k<bytesize;k=k+4)
	{
		int convert = 0;
		byte b0 = 0;
		byte b1 = 0;
		byte b2 = 0;
		byte b3 = 0;
		b0 = byteread[k];
		if (k+1<bytesize) b1 = byteread[k+1];
		if (k+2<bytesize) b2 = byteread[k+2];
		if (k+3<bytesize) b3 = byteread[k+3];
		framebuffer[b++] = ((b0 << 24) &0xFF000000) | ((b1 << 16) & 0x00FF0000) | ((b2 << 8) & 0x0000FF00) | (b3 & 0x000000FF);
	}
	// The bit cursor starts at the most significant bit of word 0.
	wordpointer = 0;
    bitindex = 0;
  }

  /**
   * Read bits from buffer into the lower bits of an unsigned int.
   * The LSB contains the latest read bit of the stream.
   * (1 <= number_of_bits <= 16)
   */
  public int get_bits(int number_of_bits)
  {
  	// Reads 1 to 16 bits, most significant first, from word wordpointer starting at bit bitindex;
  	// a wordpointer of -1 is treated as 0. Within one word, bitindex 0 with 12 bits gives word >>>
  	// 20 masked to 0xFFF, and bitindex becomes 12.
  	int				returnvalue = 0;
  	int 			sum = bitindex + number_of_bits;

	// E.B
	// There is a problem here, wordpointer could be -1 ?!
    if (wordpointer < 0) wordpointer = 0;
    // E.B : End.

  	if (sum <= 32)
  	{
	   // all bits contained in *wordpointer
	   returnvalue = (framebuffer[wordpointer] >>> (32 - sum)) & bitmask[number_of_bits];
	   // returnvalue = (wordpointer[0] >> (32 - sum)) & bitmask[number_of_bits];
	   if ((bitindex += number_of_bits) == 32)
	   {
		 // All 32 bits used, so the next call starts at the top of the next word.
		 bitindex = 0;
		 wordpointer++; // added by me!
	   }
	   return returnvalue;
    }

    // E.B : Check that ?
    //((short[])&returnvalue)[0] = ((short[])wordpointer + 1)[0];
    //wordpointer++; // Added by me!
    //((short[])&returnvalue + 1)[0] = ((short[])wordpointer)[0];
	int Right = (framebuffer[wordpointer] & 0x0000FFFF);
	// A read that crosses words takes the low half of this word and the high half of the next, a
	// window starting at bit 16, hence the 16-bit limit. Bitindex 28 with 8 bits gives sum 36,
	// shift 48 - 36 = 12, mask 0xFF, so bits 28 to 35, and bitindex becomes 4.
	wordpointer++;
	int Left = (framebuffer[wordpointer] & 0xFFFF0000);
	returnvalue = ((Right << 16) & 0xFFFF0000) | ((Left >>> 16)& 0x0000FFFF);

    returnvalue >>>= 48 - sum;	// returnvalue >>= 16 - (number_of_bits - (32 - bitindex))
    returnvalue &= bitmask[number_of_bits];
    bitindex = sum - 32;
    return returnvalue;
}

	/**
	 * Set the word we want to sync the header to.
	 * In Big-Endian byte order
	 */
	void set_syncword(int syncword0)
	{
		// Drops the two channel-mode bits from the stored word and keeps only whether both were
		// set. STRICT sync therefore accepts changes among stereo, joint stereo and dual channel,
		// but not a change to or from single channel.
		syncword = syncword0 & 0xFFFFFF3F;
		single_ch_mode = ((syncword0 & 0x000000C0) == 0x000000C0);
	}
	/**
	 * Reads the exact number of bytes from the source
	 * input stream into a byte array.
	 *
	 * @param b		The byte array to read the specified number
	 *				of bytes into.
	 * @param offs	The index in the array where the first byte
	 *				read should be stored.
	 * @param len	the number of bytes to read.
	 *
	 * @exception BitstreamException is thrown if the specified
	 *		number of bytes could not be read from the stream.
	 */
	private int readFully(byte[] b, int offs, int len)
		throws BitstreamException
	{		
		// Loops until len bytes arrive. At the end of the stream it zero-fills the rest and
		// returns the count read instead of throwing.
		int nRead = 0;
		{
			while (len > 0)
			{
				int bytesread = source.read(b, offs, len);
				if (bytesread <= 0)
				{
					while (len-->0)
					{
						b[offs++] = 0;
					}
					break;
					//throw newBitstreamException(UNEXPECTED_EOF, new EOFException());
				}
				nRead = nRead + bytesread;
				offs += bytesread;
				len -= bytesread;
			}
		}
		return nRead;
	}

	/**
	 * Simlar to readFully, but doesn't throw exception when
	 * EOF is reached.
	 */
	private int readBytes(byte[] b, int offs, int len)
	{
		// Like readFully, but leaves the rest of b untouched; the count may be below len.
		int totalBytesRead = 0;
		while (len > 0)
		{
			int bytesread = source.read(b, offs, len);
			if (bytesread <= 0)
			{
				break;
			}
			totalBytesRead += bytesread;
			offs += bytesread;
			len -= bytesread;
		}
		return totalBytesRead;
	}
}
