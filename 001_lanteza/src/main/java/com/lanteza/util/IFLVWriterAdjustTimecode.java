/*
 * One callback that takes a data packet's bytes, type and timecode and returns the buffer to
 * write.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets FLVUtils.writePackets rewrite the timecodes held inside data packets (cue points) as they are written.
 */
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer packetDataBuffer, int packetType, long packetTimecode);
}
