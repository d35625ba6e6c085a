/*
 * Turns the transport-stream packets of one elementary stream into PES headers and payload slices,
 * and hands them to a subclass through handlePESData. processMpeg2Packet is the entry point. It
 * puts the packet in currentPacket for the length of the call, then reports or skips the
 * adaptation field. When a packet starts a new PES unit, it first passes on any bytes in front of
 * the 00 00 01 start code without a header, then parses the header with processPESHeader. The
 * other methods read from currentPacket, so they depend on processMpeg2Packet having set it.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Sentinel held by PID and continuityCounter until a real value has been assigned.
	 */
	public static final int INVALID = -1;

	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;
	protected IMPEG2StreamListener listener = null;
	/**
	 * Holds the codec; every PESHeader is created as an inner instance of this object.
	 */
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	private boolean debugLogging = false;
	/**
	 * Set by notifyAdaptationHeaders; chooses whether adaptation fields are parsed and forwarded
	 * to the listener or skipped by their length byte.
	 */
	private boolean adaptationHeaders = false;
	
	@Override
	public void notifyAdaptationHeaders(boolean adaptationHeaders)
	{
		this.adaptationHeaders = adaptationHeaders;
	}
	
	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}

	public int getCodec()
	{
		return pesPacket.getCodec();
	}

	/**
	 * Set at the start of processMpeg2Packet and reset to null at its end.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;
	
	/**
	 * Receives payloadLength bytes that can be read from currentPacket at its current position;
	 * header is null when the bytes continue an earlier PES packet or come before a start code.
	 */
	public abstract void handlePESData(int payloadLength, MPEG2PESPacket.PESHeader header);		
	
	public void checkContinuity()
	{
		continuityCounter = currentPacket.continuityCounter;
	}
		
	/**
	 * Returns how many payload bytes come before a 00 00 01 start code. For payload AA 00 00 01,
	 * four bytes are read and len becomes 4 - 3 = 1. The loop ends only at a start code or when
	 * payloadRead throws; the empty catch swallows that exception and len then counts every byte
	 * read.
	 */
	public int findPESHeader()
	{
		int len = 0;
		int nulls = 0;
		try
		{
			int b = 0;
			// reads until the payload runs out or a 00 00 01 start code is found
			while (true)
			{
				b = currentPacket.payloadRead();
				len++;

				if (b == 0)
					nulls++;
				else
				{
					if (b == 0x01 && nulls == 2)
					{
						// Removes the three start-code bytes from the count, so a start code at
						// offset 0 gives 0.
						len -= 3;
						if (listener.logThrottleDoLog())
							listener.logDebug(String.format(Base64.regionMatches(675 / 124, ""), currentPacket.PID, len));
						break;
					}
					nulls = 0;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return len;
	}
	
	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		currentPacket = packet;

		MPEG2PESPacket.PESHeader packetHeader = null;
		
		checkContinuity();
		
        // Bit 1 of adaptation_field_control means an adaptation field is present (values 2 and 3).
        if ((currentPacket.adaptationFieldControl & 0x02) == 0x02)
        {
        	if (this.adaptationHeaders)
        	{
        		AdaptationField adaptationField = currentPacket.adaptationFieldRead();
        		listener.adaptationFieldAvailable(adaptationField);
        	}
        	else
        	{
				// The first adaptation byte is its length, so skipping that many bytes lands on
				// the payload.
				int adaptationFieldLength = currentPacket.payloadRead();
    	    	if (adaptationFieldLength > 0)
    	    		currentPacket.payloadSkip(adaptationFieldLength);	        	
        	}
        }
        
        // Marks the position after the adaptation field so payloadReset can rewind the bytes
        // findPESHeader scanned.
        currentPacket.payloadMark();
        if (currentPacket.PUSI == true)
        {
        	// The bytes before the start code belong to the previous PES packet. processPESHeader
        	// then reads from the current position, so handlePESData must consume exactly
        	// headerLen bytes.
        	int headerLen = findPESHeader();
        	currentPacket.payloadReset();
        	if (headerLen > 0)
        		handlePESData(headerLen, null); // dump partial ES data
			if (currentPacket.payloadAvailable() > 0)
				packetHeader = processPESHeader();
        }

        // On a packet that starts a PES unit these bytes follow the parsed header; on any other
        // packet they are continuation data and the header is null.
        if (currentPacket.payloadAvailable() > 0)
        	handlePESData(currentPacket.payloadAvailable(), packetHeader);

        currentPacket = null;
    }

	/**
	 * Reads the six fixed bytes (24-bit prefix, stream id, 16-bit length). For stream ids that
	 * carry the optional header, it parses the flags and each flagged field, using
	 * headerDataRemaining to skip unread header bytes. Padding packets are skipped by length, and
	 * the other ids have length bytes copied into packetDataBytes.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader packetHeader = pesPacket.new PESHeader();
		packetHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0xffffff);
		// A prefix other than 1 is only logged, with throttling; parsing continues at the same
		// position.
		if (packetHeader.startCodePrefix != 1 && listener.logThrottleDoLog())
			listener.logWarn(Base64.regionMatches(320 / 78, "")+currentPacket.PID+JSON.subSequence("", 1404 / 212)+packetHeader.startCodePrefix);
		
		packetHeader.streamId = currentPacket.payloadRead();
		packetHeader.length = currentPacket.payloadReadInt(2, 0xffff);
		
		// These stream ids have no optional header fields, so only the other ids get the flag
		// bytes below.
		if (packetHeader.streamId != 0xBC  // program_stream_map
		 && packetHeader.streamId != 0xBE  // padding_stream
		 && packetHeader.streamId != 0xBF  // private_stream_2
		 && packetHeader.streamId != 0xF0  // ECM
		 && packetHeader.streamId != 0xF1  // EMM
		 && packetHeader.streamId != 0xFF  // program_stream_directory
		 && packetHeader.streamId != 0xF2  // DSMCC
		 && packetHeader.streamId != 0xF8) // H.222.1 type E
		{
			int headerDataRemaining = 0;

			int b = currentPacket.payloadRead();
			packetHeader.scramblingControl = (b >> 4) & 0x03;
			packetHeader.priority = (b & 0x08) == 0x08;
			packetHeader.dataAlignment = (b & 0x04) == 0x04;
			packetHeader.copyright = (b & 0x02) == 0x02;
			packetHeader.originalOrCopy = (b & 0x01) == 0x01;
			
			int code = currentPacket.payloadRead();
			// The top two bits give the PTS/DTS mode: 2 means PTS only and 3 means PTS and DTS.
			packetHeader.PTSDTSFlags = (code >> 6) & 0x03;
			packetHeader.ESCRFlag = (code & 0x20) == 0x20;
			packetHeader.ESRateFlag = (code & 0x10) == 0x10;
			packetHeader.DSMTrickMode = (code & 0x08) == 0x08;
			packetHeader.additionalCopyInfoFlag = (code & 0x04) == 0x04;
			packetHeader.CRCFlag = (code & 0x02) == 0x02;
			packetHeader.extFlag = (code & 0x01) == 0x01;
			
			// PES_header_data_length. The length becomes the payload size after the header: 2048
			// with 5 header bytes gives 2048 - (3 + 5) = 2040. A declared length of 0 would go
			// negative, so it is clamped to 0.
			headerDataRemaining = currentPacket.payloadRead();
			packetHeader.length -= 3 + headerDataRemaining;
			if (packetHeader.length < 0)
				packetHeader.length = 0;
			
			if (debugLogging)
			{
				listener.logInfo(Base64.regionMatches(37 * 29, "")+Integer.toHexString(code));
				listener.logInfo(Base64.regionMatches(761 / 183, "")+packetHeader.startCodePrefix);
				listener.logInfo(Base64.regionMatches(37 * 41, "")+Integer.toHexString(packetHeader.streamId));
				listener.logInfo(JSON.subSequence("", 122 + 124)+packetHeader.length);
				listener.logInfo(Base64.regionMatches(1042 / 194, "")+packetHeader.scramblingControl);
				listener.logInfo(JSON.subSequence("", 90 + 99)+packetHeader.priority);
				listener.logInfo(JSON.subSequence("", 77 - 1)+packetHeader.dataAlignment);
				listener.logInfo(Base64.regionMatches(-48 - 50, "")+packetHeader.copyright);
				listener.logInfo(JSON.subSequence("", 77 - 50)+packetHeader.originalOrCopy);
				listener.logInfo(JSON.subSequence("", -35 - 25)+packetHeader.PTSDTSFlags);
				listener.logInfo(JSON.subSequence("", 883 / 145)+packetHeader.ESCRFlag);
				listener.logInfo(Base64.regionMatches(-55 - 41, "")+packetHeader.ESRateFlag);
				listener.logInfo(JSON.subSequence("", 21 + 77)+packetHeader.DSMTrickMode);
				listener.logInfo(Base64.regionMatches(397 / 131, "")+packetHeader.additionalCopyInfoFlag);
				listener.logInfo(Base64.regionMatches(509 / 127, "")+packetHeader.CRCFlag);
				listener.logInfo(JSON.subSequence("", -28 - -45)+packetHeader.extFlag);
				listener.logInfo(JSON.subSequence("", 51 - 62)+headerDataRemaining);
			}
			
			int data;
			if ((packetHeader.PTSDTSFlags & 0x02) == 0x02)
			{
				// Builds the 33-bit PTS from five bytes, taking 3, 8, 7, 8 and 7 bits and dropping
				// the marker bits. For 21 00 07 D8 61: 0, 0, 3, 216 and 48 give ((3 << 8) + 216)
				// << 7 + 48 = 126000.
				packetHeader.PTS = 0;
				packetHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x07;
				headerDataRemaining--;
				packetHeader.PTS <<= 8;
				packetHeader.PTS += (currentPacket.payloadRead() & 0xff);
				headerDataRemaining--;
				packetHeader.PTS <<= 7;
				packetHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7f;
				headerDataRemaining--;
				packetHeader.PTS <<= 8;
				packetHeader.PTS += (currentPacket.payloadRead() & 0xff);
				headerDataRemaining--;
				packetHeader.PTS <<= 7;
				packetHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7f;
				headerDataRemaining--;
				
				// DTS is parsed only inside the PTS branch, so only when the flags equal 3.
				if ((packetHeader.PTSDTSFlags & 0x01) == 0x01)
				{
					packetHeader.DTS = 0;
					packetHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x07;
					headerDataRemaining--;
					packetHeader.DTS <<= 8;
					packetHeader.DTS += currentPacket.payloadRead() & 0xff;
					headerDataRemaining--;
					packetHeader.DTS <<= 7;
					packetHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7f;
					headerDataRemaining--;
					packetHeader.DTS <<= 8;
					packetHeader.DTS += currentPacket.payloadRead() & 0xff;
					headerDataRemaining--;
					packetHeader.DTS <<= 7;
					packetHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7f;
					headerDataRemaining--;
				}
			}
			
			if (debugLogging)
				listener.logInfo(JSON.subSequence("", 284 / 49)+Integer.toHexString(currentPacket.PID)+JSON.subSequence("", 99 - 7)+packetHeader.PTSDTSFlags+JSON.subSequence("", 37 * 57)+packetHeader.PTS+Base64.regionMatches(642 / 135, "")+packetHeader.DTS);
			
			// ESCR takes 48 bits: 2 reserved, a 3/15/15-bit base with a marker bit after each
			// part, then a 9-bit extension and a marker.
			if (packetHeader.ESCRFlag == true)
			{
				currentPacket.payloadRead(packetHeader.escrBuf, 0, 6);
				headerDataRemaining -= 6;
				
				BitReader escrBuf = new BitReader(packetHeader.escrBuf);
				
				escrBuf.skip(2);

				data = escrBuf.getInt(3);
				packetHeader.ESCRBase += data;
				packetHeader.ESCRBase <<= 15;
				escrBuf.skip(1);		

				data = escrBuf.getInt(15);
				packetHeader.ESCRBase += data;
				packetHeader.ESCRBase <<= 15;
				escrBuf.skip(1);	
				
				data = escrBuf.getInt(15);
				packetHeader.ESCRBase += data;
				escrBuf.skip(1);
				
				packetHeader.ESCRExt += escrBuf.getInt(9);			
			}
			if (debugLogging)
				listener.logInfo(Base64.regionMatches(-1 - -5, "")+packetHeader.ESCRBase);
			
			if (packetHeader.ESRateFlag == true)
			{
				// ES_rate is marker, 22-bit rate, marker; the shift drops the trailing marker and
				// the mask drops the leading one.
				packetHeader.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
				headerDataRemaining -= 3;
				packetHeader.ESRate >>= 1;
				packetHeader.ESRate &= 0x3fffff;	
			}
			if (debugLogging)
				listener.logInfo(JSON.subSequence("", -45 - 28)+packetHeader.ESRate);
			
			// The trick-mode and additional-copy-info fields are one byte each and are skipped
			// without being decoded.
			if (packetHeader.DSMTrickMode == true)
			{
				currentPacket.payloadSkip(1);
				headerDataRemaining--;
			}
			if (packetHeader.additionalCopyInfoFlag == true)
			{
				currentPacket.payloadSkip(1);
				headerDataRemaining--;
			}
			if (packetHeader.CRCFlag == true)
			{
				packetHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
				headerDataRemaining -= 2;
			}
			if (debugLogging)
				listener.logInfo(Base64.regionMatches(62 - 31, "")+packetHeader.previousPacketCRC);
			
			if (packetHeader.extFlag == true)
			{
				// Extension flag byte: bits 7 to 4 select private data, pack header, sequence
				// counter and P-STD buffer; bit 0 selects extension 2.
				code = currentPacket.payloadRead();
				headerDataRemaining--;
				packetHeader.privateDataFlag            = (code & 0x80) == 0x80;
				packetHeader.packHeaderFieldFlag        = (code & 0x40) == 0x40;
				packetHeader.programPacketSeqCounterFlag= (code & 0x20) == 0x20;
				packetHeader.PSTDBufferFlag             = (code & 0x10) == 0x10;
				packetHeader.PES2ExtFlag                = (code & 0x01) == 0x01;
				
				if (packetHeader.privateDataFlag)
				{
					// PES private data is always 16 bytes.
					packetHeader.privateData = new byte[16];
					currentPacket.payloadRead(packetHeader.privateData, 0, 16);
					headerDataRemaining -= 16;
				}
				if (packetHeader.packHeaderFieldFlag)
				{
					int packetHeaderFieldLength = currentPacket.payloadRead();
					headerDataRemaining--;
					packetHeader.packetHeaderBytes = new byte[packetHeaderFieldLength];
					if (packetHeaderFieldLength > 0)
					{
						currentPacket.payloadRead(packetHeader.packetHeaderBytes, 0, packetHeaderFieldLength);
						headerDataRemaining -= packetHeaderFieldLength;
					}
				}
				if (packetHeader.programPacketSeqCounterFlag)
				{
					// Two bytes: a 7-bit sequence counter, then a 6-bit original stuffing length
					// after the marker bits.
					packetHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7f;
					headerDataRemaining--;
					packetHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3f;
					headerDataRemaining--;
				}
				if (packetHeader.PSTDBufferFlag)
				{
					// 13-bit size, with bit 13 as the scale: set multiplies by 1024 and clear by
					// 128. For 0x6010, 16 << 10 = 16384.
					code = currentPacket.payloadReadInt(2, 0xffff);
					headerDataRemaining -= 2;
					packetHeader.PSTDBufferSize = (code & 0x1fff);
					if ((code & 0x2000) == 0x2000)
						packetHeader.PSTDBufferSize <<= 10;
					else
						packetHeader.PSTDBufferSize <<= 7;
				}
				if (packetHeader.PES2ExtFlag)
				{
					// The extension-2 length uses the low 7 bits; a length of 0 gives an empty
					// array.
					int PES2ExtLen = currentPacket.payloadRead() & 0x7f;
					headerDataRemaining--;
					packetHeader.PESExt2Data = new byte[PES2ExtLen];
					if (PES2ExtLen > 0)
					{
						currentPacket.payloadRead(packetHeader.PESExt2Data, 0, PES2ExtLen);
						headerDataRemaining -= PES2ExtLen;
					}
				}
			}
			// Skips stuffing and any fields left unparsed so the read position reaches the
			// payload; a negative count skips nothing.
			if (headerDataRemaining > 0)
				currentPacket.payloadSkip(headerDataRemaining);
	
			if (debugLogging)
			{
				listener.logInfo(JSON.subSequence("", 39 * 19)+packetHeader.privateDataFlag);
				listener.logInfo(Base64.regionMatches(33 * 45, "")+(packetHeader.privateData==null?Base64.regionMatches(-55 - 5, ""):(
					""+packetHeader.privateData.length+JSON.subSequence("", 895 / 221)+DebugUtils.formatBytesShort(packetHeader.privateData))));
	
				listener.logInfo(Base64.regionMatches(939 / 201, "")+packetHeader.packHeaderFieldFlag);
				listener.logInfo(Base64.regionMatches(59 - -31, "")+(packetHeader.packetHeaderBytes==null?JSON.subSequence("", 51 * 47):(
					""+packetHeader.packetHeaderBytes.length+JSON.subSequence("", 60 + 108)+DebugUtils.formatBytesShort(packetHeader.packetHeaderBytes))));
	
				listener.logInfo(JSON.subSequence("", 43 + 97)+packetHeader.programPacketSeqCounterFlag);
				listener.logInfo(JSON.subSequence("", 6 + 1)+packetHeader.programPacketSequenceCounter);
				listener.logInfo(Base64.regionMatches(-11 - -39, "")+packetHeader.orginalStuffLen);
				listener.logInfo(JSON.subSequence("", -1 - -35)+packetHeader.PSTDBufferFlag);
				listener.logInfo(JSON.subSequence("", -7 - -53)+packetHeader.PSTDBufferSize);	
				listener.logInfo(Base64.regionMatches(-16 - 9, "")+packetHeader.PES2ExtFlag);
				listener.logInfo(JSON.subSequence("", 36 + 93)+(packetHeader.PESExt2Data==null?Base64.regionMatches(404 / 119, ""):(
					""+packetHeader.PESExt2Data.length+JSON.subSequence("", -33 - 37)+DebugUtils.formatBytesShort(packetHeader.PESExt2Data))));
			}
		}
		else if (packetHeader.streamId == 0xBE) // is a padding stream
		{
			// Skip padding stream packets without reading packet bytes.
			currentPacket.payloadSkip(packetHeader.length);
		}
		else
		{
			// These ids have no optional header, so the whole declared length is packet data.
			packetHeader.packetDataBytes = new byte[packetHeader.length];
			currentPacket.payloadRead(packetHeader.packetDataBytes, 0, packetHeader.length);
		}

		return packetHeader;
	}
}
