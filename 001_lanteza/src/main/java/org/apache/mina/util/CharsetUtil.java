/*
 * Returns the JVM's default charset by delegating straight to Charset.defaultCharset.
 */
package org.apache.mina.util;

import java.nio.charset.Charset;

/**
 * Charset helper that MINA 1.0 had and 1.1 dropped: the platform's default charset.
 */
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
