package com.lanteza.util;

/**
 * An output stream that can keep a reference to the caller's bytes instead of copying them.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf; with byReference set the stream keeps buf itself, which the caller then must not change.
	 */
	public void write(byte[] buf, int off, int len, boolean byReference);
}
