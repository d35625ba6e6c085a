/*
 * Filled in by the MediaReaderH264HTTPBase fill methods: the caller sets the request fields, and
 * the reader appends MediaReaderH264Packet objects to packets in the order read, clearing
 * successful on failure.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A request for the packets of one HTTP streaming chunk of an MP4 file, and its result.
 * Video is asked for by sample numbers (sampleVideoStart to sampleVideoStop, a negative start for
 * none), audio by time (timecodeStart and timecodeDuration, in milliseconds). fillChunkAudio and
 * fillChunkVideo take one track from startSample to endSample (or, without an end sample, up to
 * lastTimecode, in 10 MHz units).
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;
	public long startTimecode = -1;
	public long endTimecode = -1;
	public long lastTimecode = -1;
	public long chunkDurationTarget = 0;
	public int bitrate = 0;
	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	/**
	 * Keeps only video key frames; fillChunk also drops audio and data entirely.
	 */
	public boolean keyFrameOnly = false;

	/**
	 * Starts true, so an empty packets list with successful still true means nothing matched, not
	 * an error.
	 */
	public boolean successful = true;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
