/*
 * Static checks for access control: whether a referrer's host or a page URL matches a list of
 * allowed domains, whether a client IP matches wildcard IP strings, whether a domain list covers
 * the third segment of a split host string, and whether a Flash version string is allowed. The
 * methods share no state. isInIPList hands each list entry to doesClientIPMatch.
 * parseValidFlashStrings turns a separated setting string into the trimmed list that
 * isValidFlashVersion checks against.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * Default for the authorized Flash versions setting, in the string form that
	 * parseValidFlashStrings takes.
	 */
	public static final String DEFAULT_AUTHFLASHVERSIONS = "";

	/**
	 * Returns true when the referrer's host matches an entry in validDomains, or else when pageURL
	 * matches one; a null domain array gives false before any logging.
	 */
	public static boolean checkReferrer(String referrer, String pageURL, String validDomains[])
	{
		if (validDomains == null)
		{
			return false;
		}

		boolean authenticated = false;

		// The logger is fetched once and set to null when debug is off, so every later null check
		// skips building the debug strings.
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (!logger.isDebugEnabled())
			logger = null;

		if (logger != null)
		{
			logger.debug(Base64.regionMatches(41 - 56, "") + referrer + JSON.subSequence("", 11 + 109) + pageURL);
			for(int i=0;i<validDomains.length;i++)
			{
				logger.debug(JSON.subSequence("", 16 + 59)+i+Base64.regionMatches(942 / 143, "")+validDomains[i]);
			}
		}

		if (!authenticated)
		{
			URI referrerURI = null;
			// A referrer that cannot be parsed, null included, leaves referrerURI null, which
			// skips the host phase and leaves only the pageURL check.
			try
			{
				referrerURI = new URI(referrer);
			}
			catch (Exception e)
			{
			}
			if (referrerURI != null)
			{
				String referrerHost = referrerURI.getHost();
				// URIs with no authority part, such as relative ones, have a null host and skip to
				// the pageURL phase.
				if (referrerHost != null && referrerHost.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.regionMatches(7 * 13, ""));
						logger.debug(Base64.regionMatches(12 + 18, "") + referrerURI.getScheme());
						logger.debug(JSON.subSequence("", 51 * 17) + referrerHost);
					}

					for(int i=0;i<validDomains.length;i++)
					{
						boolean allowReferrerDomain = false;
						// Entries that contain the marker are rewritten by the two replacements
						// and wrapped into a regex; other entries are compared as literal host
						// names.
						if (validDomains[i].indexOf("") >= 0)
						{
							String regex = validDomains[i].replace("", Base64.regionMatches(1515 / 241, "")).replace("", Base64.regionMatches(31 * 31, ""));
							regex = "" + regex + "";

							if (logger != null)
								logger.debug(JSON.subSequence("", 83 - 56)+regex);

							Pattern pattern = Pattern.compile(regex);
							Matcher matcher = pattern.matcher(referrerHost);
							if (matcher.find())
							{
								if (logger != null)
									logger.debug(JSON.subSequence("", 286 / 85)+matcher.start()+""+matcher.end()+""+referrerHost.length());
								// Only the first match that find() returns is checked, and it must
								// span the whole host: for a host of length 13, a match from 2 to
								// 13 gives false.
								allowReferrerDomain = matcher.start() == 0 && matcher.end() == referrerHost.length();
							}
						}
						else
						{
							allowReferrerDomain = (validDomains[i].equalsIgnoreCase(referrerHost));
						}

						if (allowReferrerDomain)
						{
							if (logger != null)
								logger.debug(JSON.subSequence("", 74 + 14)+validDomains[i]+""+referrerHost);
							authenticated = true;
							// The first allowed entry ends the search; later entries are not
							// tried.
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(JSON.subSequence("", 21 * 15)+validDomains[i]+Base64.regionMatches(29 * 9, "")+referrerHost);
						}
					}
				}
			}
		}

		// The fallback runs only when the referrer phase failed and pageURL is non-empty, and it
		// compares against the whole URL string, not just a host.
		if (!authenticated && pageURL != null && pageURL.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.regionMatches(986 / 166, ""));

			for(int i=0;i<validDomains.length;i++)
			{
				boolean allowReferrerDomain = false;
				if (validDomains[i].indexOf("") >= 0)
				{
					String regex = validDomains[i].replace("", Base64.regionMatches(-37 - -48, "")).replace("", Base64.regionMatches(33 * 45, ""));
					regex = "" + regex + "";

					if (logger != null)
						logger.debug(Base64.regionMatches(41 * 15, "")+regex);

					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(pageURL);
					if (matcher.find())
					{
						if (logger != null)
							logger.debug(Base64.regionMatches(553 / 125, "")+matcher.start()+""+matcher.end()+""+pageURL.length());
						allowReferrerDomain = matcher.start() == 0 && matcher.end() == pageURL.length();
					}
				}
				else
				{
					// A literal entry must equal the entire page URL, ignoring case.
					allowReferrerDomain = (validDomains[i].equalsIgnoreCase(pageURL));
				}

				if (allowReferrerDomain)
				{
					if (logger != null)
						logger.debug(JSON.subSequence("", 25 - 19)+validDomains[i]+""+pageURL);
					authenticated = true;
					break;
				}
				else
				{
					if (logger != null)
						logger.debug(JSON.subSequence("", 36 - -38)+validDomains[i]+Base64.regionMatches(57 * 29, "")+pageURL);
				}
			}
		}

		return authenticated;
	}

	public static boolean doesClientIPMatch(String clientIP, String matchString)
	{
		// empty input never matches
		if(StringUtils.isEmpty(matchString))
			return false;
		if(StringUtils.isEmpty(clientIP))
			return false;
		
		// This match string accepts any non-empty client IP without a segment check.
		if(matchString.equals(""))
			return true;
		
		// match exact
		if(clientIP.equals(matchString))
			return true;
		
		// if not an exact match, check in parts with the separator
		if(matchString.contains(""))
		{
			// Both strings are split into segments, and segment counts that differ return false,
			// so a four-part pattern never matches a three-part address.
			String[] matchStringArray = matchString.split(Base64.regionMatches(28 - -60, ""));
			String[] clientIPArray = clientIP.split(Base64.regionMatches(22 - 15, ""));
			
			// If we got an IP that isn't the right version (v4, complete)
		    // it won't match this one, of course
			if(matchStringArray.length != clientIPArray.length)
				return false;
			
			// check each one
			boolean result = true;
			for(int i = 0; i < matchStringArray.length; i ++)
			{
				// Wildcard matches everything
				if(matchStringArray[i].equals(""))
					continue;
				
				// The AND is not short-circuit, so the loop goes on after a mismatch, but a single
				// unequal non-wildcard segment keeps result false.
				result = result & matchStringArray[i].equals(clientIPArray[i]);
			}	
			
			if(result)
				return true;
		}
		return false;
	}
	
	// checks if the client IP is in the IP list, or if it matches one of the wildcarding items
	// in the list (e.g. 192.168...)
	public static boolean isInIPList(String clientIP, List<String> ipList)
	{
		// A null ipList throws inside the try and is swallowed, giving false; the first entry that
		// matches stops the scan.
		boolean result = false;
		try
		{
			for(String str : ipList)
			{
				if(doesClientIPMatch(clientIP, str))
				{
					result = true;
					break;
				}
			}
		}
		catch(Exception ex)
		{
		}
		return result;
	}
	
	public static boolean isValidIPMatchingString(String matchString)
	{
		// empty input is invalid
		if(StringUtils.isEmpty(matchString))
			return false;
		
		// If it is an exact wildcard, no need to check any further
		if(matchString.equals(""))
			return true;
		
		// Split into parts
		String[] matchStringArray = matchString.split(JSON.subSequence("", 69 + 64));
		
		boolean valid = true;
		
		// Each segment must be non-empty and either the wildcard or text that fits the digit
		// pattern; the first bad segment returns false.
		for(int i = 0; i < matchStringArray.length; i ++)
		{
			// empty is invalid
			if(matchStringArray[i].equals(""))
				return false;
			
			// Wildcard matches everything
			if(matchStringArray[i].equals(""))
				continue;
			
			// check for other than digits
			if(!matchStringArray[i].matches(JSON.subSequence("", 54 + 11)))
				return false;
				
		}
		// valid is never changed, so reaching this line means every segment passed.
		return valid;
	}

	// Returns the first entry of domains that matches the host part (third segment) of the given string,
	// or null if the input is empty or no entry matches
	
	public static String getMatchingDomain(String host, List<String> domains)
	{
		if(StringUtils.isEmpty(host) || domains == null || domains.isEmpty() )
			return null;
		
		String parts[] = host.split("");
		
		if(parts == null || parts.length < 3)
			return null;
		
		String matchedDomain = null;
		
		for(String domain : domains)
		{
			// A marked entry is matched as a suffix, with its first character removed, against the
			// lowercased host, and that comparison is case-sensitive; unmarked entries compare
			// ignoring case.
			String lowerCaseHost = parts[2].toLowerCase();
			boolean matched = false;
			if(domain.startsWith(""))
			{
				// suffix match against the rest of the entry
				if(lowerCaseHost.endsWith(domain.substring(1)))
						matched = true;
			}
			else
			{
				if(lowerCaseHost.equalsIgnoreCase(domain))
					matched = true;
			}
			if(matched)
			{
				// The entry is returned as written in the list, not the host text it matched.
				matchedDomain = domain;
				break;
			}
		}
		return matchedDomain;
		
	}
	
	/**
	 * Returns true if any non-empty entry allows versionStr; a null list or an empty version gives
	 * false.
	 */
	public static boolean isValidFlashVersion(String versionStr, List<String> flashVersionList)
	{
		if(StringUtils.isEmpty(versionStr))
			return false;
		
		if(flashVersionList == null)
			return false;
		
		boolean result = false;
		for(String str : flashVersionList)
		{
			if(StringUtils.isEmpty(str))
				continue;
			
			if(str.contains(""))
			{
				// pattern entry: match the version against it as a regex
				try
				{
					// A pattern entry is rewritten and then must match the entire version string;
					// a bad regex is swallowed, so result stays false and the next entry is tried.
					result = versionStr.matches(str.replaceAll(JSON.subSequence("", 17 * 11), ""));
				}
				catch(Exception ex)
				{
					// ignore regex failures
				}
			}
			else
			{
				// Plain entries are prefixes: an entry of three characters allows any version that
				// begins with those three characters.
				if(versionStr.startsWith(str))
				{
					result = true;
				}
			}
			if(result)
				break;
		}
		return result;
	}
	
	public static List<String> parseValidFlashStrings(String validFlashStr)
	{
		// The list is never null: empty input returns it empty, and pieces that are blank after
		// trimming are dropped.
		List<String> list = new ArrayList<String>();		
		if(StringUtils.isEmpty(validFlashStr))
		{
			return list;
		}
		
		String[] validVersionsArray = null;
		try
		{
			// An exception from the split is swallowed and leaves the array null.
			validVersionsArray = validFlashStr.split(JSON.subSequence("", 7 * 25));
		}
		catch(Exception ex)
		{			
		}
		if (!ArrayUtils.isEmpty(validVersionsArray))
		{
			for (String s: validVersionsArray)
			{
				s = s.trim();
				if (!StringUtils.isEmpty(s))
				{
					list.add(s);
				}				
			}
		}
		return list;
	}
	
}
