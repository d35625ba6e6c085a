/*
 * Carries one event of a live Smooth Streaming fragment stream and converts it to and from bytes.
 * The event is one of: fragment start, media packet, fragment header, fragment end, clear,
 * PlayReady key info or a text message. serialize writes a length-prefixed header of common
 * fields, then fields chosen by repeaterType. Media or header bytes travel separately in the
 * result's data/doffset/dlen fields instead of inside the header. deserialize reverses this and
 * expects that payload to sit right after the header in the same buffer. Failures in either
 * direction are logged and give back a partly filled object rather than throwing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder {
	/**
	 * Values for repeaterType; each selects which extra fields serialize writes and deserialize
	 * reads. REPEATER_CLEARFRAGMENT has no case in either switch, so it carries only the common
	 * fields.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;
	
	/**
	 * Written and read back as one signed byte, so only values from -128 to 127 survive a round
	 * trip; for example, 200 comes back as -56.
	 */
	private int type = 0;
	private int repeaterType = 0;
	/**
	 * Stays -1 until SmoothStreamingRepeaterList stamps the next sequence number on insertion.
	 */
	private long sequence = -1;
	private long fragmentId = -1;
	/**
	 * getTimecode divides this value by 10000, and SmoothStreamingRepeaterList uses it to match an
	 * event to its fragment.
	 */
	private long startTime = 0;
	private String repeaterMessage = null;
	
	// for REPEATER_ENDFRAGMENT
	private long endTime = 0;
	
	// for REPEATER_ADDFRAGMENTMEDIAPACKET
	private SmoothStreamingMediaPacket mediaPacket = null;

	// for REPEATER_SETFRAGMENTHEADER
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;

	// for REPEATER_PLAYREADYKEYINFO
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	public SmoothStreamingRepeaterHolder() {
	}
	
	/**
	 * Only repeaterType and the text are set, so sequence and fragmentId stay -1 until the holder
	 * is assigned.
	 */
	static public SmoothStreamingRepeaterHolder createRepeaterMessage(String msg){
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}
	
	
	/**
	 * Reads the layout written by serialize from buffer[offset, offset+length): a 4-byte header
	 * length, the header, then the rest as payload. On short or inconsistent input it returns a
	 * holder with default fields, and repeaterType 0 matches no case.
	 */
	static public SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int length) {
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		
		try
		{
			// Too short to hold even the length prefix.
			if (length < 4)
				return holder;
			
			int bo = 0;
			// Header length not counting these 4 bytes, as patched in at the end of serialize.
			int hlen = BufferUtils.byteArrayToInt(buffer, offset+bo, 4); bo += 4;
			// The header claims more bytes than remain; for example, hlen 40 with length 30 leaves
			// only 26 bytes after the prefix.
			if (hlen > (length-bo)) {
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.subSequence("", 903 / 239)+hlen+""+length);
				return holder;
			}
			
			// Bounding the stream to the header makes a read past it fail instead of consuming
			// payload bytes.
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset+bo, hlen);
			DataInputStream dais = new DataInputStream(bais);
			// bo now points at the first payload byte, which the media packet and fragment header
			// cases wrap.
			bo += hlen;
			
	    	// Skips the leading byte that serialize always writes as 1.
	    	dais.readByte(); // [0]
	    	holder.type = (int)dais.readByte();
	        holder.repeaterType = (int)dais.readByte();
	    	holder.sequence = dais.readLong();
	    	holder.fragmentId = dais.readLong();
	    	holder.startTime = dais.readLong();
	    	
	        switch (holder.repeaterType) {
	    	case REPEATER_STARTFRAGMENT:
	    		break;
	    	case REPEATER_ADDFRAGMENTMEDIAPACKET:
	    		holder.mediaPacket = new SmoothStreamingMediaPacket();
	    		holder.mediaPacket.setTimecode(dais.readLong());
	    		holder.mediaPacket.setFrameType(dais.readByte());
	    		holder.mediaPacket.setType(dais.readByte());
	    		// The media payload is everything after the header; its length is not stored and
	    		// is taken from what remains.
	    		holder.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(buffer,offset+bo,length-bo));
	    		break;
	    	case REPEATER_SETFRAGMENTHEADER:
	    		// Audio info and then video info are each prefixed by a short length; zero means
	    		// absent and leaves the field null.
	    		short alen = dais.readShort();
	    		if (alen > 0) {
	    			byte abuf[] = new byte[alen];
	    			dais.read(abuf);
	    			holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(abuf,0,abuf.length);
	    		}
	    		short vlen = dais.readShort();
	    		if (vlen > 0) {
	    			byte vbuf[] = new byte[vlen];
	    			dais.read(vbuf);
	    			holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(vbuf,0,vbuf.length);
	    		}
	    		holder.fragmentHeader = new SmoothStreamingFragmentHeader();
	    		// Header data is the remainder after the header, which is empty when serialize
	    		// sent no payload.
	    		holder.fragmentHeader.setHeaderData(new PacketFragment(buffer,offset+bo,length-bo));
	    		break;
	    	case REPEATER_ENDFRAGMENT:
	    		holder.endTime = dais.readLong();
	    		break;
	    	case REPEATER_PLAYREADYKEYINFO:
	    		String licenseURL = null;
	    		byte[] keyId = null;
	    		byte[] checksum  = null;
	    		
	    		// A failure here is logged, and the key info is still built from whichever fields
	    		// were read before it.
	    		try
	    		{
	    			licenseURL = dais.readUTF();
		    		// An empty URL stands for null, the inverse of serialize sending "" for a null
		    		// URL.
		    		if (licenseURL!=null && licenseURL.length() <= 0)
		    			licenseURL = null;
		    		
		    		alen = dais.readShort();
		    		if (alen > 0) {
		    			keyId = new byte[alen];
		    			dais.read(keyId);
		    		}
	
		    		vlen = dais.readShort();
		    		if (vlen > 0) {
		    			checksum = new byte[vlen];
		    			dais.read(checksum);
		    		}
	    		}
	    		catch(Exception ie)
	    		{
	    			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.regionMatches(-19 - 28, ""), ie);
	    		}
	    			
	    		holder.playReadyKeyInfo = new PlayReadyKeyInfo();
	    		holder.playReadyKeyInfo.setLicenseURL(licenseURL);
	    		holder.playReadyKeyInfo.setKeyId(keyId);
	    		holder.playReadyKeyInfo.setChecksum(checksum);
	    		break;
	    	case REPEATER_MSG:
	    		holder.repeaterMessage = dais.readUTF();
	    		break;
	    	}
		}
		catch(Exception e)
		{
			// Any read failure, such as a header that ends early, is logged and the partly filled
			// holder is returned.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.subSequence("", 1024 / 224),e);
		}
		
		return holder;
	}
	
	/**
	 * Builds the header bytes plus, for media packet and fragment header events, a reference to
	 * the payload the receiver must place right after the header. The result's type is always 9
	 * and its timecode is startTime/10000. If writing fails, the header fields are left unset but
	 * the object is still returned.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize() {
		SmoothStreamingRepeaterHolderSerialized holderSerialized = new SmoothStreamingRepeaterHolderSerialized();
		holderSerialized.timecode = this.getTimecode();
		holderSerialized.type = 9;
		
		try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream daos = new DataOutputStream(baos);

    		// Placeholder for the header length, overwritten once the full header size is known.
    		daos.writeInt(0); 		// hlen
	    	// Three single bytes plus three longs make 27 bytes after the prefix, before the
	    	// type-specific fields.
	    	daos.writeByte((byte)1); 	// [0]
	    	daos.writeByte((byte)type); // [1]
	        daos.writeByte((byte)repeaterType); // [2]
	    	daos.writeLong(sequence);	// [3-10]
	    	daos.writeLong(fragmentId);	// [11-18]
	    	daos.writeLong(startTime);	// [19-26]
	    	
	        
	        switch (repeaterType) {
	    	case REPEATER_STARTFRAGMENT:
	    		break;
	    	case REPEATER_ADDFRAGMENTMEDIAPACKET:
	    		daos.writeLong(mediaPacket.getTimecode());
	    		daos.writeByte((byte)mediaPacket.getFrameType());
	    		daos.writeByte((byte)mediaPacket.getType());
	    		
	    		PacketFragmentList fragmentList = mediaPacket.getFragmentList();
	    		@SuppressWarnings("unchecked")
				List<IPacketFragment> packetFragments = fragmentList.getFragments();
	    		
	    		// A single fragment is referenced in place; several are concatenated into one new
	    		// array; with none, no data is set.
	    		if (packetFragments.size() == 1) {
	    			IPacketFragment fragment = packetFragments.get(0);
	    			holderSerialized.data = fragment.getBuffer();
	    			holderSerialized.doffset = fragment.getOffset();
	    			holderSerialized.dlen = fragment.getLen();
	    		}
	    		else if (packetFragments.size() > 1) {
	    			byte[] data = new byte[fragmentList.size()];
	    			int pos = 0;
	    			for(IPacketFragment fragment : packetFragments) {
	    				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
	    				pos += fragment.getLen();
	    			}
	    			holderSerialized.data = data;
	    			holderSerialized.doffset = 0;
	    			holderSerialized.dlen = data.length;
	    		}
	    		break;
	    	// Audio info goes before video info, each as a short length plus bytes, the order
	    	// deserialize reads them in.
	    	case REPEATER_SETFRAGMENTHEADER:
	    		byte[] abuf = null;
	    		byte[] vbuf = null;
	    		if (mediaInfoAudio != null) {
	    			abuf = mediaInfoAudio.serialize();
	    		}
	    		if (mediaInfoVideo != null) {
	    			vbuf = mediaInfoVideo.serialize();
	    		}
	    		
	    		if (abuf != null) {
	    			daos.writeShort(abuf.length);
	    			daos.write(abuf);
	    		}
	    		else {
	    			daos.writeShort(0);
	    		}
	    		

	    		if (vbuf != null) {
	    			daos.writeShort(vbuf.length);
	    			daos.write(vbuf);
	    		}
	    		else {
	    			daos.writeShort(0);
	    		}
	    		
	    		PacketFragment fragment = fragmentHeader.getHeaderData();
    			// An empty header leaves data unset, so no payload follows the header.
    			if (fragment.getLen() > 0) {
    				holderSerialized.data = fragment.getBuffer();
    				holderSerialized.doffset = fragment.getOffset();
    				holderSerialized.dlen = fragment.getLen();
    			}
    			break;
	    	case REPEATER_ENDFRAGMENT:
	    		daos.writeLong(endTime);
	    		break;
	    	case REPEATER_PLAYREADYKEYINFO:
	    		String licenseURL = null;
	    		byte[] keyId = null;
	    		byte[] checksum  = null;
	    		
	    		if (playReadyKeyInfo != null) {
	    			licenseURL = playReadyKeyInfo.getLicenseURL();
	    			keyId = playReadyKeyInfo.getKeyId();
	    			checksum = playReadyKeyInfo.getChecksum();
	    		}
	    		
	    		// writeUTF throws on null, so a missing URL is sent as an empty string and read
	    		// back as null.
	    		if (licenseURL == null)
	    			licenseURL = "";
	    		daos.writeUTF(licenseURL);
	    		
	    		if (keyId != null) {
	    			daos.writeShort(keyId.length);
	    			daos.write(keyId);
	    		}
	    		else {
	    			daos.writeShort(0);
	    		}

	    		if (checksum != null) {
	    			daos.writeShort(checksum.length);
	    			daos.write(checksum);
	    		}
	    		else {
	    			daos.writeShort(0);
	    		}
	    		break;
	    	case REPEATER_MSG:
	    		daos.writeUTF(repeaterMessage);
	    		break;
	    	}

    		// Patches the length prefix. For example, an end-fragment header is 4 + 27 + 8 = 39
    		// bytes, so 35 is stored.
    		byte[] header = baos.toByteArray();
    		int hlen = header.length;
    		BufferUtils.intToByteArray(hlen-4, header, 0, 4);
    		
    		holderSerialized.header = header;
    		holderSerialized.hoffset = 0;
    		holderSerialized.hlen = hlen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.regionMatches(82 + 3, ""),e);
		}
		
		return holderSerialized;
	}
	
	public int getRepeaterType() {
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	
	/**
	 * Integer division by 10000; for example, a startTime of 20,000,000 gives 2000.
	 */
	public long getTimecode() {
		return startTime/10000;
	}

	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public SmoothStreamingMediaPacket getMediaPacket() {
		return mediaPacket;
	}
	
	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket) {
		this.mediaPacket = mediaPacket;
	}
	
	
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public SmoothStreamingFragmentHeader getFragmentHeader() {
		return fragmentHeader;
	}
	
	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader) {
		this.fragmentHeader = fragmentHeader;
	}
	
	public long getSequence() {
		return sequence;
	}
	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	
	public long getFragmentId() {
		return fragmentId;
	}
	
	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
}
