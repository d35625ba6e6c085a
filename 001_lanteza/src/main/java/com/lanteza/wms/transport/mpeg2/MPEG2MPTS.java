/*
 * Splits MPEG-2 transport stream chunks into 188-byte packets and routes each one, by its PID, to
 * the processor registered for that PID. processNewBuffer wraps each chunk in an MPEG2MPTSBuffer.
 * Its readPacket reuses one MPEG2Packet, which parses the 4-byte header and exposes the remaining
 * 184 bytes as a cursor over the same array. The start and stop methods fill the shared
 * PID-to-processor map, either directly through startStream or through assemblers that are handed
 * this object; the PAT assembler registers its section assembler that way. Call listen first,
 * because every start method passes the stored listener on or logs through it.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
    /**
     * Fixed transport packet size; LoadPacketData refuses to read a packet unless this many bytes
     * remain.
     */
    public static final int TS_PACKETLEN = 188;
    /**
     * clear() stores -1 in the header fields, so a cleared packet never matches a real PID, which
     * is a 13-bit value from 0 to 8191.
     */
    public static final int INVALID = -1;

    /**
     * Counts each packet whose header loaded, summed over all chunks, because the inner packet
     * class updates this outer field; no shown code resets it.
     */
    public long packetCount = 0;
    
    private IMPEG2StreamListener streamListener = null;
    /**
     * Consulted for every packet; a packet whose PID has no entry here is read past and dropped.
     */
    private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();
    private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
    /**
     * One PMT assembler per program entry, so a repeated startStreamPMT for the same entry does
     * not start a second monitor.
     */
    private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
    /**
     * One SIT assembler per PID, guarded the same way by startStreamSCTE and stopStreamSCTE.
     */
    private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();
    private int pcrPid = -1;

    /**
     * Cursor over one chunk; between readPacket calls its position sits on a packet boundary,
     * because each load advances exactly 188 bytes.
     */
    public class MPEG2MPTSBuffer
    {
        private ByteBuffer buffer = null;
        /**
         * One packet object serves every readPacket call, so each read overwrites the previous
         * packet and processors must not keep a reference to it.
         */
        private MPEG2Packet packet = null;
        
        public class MPEG2Packet
        {
            public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x01;
            public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x02;
            public static final byte ADAPTATION_CONTROL_BOTH = 0x03;
            public static final byte ADAPTATION_FIELD_PRESENT_MASK = 0x02;
            public static final byte PAYLOAD_PRESENT_MASK = 0x01;
            public static final byte TS_SYNCBYTE = (byte)0x47;

            public boolean transportError;
            public boolean PUSI;
            public boolean transportPriorty;
            public int PID;
            public byte transportScrambling;
            public byte adaptationFieldControl;
            public byte continuityCounter;
            /**
             * Raw header bytes, kept so toString can print them after parsing.
             */
            byte header[] = new byte[4];
            /**
             * Cursor over this packet's 184 payload bytes; null after clear() until the next
             * successful load.
             */
            private ByteBuffer payload = null;

            
            public void clear()
            {
                this.payload = null;
                this.transportError = false;
                this.PUSI = false;
                this.transportPriorty = false;
                this.PID = INVALID;
                this.transportScrambling = INVALID;
                this.adaptationFieldControl = INVALID;
                this.continuityCounter = INVALID;
            }
            
            public boolean LoadPacketData() throws IllegalArgumentException
            {

                // Returns false instead of throwing when fewer than 188 bytes remain. A partial
                // packet at the end of a chunk is therefore never parsed, and since each chunk
                // gets a fresh buffer those bytes are not carried over.
                if (buffer.position()+TS_PACKETLEN > buffer.limit())
                    return false;
                
                
                // Marks the packet start so dumpPacket can rewind to it later.
                buffer.mark();
                buffer.get(header, 0, 4);

                // A wrong first byte is fatal for the rest of the chunk: the packet is cleared and
                // processNewBuffer's catch ends the loop.
                if (header[0] != TS_SYNCBYTE)
                {
                    clear();
                    throw new IllegalArgumentException(Base64.regionMatches(26 + 75, "")+Integer.toHexString(0xff&header[0]));
                }

                transportError = ((header[1] & 0x80) == 0x80);
                PUSI = ((header[1] & 0x40) == 0x40);
                transportPriorty = ((header[1] & 0x20) == 0x20);
                // The PID is 13 bits: the low 5 bits of byte 1 followed by all of byte 2. For
                // example, 0x41 0x00 gives the PUSI flag set and PID 0x100 = 256.
                PID = (0x1f & (int)header[1]);
                PID <<=8;
                PID += (0xff & header[2]);
                transportScrambling = (byte)((header[3] & 0xc0) >> 6);
                adaptationFieldControl = (byte)((header[3] & 0x30) >> 4);
                continuityCounter = (byte)(header[3] & 0x0f);

                // The view shares the chunk's array. Its position is the absolute index just after
                // the header and its limit is 184 bytes later, so payloadReadFragment's
                // array/position pair addresses the right bytes.
                this.payload = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN-header.length);
                // Moves the chunk cursor past the payload, whatever the processor later reads from
                // it.
                buffer.position(buffer.position()+TS_PACKETLEN-header.length);
                
                packetCount++;
                return true;
            }
            
            public AdaptationField adaptationFieldRead()
            {
                AdaptationField af = new AdaptationField();
                
                // The first payload byte is the field length. A length of 0 returns null after
                // consuming only that byte.
                int len = payloadRead();
                if(len <= 0)
                    return null;

                // Parsing a private copy leaves the payload cursor exactly after the field,
                // whichever flags are set. Reads past the copy return -1 instead of touching the
                // payload.
                byte[] buffer = new byte[len];
                
                payloadRead(buffer, 0, len);
                
                ByteArrayInputStream stm = new ByteArrayInputStream(buffer);
                
                int val = stm.read();
                
                af.discontinuity = ((val & 0x80) == 0x80);
                af.randomAccess = ((val & 0x40) == 0x40);
                af.streamPriority = ((val & 0x20) == 0x20);
                af.pcrFlag = ((val & 0x10) == 0x10);
                af.opcrFlag = ((val & 0x08) == 0x08);
                af.splicingPoint = ((val & 0x04) == 0x04);
                af.privateDataFlag = ((val & 0x02) == 0x02);
                af.extension = ((val & 0x01) == 0x01);

                byte pcr[] = new byte[6];
                
                if(af.pcrFlag)
                {
                    // The six bytes are split two ways. The first five, shifted right by 7, keep
                    // their top 33 bits as the 90 kHz base. Bytes 4 and 5, masked to 9 bits, give
                    // the 27 MHz extension.
                    stm.read(pcr, 0, 6);
                    af.pcrClock90 = BufferUtils.byteArrayToLong(pcr, 0, 5);
                    af.pcrClock90 >>= 7;
                    af.pcrClock27 = BufferUtils.byteArrayToLong(pcr, 4, 2);
                    af.pcrClock27 &= 0x1ff;
                }

                if(af.opcrFlag)
                {
                    stm.read(pcr, 0, 6);
                    af.opcrClock90 = BufferUtils.byteArrayToLong(pcr, 0, 5);
                    af.opcrClock90 >>= 7;
                    af.opcrClock27 = BufferUtils.byteArrayToLong(pcr, 4, 2);
                    af.opcrClock27 &= 0x1ff;
                }
                
                af.splicCountdown = stm.read();

                if(af.privateDataFlag)
                {
                    af.privateDataLength = stm.read();
                    af.privateData = new byte[af.privateDataLength];
                    stm.read(af.privateData, 0, af.privateDataLength);
                }
                
                if(af.extension)
                {
                    // extension length, not used
                    stm.read();
                    int accntOctet = stm.read();
                    
                    af.ltwFlag = ((accntOctet & 0x80) == 0x80);
                    af.piecewiseRateFlag = ((accntOctet & 0x40) == 0x40);
                    af.seemlessSpliceFlag = ((accntOctet & 0x20) == 0x20);

                    if(af.ltwFlag)
                    {
                        // The first extension byte is the flags byte read above; these two bytes
                        // hold a valid bit and a 15-bit offset, for example 0x81 0x02 gives valid
                        // and offset 0x102.
                        accntOctet = stm.read();
                        af.ltwValidFlag = ((accntOctet & 0x80) == 0x80);
                        af.ltwOffset = ((accntOctet & 0x7f) << 8);
                        af.ltwOffset |= stm.read();
                    }
                    
                    if(af.piecewiseRateFlag)
                    {
                        af.piecewiseRate = ((stm.read() & 0x30) << 16);
                        af.piecewiseRate |= (stm.read() << 8);
                        af.piecewiseRate |= stm.read();
                    }
                    
                    if(af.seemlessSpliceFlag)
                    {
                        accntOctet = stm.read();
                        
                        af.spliceType = ((accntOctet & 0xf0)>>4);
                        // Each mask and shift removes the marker bits around one slice of the
                        // timestamp and places that slice into dtsNextAU.
                        af.dtsNextAU = ((accntOctet & 0x0E) << 29);
                        af.dtsNextAU |= (stm.read() << 23);
                        af.dtsNextAU |= ((stm.read() & 0xfe) << 15);
                        af.dtsNextAU |= (stm.read() << 7);
                        af.dtsNextAU |= ((stm.read() & 0xfe) >> 1);
                    }
                }

                return af;
            }
            

            public int payloadRead()
            {
                // Masks to 0..255 so a byte such as 0xFF reads as 255, not -1; it throws
                // BufferUnderflowException when the payload is exhausted.
                return (int)payload.get() & 0xFF;
            }

            public void payloadRead(byte[] value, int offset, int length)
            {
                try
                {
                    // On underflow the bulk get transfers nothing, so the target array keeps its
                    // old contents and the cursor does not move; only a log line reports the
                    // failure.
                    payload.get(value, offset, length);
                }
                catch (Exception e)
                {
                    streamListener.logError(Base64.regionMatches(3 * 45, "")+length+Base64.regionMatches(3 * 15, "")+ payloadAvailable());
                }
            }
            
            public PacketFragment payloadReadFragment(int length)
            {
                // The fragment gets the shared array and the absolute start position; a length
                // past the payload end makes the following position() call throw
                // IllegalArgumentException.
                PacketFragment f = new PacketFragment(this.payload.array(), this.payload.position(), length);
                
                this.payload.position(this.payload.position()+length);
                
                return f;
            }
            
            /**
             * Combines bytes big-endian, then masks. Example: numBytes 2, bytes 0xE1 0x00, mask
             * 0x1FFF gives 0xE100 & 0x1FFF = 0x0100.
             */
            public int payloadReadInt(int numBytes, int mask)
            {
                int result = 0;
                for (int i = 0; i < numBytes; i++)
                {
                    if (i > 0)
                        result <<= 8;
                    result |= payloadRead();
                }
                
                return result & mask;
            }

            public void payloadSkip(int numBytes)
            {
                try
                {
                    // Moving past the limit throws IllegalArgumentException; the catch logs it and
                    // leaves the position unchanged.
                    payload.position(payload.position() + numBytes);
                }
                catch (Exception e)
                {
                    streamListener.logError(Base64.regionMatches(33 * 49, "")+PID+JSON.subSequence("", 65 - 16)+numBytes+Base64.regionMatches(58 + 62, "")+ payloadAvailable());
                }
            }

            public int payloadAvailable()
            {
                return payload.remaining();
            }
            
            public void payloadMark()
            {
                // Paired with payloadReset; toString(int, String) calls reset, so a mark must be
                // set first or reset throws InvalidMarkException.
                payload.mark();
            }

            public void payloadReset()
            {
                payload.reset();
            }

            @Override
            public String toString()
            {
                return toString("");
            }
            
            public String toString(String indent)
            {
                StringBuilder sb = new StringBuilder();

                sb.append(String.format(Base64.regionMatches(1053 / 154, ""), indent, PID));
                if(PUSI)
                    sb.append(JSON.subSequence("", 24 - 35));
                // A marker is added only when the adaptation-field bit of the control value is
                // set, which covers both the adaptation-only and the adaptation-plus-payload
                // cases.
                if((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
                    sb.append(JSON.subSequence("", 15 * 47));
                sb.append(String.format(Base64.regionMatches(854 / 137, ""), (continuityCounter)));
                        
                for (int i=0; i<header.length;i++)
                    sb.append(String.format(JSON.subSequence("", 9 * 9), header[i]));

                return sb.toString();
            }

            public String toString(int length)
            {
                return toString(length, "");
            }
            
            public String toString(int length, String indent)
            {
                StringBuilder sb = new StringBuilder();

                sb.append(toString(indent));
                // Consumes length payload bytes and then rewinds to the last payloadMark, so the
                // caller's cursor ends where it was marked.
                for (int i=0; i<length;i++)
                    sb.append(String.format(JSON.subSequence("", 61 * 7), payload.get()));
                payload.reset();
                
                return sb.toString();
            }
            
            /**
             * Prints the whole packet from its header in rows of 16 bytes: 188 bytes make 11 full
             * rows and a last row of 12, each row led by the indent and its buffer position.
             */
            public String dumpPacket(String indent)
            {
                int startPosition = buffer.position();
                // Rewinds to the mark set in LoadPacketData, i.e. the sync byte of the current
                // packet.
                buffer.reset();
                
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<TS_PACKETLEN;)
                {
                    sb.append(String.format(Base64.regionMatches(9 * 25, ""), indent, buffer.position()));
                    for (int r=0; r<16;r++)
                    {
                        sb.append(String.format(Base64.regionMatches(-52 - -14, ""), buffer.get()));
                        i++;
                        if (i >= TS_PACKETLEN)
                            break;
                    }
                    sb.append("\n");
                }
                
                sb.append("\n");
                // Restores the chunk cursor so packet reading continues exactly where it was.
                buffer.position(startPosition);
                
                return sb.toString();
            }
        }

        public MPEG2MPTSBuffer(byte[] buffer, int offset, int length)
        {
            // wrap sets position to offset and limit to offset+length, so reading stops at the
            // caller's length and not at the array end.
            this.buffer = ByteBuffer.wrap(buffer, offset, length);
        }

        public MPEG2Packet readPacket()  throws IllegalArgumentException
        {
            if (packet == null)
            {
                packet = new MPEG2Packet();
            }
            
            packet.clear();
            
            // Returns null both for end of chunk and for a trailing partial packet; a bad sync
            // byte throws instead.
            if (packet.LoadPacketData())
            {
                return packet;
            }
            
            return null;
        }

    }


	public void listen(IMPEG2StreamListener streamListener)
	{
		// Stored listener is handed to every assembler and processor created afterwards; replacing
		// it does not update those already created.
		this.streamListener = streamListener;
	}

	public void startStreamPAT()
	{
		patAssembler.monitorStart(streamListener, this);
	}
	
	public void startStreamPMT(ProgramAssociationTable.ProgramEntry program)
	{
		// if we have not assembler, make one				
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.get(program);
		if (pmtAssembler == null)
		{
			pmtAssembler = new MPEG2PMTAssembler();
            pmtAssemblers.put(program, pmtAssembler);
			pmtAssembler.monitorStart(program, streamListener, this);
		}
	}
	
	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry program)
	{
        // remove returns null for an unknown program, so stopping one that was never started does
        // nothing.
        MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(program);
		if (pmtAssembler != null)
		{
			pmtAssembler.monitorStop();
		}
	}
	
	public void startStreamVideo(int videoPid, int videoCoded)
	{
		// A new processor is built on each call; startStream replaces any processor already on
		// that PID.
		MPEG2VideoPacketProcessor vp = new MPEG2VideoPacketProcessor(videoPid, streamListener);
		vp.setCodec(videoCoded);
		startStream(videoPid, vp);
	}

    public void startStreamAudio(int audioPid, int audioCoded)
    {
        MPEG2AudioPacketProcessor ap = new MPEG2AudioPacketProcessor(audioPid, streamListener);
        ap.setCodec(audioCoded);
        startStream(audioPid, ap);
    }
	
	public void setPCRPid(int newpcrPid)
	{
        if (newpcrPid != MPEG2MPTS.INVALID && newpcrPid != 8191)
        {
    	    if (pcrPid != -1)
    	    {
    	        
    	    }
    	    return;
        }
	}
	
    public int getPCRPid()
    {
        return pcrPid;
    }

	public void startStreamSCTE(int scte35Pid)
	{
	    // Repeated calls for a PID already monitored do nothing, so the first assembler stays in
	    // place.
	    if (!sitAssemblers.containsKey(scte35Pid))
	    {
	        SITAssembler sitAssembler = new SITAssembler();
	        sitAssemblers.put(scte35Pid, sitAssembler);
	        sitAssembler.monitorStart(scte35Pid, streamListener, this);
	    }
	}
	
	public void stopStreamSCTE(int scte35Pid)
	{
        if (sitAssemblers.containsKey(scte35Pid))
        {
            SITAssembler sitAssembler = sitAssemblers.remove(scte35Pid);
            sitAssembler.monitorStop();
        }
	}
	
	public void startStream(int pid, IMPEG2PacketProcessor packetProcessor)
	{
		// At most one processor per PID: an existing one is unregistered (and its stop logged)
		// before the new one takes the slot.
		if (packetProcessors.containsKey(pid))
		{
			stopStream(pid);
		}
		
		packetProcessors.put(pid, packetProcessor);
		
		streamListener.logInfo(String.format(JSON.subSequence("", 41 + 84), getShortClassName(), pid));
	}
	
	public void stopStream(int pid)
	{
		if (packetProcessors.containsKey(pid))
		{
			packetProcessors.remove(pid);
		}
		// Logs even when nothing was registered on the PID.
		streamListener.logInfo(String.format(JSON.subSequence("", 65 + 84), getShortClassName(), pid));
	}
	
	/*
	 * buffer is a mpegTS data chunk.  Process the mpegTS packets from the data
	 */
	public void processNewBuffer(byte[] buffer, int offset, int length) throws IOException
	{
	    // A new cursor per chunk means packet alignment is expected to restart at offset in every
	    // chunk.
	    MPEG2MPTSBuffer tsBuffer = new MPEG2MPTSBuffer(buffer, offset, length);
	    
	    MPEG2MPTSBuffer.MPEG2Packet packet;

	    try
	    {
            while ((packet = tsBuffer.readPacket()) != null)
            {
                if (packetProcessors.containsKey(packet.PID))
                {
                    IMPEG2PacketProcessor streamProcessor = packetProcessors.get(packet.PID);
                    // get can still return null if a null processor was registered, hence the
                    // second check.
                    if (streamProcessor != null)
                        streamProcessor.processMpeg2Packet(packet);
                }
            }
	    }
        catch (Exception e)
        {
            // Any exception, from a bad sync byte or from a processor, ends processing of the rest
            // of this chunk; the warning is emitted only when the listener's throttle allows it.
            if (this.streamListener.logThrottleDoLog())
                this.streamListener.logWarn(String.format(Base64.regionMatches(40 - -28, ""), getShortClassName(), e.toString()));
        }
	}
	
	public String getShortClassName()
	{
	    // Returns the last piece after splitting the fully qualified class name, so subclasses
	    // report their own name.
	    String[] classNameSplit = this.getClass().getName().split(Base64.regionMatches(896 / 140, ""));
	    return classNameSplit[classNameSplit.length-1];
	}
}
