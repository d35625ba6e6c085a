/*
 * Decodes a program map table from section 0 into the program number, version, PCR PID,
 * program-level descriptors and one StreamInfo per elementary stream, and can write the fixed head
 * of a PMT section back out. StreamInfo reads its fields straight from the section's read cursor,
 * so the header and program descriptors must be consumed first. Streams are kept in arrival order,
 * keyed by PID, and descriptors are grouped by tag.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	public static final int INVALID = -1;

	public static final int PMT_TABLE_ID = 2;
	
	public static final int NO_PCR_PID = 0x1FFFF;
	
	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();

		public StreamInfo()
		{ }
		
		/**
		 * Reads five fixed bytes, then esInfoLength bytes of descriptors. For example, bytes 0x1B
		 * 0xE1 0x00 0xF0 0x06 give stream type 0x1B, PID 0x100 and six descriptor bytes.
		 */
		public StreamInfo(MPEG2Section section)
		{
			//streamType(8), reserved(3), elementaryPID(13), reserved(4), esInfoLength(12), ESDescriptors(esInfoLength)
			this.streamType = section.read();					//streamType(8)
			this.PID = section.readInt(2, 0x1FFF); 				//reserved(3), elementaryPID(13)
			
			int esInfoLength = section.readInt(2, 0xFFF); 		//reserved(4), esInfoLength(12)
			if(esInfoLength > 0)
			{
				byte[] data = new byte[esInfoLength];
				
				section.readBytes(data, 0, esInfoLength);
				
				// Descriptors are decoded from a copy of exactly esInfoLength bytes, so decoding
				// cannot run into the next stream entry.
				ByteBuffer buffer = ByteBuffer.wrap(data);
				
				while(buffer.position() < buffer.capacity())
				{
					Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
					if(descriptor != null)
						this.descriptors.put(descriptor.tag, descriptor);
				}
			}
		}
		
		/**
		 * For stream type 6, audio is decided by the presence of descriptor tag 106 or 0x7a. Other
		 * types count as audio when the depacketizer maps them to a positive audio codec.
		 */
		public boolean isAudioStreamType()
		{
			boolean ret = false;
			
			if(this.streamType == 6)
				ret = this.descriptors.containsKey(106) || this.descriptors.containsKey(0x7a);
			else
				ret = RTPDePacketizerMPEGTS.streamTypeToAudioCodec(this.streamType) > 0 ? true : false;
				
			return(ret);
		}

		/**
		 * For stream type 6, a tag 5 descriptor whose format identifier is the HEVC one marks the
		 * stream as video. Every tag 5 entry is cast to RegistrationDescriptor. In all other cases
		 * the video codec mapping decides.
		 */
		public boolean isVideoStreamType()
		{
			boolean ret = false;
			
			if(this.streamType == 6)
			{
				//Look for registration desciptor from HEVC
				if(this.descriptors.containsKey(0x05))
				{
					for(Descriptor descriptor : this.descriptors.get(0x05))
						if(((RegistrationDescriptor)descriptor).formatIdentifier == RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
							return(true);
				}
			}
			
			ret = RTPDePacketizerMPEGTS.streamTypeToVideoCodec(this.streamType) > 0 ? true : false;
				
			return(ret);
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			
			Iterator<Integer> iterator = this.descriptors.keySet().iterator();
			
			// Labels the stream video first, then audio, otherwise blank, and then appends each
			// descriptor tag.
			sb.append(String.format(JSON.subSequence("", 176 / 44) + (iterator.hasNext() ? JSON.subSequence("", 42 + 75) : ""), this.streamType, this.PID, this.isVideoStreamType() ? Base64.regionMatches(15 - -32, "") : this.isAudioStreamType() ? JSON.subSequence("", 75 + 40) : ""));

			while(iterator.hasNext())
				sb.append(Base64.regionMatches(49 * 5, "") + iterator.next() + System.getProperty(JSON.subSequence("", 24 - 59)));
			
			return(sb.toString());
		}
		
		/**
		 * Five fixed bytes for type, PID and info length, plus the size each descriptor reports.
		 * For example, one 6-byte registration descriptor gives 11.
		 */
		public int binarySize()
		{
			int binarySize = 1 + 2 + 2;

			//Handle descriptors
			for(Integer key : this.descriptors.keySet())
				for(Descriptor descriptor : descriptors.get(key))
					binarySize += descriptor.binarySize();
			
			return(binarySize);
		}
	}
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();

	public ProgramMapTable()
	{
		this.programNo = 0;
		this.version = 0;
	}
	
	/**
	 * Reads only section 0. The table ID extension supplies the program number.
	 */
	public ProgramMapTable(Map<Integer, MPEG2Section> sections)
	{
		// Assume there is only one PMT section
		MPEG2Section section = sections.get(0);
		
		if(section == null)
			throw new IllegalArgumentException(Base64.regionMatches(25 * 19, ""));
		
		if(section.getTableID() != ProgramMapTable.PMT_TABLE_ID)
			throw new IllegalArgumentException(Base64.regionMatches(119 + 87, "") + section.getTableID());
		
		this.programNo = section.getTableIDExtension();
		this.version = section.getVersion();
		
		// The section must be unread, because skip moves from the current position; the eight
		// header bytes then lead to the PCR PID.
		section.skip(8);
		
		//reserved(3), PCR_PID(13), reserved(4), program_info_length(12), program_info_descriptors
		this.PCR_PID = section.readInt(2, 0x1FFF); 						//reserved(3), PCR_PID(13)
		
		int programInfoLength = section.readInt(2, 0xFFF); 						//reserved(4), program_info_length(12)

		if(programInfoLength > 0)
		{
			byte[] descriptors = new byte[programInfoLength];
			
			section.readBytes(descriptors, 0, programInfoLength);
			
			ByteBuffer bBuffer = ByteBuffer.wrap(descriptors);
			
			while(bBuffer.hasRemaining())
			{
				Descriptor descriptor = Descriptor.decodeDescriptor(bBuffer);
				if(descriptor != null)
					this.programDescriptors.put(descriptor.tag, descriptor);
			}
		}
		
		//Process streams
		while(section.getAvailableData() >= 5)
		{
			StreamInfo asi = new StreamInfo(section);
			this.streams.put(asi.PID, asi);
		}
	}
	
	/**
	 * Writes ten bytes: the table ID, then the syntax bit 0x80 with the top two length bits, the
	 * low length byte, the program number, the version shifted left one with the current bit set,
	 * two zero bytes and the PCR PID. The length is binarySize minus 2. For example, 5 gives 3, so
	 * the bytes are 0x80 0x03.
	 */
	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte) ProgramMapTable.PMT_TABLE_ID);
		
		int syntax = 0x1 << 7;
		
		int sectionLength = this.binarySize() - 2;
		
		buffer.put((byte) (syntax | ((sectionLength & 0x300) >> 8) & 0xFF));
		
		buffer.put((byte)(sectionLength & 0xFF));
		
		//Program Number
		buffer.put((byte)((this.programNo & 0xFF00) >> 8));
		buffer.put((byte)(this.programNo & 0xFF));
		
		buffer.put((byte)(0x1 | ((this.version & 0x1F) << 1)));
		buffer.put((byte)0x0);
		buffer.put((byte)0x0);
		
		buffer.put((byte)((this.PCR_PID & 0x1F00) >> 8));
		buffer.put((byte)(this.PCR_PID & 0xFF));
	}
	
	public int binarySize()
	{
		int binarySize = 5;
		
		return(binarySize);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(Base64.regionMatches(25 * 53, ""), this.version, this.PCR_PID));
		
		
		for(Map.Entry<Integer, StreamInfo> entry : this.streams.entrySet())
			sb.append("\t" + entry.getValue().toString() + System.getProperty(JSON.subSequence("", 231 / 62)));
		
		
		return(sb.toString());
	}
	
	
}
