/*
 * Parses a tree of size/type boxes from a random-access reader into atom objects.
 * parseQTMediaContainer walks the top-level boxes. It hands the movie box to parseAtommoov and
 * each fragment box to parseAtommoof, and it records where each fragment's payload starts. The
 * descent runs movie → track → media → media info → sample table, and track fragment inside
 * fragment; each level reads child headers with readAtomHeader and either delegates or skips the
 * body. Each parser ends by rewinding to a body or box start and skipping the declared size, so
 * the caller's byte counting by box size stays aligned. QTParseContext is shared through the whole
 * parse: it supplies an atom buffer, an optional index reader for paging large tables, a running
 * track index, and a reference count raised for each paged table or stored protection index.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{

	public static final boolean debug = false; 
	/**
	 * Byte length of the key identifiers read from the fragment protection child in parseAtomtraf
	 * and from the track protection box in parseAtomsinf.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * Compared in parseAtomsinf with the 16 identifier bytes read after a nested header; a match
	 * makes it read algorithm ID, IV size and key ID.
	 */
	static public final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared in parseAtomtraf with the 16 identifier bytes of a fragment child; a match builds a
	 * PlayReadySampleIndex for the fragment.
	 */
	static public final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared in parseAtommoov with the 16 identifier bytes of a movie child; a match reads a
	 * system ID and extra data into PlayReadyMediaInfo.
	 */
	static public final byte[] UUID_PROTECTIONBOX = {};

	public QTUtils()
	{
	}

	/**
	 * Moves the reader forward by len bytes, relative to its current position, through seek. Any
	 * exception is printed to standard output and swallowed, so the caller is not told and carries
	 * on from wherever the reader is.
	 */
	public static void skipBytesLong(IRandomAccessReader raf,long len)
	{
		try
		{
			long skipLen = len;
			long startPos = raf.getFilePointer();
			raf.seek(startPos + skipLen);
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches(47 * 37, "")+e.toString());
		}
	}

	/**
	 * Same relative skip for a RandomAccessFile; failures are printed and swallowed rather than
	 * thrown.
	 */
	public static void skipBytesLong(RandomAccessFile raf,long len)
	{
		try
		{
			long skipLen = len;
			long startPos = raf.getFilePointer();
			raf.seek(startPos + skipLen);
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches(5 * 23, "")+e.toString());
		}
	}

	/**
	 * Reads one box header and returns a QTAtom holding the header's start offset, the declared
	 * size and the header length; the body is not read, so the reader is left at the first body
	 * byte. The header is 8 bytes, or 16 when the 4-byte size field holds 1 and the real size
	 * follows in 8 bytes. Example: a size field of 1 followed by an 8-byte value of 4294967400
	 * gives a 16-byte header with size 4294967400.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fis) throws Exception
	{
		QTAtom atom = null;
		try
		{
			// The header start, not the body start, is stored; callers take the body start from
			// getFilePointer after this returns.
			long pos = fis.getFilePointer();
			int atomHeaderSize = 0;

			byte[] atomSizeBytes = new byte[4];
			fis.read(atomSizeBytes, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomSizeBytes, 0, 4);
			atomHeaderSize += 4;

			byte[] atomType = new byte[4];
			fis.read(atomType, 0, 4);
			atomHeaderSize += 4;
			
			// The 4 type bytes become a String in the charset named here, and the isType checks
			// elsewhere compare against that string.
			String atomTypeStr = new String(atomType, Base64.regionMatches(54 - -14, ""));
			
			// a size of 1 means a 64-bit size follows the type
			if (atomSize == 1)
			{
				byte[] atomSizeBytes64 = new byte[8];
				fis.read(atomSizeBytes64, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(atomSizeBytes64, 0, 8);
				atomHeaderSize += 8;
			}

			atom = new QTAtom(atomTypeStr, pos, atomSize, atomHeaderSize);
			
			return atom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Same header layout as the reader overload, but readFully throws EOFException when the file
	 * ends inside the header.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fis) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long pos = fis.getFilePointer();
			int atomHeaderSize = 0;

			byte[] atomSizeBytes = new byte[4];
			fis.readFully(atomSizeBytes, 0, 4);
			long atomSize = BufferUtils.byteArrayToLong(atomSizeBytes, 0, 4);
			atomHeaderSize += 4;

			byte[] atomType = new byte[4];
			fis.readFully(atomType, 0, 4);
			atomHeaderSize += 4;
			
			String atomTypeStr = new String(atomType, Base64.regionMatches(51 * 3, ""));
			
			// a size of 1 means a 64-bit size follows the type
			if (atomSize == 1)
			{
				byte[] atomSizeBytes64 = new byte[8];
				fis.readFully(atomSizeBytes64, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(atomSizeBytes64, 0, 8);
				atomHeaderSize += 8;
			}

			atom = new QTAtom(atomTypeStr, pos, atomSize, atomHeaderSize);
			
			return atom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Walks top-level boxes from the reader's current position until fileLength bytes are counted,
	 * building the container that later reads use for the movie box and the fragment tables.
	 * bytesScanned counts from the starting position, not from file offset 0. Throws if a box
	 * reports a non-positive size or if no movie box was parsed. mc.flush() runs only after a
	 * complete scan.
	 */
	static public QTMediaContainer parseQTMediaContainer(IRandomAccessReader fis, long fileLength, QTParseContext context) throws Exception
	{
		QTMediaContainer mc = null;
		try
		{
			mc = new QTMediaContainer(JSON.subSequence("", 21 * 47), fis.getFilePointer(), fileLength, 0);

			long bytesScanned = 0;
			
			// Body start of the most recent box taken by the third branch, or -1 until one is
			// seen; fragment boxes receive it through setMdatFileOffset.
			long fileMoofOffset = -1;
			QTAtommoof parsedAtommoof = null;
			boolean foundAtommoof = false;
			boolean parsedAtommoov = false;
			// Set once, at the first fragment box, to whether a third-branch box already came
			// before it; it decides which side hands out offsets. Trace X1, F1, X2, F2: at F1 the
			// offset is X1's, so true, and F1 gets X1's body start and F2 gets X2's. Trace F1, X1,
			// F2, X2: false at F1, and then X1 gives its start to F1 and X2 gives its start to F2.
			boolean moofBeforeMdat = false;
			while (true && bytesScanned < fileLength)
			{
				// Fewer than 8 remaining bytes can't hold a header, so trailing bytes are left
				// unread instead of reading past fileLength.
				if ((fileLength - bytesScanned) < 8)
					break;
				QTAtom atom = readAtomHeader(fis);
				if (atom == null)
					break;
				// The movie box is parsed in full; fragment parsing later looks its tracks up by
				// ID through mc.getMoovAtom.
				if (atom.isType(Base64.regionMatches(29 * 57, "")))
				{
					// read movie metadata
					mc.setMoovAtom(parseAtommoov(fis, atom, context));
					parsedAtommoov = true;
				}
				else if (atom.isType(JSON.subSequence("", 1296 / 222)))
				{
					// Fragment parsing appends samples to the container's per-track fragment
					// tables, and the container is marked fragmented.
					parsedAtommoof = parseAtommoof(fis, atom, context, mc);
					if (!foundAtommoof)
						moofBeforeMdat = fileMoofOffset >=0 ? true : false;
					foundAtommoof = true;
					if (moofBeforeMdat)
					{
						if (parsedAtommoof != null)
							parsedAtommoof.setMdatFileOffset(fileMoofOffset,mc);
					}
					mc.setFragmented(true);
				}
				else if (atom.isType(Base64.regionMatches(9 * 21, "")))
				{
					// Taken after the header, so this is the box's body start; the body itself is
					// skipped, not read.
					fileMoofOffset = fis.getFilePointer();
					if (!moofBeforeMdat)
					{
						if (parsedAtommoof != null)
							parsedAtommoof.setMdatFileOffset(fileMoofOffset,mc);
					}
					
					skipBytesLong(fis, atom.getDataSize());
				}
				else
				{
					skipBytesLong(fis, atom.getDataSize());
				}
				long atomSize = atom.getSize();
				
				// A size of zero or less would never advance the counter and would loop on the
				// same bytes, so it aborts; this covers a 4-byte size field of 0.
				if (atomSize > 0)
				{
					bytesScanned += atomSize;
				}
				else
					throw new Exception(Base64.regionMatches(53 * 25, "") + atomSize);
			}

			// Input holding only fragments or other boxes is rejected, because the movie box is
			// required.
			if (!parsedAtommoov)
				throw new Exception(JSON.subSequence("", 440 / 63));
	
			mc.flush();
			return mc;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads a user-data box child by child, decoding a 4-byte length and a 4-byte code by hand,
	 * and fills QTAtomudta with a name, a type indicator with its text, and raw per-code byte
	 * arrays. i counts the bytes consumed in the body. Whatever the children do, the reader is
	 * repositioned at the end by seeking to the body start and skipping the whole body.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader fis, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomudta atomudta = null;
		try
		{
			atomudta = new QTAtomudta(atom);

			byte[] datBytes = new byte[4];

			long startp = fis.getFilePointer();
			long dataSize = atom.getDataSize();

			for (long i = 0; i < dataSize;)
			{

				//				read len
				int len = 0;
				fis.read(datBytes, 0, 4);
				i += 4;
				len = BufferUtils.byteArrayToInt(datBytes);
				// A length of 4 or less doesn't even cover its own length and code fields, so
				// scanning stops and the final seek handles the rest of the body.
				if (len <= 4)
					break;

				//				read atom code
				fis.read(datBytes, 0, 4);
				i += 4;
				String code = new String(datBytes,JSON.subSequence("", 100 + 10));
				
				// Children of this container are only walked and skipped; each length is checked
				// against the parent body before len2 - 8 bytes are skipped.
				if (code.equals(JSON.subSequence("", 63 * 39)))
				{
					for (int j = 0; j < (len - 8);)
					{
						//						read len
						fis.read(datBytes, 0, 4);
						j += 4;
						int len2 = BufferUtils.byteArrayToInt(datBytes);

						//						read atom code
						fis.read(datBytes, 0, 4);
						j += 4;
						String code2 = new String(datBytes,Base64.regionMatches(63 * 31, ""));

						if (len2 < 0 || len2 > atom.getDataSize())
							throw new Exception(Base64.regionMatches(1200 / 176, "")+len2+""+atom.getDataSize());
						skipBytesLong(fis, len2 - 8);
						j += len2 - 8;
					}
					// The outer counter advances by the whole container body at once, independent
					// of what the inner loop added up.
					i += len - 8;
					continue;
				}
				else if (code.equals(JSON.subSequence("", 11 + 45)))
				{
					for (int j = 0; j < (len - 8);)
					{
						//						read len
						fis.read(datBytes, 0, 4);
						j += 4;
						int len2 = BufferUtils.byteArrayToInt(datBytes);

						//						read atom code
						fis.read(datBytes, 0, 4);
						j += 4;
						String code2 = new String(datBytes,Base64.regionMatches(19 + 63, ""));

						if (len2 < 0 || len2 > atom.getDataSize())
							throw new Exception(Base64.regionMatches(8 - 51, "")+code2+JSON.subSequence("", 105 + 65)+len2+""+atom.getDataSize());
						// This child holds a 4-byte type indicator, one locale byte and then text,
						// so the text length is len2 - 13 (8 header bytes plus 4 plus 1). Example:
						// a len2 of 20 leaves 7 text bytes; a len2 under 13 makes the array size
						// negative and the allocation throws.
						if (code2.equals(Base64.regionMatches(1052 / 165, "")))
						{
							fis.read(datBytes, 0, 4);
							j += 4;
							int typeIndicator = BufferUtils.byteArrayToInt(datBytes);

							byte[] locale = new byte[1];
							fis.read(locale, 0, 1);
							j++;

							byte[] bVal = new byte[len2 - 13];
							fis.read(bVal, 0, len2 - 13);
							j += len2 - 13;

							String stringVal = new String(bVal,JSON.subSequence("", -34 - 12));
							
							atomudta.setPaytType(typeIndicator);
							atomudta.setPaytStr(stringVal);
						}
						else
						{
							if (len2 < 0 || len2 > atom.getDataSize())
								throw new Exception(JSON.subSequence("", 31 * 11)+code2+JSON.subSequence("", 3 - 31)+len2+""+atom.getDataSize());
							// Every other child body is copied whole (len2 - 8 bytes) and stored
							// under its code through addHinfData.
							byte[] hinfData = new byte[len2 - 8];
							fis.read(hinfData, 0, len2 - 8);
							j += len2 - 8;
							
							atomudta.addHinfData(code2,hinfData);

							if (code2.equals(JSON.subSequence("", 896 / 173)))
							{
								@SuppressWarnings("unused")
								int _trackID = BufferUtils.byteArrayToInt(hinfData);
								@SuppressWarnings("unused")
								int _trackFlags = BufferUtils.byteArrayToInt(hinfData, 4);
							}
							else if ((len2 - 8) == 4)
							{
								@SuppressWarnings("unused")
								int _val = BufferUtils.byteArrayToInt(hinfData);
							}
							else if ((len2 - 8) == 8)
							{
								@SuppressWarnings("unused")
								long _lval = BufferUtils.byteArrayToLong(hinfData,0,8);
							}
						}
					}
					i += len - 8;
					continue;
				}
				else if (code.equals(Base64.regionMatches(32 + 29, "")))
				{
					// Unlike the other branches, this length is checked against what is left of
					// the body, dataSize - i.
					if ((len - 8) > (dataSize - i))
						throw new Exception("Invalid atom length: " + len + " " + dataSize);
					byte[] nameBytes = new byte[len - 8];
					fis.read(nameBytes, 0, len - 8);
					i += len - 8;
					String nameString = new String(nameBytes,Base64.regionMatches(46 - -26, ""));
					atomudta.setName(nameString);
					continue;
				}
				else
				{
					// Children of unrecognised codes are skipped by their declared length.
					skipBytesLong(fis, len - 8);
					i += len - 8;
				}
			}
			// Rewinds to the body start and skips dataSize, so the reader ends exactly at the box
			// end even if the child lengths left it somewhere else.
			fis.seek(startp);
			skipBytesLong(fis, atom.getDataSize());

		}
		catch (Exception e)
		{
			throw e;
		}

		return atomudta;
	}


	/**
	 * Parses one fragment box: the body start is stored as the fragment's file offset, each child
	 * of the first tested type goes to parseAtomtraf, and every other child is skipped. The same
	 * QTMediaContainer is passed down, so per-track sample tables build up across all fragments.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader fis, QTAtom atom, QTParseContext context, QTMediaContainer mc) throws Exception
	{
		QTAtommoof moof = null;
		try
		{
			moof = new QTAtommoof(atom);

			long startp =  fis.getFilePointer();
			// parseAtomtraf subtracts 8 from this body start to get the box start when a run has a
			// data offset but no base offset, which assumes an 8-byte header.
			moof.setMoofFileOffset(startp);
			
			long dataSize = atom.getDataSize();

			for (long i = 0; i < dataSize;)
			{
				QTAtom pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;
				
				if (pAtom.isType(Base64.regionMatches(313 / 47, "")))
				{
					// read track fragment
					parseAtomtraf(fis, pAtom, context, moof, mc);
				}
				else if (pAtom.isType(JSON.subSequence("", 27 * 53)))
				{
					// Skipped like an unknown child; no fields are read from it.
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}

				long atomSize = pAtom.getSize();
				// Non-positive sizes abort for the same reason as in the top-level scan.
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(Base64.regionMatches(7 * 31, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return moof;
	}

	/**
	 * Builds a QTAtommfhd from the header alone and moves the reader past the body without reading
	 * any field; the seek to the current pointer leaves the position unchanged.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fis, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommfhd mfhd = null;
		try
		{
			mfhd = new QTAtommfhd(atom);

			byte[] datBytes = new byte[4];
			long dataSize = atom.getDataSize();

			fis.seek(fis.getFilePointer());
			skipBytesLong(fis, dataSize);
		}
		catch (Exception e)
		{
			throw e;
		}

		return mfhd;
	}

	/**
	 * Parses one track fragment. The header child picks the track and the default values. Run
	 * children append per-sample durations, sizes, sync marks and composition offsets to the
	 * container's per-track tables. A dependency child marks further sync samples, and a
	 * protection child attaches a PlayReadySampleIndex to the movie track. The later branches use
	 * mfhdd and trak, which only the header child sets, so a header child must come before them
	 * within the same fragment.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fis, QTAtom atom, QTParseContext context, QTAtommoof moof, QTMediaContainer mc) throws Exception
	{
		QTAtomtraf traf = null;
		try
		{
			traf = new QTAtomtraf(atom);

			byte[] datBytes = new byte[4];
			long dataSize = atom.getDataSize();
			
			// Per-fragment state for the current track: defaults, startSampleOffset and
			// trunSampleOffset, filled in by the header child.
			QTFragmentMfhdData mfhdd = null;
			// Container-wide tables for the track, shared by every fragment, so sample numbering
			// continues from earlier fragments.
			QTFragmentTrakData trak = null;
			QTAtomtrak moovTrak = null;
			QTAtommdia mdia = null;
			QTAtomstbl stbl = null;

			for (long i = 0; i < dataSize;)
			{
				QTAtom pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;
				
				long atomDataStart = fis.getFilePointer();
	
				if (pAtom.isType(JSON.subSequence("", 173 / 45)))
				{
					//read data into buffer
					long tfhdLen = pAtom.getDataSize();
					if (tfhdLen < 0 || tfhdLen > dataSize)
						throw new Exception("Invalid atom length: " + tfhdLen + " " + dataSize);
					// The buffer comes from the context instead of a fresh allocation; only the
					// first tfhdLen bytes are read into it and decoded.
					byte[] tfhdData = context.getAtomBuffer((int)tfhdLen);

					// read track fragment header
					
					fis.read(tfhdData, 0, (int)tfhdLen);
					
					// Byte 0 is a version byte and is skipped; bytes 1-3 hold the flags and bytes
					// 4-7 the track ID.
					int idx = 0;
					idx++;
					
					int tf_flags = BufferUtils.byteArrayToInt(tfhdData, idx, 3);
					idx += 3;
			
					int trackId = BufferUtils.byteArrayToInt(tfhdData, idx, 4);
					idx += 4;
			
					mfhdd = moof.getFragmentTrakData(trackId);
					trak = mc.getFragmentTrakData(trackId);

					// Number of samples already recorded for this track before this fragment;
					// sample indexes below are offset by it, so sync samples are numbered across
					// the whole track.
					mfhdd.startSampleOffset = trak.getCurrentSample();
					QTAtommoov moov = mc.getMoovAtom();
					// Without a movie box or a matching track, mdia and stbl stay null, so the
					// duration total and the track-level protection defaults are skipped later.
					if (moov != null)
					{
						moovTrak = moov.getTrackById(trackId);
						if (moovTrak != null)
						{
							mdia = moovTrak.getMdiaAtom();
							stbl = mdia.getMinfAtom().getStblAtom();
						}
					}
					
			
					// Optional fields follow in this fixed flag order, and idx advances only for
					// the ones present. Example: flags 0x28 put the default duration at bytes 8-11
					// and the default flags at bytes 12-15, with nothing else.
					if ((tf_flags & 0x01) == 0x01)
					{
						// base_data_offset present
						mfhdd.base_data_offset = BufferUtils.byteArrayToLong(tfhdData, idx, 8);
						idx += 8;
					}
					if ((tf_flags & 0x02) == 0x02)
					{
						// Sample description index present
						mfhdd.sample_description_index =  BufferUtils.byteArrayToInt(tfhdData, idx, 4);
						idx += 4;
					}
					if ((tf_flags & 0x08) == 0x08)
					{
						// Default sample duration present
						mfhdd.default_sample_duration = BufferUtils.byteArrayToInt(tfhdData, idx, 4);
						idx += 4;
					}
					if ((tf_flags & 0x10) == 0x10)
					{
						// Default sample SIZE present
						mfhdd.default_sample_size = BufferUtils.byteArrayToInt(tfhdData, idx, 4);
						idx += 4;
					}
					if ((tf_flags & 0x20) == 0x20)
					{
						// Default sample flags present
						mfhdd.default_sample_flags = BufferUtils.byteArrayToInt(tfhdData, idx, 4);
						idx += 4;
					}
			
					// Rewinds and skips the declared body, so the end position doesn't depend on
					// how many optional fields were present.
					fis.seek(atomDataStart);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(JSON.subSequence("", 123 - 37)))
				{
					long trunLen = pAtom.getDataSize();
					if (trunLen < 0 || trunLen > dataSize)
						throw new Exception("Invalid atom length: " + trunLen + " " + dataSize);
					byte[] trunData = context.getAtomBuffer((int)trunLen);

					fis.read(trunData, 0, (int)trunLen);

					int idx = 0;

					// The flags come from bytes 1-3, after the version byte; the sample count
					// follows at byte 4.
					int tr_flags = BufferUtils.byteArrayToInt(trunData, idx+1, 3);
					idx += 4;
			
					int sample_count = 0;
					int data_offset = 0;
					int first_sample_flags = 0;
			
					sample_count =  BufferUtils.byteArrayToInt(trunData, idx, 4);
					idx += 4;
			
					// The count rises before the per-sample loop, but indexes here use the
					// startSampleOffset captured by the header child, so numbering within the
					// fragment doesn't shift.
					trak.incCurrentSample(sample_count);
			
					// data_offset (0x01) and first_sample_flags (0x04) are the only per-run
					// optional fields, and they are read in this order before the sample records.
					if ((tr_flags & 0x01) == 0x01)
					{
						data_offset = BufferUtils.byteArrayToInt(trunData, idx, 4);
						idx += 4;
			
					}
					if ((tr_flags & 0x04) == 0x04)
					{
						first_sample_flags = BufferUtils.byteArrayToInt(trunData, idx, 4);
						idx += 4;
			
					}
			
					// Each sample record holds only the fields whose flags are set, in the order
					// duration 0x100, size 0x200, flags 0x400, composition offset 0x800; an absent
					// field takes the header default. Example: flags 0x301 give a data offset and
					// then 8 bytes per sample, duration then size.
					for (int s = 0; s < sample_count; s++)
					{
						int sample_duration = mfhdd.default_sample_duration;
						if ((tr_flags & 0x100) == 0x100)
						{
							sample_duration = BufferUtils.byteArrayToInt(trunData, idx, 4);
							idx += 4;
			
						}
						trak.addTimeToSample(sample_duration);
						// When the movie track was found, its media box's fragment duration grows
						// by each sample duration.
						if (mdia != null)
							mdia.incFragDuration(sample_duration);
						
						int sample_size = mfhdd.default_sample_size;
						
						if ((tr_flags & 0x200) == 0x200)
						{
							sample_size = BufferUtils.byteArrayToInt(trunData, idx, 4);
							idx += 4;
			
						}
						trak.addSampleSize(sample_size);
						
						int sample_flags = mfhdd.default_sample_flags;
						
						// first_sample_flags applies only to sample 0, and per-sample flags still
						// override it when they are present.
						if ((s == 0) && ((tr_flags & 0x4) == 0x4))
							sample_flags = first_sample_flags;
						if ((tr_flags & 0x400) == 0x400)
						{
							sample_flags = BufferUtils.byteArrayToInt(trunData, idx, 4);
							idx += 4;
			
						}
			
						// Bits 24-25 of the sample flags; a value of 2 marks a sync sample.
						// Example: flags 0x02000000 give 2, so with startSampleOffset 100, an
						// earlier run of 30 samples and s = 5, sample 135 is added.
						int sampleDepends = (sample_flags >> 24) & 0x03;
						
						if (sampleDepends == 0x02)
							trak.addSyncSample(mfhdd.startSampleOffset+mfhdd.trunSampleOffset+s);
							
			
						int compositionTimeOffset = 0;
						if ((tr_flags & 0x800) == 0x800)
						{
							compositionTimeOffset = BufferUtils.byteArrayToInt(trunData, idx, 4);
							idx += 4;
			
						}
						// A composition offset is recorded for every sample, 0 when the run
						// carries none.
						trak.addCTTS(compositionTimeOffset);
					}
					// Later runs in the same fragment continue numbering after this one.
					mfhdd.trunSampleOffset += sample_count;
					
					// Each run becomes one chunk of sample_count samples, using the header's
					// description index.
					trak.addChunk(sample_count,mfhdd.sample_description_index);
					
					long mfhd_base_data_offset = mfhdd.base_data_offset;
					
					// A positive data_offset with no base offset is taken relative to the fragment
					// box start, rebuilt as body start minus 8. Example: a body start of 1008 and
					// a data_offset of 500 give a chunk offset of 1500.
					if (data_offset > 0)
					{
						if (mfhd_base_data_offset <= 0)
							mfhd_base_data_offset = moof.getMoofFileOffset()-8; 
						
					}
					// When base plus offset is not positive, no chunk offset is recorded for this
					// run; doFileoffset is set on the fragment data instead.
					if ((mfhd_base_data_offset + data_offset) > 0)
						trak.addChunkFileOffset(mfhd_base_data_offset + data_offset);
					else
						mfhdd.doFileoffset = true; 
					
					fis.seek(atomDataStart);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else  if (pAtom.isType(Base64.regionMatches(7 * 61, "")))
				{
					// Body length of the dependency child; 4 bytes of version and flags are read
					// next and subtracted below, leaving one byte per sample.
					int datalen = (int)pAtom.getDataSize();
					fis.read(datBytes, 0, 4);
					
					// Stays true when the track can't be resolved; otherwise only the movie's
					// first video track, getVideoTrack(0), is processed.
					boolean isVideo = true;
					QTAtommoov moov = mc.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak trackById = moov.getTrackById(mfhdd.trakId);
						if (trackById != null)
						{
							isVideo = trackById.equals(moov.getVideoTrack(0));
						}
					}

					if (isVideo)
					{
						datalen -= 4;
						if (datalen < 0 || datalen > dataSize)
							throw new Exception("Invalid atom length: " + datalen + " " + dataSize);
						
						byte[] dpData = new byte[datalen];
						fis.read(dpData, 0, datalen);
						
						for(int p=0;p<datalen;p++)
						{
							// Bits 4-5 of each byte; a value of 2 marks a sync sample. p counts
							// from the fragment's first sample and is not offset by earlier runs.
							// Example: byte 0x20 gives 2, so p = 3 with startSampleOffset 100
							// marks sample 103.
							int isLeading = (dpData[p] >> 4) & 0x03;
							if(isLeading == 0x02)
							{
								trak.addSyncSample(mfhdd.startSampleOffset+p);
							}
						}
					}
					
					fis.seek(atomDataStart);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else  if (pAtom.isType(Base64.regionMatches(-8 - 15, "")))
				{
					// A 16-byte identifier comes first, then 4 bytes of version and flags, of
					// which only the flags in bytes 1-3 are kept.
					byte[] uuid = new byte[16];
					fis.read(uuid, 0, 16);
					fis.read(datBytes, 0, 4);
					int flags = BufferUtils.byteArrayToInt(datBytes,1,3);
					
					if (Arrays.equals(UUID_FRAGBOX,uuid))
					{
						PlayReadySampleIndex sampleIndex = new PlayReadySampleIndex();
						sampleIndex.setFlags(flags);
						// Flag 0x1 means the child carries its own algorithm ID (3 bytes), IV size
						// (1 byte) and 16-byte key ID. Otherwise these are copied from the track's
						// PlayReadyTrackInfo, if stbl and that info exist.
						if ((flags & 0x000001) == 0x000001)
						{
							fis.read(datBytes, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(datBytes,0,3);
							fis.read(datBytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(datBytes,0,1);
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							fis.read(keyID,0,keyID.length);
							sampleIndex.setAlgorithmID(algorithmID);
							sampleIndex.setIvSize(ivSize);
							sampleIndex.setKeyID(keyID);
							sampleIndex.setLocalKeyId(true);
						}
						else if (stbl != null)
						{
							PlayReadyTrackInfo playreadyTrakInfo = stbl.getPlayReadyTrackInfo();
							if (playreadyTrakInfo != null)
							{
								sampleIndex.setAlgorithmID(playreadyTrakInfo.getAlgorithmID());
								sampleIndex.setIvSize(playreadyTrakInfo.getIvSize());
								sampleIndex.setKeyID(playreadyTrakInfo.getKeyID());
							}
						}
					
						// One more 4-byte field is skipped; the index covers everything from here
						// to the box end, so size is the body size minus the bytes consumed.
						// Example: a 200-byte body with the local key fields consumes 16+4+20+4 =
						// 44, giving 156; without them it consumes 24, giving 176.
						fis.read(datBytes, 0, 4);
						long filePos = fis.getFilePointer();
						int size = (int)(pAtom.getDataSize()-(filePos-atomDataStart));

						sampleIndex.setFilePos(filePos);
						sampleIndex.setSize(size);
						
						// The index is stored only when the movie track is known; it is keyed by
						// the fragment's first sample, and the context's reference count is raised
						// for it.
						if(moovTrak != null)
						{
							moovTrak.addPlayReadyIndex(mfhdd.startSampleOffset, sampleIndex);
							
							context.incIndexRefCount();
						}
					}
					fis.seek(atomDataStart);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}

				long atomSize = pAtom.getSize();

				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(Base64.regionMatches(847 / 180, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return traf;
	}


	/**
	 * Parses the movie box. Each track child is parsed in full and then added to the movie's track
	 * list, subject to the context's audio and video filters. A user-data child goes to
	 * parseAtomudta, and a child with a matching identifier fills PlayReadyMediaInfo. Children of
	 * other types are skipped.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader fis, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommoov moov = null;
		try
		{
			moov = new QTAtommoov(atom);

			long dataSize = atom.getDataSize();
			for (long i = 0; i < dataSize;)
			{
				QTAtom pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;
				
				long atomDataStart = fis.getFilePointer();
				long atomSize = 0;
				if (pAtom.isType(JSON.subSequence("", -21 - 6)))
				{
					// read track
					QTAtomtrak trak = parseAtomtrak(fis, moov, pAtom, context);
					// A track dropped by these filters is still registered by ID, because
					// parseAtomtrak calls moov.putTrack when it reads the track header. Tracks
					// that are neither audio nor video are always added.
					if (trak.isAudio())
					{
						if (context.isParseAudioTrack())
						{
							moov.addTrak(trak);
						}
					}
					else if (trak.isVideo())
					{
						if (context.isParseVideoTrack())
						{
							moov.addTrak(trak);
						}
					}
					else
					{
						moov.addTrak(trak);
					}
				}
				else if(pAtom.isType(JSON.subSequence("", 918 / 218)))
				{
					moov.setUdtaAtom(parseAtomudta(fis, pAtom, context));
				}
				else if (pAtom.isType(JSON.subSequence("", 644 / 131)))
				{
					// The body starts with a 16-byte identifier and 4 bytes of version and flags,
					// both read before the identifier is compared.
					byte[] uuidData = new byte[16];
					fis.read(uuidData, 0, uuidData.length);
					
					byte[] datBytes = new byte[4];
					fis.read(datBytes, 0, 4);
					if (Arrays.equals(uuidData,UUID_PROTECTIONBOX))
					{
						byte[] systemID = new byte[16];
						fis.read(systemID, 0, systemID.length);
						
						fis.read(datBytes, 0, 4);
						// Length of the trailing extra data; it is checked against the box body
						// size, and extraData stays null when the length is zero or negative.
						int extraDataLen = BufferUtils.byteArrayToInt(datBytes, 0, 4);

						byte[] extraData = null;
						if (extraDataLen > pAtom.getDataSize())
							throw new Exception("Invalid data length: " + extraDataLen + " " + pAtom.getDataSize());
						if (extraDataLen > 0)
						{
							extraData = new byte[extraDataLen];
							fis.read(extraData, 0, extraDataLen);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemID);
						playReadyInfo.setExtraData(extraData);
						moov.setPlayReadyInfo(playReadyInfo);
					}
					// The rewind and skip leave the position at the box end whether or not the
					// identifier matched.
					fis.seek(atomDataStart);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}
				
				atomSize = pAtom.getSize();
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(Base64.regionMatches(88 - 2, "") + atomSize);

			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return moov;
	}


	/**
	 * Parses a track box, sending the media, user-data, track-header and edit-list children to
	 * their parsers and skipping the rest. The track ID and a running track index are assigned
	 * when the header child is read, and the track is registered with the movie by ID at that
	 * moment.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fis, QTAtommoov moov, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomtrak trak = null;
		try
		{
			trak = new QTAtomtrak(atom);

			byte[] datBytes = new byte[4];

			long dataSize = atom.getDataSize();
			for (long i = 0; i < dataSize;)
			{

				QTAtom pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;
				
				if (pAtom.isType(Base64.regionMatches(44 + 62, "")))
				{
					// read media info
					trak.setMdiaAtom(parseAtommdia(fis, pAtom, context));
				}
				else if (pAtom.isType(JSON.subSequence("", 591 / 87)))
				{
					// read user data
					QTAtomudta udta = parseAtomudta(fis, pAtom, context);
					trak.setUdtaAtom(udta);
				}
				else if (pAtom.isType(Base64.regionMatches(87 + 45, "")))
				{
					// read track header
					QTAtomtkhd tkhd = parseAtomtkhd(fis, pAtom, context);
					trak.setTkhdAtom(tkhd);
					int trackID = (int)tkhd.getTrackId();
					trak.setTrackId(trackID);
					// The context counter gives each track header an index in parse order,
					// including tracks that the movie-level filters later leave out of the list.
					trak.setTrackIndex(context.getAndIncTrackIndex());
					
					// Registering by ID lets fragment parsing find this track even when
					// parseAtommoov doesn't add it to its list.
					moov.putTrack(trackID, trak);
				}
				else if (pAtom.isType(JSON.subSequence("", 79 + 97)))
				{
					// read edit list container
					parseAtomedts(fis, pAtom, trak, context);
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}

				long atomSize = pAtom.getSize();
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(Base64.regionMatches(17 * 13, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return trak;
	}

	/**
	 * Reads edit-list entries into the track, one QTEditListEntry each. The start position is
	 * saved so the finally block leaves the reader at the box end both on return and when an
	 * exception propagates.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader fis, QTAtom atom, QTAtomtrak trak, QTParseContext context) throws Exception
	{
		QTAtomedts edts = null;
		long prevPos = fis.getFilePointer();
		try
		{

			edts = new QTAtomedts(atom);

			byte[] datBytes = new byte[4];

			long dataSize = atom.getDataSize();
			for (long i = 0; i < dataSize;)
			{

				QTAtom pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;

				if (pAtom.isType(Base64.regionMatches(70 + 71, "")))
				{
					// As read here, each entry is 12 bytes: a 4-byte duration, a 4-byte signed
					// media time and a 4-byte rate.
					fis.read(datBytes, 0, 1);
					int elstVersion = datBytes[0] & 0xff;
					
					fis.read(datBytes, 0, 3);
					int elstFlags = BufferUtils.byteArrayToInt(datBytes,0,3);
					
					fis.read(datBytes, 0, 4);
					int entrycount = BufferUtils.byteArrayToInt(datBytes,0,4);
					for(int c=0;c<entrycount;c++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						
						fis.read(datBytes, 0, 4);
						long trackDuration = BufferUtils.byteArrayToLong(datBytes,0,4);
						
						fis.read(datBytes, 0, 4);
						int mediaTime = BufferUtils.byteArrayToInt(datBytes,0,4);
						fis.read(datBytes, 0, 4);
						// The rate is 16.16 fixed point: 0x00010000 becomes 1.0 and 0x00008000
						// becomes 0.5.
						double mediaRate = (double)BufferUtils.byteArrayToInt(datBytes,0,4)/(double)0x10000;

						entry.trackDuration = trackDuration;
						entry.mediaTime = mediaTime;
						entry.mediaRate = mediaRate;
						
						trak.addEditListEntry(entry);
					}
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}

				long atomSize = pAtom.getSize();
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(JSON.subSequence("", 52 - -40) + atomSize);

			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs on success and on failure, so callers always find the reader at the end of this
			// box.
			fis.seek(prevPos);
			skipBytesLong(fis, atom.getDataSize());
		}

		return edts;
	}

	/**
	 * Reads the track header's fields into QTAtomtkhd. The loop body runs once and breaks, and the
	 * finally block then rewinds and skips the body, so any trailing bytes are never read.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fis, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomtkhd tkhd = null;
		long prevPos = fis.getFilePointer();
		try
		{

			tkhd = new QTAtomtkhd(atom);

			byte[] datBytes = new byte[4];
			byte[] datBytes8b = new byte[8];

			long dataSize = atom.getDataSize();
			for (long i = 0; i < dataSize;)
			{

				fis.read(datBytes, 0, 1);
				int verInt = datBytes[0] & 0xff;
				fis.read(datBytes, 0, 3);
				int flags = BufferUtils.byteArrayToInt(datBytes, 0, 3);

				tkhd.setFlags(flags);

				// Any nonzero version uses 8-byte creation, modification and duration fields;
				// version 0 uses 4-byte ones. Both layouts skip 4 bytes between the track ID and
				// the duration.
				if (verInt > 0)
				{
					fis.read(datBytes8b, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(datBytes8b, 0, 8);
					tkhd.setCreationTime(creationTime);

					fis.read(datBytes8b, 0, 8);
					long modificationTime = BufferUtils.byteArrayToLong(datBytes8b, 0, 8);
					tkhd.setModificationTime(modificationTime);

					fis.read(datBytes, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(datBytes, 0, 4);
					tkhd.setTrackId(trackId);

					fis.seek(fis.getFilePointer()+4);

					fis.read(datBytes8b, 0, 8);
					long duration = BufferUtils.byteArrayToLong(datBytes8b, 0, 8);
					tkhd.setDuration(duration);
					
				}
				else
				{
					fis.read(datBytes, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(datBytes, 0, 4);
					tkhd.setCreationTime(creationTime);

					fis.read(datBytes, 0, 4);
					long modificationTime = BufferUtils.byteArrayToLong(datBytes, 0, 4);
					tkhd.setModificationTime(modificationTime);

					fis.read(datBytes, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(datBytes, 0, 4);
					tkhd.setTrackId(trackId);

					fis.seek(fis.getFilePointer()+4);

					fis.read(datBytes, 0, 4);
					long duration = BufferUtils.byteArrayToLong(datBytes, 0, 4);
					tkhd.setDuration(duration);
				}
				
				// 8 bytes after the duration are skipped to reach layer, alternate group and
				// volume, 2 bytes each.
				fis.seek(fis.getFilePointer()+8);
				
				fis.read(datBytes, 0, 2);
				int layer = BufferUtils.byteArrayToInt(datBytes, 0, 2);
				tkhd.setLayer(layer);
				
				fis.read(datBytes, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(datBytes, 0, 2);
				tkhd.setAlternateGroup(alternateGroup);
				
				fis.read(datBytes, 0, 2);
				int volume = BufferUtils.byteArrayToInt(datBytes, 0, 2);
				tkhd.setVolume(volume);

				// 2 bytes after the volume, then 36 more, are skipped to reach width and height.
				fis.seek(fis.getFilePointer()+2);

				fis.seek(fis.getFilePointer()+36);
				

				fis.read(datBytes, 0, 4);
				// Width and height are 16.16 fixed point; the shift keeps the integer part, so
				// 0x02800000 becomes 640.
				long trackWidth = BufferUtils.byteArrayToLong(datBytes, 0, 4)>>16;
				tkhd.setTrackWidth(trackWidth);

				fis.read(datBytes, 0, 4);
				long trackHeight = BufferUtils.byteArrayToLong(datBytes, 0, 4)>>16;
				tkhd.setTrackHeight(trackHeight);
				
				break;

			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{		
			fis.seek(prevPos);
			skipBytesLong(fis, atom.getDataSize());
		}
		return tkhd;
	}

	/**
	 * Parses the media box. A header child gives timescale, duration and language, a second child
	 * gives a 4-byte subtype string, and the media-information child goes to parseAtomminf. The
	 * two field children are read from their body start and then rewound and skipped by their
	 * declared size.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader fis, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommdia mdia = null;
		try
		{

			mdia = new QTAtommdia(atom);

			byte[] datBytes = new byte[4];
			long dataSize = atom.getDataSize();
			for (long i = 0; i < dataSize;)
			{

				QTAtom pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;
								
				if (pAtom.isType(JSON.subSequence("", 33 * 55)))
				{
					long atomDataPos = fis.getFilePointer();
					
					fis.read(datBytes, 0, 1);
					int version = datBytes[0] & 0xff;
					fis.seek(fis.getFilePointer()+3);
					
					// Version 1 skips two 8-byte time fields and reads an 8-byte duration; any
					// other version skips two 4-byte fields and reads a 4-byte duration. The
					// timescale is 4 bytes in both cases.
					if(version == 1)
						fis.seek(fis.getFilePointer()+16);
					else
						fis.seek(fis.getFilePointer()+8);

					long timescale = 0;
					{
						fis.read(datBytes, 0, 4);
						long timeScale = BufferUtils.byteArrayToLong(datBytes, 0, 4);
						timescale = timeScale;
					}

					long duration;
					if(version == 1)
					{
						byte[] datBytes64 = new byte[8];
						fis.read(datBytes64, 0, 8);
						duration = BufferUtils.byteArrayToLong(datBytes64, 0, 8);
					}
					else
					{
						fis.read(datBytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(datBytes, 0, 4);
					}
					
					mdia.setTimescale(timescale);
					mdia.setDuration(duration);

					fis.read(datBytes, 0, 2);
					// The 2-byte language field is stored as an int without further unpacking.
					long language = BufferUtils.byteArrayToInt(datBytes, 0, 2);
					mdia.setLanguage((int)language);

					fis.seek(atomDataPos);
					
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(JSON.subSequence("", 63 * 33)))
				{
					long atomDataPos = fis.getFilePointer();
					
					// The subtype lies 8 bytes into the body.
					fis.seek(fis.getFilePointer()+8);

					fis.read(datBytes, 0, 4);
					String subType = new String(datBytes,JSON.subSequence("", 62 - -45));
					mdia.setSubType(subType);
					
					fis.seek(atomDataPos);
					
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (
						pAtom.isType(JSON.subSequence("", 39 - 9))
					)
				{
					mdia.setMinfAtom(parseAtomminf(fis, pAtom, context));
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}

				long atomSize = pAtom.getSize();
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(Base64.regionMatches(61 * 17, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return mdia;
	}

	/**
	 * Parses the media-information box in two passes over the same children. The first pass only
	 * sets the minf type from whichever child type it recognises. The second pass parses the
	 * sample table with that type, so the table parser knows the media kind even when the child
	 * that sets the type comes after it.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader fis, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomminf minf = null;
		try
		{
			minf = new QTAtomminf(atom);

			QTAtom pAtom = null;
	
			long startPos = fis.getFilePointer();

			long dataSize = atom.getDataSize();
			// first pass: determine the media type
			for (long i = 0; i < dataSize;)
			{
				pAtom = readAtomHeader(fis);
				
				// If more than one recognised child appears, the last one decides the type.
				if(pAtom.isType(Base64.regionMatches(-45 - -26, "")))
				{
					minf.setMinfType(Base64.regionMatches(23 * 29, ""));
				}
				else if (pAtom.isType(JSON.subSequence("", -33 - 31)))
				{
					minf.setMinfType(Base64.regionMatches(15 * 15, ""));
				}
				else if (pAtom.isType(JSON.subSequence("", -9 - -56)))
				{
					minf.setMinfType(Base64.regionMatches(9 * 47, ""));
				}
				else if (pAtom.isType(Base64.regionMatches(7 * 57, "")))
				{
					minf.setMinfType(JSON.subSequence("", 31 * 37));
				}
				else if (pAtom.isType(JSON.subSequence("", 63 - -46)))
				{
					minf.setMinfType(JSON.subSequence("", 122 - 66));
				}
			    
			    skipBytesLong(fis, pAtom.getDataSize());
				
				long atomSize = pAtom.getSize();
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(JSON.subSequence("", 630 / 191) + atomSize);
			}
			
			// Back to the first child, so the second pass sees every child again.
			fis.seek(startPos);

			// second pass: parse the sample table with the known media type
			for (long i = 0; i < dataSize;)
			{

				pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;

				if (pAtom.isType(JSON.subSequence("", 6 - 8)))
				{
					minf.setStblAtom(parseAtomstbl(fis, pAtom, minf.getMinfType(), context));
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}
							
				long atomSize = pAtom.getSize();
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(JSON.subSequence("", 31 * 47) + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return minf;
	}

	/**
	 * Parses the sample table box. Each index child becomes a typed buffer on QTAtomstbl:
	 * time-to-sample, sync samples, sample-to-chunk, sample sizes, chunk offsets and composition
	 * offsets. The description child yields per-entry codec data, frame size, audio settings and
	 * text setup, with minfType choosing the layout. Each child ends with a rewind to its body
	 * start and a skip of its declared size.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fis, QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomstbl stbl = null;
		try
		{
			stbl = new QTAtomstbl(atom);

			byte[] datBytes = new byte[4];
			byte[] datBytes8b = new byte[8];
			
			long dataSize = atom.getDataSize();
			for (long i = 0; i < dataSize;)
			{

				QTAtom pAtom = readAtomHeader(fis);
				if (pAtom == null)
					break;
				
				if (pAtom.isType(Base64.regionMatches(9 - 16, "")))
				{
					long atombodypos = fis.getFilePointer();

					// Skips the 4 bytes of version and flags; the entry count follows, and the
					// 8-byte entries start right after it.
					fis.seek(fis.getFilePointer()+4);
					
					fis.read(datBytes, 0, 4);
					int count = BufferUtils.byteArrayToInt(datBytes);

					if (count > 0)
					{
						// count * 8 is int arithmetic; a wrap to a negative value is rejected
						// below, as is any table larger than the whole sample-table body.
						int totalSize = count * 8;

						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.subSequence("", 36 - 39)+pAtom+JSON.subSequence("", 54 - -14)+totalSize+""+atom.getDataSize());

						IRandomAccessReader fisS = context.getIndexFilePtr();
						int bufferSize = context.getIndexBufferSize();
						IFastIntBuffer timeToSampleData = null;
						// A table larger than the context's buffer size is paged from the separate
						// index reader, starting at the current file position, which is the first
						// entry, and only a buffer is allocated now. Smaller tables, or any table
						// when there is no index reader, are read whole into memory. Each paged
						// table raises the context's reference count.
						if ((fisS != null) && (totalSize > bufferSize))
						{
							timeToSampleData = new FastIntBuffer();
							
							timeToSampleData.setName(minfType+JSON.subSequence("", 51 * 53));
							timeToSampleData.setEntrySize(8);
							timeToSampleData.setDataSize(4);
							timeToSampleData.setBufferSize(bufferSize);
							timeToSampleData.setRandomAccessReader(fisS);
							timeToSampleData.setRandomAccessReaderStartPos(fis.getFilePointer());
							timeToSampleData.setTotalSize(totalSize);
							timeToSampleData.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							timeToSampleData = new FastIntDirect();
							timeToSampleData.setName(minfType+Base64.regionMatches(41 * 31, ""));
							timeToSampleData.setEntrySize(8);
							timeToSampleData.setDataSize(4);
							
							byte[] data = new byte[totalSize];
							fis.read(data, 0, data.length);
							timeToSampleData.setData(data);
						}
						stbl.setTimeToSample(timeToSampleData);
					}
					fis.seek(atombodypos);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(Base64.regionMatches(12 + 37, "")))
				{
					long atombodypos = fis.getFilePointer();
					
					fis.seek(fis.getFilePointer()+4);
					
					fis.read(datBytes, 0, 4);
					int count = BufferUtils.byteArrayToInt(datBytes);
					// A zero count is replaced by what the body can hold after 8 bytes of version,
					// flags and count, at 4 bytes per entry. Example: a 48-byte body gives 10.
					if (count == 0)
					{
						count = (int)((pAtom.getDataSize()-8)/4);
					}
					
					if (count > 0)
					{
						int totalSize = count * 4;

						IRandomAccessReader fisS = context.getIndexFilePtr();
						int bufferSize = context.getIndexBufferSize();
						IFastLongBuffer syncSampleData = null;
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.subSequence("", 363 / 118)+pAtom+JSON.subSequence("", 53 * 23)+totalSize+""+atom.getDataSize());
						
						if ((fisS != null) && (totalSize > bufferSize))
						{
							syncSampleData = new FastLongBuffer();
							
							syncSampleData.setName(minfType+JSON.subSequence("", 316 / 47));
							syncSampleData.setEntrySize(4);
							syncSampleData.setDataSize(4);
							syncSampleData.setBufferSize(bufferSize);
							syncSampleData.setRandomAccessReader(fisS);
							syncSampleData.setRandomAccessReaderStartPos(fis.getFilePointer());
							syncSampleData.setTotalSize(totalSize);
							syncSampleData.allocateBuffer();
							// Among the paged tables, only the sync-sample table gets
							// generateIndex after allocation.
							syncSampleData.generateIndex();
							context.incIndexRefCount();
						}
						else
						{
							syncSampleData = new FastLongDirect();
							syncSampleData.setName(minfType+JSON.subSequence("", 117 + 33));
							syncSampleData.setEntrySize(4);
							syncSampleData.setDataSize(4);
							
							byte[] data = new byte[totalSize];
							fis.read(data, 0, data.length);
							syncSampleData.setData(data);
						}
						stbl.setSyncSamples(syncSampleData);
					}
					
					fis.seek(atombodypos);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(JSON.subSequence("", 682 / 150)))
				{
					// sample-to-chunk table, 12 bytes per entry
					long atombodypos = fis.getFilePointer();

					fis.seek(fis.getFilePointer()+4);

					fis.read(datBytes, 0, 4);
					int count = BufferUtils.byteArrayToInt(datBytes);

					if (count > 0)
					{
						// 12 bytes per entry; the same paging rule as for the time-to-sample
						// table.
						int totalSize = count * 12;
						IRandomAccessReader fisS = context.getIndexFilePtr();
						int bufferSize = context.getIndexBufferSize();

						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.regionMatches(104 + 124, "")+pAtom+JSON.subSequence("", 508 / 75)+totalSize+""+atom.getDataSize());

						IFastIntBuffer sampleToChunkData = null;
						if ((fisS != null) && (totalSize > bufferSize))
						{
							sampleToChunkData = new FastIntBuffer();
							sampleToChunkData.setName(minfType+Base64.regionMatches(41 - -50, ""));
							sampleToChunkData.setEntrySize(12);
							sampleToChunkData.setDataSize(4);
							sampleToChunkData.setBufferSize(bufferSize);
							sampleToChunkData.setRandomAccessReader(fisS);
							sampleToChunkData.setRandomAccessReaderStartPos(fis.getFilePointer());
							sampleToChunkData.setTotalSize(totalSize);
							sampleToChunkData.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							sampleToChunkData = new FastIntDirect();
							sampleToChunkData.setName(minfType+JSON.subSequence("", 60 + 90));
							sampleToChunkData.setEntrySize(12);
							sampleToChunkData.setDataSize(4);
		
							byte[] data = new byte[totalSize];
							fis.read(data, 0, data.length);
							sampleToChunkData.setData(data);
						}
						stbl.setSampleToChunk(sampleToChunkData);
					}
					
					fis.seek(atombodypos);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(JSON.subSequence("", 66 + 63)))
				{
					long atombodypos = fis.getFilePointer();

					fis.seek(fis.getFilePointer()+4);

					fis.read(datBytes, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(datBytes);
					// A nonzero value is one size shared by all samples, and no table follows;
					// zero means a count and 4-byte sizes follow. setSampleCount is called only in
					// the table case.
					if (sampleSize != 0)
					{
						stbl.setSampleSize(sampleSize);
					}
					else
					{
						fis.read(datBytes, 0, 4);
						int count = BufferUtils.byteArrayToInt(datBytes);

						int totalSize = count * 4;

						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.subSequence("", 13 * 33)+pAtom+JSON.subSequence("", 22 - 15)+totalSize+""+atom.getDataSize());

						if (count > 0)
						{
							IRandomAccessReader fisS = context.getIndexFilePtr();
							int bufferSize = context.getIndexBufferSize();
		
							IFastIntBuffer sampleSizeData = null;
							if ((fisS != null) && (totalSize > bufferSize))
							{
								sampleSizeData = new FastIntBuffer();
								sampleSizeData.setName(minfType+Base64.regionMatches(37 * 51, ""));
								sampleSizeData.setEntrySize(4);
								sampleSizeData.setDataSize(4);
								sampleSizeData.setBufferSize(bufferSize);
								sampleSizeData.setRandomAccessReader(fisS);
								sampleSizeData.setRandomAccessReaderStartPos(fis.getFilePointer());
								sampleSizeData.setTotalSize(totalSize);
								sampleSizeData.allocateBuffer();
								context.incIndexRefCount();
							}
							else
							{
								sampleSizeData = new FastIntDirect();
								sampleSizeData.setName(minfType+Base64.regionMatches(561 / 129, ""));
								sampleSizeData.setEntrySize(4);
								sampleSizeData.setDataSize(4);
			
								byte[] data = new byte[totalSize];
								fis.read(data, 0, data.length);
								sampleSizeData.setData(data);
							}
							stbl.setSampleSizes(sampleSizeData);
							stbl.setSampleCount(count);
						}
					}
					fis.seek(atombodypos);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(Base64.regionMatches(4 - -58, "")) || pAtom.isType(JSON.subSequence("", 39 * 43)))
				{
					long atombodypos = fis.getFilePointer();
					
					fis.seek(fis.getFilePointer()+4);
					
					fis.read(datBytes, 0, 4);
					int count = BufferUtils.byteArrayToInt(datBytes);

					// 64-bit offsets for one of the two types, 32-bit for the other
					int entrySize = pAtom.isType(Base64.regionMatches(10 - -31, "")) ? 8 : 4;

					if (count > 0)
					{
						int totalSize = count * entrySize;
	
						IRandomAccessReader fisS = context.getIndexFilePtr();
						int bufferSize = context.getIndexBufferSize();
						IFastLongBuffer chunkOffsetData = null;
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.regionMatches(17 * 27, "")+pAtom+Base64.regionMatches(3 * 57, "")+totalSize+""+atom.getDataSize());
						
						if ((fisS != null) && (totalSize > bufferSize))
						{
							chunkOffsetData = new FastLongBuffer();
	
							chunkOffsetData.setName(minfType+Base64.regionMatches(52 + 14, ""));
							chunkOffsetData.setEntrySize(entrySize);
							chunkOffsetData.setDataSize(entrySize);
							chunkOffsetData.setBufferSize(bufferSize);
							chunkOffsetData.setRandomAccessReader(fisS);
							chunkOffsetData.setRandomAccessReaderStartPos(fis.getFilePointer());
							chunkOffsetData.setTotalSize(totalSize);
							chunkOffsetData.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							chunkOffsetData = new FastLongDirect();
							chunkOffsetData.setName(minfType+Base64.regionMatches(93 - 25, ""));
							chunkOffsetData.setEntrySize(entrySize);
							chunkOffsetData.setDataSize(entrySize);
							
							byte[] data = new byte[totalSize];
							fis.read(data, 0, data.length);
							chunkOffsetData.setData(data);
						}
						stbl.setChunkOffsets(chunkOffsetData);
					}
					fis.seek(atombodypos);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(JSON.subSequence("", 63 - 59)))
				{
					long atomDataPos = fis.getFilePointer();
					
					fis.seek(fis.getFilePointer()+4);

					fis.read(datBytes, 0, 4);
					int count = BufferUtils.byteArrayToInt(datBytes);
					
					// Each description entry starts with a 4-byte length and a 4-byte type.
					// lenPerImageDesc counts the bytes consumed within the entry so the nested
					// walks know how much remains, and descPos marks the byte after the 8-byte
					// entry header.
					for (int ii = 0; ii < count; ii++)
					{
						int lenPerImageDesc = 0;

						fis.read(datBytes, 0, 4);
						lenPerImageDesc += 4;
						int descLen = BufferUtils.byteArrayToInt(datBytes);
						
						fis.read(datBytes, 0, 4);
						lenPerImageDesc +=4;
						
						String descType = new String(datBytes,Base64.regionMatches(589 / 120, ""));
						// The type of every entry is recorded, whatever its layout.
						stbl.addDataType(descType);
						
						long descPos = fis.getFilePointer();
						
						AVCCData avccData=null;
						HVCCData hvccData=null;
						ESDSData esdsData=null;
						
						// Text description: fixed fields read in order, with textBox taking 2
						// bytes for each element of the array that QTTX3GData allocates.
						if (descType.equals(Base64.regionMatches(-32 - -56, "")))
						{
							QTTX3GData tx3g = new QTTX3GData();
							fis.read(datBytes, 0, 4);
							lenPerImageDesc +=4;
							tx3g.reserved1 = BufferUtils.byteArrayToInt(datBytes,0,4);

							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							tx3g.reserved2 = BufferUtils.byteArrayToInt(datBytes,0,2);

							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							tx3g.dataRefIndex = BufferUtils.byteArrayToInt(datBytes,0,2);

							fis.read(datBytes, 0, 4);
							lenPerImageDesc +=4;
							tx3g.displayFlags = BufferUtils.byteArrayToInt(datBytes,0,4);

							fis.read(datBytes, 0, 1);
							lenPerImageDesc +=1;
							tx3g.justificationHoriz = BufferUtils.byteArrayToInt(datBytes,0,1);

							fis.read(datBytes, 0, 1);
							lenPerImageDesc +=1;
							tx3g.justificationVert = BufferUtils.byteArrayToInt(datBytes,0,1);

							fis.read(datBytes, 0, 4);
							lenPerImageDesc +=4;
							tx3g.backgroundColor = BufferUtils.byteArrayToLong(datBytes,0,4);
							
							for(int iii=0;iii<tx3g.textBox.length;iii++)
							{
								fis.read(datBytes, 0, 2);
								lenPerImageDesc +=2;
								tx3g.textBox[iii] = BufferUtils.byteArrayToInt(datBytes,0,2);
							}

							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							tx3g.startChar = BufferUtils.byteArrayToInt(datBytes,0,2);

							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							tx3g.endChar = BufferUtils.byteArrayToInt(datBytes,0,2);

							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							tx3g.fontId = BufferUtils.byteArrayToInt(datBytes,0,2);

							fis.read(datBytes, 0, 1);
							lenPerImageDesc +=1;
							tx3g.faceStyleFlags = BufferUtils.byteArrayToInt(datBytes,0,1);

							fis.read(datBytes, 0, 1);
							lenPerImageDesc +=1;
							tx3g.fontSize = BufferUtils.byteArrayToInt(datBytes,0,1);
							
							fis.read(datBytes, 0, 4);
							lenPerImageDesc +=4;
							tx3g.textColor = BufferUtils.byteArrayToLong(datBytes,0,4);

							// The extension is read only when at least 8 bytes of the entry
							// remain; each font record is a 2-byte ID, a 1-byte name length and
							// the name.
							if((descLen-lenPerImageDesc)>=8)
							{
								fis.read(datBytes, 0, 4);
								lenPerImageDesc +=4;
								@SuppressWarnings("unused")
								int displayFlags = BufferUtils.byteArrayToInt(datBytes);
								
								fis.read(datBytes, 0, 4);
								lenPerImageDesc +=4;
								@SuppressWarnings("unused")
								String positionBox = new String(datBytes,Base64.regionMatches(27 - -54, ""));
								
								fis.read(datBytes, 0, 2);
								lenPerImageDesc +=2;
								int fontCount = BufferUtils.byteArrayToInt(datBytes,0,2);
								for(int iiii=0;iiii<fontCount;iiii++)
								{
									try
									{
										QTTX3GFont font = new QTTX3GFont();
										fis.read(datBytes, 0, 2);
										lenPerImageDesc +=2;
										font.fontId = BufferUtils.byteArrayToInt(datBytes,0,2);
										fis.read(datBytes, 0, 1);
										lenPerImageDesc +=1;
										int len = BufferUtils.byteArrayToInt(datBytes,0,1);
										byte[] fontBytes = new byte[len];
										fis.read(fontBytes, 0, fontBytes.length);
										font.fontName = new String(fontBytes,JSON.subSequence("", 45 - -53));
										tx3g.fonts.put(new Integer(font.fontId), font);
									}
									catch (Exception e)
									{
										// A failing font record is logged with the client ID, and
										// the loop goes on to the next font instead of aborting
										// the description.
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.regionMatches(912 / 190, "")+context.getClientId()+Base64.regionMatches(545 / 96, ""), e);
									}
								}
							}
														
							stbl.setTX3GData(tx3g);
						}
						// Video layout: after 24 skipped bytes come a 2-byte width and height,
						// then two 16.16 resolutions of which only the integer part is kept
						// (0x00480000 gives 72).
						if (minfType.equals(Base64.regionMatches(63 - -18, "")))
						{
							fis.seek(fis.getFilePointer()+24);
							lenPerImageDesc = lenPerImageDesc+24;

							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							int width = BufferUtils.byteArrayToInt(datBytes,0,2);
							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							int height = BufferUtils.byteArrayToInt(datBytes,0,2);

							fis.read(datBytes, 0, 4);
							lenPerImageDesc +=4;
							int horizontalResolution = BufferUtils.byteArrayToInt(datBytes,0,4)>>16;
							fis.read(datBytes, 0, 4);
							lenPerImageDesc +=4;
							int verticalResolution = BufferUtils.byteArrayToInt(datBytes,0,4)>>16;

							fis.seek(fis.getFilePointer()+4);
							lenPerImageDesc +=4;

							fis.read(datBytes, 0, 2);
							lenPerImageDesc +=2;
							int framesPerSample = BufferUtils.byteArrayToInt(datBytes,0,2);
							
							stbl.setFrameWidth(width);
							stbl.setFrameHeight(height);
							// The display size starts equal to the coded size and is replaced
							// below only if a decoded codec config reports positive dimensions.
							stbl.setDisplayWidth(width);
							stbl.setDisplayHeight(height);
							stbl.setHorizontalResolution(horizontalResolution);
							stbl.setVerticalResolution(verticalResolution);
							stbl.setFramesPerSample(framesPerSample);
							
							// 32 + 4 bytes are skipped to reach the first child box of the entry.
							fis.seek(fis.getFilePointer()+32);
							lenPerImageDesc += 32;
							fis.seek(fis.getFilePointer()+4);
							lenPerImageDesc += 4;

							int max = 100;
							int cnt = 0;
							// Walks the entry's child boxes while at least a header's worth, 8
							// bytes, of descLen remains.
							while (true)
							{
								if((descLen-lenPerImageDesc)<8)
									break;
								fis.read(datBytes, 0, 4);
								lenPerImageDesc +=4;
								int len = BufferUtils.byteArrayToInt(datBytes);
								
								fis.read(datBytes, 0, 4);
								lenPerImageDesc +=4;
								String compre = new String(datBytes,Base64.regionMatches(102 - 50, ""));
								long compreBase = fis.getFilePointer();
								
								cnt++;

								// Logs once, at the 100th child; the count does not stop the loop.
								if (cnt == max)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.regionMatches(948 / 184, "")+fis.getPath()+JSON.subSequence("", -51 - -37)+compre+""+cnt+Base64.regionMatches(47 + 65, "")+minfType);
								}

								if (compre.equals(JSON.subSequence("", 61 - -8)))
								{
									long avccPos = fis.getFilePointer();
									if(len < 0 || len > atom.getDataSize())
										throw new Exception(Base64.regionMatches(47 * 19, "")+compre+JSON.subSequence("", 584 / 138)+len+""+atom.getDataSize());
									
									byte[] avccBytes = new byte[len-8];
									fis.read(avccBytes, 0, avccBytes.length);

									// After the whole body is copied, the reader returns to body
									// start + 1 to read the single-byte profile, compatibility and
									// level fields.
									fis.seek(avccPos+1);
									
									fis.read(datBytes, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(datBytes,0,1);
		
									fis.read(datBytes, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(datBytes,0,1);
		
									fis.read(datBytes, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(datBytes,0,1);

									avccData = new AVCCData();
									avccData.setCodecSpecificBytes(avccBytes);
									avccData.setLevel(avcLevel);
									avccData.setProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
									
									// Decoding is best effort: any exception leaves the frame rate
									// and display size at their earlier values.
									try
									{
										if (avccBytes != null)
										{
											H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(avccBytes, 0);
											if (configInfo != null)
											{
												if (configInfo.frameRate > 0)
													stbl.setFrameRate(configInfo.frameRate);
												if ((configInfo.displayWidth > 0) && (configInfo.displayHeight > 0))
												{
													stbl.setDisplayWidth(configInfo.displayWidth);
													stbl.setDisplayHeight(configInfo.displayHeight);
												}
											}
										}
									}
									catch (Exception e)
									{
										// undecodable codec config is ignored
									}
								}
								else if (compre.equals(JSON.subSequence("", -65 - -25)))
								{
									if(len < 0 || len > atom.getDataSize())
										throw new Exception(Base64.regionMatches(-10 + 16, "")+compre+Base64.regionMatches(448 / 129, "")+len+""+atom.getDataSize());
									
									byte[] hvccBytes = new byte[len-8];
									fis.read(hvccBytes, 0, len-8);

									hvccData = new HVCCData();
									hvccData.setCodecSpecificBytes(hvccBytes);
									
									try
									{
										if (hvccBytes != null)
										{
											H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(hvccBytes, 0, hvccBytes.length);
											if (configInfo != null)
											{
												if (configInfo.getFrameRate() > 0)
													stbl.setFrameRate(configInfo.getFrameRate());

												int w = configInfo.getDisplayWidth();
												int h = configInfo.getDisplayHeight();

												// Level and profile here come from the decoded
												// config, not from raw bytes as in the branch above.
												hvccData.setLevel(configInfo.getLevel());
												hvccData.setProfile(configInfo.getProfile());

												if ((w > 0) && (h > 0))
												{
													stbl.setDisplayWidth(w);
													stbl.setDisplayHeight(h);
												}
											}
										}
									}
									catch (Exception e)
									{
										// undecodable codec config is ignored
									}
								}
								else if (compre.equals(JSON.subSequence("", -8 - -45)))
								{
									// The child goes to parseAtomsinf as a QTAtom built here,
									// starting 8 bytes back, with size len and an 8-byte header.
									stbl.setSinfAtom(parseAtomsinf(fis,new QTAtom(compre,fis.getFilePointer()-8,len,8),minfType,context));
								}
								
								// Re-syncs to the end of this child by its declared length,
								// however much the branch read. A length of 8 or less would not
								// move forward, so the walk stops with a warning.
								fis.seek(compreBase+len-8);
								lenPerImageDesc = lenPerImageDesc+len-8;
								if ((len-8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.regionMatches(796 / 243, "")+fis.getPath()+JSON.subSequence("", 33 * 45)+minfType+""+compre);
									break;
								}
							}
						}
						else if (minfType.equals(Base64.regionMatches(58 + 124, "")))
						{
							// Audio layout: 8 bytes are skipped, then a 2-byte version, then 6
							// more skipped bytes. After these come channels, sample size,
							// compression ID, packet size and the 16.16 sample rate as two 2-byte
							// halves.
							fis.seek(fis.getFilePointer()+8);
							lenPerImageDesc += 8;
							
							fis.read(datBytes, 0, 2);
							lenPerImageDesc += 2;
							int version = BufferUtils.byteArrayToInt(datBytes,0,2);
							fis.seek(fis.getFilePointer()+6);
							lenPerImageDesc += 6;
							
							fis.read(datBytes, 0, 2);
							lenPerImageDesc += 2;
							int numChannels = BufferUtils.byteArrayToInt(datBytes,0,2);
							fis.read(datBytes, 0, 2);
							lenPerImageDesc += 2;
							int sampleSize = BufferUtils.byteArrayToInt(datBytes,0,2);
							fis.read(datBytes, 0, 2);
							lenPerImageDesc += 2;
							int audioCompressionId = BufferUtils.byteArrayToInt(datBytes,0,2);
							fis.read(datBytes, 0, 2);
							lenPerImageDesc += 2;
							int audioPacketSize = BufferUtils.byteArrayToInt(datBytes,0,2);
							fis.read(datBytes, 0, 2);
							lenPerImageDesc += 2;
							int sampleRateWhole = BufferUtils.byteArrayToInt(datBytes,0,2);
							fis.read(datBytes, 0, 2);
							lenPerImageDesc += 2;
							int sampleRateFraction = BufferUtils.byteArrayToInt(datBytes,0,2);
							
							// Version 1 adds 16 bytes, all skipped. Version 2 adds 36: an 8-byte
							// double sample rate and a 4-byte channel count are read, the count
							// replacing the earlier one, and the other 20 bytes are skipped.
							if(version==1)
							{
								fis.seek(fis.getFilePointer()+16);
								lenPerImageDesc += 16;
							}
							else if(version==2)
							{
								int ver2Len1 = 0;
								int ver2LenAll = 36;

								fis.seek(fis.getFilePointer()+4);
								ver2Len1 += 4;
								lenPerImageDesc += 4;
								
								fis.read(datBytes8b, 0, 8);
								ver2Len1 += 8;
								lenPerImageDesc += 8 ;
								@SuppressWarnings("unused")
								double sampleRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(datBytes8b,0,8));
								
								fis.read(datBytes, 0, 4);
								ver2Len1 += 4;
								lenPerImageDesc += 4;
								numChannels = BufferUtils.byteArrayToInt(datBytes,0,4);
								
								fis.seek(fis.getFilePointer()+(ver2LenAll-ver2Len1));
								lenPerImageDesc += (ver2LenAll-ver2Len1);
							}

							stbl.setAudioChannels(numChannels);
							// Only the integer half of the sample rate is stored; the fraction
							// half is not used.
							stbl.setSampleRate(sampleRateWhole);
							
							int max = 100;
							int cnt = 0;
							while (true)
							{
								if((descLen-lenPerImageDesc)<8)
									break;
								fis.read(datBytes, 0, 4);
								lenPerImageDesc += 4;
								int len = BufferUtils.byteArrayToInt(datBytes);
								
								fis.read(datBytes, 0, 4);
								lenPerImageDesc += 4;
								String compre = new String(datBytes,JSON.subSequence("", 1073 / 191));
								
								long currentLen = fis.getFilePointer();
								
								cnt++;
								
								if (cnt == max)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.subSequence("", 52 + 19)+fis.getPath()+Base64.regionMatches(2 + 111, "")+compre+""+cnt+Base64.regionMatches(53 + 7, "")+minfType);
								}
								
								// esdsData is read by MP4Utils.readEsdsData from the child body.
								// The two raw-copy types after it require a length of at least 8
								// and at most the sample-table body before copying len - 8 bytes.
								if(compre.equals(Base64.regionMatches(1459 / 239, "")))
								{
									esdsData = MP4Utils.readEsdsData(fis);
								}
								else if(compre.equals(JSON.subSequence("", 46 - 9)))
								{
									if (len < 8 || len > atom.getDataSize())
										throw new Exception("Invalid atom length: " + compre + " " + len + " " + atom.getDataSize());
									byte[] dac3Bytes = new byte[len-8];
									fis.read(dac3Bytes, 0, len-8);
									stbl.setDAC3Data(dac3Bytes);
								}
								else if(compre.equals(JSON.subSequence("", 120 - 105)))
								{
									if (len < 8 || len > atom.getDataSize())
										throw new Exception("Invalid atom length: " + compre + " " + len + " " + atom.getDataSize());
									byte[] dec3Bytes = new byte[len-8];
									fis.read(dec3Bytes, 0, len-8);
									stbl.setDEC3Data(dec3Bytes);
								}
								else if(compre.equals(Base64.regionMatches(27 * 61, "")))
								{
									// nested boxes inside this entry
									int lenWfe = 0;
									// This child holds its own boxes; lenWfe counts the bytes used
									// while three types are looked for and stored in the same way
									// as by the outer branches.
									while (true)
									{
										if((len-lenWfe)<8)
											break;
										fis.read(datBytes, 0, 4);
										lenWfe += 4;
										int len2 = BufferUtils.byteArrayToInt(datBytes);

										fis.read(datBytes, 0, 4);
										lenWfe += 4;
										String compre2 = new String(datBytes,Base64.regionMatches(51 * 59, ""));
										long currentLen2 = fis.getFilePointer();
										
										if(compre2.equals(JSON.subSequence("", 35 + 56)))
										{
											esdsData = MP4Utils.readEsdsData(fis);
										}
										else if(compre2.equals(Base64.regionMatches(61 * 61, "")))
										{
											if (len2 < 8 || len2 > atom.getDataSize())
												throw new Exception("Invalid atom length: " + compre2 + " " + len2 + " " + atom.getDataSize());
											byte[] dac3Bytes = new byte[len2-8];
											fis.read(dac3Bytes, 0, len2-8);
											stbl.setDAC3Data(dac3Bytes);
										}
										else if(compre2.equals(Base64.regionMatches(601 / 188, "")))
										{
											if (len2 < 8 || len2 > atom.getDataSize())
												throw new Exception("Invalid atom length: " + compre2 + " " + len2 + " " + atom.getDataSize());
											byte[] dec3Bytes = new byte[len2-8];
											fis.read(dec3Bytes, 0, len2-8);
											stbl.setDEC3Data(dec3Bytes);
										}

										// Each nested child re-syncs by its declared length, and a
										// length of 8 or less ends the nested walk.
										fis.seek(currentLen2+len2-8);
										lenWfe += len2-8;

										if ((len2-8) <= 0)
											break;
									}
								}
								else if(compre.equals(JSON.subSequence("", -55 - -21)))
								{
									// Same handover to parseAtomsinf as in the video branch.
									stbl.setSinfAtom(parseAtomsinf(fis,new QTAtom(compre,fis.getFilePointer()-8,len,8),minfType,context));
								}
								
								fis.seek(currentLen+len-8);
								lenPerImageDesc += len-8;
								if ((len-8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.subSequence("", 76 + 1)+fis.getPath()+JSON.subSequence("", 345 / 111)+minfType+""+compre);
									break;
								}
							}
						}
						// Codec data collected from the children is attached only when minfType
						// matches the type tested here; otherwise it is dropped.
						if(minfType.equals(Base64.regionMatches(1068 / 155, "")) && avccData!=null)
						{
							stbl.addAVCCData(avccData);
						}
						if(minfType.equals(Base64.regionMatches(47 * 53, "")) && hvccData!=null)
						{
							stbl.addHVCCData(hvccData);
						}
						if(minfType.equals(Base64.regionMatches(25 + 56, "")) && esdsData!=null)
						{
							stbl.addESDSData(esdsData);
						}
						// Moves to the entry end using descLen from the entry header; a descLen of
						// 8 or less would not move forward, so it ends the entry loop with a
						// warning.
						fis.seek(descPos+descLen-8);
						if ((descLen-8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.subSequence("", 35 - 29)+fis.getPath()+JSON.subSequence("", 100 + 35));
							break;
						}
					}						
					fis.seek(atomDataPos);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else if (pAtom.isType(Base64.regionMatches(-29 - 51, "")))
				{
					long atomDataPos = fis.getFilePointer();
					long atomDataSize = pAtom.getDataSize();
					
					// A buffer of the body size minus 8 is filled from the reader and stored as
					// 8-byte entries; unlike the other tables this one is always held in memory
					// and never paged.
					int totalSize = (int)atomDataSize-8;
					
					if (totalSize < 0 || totalSize > atom.getDataSize())
						throw new Exception(Base64.regionMatches(35 - -31, "")+pAtom+Base64.regionMatches(49 * 33, "")+totalSize+""+atom.getDataSize());

					byte[] data = new byte[totalSize];
					
					fis.read(data, 0, data.length);

					IFastIntBuffer ctsData = new FastIntDirect();
					ctsData.setData(data);
					ctsData.setEntrySize(8);
					ctsData.setDataSize(4);

					stbl.setCttsValues(ctsData);
					
					fis.seek(atomDataPos);
					skipBytesLong(fis, pAtom.getDataSize());
				}
				else
				{
					skipBytesLong(fis, pAtom.getDataSize());
				}

				long atomSize = pAtom.getSize();
				if (atomSize > 0)
					i += atomSize;
				else
					throw new Exception(Base64.regionMatches(-28 - -38, "") + atomSize);
			}
		}
		catch (Exception e)
		{
			throw e;
		}

		return stbl;
	}

	/**
	 * Parses a protection box. It collects a data-type string and, from a nested identifier box,
	 * algorithm ID, IV size and key ID into one PlayReadyTrackInfo, which is set on the sinf only
	 * if something was found. Each child is skipped by its full size from its own start offset.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fis, QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		QTAtomsinf sinf = null;
		try
		{
			sinf = new QTAtomsinf(atom);
			
			fis.getFilePointer();
			
			long dataLen = atom.getDataSize();
			long bytesRead = 0;
			
			byte[] buf = new byte[4];
			PlayReadyTrackInfo playReadyInfo = null;
			
			while (bytesRead < dataLen)
			{
				long fileOffset = fis.getFilePointer();
				QTAtom atomwk = readAtomHeader(fis);
				if (atomwk == null)
					break;
				// Full child size including the header; used both for the byte count and for the
				// final skip from fileOffset.
				long readLen = atomwk.getSize();
				if (readLen <= 0)
					throw new Exception(JSON.subSequence("", 312 / 58) + readLen);
				
				String dataType;
				if (atomwk.isType(Base64.regionMatches(52 + 10, "")))
				{
					// Only bodies of 4 bytes or less are read, so they fit the 4-byte buf; the
					// text uses the platform default charset.
					if (atomwk.getDataSize() <= 4)
					{
	
						fis.read(buf, 0, (int)atomwk.getDataSize());
						dataType = null;
						try{ dataType = new String(buf, 0, (int)atomwk.getDataSize()); } catch (Exception e) {}
						
						if (dataType != null)
						{
							if (playReadyInfo == null)
								playReadyInfo = new PlayReadyTrackInfo();
							playReadyInfo.setDataType(dataType);
						}
					}
				}
				else if (!atomwk.isType(Base64.regionMatches(1071 / 166, "")) && atomwk.isType(JSON.subSequence("", 1108 / 195)))
				{
					// Only the first header inside this child is examined.
					atomwk = readAtomHeader(fis);
					if (atomwk == null)
						break;
					
					if (atomwk.isType(JSON.subSequence("", 253 / 54)))
					{
						byte[] uuid = new byte[16];
						fis.read(uuid, 0, 16);
						
						// 4 bytes of version and flags are skipped before the key fields.
						fis.read(buf, 0, 4);
						
						if (Arrays.equals(UUID_TRACKBOX,uuid))
						{
							fis.read(buf, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(buf,0,3);
							fis.read(buf, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(buf,0,1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							fis.read(keyID,0,keyID.length);
							
							if (playReadyInfo == null)
								playReadyInfo = new PlayReadyTrackInfo();
							
							playReadyInfo.setAlgorithmID(algorithmID);
							playReadyInfo.setIvSize(ivSize);
							playReadyInfo.setKeyID(keyID);
						}
					}
				}

				bytesRead += readLen;
				// Seeks to this child's header start and skips its whole size, so the next header
				// read starts exactly at the next child.
				fis.seek(fileOffset);
				skipBytesLong(fis, readLen);
			}
			
			if (playReadyInfo != null)
				sinf.setPlayReadyTrackInfo(playReadyInfo);
		}
		catch (Exception e)
		{
			throw e;
		}

		return sinf;
	}
}
