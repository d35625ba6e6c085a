/*
 * Keeps a table of code strings paired with message strings and uses it to put a response code and
 * message on an RTPRequestStatus. When no message is given, the code is turned into its decimal
 * string and matched against the first cell of each row. The matching row's second cell becomes
 * the message, and a fixed fallback string is used when no row matches. The two-argument overload
 * always goes through this lookup.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * statusCodes holds 44 rows of two strings each: row[0] is compared as an exact string against the
 * decimal form of a code, and row[1] is the message returned for it. The array is public and not
 * final, so changing any row changes every later lookup.
 */
public class RTSPStatics
{

	// @formatter:off

    public static String[][] statusCodes = new String[][] {
        /* 000 */ {JSON.subSequence("",-4-(-38)),JSON.subSequence("",61*45)},
        /* 001 */ {JSON.subSequence("",11*59),Base64.regionMatches(53*21,"")},
        /* 002 */ {Base64.regionMatches(7*11,""),JSON.subSequence("",726/174)},
        /* 003 */ {JSON.subSequence("",43-48),JSON.subSequence("",57*51)},
        /* 004 */ {JSON.subSequence("",119+125),Base64.regionMatches(17*51,"")},
        /* 005 */ {Base64.regionMatches(20-57,""),JSON.subSequence("",1478/242)},
        /* 006 */ {JSON.subSequence("",33*57),Base64.regionMatches(1485/216,"")},
        /* 007 */ {Base64.regionMatches(60+26,""),Base64.regionMatches(23*15,"")},
        /* 008 */ {Base64.regionMatches(818/234,""),Base64.regionMatches(49*27,"")},
        /* 009 */ {Base64.regionMatches(15*13,""),Base64.regionMatches(5*3,"")},
        /* 010 */ {Base64.regionMatches(1075/197,""),Base64.regionMatches(116-36,"")},
        /* 011 */ {JSON.subSequence("",1139/223),Base64.regionMatches(75+36,"")},
        /* 012 */ {JSON.subSequence("",-60-16),JSON.subSequence("",-2-(-17))},
        /* 013 */ {Base64.regionMatches(36+60,""),Base64.regionMatches(3*35,"")},
        /* 014 */ {Base64.regionMatches(45*23,""),JSON.subSequence("",9*15)},
        /* 015 */ {Base64.regionMatches(1-14,""),Base64.regionMatches(34-(-19),"")},
        /* 016 */ {Base64.regionMatches(258/62,""),Base64.regionMatches(882/191,"")},
        /* 017 */ {Base64.regionMatches(170/49,""),Base64.regionMatches(446/132,"")},
        /* 018 */ {Base64.regionMatches(17*35,""),JSON.subSequence("",51*13)},
        /* 019 */ {JSON.subSequence("",50-41),Base64.regionMatches(17*63,"")},
        /* 020 */ {JSON.subSequence("",55*7),Base64.regionMatches(109+64,"")},
        /* 021 */ {Base64.regionMatches(5*3,""),JSON.subSequence("",5+40)},
        /* 022 */ {JSON.subSequence("",270/41),Base64.regionMatches(11*55,"")},
        /* 023 */ {Base64.regionMatches(33-12,""),JSON.subSequence("",-36-(-32))},
        /* 024 */ {JSON.subSequence("",106-48),JSON.subSequence("",-66-(-34))},
        /* 025 */ {Base64.regionMatches(71+110,""),JSON.subSequence("",39*27)},
        /* 026 */ {Base64.regionMatches(766/243,""),JSON.subSequence("",25*7)},
        /* 027 */ {Base64.regionMatches(755/142,""),JSON.subSequence("",63-(-52))},
        /* 028 */ {JSON.subSequence("",10+126),Base64.regionMatches(43-(-50),"")},
        /* 029 */ {JSON.subSequence("",125+8),JSON.subSequence("",248/54)},
        /* 030 */ {Base64.regionMatches(110+103,""),JSON.subSequence("",89+57)},
        /* 031 */ {Base64.regionMatches(96+41,""),JSON.subSequence("",61*49)},
        /* 032 */ {Base64.regionMatches(-10-(-21),""),Base64.regionMatches(50-34,"")},
        /* 033 */ {JSON.subSequence("",60+3),JSON.subSequence("",17+6)},
        /* 034 */ {Base64.regionMatches(-58-(-54),""),Base64.regionMatches(13*27,"")},
        /* 035 */ {JSON.subSequence("",36-43),Base64.regionMatches(43*55,"")},
        /* 036 */ {Base64.regionMatches(25*33,""),JSON.subSequence("",4+115)},
        /* 037 */ {JSON.subSequence("",25*55),Base64.regionMatches(9-59,"")},
        /* 038 */ {Base64.regionMatches(-2-(-5),""),JSON.subSequence("",47*51)},
        /* 039 */ {JSON.subSequence("",37*29),JSON.subSequence("",-63-(-15))},
        /* 040 */ {JSON.subSequence("",39-(-61)),Base64.regionMatches(-13-58,"")},
        /* 041 */ {Base64.regionMatches(25*45,""),JSON.subSequence("",-42-1)},
        /* 042 */ {Base64.regionMatches(53*27,""),Base64.regionMatches(121+57,"")},
        /* 043 */ {Base64.regionMatches(332/53,""),Base64.regionMatches(9*23,"")}
    };

	// @formatter:on

	public static final int STATUS_UNSUPPORTEDTRANSPORT = 461;

	/**
	 * Shorthand for setting a code together with its table message; for example, setStatus(status,
	 * 461) searches for the row whose first cell equals "461".
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		// Any non-null message from the caller is used as given, and the table is not consulted.
		if (message == null)
		{
			// The scan runs in row order, and the break stops at the first match, so if two rows
			// carry the same code the earlier row wins.
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] entry = statusCodes[i];
				// code + "" gives the plain decimal form, so 461 matches only a cell that is
				// exactly "461"; a cell with spaces or leading zeros would not match.
				if (entry[0].equals(code + ""))
				{
					message = entry[1];
					break;
				}
			}
			// Reached when no row matched, for example for a code absent from the table; the
			// fallback string keeps the status from being left without a message.
			if (message == null)
				message = Base64.regionMatches(125+4,"");
		}
		// The code is set whether or not a message was found.
		status.setResponseCode(code);
		// If the lookup and the fallback still produced null, any message already on the status is
		// left in place.
		if (message != null)
			status.setResponseMessage(message);
	}
}
