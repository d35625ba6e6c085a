/*
 * Every method has an empty body, so a subclass overrides only what it needs. For the same entry,
 * the parser calls the video and audio methods before onTrack.
 */
package com.lanteza.wms.mediareader.webm;

// what WebMReaderParser tells its listener; a listener overrides the calls it wants
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] trackPackType, long trackDefaultDuration, String trackCodecID, String trackCodecName, byte[] trackCodecPrivate)
	{
	}

	public void onTrackVideo(long flagInteresting, long stereoMode, long trackPixelWidth, long trackPixelHeight, long[] colourInfo, double trackFrameRate, boolean frameDuration)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
