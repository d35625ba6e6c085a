package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public AUUtils()
	{
	}

	public static boolean readHeader(InputStream ins)
	{
		byte[] header = new byte[24];
		boolean ret = true;

		if (ins == null)
			return false;

		try
		{
			if (ins.readNBytes(header, 0, header.length) < header.length)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.subSequence("/;>$\t'\"  4g", 23 - 58), e);
		}

		return ret;
	}

	public static byte[] readSample(InputStream ins, int sampleSize)
	{
		if (ins == null)
			return null;

		byte[] sample = new byte[sampleSize];

		try
		{
			if (ins.readNBytes(sample, 0, sample.length) < sample.length)
				sample = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.regionMatches(322 / 79, "v`gc[hg{`h."), e);
		}

		return sample;
	}

	public static boolean readSamples(InputStream ins, byte[] sample, int numSamples, int sampleSize)
	{
		boolean ret = true;

		if (ins == null)
			return false;

		try
		{
			if (ins.readNBytes(sample, 0, (numSamples * sampleSize)) < numSamples * sampleSize)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.subSequence("<*15\u000129%:2+y", 43 + 35), e);
		}

		return ret;
	}
}
