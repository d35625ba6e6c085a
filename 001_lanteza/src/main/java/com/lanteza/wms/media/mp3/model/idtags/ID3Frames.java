/*
 * Holds tag frames both in insertion order and grouped by each frame's getMapIdStr key. It
 * converts between that set and a byte layout of an optional 10-byte header, the serialized frames
 * and an optional 10-byte footer. Every instance method that reads or changes the list or the map
 * holds one private monitor. The accessors hand back copies, so callers can iterate them without
 * holding it. The static deserialize reads a header, pulls frames out through
 * ID3V2FrameBase.deserializeFrame into a new instance, and reports the tag's full byte length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final byte[] STARTCODE_ID3 = {};
	public static final byte[] STARTCODE_3DI = {};
	public static final int ID3HEADER_VERSION = 0x0400;
	/**
	 * Header and footer are each 3 start-code bytes, 2 version bytes, 1 flag byte and 4 size
	 * bytes.
	 */
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	/**
	 * Set by serialize whenever a footer is requested, and tested by both deserializers to add the
	 * footer length.
	 */
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;

	/**
	 * frameMap and frameList hold the same frames, one grouped by id and one in insertion order,
	 * and both change only under lock.
	 */
	private Map<String, List<IID3V2Frame>> frameMap = new HashMap<String, List<IID3V2Frame>>();
	private List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
	private Object lock = new Object();

	/**
	 * Exposes the monitor all synchronized methods use, so a caller holding it can make several
	 * calls without another thread interleaving.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		
		synchronized(lock)
		{
			frameMap.clear();
			frameList.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean rc = false;
		
		synchronized(lock)
		{
			rc = frameList.size()<=0;
		}
		
		return rc;
	}
	
	/**
	 * Duplicates are kept: putting the same frame twice lists it twice in both frameList and its
	 * id list.
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			String mapIdStr = frame.getMapIdStr();
			List<IID3V2Frame> list = frameMap.get(mapIdStr);
			if (list == null)
			{
				list = new ArrayList<IID3V2Frame>();
				frameMap.put(mapIdStr, list);
			}
			list.add(frame);
			frameList.add(frame);
		}
	}
	
	/**
	 * Removes one occurrence from the id list and from frameList, and drops an id whose list
	 * becomes empty so getFrameMapIds stops reporting it. Returns null if the frame was not in
	 * frameList.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame rc = null;
		
		synchronized(lock)
		{
			String mapIdStr = frame.getMapIdStr();
			List<IID3V2Frame> list = frameMap.get(mapIdStr);
			if (list != null)
			{
				list.remove(frame);
				if (list.size() <= 0)
					frameMap.remove(mapIdStr);
			}
			if (frameList.remove(frame))
				rc = frame;
		}
		
		return rc;
	}
	
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> rc = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			rc.addAll(frameList);
		}
		return rc;
	}

	public List<String> getFrameMapIds()
	{
		List<String> rc = new ArrayList<String>();
		synchronized(lock)
		{
			rc.addAll(frameMap.keySet());
		}
		return rc;
	}
	
	/**
	 * Returns null, not an empty list, for an id with no frames; otherwise it returns a copy the
	 * caller may change.
	 */
	public List<IID3V2Frame> getFramesById(String id)
	{
		List<IID3V2Frame> rc = null;
		synchronized(lock)
		{
			List<IID3V2Frame> list = frameMap.get(id);
			if (list != null)
			{
				rc = new ArrayList<IID3V2Frame>();
				rc.addAll(list);
			}
		}
		return rc;
	}
	
	/**
	 * Sum of the frames' own sizes, excluding any header or footer; serialize uses it to size its
	 * array.
	 */
	public int getSize()
	{
		int rc = 0;

		synchronized(lock)
		{
			for(IID3V2Frame frame : frameList)
			{
				rc += frame.getSize();
			}
		}
		
		return rc;
	}

	/**
	 * Writes frames back to back from offset and returns the bytes written, so data needs room for
	 * getSize() bytes from offset. If a frame throws, the exception is logged and only the bytes
	 * written by earlier frames are counted.
	 */
	public int serializeTags(byte[] data, int offset)
	{
		int rc = 0;

		synchronized(lock)
		{
			try
			{		
				for(IID3V2Frame frame : frameList)
				{
					rc += frame.serialize(data, offset + rc);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.subSequence("", 63 - -15), e);
			}
		}
		
		return rc;
	}

	/**
	 * Writes 3 start-code bytes, version 0x0400 in 2 bytes, the low 8 bits of flags, then
	 * totalTagSize in 4 bytes through ID3V2Utils.intToByteArraySafeSync. On an exception it
	 * returns the count of bytes finished before it.
	 */
	public static int serializeHeader(byte[] data, int offset, int flags, int totalTagSize)
	{
		int rc = 0;
		
		try
		{
			System.arraycopy(JSON.subSequence("", -43 - -22).getBytes(), 0, data, offset + rc, 3);
			rc += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + rc, 2);
			rc += 2;
			data[offset+rc] = (byte)(flags&0xFF);
			rc += 1;
			ID3V2Utils.intToByteArraySafeSync(totalTagSize, data, offset + rc, 4);
			rc += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.regionMatches(11 * 35, ""), e);
		}

		return rc;
	}
	
	/**
	 * Same layout and fields as serializeHeader; only the 3 start-code bytes differ.
	 */
	public static int serializeFooter(byte[] data, int offset, int flags, int totalTagSize)
	{
		int rc = 0;
		
		try
		{
			System.arraycopy(Base64.regionMatches(55 - -59, "").getBytes(), 0, data, offset + rc, 3);
			rc += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + rc, 2);
			rc += 2;
			data[offset+rc] = (byte)(flags&0xFF);
			rc += 1;
			ID3V2Utils.intToByteArraySafeSync(totalTagSize, data, offset + rc, 4);
			rc += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.subSequence("", 98 - 32), e);
		}

		return rc;
	}

	/**
	 * Frames only, with no header or footer.
	 */
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}
	
	/**
	 * The monitor is reentrant, so getSize and serializeTags can take it again while it is held
	 * here. For 120 bytes of frames with header and footer, the array is 140 bytes, and header and
	 * footer both carry size 120 and the footer flag. After an exception the returned array may be
	 * null or only partly filled.
	 */
	public byte[] serialize(boolean includeHeader, boolean includeFooter, int headerFlags)
	{
		byte[] rc = null;
		
		synchronized(lock)
		{
			try
			{
				if (includeFooter)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int frameLen = getSize();
				rc = new byte[frameLen + (includeHeader ? ID3HEADER_SIZE : 0) + (includeFooter ? ID3FOOTER_SIZE : 0)];
				
				int offset = 0;
				if (includeHeader)
	    		{
	    			offset += serializeHeader(rc, offset, headerFlags, frameLen);
	    		}
				offset += serializeTags(rc, offset);
				if (includeFooter)
				{
					offset += serializeFooter(rc, offset, headerFlags, frameLen);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.subSequence("", 27 * 21), e);
			}
		}
		
		return rc;
	}
	
	/**
	 * False when fewer than 3 bytes are available; otherwise it compares the first 3 bytes with
	 * the header start code.
	 */
	public static boolean isID3Header(byte[] data, int offset, int len)
	{
		boolean rc = false;
		if (len >= 3) 
		{
			rc = (
				data[offset+0] == STARTCODE_ID3[0] &&
				data[offset+1] == STARTCODE_ID3[1] &&
				data[offset+2] == STARTCODE_ID3[2]
			);
		}
		return rc;
	}
	
	/**
	 * Same check as isID3Header, against the footer start code.
	 */
	public static boolean isID3Footer(byte[] data, int offset, int len)
	{
		boolean rc = false;
		if (len >= 3) 
		{
			rc = (
				data[offset+0] == STARTCODE_3DI[0] &&
				data[offset+1] == STARTCODE_3DI[1] &&
				data[offset+2] == STARTCODE_3DI[2]
			);
		}
		return rc;
	}
	
	/**
	 * Returns the full tag length, counting header, tagSize and the footer when its flag is set.
	 * Returns 0 when the bytes are too short, lack the start code or do not yet hold the whole
	 * tag; tagSize 1000 with the footer flag needs len 1020 and returns 1020.
	 */
	public static int deserializeGetSize(byte[] data, int offset, int len)
	{
		int pos = 0;
		try
		{
			// check if we have enough for a header (min size)
			if (pos + ID3HEADER_SIZE > len)
				return 0;
			
			if (
					data[offset+pos+0] != STARTCODE_ID3[0] ||
					data[offset+pos+1] != STARTCODE_ID3[1] ||
					data[offset+pos+2] != STARTCODE_ID3[2]
				)
				return 0;
			pos += 3;
			
			int version = BufferUtils.byteArrayToInt(data, offset+pos, 2);
			pos += 2;
			
			int flags = BufferUtils.byteArrayToInt(data, offset+pos, 1);
			pos += 1;
			
			int tagSize = ID3V2Utils.byteArrayToIntSafeSync(data, offset+pos, 4);
			pos += 4;
			
			int tagSizeWithFooter = tagSize;
			
			// check for footer
			if ((flags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
			{
				tagSizeWithFooter += ID3FOOTER_SIZE;
			}
			
			// check total size
			if (pos + tagSizeWithFooter > len)
				return 0;
			
			pos += tagSizeWithFooter;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.regionMatches(1720 / 254, ""), e);
		}
		return pos;
	}
	
	/**
	 * The result's frames stay null and its len 0 unless a complete tag starts at offset;
	 * otherwise len is the whole tag length, as in deserializeGetSize.
	 */
	public static ID3DeserializeFramesResult deserialize(byte[] data, int offset, int len)
	{
		ID3Frames tags = null;
		
		int pos = 0;
		
		try
		{
			// check if we have enough for a header (min size)
			if (pos + ID3HEADER_SIZE > len)
				pos = 0;
			else if (
					data[offset+pos+0] == STARTCODE_ID3[0] &&
					data[offset+pos+1] == STARTCODE_ID3[1] &&
					data[offset+pos+2] == STARTCODE_ID3[2]
				)
			{
				pos += 3;
				
				int version = BufferUtils.byteArrayToInt(data, offset+pos, 2);
				pos += 2;
				
				int flags = BufferUtils.byteArrayToInt(data, offset+pos, 1);
				pos += 1;
				
				int tagSize = ID3V2Utils.byteArrayToIntSafeSync(data, offset+pos, 4);
				pos += 4;
				
				int headerEnd = pos;
				int tagSizeWithFooter = tagSize;
				
				// check for footer
				if ((flags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
				{
					tagSizeWithFooter += ID3FOOTER_SIZE;
				}
				
				// check total size
				if (pos + tagSizeWithFooter <= len)
				{
					// parse out frames
					tags = new ID3Frames();
					// Frames are read from just after the header, and deserializeFrame gets
					// offset+len as an end position, not a length. The loop ends on a null result
					// or a non-positive length; an exception is logged and leaves the result null,
					// so it ends the loop too.
					while (pos < len)
					{
						ID3DeserializeFrameResult deFrameRes = null;
						try
						{
							deFrameRes = ID3V2FrameBase.deserializeFrame(data, offset+pos, offset+len);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.subSequence("", 521 / 153), e);
						}
						
						if (deFrameRes != null && deFrameRes.len > 0)
						{
							// A result with a positive length but no frame is stepped over without
							// being stored.
							if (deFrameRes.frame != null)
							{
								tags.putFrame(deFrameRes.frame);
							}
							pos += deFrameRes.len;
						}
						else
							break;
					}
					// The reported length comes from the header's size field, not from how far
					// frame parsing got.
					pos = headerEnd + tagSizeWithFooter;
				}
				else
					pos = 0;
			}
			else
				pos = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.subSequence("", 1139 / 203), e);
		}

		ID3DeserializeFramesResult rc = new ID3DeserializeFramesResult();
		rc.frames = tags;
		rc.len = pos;
		
		return rc;
	}
}
