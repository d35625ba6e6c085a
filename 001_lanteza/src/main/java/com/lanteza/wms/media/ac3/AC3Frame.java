/*
 * Holds AC-3 or E-AC-3 header values filled in by AC3Utils; the fields are public and written
 * directly, and the getters only read them.
 */
package com.lanteza.wms.media.ac3;

/*
 * fields of an AC-3 or E-AC-3 sync frame header (ATSC A/52, ETSI TS 102 366)
 */
public class AC3Frame
{
	public boolean isEAC3 = false;
	public int fscod = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int bitRateCode = 0;
	public int dataRate = 0; // kbit/s
	public int sampleRate = 0;
	public int channels = 0;
	/**
	 * 1536 is six 256-sample blocks; an E-AC-3 header may give fewer.
	 */
	public int samplesPerFrame = 1536;
	public int frameSize = 0; // bytes
	// channel locations, TS 102 366 Table E.1.4 bit order (L C R Ls Rs ... LFE)
	public int channelLayout = 0;

	public boolean isEAC3()
	{
		return isEAC3;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public int getFrameSize()
	{
		return frameSize;
	}
}
