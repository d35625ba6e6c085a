/*
 * Mutable settings record; a new one asks for codec 7 at the baseline profile constant, with size,
 * bitrate, frame rate and key frame interval at 0 and no codec config until set.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What a VOD transcode of one destination is asked to make (codec, H.264 profile id, frame size,
 * bitrate, frame rate, key frame interval), with the codec config of the source frames it gets.
 */
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = 7;
	public int videoProfile = (int)TranscoderSessionNative.H264_BASELINE;
	public int width = 0;
	public int height = 0;
	public int bitrate = 0;
	public double frameRate = 0.0;
	public int keyFrameInterval = 0;
	public byte[] sourceCodecConfig = null;
}
