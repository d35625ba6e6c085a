/*
 * Mutable record with public fields and no logic; len is a separate long field, not taken from
 * buffer.length.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame handed between Java and the native layer: its bytes, their length,
 * its timecode, composition offset and FLV frame type (1 key, 2 inter).
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
