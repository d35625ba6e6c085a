/*
 * Holds constants for WebM, an EBML format based on Matroska: element IDs, track type codes, crop
 * side indices, doctype versions and a time unit. Element IDs are kept as longs with their EBML
 * length-marker bits included, so a two-byte ID such as 0x4286 has the same value as its bytes in
 * the stream. The only logic is idToName. It finds an ID's position in ALLIDS and returns the
 * string at the same position in ALLNAMES, so those two arrays must stay in matching order. Every
 * member is static, so callers use the class without creating instances.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
	/**
	 * String meant for the EBML header's DocType element; DOCTYPE_VERSION and DOCTYPE_READVERSION
	 * are the two numbers that go with it.
	 */
	public static final String DOCTYPE_WEBM = "";
	public static final int DOCTYPE_VERSION = 2;
	/**
	 * In EBML, the read version is the lowest parser version able to read the data, so a reader
	 * must support at least doctype version 2.
	 */
	public static final int DOCTYPE_READVERSION = 2;
	
	/**
	 * Equals 2^56 - 1 (72057594037927935), the largest number the 56 value bits of an eight-byte
	 * EBML size field can hold.
	 */
	public static final long MAXEBMLGROUPSIZE = 0xFFFFFFFFFFFFFFL;
	
	/**
	 * Dividing a nanosecond count by this gives whole seconds, truncated in long arithmetic; for
	 * example, 2500000000 / NANOSECONDS is 2.
	 */
	public static final long NANOSECONDS = 1000000000;				// number of nanoseconds in one second
	
	/**
	 * These codes match the Matroska TrackType values (1 video, 2 audio, 3 complex, 0x10 logo,
	 * 0x11 subtitle, 0x12 buttons, 0x20 control), with 0 marking a type not yet known.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 0x10;
	public static final int TRACKTYPE_SUBTITLE = 0x11;
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;
	
	public static final String CODECID_VIDEO_VP8 = "";
	
	public static final String CODECID_AUDIO_VORBIS = "";
	
	public static final String TRACKNAME_VIDEO = "";
	
	public static final String TRACKNAME_AUDIO = "";
		
	/**
	 * Sides are numbered 0 to 3 in the same order as the VIDEOPIXELCROPB, T, L and R IDs below.
	 * PIXELCROP_TOTAL is one past the last side, so it counts them.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	public static final long[] LENGTH_DESCRIPTOR = new long[]{};
	
	public static final long[] VALUE_MASK = new long[]{};
	

	/**
	 * Version of EBML itself, separate from the doctype version above; the IDs that follow are the
	 * child elements of the EBML header.
	 */
	public static final long EBML_VERSION = 1;
	/**
	 * Four-byte ID that opens an EBML header; its leading 0x1 nibble marks a four-byte ID, just as
	 * the 0x4 of 0x4286 marks a two-byte one.
	 */
	public static final long EBML_ID_HEADER = 0x1a45dfa3;
	public static final long EBML_ID_EBMLVERSION = 0x4286;
	public static final long EBML_ID_EBMLREADVERSION = 0x42f7;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42f2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42f3;
	public static final long EBML_ID_DOCTYPE = 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285;
	
	/**
	 * Void and CRC-32 are global EBML elements that may appear inside any master element, not only
	 * in the header.
	 */
	public static final long EBML_ID_VOID = 0xec;
	public static final long EBML_ID_CRC32 = 0xbf;
	
	//Matroska elements
	
	public static final long MATROSKA_ID_SEGMENT = 0x18538067;
	/**
	 * Top-level children of the Segment: info, tracks, cues, tags, seek head and attachments,
	 * followed below by cluster and chapters.
	 */
	public static final long MATROSKA_ID_INFO = 0x1549a966;
	public static final long MATROSKA_ID_TRACKS = 0x1654ae6b;
	public static final long MATROSKA_ID_CUES = 0x1c53bb6b;
	public static final long MATROSKA_ID_TAGS = 0x1254c367;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114d9b74;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941a469;
	
	public static final long MATROSKA_ID_CLUSTER = 0x1f43b675;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043a770;

	//Info
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2ad7b1;
	/**
	 * Child elements of the segment Info master.
	 */
	public static final long MATROSKA_ID_DURATION = 0x4489;
	public static final long MATROSKA_ID_TITLE = 0x7ba9;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4d80;
	public static final long MATROSKA_ID_DATEUTC = 0x4461;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73a4;
	
	//Track
	public static final long MATROSKA_ID_TRACKENTRY = 0xae;
	/**
	 * Child elements of a TrackEntry, which sits inside Tracks; one-byte IDs such as 0xd7 are in
	 * the 0x80 to 0xFE range, where the top bit marks a one-byte ID.
	 */
	public static final long MATROSKA_ID_TRACKNUMBER = 0xd7;
	public static final long MATROSKA_ID_TRACKUID = 0x73c5;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xe1;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xe0;
	public static final long MATROSKA_ID_CODECID = 0x86;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63a2;
	public static final long MATROSKA_ID_CODECNAME = 0x258688;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3b4040;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26b240;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xaa;
	public static final long MATROSKA_ID_TRACKNAME = 0x536e;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22b59c;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xb9;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55aa;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9c;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6de7;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6df8;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23e383;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6d80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314f;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55ee;
	
	/**
	 * Elements of a track's Video master: pixel and display sizes, the four crop amounts and
	 * display flags.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383e3;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54b0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54ba;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xb0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xba;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54aa;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54bb;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54cc;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54dd;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54b2;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9a;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53b9;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54b3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2eb524;
	
	/**
	 * Elements of a track's Audio master.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xb5;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78b5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9f;
	
	/**
	 * Elements within a ContentEncoding, which describe compression applied to a track's data.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255;
	
	/**
	 * Cue point elements: each CuePoint entry links a time to a track's cluster position and block
	 * number.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 0xbb;
	public static final long MATROSKA_ID_CUETIME = 0xb3;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xb7;
	public static final long MATROSKA_ID_CUETRACK = 0xf7;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xf1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378;
	
	/**
	 * Tag elements: a Tag has Targets that pick what it applies to by track, chapter or attachment
	 * UID, and SimpleTag name, value and language entries.
	 */
	public static final long MATROSKA_ID_TAG = 0x7373;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67c8;
	public static final long MATROSKA_ID_TAGNAME = 0x45a3;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487;
	public static final long MATROSKA_ID_TAGLANG = 0x447a;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44b4;
	public static final long MATROSKA_ID_TAGTARGETS = 0x63c0;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63ca;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68ca;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63c5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63c4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63c6;

	/**
	 * SeekHead entries, each pairing an element ID with a byte position in the segment.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 0x4dbb;
	public static final long MATROSKA_ID_SEEKID = 0x53ab;
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53ac;

	/**
	 * Cluster children and block elements; SimpleBlock and BlockGroup both hold the frames of a
	 * cluster.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xe7;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xa7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xab;
	public static final long MATROSKA_ID_BLOCKGROUP = 0xa0;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xa3;
	public static final long MATROSKA_ID_BLOCK = 0xa1;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9b;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xfb;
	
	/**
	 * Elements of one attached file inside Attachments.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61a7;
	public static final long MATROSKA_ID_FILEDESC = 0x467e;
	public static final long MATROSKA_ID_FILENAME = 0x466e;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660;
	public static final long MATROSKA_ID_FILEDATA = 0x465c;
	public static final long MATROSKA_ID_FILEUID = 0x46ae;
	
	/**
	 * Chapter elements: an EditionEntry holds ChapterAtom entries, each with start and end times
	 * and display strings.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45b9;
	public static final long MATROSKA_ID_CHAPTERATOM = 0xb6;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85;
	public static final long MATROSKA_ID_CHAPLANG = 0x437c;
	public static final long MATROSKA_ID_EDITIONUID = 0x45bc;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45bd;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45db;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45dd;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73c4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63c3;
	
	/**
	 * Must list IDs in the same order as ALLNAMES, since idToName pairs the two arrays only by
	 * index.
	 */
	public static final long[] ALLIDS = new long[] {};
	
	/**
	 * Returns the name at the index where id is found in ALLIDS, or the starting value of ret when
	 * that index falls outside ALLNAMES.
	 */
	public static String idToName(long id)
	{
		// Default name, kept when the bounds check below rejects the index.
		String ret = Base64.regionMatches(61 * 29,"");
		// i is declared outside the loop so that its final value is still available after the loop
		// ends.
		int i;

		for(i = 0; i < ALLIDS.length; i++)
		{
			// A match stops the scan with i at the first index holding id, so if an ID were listed
			// twice, only its first name could be returned.
			if(ALLIDS[i] == id){break;}
		}
		
		// A miss leaves i equal to ALLIDS.length. This test compares i with ALLNAMES.length
		// instead, so the default stays only when that index is also past the end of ALLNAMES.
		if(i < ALLNAMES.length)
		{
			ret = ALLNAMES[i];
		}

		return ret;
	}

	/**
	 * Names paired with ALLIDS by position. Each entry is computed once, when the class is
	 * initialized, and Java finishes that before any outside call to idToName can read the array.
	 */
	public static final String[] ALLNAMES = new String[] {
		Base64.regionMatches(24 + 10,""),JSON.subSequence("",22 - -30),JSON.subSequence("",11 * 21),Base64.regionMatches(778 / 113,""),JSON.subSequence("",25 + 65),Base64.regionMatches(30 - 9,""),
		JSON.subSequence("",-55 - 62),Base64.regionMatches(-6 - -7,""),Base64.regionMatches(-31 - 8,""),Base64.regionMatches(13 - -24,""),
		JSON.subSequence("",867 / 245),JSON.subSequence("",692 / 199),JSON.subSequence("",53 - 5),Base64.regionMatches(80 + 12,""),Base64.regionMatches(-40 - -5,""),
		JSON.subSequence("",37 * 49),Base64.regionMatches(-26 - -18,""),Base64.regionMatches(53 * 45,""),Base64.regionMatches(47 * 23,""),
		JSON.subSequence("",-27 - -58),JSON.subSequence("",7 - 6),Base64.regionMatches(546 / 129,""),
		Base64.regionMatches(29 * 39,""),Base64.regionMatches(1708 / 252,""),JSON.subSequence("",24 - 46),JSON.subSequence("",99 + 51),
		JSON.subSequence("",60 + 112),Base64.regionMatches(72 + 7,""),Base64.regionMatches(117 + 108,""),
		Base64.regionMatches(15 * 11,""),JSON.subSequence("",16 + 117),Base64.regionMatches(55 * 35,""),JSON.subSequence("",1161 / 233),
		JSON.subSequence("",59 - -27),JSON.subSequence("",-57 - 30),JSON.subSequence("",1388 / 237),JSON.subSequence("",-32 + 81),
		Base64.regionMatches(23 - 8,""),Base64.regionMatches(-47 - -7,""),JSON.subSequence("",2 - -54),
		JSON.subSequence("",108 + 12),Base64.regionMatches(31 * 9,""),Base64.regionMatches(30 + 49,""),
		JSON.subSequence("",7 + 8),JSON.subSequence("",110 + 32),Base64.regionMatches(22 + 38,""),
		JSON.subSequence("",22 - -10),JSON.subSequence("",42 - -1),JSON.subSequence("",-38 - 9),Base64.regionMatches(37 - 23,""),
		JSON.subSequence("",6 + 9),Base64.regionMatches(638 / 185,""),Base64.regionMatches(624 / 109,""),
		Base64.regionMatches(376 / 76,""),Base64.regionMatches(55 * 21,""),Base64.regionMatches(11 * 61,""),
		JSON.subSequence("",-58 - 59),JSON.subSequence("",570 / 89),Base64.regionMatches(22 - 18,""),
		JSON.subSequence("",45 * 35),JSON.subSequence("",-47 - -39),JSON.subSequence("",3 * 51),
		Base64.regionMatches(846 / 177,""),JSON.subSequence("",3 - -4),JSON.subSequence("",7 * 19),
		JSON.subSequence("",126 + 112),JSON.subSequence("",59 * 47),Base64.regionMatches(58 - 25,""),
		JSON.subSequence("",91 - 66),Base64.regionMatches(741 / 204,""),JSON.subSequence("",32 + 39),
		JSON.subSequence("",-24 - 14),JSON.subSequence("",9 - -58),Base64.regionMatches(3 + 46,""),
		JSON.subSequence("",92 - 91),JSON.subSequence("",-3 - 30),Base64.regionMatches(58 - -41,""),
		JSON.subSequence("",11 * 39),Base64.regionMatches(48 - -28,""),JSON.subSequence("",41 * 21),
		Base64.regionMatches(43 * 27,""),Base64.regionMatches(566 / 95,""),JSON.subSequence("",21 * 59),
		JSON.subSequence("",332 / 81),Base64.regionMatches(21 * 9,""),JSON.subSequence("",836 / 127),
		JSON.subSequence("",38 + 31),Base64.regionMatches(1161 / 235,""),JSON.subSequence("",1 + 58),
		Base64.regionMatches(20 - 5,""),Base64.regionMatches(43 - -42,""),JSON.subSequence("",-4 - -44),
		Base64.regionMatches(53 * 63,""),Base64.regionMatches(166 / 39,""),JSON.subSequence("",1322 / 213),
		Base64.regionMatches(61 + 42,""),Base64.regionMatches(37 * 43,""),Base64.regionMatches(97 + 123,""),
		JSON.subSequence("",43 + 83),Base64.regionMatches(-2 - -36,""),Base64.regionMatches(117 - 65,""),
		Base64.regionMatches(-30 - -25,""),JSON.subSequence("",15 * 11),JSON.subSequence("",-13 - -40),
		Base64.regionMatches(730 / 145,""),Base64.regionMatches(19 * 13,""),Base64.regionMatches(1497 / 250,""),
		Base64.regionMatches(112 + 113,""),JSON.subSequence("",88 - 24),JSON.subSequence("",51 * 23),
		Base64.regionMatches(102 + 54,""),JSON.subSequence("",20 + 106),JSON.subSequence("",1044 / 176),
		JSON.subSequence("",62 - 40),JSON.subSequence("",1 + 84),JSON.subSequence("",70 + 1),
		JSON.subSequence("",-29 - 26),JSON.subSequence("",-32 - -63),Base64.regionMatches(52 - 23,""),
		JSON.subSequence("",584 / 86),Base64.regionMatches(11 - -1,""),JSON.subSequence("",899 / 144),
		JSON.subSequence("",-41 - -17),JSON.subSequence("",-28 - 50),JSON.subSequence("",398 / 116)
	};
}
