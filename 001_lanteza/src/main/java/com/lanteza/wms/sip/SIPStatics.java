/*
 * Holds a table of code and message text pairs and fills an RTPRequestStatus from it. setStatus
 * stores the numeric code on the status. It takes the message from the caller or, when none is
 * given, from the first table row whose code text matches, falling back to a default text when no
 * row matches.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics {
	/**
	 * Each row is a two-element array: index 0 is the code as decimal text and index 1 is its
	 * message. Rows are searched in order and the search stops at the first match, so if a code
	 * appeared twice only the earlier row's message would be used. The array is public and not
	 * final, so other code can replace it or its rows and change every later lookup.
	 */
	public static String[][] statusCodes = new String[][] {
		  {Base64.regionMatches(34 - -51, ""), Base64.regionMatches(98 + 47, "")},
		  {JSON.subSequence("", 55 - -12), Base64.regionMatches(51 * 3, "")},
		  {JSON.subSequence("", 53 * 63), Base64.regionMatches(19 + 67, "")},
		  {Base64.regionMatches(58 + 110, ""), JSON.subSequence("", 99 - 49)},
		  {Base64.regionMatches(51 - -5, ""), Base64.regionMatches(9 * 21, "")},
		  {JSON.subSequence("", 17 * 11), Base64.regionMatches(27 * 51, "")},
		  {JSON.subSequence("", 40 - -42), Base64.regionMatches(118 + 62, "")},
		  {JSON.subSequence("", 61 - -43), Base64.regionMatches(67 + 73, "")},
		  {JSON.subSequence("", 90 - 45), JSON.subSequence("", 103 - 69)},
		  {JSON.subSequence("", 57 * 33), Base64.regionMatches(-4 - 17, "")},
		  {JSON.subSequence("", 15 + 29), Base64.regionMatches(64 + 47, "")},
		  {JSON.subSequence("", 17 * 17), Base64.regionMatches(48 - 26, "")},
		  {Base64.regionMatches(9 * 43, ""), Base64.regionMatches(583 / 123, "")},
		  {Base64.regionMatches(20 - 7, ""), JSON.subSequence("", 877 / 235)},
		  {Base64.regionMatches(22 + 105, ""), Base64.regionMatches(1162 / 167, "")},
		  {JSON.subSequence("", 117 + 106), JSON.subSequence("", 25 + 98)},
		  {JSON.subSequence("", -15 - -60), JSON.subSequence("", 11 * 41)},
		  {JSON.subSequence("", 13 - -53), JSON.subSequence("", 568 / 96)},
		  {Base64.regionMatches(122 / 37, ""), Base64.regionMatches(720 / 148, "")},
		  {JSON.subSequence("", 48 - -9), JSON.subSequence("", 47 * 57)},
		  {JSON.subSequence("", 21 * 35), JSON.subSequence("", 1241 / 252)},
		  {JSON.subSequence("", 51 * 13), Base64.regionMatches(300 / 46, "")},
		  {JSON.subSequence("", 115 - 6), Base64.regionMatches(67 + 80, "")},
		  {JSON.subSequence("", 23 * 27), JSON.subSequence("", 18 - -30)},
		  {JSON.subSequence("", 9 * 15), Base64.regionMatches(68 - 62, "")},
		  {JSON.subSequence("", 33 - 63), JSON.subSequence("", 1472 / 245)},
		  {Base64.regionMatches(41 * 33, ""), Base64.regionMatches(36 + 51, "")},
		  {JSON.subSequence("", 5 - 13), JSON.subSequence("", 51 - -6)},
		  {JSON.subSequence("", 94 - 47), Base64.regionMatches(24 + 120, "")},
		  {JSON.subSequence("", 208 / 45), JSON.subSequence("", 457 / 107)},
		  {JSON.subSequence("", 495 / 165), Base64.regionMatches(111 + 23, "")},
		  {JSON.subSequence("", -21 - 42), JSON.subSequence("", 31 - 12)},
		  {Base64.regionMatches(581 / 87, ""), JSON.subSequence("", 1245 / 203)},
		  {Base64.regionMatches(43 - 62, ""), JSON.subSequence("", 242 / 57)},
		  {Base64.regionMatches(12 - -38, ""), JSON.subSequence("", 159 / 35)},
		  {Base64.regionMatches(69 + 77, ""), Base64.regionMatches(57 + 37, "")},
		  {JSON.subSequence("", 646 / 155), JSON.subSequence("", 9 * 3)},
		  {Base64.regionMatches(58 + 85, ""), JSON.subSequence("", 33 * 11)},
		  {Base64.regionMatches(884 / 234, ""), Base64.regionMatches(63 * 55, "")},
		  {JSON.subSequence("", 304 / 59), Base64.regionMatches(4 + 52, "")},
		  {Base64.regionMatches(4 + 82, ""), Base64.regionMatches(47 + 76, "")},
		  {Base64.regionMatches(58 - -45, ""), JSON.subSequence("", 29 + 125)},
		  {JSON.subSequence("", 997 / 153), JSON.subSequence("", 103 + 62)},
		  {Base64.regionMatches(-66 - 18, ""), Base64.regionMatches(533 / 91, "")}
	};

	
	/**
	 * Passes a null message, so the text always comes from the table lookup or its fallback.
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		// A caller-supplied message, even an empty one, skips the table entirely; only null
		// triggers the lookup.
		if (message == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] sa = statusCodes[i];
				// The int is compared as its decimal text, e.g. code 200 matches only a row whose
				// first entry equals the string "200" exactly, so an entry with spaces or leading
				// zeros would never match.
				if (sa[0].equals(code + ""))
				{
					message = sa[1];
					break;
				}
			}
			
			// Reached when no row matched, so the default text becomes the message.
			if (message == null)
				message = Base64.regionMatches(1352 / 232, "");
		}
		
		// The code is stored even when it has no row in the table.
		status.setResponseCode(code);
		if (message != null)
			status.setResponseMessage(message);
	}
}
