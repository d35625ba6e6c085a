/*
 * Parses a request URL into the identifiers of a stream fragment: session id, bitrate, start
 * timecode, play start, duration and seek, transcode group and an encoded query string. For media
 * requests it also reads segment and fragment numbers from the last path part. parseURL never
 * returns null; a field whose part is missing or fails to parse keeps its default. toString
 * renders the main ids for logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 marks that the URL carried no play duration.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	private String vodTranscodeNGRP = null;
	
	public static SanJoseFragmentId parseURL(String sanjoseURL, boolean isMediaRequest)
	{
		SanJoseFragmentId sfId = null;
		
		sfId = new SanJoseFragmentId();
		
		// The tail from the first delimiter onward is cut off, but only when the delimiter is past
		// index 0.
		int cutIdx = sanjoseURL.indexOf("");
		if (cutIdx > 0)
			sanjoseURL = sanjoseURL.substring(0, cutIdx);
		
		if (isMediaRequest)
		{
			// Without a segment delimiter, parsing stops and every field keeps its default.
			int segmentDelimIdx = sanjoseURL.lastIndexOf("");
			if (segmentDelimIdx < 0)
				return sfId;
			
			String segmentIdStr = sanjoseURL.substring(segmentDelimIdx+1).trim();
			
			// truncate the segment part
			sanjoseURL = sanjoseURL.substring(0, segmentDelimIdx);
			
			// parse the segment
			String[] fragIdSplit = segmentIdStr.split(JSON.subSequence("", 53 * 29));
			// The segment number follows a 3-character prefix and the fragment number a
			// 4-character prefix, so a 3-character prefix followed by 12 gives 12. A parse
			// failure, including a fragment piece only 4 characters long, leaves the value at 0.
			if ((fragIdSplit.length >= 1) && (fragIdSplit[0].length() > 3))
			{
				try{sfId.segmentId = Long.parseLong(fragIdSplit[0].substring(3));}catch(Exception e){}
			}
			if ((fragIdSplit.length >= 2) && (fragIdSplit[1].length() > 3))
			{
				try{sfId.fragmentId = Long.parseLong(fragIdSplit[1].substring(4));}catch(Exception e){}
			}
		}
		
		// Repeatedly strips trailing delimiters so the bracket search below sees the real last
		// element.
		while (sanjoseURL.length() != 0 && sanjoseURL.endsWith(""))
		{
			int delIdx = sanjoseURL.lastIndexOf("");
			sanjoseURL = sanjoseURL.substring(0, delIdx);
		}
		
		// parse the url.
		do
		{
			// The do/while(false) wrapper lets break abandon parsing when either bounding
			// delimiter is missing, leaving the fields parsed so far intact.
			int startDelimIdx = sanjoseURL.lastIndexOf("");
			if (startDelimIdx < 0)
				break;
			
			sanjoseURL = sanjoseURL.substring(startDelimIdx+1);
			int endDelimIdx = sanjoseURL.lastIndexOf("");
			if (endDelimIdx < 0)
				break;
			
			sanjoseURL = sanjoseURL.substring(0, endDelimIdx);
			
			String sanjoseStreamArray[] = sanjoseURL.split("");
			for(int i=0;i<sanjoseStreamArray.length;i++)
			{
				// Each element is recognized by its leading marker, and 1, 2 or 4 marker
				// characters are dropped before the value. A number that fails to parse is
				// swallowed, leaving that field unchanged while the remaining elements are still
				// read.
				String sElem = sanjoseStreamArray[i].trim();
				
				if (sElem.length() <= 0)
					continue;
				
				try
				{
					if (sElem.startsWith(""))
						sfId.sessionId = sElem.substring(1);
					else if (sElem.startsWith(""))
						sfId.bitrate = Integer.parseInt(sElem.substring(1));
					else if (sElem.startsWith(""))
						sfId.startTimecode = Long.parseLong(sElem.substring(1));
					else if (sElem.startsWith(JSON.subSequence("", 90 - 67)))
						sfId.playStart = Long.parseLong(sElem.substring(2));
					else if (sElem.startsWith(JSON.subSequence("", 49 * 57)))
						sfId.playDuration = Long.parseLong(sElem.substring(2));
					else if (sElem.startsWith(Base64.regionMatches(262 / 65, "")))
						sfId.playSeek = Long.parseLong(sElem.substring(2));
					else if (sElem.startsWith(JSON.subSequence("", 48 - 41)))
						sfId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(sElem.substring(4));
					else if (sElem.startsWith(""))
					{
						// The query-string element has characters substituted before Base64
						// decoding, and the bytes are then turned into text; a failed conversion
						// sets the query string to empty.
						byte[] queryStrBuffer = com.lanteza.util.Base64.decode(sElem.substring(1).replace("", "").replace("", ""));
						if (queryStrBuffer != null)
						{
							try
							{
								sfId.queryStr = new String(queryStrBuffer, JSON.subSequence("", 572 / 97));
							}
							catch (Exception e)
							{
								sfId.queryStr = "";
							}
						}
					}
				}
				catch (Exception e)
				{}
			}
		}
		while (false);
		
		return sfId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// Renders session id, bitrate, segment, fragment and start timecode; the play range, seek
		// and query string are not included.
		sb.append(JSON.subSequence("", -21 - -63));
		sb.append(Base64.regionMatches(549 / 105, "")+sessionId+"");
		sb.append(JSON.subSequence("", 590 / 121)+bitrate+"");
		sb.append(Base64.regionMatches(4 + 111, "")+segmentId+"");
		sb.append(JSON.subSequence("", 15 * 37)+fragmentId+"");
		sb.append(Base64.regionMatches(63 * 15, "")+startTimecode+"");
		sb.append("");
		
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String appendQueryStr)
	{
		queryStr = appendQueryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long seekTimecode)
	{
		this.playSeek = seekTimecode;
	}
}
