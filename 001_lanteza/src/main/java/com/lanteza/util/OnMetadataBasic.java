/*
 * Mutable holder; callers set and read the public fields directly.
 */
package com.lanteza.util;

/**
 * The numeric onMetaData values read by FLVUtils.getOnMetadataData (rates in kbps, frame rate in fps); -1 when absent.
 */
public class OnMetadataBasic
{
	public double framerate = -1;
	public double videodatarate = -1;
	public double audiodatarate = -1;
}
