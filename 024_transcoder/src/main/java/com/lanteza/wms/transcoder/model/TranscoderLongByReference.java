/*
 * Mutable box for one long that starts at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long the native layer writes back into (an out-parameter of the TranscoderSessionNative calls).
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
