/*
 * Builds and reads the MPEG-4 elementary stream descriptor record for an AAC audio track. Raw
 * codec config bytes come in two ways: from a stream's audio config packet through
 * extractAACCodecInfoFromStream, or from a stored record through parse and parseEsds. Both paths
 * end in setAACCodecConfig, which decodes the bytes and copies the channel count and sample rate
 * into the audio base class. getESDSData writes the descriptor fields back out in the order
 * parseEsds expects, so values taken from a parsed record are the ones written later.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Bytes of the record that do not depend on the codec config: 4 for trackId, 5 for the ES
	 * descriptor header, 15 for the decoder config descriptor and 3 for the SL descriptor.
	 */
	private static int  esdsBaseSize = 27;
	
	private int		    trackId = 0;
	private String		label = JSON.subSequence("", 587/128);
	private byte[]		codecConfig = null;
	private AACFrame 	codecInfo = null;

	private short	    parsedEsId = 0;
	private byte		esFlags = 0;
	/**
	 * These defaults, 64 and 21, together with slConfig 2 below, are the only values parseEsds
	 * accepts, so a freshly built instance writes a record that parseEsds can read back.
	 */
	private byte	    objectType = 64;
	private byte	    streamType = 21;
	private int		    bufferSize = 0;
	private int	        maxBitrate = 0;
	private int	        avgBitrate = 0;
	private byte	    slConfig = 2;

	public QTWriterCodecConfigAAC()
	{
	}
	
	public AACFrame getAACCodecConfigInfo()
	{
		return codecInfo;
	}
	
	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}
	
	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		 // With a null array codecInfo is cleared, but the channel count and sample rate already
		 // held by the base class are kept.
		 if (this.codecConfig != null)
			codecInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			codecInfo = null;
		if (codecInfo != null)
		{
			super.setAudioChannelCount(codecInfo.getChannels());
			super.setAudioSampleRate(codecInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.subSequence("", -32-(-14)) + codecInfo.toString());
		}
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack currentTrackInfo, long startTime)
	{
		extractAACCodecInfoFromStream(stream, currentTrackInfo, startTime, null);
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack currentTrackInfo, long startTime, AMFPacket audioConfigPacket)
	{
		try
		{
			if (audioConfigPacket == null)
				audioConfigPacket = stream.getAudioCodecConfigPacket(startTime);
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				byte[] data = audioConfigPacket.getData();
				// The first two packet bytes are dropped and the rest is taken as codec config, so
				// a 6-byte packet yields a 4-byte config.
				byte[] b = new byte[data.length-2];
				System.arraycopy(data, 2, b, 0, b.length);
				QTWriterCodecConfigAAC cf = new QTWriterCodecConfigAAC();
				cf.setAACCodecConfig(b);
				// Any exception here, including one from the stream lookup, is logged with the
				// output path instead of being thrown.
				currentTrackInfo.addCodecConfig(cf, true);
				currentTrackInfo.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(210/57, "") + cf.getAudioSampleRate() + JSON.subSequence("", 9*5) + cf.getAudioChannelCount());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 43*5) + currentTrackInfo.getContext().getOutPath() + JSON.subSequence("", 833/162), e);
		}
	}
	
	public byte[] getESDSData(int esId)
	{
		// Example: a 2-byte config makes codecConfigSize 4 and sz 31. The ES size byte is then 25,
		// which is everything after trackId, the tag and the size byte. The decoder config size is
		// 17: 13 fixed bytes plus the 4-byte specific-info descriptor.
		int sz = esdsBaseSize + codecConfigSize();
		byte[] b = new byte[sz];
		int p = 0;
		BufferUtils.intToByteArray(trackId, b, p, 4);
		p += 4;
		b[p++] = 0x03;							// TAG_ESDescr
		b[p++] = (byte)(sz-6);					// sz
		BufferUtils.intToByteArray(esId, b, p, 2);
		p += 2;
		b[p++] = esFlags;
		b[p++] = 0x04;							// TAG_DecConfigDescr
		b[p++] = (byte)(13+codecConfigSize());	// sz
		b[p++] = objectType;					// 0x40=aac or 0x6b=mp3
		b[p++] = streamType;					// streamtype
		BufferUtils.intToByteArray(bufferSize, b, p, 3);
		p += 3;
		BufferUtils.intToByteArray(maxBitrate, b, p, 4);
		p += 4;
		BufferUtils.intToByteArray(avgBitrate, b, p, 4);
		p += 4;
		// Without a codec config the specific-info descriptor is left out, and sz and the decoder
		// config length shrink to match.
		if (codecConfigSize() != 0)
		{
			b[p++] = 0x05;							// TAG_DecSpecificInfo
			b[p++] = (byte)codecConfig.length;		// sz
			System.arraycopy(codecConfig, 0, b, p, codecConfig.length);
			p += codecConfig.length;
		}
		b[p++] = 0x06;								// TAG_SL
		b[p++] = 0x01;								// sz
		b[p++] = slConfig;
		return b;
	}
	
	// note: ignores equality of label
	public boolean equals(Object c1)
	{
		if (c1 instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC c = (QTWriterCodecConfigAAC)c1;
			// Compares the decoded info as well as the raw bytes and the base-class fields.
			return(codecInfo.equals(c.codecInfo) && Arrays.equals(codecConfig, c.codecConfig) && super.equals(c1));
		}
		return false;
	}
	
	/**
	 * Returns the offset just past the record, or 0 on any mismatch. After the base fields it
	 * skips a 4-byte size, requires the expected 4-character atom name, reads trackId, and hands
	 * the rest to parseEsds.
	 */
	public int parse(byte[] b)
	{
		int p = super.parse(b);
		if (p > 0)
		{
			// The value is discarded; only the position advances.
			BufferUtils.byteArrayToInt(b, p);
			p += 4;
			String a = BufferUtils.byteArrayToString(b, p, 4);
			p += 4;
			if (a.equals(JSON.subSequence("", 2-(-42))))
			{
				trackId = BufferUtils.byteArrayToInt(b, p);
				p += 4;
				int t = parseEsds(b, p);
				if (t > 0)
					p = t;
				else
					p = 0;
			}
			else
				p = 0;
		}
		return p;
	}

	/**
	 * Adds 2 for the specific-info tag and its length byte; returns 0 when there is no config, so
	 * that descriptor is omitted.
	 */
	private final int codecConfigSize()
	{
		if (codecConfig != null)
			return 2 + codecConfig.length;
		return 0;
	}

	/**
	 * Reads the layout getESDSData writes and returns the offset after the SL descriptor. It
	 * returns 0 on a wrong tag, an object type other than 64, a stream type other than 21, or an
	 * SL descriptor that is not length 1 with value 2. Fields assigned before a failed check keep
	 * their parsed values.
	 */
	private final int parseEsds(byte[] b, int p)
	{
		int tag0 = b[p++];
		int len  = b[p++];
		
		if (tag0 != 3)
			return 0;
		
		parsedEsId = (short)BufferUtils.byteArrayToShort(b, p);
		p += 2;
		
		esFlags = b[p++];

		byte tag1       = b[p++];
		byte asTag      = b[p++];
		objectType = b[p++];
		streamType = b[p++];
		
		if (tag1 != 0x04 || objectType != 64 || streamType != 21)
			return 0;
		
		bufferSize = BufferUtils.byteArrayToInt(b, p, 3);
		p += 3;
		maxBitrate = BufferUtils.byteArrayToInt(b, p);
		p += 4;
		avgBitrate = BufferUtils.byteArrayToInt(b, p);
		p += 4;
		
		tag0 = b[p++];
		int cl = b[p++];
		
		if (tag0 != 5)
			return 0;
		
		// Bytes are signed, so a length byte of 0x80 or more reads as negative and is rejected, as
		// is any length that runs past the end of b.
		if (cl < 0 || cl > b.length - p)
			return 0;
		
		byte[] cc = new byte[cl];
		System.arraycopy(b, p, cc, 0, cl);
		// The new config is decoded and the channel count and sample rate are updated before the
		// SL descriptor is checked, so those values stay set even when 0 is returned.
		setAACCodecConfig(cc);
		p += cl;
		
		tag0 = b[p++];
		int n = b[p++];
		slConfig = b[p++];
		
		if (tag0 != 6 || n != 0x01 || slConfig != 2)
			return 0;

		return p;
	}

}
