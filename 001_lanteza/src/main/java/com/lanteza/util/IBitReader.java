/*
 * Declares the reads, peeks, skips and remaining count of a bit-level reader.
 */
package com.lanteza.util;

/**
 * Reads a byte range bit by bit, most significant bit first. Counts are in bits.
 */
public interface IBitReader
{
	public int getInt(int bits);

	public int peekInt(int bits);

	public void skip(int bits);

	public int remaining();
}
