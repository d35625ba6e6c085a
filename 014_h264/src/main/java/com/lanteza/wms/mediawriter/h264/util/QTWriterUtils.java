/*
 * Builds the atom tree of a QuickTime-style movie on a RandomAccessFile, and reloads an existing
 * file so new media can be appended to it. Each atom is written the same way: startAtom reserves
 * an 8-byte header, the body is written, and stopAtom goes back to fill in the size and type.
 * Container atoms keep their start positions on a stack in QTWriterContext, so every writeStartX
 * must be matched by its writeStopX in reverse order. A new file gets its header and an open
 * media-data atom from writeNewFileHeader, and writeMOOVAtom emits the movie atom after the
 * samples. For append, loadForAppend copies the existing movie atom into a second file and parses
 * it in an open pass, then truncates the output after the media data; flushForAppend later runs a
 * close pass that registers the remaining sample tables before they are written again. Errors are
 * logged rather than thrown.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterUtils
{
	/**
	 * Pass selector for the loadForAppendParse methods. The open pass reads the movie and media
	 * headers, the handler, the track header, the sample descriptions and the time-to-sample and
	 * sample-to-chunk tables. The close pass (PARSETEMP_CLOSE) reads the composition offset, sync
	 * sample, sample size and chunk offset tables.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;

    /**
     * 48 KiB, the same chunk size loadForAppend uses when it copies the movie atom.
     */
    public static final int MOOVCOPYBUFFERSIZE = 1024 * 48;

	public QTWriterUtils()
	{
	}

	// /////////////////////////////////////////////////////////////////
	//
	// Atom start and stop
	//
	// /////////////////////////////////////////////////////////////////

	public static void stopAtom(RandomAccessFile raf, QTWriterContext context, String type, long fileStart)
	{
		// Fills in the header reserved by startAtom. fileStart is the position just after the 8
		// placeholder bytes, and the size is the body length from there to the current file
		// pointer. Either way, the pointer ends back at the end of the body, so writing continues
		// where it left off. Because the size is measured from the current pointer, stopAtom must
		// be called right after the atom's last byte, before anything else is written.
		try
		{
			long fileEnd = raf.getFilePointer();
			long size = fileEnd - fileStart;
			byte[] writeBuffer = context.getWorkBuffer();

			// The 32-bit size field also counts the 8 header bytes. A body of 4,294,967,290 bytes
			// gives 4,294,967,298 and so needs the 64-bit form, while a body of 100 bytes gives a
			// plain header of 108.
			if (size + 8 > 0xFFFFFFFFL)
			{
				// a 64-bit size needs a 16 byte header, which takes over the 8 bytes in front of the atom
				long offset = 8 + 8;
				// Lands at fileStart - 12, the type field of the 8 bytes that sit in front of the
				// placeholder. Those bytes are overwritten only if their type is one of the two
				// accepted below.
				raf.seek(raf.getFilePointer() - size - offset + 4);

				byte[] typeBytes = new byte[4];
				raf.read(typeBytes, 0, 4);
				// Default type used if the bytes cannot be decoded; a decoding failure in the next
				// step is ignored and leaves this value in place.
				String atomType = JSON.subSequence("", 94 - 61);
				try
				{
					atomType = new String(typeBytes, Base64.regionMatches(36 - -45, ""));
				}
				catch (Exception e)
				{}

				// After the 4-byte read the pointer is at fileStart - 8; stepping back 8 more puts
				// it at fileStart - 16, where the 16-byte header starts.
				raf.seek(raf.getFilePointer() - 8);

				if (atomType.equals(Base64.regionMatches(38 + 31, "")) || atomType.equals(JSON.subSequence("", 55 * 41)))
				{
					// A size field of 1 marks the 64-bit form. The real size, in bytes 8 to 15, is
					// the body plus 16 header bytes, so a body of 5,000,000,000 gives
					// 5,000,000,016.
					BufferUtils.intToByteArray(1, writeBuffer, 0, 4);
					System.arraycopy(type.getBytes(), 0, writeBuffer, 4, 4);
					BufferUtils.longToByteArray(size + 16, writeBuffer, 8, 8);
					raf.write(writeBuffer, 0, 16);
					raf.seek(raf.getFilePointer() + size);
				}
				else
				{
					// When the preceding type is not one of the accepted ones, the 64-bit header
					// is not written and only a warning naming the type found is logged.
					raf.seek(raf.getFilePointer() + size);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.subSequence("", 305 / 79) + context.getOutPath() + Base64.regionMatches(-61 - 56, "") + atomType);
				}
			}
			else
			{
				// Normal case: the placeholder starts 8 bytes before fileStart. The int cast keeps
				// the low 32 bits, which hold the whole value here because size + 8 is at most
				// 0xFFFFFFFF.
				raf.seek(raf.getFilePointer() - size - 8);
				BufferUtils.intToByteArray((int)(size + 8), writeBuffer, 0, 4);
				System.arraycopy(type.getBytes(), 0, writeBuffer, 4, 4);
				raf.write(writeBuffer, 0, 8);
				raf.seek(raf.getFilePointer() + size);
			}
		}
		catch (Exception e)
		{
			// Any I/O error is only logged, and the header keeps whatever bytes it had.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(48 - -37, "") + context.getOutPath() + Base64.regionMatches(-4 - 13, ""), e);
		}

	}

	/**
	 * Reserves an 8-byte header by writing a zero long, and returns the position just past it;
	 * that position is the fileStart later passed to stopAtom. On an I/O error it returns 0, which
	 * the callers shown pass on unchanged.
	 */
	public static long startAtom(RandomAccessFile raf, QTWriterContext context)
	{
		long pos = 0;

		try
		{
			raf.writeLong(0);
			pos = raf.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(218 / 50, "") + context.getOutPath() + JSON.subSequence("", 490 / 72), e);
		}

		return pos;
	}

	// /////////////////////////////////////////////////////////////////
	//
	// New file write
	//
	// /////////////////////////////////////////////////////////////////

	public static void writeAtomFTYP(RandomAccessFile raf, QTWriterContext context)
	{
		// Writes the file-type atom: the major brand's bytes, a 4-byte brand version, then each
		// compatible brand's bytes in order, all taken from the context.
		try
		{
			long pos = startAtom(raf, context);
			raf.write(context.getMajorBrand().getBytes());
			raf.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] brands = context.getCompatibleBrands();
			for (int i = 0; i < brands.length; i++)
			{
				raf.write(brands[i].getBytes());
			}
			stopAtom(raf, context, JSON.subSequence("", -11 - -14), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 524 / 87) + context.getOutPath() + JSON.subSequence("", 114 - 11), e);
		}
	}

	/**
	 * Writes an atom with an empty body, 8 bytes in all. writeNewFileHeader places it directly
	 * before the media-data placeholder, so these are the 8 bytes that stopAtom's 64-bit branch
	 * checks and takes over if the media data outgrows a 32-bit size.
	 */
	public static void writeAtomWIDE(RandomAccessFile raf, QTWriterContext context)
	{
		try
		{
			long pos = startAtom(raf, context);
			stopAtom(raf, context, Base64.regionMatches(24 + 78, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(852 / 218, "") + context.getOutPath() + Base64.regionMatches(31 * 37, ""), e);
		}
	}

	/**
	 * Opens the media-data atom without closing it. Its start is pushed on the context's stack for
	 * writeStopMDAT, and the position of its first data byte is stored as the mdat location.
	 */
	public static void writeStartMDAT(RandomAccessFile raf, QTWriterContext context)
	{
		try
		{
			long pos = startAtom(raf, context);
			context.pushStartLoc(pos);
			context.setMdatLocation(raf.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(47 * 35, "") + context.getOutPath() + JSON.subSequence("", 1131 / 242), e);
		}
	}

	/**
	 * In append mode, rewrites the size of the media-data atom found by loadForAppend so it covers
	 * everything up to the current end of the file. The atom's offset is its first header byte, so
	 * the size includes the header: an atom at 32 with the pointer at 1,032 gets size 1,000.
	 */
	public static void writeAppendMDAT(RandomAccessFile raf, QTWriterContext context)
	{
		try
		{
			// The end position is saved first because every branch seeks elsewhere. The seek back
			// to it at the end makes later writes land after the media data.
			long end = raf.getFilePointer();
			QTAtom mdatAtom = context.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				long size = end - mdatAtom.getOffset();
				// An atom that already has a 16-byte header just gets its 64-bit size field, at
				// offset + 8, replaced.
				if (mdatAtom.getHeaderSize() > 8)
				{
					raf.seek(mdatAtom.getOffset() + 8);
					byte[] buffer = new byte[8];
					BufferUtils.longToByteArray(size, buffer, 0, 8);
					raf.write(buffer);
				}
				else if (size > 0xFFFFFFFFL)
				{
					// Growing past 32 bits: this reads the type field of the 8 bytes that end at
					// the atom's offset, then steps back to offset - 8. The 16-byte header then
					// replaces those 8 bytes together with the old 8-byte header.
					raf.seek(mdatAtom.getOffset() - 4);

					byte[] typeBytes = new byte[4];
					raf.read(typeBytes, 0, 4);
					String atomType = JSON.subSequence("", 233 / 36);
					try
					{
						atomType = new String(typeBytes, JSON.subSequence("", 35 * 47));
					}
					catch (Exception e)
					{}

					// 16 byte header: 32-bit marker, type and 64-bit size
					byte[] writeBuffer = new byte[16];
					raf.seek(raf.getFilePointer() - 8);

					if (atomType.equals(Base64.regionMatches(541 / 103, "")) || atomType.equals(Base64.regionMatches(806 / 221, "")))
					{
						BufferUtils.intToByteArray(1, writeBuffer, 0, 4);
						System.arraycopy(Base64.regionMatches(1160 / 184, "").getBytes(), 0, writeBuffer, 4, 4);
						// The atom now starts 8 bytes earlier, so its size grows by 8; for
						// example, 5,000,000,000 becomes 5,000,000,008.
						BufferUtils.longToByteArray(size + 8, writeBuffer, 8, 8);
						raf.write(writeBuffer, 0, 16);
					}
					else
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches(33 * 33, "") + context.getOutPath() + Base64.regionMatches(1115 / 175, "") + atomType);
					}
				}
				else
				{
					// Common case: only the 4-byte size at the atom's offset is overwritten, and
					// the type after it stays as it is.
					raf.seek(mdatAtom.getOffset());
					byte[] buffer = new byte[4];
					BufferUtils.longToByteArray(size, buffer, 0, 4);
					raf.write(buffer);
				}

			}

			raf.seek(end);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-42 - 44, "") + context.getOutPath() + JSON.subSequence("", 124 - 89), e);
		}
	}

	public static void writeStopMDAT(RandomAccessFile raf, QTWriterContext context)
	{
		try
		{
			// Pops the start pushed by writeStartMDAT, so every container opened after it must
			// already be closed.
			long pos = context.popStartLoc();
			stopAtom(raf, context, JSON.subSequence("", 21 * 21), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 1372 / 233) + context.getOutPath() + Base64.regionMatches(35 * 13, ""), e);
		}
	}

	public static void writeStartMOOV(RandomAccessFile raf, QTWriterContext context)
	{
		try
		{
			// Opens the movie atom and pushes its start for writeStopMOOV. Because that call pops
			// it, the track, media, media information and sample table start/stop pairs written in
			// between must balance.
			long pos = startAtom(raf, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(54 + 119, "") + context.getOutPath() + Base64.regionMatches(-32 - 25, ""), e);
		}
	}

	public static void writeStopMOOV(RandomAccessFile raf, QTWriterContext context)
	{
		try
		{
			long pos = context.popStartLoc();
			stopAtom(raf, context, Base64.regionMatches(19 + 76, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", -5 - 6) + context.getOutPath() + Base64.regionMatches(41 * 23, ""), e);
		}
	}

	public static void writeAtomMVHD(RandomAccessFile raf, QTWriterContext context)
	{
		// Writes the movie header. The movie duration alone chooses the version, and with it the
		// width of the time and duration fields.
		try
		{
			long pos = startAtom(raf, context);

			long creationTime = context.getTime();
			long duration = context.getDuration();

			// version: 1 when the duration needs 64 bits
			int headerVersionLength = (duration >= 0x100000000L) ? 1 : 0;
			// Durations of 2^32 (4,294,967,296) or more need version 1. The version is recorded so
			// writeMOOVAtom can warn after the movie atom is finished if any header needed it.
			context.updateHighestAtomVersion(headerVersionLength);
			raf.write(headerVersionLength);

			// three bytes flags (0)
			raf.write(BufferUtils.intToByteArray(0, 3));

			// creation and modification time
			if (headerVersionLength > 0)
			{
				// Version 1 writes creation and modification time as 8 bytes each; both carry the
				// same context time.
				raf.write(BufferUtils.longToByteArray(creationTime));
				raf.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// four bytes "movie" (File scope) timescale
			raf.write(BufferUtils.intToByteArray((int)context.getTimescale()));

			// "movie" (File scope) duration
			if (headerVersionLength > 0)
			{
				raf.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(duration, 4));
			}

			// four bytes "movie" (File scope) rate (fixed point 16.16)
			raf.write(BufferUtils.intToByteArray(0x00010000));

			// two bytes "movie" (File scope) volume (fixed point 8.8)
			raf.write(BufferUtils.intToByteArray(0x0100, 2));

			// ten bytes reserved
			raf.write(BufferUtils.intToByteArray(0, 2));
			// Together with the 2-byte write above, these two ints make up the ten reserved bytes.
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));

			// thirty-six bytes "movie" (File scope) matrix
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			// Last matrix value, 1.0 in 2.30 fixed point. The two earlier 0x00010000 values are
			// 1.0 in 16.16 on the diagonal, so the matrix is the identity.
			raf.write(BufferUtils.intToByteArray(0x40000000));

			// twenty-four bytes of zeroed time fields
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));

			// next track id
			raf.write(BufferUtils.intToByteArray(context.getNextTrackId()));

			// The body is 100 bytes in version 0 and 112 in version 1, so the atom is 108 or 120
			// bytes long.
			stopAtom(raf, context, Base64.regionMatches(45 * 55, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(54 + 86, "") + context.getOutPath() + JSON.subSequence("", -9 - -58), e);
		}
	}

	// /////////////////////////////////////////////////////////////////
	//
	// TRAK atoms write
	//
	// /////////////////////////////////////////////////////////////////
	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opens one track atom. writeTracks closes it with writeStopTRAK after all of the
			// track's child atoms.
			long pos = startAtom(raf, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 33 + 63) + context.getOutPath() + Base64.regionMatches(-52 - -33, ""), e);
		}
	}

	public static void writeStopTRAK(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long pos = context.popStartLoc();
			stopAtom(raf, context, Base64.regionMatches(-36 - 1, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(27 - -2, "") + context.getOutPath() + JSON.subSequence("", 95 - 42), e);
		}
	}

	public static void writeAtomTKHD(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track, int trackNo)
	{
		try
		{
			// Writes the track header. The duration is asked of the track in the movie timescale,
			// unlike writeAtomMDHD, which uses the media-scale duration. That value alone decides
			// version 0 or 1. trackNo is zero-based, so index 0 gets track id 1.
			long pos = startAtom(raf, context);

			long creationTime = context.getTime();
			long duration = track.getDuration(context.getTimescale());

			// version: 1 when the duration needs 64 bits
			int headerVersionLength = (duration >= 0x100000000L) ? 1 : 0;
			context.updateHighestAtomVersion(headerVersionLength);
			raf.write(headerVersionLength);

			// three bytes flags
			int flags = 0x01;
			// Flags start at 0x01; track types 0 and 1 also get 0x06, giving 0x07, while all other
			// types keep 0x01.
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 0x06;
			raf.write(BufferUtils.intToByteArray(flags, 3));

			// creation and modification time
			if (headerVersionLength > 0)
			{
				raf.write(BufferUtils.longToByteArray(creationTime));
				raf.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// four bytes track id
			raf.write(BufferUtils.intToByteArray(trackNo + 1));

			// four bytes reserved
			raf.write(BufferUtils.intToByteArray(0));

			// eight or four bytes duration
			if (headerVersionLength > 0)
			{
				raf.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(duration, 4));
			}

			// eight bytes reserved
			raf.write(BufferUtils.intToByteArray(0));
			// Second half of the eight reserved bytes.
			raf.write(BufferUtils.intToByteArray(0));

			// two bytes track layer and two bytes track altgroup
			raf.write(BufferUtils.intToByteArray(0));

			// two bytes track volume (0x100 = full)
			raf.write(BufferUtils.intToByteArray(0x0100, 2));

			// two bytes reserved
			raf.write(BufferUtils.intToByteArray(0, 2));

			// matrix
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0x00010000));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0x40000000));

			// write width height
			if (track.getTrackType() == 0)
			{
				// Width and height are written in 16.16 fixed point by shifting left 16: 1280
				// becomes 0x05000000 and 720 becomes 0x02D00000.
				int width = track.getWidth();
				int height = track.getHeight();
				raf.write(BufferUtils.intToByteArray(width << 16));
				raf.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				// 0 for non-video tracks
				raf.write(BufferUtils.intToByteArray(0));
				raf.write(BufferUtils.intToByteArray(0));
			}

			// The version 0 body is 4 + 8 + 4 + 4 + 4 + 8 + 4 + 2 + 2 + 36 + 8 = 84 bytes.
			// loadForAppendParseTRAK assumes this layout when it skips to the width and height.
			stopAtom(raf, context, JSON.subSequence("", 44 - -53), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(210 / 47, "") + context.getOutPath() + Base64.regionMatches(-62 - 58, ""), e);
		}
	}

	// /////////////////////////////////////////////////////////////////
	//
	// MDIA atoms write
	//
	// /////////////////////////////////////////////////////////////////
	public static void writeStartMDIA(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opens the media atom; it stays on the stack until writeStopMDIA, after the handler
			// and media information atoms have been written.
			long pos = startAtom(raf, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", -26 - 2) + context.getOutPath() + JSON.subSequence("", 53 - -57), e);
		}
	}

	public static void writeStopMDIA(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long pos = context.popStartLoc();
			stopAtom(raf, context, Base64.regionMatches(798 / 143, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(41 * 11, "") + context.getOutPath() + Base64.regionMatches(25 * 9, ""), e);
		}
	}

	public static void writeAtomMDHD(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the media header with the track's own timescale and the duration the track
			// gives without a timescale argument, so the version here depends on that duration.
			// loadForAppendParseMDIA reads the timescale and duration back from the same
			// positions.
			long pos = startAtom(raf, context);

			long creationTime = context.getTime();
			long duration = track.getDuration();

			// version: 1 when the duration needs 64 bits
			int headerVersionLength = (duration >= 0x100000000L) ? 1 : 0;
			context.updateHighestAtomVersion(headerVersionLength);
			raf.write(headerVersionLength);

			// three bytes flags
			raf.write(BufferUtils.intToByteArray(0, 3));

			if (headerVersionLength > 0)
			{
				raf.write(BufferUtils.longToByteArray(creationTime));
				raf.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
			}

			// "track" (media scope) timescale
			raf.write(BufferUtils.intToByteArray((int)track.getTimescale()));

			if (headerVersionLength > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));

			// language and quality
			raf.write(BufferUtils.intToByteArray(5575, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));

			// The version 0 body is 24 bytes: version and flags 4, times 8, timescale 4, duration
			// 4, language and quality 4.
			stopAtom(raf, context, Base64.regionMatches(55 + 104, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(39 * 15, "") + context.getOutPath() + Base64.regionMatches(4 + 93, ""), e);
		}
	}

	public static void writeAtomMDIAHDLR(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the handler atom. Its component subtype, 8 bytes into the body, is the field
			// loadForAppendParseMDIA reads back to set the track type on reload.
			long pos = startAtom(raf, context);

			// version and flags
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			// component type
			raf.write(BufferUtils.intToByteArray(0));

			// component subtype
			switch (track.getTrackType())
			{
				// Track types 0 and 1 each get their own subtype string; every other type shares
				// the default one.
				case 0:
					raf.write(JSON.subSequence("", -54 - 9).getBytes());
					break;
				case 1:
					raf.write(JSON.subSequence("", 32 - -28).getBytes());
					break;
				default:
					raf.write(JSON.subSequence("", 49 * 27).getBytes());
					break;
			}

			// component manufacturer
			raf.write(BufferUtils.intToByteArray(0));

			// component flags
			raf.write(BufferUtils.intToByteArray(0));

			// component flags mask
			raf.write(BufferUtils.intToByteArray(0));

			// component name, zero terminated
			raf.write(Base64.regionMatches(34 + 118, "").getBytes());
			raf.write(0);
			stopAtom(raf, context, Base64.regionMatches(323 / 86, ""), pos);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 707 / 109) + context.getOutPath() + Base64.regionMatches(84 - 76, ""), e);
		}
	}

	// /////////////////////////////////////////////////////////////////
	//
	// MINF atoms write
	//
	// /////////////////////////////////////////////////////////////////
	public static void writeStartMINF(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Opens the media information atom, closed by writeStopMINF after the sample table.
			long pos = startAtom(raf, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(63 + 41, "") + context.getOutPath() + JSON.subSequence("", -22 - 55), e);
		}
	}

	public static void writeStopMINF(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long pos = context.popStartLoc();
			stopAtom(raf, context, Base64.regionMatches(11 * 41, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 90 - 2) + context.getOutPath() + Base64.regionMatches(-12 - -45, ""), e);
		}
	}

	public static void writeAtomMINFSMHD(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Sound media header, written for track type 1: version, flags, balance and two
			// reserved bytes, an 8-byte body.
			long pos = startAtom(raf, context);

			raf.write(0);//version
			raf.write(BufferUtils.intToByteArray(0, 3));//flags

			raf.write(BufferUtils.intToByteArray(0, 2));//balance
			raf.write(BufferUtils.intToByteArray(0, 2));//reserved
			stopAtom(raf, context, JSON.subSequence("", 68 + 13), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-31 - -52, "") + context.getOutPath() + Base64.regionMatches(432 / 111, ""), e);
		}
	}

	public static void writeAtomMINFVMHD(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Video media header, written for track type 0: a 12-byte body of version and flags
			// followed by four 2-byte zero fields.
			long pos = startAtom(raf, context);

			raf.write(0);//version

			// video media info header needs flags = 1
			raf.write(BufferUtils.intToByteArray(1, 3));

			// graphics mode and opcolor, all zero
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(raf, context, Base64.regionMatches(29 * 43, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(19 * 63, "") + context.getOutPath() + JSON.subSequence("", 118 - 52), e);
		}
	}

	public static void writeAtomMINFNMHD(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Header written for track type 2: only version and flags, a 4-byte body.
			long pos = startAtom(raf, context);

			raf.write(0);//version
			raf.write(BufferUtils.intToByteArray(0, 3));//flags
			stopAtom(raf, context, JSON.subSequence("", 271 / 75), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(31 * 59, "") + context.getOutPath() + JSON.subSequence("", 43 - -60), e);
		}
	}

	public static void writeAtomMINFDINF(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes three nested atoms in one go: an outer container, a table with an entry count
			// of 1, and the single entry that follows. Each startAtom reserves its own header, and
			// the three stopAtom calls close them innermost first, each measuring from its own
			// start to the same end. The entry is 12 bytes, the table 28 and the outer atom 36.
			long dinfPos = startAtom(raf, context);
			long tablePos = startAtom(raf, context);

			// version
			raf.write(0);

			// flags
			raf.write(BufferUtils.intToByteArray(0, 3));

			// entry count
			raf.write(BufferUtils.intToByteArray(1));

			// single data entry
			long entryPos = startAtom(raf, context);

			// version
			raf.write(0);

			// flags
			raf.write(BufferUtils.intToByteArray(1, 3));

			stopAtom(raf, context, JSON.subSequence("", 103 + 16), entryPos);
			stopAtom(raf, context, JSON.subSequence("", 19 + 112), tablePos);
			stopAtom(raf, context, Base64.regionMatches(1112 / 166, ""), dinfPos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(38 + 38, "") + context.getOutPath() + Base64.regionMatches(53 * 39, ""), e);
		}
	}

	// /////////////////////////////////////////////////////////////////
	//
	// STBL atoms write
	//
	// /////////////////////////////////////////////////////////////////
	public static void writeStartSTBL(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long pos = startAtom(raf, context);
			context.pushStartLoc(pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 19 * 27) + context.getOutPath() + Base64.regionMatches(-14 - -31, ""), e);
		}
	}

	public static void writeStopSTBL(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long pos = context.popStartLoc();
			stopAtom(raf, context, JSON.subSequence("", 105 + 50), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(917 / 134, "") + context.getOutPath() + JSON.subSequence("", 796 / 143), e);
		}
	}

	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track, int trackNum)
	{
		try
		{
			int no = 0;
			// Writes the sample descriptions, one entry per codec config. The counter no advances
			// only for configs that are built here, and no + 1 is the data-reference index written
			// in each built entry. Pre-formatted configs are copied as they are and do not advance
			// it.
			long pos = startAtom(raf, context);

			// version
			raf.write(0);
			// flags
			raf.write(BufferUtils.intToByteArray(0, 3));
			// entry-count
			raf.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

            // A null config is skipped, so it writes no bytes and does not advance the counter.
            for (QTWriterTrackCodecConfig codecConfig: track.getCodecConfigs())
            {
                if (codecConfig == null)
                    continue;
                
                // Pre-formatted configs supply the complete bytes of their entry, which are
                // written unchanged.
                if (codecConfig.isPreFormatted())
                {
                    raf.write(codecConfig.getBytes());
                    continue;
                }
                else
                {
                    long pos2 = 0;
                    // Sample types 3 and 4 write one small entry for each data type name in the
                    // config. Each entry holds 6 reserved bytes and the 2-byte index and is closed
                    // with the name as its type, so it is 16 bytes long. All of them share the
                    // same index.
                    if (track.getSampleType() == 3 || track.getSampleType() == 4)
                    {
                        QTWriterTrackCodecConfigData dataCodecConfig = (QTWriterTrackCodecConfigData)codecConfig;
                        
                        for (String codecName : dataCodecConfig.getDataTypes())
                        {
                            pos2 = startAtom(raf, context);
                            // reserved
                            raf.write(BufferUtils.intToByteArray(0));
                            raf.write(BufferUtils.intToByteArray(0, 2));
                            // dref idx
                            raf.write(BufferUtils.intToByteArray(no + 1, 2));

                            stopAtom(raf, context, codecName, pos2);                            
                        }
                    }
                    else if (track.getSampleType() == 0)
                    {
                        // Sample type 0 writes the fixed fields from the config, then a nested
                        // atom holding the codec configuration record. Both atoms are closed at
                        // the same end position, inner first.
                        QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
                        pos2 = startAtom(raf, context);
                        // reserved
                        raf.write(BufferUtils.intToByteArray(0));
                        raf.write(BufferUtils.intToByteArray(0, 2));
                        // dref idx
                        raf.write(BufferUtils.intToByteArray(no + 1, 2));

                        raf.write(codecConfigH264.getBytes());
                        long pos3 = startAtom(raf, context);
                        raf.write(codecConfigH264.getH264CodecConfig());
                        stopAtom(raf, context, JSON.subSequence("", 34 - -56), pos3);

                        stopAtom(raf, context, JSON.subSequence("", 7 * 25), pos2);
                    }
                    else if (track.getSampleType() == 6)
                    {
                        // Sample type 6 uses the same config class, but puts its H.265 record in
                        // the nested atom, under a different type string.
                        QTWriterCodecConfigH264 codecConfigH265 = (QTWriterCodecConfigH264)codecConfig;
                        pos2 = startAtom(raf, context);
                        // reserved
                        raf.write(BufferUtils.intToByteArray(0));
                        raf.write(BufferUtils.intToByteArray(0, 2));
                        // dref idx
                        raf.write(BufferUtils.intToByteArray(no + 1, 2));

                        raf.write(codecConfigH265.getBytes());
                        long pos3 = startAtom(raf, context);
                        raf.write(codecConfigH265.getH265CodecConfig());
                        stopAtom(raf, context, JSON.subSequence("", 27 * 33), pos3);

                        stopAtom(raf, context, JSON.subSequence("", 37 * 37), pos2);
                    }
                    else if (track.getSampleType() == 1)
                    {
                        // Sample type 1: the nested atom carries ESDS data built for track id
                        // trackNum + 1, the same id writeAtomTKHD writes for this track index.
                        QTWriterCodecConfigAAC codecConfigAAC = (QTWriterCodecConfigAAC)codecConfig;

                        pos2 = startAtom(raf, context);
                        // reserved
                        raf.write(BufferUtils.intToByteArray(0));
                        raf.write(BufferUtils.intToByteArray(0, 2));
                        // dref idx
                        raf.write(BufferUtils.intToByteArray(no + 1, 2));
                        
                        raf.write(codecConfigAAC.getBytes());
                        long pos3 = startAtom(raf, context);
                        byte[] esdsData = codecConfigAAC.getESDSData(trackNum + 1);
                        raf.write(esdsData);
                        stopAtom(raf, context, JSON.subSequence("", 137 / 36), pos3);
                        stopAtom(raf, context, Base64.regionMatches(63 * 51, ""), pos2);
                    }
                    else if (track.getSampleType() == 2)
                    {
                        // Sample types 2 and 5 write only the fixed fields and the config's bytes,
                        // with no nested atom.
                        QTWriterCodecConfigMP3 codecConfigMP3 = (QTWriterCodecConfigMP3)codecConfig;
                        
                        pos2 = startAtom(raf, context);
                        // reserved
                        raf.write(BufferUtils.intToByteArray(0));
                        raf.write(BufferUtils.intToByteArray(0, 2));
                        // dref idx
                        raf.write(BufferUtils.intToByteArray(no + 1, 2));
                        
                        raf.write(codecConfigMP3.getBytes());
    
                        stopAtom(raf, context, JSON.subSequence("", 19 - 36), pos2);
                    }
                    else if (track.getSampleType() == 5)
                    {
                        QTWriterCodecConfigSpeex codecConfigSpeex = (QTWriterCodecConfigSpeex)codecConfig;
                        
                        pos2 = startAtom(raf, context);
                        // reserved
                        raf.write(BufferUtils.intToByteArray(0));
                        raf.write(BufferUtils.intToByteArray(0, 2));
                        // dref idx
                        raf.write(BufferUtils.intToByteArray(no + 1, 2));
                        
                        raf.write(codecConfigSpeex.getBytes());
    
                        stopAtom(raf, context, JSON.subSequence("", 57 * 27), pos2);
                    }
                }
                // Reached for every non-null config that is not pre-formatted. This includes
                // sample types with no branch above, which write nothing but still use up an
                // index.
                no++;
            }

			// The outer size covers the version, flags and count plus all the entries written in
			// the loop.
			stopAtom(raf, context, JSON.subSequence("", 47 * 45), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-5 - -62, "") + context.getOutPath() + JSON.subSequence("", 157 / 46), e);
		}
	}

	public static void writeAtomSTTS(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the time-to-sample table. In append mode, the entries reloaded from the old
			// file are written back, and the last of them may be adjusted so the track's old
			// duration matches that of the media data.
			long pos = startAtom(raf, context);
			int no;

			// version
			raf.write(0);

			// flags
			raf.write(BufferUtils.intToByteArray(0, 3));

            // Holds a duration difference in track timescale units, worked out below.
            long nAppendSamples = 0;
            
			QTWriterContextTrackSTTS stts = track.getSTTS();

			byte[] buffer = null;
			int nBufferAdjustment = 0;
            if (context.isAppend())
            {
                // Only done when the reloaded file had samples for this track and at least one
                // reloaded block to adjust.
                if (track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
                {	
                	long totalDurationAppend = track.getAppendDuration();
                	// Converts the movie-scale append duration to track units, multiplying before
                	// dividing. For example, 10,000 at movie timescale 1,000 with track timescale
                	// 90,000 gives 900,000; with an old track duration of 899,000 the gap is
                	// 1,000.
                	long totalDurationMDAT = (context.getAppendDuration()*track.getTimescale())/context.getTimescale();                	
                	nAppendSamples =  totalDurationMDAT-totalDurationAppend;
                    // A track already as long as the movie needs no change, so a negative gap is
                    // clamped to 0.
                    if(nAppendSamples<0)
                    	nAppendSamples =  0;
                	if (nAppendSamples > 0)
                	{
                		// stretch the last existing entry so the track covers the whole appended duration
                		no = stts.getAppendBlockCount() - 1;
                		// Takes the last reloaded block. Each 8-byte entry is a 4-byte sample
                		// count followed by a 4-byte sample duration, so the last entry is at (n -
                		// 1) * 8.
                		buffer = stts.getBlock(no);
                		int n = buffer.length / 8;
                		long samplecount = BufferUtils.byteArrayToLong(buffer, (n - 1) << 3, 4);
                		long duration = BufferUtils.byteArrayToLong(buffer, ((n - 1) << 3) + 4, 4);
  
                		// A run of several samples is split so that only its last sample gets
                		// longer. For example, entry (30, 3000) with gap 1,000 becomes (29, 3000)
                		// and (1, 4000), which makes the buffer 8 bytes larger and adds one entry,
                		// counted in nBufferAdjustment.
                		if(samplecount>1)
                		{
                    		nBufferAdjustment++;
                            byte[] newbuffer = new byte[buffer.length + 8];
                            System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
                            buffer = newbuffer;
                            
        					BufferUtils.longToByteArray(samplecount-1, buffer, ((n - 1) << 3) + 0, 4);
        					BufferUtils.longToByteArray(1, buffer, (n << 3) + 0, 4);
        					BufferUtils.longToByteArray(duration+nAppendSamples, buffer, (n << 3) + 4, 4);
               
                		}
                		else
                		{
        					// A single-sample run just has its duration raised by the gap, so (1,
        					// 3000) becomes (1, 4000).
        					BufferUtils.longToByteArray(duration+nAppendSamples, buffer, ((n - 1) << 3) + 4, 4);
                		}
                	}
                	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 9 + 50) + context.getOutPath() + Base64.regionMatches(995 / 197, "") + totalDurationAppend + "" + totalDurationMDAT + "" + nAppendSamples + "" + track.getTrackType());
                }
            }
            
            // The entry count is the table's item count, plus the count reloaded from the old
            // file, plus the entry added by a split; for example, 20 + 500 + 1 = 521.
            int nBlocksTotal = stts.getItemCount() + stts.getAppendCount() + nBufferAdjustment;
            
			if (nBlocksTotal > 0)
			{
				// entry count
				raf.write(BufferUtils.intToByteArray(nBlocksTotal));

				// sample-count
				// sample-duration
                int nBlocksCount = stts.getBlockCount();
                int nAppendBlockCount = stts.getAppendBlockCount();

                for (no = 0; no < nBlocksCount; no++)
				{
					byte[] block = stts.getBlock(no);

					if (block == null)
						continue;
					
					// The block at index appendBlockCount - 1 is the one adjusted above, so the
					// modified copy is written in its place. When nothing was adjusted, buffer is
					// null and every block is written as stored.
					if (buffer != null && no==nAppendBlockCount-1)
						raf.write(buffer);
					else
						raf.write(block);
				}
			}
			else
			{
				// entry count
				raf.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(raf, context, Base64.regionMatches(824 / 127, ""), pos);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", -15 - -17) + context.getOutPath() + JSON.subSequence("", 61 - -54), e);
		}
	}

	public static void writeAtomSTSC(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the sample-to-chunk table: the entry count is the table's items plus the
			// reloaded entries, followed by every stored block in order.
			long pos = startAtom(raf, context);
			int no;

			// version
			raf.write(0);

			// flags
			raf.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTSC stsc = track.getSTSC();
			byte[] buffer = null;
            int nBlocksCount = stsc.getItemCount() + stsc.getAppendCount();

			// entry count
			raf.write(BufferUtils.intToByteArray(nBlocksCount));
			if (nBlocksCount > 0)
			{
                // The count written above is in entries; the variable is then reused as the number
                // of blocks, which differs because reloaded entries are grouped into blocks of up
                // to 4096.
                nBlocksCount = stsc.getBlockCount();
				for (no = 0; no < nBlocksCount; no++)
				{
					buffer = stsc.getBlock(no);
					if (buffer == null)
						continue;
					raf.write(buffer);
				}
			}

			stopAtom(raf, context, Base64.regionMatches(-26 - 30, ""), pos);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 38 - -47) + context.getOutPath() + JSON.subSequence("", 58 - 14), e);
		}
	}

	public static void writeAtomSTSZ(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the sample size table. In both branches the sample-size field is 0 and each
			// sample gets a 4-byte entry. In the expand case the old file used one fixed size, so
			// an entry with that size is generated for each old sample before the stored blocks
			// are written.
			long pos = startAtom(raf, context);
			int no;

			// version
			raf.write(0);

			// flags
			raf.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTSZ stsz = track.getSTSZ();
            if (stsz.isAppendNeedToExpand())
            {
            	QTWriterContextTrackSTTS stts = track.getSTTS();
            	
                long nFixedSize = 0;
                // The sample count covers the old samples, totalled from the reloaded
                // time-to-sample table in loadForAppendParseSTBL, plus the table's own item count.
                int nSamplesCount =  (int)(stsz.getItemCount() + track.getAppendSampleCount());
                
                // sample-size
                raf.write(BufferUtils.intToByteArray((int)nFixedSize));

                // sample-count
                raf.write(BufferUtils.intToByteArray(nSamplesCount));
                
                // expand the existing fixed size into one entry per existing sample
                long nAppendFixedSize = stsz.getAppendSampleSize();
                // One 16 KiB buffer filled with 4096 copies of the old fixed size, written as
                // often as needed. For example, 10,000 old samples take writes of 4096, 4096 and
                // 1808 entries; with no old samples the do-while writes zero bytes once.
                byte[] buffer2 = new byte[16384];
                for (int i = 0; i < 4096; i++)
                {
                	BufferUtils.longToByteArray(nAppendFixedSize, buffer2, i<<2, 4);
                }
                
                long nSamplesCountAppend = track.getAppendSampleCount(); 
                long nSamplesWritten = 0;
                long nBlockElements = 0;
                do
                {
                	nBlockElements = nSamplesCountAppend;
                	if (nBlockElements > 4096)
                		nBlockElements = 4096;
                    
                	raf.write(buffer2, 0, (int)(nBlockElements<<2));
                	nSamplesWritten += nBlockElements;
                	nSamplesCountAppend -= nBlockElements;
                }
                while (nSamplesCountAppend > 0);
                
                byte[] buffer; 
                // The stored blocks follow the generated entries. None of them come from the old
                // file here, because the close pass registers blocks only when the old table had
                // per-sample sizes.
                int nBlocksCount = stsz.getBlockCount();
                for (no = 0; no < nBlocksCount; no++)
                {
                    buffer = stsz.getBlock(no);
                    if (buffer == null)
                        continue;
                    raf.write(buffer);
                }
            }
            else
            {
            	byte[] buffer;
                boolean isAllSameSize = false;
                // Count of the table's items plus the entries reloaded in the close pass.
                int nSamplesCount =  (int)(stsz.getItemCount() + stsz.getAppendCount());
                long nFixedSize = 0;
                if (isAllSameSize)
                {
                    nFixedSize = stsz.getFixedSize();
                    nSamplesCount = 0;
                }
                
                // sample-size
                raf.write(BufferUtils.intToByteArray((int)nFixedSize));

                // sample-count
                raf.write(BufferUtils.intToByteArray(nSamplesCount));

                // With no samples, only the two header fields are written.
                if (nSamplesCount>0)
                {
                    int nBlocksCount = stsz.getBlockCount();
                    // entry size
                    for (no = 0; no < nBlocksCount; no++)
                    {
                        buffer = stsz.getBlock(no);
                        if (buffer == null)
                            continue;
                        raf.write(buffer);
                    }
                }
            }

            stopAtom(raf, context, JSON.subSequence("", 1144 / 199), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 34 - -7) + context.getOutPath() + JSON.subSequence("", -52 - 31), e);
		}
	}

	public static void writeAtomSTCO(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the chunk offset table; with useLongOffsets set to true here, it is always
			// closed under the first of the two type strings.
			boolean useLongOffsets = true;
			// True when appending to a file whose table held 4-byte offsets. In that case the
			// reloaded blocks, the first appendBlockCount of them, are widened before they are
			// written.
			boolean is64 = context.isAppend() && track.getSTCO().isAppend64Bit() == false;
			
			long pos = startAtom(raf, context);
			int no;

			// version
			raf.write(0);

			// flags
			raf.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTCO stco = track.getSTCO();
            int nBlocksCount = stco.getItemCount() + stco.getAppendCount();

            // entry count
			raf.write(BufferUtils.intToByteArray(nBlocksCount));
			if (nBlocksCount > 0)
			{
				byte[] buffer;
                nBlocksCount = stco.getBlockCount();
				for (no = 0; no < nBlocksCount; no++)
				{
					buffer = stco.getBlock(no);
					if (buffer == null)
						continue;
					if (is64 && no<stco.getAppendBlockCount())
					{
						// widen the existing 32-bit offsets to 64 bits
						int nCount = buffer.length / 4;
						// Each 4-byte offset becomes 8 bytes with the same value, so a block of 3
						// entries (12 bytes) is written as 24 bytes; the entry count written above
						// stays the same.
						byte[] newBuffer = new byte[8*nCount];
						long aLong;
						for (int j=0;j<nCount;j++)
						{
					        aLong = 0;
							aLong = BufferUtils.byteArrayToLong(buffer, j<<2, 4);
							BufferUtils.longToByteArray(aLong, newBuffer, j<<3, 8);
						}
						raf.write(newBuffer);
					}
					else
						raf.write(buffer);
				}
			}

			if (useLongOffsets)
				stopAtom(raf, context, Base64.regionMatches(69 + 47, ""), pos);
			else
				stopAtom(raf, context, Base64.regionMatches(122 - 31, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 153 / 51) + context.getOutPath() + Base64.regionMatches(942 / 170, ""), e);
		}
	}

	public static void writeAtomSTSS(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			// Writes the sync sample table: the entry count is the table's items plus the reloaded
			// entries, followed by every stored block. writeTracks calls this only for video
			// tracks.
			long pos = startAtom(raf, context);
			int no;

			// version
			raf.write(0);

			// flags
			raf.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTSS stss = track.getSTSS();
            int nBlocksCount = stss.getItemCount() + stss.getAppendCount();

            // entry count
			raf.write(BufferUtils.intToByteArray(nBlocksCount));
			if (nBlocksCount > 0)
			{
                nBlocksCount = stss.getBlockCount();
				for (no = 0; no < nBlocksCount; no++)
				{
					byte[] buffer = stss.getBlock(no);
					if (buffer == null)
						continue;
					raf.write(buffer);
				}
			}
			stopAtom(raf, context, Base64.regionMatches(32 - -63, ""), pos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 41 - 29) + context.getOutPath() + JSON.subSequence("", -19 - -32), e);
		}
	}

	public static void writeAtomCTTS(RandomAccessFile raf, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
            // Writes the composition offset table only when there are reloaded entries or some
            // offset is non-zero; otherwise no atom is written at all.
            QTWriterContextTrackCTTS ctts = track.getCTTS();
            if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long pos = startAtom(raf, context);
				int no;

				int nBlocksCount = ctts.getItemCount() + ctts.getAppendCount();
				QTWriterContextTrackSTTS stts = track.getSTTS();
				boolean skipLast = false;
				// When appending to a file that had no such table but did have samples, those
				// samples need an entry of their own at the front, so the count grows by one. The
				// count is then written as a long, so version 0, flags 0 and a count of 5 come out
				// as 00 00 00 00 00 00 00 05.
				if (context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
				{
					skipLast = true;
				}

				if (skipLast)
					nBlocksCount += 1;

				// version and flags (zero) followed by the entry count, as one 64-bit value
                raf.write(BufferUtils.longToByteArray(nBlocksCount));
				if (nBlocksCount > 0)
				{
					byte[] buffer;

					if (skipLast)
					{
						// sample count of the existing samples with a zero offset
						buffer = new byte[8];
						// The entry covers all old samples, for example 1,200, and its second 4
						// bytes stay zero, so those samples keep a composition offset of 0.
						BufferUtils.longToByteArray(track.getAppendSampleCount(), buffer, 0, 4);
						raf.write(buffer);
					}

					nBlocksCount = ctts.getBlockCount();
					for (no = 0; no < nBlocksCount; no++)
					{
						buffer = ctts.getBlock(no);
						if (buffer == null)
							continue;
						raf.write(buffer);
					}

				}
				stopAtom(raf, context, Base64.regionMatches(427 / 77, ""), pos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(1 + 83, "") + context.getOutPath() + Base64.regionMatches(31 * 13, ""), e);
		}
	}

	// /////////////////////////////////////////////////////////////////
	//
	// MOOV parse during open for append (Save existing box types and offsets for quick seek later)
	//
	// /////////////////////////////////////////////////////////////////

	public static boolean loadForAppendParseSTBL(int parseTemp, RandomAccessFile nonBufferedRaf, long stblSize, QTWriterContextTrack track)
	{
		// Walks the child atoms of a sample table atom, starting just after its header, and, for
		// the pass given by parseTemp, records where each table's entries lie in the file. Entries
		// are not copied: each table gets blocks of up to 4096 entries, each registered by file
		// offset and byte length. The walk ends when the header and data sizes add up to stblSize
		// or no further header can be read. A failure is logged and false is returned.
		boolean result = true;
		try
		{
			long stblUsedSize = 0;
			while (true)
			{
				// readAtomHeader leaves the pointer at the atom's data. Every branch saves and
				// restores that position, so the skip at the bottom moves past exactly the data
				// size.
				QTAtom atom = QTUtils.readAtomHeader(nonBufferedRaf);
				if (atom == null)
					break;
				stblUsedSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(925 / 186, "") + track.getContext().getOutPath() + JSON.subSequence("", -36 - -13) + atom.toString());

				// Open pass, time-to-sample table: the 4 version and flag bytes are followed by
				// the entry count and then 8-byte entries.
				if (atom.getType().equals(Base64.regionMatches(23 * 11, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
                    {
	                	long offset = nonBufferedRaf.getFilePointer();
						nonBufferedRaf.seek(offset + 4);
						
						byte[] buffer = new byte[4];
                        nonBufferedRaf.readFully(buffer);

                        long itemCount =  BufferUtils.byteArrayToLong(buffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(361 / 88, "") + track.getContext().getOutPath() + JSON.subSequence("", -62 - -6) + itemCount);

                        QTWriterContextTrackSTTS stts = track.getSTTS();
                        
                        int nBlockCount = 0;

                        long itemsCopied = 0;
                        long blockElements = itemCount;
                        long startOffset = nonBufferedRaf.getFilePointer();
                        // Holds one block of up to 4096 entries of 8 bytes each, 32,768 bytes.
                        buffer = new byte[32768];

                        long sampleCount = 0;

    					while (true)
                        {
                            // Splits the entries into blocks of at most 4096. For example, 5,000
                            // entries give a block of 4096 at startOffset and one of 904 at
                            // startOffset + 32,768. A count of 0 still registers one empty block
                            // before the loop ends.
                            blockElements = itemCount;
                            if (blockElements > 4096)
                                blockElements = 4096;           

                            stts.insertBlock(nBlockCount, JSON.subSequence("", -59 - 57), startOffset + itemsCopied*8, (int)(blockElements*8));
                            nonBufferedRaf.readFully(buffer, 0, (int)(blockElements*8));
          
                        	// sum the sample counts of the entries
                    	    for (int i = 0; i < blockElements; i++)
                    	    {
                    	    	// Adds up each entry's sample count, its first 4 bytes; entries
                    	    	// (29, 3000) and (1, 4000) give 30 old samples.
                    	    	sampleCount += BufferUtils.byteArrayToLong(buffer, i<<3, 4);
                			}
                            
                            itemsCopied += blockElements;
                            itemCount -= blockElements;
                            nBlockCount++;
                            
                            if (itemCount <= 0)
                                break;
                        }        
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(40 + 29, "") + track.getContext().getOutPath() + Base64.regionMatches(367 / 82, "") + sampleCount);
						// writeAtomSTTS, writeAtomSTSZ, writeAtomCTTS and loadForAppendParseMOOV
						// use this total as the number of samples already in the file.
						track.setAppendSampleCount(sampleCount);

                        stts.setAppendCount((int)itemsCopied);
                        stts.setAppendBlockCount(nBlockCount);
                        
                        // Returns to the data start so the common skip below applies.
                        nonBufferedRaf.seek(offset);
                    }
                } 
				else if (atom.getType().equals(JSON.subSequence("", 29 - -42)))
				{
					// Close pass, composition offset table: 8-byte entries, registered in blocks
					// like the table above but without being read.
					if (parseTemp == PARSETEMP_CLOSE)
                    {
	                	long offset = nonBufferedRaf.getFilePointer();
						nonBufferedRaf.seek(offset + 4);
						
						byte[] buffer = new byte[4];
                        nonBufferedRaf.readFully(buffer);

                        long itemCount =  BufferUtils.byteArrayToLong(buffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(39 + 11, "") + track.getContext().getOutPath() + Base64.regionMatches(63 * 21, "") + itemCount);

                        QTWriterContextTrackCTTS ctts = track.getCTTS();
                        
                        int nBlockCount = 0;

                        long itemsCopied = 0;
                        long blockElements = itemCount;
                        long startOffset = nonBufferedRaf.getFilePointer();

    					while (true)
                        {
                            blockElements = itemCount;
                            if (blockElements > 4096)
                                blockElements = 4096;           

                            ctts.insertBlock(nBlockCount, JSON.subSequence("", 480 / 124), startOffset + itemsCopied*8, (int)(blockElements*8));

                            itemsCopied += blockElements;
                            itemCount -= blockElements;
                            nBlockCount++;
                            
                            if (itemCount <= 0)
                                break;
                        }        

                        ctts.setAppendCount((int)itemsCopied);
                        ctts.setAppendBlockCount(nBlockCount);
                        
                        nonBufferedRaf.seek(offset);
                    }
                }
				else if (atom.getType().equals(JSON.subSequence("", -53 - -10)))
				{
					// Close pass, sync sample table: 4-byte entries, so block offsets advance by 4
					// per entry.
					if (parseTemp == PARSETEMP_CLOSE)
                    {
	                	long offset = nonBufferedRaf.getFilePointer();
						nonBufferedRaf.seek(offset + 4);
						
						byte[] buffer = new byte[4];
                        nonBufferedRaf.readFully(buffer);

                        long itemCount =  BufferUtils.byteArrayToLong(buffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(63 * 25, "") + track.getContext().getOutPath() + JSON.subSequence("", 418 / 123) + itemCount);

                        QTWriterContextTrackSTSS stss = track.getSTSS();
                        
                        int nBlockCount = 0;

                        long itemsCopied = 0;
                        long blockElements = itemCount;
                        long startOffset = nonBufferedRaf.getFilePointer();
                        
                        while (true)
                        {
                            blockElements = itemCount;
                            if (blockElements > 4096)
                                blockElements = 4096;           

                            stss.insertBlock(nBlockCount, Base64.regionMatches(33 * 11, ""), startOffset + itemsCopied*4, (int)(blockElements*4));
                            
                            itemsCopied += blockElements;
                            itemCount -= blockElements;
                            nBlockCount++;
                            
                            if (itemCount <= 0)
                                break;
                        }        
                        stss.setAppendCount((int)itemsCopied);
                        stss.setAppendBlockCount(nBlockCount);
                        
                        nonBufferedRaf.seek(offset);
                    }
				}
				else if (atom.getType().equals(Base64.regionMatches(22 - -45, "")))
				{
					// Open pass, sample description table. Each entry is rebuilt with an 8-byte
					// header and handed to the codec config class for its type. The first entry's
					// type sets the track's sample type, using the same numbers writeAtomSTSD
					// switches on.
					if (parseTemp == PARSETEMP_OPEN)
                    {
	                	long offset = nonBufferedRaf.getFilePointer();
						nonBufferedRaf.seek(offset + 4);
						// Bytes of the description table consumed so far, starting with version,
						// flags and count. It is compared with the atom's data size as a second
						// way out of the loop.
						int bytesToSkip = 4; // version/flags/
						
						byte[] buffer = new byte[4];
                        nonBufferedRaf.readFully(buffer);
                        bytesToSkip += 4;
                        
                        int entryCount = BufferUtils.byteArrayToInt(buffer);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(45 - -5, "") + track.getContext().getOutPath() + Base64.regionMatches(1197 / 201, "") + entryCount);

                        for (int i = 0; i < entryCount; i++)
                        {
                        	QTAtom atomEntry = QTUtils.readAtomHeader(nonBufferedRaf);
                        	if (atomEntry == null)
                        		break;
                        	long entryHeaderSize = atomEntry.getHeaderSize();
        					bytesToSkip += entryHeaderSize; 

        					int dataSize = (int)atomEntry.getDataSize();
        					// An entry that claims more data than its parent holds ends the loop,
        					// keeping the entries read so far.
        					if (dataSize > atom.getDataSize())
        						break;
        					
        					// The rebuilt entry has an 8-byte header: 86 data bytes give a 94-byte
        					// array whose first 4 bytes hold 94.
        					byte[] dataBytes = new byte[dataSize+8];
        					
        					// copy the atom header
        					BufferUtils.longToByteArray(dataSize+8, dataBytes, 0, 4);
        					System.arraycopy(atomEntry.getType().getBytes(), 0, dataBytes, 4, 4);
        			
        					// copy the atom data
                            nonBufferedRaf.readFully(dataBytes, 8, dataSize);

                            boolean isUnknown = true;
        					String data = atomEntry.getType();
        					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(47 + 110, "") + track.getContext().getOutPath() + Base64.regionMatches(14 - 8, "") + data);
        					
        					if (data.equals(JSON.subSequence("", 80 + 105)))
        					{
                        		// A parse result above 0 means success, and only then is the
                        		// config added. The sample type is set from the first entry even
                        		// if its parse fails.
                        		QTWriterCodecConfigH264 codecConfigH264 = new QTWriterCodecConfigH264();
        						if (codecConfigH264.parse(dataBytes) > 0)
        						{
                        			track.addCodecConfig(codecConfigH264, false);
                        			isUnknown = false;
        						}
				                if (i==0)
				                	track.setSampleType(0);

        					}
        					else if (data.equals(Base64.regionMatches(61 * 5, "")) || data.equals(JSON.subSequence("", 1177 / 173)))
        					{
        						// Two type strings lead here. Both are parsed with the same class
        						// as sample type 0, but they mark the track as sample type 6.
        						QTWriterCodecConfigH264 codecConfigH265 = new QTWriterCodecConfigH264();
        						if (codecConfigH265.parse(dataBytes) > 0)
        						{
        							track.addCodecConfig(codecConfigH265, false);
                        			isUnknown = false;

        						}
				                if (i==0)
				                	track.setSampleType(6);
       					
        					}
        					else if (data.equals(JSON.subSequence("", 1486 / 249)))
        					{
                        		QTWriterCodecConfigAAC codecConfigAAC = new QTWriterCodecConfigAAC();
        						if (codecConfigAAC.parse(dataBytes) > 0)
        						{
        							track.addCodecConfig(codecConfigAAC, false);
                        			isUnknown = false;

        						}
				                if (i==0)
				                	track.setSampleType(1);
        					}
        					else if (data.equals(Base64.regionMatches(5 * 15, "")))
        					{
        						QTWriterCodecConfigMP3 codecConfigMP3 = new QTWriterCodecConfigMP3();
        						if (codecConfigMP3.parse(dataBytes) > 0)
        						{
        							track.addCodecConfig(codecConfigMP3, false);
                        			isUnknown = false;
        						}
				                if (i==0)
				                	track.setSampleType(2);
        					}
        					else if (data.equals(Base64.regionMatches(31 - 3, "")))
        					{
        						// Data entries record their own type name in the config's data
        						// type list; writeAtomSTSD uses that name as each entry's type
        						// when writing.
        						QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
        						if (codecConfigData.parse(dataBytes) > 0)
        						{
                        			codecConfigData.addDataType(data);
        							track.addCodecConfig(codecConfigData, false);
                        			isUnknown = false;
        						}
				                if (i==0)
				                	track.setSampleType(3);

        					}
        					else if (data.equals(JSON.subSequence("", 108 - 78)))
        					{
        						QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
        						if (codecConfigData.parse(dataBytes) > 0)
        						{
                        			codecConfigData.addDataType(data);
        							track.addCodecConfig(codecConfigData, false);
                        			isUnknown = false;
        						}
				                if (i==0)
				                	track.setSampleType(4);

        					}
        					else if (data.equals(JSON.subSequence("", -1 - -2)))
        					{
        						QTWriterCodecConfigSpeex codecConfigSpeex = new QTWriterCodecConfigSpeex();
        						if (codecConfigSpeex.parse(dataBytes) > 0)
        						{
                        			track.addCodecConfig(codecConfigSpeex, false);
                        			isUnknown = false;
        						}
				                if (i==0)
				                	track.setSampleType(5);
        					}
        					else
        					{
        						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.subSequence("", 77 - 29) + track.getContext().getOutPath() + Base64.regionMatches(126 - 56, "") + data);
        					}
        					
        					// Anything not parsed, whether of unknown type or after a failed
        					// parse, is kept as a raw config holding the rebuilt bytes, so the
        					// track ends up with one config for each entry read.
        					if (isUnknown)
        					{
        						QTWriterTrackCodecConfig codecConfigRaw = new QTWriterTrackCodecConfig();
        						codecConfigRaw.setBytes(dataBytes);
				                track.addCodecConfig(codecConfigRaw, false);
        					}
				           
                            if (bytesToSkip >= atom.getDataSize())
                                break;
                        }
                        
                        nonBufferedRaf.seek(offset);
                        
        				// For data tracks, consecutive data configs whose first types differ are
        				// merged into the earlier one. For example, configs of types x then y
        				// become one config listing x and y; x then x stay two configs; a single
        				// config is kept by the check after the loop.
        				if ((track.getSampleType() == 3) 
        						|| ((track.getSampleType() == 4) && (track.getCodecConfigs().size()>0)))
        				{
        					// merge consecutive data configs of different types into one config
        					QTWriterTrackCodecConfigData codecConfigDataLast = null;
        					QTWriterTrackCodecConfigData codecConfigDataPrevious = null;
        					List<QTWriterTrackCodecConfig> tmpCodecs = new ArrayList<QTWriterTrackCodecConfig>();

        					for (QTWriterTrackCodecConfig codecConfig: track.getCodecConfigs())
                            {
        						if (codecConfig instanceof QTWriterTrackCodecConfigData)
        						{
        							codecConfigDataLast = (QTWriterTrackCodecConfigData)codecConfig;
        							if (codecConfigDataPrevious!=null)
        							{
        								// Only the first type of each config is compared. After a
        								// merge, codecConfigDataLast is set to null, so the merged
        								// config is not paired again with the next one.
        								String codeLast = codecConfigDataLast.getDataTypes().get(0);
        								String codePrevious = codecConfigDataPrevious.getDataTypes().get(0);
        								if (!codeLast.equals(codePrevious))
        								{
        									codecConfigDataPrevious.addDataType(codeLast);
        									codecConfigDataLast = null;
        								}
        								
        								tmpCodecs.add(codecConfigDataPrevious);
        							}
        							codecConfigDataPrevious = codecConfigDataLast;
        						}
        						else
        							tmpCodecs.add(codecConfig);
                            }
        					// Adds the last data config when it was not merged, which also covers
        					// the case of a single config.
        					if (codecConfigDataPrevious!=null && codecConfigDataLast!=null && codecConfigDataPrevious.equals(codecConfigDataLast))
        						tmpCodecs.add(codecConfigDataLast);
        					
        					track.setCodecConfigs(tmpCodecs);
        				}
				    }
				} 
				else if (atom.getType().equals(Base64.regionMatches(29 - 8, "")))
				{
					// Close pass, sample size table. A non-zero sample size means the old file
					// used one size for all samples and has no entries; a zero size is followed by
					// a count and 4-byte entries.
					if (parseTemp == PARSETEMP_CLOSE)
                    {
	                	long offset = nonBufferedRaf.getFilePointer();
						nonBufferedRaf.seek(offset + 4);
						
						byte[] buffer = new byte[4];
                        nonBufferedRaf.readFully(buffer);

                        long bufferSize = BufferUtils.byteArrayToLong(buffer, 0, 4);
                        
                        long bufferCount = 0;
                        
                        if (bufferSize == 0)
            			{
                            nonBufferedRaf.readFully(buffer);
            				bufferCount = BufferUtils.byteArrayToLong(buffer, 0, 4);
            			}		

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 1145 / 232) + track.getContext().getOutPath() + JSON.subSequence("", 49 - -15) + bufferCount + "" + bufferSize);

                        QTWriterContextTrackSTSZ stsz = track.getSTSZ();			                        
                        
                        // With an old fixed size, the expand flag is left unset only when the new
                        // samples all share that same size. Any other case sets it, which makes
                        // writeAtomSTSZ generate an entry for each old sample.
                        if (bufferSize != 0)
                        {
                            if (stsz.isAllSameSize())
                            {
                                if (stsz.getFixedSize() != bufferSize)
                                {
                                	stsz.setAppendNeedToExpand(true);
                                    stsz.setIsAllSameSize(false);
                                }
                            }
                            else
                            {
                            	stsz.setAppendNeedToExpand(true);
                            }
                        }
                        else
                        {
                        	// Per-sample sizes: the new samples can no longer share one size, and
                        	// the old entries are registered in blocks of up to 4096.
                        	stsz.setIsAllSameSize(false);

                        	int nBlockCount = 0;

                            long itemsCopied = 0;
                            long blockElements = bufferCount;
                            long startOffset = nonBufferedRaf.getFilePointer();
                            
                            while (true)
                            {
                                blockElements = bufferCount;
                                if (blockElements > 4096)
                                    blockElements = 4096;           

                                stsz.insertBlock(nBlockCount, JSON.subSequence("", 63 - 58), startOffset + itemsCopied*4, (int)(blockElements*4));
                                
                                itemsCopied += blockElements;
                                bufferCount -= blockElements;
                                nBlockCount++;
                                
                                if (bufferCount <= 0)
                                    break;
                            }        
                            stsz.setAppendCount((int)itemsCopied);
                            stsz.setAppendBlockCount(nBlockCount);
                        }

                        nonBufferedRaf.seek(offset);
                    }
               
				} 
				else if (atom.getType().equals(Base64.regionMatches(80 + 62, "")))
				{
					// Open pass, sample-to-chunk table: 12-byte entries of first chunk, samples
					// per chunk and description index. Besides registering blocks, it totals the
					// samples in every run except the last, whose length depends on how many
					// chunks exist.
					if (parseTemp == PARSETEMP_OPEN)
                    {
	                	long offset = nonBufferedRaf.getFilePointer();
						nonBufferedRaf.seek(offset + 4);
						
						byte[] buffer = new byte[4];
                        nonBufferedRaf.readFully(buffer);

                        long itemCount =  BufferUtils.byteArrayToLong(buffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(26 - 50, "") + track.getContext().getOutPath() + Base64.regionMatches(99 - 63, "") + itemCount);

                        QTWriterContextTrackSTSC stsc = track.getSTSC();
                        
                        int nBlockCount = 0;

                        long itemsCopied = 0;
                        long blockElements = itemCount;
                        long startOffset = nonBufferedRaf.getFilePointer();

    					// 49,152 bytes, room for 4096 entries of 12 bytes.
    					int nSizeAll = 49152;
                        byte[] buffer2 = new byte[nSizeAll];
                        
                		// used to compute the append chunk count
            			long chunkNo;
            			long samplesPerChunk;
                		long chunkNoLast = -1;
                		long samplesPerChunkLast = -1;
                		long samplesAccountedFor = 0;

    					while (true)
                        {
                            blockElements = itemCount;
                            if (blockElements > 4096)
                                blockElements = 4096;           

                            stsc.insertBlock(nBlockCount, JSON.subSequence("", 585 / 120), startOffset + itemsCopied*12, (int)(blockElements*12));
                            
                            nonBufferedRaf.readFully(buffer2, 0, (int)(blockElements*12));
                            
                            for (int i = 0; i < blockElements; i++)
                    	    {
		        				chunkNo = BufferUtils.byteArrayToLong(buffer2, i * 12, 4);
		        				samplesPerChunk = BufferUtils.byteArrayToLong(buffer2, i * 12 + 4, 4);
                			    
			            		// Each entry closes the previous run. For example, entries (1,
			            		// 10), (5, 20), (8, 15) add (5 - 1) * 10 = 40 and (8 - 5) * 20 =
			            		// 60. That accounts for 100 samples, and the last run starts at
			            		// chunk 8 with 15 samples per chunk.
			            		if (chunkNoLast != -1 )
					            {
					            	samplesAccountedFor += (chunkNo-chunkNoLast)*samplesPerChunkLast;
					            }
		        				chunkNoLast = chunkNo;
		            			samplesPerChunkLast = samplesPerChunk;
                            }
                        	
                            itemsCopied += blockElements;
                            itemCount -= blockElements;
                            nBlockCount++;
                            
                            if (itemCount <= 0)
                                break;
                        }        

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", -27 - 58) + track.getContext().getOutPath() + Base64.regionMatches(400 / 67, "") + samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(47 * 27, "") + track.getContext().getOutPath() + JSON.subSequence("", 33 * 7) + samplesPerChunkLast);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 1211 / 192) + track.getContext().getOutPath() + Base64.regionMatches(22 - -16, "") + chunkNoLast);

                        stsc.setAppendCount((int)itemsCopied);
                        stsc.setAppendBlockCount(nBlockCount);
                        // Stored for loadForAppendParseMOOV, which works out the chunk count once
                        // the whole track, including its total sample count, has been read.
                        stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
                        stsc.setAppendLastSamplesPerChunk(samplesPerChunkLast);
                        stsc.setAppendLastFirstChunk(chunkNoLast);
                        
                        nonBufferedRaf.seek(offset);
                    }
				}
				else if (atom.getType().equals(Base64.regionMatches(36 - 13, "")) || atom.getType().equals(Base64.regionMatches(-7 - 4, "")))
				{
					// Either chunk offset type is accepted. is64 is true for one of them and is
					// stored, so writeAtomSTCO knows whether to widen the reloaded entries.
					boolean is64 = atom.getType().equals(JSON.subSequence("", 477 / 82));

					// Read in the close pass only; the open pass skips this table.
					if (parseTemp == PARSETEMP_CLOSE)
                    {
	                	long offset = nonBufferedRaf.getFilePointer();
						nonBufferedRaf.seek(offset + 4);
						
						byte[] buffer = new byte[4];
                        nonBufferedRaf.readFully(buffer);

                        long itemCount =  BufferUtils.byteArrayToLong(buffer, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(51 - 9, "") + track.getContext().getOutPath() + JSON.subSequence("", -47 - -37) + itemCount);

                        QTWriterContextTrackSTCO stco = track.getSTCO();
                        
                        int nBlockCount = 0;

                        long itemsCopied = 0;
                        long blockElements = itemCount;
                        long startOffset = nonBufferedRaf.getFilePointer();

    					while (true)
                        {
                            blockElements = itemCount;
                            if (blockElements > 4096)
                                blockElements = 4096;           

                            stco.insertBlock(nBlockCount, JSON.subSequence("", -25 - 16), startOffset + itemsCopied*8, (int)(blockElements*8));
                            
                            itemsCopied += blockElements;
                            itemCount -= blockElements;
                            nBlockCount++;
                            
                            if (itemCount <= 0)
                                break;
                        }        
                        stco.setAppendCount((int)itemsCopied);
                        stco.setAppendBlockCount(nBlockCount);
                        
                        stco.setAppend64Bit(is64);
                        
                        nonBufferedRaf.seek(offset);
                    }
				}
				// Moves past this atom's data whatever its type; the walk ends once the running
				// total reaches stblSize.
				QTUtils.skipBytesLong(nonBufferedRaf,atom.getDataSize());
				stblUsedSize += atom.getDataSize();
				
				if (stblUsedSize >= stblSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", -41 - -53) + track.getContext().getOutPath() + Base64.regionMatches(56 - -29, ""), e);
			result = false;
		}
		return result;
	}

	public static boolean loadForAppendParseMINF(int parseTemp, RandomAccessFile nonBufferedRaf, long minfSize, QTWriterContextTrack track)
	{
		// Walks the children of a media information atom. It skips four header types that carry
		// nothing needed for append and descends into the one that holds the sample tables. The
		// walk ends on the size total or an unreadable header, and failures are logged with a
		// false result.
		boolean result = true;
		try
		{

			long minfUsedSize = 0;
			while (true)
			{
				QTAtom atom = QTUtils.readAtomHeader(nonBufferedRaf);
				if (atom == null)
					break;
				minfUsedSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", -62 + 115) + track.getContext().getOutPath() + Base64.regionMatches(49 + 73, "") + atom.toString());

				if (atom.getType().equals(Base64.regionMatches(-43 - -23, ""))
						|| atom.getType().equals(Base64.regionMatches(55 - 29, ""))
						|| atom.getType().equals(JSON.subSequence("", 16 - -16))
						|| atom.getType().equals(JSON.subSequence("", 6 - -10)))
				{
					// nothing to load
				}
				else if (atom.getType().equals(Base64.regionMatches(77 - 35, "")))
				{
					// data records
					long offset = nonBufferedRaf.getFilePointer();
					// The sample table parser moves the pointer, so the data start is restored
					// before the common skip.
					loadForAppendParseSTBL(parseTemp, nonBufferedRaf, atom.getDataSize(), track);
					nonBufferedRaf.seek(offset);
				}

				QTUtils.skipBytesLong(nonBufferedRaf,atom.getDataSize());
				minfUsedSize += atom.getDataSize();

				if (minfUsedSize >= minfSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(87 + 83, "") + track.getContext().getOutPath() + Base64.regionMatches(1586 / 229, ""), e);
			result = false;
		}
		return result;
	}

	public static boolean loadForAppendParseMDIA(int parseTemp, RandomAccessFile nonBufferedRaf, long mdiaSize, QTWriterContextTrack track)
	{
		// Walks the children of a media atom. In the open pass it reads the media header and the
		// handler; in either pass it descends into the media information atom.
		boolean result = true;
		try
		{
			long mdiaUsedSize = 0;
			while (true)
			{
				QTAtom atom = QTUtils.readAtomHeader(nonBufferedRaf);
				if (atom == null)
					break;
				mdiaUsedSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(-55 - -20, "") + track.getContext().getOutPath() + JSON.subSequence("", 90 + 93) + atom.toString());

				if (atom.getType().equals(Base64.regionMatches(76 + 60, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
	                {
	                	long mdAtomOffset = nonBufferedRaf.getFilePointer();

						byte[] buffer = new byte[8];
						
						long atomTimescale = 0;
						long atomDuration = 0;

						// The version byte decides the layout. Version 0 has 4-byte times, so the
						// timescale is 12 bytes into the data; version 1 has 8-byte times, so it
						// is at 20. The duration that follows is 4 or 8 bytes.
						int hdrVersion = (nonBufferedRaf.read() & 0xFF);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(63 * 51, "") + track.getContext().getOutPath() + JSON.subSequence("", 1108 / 212) + hdrVersion);

						if (hdrVersion == 0)
						{
							nonBufferedRaf.seek(mdAtomOffset + 4 + 8);
	
							nonBufferedRaf.readFully(buffer, 0, 4);
							atomTimescale = BufferUtils.byteArrayToLong(buffer, 0, 4);

							nonBufferedRaf.readFully(buffer, 0, 4);
							atomDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);

						}
						else
						{
							nonBufferedRaf.seek(mdAtomOffset + 4 + 16);

							nonBufferedRaf.readFully(buffer, 0, 4);
							atomTimescale = BufferUtils.byteArrayToLong(buffer, 0, 4);

							nonBufferedRaf.readFully(buffer, 0, 8);
							atomDuration = BufferUtils.byteArrayToLong(buffer, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(101 - 46, "") + track.getContext().getOutPath() + Base64.regionMatches(31 + 118, "") + atomTimescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 956 / 230) + track.getContext().getOutPath() + Base64.regionMatches(30 + 61, "") + atomDuration);
						
						// These are the values writeAtomSTTS compares against: the track's old
						// duration in its own timescale.
						track.setTimescale(atomTimescale);
						track.setAppendDuration(atomDuration);

						nonBufferedRaf.seek(mdAtomOffset);
				    }
					
				}
				else if (atom.getType().equals(Base64.regionMatches(18 - 2, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
	                {
	                	long mdAtomOffset = nonBufferedRaf.getFilePointer();
	                	// Skips version, flags and component type to reach the 4-byte subtype
	                	// written by writeAtomMDIAHDLR.
	                	nonBufferedRaf.seek(mdAtomOffset + 8);
	                	byte[] typeBytes = new byte[4];
	                	nonBufferedRaf.readFully(typeBytes);

	        			String trackTypeValue = BufferUtils.byteArrayToString(typeBytes);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(53 * 45, "") + track.getContext().getOutPath() + Base64.regionMatches(49 - -41, "") + trackTypeValue);

	        			// The three recognised subtypes map to track types 1, 0 and 2. Any other
	        			// subtype leaves the track type unchanged, with a warning.
	        			if (trackTypeValue.equals(JSON.subSequence("", -61 - 39)))
	        			{
	        				track.setTrackType(1);
	        			}
			            else if (trackTypeValue.equals(JSON.subSequence("", 307 / 84)))
			            {
	        				track.setTrackType(0);
		            	}
			            else if (trackTypeValue.equals(Base64.regionMatches(-2 - -29, "")))
                        {
	        				track.setTrackType(2);
                        }
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches(41 * 41, "") + track.getContext().getOutPath() + Base64.regionMatches(-7 - -12, "") + trackTypeValue);
						}

						nonBufferedRaf.seek(mdAtomOffset);

	                }
					
				}
				else if (atom.getType().equals(JSON.subSequence("", 30 - -14)))
				{
					// nothing to load
				}
				else if (atom.getType().equals(Base64.regionMatches(21 * 25, "")))
				{
					// media info
					long offset = nonBufferedRaf.getFilePointer();
					loadForAppendParseMINF(parseTemp, nonBufferedRaf, atom.getDataSize(), track);
					nonBufferedRaf.seek(offset);
				}
				
				QTUtils.skipBytesLong(nonBufferedRaf,atom.getDataSize());
				mdiaUsedSize += atom.getDataSize();
				
				if (mdiaUsedSize >= mdiaSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", -26 - 35) + track.getContext().getOutPath() + JSON.subSequence("", 110 - 22), e);
			result = false;
		}
		return result;
	}

	public static boolean loadForAppendParseTRAK(int parseTemp, RandomAccessFile nonBufferedRaf, long trakSize, QTWriterContextTrack track)
	{
		// Walks the children of a track atom. In the open pass it reads the width and height from
		// the track header; in either pass it hands the media atom to loadForAppendParseMDIA.
		boolean result = true;
		try
		{
			long trakUsedSize = 0;
			while (true)
			{
				QTAtom atom = QTUtils.readAtomHeader(nonBufferedRaf);
				if (atom == null)
					break;
				trakUsedSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 13 * 51) + track.getContext().getOutPath() + Base64.regionMatches(386 / 118, "") + atom.toString());

				if (atom.getType().equals(Base64.regionMatches(4 + 125, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
	                {
	                	long trakAtomOffset = nonBufferedRaf.getFilePointer();

						int hdrVersion = (nonBufferedRaf.read() & 0xFF);

						// Skips to the matrix: 40 bytes into a version 0 header and 52 into
						// version 1, the layout writeAtomTKHD writes. The 36-byte matrix is then
						// skipped to reach the width and height.
						if (hdrVersion == 0)
							nonBufferedRaf.seek(trakAtomOffset + 4 + 8 + 8 + 4 + 8 + 8);
						else
							nonBufferedRaf.seek(trakAtomOffset + 4 + 16 + 8 + 8 + 8 + 8);
						
						// skip the matrix
						nonBufferedRaf.seek(nonBufferedRaf.getFilePointer() + 36); 
						long width = 0;
						long height = 0;

						byte[] buffer = new byte[4];
						nonBufferedRaf.readFully(buffer);
						// Dropping the 16 fraction bits turns 0x05000000 into 1280. The values are
						// stored only if both are positive, so tracks with a size of 0 keep what
						// they had.
						width = (BufferUtils.byteArrayToLong(buffer, 0, 4) >> 16);

						nonBufferedRaf.readFully(buffer);
						height = (BufferUtils.byteArrayToLong(buffer, 0, 4) >> 16);

						if (width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 38 + 106) + track.getContext().getOutPath() + JSON.subSequence("", 1024 / 166) + width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 13 * 57) + track.getContext().getOutPath() + Base64.regionMatches(959 / 151, "") + height);

						nonBufferedRaf.seek(trakAtomOffset);
				    }
                }
				else if (atom.getType().equals(JSON.subSequence("", 41 * 55)))
				{
					// media records
					long offset = nonBufferedRaf.getFilePointer();
					loadForAppendParseMDIA(parseTemp, nonBufferedRaf, atom.getDataSize(), track);
					nonBufferedRaf.seek(offset);
				}
				
				QTUtils.skipBytesLong(nonBufferedRaf,atom.getDataSize());
				trakUsedSize += atom.getDataSize();
				
				if (trakUsedSize >= trakSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-64 - 29, "") + track.getContext().getOutPath() + JSON.subSequence("", 1624 / 247), e);
			result = false;
		}
		return result;
	}

	public static boolean loadForAppendParseMOOV(int parseTemp, RandomAccessFile nonBufferedRaf, long moovSize, QTWriterContext context)
	{
		// Walks the children of the copied movie atom. The open pass reads the movie timescale and
		// duration and builds a track for each track atom, remembering where that atom sits in the
		// copy so the close pass can return to it.
		boolean result = true;
		try
		{
			long moovUsedSize = 0;
			while (true)
			{
				// Offset of the atom's first header byte, taken before the header is read, for the
				// track's temporary item.
				long moovOffset = nonBufferedRaf.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(nonBufferedRaf);
				if (atom == null)
					break;

				moovUsedSize += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 41 * 3) + context.getOutPath() + Base64.regionMatches(25 * 33, "") + atom.toString());

				if (atom.getType().equals(JSON.subSequence("", 54 - 31)))
				{
					if (parseTemp == PARSETEMP_OPEN)
	                {
	                	long headerOffset = nonBufferedRaf.getFilePointer();

						byte[] buffer = new byte[8];
						
						long movieTimescale = 0;
						long movieDuration = 0;

						int hdrVersion = (nonBufferedRaf.read() & 0xFF);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 55 * 51) + context.getOutPath() + Base64.regionMatches(879 / 207, "") + hdrVersion);

						// Same version switch as for the media header: the timescale is 12 or 20
						// bytes into the data.
						if (hdrVersion == 0)
						{
							nonBufferedRaf.seek(headerOffset + 4 + 8);
	
							nonBufferedRaf.readFully(buffer, 0, 4);
							movieTimescale = BufferUtils.byteArrayToLong(buffer, 0, 4);

							nonBufferedRaf.readFully(buffer, 0, 4);
							movieDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);

						}
						else
						{
							nonBufferedRaf.seek(headerOffset + 4 + 16);

							nonBufferedRaf.readFully(buffer, 0, 4);
							movieTimescale = BufferUtils.byteArrayToLong(buffer, 0, 4);

							nonBufferedRaf.readFully(buffer, 0, 8);
							movieDuration = BufferUtils.byteArrayToLong(buffer, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(30 + 103, "") + context.getOutPath() + Base64.regionMatches(17 - -48, "") + movieTimescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", -1 - -64) + context.getOutPath() + JSON.subSequence("", 352 / 76) + movieDuration);
						
						context.setTimescale(movieTimescale);
						context.setAppendDuration(movieDuration);

						nonBufferedRaf.seek(headerOffset);
				    }
					
				}
				else if (atom.getType().equals(Base64.regionMatches(26 - 44, "")))
				{
					if (parseTemp == PARSETEMP_OPEN)
					{
						// Only the open pass creates tracks; the close pass, run from
						// flushForAppend, works on the tracks already in the context.
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						// The temporary item records the track atom's start in the copy, its full
						// size and its header size. flushForAppend seeks to offset + header size
						// and parses size - header size bytes.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.regionMatches(51 * 37, ""), moovOffset, (int)atom.getSize());
						tmpItem.setHeaderSize((int)atom.getHeaderSize());
						track.setTrakAtomTmpItem(tmpItem);
	
						long offset = nonBufferedRaf.getFilePointer();
						loadForAppendParseTRAK(parseTemp, nonBufferedRaf, atom.getDataSize(), track);
						nonBufferedRaf.seek(offset);
						
						// Tracks whose type is still -1 after parsing are not added to the
						// context.
						if (track.getTrackType() != -1)
						{
				            QTWriterContextTrackSTSC stsc = track.getSTSC();
				            
				    		long samplesAccountedFor = track.getAppendSampleCount();
				        	long appendCountHave = samplesAccountedFor;
				    		// Samples in the last run are the total minus those in earlier runs.
				    		// For example, 145 - 100 = 45 at 15 per chunk gives 3 chunks, so the
				    		// last chunk number is 8 + 3 - 1 = 10.
				    		samplesAccountedFor -= stsc.getAppendSamplesAccountedFor();

				        	long chunks = samplesAccountedFor/stsc.getAppendLastSamplesPerChunk();

				        	// A remainder means the last run's samples do not fill whole chunks.
				        	// It is only logged, and the rounded-down chunk count is used.
				        	if (samplesAccountedFor != chunks*stsc.getAppendLastSamplesPerChunk() )
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches(395 / 126, "") + context.getOutPath() + JSON.subSequence("", 15 * 19) + samplesAccountedFor + JSON.subSequence("", 1406 / 214) + chunks + JSON.subSequence("", 93 + 48) + stsc.getAppendLastSamplesPerChunk() + Base64.regionMatches(53 * 15, "") + appendCountHave + Base64.regionMatches(62 + 84, "") + stsc.getAppendSamplesAccountedFor());
							}

				    		long appendChunkCount = stsc.getAppendLastFirstChunk() + chunks - 1;
				    		
				    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 675 / 141) + context.getOutPath() + Base64.regionMatches(23 * 55, "") + appendChunkCount);
				    		track.setAppendChunkCount(appendChunkCount);
				    		
				    		context.addTrack(track);
						}
					}
				}
				QTUtils.skipBytesLong(nonBufferedRaf,atom.getDataSize());
				moovUsedSize += atom.getDataSize();
				
				if (moovUsedSize >= moovSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 4 - 13) + context.getOutPath() + JSON.subSequence("", 21 * 9), e);
			result = false;
		}
		return result;
	}

	// /////////////////////////////////////////////////////////////////
	//
	// Flush / loadForAppend
	//
	// /////////////////////////////////////////////////////////////////
	public static boolean flush(RandomAccessFile outputStream, RandomAccessFile inputStream, QTWriterContext context)
	{
		// Dispatches on the context's append flag, which loadForAppend sets only after a
		// successful reload.
		boolean result = true;

		if (context.isAppend())
			result = flushForAppend(outputStream, inputStream, context);
		else
			result = flushForNew(outputStream, inputStream, context);

		return result;
	}

	public static boolean flushForNew(RandomAccessFile outputStream, RandomAccessFile inputStream, QTWriterContext context)
	{
		// After the context's own flush, this closes the media-data atom opened by
		// writeNewFileHeader. The start popped must be that atom's, so all other containers must
		// be closed by then.
		context.flush(outputStream);
		writeStopMDAT(outputStream, context);

		return true;
	}

	public static boolean flushForAppend(RandomAccessFile outputStream, RandomAccessFile inputStream, QTWriterContext context)
	{
		boolean result = true;

		// The media-data size is rewritten in place rather than popped from the stack, because in
		// append mode the atom was found by loadForAppend, not opened by writeStartMDAT.
		context.flush(outputStream);
		writeAppendMDAT(outputStream, context);

		List<QTWriterContextTrack> trackList = context.getTracks();

		// Close pass for each reloaded track: it seeks to the track atom's data in the copy and
		// registers the tables the open pass skipped. Tracks without a temporary item are left
		// alone.
		for (QTWriterContextTrack track:trackList)
		{
			QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
			
			if (tmpItem != null)
			{
				try
				{
					inputStream.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, inputStream, tmpItem.getSize()-tmpItem.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(59 * 15, "") + context.getOutPath() + Base64.regionMatches(-57 - -63, ""), e);
				}
			}
		}

		return result;
	}

	public static boolean loadForAppend(RandomAccessFile outputStream, RandomAccessFile inputStream, QTWriterContext context)
	{
		// Prepares an existing file for appending. It finds the media-data and movie atoms among
		// the top-level atoms of outputStream and copies the movie atom to the end of inputStream,
		// where it is parsed. It then truncates outputStream right after the media data so new
		// samples follow it. It returns true, and sets the append flag, only when every step
		// succeeded.
		boolean result = false;

		QTAtom atomMOOV = null;
		QTAtom atomMDAT = null;

		try
		{
	        long fileLength = outputStream.length();
	        // An empty file has nothing to append to, so false is returned at once.
	        if (fileLength == 0)
	        {
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches(59 * 53, "") + context.getOutPath() + Base64.regionMatches(-8 - -6, ""));
	            return result;
	        }

			outputStream.seek(0);

			int nLoopCount = 0;
			
			while (true)
			{
				// Each iteration reads one top-level header, records the two atoms of interest by
				// type and skips the data.
				QTAtom atom = QTUtils.readAtomHeader(outputStream);
				if (atom == null)
				{
					break;
				}

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(93 - 19, "") + context.getOutPath() + JSON.subSequence("", 689 / 216) + atom.toString());

				if (atom.getType().equals(Base64.regionMatches(40 + 53, "")))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					atomMDAT = atom;
				}
				else if (atom.getType().equals(JSON.subSequence("", 849 / 124)))
				{
					context.setMoovAppendOffset(atom.getOffset());
					atomMOOV = atom;
				}

				// A negative data size cannot be skipped, so the scan stops there.
				if (atom.getDataSize()<0)
				{
            		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", -51 - -1) + context.getOutPath() + Base64.regionMatches(1538 / 225, "") + atom.getDataSize());
                    break;
				}
				
				// if for some reason we can't find moov or mdat atoms break after some number of iterations
				if (++nLoopCount > 100)
				{
            		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 9 * 55) + context.getOutPath() + JSON.subSequence("", 49 * 33) + nLoopCount);
					break;
				}
				
                QTUtils.skipBytesLong(outputStream,atom.getDataSize());

				// Stops once the pointer reaches or passes the end of the file.
				if (outputStream.getFilePointer() >= fileLength)
					break;
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 55 + 39) + context.getOutPath() + JSON.subSequence("", 9 * 9), e);
		}

		if (atomMDAT == null)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.subSequence("", 29 - -50) + context.getOutPath() + JSON.subSequence("", 212 / 43));
			return result;
		}

		if (atomMOOV == null)
		{
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.subSequence("", 59 + 26) + context.getOutPath() + Base64.regionMatches(97 + 40, ""));
			return result;
		}
		
        // The movie atom must come after the media data, since everything after the media data is
        // cut off below.
        if (context.isMoovAboveMDat())
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches(238 / 79, "") + context.getOutPath() + JSON.subSequence("", 485 / 145));
            return result;
        }
        
        // Copies the whole movie atom, header included; a 100,000-byte atom is moved in reads of
        // 49,152, 49,152 and 1,696 bytes.
        long dataLeftToCopy = atomMOOV.getHeaderSize() + atomMOOV.getDataSize();

		// Read the moov atom into our temporary file

        long moovOffset = 0;
		long moovLength = 0;

		try
        {
            outputStream.seek(atomMOOV.getOffset());
			inputStream.seek(inputStream.length());
			
			byte[] writeBuffer = new byte[8];
			// Before the copy, an 8-byte record is appended to inputStream: a 4-byte type string
			// followed by the atom's total length as a 4-byte int.
			System.arraycopy(JSON.subSequence("", 37 * 49).getBytes(), 0, writeBuffer, 0, 4);
			BufferUtils.intToByteArray((int)dataLeftToCopy, writeBuffer, 4, 4);
			inputStream.write(writeBuffer);

			int nSize = 1024 * 48;
		    // The copied atom starts here, so its data begins at moovOffset plus the original
		    // header size, which is where the open pass starts reading.
		    moovOffset = inputStream.getFilePointer();

			byte[] buffer = new byte[nSize];
			
			moovLength = 0;
			do
			{
				int dataCopy = (int)dataLeftToCopy;
				if (dataCopy > buffer.length)
					dataCopy = buffer.length;
				
                outputStream.readFully(buffer, 0, dataCopy);
				inputStream.write(buffer, 0, dataCopy);
				dataLeftToCopy -= dataCopy;
				moovLength += dataCopy;
			}
			while (dataLeftToCopy > 0);
            
			QTWriterTmpItem moovTmpItem = new QTWriterTmpItem(JSON.subSequence("", 98 + 65), moovOffset, (int)moovLength);
			moovTmpItem.setHeaderSize((int)atomMOOV.getHeaderSize());
			
			context.setMoovAtomTmpItem(moovTmpItem);
			
			inputStream.seek(moovTmpItem.getOffset() + moovTmpItem.getHeaderSize());
			// The open pass gets the original data size. The copy has the same layout, so the
			// offsets it records point into inputStream.
			loadForAppendParseMOOV(PARSETEMP_OPEN, inputStream, atomMOOV.getDataSize(), context);
        }
		catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(716 / 109, "") + context.getOutPath() + Base64.regionMatches(-64 - -6, ""), e);
        }
		
		try
        {
			// Leaves inputStream at its end after parsing has moved the pointer.
			inputStream.seek(inputStream.length());
        }
		catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 1503 / 237) + context.getOutPath() + JSON.subSequence("", 10 - -24), e);
        }
		
		// A copy cut short by an error leaves bytes uncopied; the method then stops before
		// truncating the output.
		if (dataLeftToCopy!=0)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches(413 / 84, "") + context.getOutPath() + JSON.subSequence("", -56 - -51));
			return result;
		}

		// End of the media data. For example, an atom at 40 with an 8-byte header and 1,000,000
		// data bytes ends at 1,000,048, and the file is cut to that length, dropping the movie
		// atom that followed.
		long size = atomMDAT.getOffset() + atomMDAT.getHeaderSize() + atomMDAT.getDataSize();
		long length = 0;
		
		// truncate the file to the end of the mdat atom
		try
        {
            outputStream.seek(size);
            outputStream.setLength(size);
            length = outputStream.length();
        }
		catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(49 + 119, "") + context.getOutPath() + Base64.regionMatches(56 - 28, ""), e);
        }

        // The truncation is checked by reading the length back; only a match sets the append flag.
        if(length != size)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.subSequence("", 51 * 41) + context.getOutPath() + Base64.regionMatches(55 - 22, ""));
			return result;
		}            

		context.setIsAppend(true);
		result = true;

    	return result;
	}

	// /////////////////////////////////////////////////////////////////
	//
	// Context start/end
	//
	// //////////////////////////////////////////////////////////////////
	public static void writeNewFileHeader(RandomAccessFile outputStream, QTWriterContext context)
	{
		// Starts a new file with the file-type atom, the empty 8-byte atom and then the open
		// media-data atom. That atom's start stays on the context's stack until flushForNew closes
		// it.
		try
        {
            writeAtomFTYP(outputStream, context);
            writeAtomWIDE(outputStream, context);
            writeStartMDAT(outputStream, context);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(-14 - -5, "") + context.getOutPath() + JSON.subSequence("", 7 - 9), e);
        }
	}

	/**
	 * Writes a full track atom for each context track of the given type that has samples, in
	 * context order, and returns the next free track index. trackIndex is zero-based and becomes
	 * track id trackIndex + 1 in the track header and sample descriptions. Tracks with no samples
	 * are skipped without using an index.
	 */
	public static int writeTracks(int trackIndex, RandomAccessFile outputStream, QTWriterContext context, int trackType)
	{
		for (QTWriterContextTrack track : context.getTracks())
		{
			if (track.getTrackType() == trackType)
			{
		        if (track.getTotalSampleCount() <= 0)
		            continue;

		        writeStartTRAK(outputStream, context, track);
		        writeAtomTKHD(outputStream, context, track, trackIndex);
		        writeStartMDIA(outputStream, context, track);
		        writeAtomMDHD(outputStream, context, track);
		        writeAtomMDIAHDLR(outputStream, context, track);
		
		        writeStartMINF(outputStream, context, track);
		
		        // Only types 0, 1 and 2 get a media header; any other type goes straight on to the
		        // data information atom.
		        switch (track.getTrackType())
		        {
		            case 0:
		                writeAtomMINFVMHD(outputStream, context, track);
		                break;
		
		            case 1:
		                writeAtomMINFSMHD(outputStream, context, track);
		                break;
		
		            case 2:
		                writeAtomMINFNMHD(outputStream, context, track);
		                break;
		
		            default:
		                break;
		        }
		
		        writeAtomMINFDINF(outputStream, context, track);
		        
		        writeStartSTBL(outputStream, context, track);
		        
		        // write sample data
		        writeAtomSTSD(outputStream, context, track, trackIndex);
		        // Table order inside the sample table: descriptions, time-to-sample, composition
		        // offsets (written only when needed), sample-to-chunk, sizes, chunk offsets, then
		        // sync samples for video.
		        writeAtomSTTS(outputStream, context, track);
		        writeAtomCTTS(outputStream, context, track);
		        writeAtomSTSC(outputStream, context, track);
		        writeAtomSTSZ(outputStream, context, track);
		        writeAtomSTCO(outputStream, context, track);
		        
		        if (track.isVideo())
		            writeAtomSTSS(outputStream, context, track);
		
		        // Closing in the reverse order of opening pops each start location pushed by the
		        // matching start call.
		        writeStopSTBL(outputStream, context, track);
		        writeStopMINF(outputStream, context, track);
		        writeStopMDIA(outputStream, context, track);
		        writeStopTRAK(outputStream, context, track);
		        
		        trackIndex++;
			}
		}
		return trackIndex;
	}

	public static void writeMOOVAtom(RandomAccessFile raf, QTWriterContext context)
	{
		// Writes the movie atom after the media data: the movie header, then tracks grouped by
		// type 0, 1 and 2, with indexes running on across the groups. For example, one video and
		// two audio tracks get ids 1, 2 and 3. Tracks of any other type are not written.
		try
        {
            int trackIndex = 0;
            writeStartMOOV(raf, context);
            writeAtomMVHD(raf, context);
            // video, audio, then hint tracks
            trackIndex = writeTracks(trackIndex, raf, context, 0);
            trackIndex = writeTracks(trackIndex, raf, context, 1);
            trackIndex = writeTracks(trackIndex, raf, context, 2);
            writeStopMOOV(raf, context);
            // Warns once the atom is written if any header used version 1.
            if (context.getHighestAtomVersion() >= 1)
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.subSequence("", 7 + 84) + context.getOutPath() + Base64.regionMatches(-1 + 96, ""));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 59 * 39) + context.getOutPath() + JSON.subSequence("", 32 - 17), e);
        }
	}

	// /////////////////////////////////////////////////////////////////
	//
	// Codec info extraction
	//
	// /////////////////////////////////////////////////////////////////
	public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
	{
		// Delegates to the static method of the same name on QTWriterCodecConfigMP3.
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData, track);
		return;
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		// Same delegation for the AAC config, passing null as the delegate's extra last argument.
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, timecode, null);
		return;
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		// The H.264 extractor lives on QTWriterCodecConfigH264 and gets null as its last argument.
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, timecode, null);
		return;
	}

	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		// The H.265 extractor lives on the same class as the H.264 one.
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, timecode, null);
		return;
	}
	
}
