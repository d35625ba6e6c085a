/*
 * Record carried on the scaler queue of TranscoderSessionVideo; both buffer numbers start at -1,
 * the value that session returns when no ring buffer is free.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame: the decoder buffer it is in, the encoder buffer it was scaled to,
 * its timecode and FLV frame type.
 */
public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
