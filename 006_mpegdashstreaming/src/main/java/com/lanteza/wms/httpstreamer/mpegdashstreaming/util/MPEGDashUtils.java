/*
 * Static helpers for the MPEG-DASH streamer. They resolve CENC encryption details for a VOD chunk
 * or a live packetizer, trying a key file first and then a module hook. They turn numeric codec
 * ids and codec info into codec strings, and format millisecond counts as ISO 8601 durations. They
 * map names to and from ids through the string tables in IMPEGDashConstants, where a string's
 * index in its array is its id. The methods share no state.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	
	/**
	 * The caller's CencInfo is reused, or a new one is made when null. If the key file load for
	 * position p returns false, modules get onHTTPMPEGDashEncryptionKeyVODChunk to fill it in, and
	 * the result becomes null when the KID or the key bytes are still missing. The hook needs an
	 * HTTPStreamerSessionMPEGDash, so another session type throws ClassCastException on that path.
	 * A successful file load skips the hook.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String encryptionKeyDirectory, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex mediaIndex, long p, CencInfo cencInfo) 
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		if (!CencInfo.loadFromKeyFile(appInstance, encryptionKeyDirectory, cencInfo, p, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), JSON.subSequence("iuc`lhyc\u007fy|jq|{}s8",1037/248))){
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession,mediaIndex,cencInfo,p);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;
		}
		return cencInfo;
	}
	
	/**
	 * Same steps as the VOD overload, except the chunk duration target comes from the live
	 * packetizer class and the hook gets the packetizer and key directory instead of a session and
	 * index.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String encryptionKeyDirectory, LiveStreamPacketizerMPEGDash p, long time, CencInfo cencInfo)
	{
        if (cencInfo == null)
            cencInfo = new CencInfo();
        if (!CencInfo.loadFromKeyFile(appInstance, encryptionKeyDirectory, cencInfo, time, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance,Base64.regionMatches(46+35,"<\"6317$0*.)9<36.&2\"'.#3!3/9")), Base64.regionMatches(20+121,"`~jwus`|fbe}xwrrz3"))){
            appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(p,encryptionKeyDirectory,cencInfo,time);
            if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
                cencInfo = null;
        }
	    
	    return cencInfo;
	}
	
	public static String videoCodecIdToString(int codecId, MediaCodecInfoVideo codecInfoVideo)
	{
		// Returned unchanged for any id the switch does not list, such as 0, 1 or above 12.
		String codecStr = Base64.regionMatches(32- -19,"fz~xxow");
		
		switch(codecId)
		{
			case 2:
				codecStr = JSON.subSequence("mo!3)", 87-25);
				break;
			case 3:
				codecStr = Base64.regionMatches(-10- 60,"ixnx{q");
				break;
			case 4:
				codecStr = Base64.regionMatches(845/178,"ru0");
				break;
			case 5:
				codecStr = JSON.subSequence("sv1", 233/40);
				break;
			case 6:
				codecStr = JSON.subSequence("udzloe", 1271/202);
				break;
			case 7:
				codecStr = Base64.regionMatches(-14- 53,"|h|q");
				// Ids 7 and 12 dereference codecInfoVideo, so it must be non-null for them.
				byte[] avcConfig = codecInfoVideo.getCodecConfig();
				if (avcConfig != null && avcConfig.length >= 4)
					codecStr += "." + BufferUtils.encodeHexString(avcConfig, 1, 3);
				break;
			case 8:
				codecStr = Base64.regionMatches(11*35,"wr;");
				break;
			case 9:
				codecStr = Base64.regionMatches(268/58,"l704");
				break;
			case 10:
				codecStr = Base64.regionMatches(633/98,"kwmn>");
				break;
			case 11:
				codecStr = Base64.regionMatches(43*25,"~dpq%");
				break;
			case 12:
				codecStr = codecInfoVideo.toCodecsStr();
				break;
		}

		return codecStr;
	}

	public static String audioCodecIdToString(int codecId, MediaCodecInfoAudio codecInfoAudio)
	{
		// Default for ids not listed, such as 12 to 14 or above 15.
		String codecStr = Base64.regionMatches(326/84,"vjnhh\u007fg");
		
		switch(codecId)
		{
			case 0: 
				codecStr = Base64.regionMatches(34+121,"k\u007fp");
				break;
			case 1: 
				// Unlike ids 2 and 10, this branch does not check codecInfoAudio for null, so a
				// null argument throws NullPointerException. The EAC3 test on the codec config
				// chooses between two strings.
				if(AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()))
				    codecStr = Base64.regionMatches(-36- 52,"mj'8");
                else
                    codecStr = Base64.regionMatches(828/165,"de*;");
				break;
			case 2: 
				// Falls back to a fixed string when no codec info is given.
				codecStr = (codecInfoAudio != null) 
					? codecInfoAudio.toCodecsStr()
					: JSON.subSequence("hv3i", 1123/203);
				break;
			case 3: 
				codecStr = Base64.regionMatches(31*7,")96");
				break;
			case 4: 
				codecStr = Base64.regionMatches(39*47,"gog`t");
				break;
			case 5: 
				codecStr = JSON.subSequence(">4>?-", 63- -17);
				break;
			case 6: 
				codecStr = JSON.subSequence("maij~", 344/87);
				break;
			case 7: 
				codecStr = JSON.subSequence("k\u007fp\u007f", 29*55);
				break;
			case 8: 
				codecStr = JSON.subSequence("%5:-", -8-35);
				break;
			case 9: 
				codecStr = Base64.regionMatches(-21-1,"<$>/'<");
				break;
			case 10: 
                codecStr = (codecInfoAudio != null) 
				    ? codecInfoAudio.toCodecsStr()
				    : JSON.subSequence("kw<h", 1209/189);
				break;
			case 11: 
				codecStr = JSON.subSequence("ffr}a", -33-42);
				break;
			case 15: 
				codecStr = JSON.subSequence("7+o", 112+106);
				break;
		}

		return codecStr;
	}

	public static String millisToDurationStr(long p)
	{
		// Example with p = 90061500: one day leaves 3661500, one hour leaves 61500, one minute
		// leaves 1500, giving "P1DT1H1M1.5S".
		String str="P";
		boolean started = false;
		long dayLen = 1000*60*60*24;
		long hourLen = 1000*60*60;
		long minLen = 1000*60;

		
		// started is still false here, so only the size of p decides. Once a unit is written,
		// every smaller unit follows even when zero, so 86400000 gives "P1DT0H0M0.0S".
		if (started || p >= dayLen)
		{
			started = true;
			long v = p / dayLen;
			p -= dayLen * v;
			str += String.valueOf(v)+"D";
		}

		// Always added, so under a minute gives "PT1.5S" for 1500. A negative p skips every unit
		// and gives "PT-1.5S".
		str += "T";
		if (started || p >= hourLen)
		{
			started = true;
			long v = p / hourLen;
			p -= hourLen * v;
			str += String.valueOf(v)+"H";
		}

		if (started || p >= minLen)
		{
			started = true;
			long v = p / minLen;
			p -= minLen * v;
			str += String.valueOf(v)+"M";
		}
		
		// Double division keeps milliseconds as a fraction, so 500 remaining gives "0.5S".
		str += ((double)p)/1000.0+"S";
		
		return str;
	}
	
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		// Stays null for a null codecInfo or any codec id other than 1, 2 and 10.
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
			case 1:
                codecsStr = JSON.subSequence("ns<!", 51*53);
				break;
			case 2:
                codecsStr = JSON.subSequence("vl)\u007f1tql", -16-53) + codecInfo.getAudioObjectType();
				break;
			case 10:
				// An object type of zero or less leaves the result null, whereas id 2 appends the
				// type whatever its value.
				if (codecInfo.getAudioObjectType() > 0)
                    codecsStr = JSON.subSequence("nt1g)<9$", 221/67) + codecInfo.getAudioObjectType();
				break;
			default:
				break;
			}
		}
		
		return codecsStr;
	}

	/**
	 * Same cases and null results as the one-argument overload, but each case has its own prefix
	 * string.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int chunkFormat)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
			case 1:
				codecsStr = JSON.subSequence("gd%:", 1038/170);
				break;
			case 2:
				codecsStr = JSON.subSequence("kw<h$?<#", 313/49) + codecInfo.getAudioObjectType();
				break;
			case 10:
				if (codecInfo.getAudioObjectType() > 0)
					codecsStr = Base64.regionMatches(23*15,"4*o=sjon") + codecInfo.getAudioObjectType();
				break;
			default:
				break;
			}
		}
		
		return codecsStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int chunkFormat)
	{
		return codecInfoVideoToCodecsStr(codecInfo, chunkFormat, false);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int chunkFormat, boolean firefoxFixes)
	{
		String codecsStr = null;
		if (codecInfo != null)
		{
			switch(codecInfo.getCodecId())
			{
			case 7:
				
				// A codec string built from the config is made only for chunk format 2 and a
				// config of at least four bytes. Otherwise the fallback below runs.
				if (chunkFormat == 2)
				{
					byte[] avcConfig = codecInfo.getCodecConfig();
					if (avcConfig != null && avcConfig.length >= 4)
					{
						if (firefoxFixes)
						{
							// report profile 66 and level 30 in a copy of the config
							byte[] _avcConfig = new byte[avcConfig.length];
							System.arraycopy(avcConfig, 0, _avcConfig, 0, _avcConfig.length);
							if(avcConfig[1] != 66) _avcConfig[1] = 66;
							if(avcConfig[3] != 30) _avcConfig[3] = 30;
							avcConfig = _avcConfig;
						}
						
						codecsStr = JSON.subSequence("brf7)",366/99) + BufferUtils.encodeHexString(avcConfig, 1, 3);
					}						
				}
				// Reached for other chunk formats or a missing or short config. firefoxFixes gives
				// a fixed string. Without it, the profile and level are joined with a dot only
				// when both are positive; otherwise the result stays null.
				if (codecsStr == null)
				{
					if (firefoxFixes)
					{
						codecsStr = JSON.subSequence("f~j;%:; < ", -9- -16);
					}
					else
					{
						int videolevel = codecInfo.getVideoLevel();
						int videoprofile = codecInfo.getVideoProfile();
						if (videolevel > 0 && videoprofile > 0)
							codecsStr = Base64.regionMatches(1262/207,"gqk8$")+videoprofile+"."+videolevel;
					}					
				}
				break;
				
			case 12:
				codecsStr = codecInfo.toCodecsStr();
				break;
				
			default:
				break;
			}
		}
		
		return codecsStr;
	}
	
	public static int filenameToManifestId(String manifestFileName)
	{
		// The first table entry whose name, prefixed by an underscore, appears anywhere in the
		// file name wins, so table order matters when one name contains another. No match gives 0,
		// the same as a match on entry 0.
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length;i++)
		{
			if (manifestFileName.indexOf("_"+IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}

	public static String chunkTypeIdToStr(int chunkType)
	{
		String mimeType = Base64.regionMatches(25*51,".2600wo");
		// Negative ids give the default string. Ids at or past the table length throw
		// ArrayIndexOutOfBoundsException.
		if (chunkType >= 0)
			mimeType = IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkType];
		return mimeType;
	}
	
	public static int chunkTypeStrToId(String mimeType)
	{
		// The match ignores case. An unknown string gives -1, and a null mimeType throws
		// NullPointerException.
		int chunkType = -1;
		
		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length;i++)
		{
			if (mimeType.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkType = i;
				break;
			}
		}
		
		return chunkType;
	}

	
	public static int chunkFormatStrToId(String formatStr)
	{
		// Same lookup as chunkTypeStrToId, over the chunk format table.
		int format = -1;
		
		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length;i++)
		{
			if (formatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				format = i;
				break;
			}
		}
		
		return format;
	}

	public static int manifestIdStrToId(String manifestStr)
	{
		// Unlike the other lookups, no match gives 0 rather than -1.
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length;i++)
		{
			if (manifestStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}
	
	public static int profileStrToId(String profileStr)
	{
		// Column 0 of each row is checked across all rows before any later column, so a primary
		// name beats an alias in an earlier row. -1 means neither pass matched.
		int profileId = -1;
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
		{
			if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}
		if (profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length;i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						break;
					}
				}
			}
		}
		return profileId;
	}
	
	public static int filenameToProfile(String manifestFileName)
	{
		// Same two-pass order as profileStrToId, but each name, prefixed by an underscore, is
		// searched as a substring of the file name.
		int profileId = -1;
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (manifestFileName.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}
		if (profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (manifestFileName.indexOf("_"+IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}
		}
		return profileId;
	}
	
	public static String frameSizeToArString(int w, int h)
	{
		// ars and arStrings are parallel arrays, so each index pairs a ratio with its label.
		double ars[] = {1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66, 1.6};
		String arStrings[] = {
			Base64.regionMatches(82+26,"xw}"),
			JSON.subSequence("7?4",734/154),
			JSON.subSequence("?9*(", 21+25),
			Base64.regionMatches(1397/211,"502;:"),
			Base64.regionMatches(45*51,"fico"),
			Base64.regionMatches(35+47,"fdngf"),
			Base64.regionMatches(-56- -22,"kes"),
			JSON.subSequence("/\",", 3+52)
		};
		
		int i=-1;
		// The ratio is rounded to two decimals, so 1920x1080 gives 1.78 and 640x480 gives 1.33. A
		// zero height yields infinity or NaN, which matches no entry and returns null.
		double ar = Math.round( ((double)w/(double)h)*100.0 + 0 )/100.0;
		// i starts at -1 so the first test is index 0. The first entry within 0.01 stops the loop,
		// so 1.78 matches 1.77 at index 2. With no match, i ends at ars.length.
		do {
			i++;
		} while(i<ars.length && !(Math.abs(Math.round((ar - ars[i])*100)/100.0) <= 0.01));
		
		String retAr = null;
		if (i != ars.length)
			retAr = arStrings[i];
		return retAr;
	}
	
	public static String frameRateToFrString(double fr)
	{
		// Each rate pairs with the label at the same index in frStrings.
		double frs[] = {23.976, 29.97, 59.94};
		String frStrings[] = {
			Base64.regionMatches(45*61,"+.+,-1.pqs"),
			JSON.subSequence("5789:$==>>",0x5dd/250),
			Base64.regionMatches(62-30,"61234*7788"),
		};
		// A gap within 0.01 after rounding counts as a match, so 23.98 matches index 0. A rate of
		// 30.0 is 0.03 from 29.97, matches nothing, and is returned as "30"; 24.0 gives "24".
		int i=-1;
		do {
			i++;
		} while(i<frs.length && !(Math.abs(Math.round((fr - frs[i]) * 100)/100.0) <= 0.01));
		
		String retFr = null;
		if (i == frs.length)
			retFr = ""+Math.round(fr);
		else
			retFr = frStrings[i];
		return retFr;
	}

}
