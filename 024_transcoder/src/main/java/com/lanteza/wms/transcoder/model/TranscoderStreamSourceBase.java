/*
 * Holds the owning transcoder, which init sets once without keeping the stream argument, and two
 * settings of one source track: the decoder implementation, starting at the stream's default
 * constant, and the log-stop flag, whose accessors alone are synchronized.
 */
package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of the transcoder source share: the decoder
 * implementation and whether a "stop" line is due in the log when the session ends.
 */
public abstract class TranscoderStreamSourceBase
{
	protected LiveStreamTranscoder transcoder = null;
	protected int implementation = TranscoderStream.DECODING_IMPLEMENTATION_DEFAULT;
	protected boolean logStop = false;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		this.transcoder = transcoder;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
