/*
 * Static constants read once at class load, plus helpers for ${name} expansion, optional JCE
 * provider registration and NTP time conversion.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Platform facts, default locale and time zones, and ${name} variable expansion.
 */
public class SystemUtils
{
	/**
	 * Captured at class load; later changes to the JVM defaults are not seen here.
	 */
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static final Locale defaultLocale = Locale.getDefault();

	/**
	 * Lowercased once so the prefix tests below ignore case; a missing property makes all three
	 * false.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
	public static final boolean IS_OS_WINDOWS = OS_NAME.startsWith("windows");
	public static final boolean IS_OS_MAC_OSX = OS_NAME.startsWith("mac os x");
	public static final boolean IS_OS_LINUX = OS_NAME.startsWith("linux");

	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	/**
	 * Replaces each ${name} with the system property or environment variable of that name.
	 */
	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} with its value from vars, else the system property or environment variable;
	 * unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map vars)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// An opening ${ with no closing brace ends the scan, and the rest is copied unchanged.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				out.append(str, pos, str.length());
				break;
			}
			String name = str.substring(start + 2, end);
			Object value = vars == null ? null : vars.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			out.append(str, pos, start);
			out.append(value == null ? str.substring(start, end + 1) : value.toString());
			// Scanning resumes after the closing brace, so substituted values are not expanded
			// again. Example with vars app=live: /data/${app}/${x} gives /data/live/${x} when x is
			// unknown.
			pos = end + 1;
		}
		return out.toString();
	}

	/**
	 * Registers the BouncyCastle JCE provider; throws if it is not on the class path.
	 */
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		Provider provider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance();
		// Loaded by reflection, so the library is only needed at run time; a provider with the
		// same name is not added twice.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}

	/**
	 * Converts milliseconds since 1970 to a 64-bit NTP timestamp (32.32 fixed point seconds since 1900).
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// Example: 1500 ms gives seconds 1 plus the offset, and fraction (500 << 32) / 1000 =
		// 2^31, which is half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
