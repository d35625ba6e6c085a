/*
 * Holds one depacketized RTP media frame as an ordered list of buffer fragments with a running
 * byte size, and writes it to an IMediaStream as an FLV-style tagged payload. For H.264 (codec 7),
 * write walks the 4-byte length-prefixed NAL units to choose the frame type, collect SPS/PPS,
 * optionally drop NAL types and push codec config changes to the RTPTrack; for codec 12 it reads
 * H.265 NAL types only to set the frame type. The start-code helpers and fixH264Wrapping rewrite
 * Annex-B start codes into 4-byte lengths and must run before any length-prefixed walk, which is
 * why callers rebuild their reader after calling them. Stream properties are read into fields on
 * the first write that has a stream and are reused by later writes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Instances are filled by adding fragments, which keeps size equal to the sum of fragment lengths,
 * and are then emitted through write; several methods rebuild the fragment list, and write can
 * swap in a new list when filtering, so a list obtained from getFragments may no longer be the
 * packet's list.
 */
public class RTPPacket
{
	/**
	 * Each fragment is a view (buffer, offset, len) over an array that may be shared, and size
	 * must match their total for getBytes, toArray and the readers to stay in bounds.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Composition offset written into the video tag header; only its low 24 bits are kept.
	 */
	protected long timeoffset = 0;
	/**
	 * Kept in step by addFragment and clearFragments, and reassigned by every method that rebuilds
	 * the list.
	 */
	protected int size = 0;
	/**
	 * Media tag type: 9 video, 8 audio, 18 or 15 data, matching the branches in write; defaults to
	 * video.
	 */
	protected int type = 9;
	/**
	 * Placed in the low nibble of the first video header byte or the high nibble of the audio one;
	 * 7 selects the H.264 path and 12 the H.265 path in write.
	 */
	protected int codec = 7;
	/**
	 * Frame type as printed by FLVUtils: write sets 1 for key frames, 2 for inter frames and 3 for
	 * B slices or the H.265 AUD value 0x50.
	 */
	protected int frameType = 0;
    protected boolean debugLog = false;
    protected boolean isRTPPacketDebug = false;
    /**
     * NAL types at or above this value are removed from H.264 payloads in write; zero or below
     * leaves the payload unfiltered.
     */
    protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	/**
	 * Forces every frame containing a type 1 slice to be marked key, whatever its slice type.
	 */
	protected boolean isAllISliceKey = false;
	/**
	 * True until loadStreamProperties has copied the stream properties once.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When true, a changed SPS/PPS set is also written to the stream as a new codec config, not
	 * only stored on the track.
	 */
	protected boolean sendCodecConfigChanges = false;
	
	/**
	 * Copies the first min(size, this.size) bytes across fragments into a new array, or returns
	 * null when that is zero or less. Example: size 10 with fragments of 4 and 8 bytes copies all
	 * 4, then 6 from the second, and stops.
	 */
	public byte[] getBytes(int size)
	{
		byte[] b = null;
		
		size = Math.min(size,this.size);
		if (size > 0)
		{
			b = new byte[size];
			int off = 0;
			for(IPacketFragment f: fragments)
			{
				int len = size-off;
				if (len > f.getLen())
					len = f.getLen();
				System.arraycopy(f.getBuffer(), f.getOffset(), b, off, len);
				off += len;
				if (off >= size)
					break;
			}
		}
		
		return b;
	}
	
	public RTPPacket()
	{
		
	}
	
	/**
	 * The new packet gets its own list, but it holds the same fragment objects, so their buffers
	 * are shared with this packet.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket p = new RTPPacket();

		p.seq = this.seq;
		p.timecode = this.timecode;
		p.timecodeMillis = this.timecodeMillis;
		p.timeoffset = this.timeoffset;
		p.size = this.size;
		p.type = this.type;
		p.codec = this.codec;
		p.frameType = this.frameType;
		p.debugLog = this.debugLog;
		p.isRTPPacketDebug = this.isRTPPacketDebug;
		p.nalUnitFilter = this.nalUnitFilter;
		p.isISliceKey = this.isISliceKey;
		p.isAllISliceKey = this.isAllISliceKey;
		p.getProperties = this.getProperties;
		p.fixH264WrappingProblems = this.fixH264WrappingProblems;
		p.fragments.addAll(this.fragments);

		return p;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	/**
	 * Fragments are added afterward; type and codec keep their defaults of video and 7.
	 */
	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}
	
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	/**
	 * Returns null on an empty list rather than throwing.
	 */
	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int size = fragments.size();
		if (size > 0)
			return fragments.get(size-1);
		return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
	
	/**
	 * Changes size without touching the list, so the caller must keep size and fragment lengths in
	 * agreement.
	 */
	public void incSize(int size)
	{
		this.size += size;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getFrameType()
	{
		return frameType;
	}
	
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Both addFragment overloads keep size in step with the list; the indexed form inserts ahead
	 * of pieces already added.
	 */
	public void addFragment(PacketFragment pf)
	{
		fragments.add(pf);
		size += pf.getLen();
	}
	
	public void addFragment(int off, PacketFragment pf)
	{
		fragments.add(off, pf);
		size += pf.getLen();
	}
	
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
	public long getTimeoffset()
	{
		return timeoffset;
	}
	
	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Shorthand for write with ignorePacket false, so the packet is always processed.
	 */
	public void write(RTPTrack rtpTrack, long timeCode)
	{
		write(rtpTrack, timeCode, false);
	}
	
	/**
	 * With a single fragment at offset 0, returns that fragment's own array rather than a copy, so
	 * writing to the result changes the fragment; otherwise copies all fragments into a new array
	 * of size bytes. Returns null with no fragments.
	 */
	public byte[] toArray()
	{
		if (fragments.size() <= 0)
			return null;
		
		byte[] out = null;
		if (fragments.size() == 1)
		{
			IPacketFragment f = fragments.get(0);
			if (f.getOffset() == 0)
				out = f.getBuffer();
		}
		
		if (out == null)
		{
			out = new byte[size];
			int off = 0;
			for(IPacketFragment f: fragments)
			{
				System.arraycopy(f.getBuffer(), f.getOffset(), out, off, f.getLen());
				off += f.getLen();
			}
		}
		return out;
	}

	/**
	 * Handles a payload whose first 4-byte length covers the whole packet while start codes sit
	 * inside it, rewriting those codes into lengths. Runs only with more than 8 readable bytes;
	 * exceptions are swallowed and the return value says whether the list was replaced. The reader
	 * passed in is consumed, so callers build a new one afterward.
	 */
	private final boolean fixH264Wrapping(RTPTrack rtpTrack, PacketFragmentListReader pr)
	{
		byte[] h = new byte[5];
		int size = getSize();
		boolean isModified = false;
		
		if (pr.remaining() > 8)
		{
			try
			{
				pr.get(h, 0, 4);
				int nalLength1 = BufferUtils.byteArrayToInt(h, 0, 4);
				
				pr.get(h, 0, 4);
				// h now holds bytes 4 to 7. Example: size 20 with a first word of 16 means one
				// length wraps the rest of the packet.
				if (nalLength1 == size-4)
				{
					if (h[0] == (byte)0x00 && h[1] == (byte)0x00 && h[2] == (byte)0x00 && h[3] == (byte)0x01)
					{
						// Each start code from index 4 on is overwritten with the length up to the
						// next code, and the last with the length to the end; the new fragment
						// skips the outer 4-byte word. Example: 20 bytes with codes at 4 and 12
						// get length 4 at 4 and 4 at 12, and size becomes 16.
						byte[] buf = toArray();
						int i = 4;
						int startIndex = -1;
						while(i < buf.length-4)
						{
							if (buf[i] == (byte)0x00 && buf[i+1] == (byte)0x00 && buf[i+2] == (byte)0x00 && buf[i+3] == (byte)0x01)
							{
								if (startIndex >= 0)
								{
									int nalLength = i - startIndex - 4;
									BufferUtils.intToByteArray(nalLength, buf, startIndex, 4);
								}
								startIndex = i;
							}
							i++;
						}
						if (startIndex >= 0)
						{
							int nalLength = buf.length - startIndex - 4;
							BufferUtils.intToByteArray(nalLength, buf, startIndex, 4);
						}

						fragments.clear();
						fragments.add(new PacketFragment(buf, 4, buf.length-4));
						
						this.size = buf.length - 4;
						isModified = true;
					}
				}

				// h[0] is the fifth byte of the packet as first read, taken as an H.264 NAL header
				// byte.
				int nalUnitType = h[0]&0x01F;
				String transMode = rtpTrack.getTrackInfo(JSON.subSequence("", -37 - 12));
				// A missing track-info value counts as empty, which is the only case allowing the
				// second rewrite.
				if (transMode == null)
					transMode = "";
				
				// This rewrite starts from index 0, so the leading word becomes the length of the
				// first unit up to the next start code and the buffer keeps all its bytes; units
				// of type 1 and 5 are excluded.
				if (transMode.equals("") && nalLength1 == size-4 && nalUnitType != 1 && nalUnitType != 5)
				{
					byte[] buf = toArray();
					int startIndex = 0;
					int i = 4;
					while(i < buf.length-4)
					{
						if (buf[i] == 0 && buf[i+1] == 0 && buf[i+2] == 0 && buf[i+3] == 1)
						{
							if (startIndex >= 0)
							{
								int nalLength = i - startIndex - 4;
								BufferUtils.intToByteArray(nalLength, buf, startIndex, 4);
							}
							startIndex = i;
						}
						i++;
					}
					if (startIndex >= 0)
					{
						int nalLength = buf.length - startIndex - 4;
						BufferUtils.intToByteArray(nalLength, buf, startIndex, 4);
					}

					fragments.clear();
					
					fragments.add(new PacketFragment(buf, 0, buf.length));
					this.size = buf.length;
					isModified = true;
				}
				
			}
			catch (Exception e) 
			{
				
			}
		}
		
		return isModified;
	}
	
	/**
	 * Scans length-prefixed NAL units for SPS (7) and PPS (8), copying each whole unit, and reads
	 * AUD units (9) for an embedded key frame or parameter sets. Missing VPS, SPS, multi-SPS or
	 * PPS are filled from rtpTrack, and the result is null if SPS or PPS is still missing. As side
	 * effects it may set frameType to 1 and may rewrite the fragments.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfig = null;

		byte[] h = new byte[5];
		int size = getSize();
		PacketFragmentListReader pr = new PacketFragmentListReader(fragments, size);
		
		if (fixH264WrappingProblems)
		{
			fixH264Wrapping(rtpTrack, pr);
			size = getSize();
			pr = new PacketFragmentListReader(fragments, size);
		}
		
		// Each pass reads 4 length bytes plus the NAL header byte; nalUsed counts body bytes
		// already read past that header, so the skip below lands on the next length prefix.
		while (pr.remaining() >= 5)
		{
			pr.get(h);
			
			int nalLength = BufferUtils.byteArrayToInt(h, 0, 4);
			int nalUnitType = h[4]&0x01F;
			int nalUsed = 0;

			// A length above 1 means at least one body byte follows the header; the unit is copied
			// only when all of its bytes are present.
			if (nalLength > 1 && (nalUnitType == 0x07 || nalUnitType == 0x08))
			{
				if (pr.remaining() >= nalLength - 1 - nalUsed)
				{
					byte[] buf = new byte[nalLength];
					buf[0] = h[4];
					nalUsed = nalLength - 1;
					pr.get(buf, 1, nalUsed);
					
					if (codecConfig == null)
						codecConfig = new RTPPacketCodecConfigInfo();
					
					if (nalUnitType == 0x07)
					{
						codecConfig.sps = buf;
					}
					else if (nalUnitType == 0x08)
					{
						if (codecConfig.ppss == null)
							codecConfig.ppss = new ArrayList<byte[]>();
						
						codecConfig.ppss.add(buf);
					}
				}
			}
			else if (nalLength > 1 && (nalUnitType == 0x09))
			{
				if (pr.remaining() >= nalLength - 1 - nalUsed)
				{
					byte[] buf = new byte[nalLength];
					buf[0] = h[4];
					nalUsed += nalLength - 1;
					pr.get(buf, 1, nalUsed);
					
					// The AUD body from index 3 is searched for 3-byte start codes, and any config
					// it yields replaces what was gathered so far.
					AudDecode audDecode = this.decodeAud(buf, 3, buf.length-3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfig = audDecode.codecConfigInfo;
				}
			}
			
			// A unit longer than the bytes left ends the scan, keeping what was collected before
			// it.
			if (pr.remaining() < nalLength - 1 - nalUsed)
				break;
			pr.skip(nalLength - 1 - nalUsed);
			
			if (pr.remaining() == 0)
				break;
		}
		
		// Example: a packet holding only a PPS, with a track that has an SPS, yields both; with
		// rtpTrack null it yields null.
		if (codecConfig != null)
		{
			if (codecConfig.vps == null && rtpTrack != null)
				codecConfig.vps = rtpTrack.getVPS();
			if (codecConfig.sps == null && rtpTrack != null)
				codecConfig.sps = rtpTrack.getSPS();
			if (codecConfig.psps == null && rtpTrack != null)
				codecConfig.psps = rtpTrack.getSPSMulti();
			if (codecConfig.ppss == null && rtpTrack != null)
				codecConfig.ppss = rtpTrack.getPPS();
			if (codecConfig.sps == null || codecConfig.ppss == null)
				codecConfig = null;
		}
		
		return codecConfig;
	}
	
	/**
	 * Same walk for H.265, where the NAL type is bits 1 to 6 of the first header byte: 32 VPS, 33
	 * SPS, 34 PPS, 35 AUD. It needs 6 readable bytes per pass and applies the same fallback and
	 * null rule, so a VPS alone never produces a result.
	 */
	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfig = null;

		byte[] h = new byte[5];
		int size = getSize();
		PacketFragmentListReader pr = new PacketFragmentListReader(fragments, size);
		
		if (fixH264WrappingProblems)
		{
			fixH264Wrapping(rtpTrack, pr);
			size = getSize();
			pr = new PacketFragmentListReader(fragments, size);
		}
		
		while (pr.remaining() >= 6)
		{
			pr.get(h);
			
			int nalLength = BufferUtils.byteArrayToInt(h, 0, 4);
			// Example: header byte 0x42 gives (0x42>>1)&0x3F = 33, an SPS.
			int nalUnitType = h[4]>>1&0x03F;
			int nalUsed = 0;

			if (nalLength > 1 && (nalUnitType == 0x21 || nalUnitType == 0x22 || nalUnitType == 0x20))
			{
				if (pr.remaining() >= nalLength - 1 - nalUsed)
				{
					byte[] buf = new byte[nalLength];
					buf[0] = h[4];
					nalUsed = nalLength - 1;
					pr.get(buf, 1, nalUsed);
					
					if (codecConfig == null)
						codecConfig = new RTPPacketCodecConfigInfo();
					
					if (nalUnitType == 0x21)
					{
						codecConfig.sps = buf;
					}
					else if (nalUnitType == 0x22)
					{
						if (codecConfig.ppss == null)
							codecConfig.ppss = new ArrayList<byte[]>();
						
						codecConfig.ppss.add(buf);
					}
					else if (nalUnitType == 0x20)
					{
						codecConfig.vps = buf;
					}
				}
			}
			else if (nalLength > 1 && (nalUnitType == 35))
			{
				if (pr.remaining() >= nalLength - 1 - nalUsed)
				{
					byte[] buf = new byte[nalLength];
					buf[0] = h[4];
					nalUsed += nalLength - 1;
					pr.get(buf, 1, nalUsed);
					
					// The AUD body goes to the same decoder as H.264, which classifies units by
					// their low 5 header bits.
					AudDecode audDecode = this.decodeAud(buf, 3, buf.length-3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfig = audDecode.codecConfigInfo;
				}
			}
			
			if (pr.remaining() < nalLength - 1 - nalUsed)
				break;
			pr.skip(nalLength - 1 - nalUsed);
			
			if (pr.remaining() == 0)
				break;
		}
		
		if (codecConfig != null)
		{
			if (codecConfig.vps == null && rtpTrack != null)
				codecConfig.vps = rtpTrack.getVPS();
			if (codecConfig.sps == null && rtpTrack != null)
				codecConfig.sps = rtpTrack.getSPS();
			if (codecConfig.psps == null && rtpTrack != null)
				codecConfig.psps = rtpTrack.getSPSMulti();
			if (codecConfig.ppss == null && rtpTrack != null)
				codecConfig.ppss = rtpTrack.getPPS();
			if (codecConfig.sps == null || codecConfig.ppss == null)
				codecConfig = null;
		}
		
		return codecConfig;
	}
	
	/**
	 * Result of scanning an AUD body: whether a key-frame unit was seen, and any SPS/PPS found;
	 * codecConfigInfo stays null when none were.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Classifies one unit by its low 5 header bits: 5 marks a key frame, 7 and 8 are copied as SPS
	 * or appended as PPS, and 1 is parsed for its slice type. Units of length below 1 are ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] buf, int offset, int length)
	{
		if (length < 1)
			return;
            
		int h = buf[offset] & 0x1F;
		if (h == 5)
		{
			audDecode.isKeyFrame = true;
		}
		else if (h == 7 || h == 8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			
			byte[] data = new byte[length];
			System.arraycopy(buf, offset, data, 0, length);
		
			if (h == 7)
				audDecode.codecConfigInfo.sps = data;
			else if (h == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
			
				audDecode.codecConfigInfo.ppss.add(data);
			}
		}
		else if (h == 1)
		{
			byte[] buf2 = new byte[20];
			int bi = 0;
			
			for(int i=1;i<buf2.length+1 && i<buf.length;i++)
			{
				if (i >= 2 && buf[i] == 0x03 && buf[i-1] == 0x00 && buf[i-2] == 0x00)
					continue;
				buf2[bi++] = buf[i];
			}
			
			BitReader br = new BitReader(buf2, bi);
			
			br.readExpGolomb();
			int type = br.readExpGolomb();
			if (type == 2 || type == 7)
				audDecode.isKeyFrame = true;
			
		}		
	}
	
	/**
	 * Hands the bytes between consecutive 00 00 01 start codes, and from the last code to the end,
	 * to decodeAudNALUnit. Example: length 10 with codes at 0 and 5 passes units [3,5) and [8,10).
	 */
	public AudDecode decodeAud(byte[] buf, int offset, int length)
	{
		AudDecode audDecode = new AudDecode();
		int startIndex = -1;
		int nalCount = 0;
		
		for(int i=0;i<length-3;i++)
		{
			if (buf[offset+i] == 0 && buf[offset+i+1] == 0 && buf[offset+i+2] == 1)
			{
				if (startIndex >= 0)
				{
					nalCount++;
					decodeAudNALUnit(audDecode, buf, offset + startIndex, i-startIndex);
				}
				startIndex = i + 3;
			}
		}
		
		if (startIndex > 0)
		{
			nalCount++;
			decodeAudNALUnit(audDecode, buf, offset + startIndex, length-startIndex);
		}

		return audDecode;
	}

	/**
	 * Uses current field values as defaults, and turning on packet debug also turns on debugLog. A
	 * null stream leaves getProperties true, so a later write tries again.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (!getProperties || stream == null)
			return;
		nalUnitFilter = stream.getProperties().getPropertyInt(JSON.subSequence("", -7 - -56), 0);
		isISliceKey = stream.getProperties().getPropertyBoolean(JSON.subSequence("", 640 / 126), isISliceKey);
		isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.subSequence("", 17 * 59), isAllISliceKey);
		sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(JSON.subSequence("", 21 * 39), sendCodecConfigChanges);
		isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.subSequence("", 30 - -23), isRTPPacketDebug);
		if (isRTPPacketDebug)
			debugLog = true;
		getProperties = false;
	}
	
	/**
	 * H.265 uses the same start-code layout, so it shares the H.264 routine.
	 */
	public void h265StartCodesToLengths()
	{
		h264StartCodesToLengths();
	}

	/**
	 * Flattens the fragments and converts start codes to 4-byte lengths; a payload shorter than 4
	 * bytes or not starting with a start code is left untouched.
	 */
	public void h264StartCodesToLengths()
	{
		int len = getSize();
		byte[] buf = new byte[len];
		int off = 0;
		for(IPacketFragment f: fragments)
		{
			System.arraycopy(f.getBuffer(), f.getOffset(), buf, off, f.getLen());
			off += f.getLen();
		}
		
		// example 00 00 00 01 nal
		if (len >= 4 && buf[0] == (byte)0x00 && buf[1] == (byte)0x00 && buf[2] == (byte)0x00 && buf[3] == (byte)0x01)
		{
			// Example: 00 00 00 01 67 AA 00 00 00 01 68 BB becomes 00 00 00 02 67 AA 00 00 00 02
			// 68 BB; the codes are overwritten in place, so size does not change.
			int startIndex = 0;
			int i = 4;
			while(i < buf.length-4)
			{
				if (buf[i] == (byte)0x00 && buf[i+1] == (byte)0x00 && buf[i+2] == (byte)0x00 && buf[i+3] == (byte)0x01)
				{
					if (startIndex >= 0)
					{
						int nalLength = i - startIndex - 4;
						BufferUtils.intToByteArray(nalLength, buf, startIndex, 4);
					}
					startIndex = i;
				}
				i++;
			}
			if (startIndex >= 0)
			{
				int nalLength = buf.length - startIndex - 4;
				BufferUtils.intToByteArray(nalLength, buf, startIndex, 4);
			}
			
			fragments.clear();
			fragments.add(new PacketFragment(buf, 0, buf.length));
			size = buf.length;
		
		}
		// example 00 00 01 nal
		else if (len >= 4 && buf[0] == (byte)0x00 && buf[1] == (byte)0x00 && buf[2] == (byte)0x01)
		{
			// Three-byte codes can't hold a 4-byte length, so each unit becomes a new length
			// fragment plus a view into buf, and size grows by one byte per unit. Example: 00 00
			// 01 67 AA 00 00 01 68 BB (10 bytes) becomes two lengths of 2, each followed by its
			// 2-byte body, size 12.
			fragments.clear();
			size = 0;
			int startIndex = 0;
			int i = 3;
			while(i < buf.length-3)
			{
				if (buf[i] == (byte)0x00 && buf[i+1] == (byte)0x00 && buf[i+2] == (byte)0x01)
				{
					if (startIndex >= 0)
					{
						int nalLength = i - startIndex - 3;
						byte[] l = BufferUtils.intToByteArray(nalLength, 4);
						fragments.add(new PacketFragment(l, 0, l.length));
						fragments.add(new PacketFragment(buf, startIndex+3, nalLength));
						size += l.length + nalLength;
					}
					startIndex = i;
				}
				i++;
			}
			if (startIndex >= 0)
			{
				int nalLength = buf.length - startIndex - 3;
				byte[] l = BufferUtils.intToByteArray(nalLength, 4);
				fragments.add(new PacketFragment(l, 0, l.length));
				fragments.add(new PacketFragment(buf, startIndex+3, nalLength));
				size += l.length + nalLength;
			}

		}
		
	}
	
	/**
	 * Reads stream properties once, inspects H.264 or H.265 NAL units to set frameType and the
	 * track codec config, builds the tag header in pout, then writes header and fragments as one
	 * media packet. Any exception is logged and the packet is not written.
	 */
	public void write(RTPTrack rtpTrack, long timeCode, boolean ignorePacket)
	{
		if (ignorePacket)
			return;
		
		byte[] pout = null;
		
		boolean writeData = true;
		
		try
		{
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			loadStreamProperties(stream);
			
			if (type == 9)
			{
				if (codec == 7)
				{
					frameType = 2;
					
					// get codec config info
					byte[] h = new byte[5];
					// nh holds raw slice-header bytes and nb the same bytes without
					// emulation-prevention bytes; 20 bytes are enough for the two Exp-Golomb
					// values read.
					byte[] nh = new byte[20];
					byte[] nb = new byte[20];
					int size = getSize();
					PacketFragmentListReader pr = new PacketFragmentListReader(fragments, size);
	
					// fixH264Wrapping may replace the fragment list, so the reader is rebuilt over
					// the new list and size.
					if (fixH264WrappingProblems)
					{
						fixH264Wrapping(rtpTrack, pr);
						size = getSize();
						pr = new PacketFragmentListReader(fragments, size);
					}

					boolean isChanged = false;
					RTPPacketCodecConfigInfo codecConfig = null;
					boolean isITypeFrame = false;
					
					int pos = 0;
					
					List<IPacketFragment> newFragments = nalUnitFilter > 0 ? new ArrayList<IPacketFragment>() : null;  
					// For H.264 only IDR, AUD, slice or types up to 6 turn writeData on, so a
					// packet of only SPS/PPS or higher types updates codec config but writes no
					// media.
					writeData = false;

					boolean doFilter = false;
					while (true)
					{
						// One to four trailing bytes can't hold a length and header, so the
						// payload is trimmed to the bytes used by complete units, and a warning is
						// logged.
						if (pr.remaining() < 5)
						{
							int len = pr.count();
							if (len < 0)
								len = 0;
							
							if (len > 0)
								PacketFragmentListReader.trim(fragments, len);
							this.size = len;
							
							if (!ignorePacket)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.subSequence("", 10 - 53));
							break;
						}

						// Offset of this unit's length prefix; the filter keeps the unit as offset
						// pos0, length nalLength+4.
						int pos0 = pr.count();

						pr.get(h);
						int nalLength = BufferUtils.byteArrayToInt(h, 0, 4);
						int nalUnitType = h[4]&0x01F;
						
						// A negative length, or one that overruns the data, ends the walk without
						// trimming.
						if (nalLength-1 > pr.remaining() || nalLength < 0)
							break;

						if (debugLog)
						{
							String msg = JSON.subSequence("", 49 * 25)+Integer.toHexString(((int)h[4]&0xFF))+Base64.regionMatches(104 - 85, "")+nalLength+"" + size + Base64.regionMatches(789 / 150, "") + H264Utils.nalUnitTypeToStr(nalUnitType);
							if (this.isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
						}

						// 1100 stap-a unit single time aggregation unit
						// 1101 stap-b unit
						// 1110 mtap 16 unit multi time aggregation unit
						// 1111 mtap 24 unit multi time aggregation unit			
						
						int nalUsed = 0;
						if (nalUnitType == 5)
						{
							frameType = 1;
							writeData = true;
						}
						else if (nalUnitType == 9)
						{
							writeData = true;
							if (pr.remaining() >= nalLength - 1 - nalUsed)
							{
								byte[] buf = new byte[nalLength];
								buf[0] = h[4];
								nalUsed += nalLength - 1;
								pr.get(buf, 1, nalUsed);
								
								AudDecode audDecode = this.decodeAud(buf, 3, buf.length-3);
								if (audDecode.isKeyFrame)
									frameType = 1;
								if (audDecode.codecConfigInfo != null)
									codecConfig = audDecode.codecConfigInfo;
							}
						}
						else if (nalUnitType == 7 || nalUnitType == 8)
						{
							if (pr.remaining() >= nalLength - 1 - nalUsed)
							{
								byte[] buf = new byte[nalLength];
								buf[0] = h[4];
								nalUsed += nalLength - 1;
								pr.get(buf, 1, nalUsed);
																	
								if (codecConfig == null)
									codecConfig = new RTPPacketCodecConfigInfo();
								
								if (nalUnitType == 0x07)
								{
									isChanged = true;
									codecConfig.sps = buf;
								}
								else if (nalUnitType == 0x08)
								{
									isChanged = true;
									if (codecConfig.ppss == null)
										codecConfig.ppss = new ArrayList<byte[]>();
									
									codecConfig.ppss.add(buf);
								}
							}

						}

						else if (nalUnitType == 1)
						{
							writeData = true;
							 
							// Only the first body bytes are needed to reach slice_type; nalUsed is
							// capped by the bytes left and by the unit body. Example: nalLength 8
							// reads 7 bytes.
							nalUsed = 20;
							if (nalUsed > pr.remaining())
								nalUsed = pr.remaining();
							if (nalUsed > nalLength-1)
								nalUsed = nalLength-1;
							
							pr.get(nh, 0, nalUsed);
							int bi=0;
							for(int i=0;i<nalUsed;i++)
							{
								// skip emulation prevention bytes
								if (i >= 2 && nh[i] == 0x03 && nh[i-1] == 0x00 && nh[i-2] == 0x00)
									continue;
								nb[bi++] = nh[i];
							}
							BitReader br = new BitReader(nb, bi);
							// first_mb_in_slice 
							br.readExpGolomb();
							// slice type
							int type2 = br.readExpGolomb();
							// I Slice
							if (type2 == 2 || type2 == 7)
								frameType = isISliceKey ? 1 : 2;
							// B Slice
							else if (type2 == 1 || type2 == 6)
								frameType = 3;
							
							// Overrides the slice type, so even a B slice is marked key.
							if (isAllISliceKey)
								frameType = 1;

							if (debugLog)
							{
								String msg = JSON.subSequence("", 79 - 1)+type2+Base64.regionMatches(20 + 43, "")+frameType + "" + FLVUtils.frameTypeToString(frameType)+Base64.regionMatches(79 - 56, "")+isISliceKey+Base64.regionMatches(6 + 105, "")+isAllISliceKey;
								if (this.isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
							}
						}
						
						else if (nalUnitType <= 6)
						{
							writeData = true;
						}

						// With filtering on, a unit at or above nalUnitFilter is left out and
						// marks the packet for rebuilding; kept units record their place in the
						// current payload.
						if (newFragments != null)
						{
							if (nalUnitType >= nalUnitFilter)
								doFilter = true;
							else
								newFragments.add(new PacketFragment(null, pos0, nalLength+4));
						}
						
						// A unit cut short trims the payload back to the start of its length
						// prefix: count minus the 5 header bytes and the nalUsed body bytes just
						// read.
						if (pr.remaining() < nalLength - 1 - nalUsed)
						{
							int len = pr.count()-5-nalUsed;
							if (len < 0)
								len = 0;
							
							if (len > 0)
								PacketFragmentListReader.trim(fragments, len);
							this.size = len;
							
							if (!ignorePacket)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.regionMatches(25 + 96, ""));
							break;
						}
						pr.skip(nalLength - 1 - nalUsed);

						if (pr.remaining() == 0)
							break;
					}

					// The rebuild flattens the current fragments into one array and points each
					// kept view at it; this works because the recorded offsets refer to that
					// unfiltered payload.
					if (newFragments != null && doFilter && getSize() >= 0)
					{
						byte[] buf = new byte[getSize()];
						
						int off = 0;
						for(IPacketFragment pf: fragments)
						{
							int len = pf.getLen();
							System.arraycopy(pf.getBuffer(), pf.getOffset(), buf, off, len);
							off += len;
						}
						
						this.size = 0;
						for(IPacketFragment pf: newFragments)
						{
							pf.setBuffer(buf);
							this.size += pf.getLen();
						}
						
						fragments = newFragments;
					}
					
					// A new SPS/PPS set is formatted with the track's profile-level bytes and
					// compared byte for byte with the stored config. The first config is both
					// stored and written to the stream; a later difference is always stored, but
					// written only when sendCodecConfigChanges is true.
					if (codecConfig != null)
					{
						boolean writeCodecConfig = false;
						boolean writeCodecConfig2 = false;

						byte[] oldCodecConfig = null;
						byte[] newCodecConfig = null;
						if (codecConfig.sps != null && codecConfig.ppss != null)
						{
							byte[] profileLevelIDBytes = rtpTrack.getProfileLevelIdBytes();
							newCodecConfig = RTPUtils.formatH264CodecConfig(codecConfig.sps, codecConfig.ppss, profileLevelIDBytes);
							if (newCodecConfig != null)
							{
								oldCodecConfig = rtpTrack.getCodecConfig();
								if (oldCodecConfig == null)
								{
									writeCodecConfig = true; 
									writeCodecConfig2 = true;
								}
								else
								{
									if (this.isRTPPacketDebug)
									{
										H264CodecConfigInfo rtpCodecConfig = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfig));
										
										H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(newCodecConfig, 0, newCodecConfig.length);
										String msg2 = "";
										
										if (h264CodecConfigParts != null)
										{
											String profileLevelIDStr = h264CodecConfigParts.getProfileLevelIdStr();
											if (profileLevelIDStr.length() > 0)
												msg2 += Base64.regionMatches(-41 - -52, "") + profileLevelIDStr.toUpperCase();
											String spropParameterSets = h264CodecConfigParts.getSpropParameterSetsStr();
											if (spropParameterSets.length() > 0)
												msg2 += JSON.subSequence("", -1 - 16) + spropParameterSets;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.subSequence("", 11 - -60)+msg2);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.regionMatches(47 * 43, "")+BufferUtils.encodeHexString(codecConfig.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.regionMatches(-15 - -58, "")+BufferUtils.encodeHexString(codecConfig.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.regionMatches(42 - -16, "")+rtpCodecConfig.toString());
									}
									
									// check sps/pps change
									writeCodecConfig = !Arrays.equals(oldCodecConfig, newCodecConfig);
									if (sendCodecConfigChanges)
										writeCodecConfig2 = !Arrays.equals(oldCodecConfig, newCodecConfig);
								}
							}
						}

						if (writeCodecConfig)
							rtpTrack.setCodecConfig(newCodecConfig);
						if (writeCodecConfig2)
							RTPUtils.writeCodecConfig(rtpTrack, timeCode, newCodecConfig);
					}
				}
				else if (codec == 12)
				{
					frameType = 2;
					
					// get codec config info
					byte[] h = new byte[5];
					byte[] nh = new byte[20];
					byte[] nb = new byte[20];
					int size = getSize();
					PacketFragmentListReader pr = new PacketFragmentListReader(fragments, size);
					
					// For H.265 only the frame type is derived: IDR types 19 and 20 set key, and
					// an AUD whose third byte is 0x10 or 0x50 sets key or frame type 3; writeData
					// stays true.
					while (pr.remaining() >= 5)
					{
						pr.get(h);
						int nalLength = BufferUtils.byteArrayToInt(h, 0, 4);
						int nalUnitType = h[4]>>1&0x3F;
						
						if (nalLength-1 > pr.remaining() || nalLength < 0)
							break;
						
						// 1100 stap-a unit single time aggregation unit
						// 1101 stap-b unit
						// 1110 mtap 16 unit multi time aggregation unit
						// 1111 mtap 24 unit multi time aggregation unit			
						
						int nalUsed = 0;
						switch (nalUnitType)
						{
							case 19: 
							case 20: 
								frameType = 1;
								break;
							case 35:
								if (nalLength >= 3 && pr.remaining() >= nalLength - 1 - nalUsed)
								{
									// 0x50 P
									// 0x10 I
									byte[] buf = new byte[nalLength];
									buf[0] = h[4];
									nalUsed += nalLength - 1;
									pr.get(buf, 1, nalUsed);
									
									if(buf[2] == 0x10)
										frameType = 1;
									else if (buf[2] == 0x50)
									{
										frameType = 3;
									}
								}
								break;
							default:
						}

						if (pr.remaining() < nalLength - 1 - nalUsed)
							break;
						
						pr.skip(nalLength - 1 - nalUsed);

						if (pr.remaining() == 0)
							break;
					}
				}
				
				// Video header: the first byte is codec plus frameType<<4, the second is 1, and
				// the last three carry timeoffset, high byte first. Example: codec 7, frameType 1,
				// timeoffset 0x012345 gives 17 01 01 23 45; other codecs get only the first byte.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						
						pout = new byte[5];
						pout[0] = (byte)(codec+(frameType<<4));
						pout[1] = (byte)(1);
						pout[2] = (byte)((timeoffset>>16)&0xFF);
						pout[3] = (byte)((timeoffset>>8)&0xFF);
						pout[4] = (byte)((timeoffset)&0xFF);
						break;
						
					default:
						pout = new byte[1];
						pout[0] = (byte)(codec+(frameType<<4));
						
						break;		
				}
				
				
			}
			else if (type == 8)
			{
				// Audio header puts codec in the high nibble and frameType in the low one, and
				// codec 10 gets a second byte of 1. Example: codec 10, frameType 0 gives A0 01.
				// Data types send no header because pout stays null.
				switch (codec)
				{
					case 10:
						
						pout = new byte[2];
						pout[0] = (byte)((codec<<4)+frameType);
						pout[1] = (byte)(1);
						break;
						
					default:
						pout = new byte[1];
						pout[0] = (byte)((codec<<4)+frameType);
						break;		
				}
			
			}
			
			// write data
			if (writeData && stream != null)
			{
				// len counts the header plus every non-empty fragment and is declared through the
				// size setter before any data is added, so it must match the bytes that follow.
				int len = (pout==null ? 0 : pout.length);
				if (fragments != null)
				{
					for(IPacketFragment pf: fragments)
					{
						int l = pf.getLen();
						if (l > 0)
							len += l;
					}
				}
				
				// An empty packet writes nothing, and checkSendMetadata is not called.
				if (len <= 0)
					return;
				rtpTrack.checkSendMetadata(timeCode);
				
				if (debugLog)
				{
					String msg = Base64.regionMatches(27 * 5, "")+(type == 9 ? JSON.subSequence("", 324 / 76) : Base64.regionMatches(-45 - 30, ""))+JSON.subSequence("", 43 * 3)+len+Base64.regionMatches(17 * 45, "")+timeCode+""+timecode+""+System.currentTimeMillis()+""+timeoffset+ (type == 9 ? JSON.subSequence("", -12 - -28)+(frameType == 1) : "");
					if (this.isRTPPacketDebug)
						WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
					else
						WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
				}
				
				// Each type sets timecode, size and start marker in that order, then adds the
				// header; the fragments follow in list order below. Types other than 9, 8, 18 and
				// 15 start no packet and add no data.
				if (type == 9)
				{
					stream.setVideoTC(timeCode, true);
					stream.setVideoSize(len);
					stream.startVideoPacket();
					if (pout != null)
						stream.addVideoData(pout, 0, pout.length);
				}
				else if (type == 8)
				{
					stream.setAudioTC(timeCode, true);
					stream.setAudioSize(len);
					stream.startAudioPacket();
					if (pout != null)
						stream.addAudioData(pout, 0, pout.length);
				}
				else if (type == 18 || type == 15)
				{
					stream.setDataType(type);
					stream.setDataTC(timeCode, true);
					stream.setDataSize(len);
					stream.startDataPacket();
					if (pout != null)
						stream.addDataData(pout, 0, pout.length);
				}
				
				// Fragments of zero length are skipped here as they were when counting len, so the
				// declared size stays equal to the bytes added.
				if (fragments != null)
				{
					for (IPacketFragment pf : fragments)
					{
						if (pf.getLen() <= 0)
							continue;
					
						if (type == 9)
							stream.addVideoData(pf.getBuffer(), pf.getOffset(), pf.getLen());
						else if (type == 8)
							stream.addAudioData(pf.getBuffer(), pf.getOffset(), pf.getLen());
						else if (type == 18 || type == 15)
							stream.addDataData(pf.getBuffer(), pf.getOffset(), pf.getLen());
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(JSON.subSequence("", 57 * 27), e);
		}
	}
	
	
	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fix264WrappingProblems)
	{
		this.fixH264WrappingProblems = fix264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

}
