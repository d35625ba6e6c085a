/*
 * Writes the boxes of a text-track fragment that holds one sample with no payload bytes, and
 * predicts that fragment's byte size. Each writeAtom method writes its box body at the position
 * returned by startAtom, passes the start position to stopAtom with the box type, and returns the
 * position after the body, so calls can be chained on one buffer.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	/**
	 * Returns fragment size
	 * @param media MP4FragmentWriterMedia instance
	 * @return fragment size
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		// The size is 121 bytes of fixed boxes, then 29 bytes plus 16 per read-ahead entry, then
		// an 8-byte mdat header whose payload stays zero; with two entries this is 121 + 61 + 8 =
		// 190 bytes.
		int len = 0;
		int mdatPayloadSize = 0;
		
		len += 8;
		len += 16;
		len += 8;
		len += 16;
		len += 16;
		len += 13;
		len += 44;
		
		return len + (29 + (media.readAheadDurations.length << 4)) + (8 + mdatPayloadSize);
	}

	public static int writeAtomTRUN(byte[] buf, int p, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			// If anything throws, the error is printed and the position reached so far is
			// returned.
			int startP = p = startAtom(buf, p, writerCtx);

			// One version byte and three flag bytes, all zero, followed by a sample count of 1 and
			// no per-sample fields.
			buf[p++] = 0;
	
			BufferUtils.intToByteArray(0, buf, p, 3);
			p += 3;

			BufferUtils.intToByteArray(1, buf, p, 4);
			p += 4;
			
			// stop ATOM
			stopAtom(buf, p, writerCtx, Base64.regionMatches(35 + 46, ""), startP);
		}
		catch (Exception e)
		{
			System.out.println(JSON.subSequence("", -63 - -46) + e.toString());

		}
		return p;
	}

	public static int writeAtomSDTP(byte[] buf, int p, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startP = p = startAtom(buf, p, writerCtx);

			buf[p++] = 0;

			BufferUtils.intToByteArray(0, buf, p, 3);
			p += 3;
			
			// A single dependency byte with value 42 describes the fragment's one sample.
			BufferUtils.longToByteArray(42, buf, p, 1);
			p += 1;
			
			stopAtom(buf, p, writerCtx, Base64.regionMatches(1625 / 254, ""), startP);
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches(84 + 112, "") + e.toString());

		}
		return p;
	}
}
