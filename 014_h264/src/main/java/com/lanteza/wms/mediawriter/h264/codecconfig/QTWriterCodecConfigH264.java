package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private byte[] h264Config = null;
	private byte[] h265Config = null;
	private H264CodecConfigInfo h264Info = null;
	private H265CodecConfigInfo h265Info = null;
	
	/**
	 * Creates Wowza Media Server Pro Quicktime Writer H264 codec configurator instance.<br>
	 */
	public QTWriterCodecConfigH264()
	{
	}
	
	/**
	 * Get H264 codec configuration information.<br>
	 * @return H264 codec configuration information
	 */
	private final H264CodecConfigInfo getH264Info()
	{
		return h264Info;
	}
	
	/**
	 * Get H265 codec configuration information.<br>
	 * @return H265 codec configuration information
	 */
	private final H265CodecConfigInfo getH265Info()
	{
		return h265Info;
	}
	
	/**
	 * Get H264 codec configuration byte array.<br>
	 * @return H264 codec configuration byte array
	 */
	public byte[] getH264CodecConfig()
	{
		return h264Config;
	}
	
	/**
	 * Get H265 codec configuration byte array.<br>
	 * @return H265 codec configuration byte array
	 */
	public byte[] getH265CodecConfig()
	{
		return h265Config;
	}
	
	/**
	 * Set H264 codec configuration byte array.<br>
	 * @param h264Config set H264 codec configuration byte array
	 */
	public void setH264CodecConfig(byte[] h264Config)
	{
		this.h264Config = h264Config;
		if (this.h264Config != null)
			h264Info = H264Utils.decodeAVCC(h264Config);
		else
			h264Info = null;
		
		if (h264Info != null)
		{
			setVideoWidth(h264Info.width);
			setVideoHeight(h264Info.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.regionMatches(-55-55, "") + h264Info.toString());
		}
	}
	
	/**
	 * Set H265 codec configuration byte array.<br>
	 * @param h265Config set H265 codec configuration byte array
	 */
	public void setH265CodecConfig(byte[] h265Config)
	{
		this.h265Config = h265Config;
		if (this.h265Config != null)
			h265Info = H265Utils.decodeHVCC(h265Config);
		else
			h265Info = null;
		
		if (h265Info != null)
		{
			setVideoWidth(h265Info.getFrameWidth());
			setVideoHeight(h265Info.getFrameHeight());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.regionMatches(20-(-8), "") + h265Info.toString());
		}
	}
	
	/**
	 * Get H264 codec configuration length.<br>
	 * @return H264 codec configuration length
	 */
	public int getH264CodecConfigLength()
	{
		if (h264Config != null)
			return h264Config.length;
		return 0;
	}
	
	/**
	 * Get H265 codec configuration length.<br>
	 * @return H265 codec configuration length
	 */
	public int getH265CodecConfigLength()
	{
		if (h265Config != null)
			return h265Config.length;
		return 0;
	}

	/**
	 * Get and decode H264 codec configuration from a stream.<br>
	 * @param stream decode H264 codec configuration from this stream.
	 * @param currentTrackInfo writes the codec information to this track
	 * @param startTime extract the codec configuration from this point in the stream
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack currentTrackInfo, long startTime)
	{
		extractH264CodecInfoFromStream(stream, currentTrackInfo, startTime, null);
	}
	
	/**
	 * Get and decode H264 codec configuration from a stream.<br>
	 * @param stream decode H264 codec configuration from this stream.
	 * @param currentTrackInfo writes the codec information to this track
	 * @param startTime extract the codec configuration from this point in the stream
	 * @param videoConfigPacket parse this AMF packet instead of extracting it from a stream
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack currentTrackInfo, long startTime, AMFPacket videoConfigPacket)
	{
		try
		{
			if (videoConfigPacket == null)
				videoConfigPacket = stream.getVideoCodecConfigPacket(startTime);
			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 5)
			{
				byte[] data = videoConfigPacket.getData();
				byte[] b = new byte[data.length-5];
				System.arraycopy(data, 5, b, 0, b.length);
				QTWriterCodecConfigH264 cf = new QTWriterCodecConfigH264();
				cf.setH264CodecConfig(b);
				currentTrackInfo.addCodecConfig(cf, true);
				currentTrackInfo.setSampleType(0);
				H264CodecConfigInfo h264Info = cf.getH264Info();
				if (h264Info != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches(38+80, "") + h264Info.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(327/66, "") + currentTrackInfo.getContext().getOutPath() + Base64.regionMatches(89+34, ""), e);
		}
	}
	
	/**
	 * Get and decode H265 codec configuration from a stream.<br>
	 * @param stream decode H265 codec configuration from this stream.
	 * @param currentTrackInfo writes the codec information to this track
	 * @param startTime extract the codec configuration from this point in the stream
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack currentTrackInfo, long startTime)
	{
		extractH265CodecInfoFromStream(stream, currentTrackInfo, startTime, null);
	}
	
	/**
	 * Get and decode H265 codec configuration from a stream.<br>
	 * @param stream decode H265 codec configuration from this stream.
	 * @param currentTrackInfo writes the codec information to this track
	 * @param startTime extract the codec configuration from this point in the stream
	 * @param videoConfigPacket parse this AMF packet instead of extracting it from a stream
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack currentTrackInfo, long startTime, AMFPacket videoConfigPacket)
	{
		try
		{
			if (videoConfigPacket == null)
				videoConfigPacket = stream.getVideoCodecConfigPacket(startTime);
			if (videoConfigPacket != null && videoConfigPacket.getSize() >= 5)
			{
				byte[] data = videoConfigPacket.getData();
				byte[] b = new byte[data.length-5];
				System.arraycopy(data, 5, b, 0, b.length);
				QTWriterCodecConfigH264 cf = new QTWriterCodecConfigH264();
				cf.setH265CodecConfig(b);
				currentTrackInfo.addCodecConfig(cf, true);
				currentTrackInfo.setSampleType(6);
				H265CodecConfigInfo h265Info = cf.getH265Info();
				if (h265Info != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 23+19) + h265Info.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(35*23, "") + currentTrackInfo.getContext().getOutPath() + Base64.regionMatches(5*39, ""), e);
		}
	}
	
	/**
	 * Check equality with another H264 codec configurator.
	 * @param c1 H264 codec configurator check for equality with.
	 * @return true if the track, h264 and h265 configurations are equivalent
	 */
	public boolean equals(Object c1)
	{
		if (c1 instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 c = (QTWriterCodecConfigH264)c1;
			return(Arrays.equals(h264Config, c.h264Config) && Arrays.equals(h265Config, c.h265Config) && super.equals(c1));
		}
		return false;
	}
	
	/**
	 * Read bytes of H264 or H265 codec configurator from a file.<br>
	 * @param b byte array to read the bytes from
	 * @return number of bytes read
	 */
	public int parse(byte[] b)
	{
		int p = 0;
		String atom = BufferUtils.byteArrayToString(b, p+super.getSize()+8+12, 4);
		if (atom.equals(JSON.subSequence("", 171/56)))
		{
			p = super.parse(b);
			if (p > 0)
			{
				int sz = BufferUtils.byteArrayToInt(b, p);
				p += 8;
				if (sz < 8 || sz - 8 > b.length - p)
					return 0;
				byte[] b1 = new byte[sz-8];
				System.arraycopy(b, p, b1, 0, sz-8);
				setH264CodecConfig(b1);
				p += sz - 8;
			}
		}
		else if (atom.equals(JSON.subSequence("", 26+24)))
		{
			p = super.parse(b);
			if (p > 0)
			{
				int sz = BufferUtils.byteArrayToInt(b, p);
				p += 8;
				if (sz < 8 || sz - 8 > b.length - p)
					return 0;
				byte[] b1 = new byte[sz-8];
				System.arraycopy(b, p, b1, 0, sz-8);
				setH265CodecConfig(b1);
				p += sz - 8;
			}
		}
		return p;
	}

}
