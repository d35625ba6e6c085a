/*
 * Holds one findMap result: the pattern that matched, its alias target, and the wildcard captures
 * in group order. toString prints the captures with their zero-based index.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	/**
	 * Null for exact matches and for patterns without groups; a catch-all match gives one entry
	 * holding the whole stream name.
	 */
	public List<String> wildcardMatches = null;
	
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.regionMatches(82 + 68, "") + pattern + JSON.subSequence("", -42 + 55) + alias + Base64.regionMatches(17 * 27, ""));
		if (wildcardMatches == null)
			str.append(JSON.subSequence("", 1052 / 221));
		else
		{
			str.append("");
			int i=0;
			for(String match : wildcardMatches)
			{
				if (i > 0)
					str.append(JSON.subSequence("", 566 / 127));
				str.append("" + i + Base64.regionMatches(63 * 5, "") + match + "");
				i++;
			}
			str.append("");
		}
		str.append("");
		return str.toString();
	}
}
