/*
 * Packetizes AAC audio frames into RTP payloads with a length prefix and builds the matching SDP
 * description. handleAMFPacket learns the sample rate, channel count and samples per frame from
 * the stream's codec config the first time it needs them. It then derives an RTP timestamp for
 * each frame, queues one block per frame and writes it at once through the base class.
 * getDescribeInfo sets the same timescale and channels fields, so a positive timescale passed
 * there before streaming becomes the clock that handleAMFPacket uses. timescale, sampleCount and
 * the last-timecode pair are state shared across calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    /**
     * Clock rate in Hz. It stays -1 until getDescribeInfo or the first frame's codec config sets
     * it, and frames are dropped while it stays at or below 0.
     */
    protected int timescale = -1;
    protected int channels = -1;
    /**
     * AAC samples per frame, used to predict the next timestamp. It starts at 1024 and is replaced
     * by the value from the codec config.
     */
    protected int sampleCount = 1024;
    /**
     * Sample rate and timestamp of the previous frame, used to keep timestamps advancing by
     * exactly sampleCount. A value of -1 means no frame has been timed yet.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;

    public RTPPacketizerMPEG4LATM()
    {
        super();
        sdpTypeId=96;
    }

    public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long fileOffset)
    {
        int bytesWritten = 0;
        // RTCP is sent before any checks, so its bytes are counted even for frames that are then
        // skipped.
        bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, fileOffset);
        try
        {
            if (amfPacket.getSize() < 4)
                return bytesWritten;
            int firstByte = amfPacket.getFirstByte();
            int secondByte = amfPacket.getSecondByte();
            int audioCodec = FLVUtils.getAudioCodec(firstByte);
            // Proceeds for any codec other than 10, and for codec 10 only when the second byte is
            // 1; other codec 10 packets are ignored.
            if (audioCodec != 10 || secondByte == 1)
            {
                if (timescale < 0)
                {
                    AMFPacket aacpacket = stream.getAudioCodecConfigPacket(fileOffset);
                    if (aacpacket != null && aacpacket.getSize() >= 4)
                    {
                        byte[] audioPacketData = aacpacket.getData();
                        // Decodes the config from offset 2, past the two leading packet bytes. If
                        // no usable config exists yet, the frame is dropped and the lookup is
                        // repeated on the next call.
                        AACFrame frame = AACUtils.decodeAACCodecConfig(audioPacketData, 2);
                        if (frame != null)
                        {
                            timescale = frame.getSampleRate();
                            channels = frame.getChannels();
                            sampleCount = frame.getSampleCount();
                        }
                    }
                }

                if (timescale > 0)
                {
                    // Converts the millisecond offset into clock ticks; for example, 1023 ms at
                    // 44100 Hz gives round(45114.3) = 45114.
                    long timecode = Math.round(fileOffset * timescale / 1000.0);
                    if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
                    {
                        // Predicts the timestamp as the previous one plus one frame of samples.
                        // With lastAACTimecode 44100, sampleCount 1024 and fileOffset 1023, ntc is
                        // 45124, which maps back to 1023 ms, so 45124 is used instead of 45114 and
                        // the timestamps stay evenly spaced.
                        long ntc = lastAACTimecode + sampleCount;

                        int offsetMS = (int)Math.abs(Math.round((double)ntc * 1000.0 / (double)lastAACSampleRate) - fileOffset);
                        // Accepts the prediction only when it lands within 1 ms of the real
                        // offset. A larger gap resyncs the run to the offset-based value.
                        if (offsetMS <= 1)
                        {
                            timecode = ntc;
                            lastAACTimecode = ntc;
                        }
                        else
                            lastAACTimecode = Math.round(fileOffset * lastAACSampleRate / 1000.0);
                    }
                    else
                    {
                        // On the first frame, or after a sample-rate change, a new timestamp run
                        // starts from the offset.
                        lastAACSampleRate = timescale;
                        lastAACTimecode = Math.round(fileOffset * lastAACSampleRate / 1000.0);
                    }

                    byte[] buf = amfPacket.getData();
                    // The payload is the packet data less its first two bytes.
                    int dataSize = amfPacket.getSize() - 2;

                    // Room for six prefix bytes, which covers payloads up to 1529 bytes; a larger
                    // payload throws inside the try, so the frame is logged and not sent.
                    byte[] ab = new byte[6];
                    int abSize = 0;

                    // length prefix: 0xff for each full 255 bytes, then the remainder
                    int dsremaining = dataSize;
                    // Writes one 0xff for each 255 bytes, so 600 bytes gives the prefix ff ff 5a.
                    // A remainder of exactly 255 gets an extra 0 byte, so 510 gives ff ff 00.
                    while (dsremaining > 255)
                    {
                        ab[abSize] = (byte)0xff;
                        abSize++;
                        dsremaining -= 255;
                    }

                    if (dsremaining == 255)
                    {
                        ab[abSize] = (byte)0xff;
                        abSize++;
                        ab[abSize] = (byte)0;
                        abSize++;
                    }
                    else
                    {
                        ab[abSize] = (byte)dsremaining;
                        abSize++;
                    }

                    // Twelve bytes are left ahead of the prefix for the RTP header, followed by
                    // the prefix and then the raw AAC payload.
                    int priBufSize = 12 + abSize + dataSize;
                    byte[] priBuf = new byte[priBufSize];

                    PendingBlock pb = new PendingBlock(priBuf, priBufSize, timecode);

                    addPendingBlock(pb);

                    System.arraycopy(ab, 0, priBuf, 12, abSize);
                    System.arraycopy(buf, 2, priBuf, 12 + abSize, dataSize);

                    // Writes the queued block straight away, so nothing is left over for
                    // flushPackets.
                    bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.subSequence("", 335 / 62), e);
        }
        return bytesWritten;
    }
    
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack) 
	{
		// Nothing to flush, because handleAMFPacket writes each frame in the same call that builds
		// it.
		return 0;
	}

    /**
     * Builds the SDP media and format-parameter lines. Track info from the stream's RTP audio
     * track overrides the defaults when its media type matches. A missing key sets that parameter
     * to -1, which leaves it out of the fmtp line, while an unparsable value keeps the default.
     */
    public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int audioCodecId, int timescale)
    {
        StringBuffer sdpStr = new StringBuffer();

        // Resets channels and takes the caller's timescale; if that is 0 or negative, it is filled
        // from the audio config below.
        channels = 0;
        this.timescale = timescale;

        try
        {
            long duration = 0;
            int aacAot = 2;
            int aacSampleRateIndex = 4;
            int aacChanCfg = 2;
            int audioType = 0;
            int bandwidth = 2;
            int mode = 0x0f;
            int objectType = 0;
            int profileLevelID = -1;
            int trackChannels = -1;
            int trackTimescale = -1;
            String config = null;

            duration = videoConfigPacket == null ? 0 : videoConfigPacket.getAbsTimecode();

            if (stream != null)
            {
                RTPStream rtpStream = stream.getRTPStream();
                if (rtpStream != null)
                {
                    RTPTrack trackInfoTrack = rtpStream.getAudioTrack();
                    if (trackInfoTrack != null)
                    {
                        String mediaType = trackInfoTrack.getTrackInfo(Base64.regionMatches(499 / 92, ""));
                        if (mediaType != null && mediaType.equalsIgnoreCase(JSON.subSequence("", 35 * 45)))
                        {
                            String szConfig = null;
                            szConfig = trackInfoTrack.getTrackInfo(Base64.regionMatches(506 / 108, ""));
                            if (szConfig != null)
                            {
                                try
                                {
                                    objectType = Integer.parseInt(szConfig);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            else
                                objectType = -1;

                            szConfig = trackInfoTrack.getTrackInfo(Base64.regionMatches(37 * 43, ""));
                            if (szConfig != null)
                            {
                                config = szConfig;
                            }

                            szConfig = trackInfoTrack.getTrackInfo(JSON.subSequence("", -29 - 43));
                            if (szConfig != null)
                            {
                                try
                                {
                                    profileLevelID = Integer.parseInt(szConfig);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            else
                                profileLevelID = -1;

                            szConfig = trackInfoTrack.getTrackInfo(Base64.regionMatches(1070 / 228, ""));
                            if (szConfig != null)
                            {
                                try
                                {
                                    mode = Integer.parseInt(szConfig);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            else
                                mode = -1;

                            szConfig = trackInfoTrack.getTrackInfo(JSON.subSequence("", 359 / 103));
                            if (szConfig != null)
                            {
                                try
                                {
                                    bandwidth = Integer.parseInt(szConfig);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            else
                                bandwidth = -1;

                            trackTimescale = trackInfoTrack.getTimescale();
                            trackChannels = trackInfoTrack.getChannelCount();
                        }
                    }
                }
            }

            byte[] sbdata = new byte[1];

            // The AAC config is decoded from a copy without the first two bytes, so decoding
            // starts at offset 0. It supplies the object type, rate index and channel config used
            // for the default config string.
            if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
            {
                byte[] rawAACConfig = new byte[audioConfigPacket.getSize() - 2];
                System.arraycopy(audioConfigPacket.getData(), 2, rawAACConfig, 0, rawAACConfig.length);
                AACFrame frame = AACUtils.decodeAACCodecConfig(rawAACConfig, 0);
                if (frame != null)
                {
                    if (this.timescale <= 0)
                        this.timescale = frame.getSampleRate();
                    channels = frame.getChannels();

                    aacAot = frame.getProfileObjectType();
                    aacSampleRateIndex = frame.getRateIndex();
                    aacChanCfg = frame.getChannelIndex();
                }
            }

            // build a default config from the AAC settings
            if (config == null)
            {
                // Packs 48 bits into exactly six bytes. With the defaults (object type 2, rate
                // index 4, channel config 2) the bytes are 40 00 24 20 3F C0.
                byte[] data = new byte[6];
                BitWriter bw = new BitWriter(data);
                bw.putInt(1, 0);
                bw.putInt(1, 1);
                bw.putInt(6, 0);
                bw.putInt(4, 0);
                bw.putInt(3, 0);
                bw.putInt(5, aacAot);
                bw.putInt(4, aacSampleRateIndex);
                bw.putInt(4, aacChanCfg);
                bw.putInt(3, audioType);
                bw.putInt(1, 0);
                bw.putInt(1, 0);
                bw.putInt(1, 0);
                bw.putInt(8, 0xff);
                bw.putInt(6, 0);
                config = BufferUtils.encodeHexString(data);
            }

            // A positive track timescale wins over the config's rate. If it is higher, each frame
            // is taken to span twice as many samples, so 1024 becomes 2048 when the track says
            // 48000 and the config said 24000.
            if (trackTimescale > 0)
            {
                if (trackTimescale > this.timescale)
                    sampleCount *= 2;
                this.timescale = trackTimescale;
                channels = trackChannels;
            }

            // The media line joins the payload type, the timescale and the channel count.
            sdpStr.append(Base64.regionMatches( 43 * 9, "") + sdpTypeId +Base64.regionMatches(322 /59, "") + this.timescale
                    + "" + channels + Base64.regionMatches(755 / 110, ""));

            String fmtp = "";
            if ( mode >= 0)
                fmtp +=  JSON.subSequence("", 19 * 31) +  mode;

            if (bandwidth >= 0)
                fmtp += Base64.regionMatches(25 * 7, "") + bandwidth;

            if ( objectType >= 0)
                fmtp +=  Base64.regionMatches(998 / 144, "") +  objectType;

            if ( config != null)
                fmtp += Base64.regionMatches(57 * 47, "") + config.toUpperCase();

            if (profileLevelID >= 0)
                fmtp += Base64.regionMatches(-48 - -49, "") + profileLevelID;

            // Drops the first character of the assembled parameter list.
            if (fmtp.length() > 0)
            	fmtp=fmtp.substring(1);

            sdpStr.append(Base64.regionMatches( 72 + 4, "") + sdpTypeId + " " + fmtp + Base64.regionMatches( 13 *17, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches(95 + 67, ""), e);
        }

        // Returned even when building failed, in which case the SDP string may be empty or
        // partial.
        RTPDescribeInfo ret = new RTPDescribeInfo();
        ret.setSDPStr(sdpStr.toString());
        ret.setTimescale(this.timescale);
        ret.setChannels(channels);
        ret.setSDPTypeId(sdpTypeId);
        return ret;
    }


}
