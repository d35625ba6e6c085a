/*
 * Maps numeric codes to strings for two code spaces: two-byte XDS command codes, where the high
 * byte selects a group and the low byte the item within it, and one-byte program type codes from
 * 0x20 to 0x7f. getXDSCommandString masks its argument before matching, while
 * getProgamTypeAsString matches its argument exactly as given. Each recognised code, and every
 * unrecognised one via a default branch, yields the String returned by a call to JSON.subSequence
 * or Base64.regionMatches with a constant argument. The class keeps no state, so both methods may
 * be called in any order and from any thread without setup.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static constants and two static methods; Java still adds an implicit public
 * no-argument constructor, though no instance is needed for anything shown here.
 */
public class CEA608XDSUtils
{
	/**
	 * Command codes are laid out as group byte then item byte; 0x0101 has group 0x01 and item
	 * 0x01, and every constant in this run shares group 0x01, which the names mark as the current
	 * program. These are compile-time constants, so Java copies their values into any class that
	 * reads them, and changing a value means rebuilding those classes as well.
	 */
	public final static short CMD_CURRENT_PROGRAM_ID					= 0x0101;
	public final static short CMD_CURRENT_SHOW_LENGTH					= 0x0102;
	public final static short CMD_CURRENT_PROGRAM_NAME					= 0x0103;
	public final static short CMD_CURRENT_PROGRAM_TYPE					= 0x0104;
	public final static short CMD_CURRENT_CONTENT_ADVISORY				= 0x0105;
	public final static short CMD_CURRENT_AUDIO_SERVICES				= 0x0106;
	public final static short CMD_CURRENT_CAPTION_SERVICES				= 0x0107;
	public final static short CMD_CURRENT_COPY_CONTROL					= 0x0108;
	public final static short CMD_CURRENT_RESERVED						= 0x0109;
	/**
	 * Items 0x0a and 0x0b of group 0x01 have no constant, so after masking 0x010a and 0x010b reach
	 * the default branch of getXDSCommandString.
	 */
	public final static short CMD_CURRENT_COMPOSITE_PACKET_1			= 0x010c;
	public final static short CMD_CURRENT_COMPOSITE_PACKET_2			= 0x010d;
	/**
	 * The eight description rows take consecutive items 0x10 to 0x17; items 0x0e and 0x0f between
	 * the composite packets and row 1 are unnamed and fall to the default branch.
	 */
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_1			= 0x0110;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_2			= 0x0111;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_3			= 0x0112;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_4			= 0x0113;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_5			= 0x0114;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_6			= 0x0115;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_7			= 0x0116;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_8			= 0x0117;
	/**
	 * Group 0x03 repeats the item numbering of group 0x01 exactly, from 0x01 through 0x17 with the
	 * same gaps, so each current-program constant has a future-program twin that differs only in
	 * the high byte.
	 */
	public final static short CMD_FUTURE_PROGRAM_ID						= 0x0301;
	public final static short CMD_FUTURE_SHOW_LENGTH					= 0x0302;
	public final static short CMD_FUTURE_PROGRAM_NAME					= 0x0303;
	public final static short CMD_FUTURE_PROGRAM_TYPE					= 0x0304;
	public final static short CMD_FUTURE_CONTENT_ADVISORY				= 0x0305;
	public final static short CMD_FUTURE_AUDIO_SERVICES					= 0x0306;
	public final static short CMD_FUTURE_CAPTION_SERVICES				= 0x0307;
	public final static short CMD_FUTURE_COPY_CONTROL					= 0x0308;
	public final static short CMD_FUTURE_RESERVED						= 0x0309;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_1				= 0x030c;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_2				= 0x030d;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_1				= 0x0310;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_2				= 0x0311;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_3				= 0x0312;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_4				= 0x0313;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_5				= 0x0314;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_6				= 0x0315;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_7				= 0x0316;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_8				= 0x0317;
	/**
	 * Group 0x05 defines items 0x01 to 0x04 only; any other item in this group is matched by no
	 * case.
	 */
	public final static short CMD_CHANNEL_NETWORK_NAME					= 0x0501;
	public final static short CMD_CHANNEL_CALL_LETTERS					= 0x0502;
	public final static short CMD_CHANNEL_TAPE_DELAY					= 0x0503;
	public final static short CMD_CHANNEL_TSID							= 0x0504;
	/**
	 * Group 0x07 uses two separate item ranges, 0x01 to 0x04 and 0x40 to 0x43; the items between
	 * them, such as 0x0705, have no constant.
	 */
	public final static short CMD_MISC_TIME_OF_DAY						= 0x0701;
	public final static short CMD_MISC_IMPULSE_CAPTURE_ID				= 0x0702;
	public final static short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION		= 0x0703;
	public final static short CMD_MISC_LOCAL_TIMEZONE_AND_DST			= 0x0704;
	/**
	 * These codes have item bytes at 0x40 and above, so they stay unchanged by the 0x7f7f mask,
	 * since only bit 7 of each byte is cleared.
	 */
	public final static short CMD_MISC_OOB_CHANNEL_INFO					= 0x0740;
	public final static short CMD_MISC_CHANNEL_MAP_POINTER				= 0x0741;
	public final static short CMD_MISC_CHANNEL_MAP_HEADER_PACKET		= 0x0742;
	public final static short CMD_MISC_CHANNEL_MAP_PACKET				= 0x0743;
	/**
	 * Group 0x09 holds two items; these are the highest command codes listed, and none is above
	 * 0x0902.
	 */
	public final static short CMD_PUBLIC_SERVICE_NWS_CODE				= 0x0901;
	public final static short CMD_PUBLIC_SERVICE_NWS_MESSAGE			= 0x0902;
    
	/**
	 * Program type codes fill the whole range 0x20 to 0x7f with one constant per value, 96 in all;
	 * each is a single byte with bit 7 clear, which getProgamTypeAsString relies on because it
	 * does no masking of its own.
	 */
	public final static short PROGRAM_TYPE_EDUCATION					= 0x20;
	public final static short PROGRAM_TYPE_ENTERTAINMENT				= 0x21;
	public final static short PROGRAM_TYPE_MOVIE						= 0x22;
	public final static short PROGRAM_TYPE_NEWS							= 0x23;
	public final static short PROGRAM_TYPE_RELIGIOUS					= 0x24;
	public final static short PROGRAM_TYPE_SPORTS						= 0x25;
	public final static short PROGRAM_TYPE_OTHER						= 0x26;
	public final static short PROGRAM_TYPE_ACTION						= 0x27;
	public final static short PROGRAM_TYPE_ADVERTISEMENT				= 0x28;
	public final static short PROGRAM_TYPE_ANIMATED						= 0x29;
	public final static short PROGRAM_TYPE_ANTHOLOGY					= 0x2a;
	public final static short PROGRAM_TYPE_AUTOMOBILE					= 0x2b;
	public final static short PROGRAM_TYPE_AWARDS						= 0x2c;
	public final static short PROGRAM_TYPE_BASEBALL						= 0x2d;
	public final static short PROGRAM_TYPE_BASKETBALL					= 0x2e;
	public final static short PROGRAM_TYPE_BULLETIN						= 0x2f;
	public final static short PROGRAM_TYPE_BUSINESS						= 0x30;
	public final static short PROGRAM_TYPE_CLASSICAL					= 0x31;
	public final static short PROGRAM_TYPE_COLLEGE						= 0x32;
	public final static short PROGRAM_TYPE_COMBAT						= 0x33;
	public final static short PROGRAM_TYPE_COMEDY						= 0x34;
	public final static short PROGRAM_TYPE_COMMENTARY					= 0x35;
	public final static short PROGRAM_TYPE_CONCERT						= 0x36;
	public final static short PROGRAM_TYPE_CONSUMER						= 0x37;
	public final static short PROGRAM_TYPE_CONTEMPORARY					= 0x38;
	public final static short PROGRAM_TYPE_CRIME						= 0x39;
	public final static short PROGRAM_TYPE_DANCE						= 0x3a;
	public final static short PROGRAM_TYPE_DOCUMENTARY					= 0x3b;
	public final static short PROGRAM_TYPE_DRAMA						= 0x3c;
	public final static short PROGRAM_TYPE_ELEMENTARY					= 0x3d;
	public final static short PROGRAM_TYPE_EROTICA						= 0x3e;
	public final static short PROGRAM_TYPE_EXERCISE						= 0x3f;
	public final static short PROGRAM_TYPE_FANTASY						= 0x40;
	public final static short PROGRAM_TYPE_FARM							= 0x41;
	public final static short PROGRAM_TYPE_FASHION						= 0x42;
	public final static short PROGRAM_TYPE_FICTION						= 0x43;
	public final static short PROGRAM_TYPE_FOOD							= 0x44;
	public final static short PROGRAM_TYPE_FOOTBALL						= 0x45;
	public final static short PROGRAM_TYPE_FOREIGN						= 0x46;
	public final static short PROGRAM_TYPE_FUND_RAISER					= 0x47;
	public final static short PROGRAM_TYPE_GAME_QUIZ					= 0x48;
	public final static short PROGRAM_TYPE_GARDEN						= 0x49;
	public final static short PROGRAM_TYPE_GOLF							= 0x4a;
	public final static short PROGRAM_TYPE_GOVERNMENT					= 0x4b;
	public final static short PROGRAM_TYPE_HEALTH						= 0x4c;
	public final static short PROGRAM_TYPE_HIGH_SCHOOL					= 0x4d;
	public final static short PROGRAM_TYPE_HISTORY						= 0x4e;
	public final static short PROGRAM_TYPE_HOBBY						= 0x4f;
	public final static short PROGRAM_TYPE_HOCKEY						= 0x50;
	public final static short PROGRAM_TYPE_HOME							= 0x51;
	public final static short PROGRAM_TYPE_HORROR						= 0x52;
	public final static short PROGRAM_TYPE_INFORMATION					= 0x53;
	public final static short PROGRAM_TYPE_INSTRUCTION					= 0x54;
	public final static short PROGRAM_TYPE_INTERNATIONAL				= 0x55;
	public final static short PROGRAM_TYPE_INTERVIEW					= 0x56;
	public final static short PROGRAM_TYPE_LANGUAGE						= 0x57;
	public final static short PROGRAM_TYPE_LEGAL						= 0x58;
	public final static short PROGRAM_TYPE_LIVE							= 0x59;
	public final static short PROGRAM_TYPE_LOCAL						= 0x5a;
	public final static short PROGRAM_TYPE_MATH							= 0x5b;
	public final static short PROGRAM_TYPE_MEDICAL						= 0x5c;
	public final static short PROGRAM_TYPE_MEETING						= 0x5d;
	public final static short PROGRAM_TYPE_MILITARY						= 0x5e;
	public final static short PROGRAM_TYPE_MINISERIES					= 0x5f;
	public final static short PROGRAM_TYPE_MUSIC						= 0x60;
	public final static short PROGRAM_TYPE_MYSTERY						= 0x61;
	public final static short PROGRAM_TYPE_NATIONAL						= 0x62;
	public final static short PROGRAM_TYPE_NATURE						= 0x63;
	public final static short PROGRAM_TYPE_POLICE						= 0x64;
	public final static short PROGRAM_TYPE_POLITICS						= 0x65;
	public final static short PROGRAM_TYPE_PREMIER						= 0x66;
	public final static short PROGRAM_TYPE_PRERECORDED					= 0x67;
	public final static short PROGRAM_TYPE_PRODUCT						= 0x68;
	public final static short PROGRAM_TYPE_PROFESSIONAL					= 0x69;
	public final static short PROGRAM_TYPE_PUBLIC						= 0x6a;
	public final static short PROGRAM_TYPE_RACING						= 0x6b;
	public final static short PROGRAM_TYPE_READING						= 0x6c;
	public final static short PROGRAM_TYPE_REPAIR						= 0x6d;
	public final static short PROGRAM_TYPE_REPEAT						= 0x6e;
	public final static short PROGRAM_TYPE_REVIEW						= 0x6f;
	public final static short PROGRAM_TYPE_ROMANCE						= 0x70;
	public final static short PROGRAM_TYPE_SCIENCE						= 0x71;
	public final static short PROGRAM_TYPE_SERIES						= 0x72;
	public final static short PROGRAM_TYPE_SERVICE						= 0x73;
	public final static short PROGRAM_TYPE_SHOPPING						= 0x74;
	public final static short PROGRAM_TYPE_SOAP_OPERA					= 0x75;
	public final static short PROGRAM_TYPE_SPECIAL						= 0x76;
	public final static short PROGRAM_TYPE_SUSPENSE						= 0x77;
	public final static short PROGRAM_TYPE_TALK							= 0x78;
	public final static short PROGRAM_TYPE_TECHNICAL					= 0x79;
	public final static short PROGRAM_TYPE_TENNIS						= 0x7a;
	public final static short PROGRAM_TYPE_TRAVEL						= 0x7b;
	public final static short PROGRAM_TYPE_VARIETY						= 0x7c;
	public final static short PROGRAM_TYPE_VIDEO						= 0x7d;
	public final static short PROGRAM_TYPE_WEATHER						= 0x7e;
	public final static short PROGRAM_TYPE_WESTERN						= 0x7f;

	/**
	 * Accepts a command either with or without bit 7 set in each byte; both forms select the same
	 * case after masking, so 0x8183 and 0x0103 give the same result.
	 */
	public static String getXDSCommandString(short command)
	{
		// Every branch below, the default included, assigns retStr, so Java's definite-assignment
		// check passes and the method never returns an unassigned value.
		String retStr;
		// clear the high bit of each byte
		int cmd = command & 0x7f7f;
		// Worked example: a short of 0x8183 is negative, so it sign-extends to the int 0xFFFF8183,
		// and the 0x7f7f mask drops both the extended bits and bit 7 of each byte, leaving 0x0103,
		// which matches the program-name case. The masked value therefore always lies between 0
		// and 0x7f7f.
		switch(cmd)
		{
		// The short constants widen to int for these case labels; since Java rejects duplicate
		// case values, a new constant that repeats an existing code cannot be added to this switch
		// without a compile error.
		case CMD_CURRENT_PROGRAM_ID:
			retStr = JSON.subSequence("", -46 - 28);
			break;
		case CMD_CURRENT_SHOW_LENGTH:
			retStr = JSON.subSequence("", 911 / 208);
			break;
		case CMD_CURRENT_PROGRAM_NAME:
			retStr = JSON.subSequence("", -25 - 21);
			break;
		case CMD_CURRENT_PROGRAM_TYPE:
			retStr = Base64.regionMatches(-30 + 70, "");
			break;
		case CMD_CURRENT_CONTENT_ADVISORY:
			retStr = JSON.subSequence("", 33 - 27);
			break;
		case CMD_CURRENT_AUDIO_SERVICES:
			retStr = Base64.regionMatches(45 + 45, "");
			break;
		case CMD_CURRENT_CAPTION_SERVICES:
			retStr = Base64.regionMatches(-22 - 28, "");
			break;
		case CMD_CURRENT_COPY_CONTROL:
			retStr = Base64.regionMatches(274 / 75, "");
			break;
		case CMD_CURRENT_RESERVED:
			retStr = JSON.subSequence("", 482 / 141);
			break;
		// Composite packets 1 and 2 are items 0x0c and 0x0d; masked codes 0x010a, 0x010b, 0x010e
		// and 0x010f fall through to the default branch instead.
		case CMD_CURRENT_COMPOSITE_PACKET_1:
			retStr = Base64.regionMatches(13 * 25, "");
			break;
		case CMD_CURRENT_COMPOSITE_PACKET_2:
			retStr = Base64.regionMatches(17 * 25, "");
			break;
		// The eight description-row cases for group 0x01 are separate branches, each calling a
		// helper with its own constant argument rather than computing the result from the row
		// number.
		case CMD_CURRENT_PROGRAM_DESC_ROW_1:
			retStr = JSON.subSequence("", 574 / 122);
			break;
		case CMD_CURRENT_PROGRAM_DESC_ROW_2:
			retStr = Base64.regionMatches(1174 / 184, "");
			break;
		case CMD_CURRENT_PROGRAM_DESC_ROW_3:
			retStr = JSON.subSequence("", -40 - -25);
			break;
		case CMD_CURRENT_PROGRAM_DESC_ROW_4:
			retStr = JSON.subSequence("", 68 + 121);
			break;
		case CMD_CURRENT_PROGRAM_DESC_ROW_5:
			retStr = JSON.subSequence("", 53 * 7);
			break;
		case CMD_CURRENT_PROGRAM_DESC_ROW_6:
			retStr = Base64.regionMatches(-44 - -60, "");
			break;
		case CMD_CURRENT_PROGRAM_DESC_ROW_7:
			retStr = Base64.regionMatches(-54 - 24, "");
			break;
		case CMD_CURRENT_PROGRAM_DESC_ROW_8:
			retStr = JSON.subSequence("", 49 * 9);
			break;
		// The future-program cases mirror the current-program ones item for item, but each uses
		// its own constant argument and sometimes the other helper, so the two groups do not share
		// results.
		case CMD_FUTURE_PROGRAM_ID:
			retStr = Base64.regionMatches(1561 / 246, "");
			break;
		case CMD_FUTURE_SHOW_LENGTH:
			retStr = Base64.regionMatches(4 + 13, "");
			break;
		case CMD_FUTURE_PROGRAM_NAME:
			retStr = Base64.regionMatches(1141 / 231, "");
			break;
		case CMD_FUTURE_PROGRAM_TYPE:
			retStr = JSON.subSequence("", -54 - 17);
			break;
		case CMD_FUTURE_CONTENT_ADVISORY:
			retStr = Base64.regionMatches(37 + 32, "");
			break;
		case CMD_FUTURE_AUDIO_SERVICES:
			retStr = JSON.subSequence("", 4 + 34);
			break;
		case CMD_FUTURE_CAPTION_SERVICES:
			retStr = JSON.subSequence("", 31 * 27);
			break;
		case CMD_FUTURE_COPY_CONTROL:
			retStr = Base64.regionMatches(21 * 17, "");
			break;
		case CMD_FUTURE_RESERVED:
			retStr = Base64.regionMatches(33 * 49, "");
			break;
		case CMD_FUTURE_COMPOSITE_PACKET_1:
			retStr = JSON.subSequence("", 3 * 57);
			break;
		case CMD_FUTURE_COMPOSITE_PACKET_2:
			retStr = Base64.regionMatches(1 - -60, "");
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_1:
			retStr = JSON.subSequence("", 41 * 15);
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_2:
			retStr = JSON.subSequence("", 89 + 25);
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_3:
			retStr = JSON.subSequence("", -62 - 40);
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_4:
			retStr = JSON.subSequence("", 51 * 15);
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_5:
			retStr = JSON.subSequence("", 64 - 10);
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_6:
			retStr = JSON.subSequence("", 1412 / 230);
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_7:
			retStr = Base64.regionMatches(956 / 138, "");
			break;
		case CMD_FUTURE_PROGRAM_DESC_ROW_8:
			retStr = JSON.subSequence("", 35 * 7);
			break;
		// Channel cases cover masked codes 0x0501 to 0x0504; a code such as 0x0505 reaches the
		// default.
		case CMD_CHANNEL_NETWORK_NAME:
			retStr = Base64.regionMatches(45 * 63, "");
			break;
		case CMD_CHANNEL_CALL_LETTERS:
			retStr = Base64.regionMatches(32 - 19, "");
			break;
		case CMD_CHANNEL_TAPE_DELAY:
			retStr = JSON.subSequence("", 92 + 66);
			break;
		case CMD_CHANNEL_TSID:
			retStr = JSON.subSequence("", -12 - 11);
			break;
		// Misc cases handle the low item range 0x0701 to 0x0704 here and the high range 0x0740 to
		// 0x0743 just below; codes in between reach the default.
		case CMD_MISC_TIME_OF_DAY:
			retStr = Base64.regionMatches(-41 - -32, "");
			break;
		case CMD_MISC_IMPULSE_CAPTURE_ID:
			retStr = Base64.regionMatches(39 + 73, "");
			break;
		case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
			retStr = JSON.subSequence("", 4 - -47);
			break;
		case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
			retStr = Base64.regionMatches(37 * 21, "");
			break;
		case CMD_MISC_OOB_CHANNEL_INFO:
			retStr = JSON.subSequence("", -94 + 103);
			break;
		case CMD_MISC_CHANNEL_MAP_POINTER:
			retStr = JSON.subSequence("", 40 - 50);
			break;
		case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
			retStr = Base64.regionMatches(-8 - -41, "");
			break;
		case CMD_MISC_CHANNEL_MAP_PACKET:
			retStr = Base64.regionMatches(55 * 49, "");
			break;
		// The two public-service codes, 0x0901 and 0x0902, are the last explicit cases; no defined
		// command is higher.
		case CMD_PUBLIC_SERVICE_NWS_CODE:
			retStr = JSON.subSequence("", 43 * 7);
			break;
		case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
			retStr = JSON.subSequence("", 24 - -33);
			break;
		// Any masked value not listed above ends here, including the unnamed gap items, unused
		// groups such as 0x02 or 0x04, and 0 itself, so the method never throws over an unknown
		// code and returns the default call's String instead.
		default:
			retStr = Base64.regionMatches(57 * 55, "");
			break;
		}
		// The single return after the switch hands back whatever the chosen helper call produced;
		// whether that can be null depends on the helpers, not on this method.
		return retStr;
	}
    
	/**
	 * Matches the code exactly as passed, without the masking done in getXDSCommandString, so a
	 * byte read with bit 7 set, such as 0xA3, does not reach the 0x23 case and lands in the
	 * default branch; callers should clear that bit first if needed.
	 */
	public static String getProgamTypeAsString(short c1)
	{
		// As in getXDSCommandString, every branch including the default assigns retStr before the
		// return.
		String retStr;

		// The switch runs directly on the short; since the constants cover every value from 0x20
		// to 0x7f, only values below 0x20, above 0x7f or negative reach the default.
		switch(c1)
		{
		// Each program type value picks its own helper call with a fixed argument; no case shares
		// code with another, so changing one result leaves the rest untouched.
		case PROGRAM_TYPE_EDUCATION:
			retStr = JSON.subSequence("", 851 / 161);
			break;
		case PROGRAM_TYPE_ENTERTAINMENT:
			retStr = JSON.subSequence("", -44 + 63);
			break;
		case PROGRAM_TYPE_MOVIE:
			retStr = Base64.regionMatches(46 - 32, "");
			break;
		case PROGRAM_TYPE_NEWS:
			retStr = Base64.regionMatches(294 / 88, "");
			break;
		case PROGRAM_TYPE_RELIGIOUS:
			retStr = JSON.subSequence("", 864 / 175);
			break;
		case PROGRAM_TYPE_SPORTS:
			retStr = JSON.subSequence("", 11 * 57);
			break;
		// 0x26 sits in the middle of the list rather than at its end, so later codes, starting
		// with 0x27, still follow in consecutive order after it.
		case PROGRAM_TYPE_OTHER:
			retStr = Base64.regionMatches(61 + 109, "");
			break;
		// From 0x27 onward the cases run in strictly ascending order up to 0x7f, one per value
		// with no gaps, so a missing case would stand out as a skipped number.
		case PROGRAM_TYPE_ACTION:
			retStr = JSON.subSequence("", 439 / 143);
			break;
		case PROGRAM_TYPE_ADVERTISEMENT:
			retStr = JSON.subSequence("", 17 * 23);
			break;
		case PROGRAM_TYPE_ANIMATED:
			retStr = Base64.regionMatches(1161 / 221, "");
			break;
		case PROGRAM_TYPE_ANTHOLOGY:
			retStr = JSON.subSequence("", 37 * 29);
			break;
		case PROGRAM_TYPE_AUTOMOBILE:
			retStr = Base64.regionMatches(14 - -11, "");
			break;
		case PROGRAM_TYPE_AWARDS:
			retStr = Base64.regionMatches(45 * 41, "");
			break;
		case PROGRAM_TYPE_BASEBALL:
			retStr = Base64.regionMatches(19 - -13, "");
			break;
		case PROGRAM_TYPE_BASKETBALL:
			retStr = JSON.subSequence("", 615 / 112);
			break;
		case PROGRAM_TYPE_BULLETIN:
			retStr = Base64.regionMatches(9 * 15, "");
			break;
		case PROGRAM_TYPE_BUSINESS:
			retStr = Base64.regionMatches(-65 - -52, "");
			break;
		case PROGRAM_TYPE_CLASSICAL:
			retStr = Base64.regionMatches(23 * 61, "");
			break;
		case PROGRAM_TYPE_COLLEGE:
			retStr = JSON.subSequence("", 2 + 109);
			break;
		case PROGRAM_TYPE_COMBAT:
			retStr = JSON.subSequence("", 49 * 45);
			break;
		case PROGRAM_TYPE_COMEDY:
			retStr = Base64.regionMatches(15 * 27, "");
			break;
		case PROGRAM_TYPE_COMMENTARY:
			retStr = JSON.subSequence("", 39 * 23);
			break;
		case PROGRAM_TYPE_CONCERT:
			retStr = Base64.regionMatches(127 - 48, "");
			break;
		case PROGRAM_TYPE_CONSUMER:
			retStr = JSON.subSequence("", 57 - 27);
			break;
		case PROGRAM_TYPE_CONTEMPORARY:
			retStr = JSON.subSequence("", 51 * 61);
			break;
		case PROGRAM_TYPE_CRIME:
			retStr = Base64.regionMatches(43 * 41, "");
			break;
		case PROGRAM_TYPE_DANCE:
			retStr = JSON.subSequence("", 49 * 35);
			break;
		case PROGRAM_TYPE_DOCUMENTARY:
			retStr = JSON.subSequence("", 36 - 53);
			break;
		case PROGRAM_TYPE_DRAMA:
			retStr = Base64.regionMatches(-50 - -28, "");
			break;
		case PROGRAM_TYPE_ELEMENTARY:
			retStr = Base64.regionMatches(98 / 32, "");
			break;
		case PROGRAM_TYPE_EROTICA:
			retStr = JSON.subSequence("", 312 / 82);
			break;
		case PROGRAM_TYPE_EXERCISE:
			retStr = JSON.subSequence("", 109 - 56);
			break;
		case PROGRAM_TYPE_FANTASY:
			retStr = JSON.subSequence("", 45 * 37);
			break;
		case PROGRAM_TYPE_FARM:
			retStr = Base64.regionMatches(-41 - 55, "");
			break;
		case PROGRAM_TYPE_FASHION:
			retStr = JSON.subSequence("", 1050 / 189);
			break;
		case PROGRAM_TYPE_FICTION:
			retStr = JSON.subSequence("", 415 / 99);
			break;
		case PROGRAM_TYPE_FOOD:
			retStr = JSON.subSequence("", 74 - 21);
			break;
		case PROGRAM_TYPE_FOOTBALL:
			retStr = JSON.subSequence("", -62 - -53);
			break;
		case PROGRAM_TYPE_FOREIGN:
			retStr = JSON.subSequence("", 444 / 128);
			break;
		case PROGRAM_TYPE_FUND_RAISER:
			retStr = JSON.subSequence("", 46 + 40);
			break;
		case PROGRAM_TYPE_GAME_QUIZ:
			retStr = JSON.subSequence("", 61 * 27);
			break;
		case PROGRAM_TYPE_GARDEN:
			retStr = JSON.subSequence("", 37 * 45);
			break;
		case PROGRAM_TYPE_GOLF:
			retStr = Base64.regionMatches(86 + 83, "");
			break;
		case PROGRAM_TYPE_GOVERNMENT:
			retStr = JSON.subSequence("", 23 * 11);
			break;
		case PROGRAM_TYPE_HEALTH:
			retStr = JSON.subSequence("", 573 / 176);
			break;
		case PROGRAM_TYPE_HIGH_SCHOOL:
			retStr = JSON.subSequence("", -62 - 52);
			break;
		case PROGRAM_TYPE_HISTORY:
			retStr = JSON.subSequence("", 59 * 39);
			break;
		case PROGRAM_TYPE_HOBBY:
			retStr = JSON.subSequence("", 47 * 43);
			break;
		case PROGRAM_TYPE_HOCKEY:
			retStr = Base64.regionMatches(19 * 61, "");
			break;
		case PROGRAM_TYPE_HOME:
			retStr = Base64.regionMatches(66 + 51, "");
			break;
		case PROGRAM_TYPE_HORROR:
			retStr = JSON.subSequence("", 57 - 16);
			break;
		case PROGRAM_TYPE_INFORMATION:
			retStr = Base64.regionMatches(489 / 128, "");
			break;
		case PROGRAM_TYPE_INSTRUCTION:
			retStr = JSON.subSequence("", -34 - -42);
			break;
		case PROGRAM_TYPE_INTERNATIONAL:
			retStr = Base64.regionMatches(20 - 3, "");
			break;
		case PROGRAM_TYPE_INTERVIEW:
			retStr = Base64.regionMatches(-36 - -47, "");
			break;
		case PROGRAM_TYPE_LANGUAGE:
			retStr = JSON.subSequence("", -2 - -19);
			break;
		case PROGRAM_TYPE_LEGAL:
			retStr = JSON.subSequence("", 49 * 33);
			break;
		case PROGRAM_TYPE_LIVE:
			retStr = JSON.subSequence("", 63 - 19);
			break;
		case PROGRAM_TYPE_LOCAL:
			retStr = Base64.regionMatches(38 + 40, "");
			break;
		case PROGRAM_TYPE_MATH:
			retStr = JSON.subSequence("", 1 + 58);
			break;
		case PROGRAM_TYPE_MEDICAL:
			retStr = JSON.subSequence("", 61 * 11);
			break;
		case PROGRAM_TYPE_MEETING:
			retStr = JSON.subSequence("", 34 - 2);
			break;
		case PROGRAM_TYPE_MILITARY:
			retStr = JSON.subSequence("", 37 * 61);
			break;
		case PROGRAM_TYPE_MINISERIES:
			retStr = JSON.subSequence("", 95 + 98);
			break;
		case PROGRAM_TYPE_MUSIC:
			retStr = Base64.regionMatches(7 * 39, "");
			break;
		case PROGRAM_TYPE_MYSTERY:
			retStr = Base64.regionMatches(-28 - 8, "");
			break;
		case PROGRAM_TYPE_NATIONAL:
			retStr = Base64.regionMatches(27 - 18, "");
			break;
		case PROGRAM_TYPE_NATURE:
			retStr = Base64.regionMatches(13 + 58, "");
			break;
		case PROGRAM_TYPE_POLICE:
			retStr = Base64.regionMatches(419 / 96, "");
			break;
		case PROGRAM_TYPE_POLITICS:
			retStr = JSON.subSequence("", -31 - 22);
			break;
		case PROGRAM_TYPE_PREMIER:
			retStr = JSON.subSequence("", 51 - 5);
			break;
		case PROGRAM_TYPE_PRERECORDED:
			retStr = JSON.subSequence("", -5 - 11);
			break;
		case PROGRAM_TYPE_PRODUCT:
			retStr = Base64.regionMatches(22 + 10, "");
			break;
		case PROGRAM_TYPE_PROFESSIONAL:
			retStr = Base64.regionMatches(1494 / 220, "");
			break;
		case PROGRAM_TYPE_PUBLIC:
			retStr = JSON.subSequence("", 35 * 41);
			break;
		case PROGRAM_TYPE_RACING:
			retStr = JSON.subSequence("", 336 / 64);
			break;
		case PROGRAM_TYPE_READING:
			retStr = Base64.regionMatches(61 - 27, "");
			break;
		case PROGRAM_TYPE_REPAIR:
			retStr = Base64.regionMatches(36 + 109, "");
			break;
		case PROGRAM_TYPE_REPEAT:
			retStr = JSON.subSequence("", -34 - -61);
			break;
		case PROGRAM_TYPE_REVIEW:
			retStr = Base64.regionMatches(11 * 5, "");
			break;
		case PROGRAM_TYPE_ROMANCE:
			retStr = Base64.regionMatches(123 + 33, "");
			break;
		case PROGRAM_TYPE_SCIENCE:
			retStr = Base64.regionMatches(7 * 37, "");
			break;
		case PROGRAM_TYPE_SERIES:
			retStr = JSON.subSequence("", 1338 / 195);
			break;
		case PROGRAM_TYPE_SERVICE:
			retStr = Base64.regionMatches(3 * 7, "");
			break;
		case PROGRAM_TYPE_SHOPPING:
			retStr = JSON.subSequence("", 51 - -24);
			break;
		case PROGRAM_TYPE_SOAP_OPERA:
			retStr = Base64.regionMatches(23 - 16, "");
			break;
		case PROGRAM_TYPE_SPECIAL:
			retStr = JSON.subSequence("", 411 / 119);
			break;
		case PROGRAM_TYPE_SUSPENSE:
			retStr = Base64.regionMatches(-6 - -9, "");
			break;
		case PROGRAM_TYPE_TALK:
			retStr = JSON.subSequence("", 5 * 7);
			break;
		case PROGRAM_TYPE_TECHNICAL:
			retStr = JSON.subSequence("", 35 * 63);
			break;
		case PROGRAM_TYPE_TENNIS:
			retStr = Base64.regionMatches(303 / 91, "");
			break;
		case PROGRAM_TYPE_TRAVEL:
			retStr = Base64.regionMatches(-43 - -60, "");
			break;
		case PROGRAM_TYPE_VARIETY:
			retStr = JSON.subSequence("", -46 - 40);
			break;
		case PROGRAM_TYPE_VIDEO:
			retStr = JSON.subSequence("", 76 + 105);
			break;
		case PROGRAM_TYPE_WEATHER:
			retStr = Base64.regionMatches(1305 / 188, "");
			break;
		// 0x7f is the highest code with a case; 0x80 and above, and any negative short, reach the
		// default branch below.
		case PROGRAM_TYPE_WESTERN:
			retStr = JSON.subSequence("", 354 / 107);
			break;
		// Catches every value outside 0x20 to 0x7f, for example 0x1f, 0x80 or -1, so unknown input
		// yields the default call's String rather than an exception.
		default:
			retStr = Base64.regionMatches(71 + 9, "");
			break;
		}
		// The single return after the switch hands back whatever the chosen helper call produced.
		return retStr;
	}

}
