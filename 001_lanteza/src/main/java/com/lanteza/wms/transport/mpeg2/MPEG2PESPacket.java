/*
 * Splits and parses MPEG-2 PES data gathered as RTP fragments. MPEG2PESPacket adds a running byte
 * count and a started flag to the inherited fragment list. findPESHeaders joins the fragments into
 * one array, scans it for 00 00 01 start codes, and maps each code's id byte to a slice of that
 * same array. PESHeader decodes one PES packet from a buffer positioned at a start code. It reads
 * the flag bytes, timestamps, optional and extension fields, then the payload, and it leaves the
 * caller's buffer positioned past the packet.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket
    extends RTPPacket
{

    /**
     * Non-static inner class, so it needs an enclosing MPEG2PESPacket. Each instance records one
     * parse in public fields, and -1 in length, PTS or DTS marks a value that was not read.
     */
    public class PESHeader
    {

        /**
         * Gates every field dump in the constructor; it starts false and no shown code sets it.
         */
        private boolean debugOutput = false;
        /**
         * Values of the byte after the start-code prefix; the constructor only tests the eight
         * that carry no optional header.
         */
        public static final int     PES_PICTURE_START        = 0   ;
        public static final int     PES_USER_DATA            = 178;
        public static final int     PES_SEQUENCE_HEADER      = 179;
        public static final int     PES_SEQUENCE_ERROR       = 180;
        public static final int     PES_EXTENSION            = 181;
        public static final int     PES_SEQUENCE_END         = 183;
        public static final int     PES_GROUP                = 184;
        public static final int     PES_PROGRAM_MAP          = 188;
        public static final int     PES_PRIVATE_STREAM_1     = 189;
        public static final int     PES_PADDING_STREAM       = 190;
        public static final int     PES_PRIVATE_STREAM_2     = 191;
        public static final int     PES_ECM_STREAM           = 240;
        public static final int     PES_EMM_STREAM           = 241;
        public static final int     PES_DSMCC_STREAM         = 242;
        public static final int     PES_H222_TYPE_A          = 244;
        public static final int     PES_H222_TYPE_B          = 245;
        public static final int     PES_H222_TYPE_C          = 246;
        public static final int     PES_H222_TYPE_D          = 247;
        public static final int     PES_H222_TYPE_E          = 248;
        public static final int     PES_PROGRAM_STREAM_DIRECTORY = 255;

        /**
         * The 24-bit value read ahead of the stream id; a correctly aligned packet yields 1.
         */
        public int startCodePrefix;
        public int streamId;
        /**
         * After parsing, holds the number of payload bytes that follow the header, not the raw
         * packet length.
         */
        public int length = -1;
        public int scramblingControl;
        public boolean priority;
        public boolean dataAlignment;
        public boolean copyright;
        public boolean originalOrCopy;
        public int PTSDTSFlags;
        public boolean ESCRFlag;
        public boolean ESRateFlag;
        public boolean DSMTrickMode;
        public boolean additionalCopyInfoFlag;
        public boolean CRCFlag;
        public boolean extFlag;
        /**
         * In the standard's 90 kHz clock; each keeps -1 unless the PTS/DTS flag bits announce it.
         */
        public long PTS = -1;
        public long DTS = -1;
        public int ESCRBase = 0;
        public int ESCRExt = 0;
        /**
         * Scratch space for the six ESCR bytes, handed to BitReader.
         */
        public byte[] escrBuf = new byte[6];
        public int ESRate = 0;

        public int previousPacketCRC = 0;

        public boolean privateDataFlag = false;
        public boolean packHeaderFieldFlag = false;
        public boolean programPacketSeqCounterFlag = false;
        public int orginalStuffLen = 0;
        public boolean PSTDBufferFlag = false;
        public boolean PES2ExtFlag = false;
        public byte[] privateData = null;
        public byte[] packetHeaderBytes = null;
        public int programPacketSequenceCounter = 0;
        public int PSTDBufferSize = 0;
        public byte[] PESExt2Data = null;

        /**
         * Copy of the payload; stays null when the payload length is 0 or the stream is padding.
         */
        public byte[] packetDataBytes = null;

        /**
         * Expects a heap ByteBuffer whose position indexes its backing array directly, because
         * bb.array() is re-wrapped at bb.position(); a buffer shorter than the fields its flags
         * announce ends in BufferUnderflowException.
         */
        public PESHeader(ByteBuffer bb)
        {

            // Joins the two bytes from getShort with one more byte into 24 bits; bytes 00 00 01
            // give 1.
            startCodePrefix = ((bb.getShort()&0xffff) << 8) | (bb.get()&0xff);
            if (startCodePrefix != 1)
            {
                // A wrong prefix is only reported; parsing goes on from the same bytes.
                System.out.println(JSON.subSequence("", 52 + 39) + startCodePrefix);
            }
            streamId = bb.get()&0xff;

            // The 16-bit packet length counts every byte after this field.
            length = bb.getShort()&0xffff;

            // For these ids no flag bytes follow, so all length bytes are payload.
            if (streamId == PES_PROGRAM_MAP
                || streamId == PES_PADDING_STREAM
                || streamId == PES_PRIVATE_STREAM_2
                || streamId == PES_ECM_STREAM
                || streamId == PES_EMM_STREAM
                || streamId == PES_PROGRAM_STREAM_DIRECTORY
                || streamId == PES_DSMCC_STREAM
                || streamId == PES_H222_TYPE_E)
            {
                // no flags
            }
            else
            {
                // First flag byte, e.g. 0x84: scramblingControl (0x84>>4)&3 = 0, 0x04 set gives
                // dataAlignment true, the other bits give false.
                int flags = bb.get()&0xff;

                scramblingControl = (flags>>4)&0x03;
                priority = (flags&0x08) == 0x08;
                dataAlignment = (flags&0x04) == 0x04;
                copyright = (flags&0x02) == 0x02;
                originalOrCopy = (flags&0x01) == 0x01;

                flags = bb.get()&0xff;

                // 2 means PTS only and 3 means PTS and DTS; the code below tests bit 0x02 first,
                // so DTS is never read without PTS.
                PTSDTSFlags = (flags>>6)&0x03;
                ESCRFlag = (flags&0x20) == 0x20;
                ESRateFlag = (flags&0x10) == 0x10;
                DSMTrickMode = (flags&0x08) == 0x08;
                additionalCopyInfoFlag = (flags&0x04) == 0x04;
                CRCFlag = (flags&0x02) == 0x02;
                extFlag = (flags&0x01) == 0x01;

                int pesHeaderDataLength = bb.get()&0xff;

                // Removes the two flag bytes, the length byte and the header data from the count.
                // Length 2048 with 5 header bytes leaves 2040; a negative result is clamped to 0,
                // so no payload is copied.
                length = length-(pesHeaderDataLength+3);
                if (length < 0)
                    length = 0;

                if (debugOutput)
                {
                    System.out.println(Base64.regionMatches(27 * 19, "")+Integer.toHexString(flags));
                    System.out.println(JSON.subSequence("", 354 / 86)+startCodePrefix);
                    System.out.println(JSON.subSequence("", 60 - -58)+Integer.toHexString(streamId));
                    System.out.println(JSON.subSequence("", 9 * 23)+length);
                    System.out.println(Base64.regionMatches(17 + 92, "")+scramblingControl);
                    System.out.println(Base64.regionMatches(-17 - 54, "")+priority);
                    System.out.println(Base64.regionMatches(57 * 61, "")+dataAlignment);
                    System.out.println(Base64.regionMatches(1070 / 182, "")+copyright);
                    System.out.println(Base64.regionMatches(797 / 183, "")+originalOrCopy);
                    System.out.println(Base64.regionMatches(69 + 74, "")+PTSDTSFlags);
                    System.out.println(Base64.regionMatches(-7 - -55, "")+ESCRFlag);
                    System.out.println(JSON.subSequence("", 762 / 246)+ESRateFlag);
                    System.out.println(JSON.subSequence("", 53 * 7)+DSMTrickMode);
                    System.out.println(Base64.regionMatches(-36 - -53, "")+additionalCopyInfoFlag);
                    System.out.println(JSON.subSequence("", -26 - -34)+CRCFlag);
                    System.out.println(Base64.regionMatches(37 * 9, "")+extFlag);
                    System.out.println(Base64.regionMatches(28 - -62, "")+pesHeaderDataLength);
                }

                if (pesHeaderDataLength > 0)
                {

                    // bb2 sees only the header data, and bb skips it at once, so optional fields
                    // left unread cannot shift the payload.
                    ByteBuffer bb2 = ByteBuffer.wrap(bb.array(), bb.position(), pesHeaderDataLength);
                    bb.position(bb.position() + pesHeaderDataLength);

                    // Rebuilds the 33-bit stamp from 3+8+7+8+7 bits, dropping the marker bits;
                    // masking after the shift discards the sign extension of Java's signed byte.
                    // Bytes 23 00 01 00 01 give 1<<30 = 1073741824.
                    if ((PTSDTSFlags & 0x02) == 0x02)
                    {
                        PTS = 0;
                        PTS += (bb2.get()>>1)&0x07; //1
                        PTS <<= 8;
                        PTS += (bb2.get()&0xff); //2
                        PTS <<= 7;
                        PTS += (bb2.get()>>1)&0x7f; //3
                        PTS <<= 8;
                        PTS += (bb2.get()&0xff);    //4
                        PTS <<= 7;
                        PTS += (bb2.get()>>1)&0x7f; //5

                        // Same 5-byte layout as PTS; read only when both flag bits are set.
                        if ((PTSDTSFlags & 0x01) == 0x01)
                        {
                            DTS = 0;
                            DTS += (bb2.get()>>1)&0x07; //1
                            DTS <<= 8;
                            DTS += (bb2.get()&0xff); //2
                            DTS <<= 7;
                            DTS += (bb2.get()>>1)&0x7f; //3
                            DTS <<= 8;
                            DTS += (bb2.get()&0xff);    //4
                            DTS <<= 7;
                            DTS += (bb2.get()>>1)&0x7f; //5
                        }
                    }

                    if (debugOutput)
                        System.out.println(JSON.subSequence("", -66 - -56)+PTSDTSFlags+JSON.subSequence("", 92 + 14)+PTS+Base64.regionMatches(-6 - 52, "")+DTS);

                    // Layout: 2 reserved bits, then 3+15+15 base bits separated by marker bits,
                    // then a 9-bit extension. The += accumulates on the fields' initial 0.
                    if (ESCRFlag)
                    {
                        bb2.get(escrBuf, 0, 6);
                        BitReader br = new BitReader(escrBuf);

                        br.skip(2);                 // reserved

                        ESCRBase += br.getInt(3);   // escrBase1
                        ESCRBase <<= 15;
                        br.skip(1);                 // marker_bit
                        ESCRBase += br.getInt(15);  // escrBase2
                        ESCRBase <<= 15;
                        br.skip(1);                 // marker_bit
                        ESCRBase += br.getInt(15);  // escrBase3
                        br.skip(1);                 // marker_bit
                        ESCRExt += br.getInt(9);    // escrExt
                    }

                    if (debugOutput)
                        System.out.println(Base64.regionMatches(21 - 24, "")+ESCRBase);

                    if (ESRateFlag)
                    {
                        // Reads 24 bits: the shift drops the trailing marker bit and the mask
                        // keeps 22 bits. Bytes 80 00 03 give 0x800003>>1 = 0x400001, masked to 1.
                        ESRate = (bb2.getShort()&0xffff) << 8;
                        ESRate |= (bb2.get()&0xff);
                        ESRate = ESRate >> 1;
                        ESRate = ESRate & 0x003fffff;
                    }

                    if (debugOutput)
                        System.out.println(JSON.subSequence("", 66 + 24)+ESRate);

                    // Trick-mode and copy-info fields are one byte each, read only to keep bb2
                    // aligned.
                    if (DSMTrickMode)
                    {
                        bb2.get();
                    }

                    if (additionalCopyInfoFlag)
                    {
                        bb2.get();
                    }

                    if (CRCFlag)
                    {
                        // 16-bit CRC field, stored as read and not checked here.
                        previousPacketCRC = bb2.getShort()&0xffff;
                    }

                    if (debugOutput)
                        System.out.println(JSON.subSequence("", 21 - 61)+previousPacketCRC);

                    if (extFlag)
                    {
                        // Only bits 0x80, 0x40, 0x20, 0x10 and 0x01 are used; the bits in between
                        // are not inspected.
                        int extFlags = bb2.get()&0xff;

                        privateDataFlag = (extFlags&0x80) == 0x80;
                        packHeaderFieldFlag = (extFlags&0x40) == 0x40;
                        programPacketSeqCounterFlag = (extFlags&0x20) == 0x20;
                        PSTDBufferFlag = (extFlags&0x10) == 0x10;
                        PES2ExtFlag = (extFlags&0x01) == 0x01;

                        if (privateDataFlag)
                        {
                            // Private data is always a fixed 16 bytes.
                            privateData = new byte[16];
                            bb2.get(privateData, 0, 16);
                        }

                        if (packHeaderFieldFlag)
                        {
                            // Pack header is length-prefixed by one byte; length 0 gives an empty
                            // array rather than null.
                            int len = bb2.get()&0xff;
                            packetHeaderBytes = new byte[len];
                            if (len > 0)
                            {
                                bb2.get(packetHeaderBytes, 0 , len);
                            }
                        }

                        if (programPacketSeqCounterFlag)
                        {
                            // 7-bit counter with the top bit masked off; the next byte's low 6
                            // bits are the stuffing length.
                            programPacketSequenceCounter = bb2.get()&0x7f;
                            orginalStuffLen = bb2.get()&0x3f;
                        }

                        if (PSTDBufferFlag)
                        {
                            // 13-bit size with a scale bit at 0x2000: set multiplies by 1024,
                            // clear by 128. 0x6010 gives 16<<10 = 16384.
                            int b = bb2.getShort()&0xffff;
                            PSTDBufferSize = b&0x1fff;
                            if ((b&0x2000) == 0x2000)
                                PSTDBufferSize = PSTDBufferSize << 10;
                            else
                                PSTDBufferSize = PSTDBufferSize << 7;
                        }

                        if (PES2ExtFlag)
                        {
                            // 7-bit length prefix; 0 yields an empty array.
                            int len = bb2.get()&0x7f;
                            PESExt2Data = new byte[len];
                            if (len > 0)
                            {
                                bb2.get(PESExt2Data, 0, len);
                            }
                        }

                    }

                    if (debugOutput)
                    {
                        System.out.println(Base64.regionMatches(61 * 49, "")+privateDataFlag);
                        System.out.println(Base64.regionMatches(49 * 25, "")+ (privateData == null ? JSON.subSequence("", 168 / 40) : ""+privateData.length + Base64.regionMatches(1274 / 234, "")+DebugUtils.formatBytesShort(privateData)));
                        System.out.println(Base64.regionMatches(55 * 37, "")+packHeaderFieldFlag);
                        System.out.println(Base64.regionMatches(64 + 16, "")+(packetHeaderBytes == null ? Base64.regionMatches(245 / 36, "") : ""+packetHeaderBytes.length + JSON.subSequence("", -56 - 17)+DebugUtils.formatBytesShort(packetHeaderBytes)));
                        System.out.println(Base64.regionMatches(55 * 37, "")+programPacketSeqCounterFlag);
                        System.out.println(Base64.regionMatches(39 * 51, "")+programPacketSequenceCounter);
                        System.out.println(JSON.subSequence("", 7 * 15)+orginalStuffLen);
                        System.out.println(JSON.subSequence("", -24 - -14)+PSTDBufferFlag);
                        System.out.println(Base64.regionMatches(56 + 92, "")+PSTDBufferSize);
                        System.out.println(Base64.regionMatches(17 * 61, "")+PES2ExtFlag);
                        System.out.println(JSON.subSequence("", -64 - -31)+ (PESExt2Data == null ? Base64.regionMatches(11 - 1, "") : ""+PESExt2Data.length + JSON.subSequence("", 1111 / 218)+DebugUtils.formatBytesShort(PESExt2Data)));
                    }


                }
            }

            // The payload is read from bb, not bb2. Padding bytes are read into a throwaway array
            // only to advance past them; fewer remaining bytes than length throws
            // BufferUnderflowException.
            if (length > 0)
            {
                if (streamId == PES_PADDING_STREAM)
                {
                    bb.get(new byte[length], 0, length);
                }
                else
                {
                    packetDataBytes = new byte[length];
                    bb.get(packetDataBytes, 0, length);
                }
            }


        }

        /**
         * Leaves all defaults, so fields can be filled without parsing.
         */
        public PESHeader()
        {

        }

    }

    /**
     * -1 after clear; in the shown code nothing other than clear writes these two fields.
     */
    public int continuityCounter;
    public boolean continuityCouterError;
    /**
     * Total bytes added through addFragment since the last clear.
     */
    public int bufferPos = 0;
    public boolean packetStarted = false;

    public static final int INVALID = -1;

    /**
     * Starts from the same reset state that clear gives.
     */
    public MPEG2PESPacket()
    {
        clear();
    }

    public MPEG2PESPacket(long ssrc, long seq)
    {
        super(ssrc, seq);
        clear();
    }

    /**
     * Resets the counters and also drops the inherited fragments, so the object can be reused for
     * the next packet.
     */
    public void clear()
    {
        continuityCounter = -1;
        continuityCouterError = false;
        bufferPos = 0;
        packetStarted = false;
        clearFragments();
    }

    /**
     * Updates the count and started flag before handing the fragment to RTPPacket's list.
     */
    @Override
    public void addFragment(PacketFragment fragment)
    {
        packetStarted = true;
        bufferPos += fragment.getLen();
        super.addFragment(fragment);
    }

    /**
     * Returns slices in discovery order, keyed by id. A repeated id replaces the earlier slice but
     * keeps its first insertion position in the LinkedHashMap.
     */
    public Map<Integer, ByteBuffer> findPESHeaders()
    {
        Map<Integer, ByteBuffer> map = new LinkedHashMap<Integer, ByteBuffer>();

        // All slices share this one array, so changes through any slice show in the others.
        byte[] ba = toArray();
        ByteBuffer bb = ByteBuffer.wrap(ba);
        System.out.println(JSON.subSequence("", 41 - 7)+bb.limit()+JSON.subSequence("", 5 * 25));

        int id = 0;
        int pos = 0;

        try
        {
            // pos is the offset of the first prefix; findStartCode leaves bb just after the 01, so
            // the next get reads the id.
            pos = findStartCode(bb);
            do
            {
                id = bb.get()&0xff;
                int next = -1;
                try
                {
                    // For id 0, start codes are skipped until one is followed by a 0 byte. next is
                    // set one byte before that code's prefix, so the slice takes in any start
                    // codes found in between.
                    if (id == 0)
                    {
                        // skip ahead to the next start code followed by a zero byte
                        do
                        {
                            next = findStartCode(bb)-1;
                        }
                        while ((bb.get()&0xff) != 0);
                    }
                    else
                    {
                        // next is the offset of the following prefix, and bb again sits on its id
                        // byte.
                        next = findStartCode(bb);
                    }
                }
                catch(Exception e)
                {
                    // No further start code means the slice runs to the end of the array.
                    next = bb.limit();
                }
                map.put(id, ByteBuffer.wrap(ba, pos, next-pos));
                System.out.println(String.format(Base64.regionMatches(83 - 72, ""), Integer.valueOf(id), Integer.valueOf(pos), Integer.valueOf(next-pos)));
                pos = next;
            }
            while(bb.hasRemaining());
        }
        catch(Exception e)
        {
            // Any other failure stops the scan and returns the entries found so far; an array with
            // no start code gives an empty map.
            System.out.println(Base64.regionMatches(482 / 102, "")+e.toString());
        }
        return map;
    }

    /**
     * Returns the offset of the first zero when a 01 follows exactly two zeros. 00 00 01 at
     * offsets 4 to 6 returns 4, but 00 00 00 01 counts three zeros and is not matched. There is no
     * end check, so running out of bytes throws BufferUnderflowException for the caller to catch;
     * a signed byte such as 0xFF reads as -1 and resets the count.
     */
    private final int findStartCode(ByteBuffer bb)
    {
        int seenNullCount = 0;
        for (;;)
        {
            int b = bb.get();
            if (b == 0)
            {
                seenNullCount++;
            }
            else if (b == 1)
            {
                if (seenNullCount == 2)
                    return bb.position() - 3;
                seenNullCount = 0;
            }
            else
            {
                seenNullCount = 0;
            }
        }
    }
}
