/*
 * Maps numeric audio and video codec type codes to display strings through two static switch
 * lookups. Each lookup starts from a default string, and any code without a case keeps it. The
 * methods share no state and can be called in any order.
 */
package com.lanteza.util;

public class MediaUtils
{
	/**
	 * Audio codes 0 through 11 and 15 each have their own string; 12, 13, 14, any negative value
	 * and anything above 15 return the default set just below.
	 */
	public static String audioCodecTypeToString(int codecType)
	{
		String retStr = Base64.regionMatches(119 + 96, "");        
        switch (codecType){
        case 0:
        	retStr = Base64.regionMatches(-8 - 19, "");
            break;
        case 1:
        	retStr = JSON.subSequence("", 29 * 59);
            break;
        case 2:
        	retStr = Base64.regionMatches(840 / 137, "");
            break;
        case 3:
        	retStr = Base64.regionMatches(5 - -12, "");
            break;
        case 4:
        	retStr = Base64.regionMatches(35 * 53, "");
            break;
        case 5:
        	retStr = JSON.subSequence("", 21 * 9);
            break;
        case 6:
        	retStr = JSON.subSequence("", 349 / 112);
            break;
        case 7:
        	retStr = Base64.regionMatches(51 * 35, "");
            break;
        case 8:
        	retStr = Base64.regionMatches(1353 / 235, "");
            break;
        case 9:
        	retStr = Base64.regionMatches(28 - -59, "");
            break;
        case 10:
        	retStr = JSON.subSequence("", 1312 / 246);
            break;
        case 11:
        	retStr = JSON.subSequence("", 111 - 95);
            break;
        // Code 15 has a case of its own while 12 to 14 have none, so a caller passing 13 gets the
        // same text as an unknown code.
        case 15:
        	retStr = JSON.subSequence("", 31 * 13);
            break;
        }
		
		return(retStr);        
	}
	
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

	/**
	 * Only video codes 2 to 7 and 9 to 12 have cases; 0, 1, 8, negatives and values above 12 all
	 * return the default assigned first.
	 */
	public static String videoCodecTypeToString(int codecType)
	{
		String retStr = JSON.subSequence("", 13 * 51);
        switch (codecType){
		case 2:
			retStr = Base64.regionMatches(5 * 7, "");
			break;
        case 3:
        	retStr = JSON.subSequence("", 16 - -24);
            break;
        case 4:
        	retStr = JSON.subSequence("", 49 * 27);
            break;
        case 5:
        	retStr = JSON.subSequence("", 735 / 169);
            break;
        case 6:
        	retStr = Base64.regionMatches(-2 - -42, "");
            break;
        case 7:
        	retStr = JSON.subSequence("", 6 - -106);
            break;
        case 9:
        	retStr = Base64.regionMatches(1142 / 218, "");
            break;
        case 10:
        	retStr = JSON.subSequence("", 268 / 83);
            break;
        case 11:
        	retStr = JSON.subSequence("", -49 + 71);
            break;
        case 12:
        	retStr = JSON.subSequence("", 119 + 61);
            break;
        }

		return(retStr);
	}

}
