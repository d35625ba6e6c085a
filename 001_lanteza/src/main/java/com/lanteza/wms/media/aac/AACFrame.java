/*
 * Plain holder of decoded AAC header values. Setters store each value as given, so rateIndex and
 * sampleRate, and channelIndex and channels, stay in step only if the caller keeps them so.
 */
package com.lanteza.wms.media.aac;

/*
 * fields of an AAC ADTS header or AudioSpecificConfig (ISO/IEC 14496-3 1.6.2.1, 1.A.2)
 */
public class AACFrame
{
	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	private int rdb = 0;
	/**
	 * Defaults to true: a 7-byte ADTS header without the 2-byte CRC.
	 */
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	// ADTS frame length, header included
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	// number_of_raw_data_blocks_in_frame
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	// protection_absent: no CRC follows the header
	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	// 1024 samples per raw data block
	public int getSampleCount()
	{
		// rdb holds the block count minus one, as in ADTS: rdb 0 gives 1024 samples and rdb 3
		// gives 4096.
		return 1024 * (rdb + 1);
	}
}
