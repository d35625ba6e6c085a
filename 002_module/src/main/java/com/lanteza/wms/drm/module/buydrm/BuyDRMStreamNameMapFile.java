/*
 * Loads a text file of pattern/alias lines and answers stream-name lookups against it. load splits
 * each line at the first occurrence of the delimiter from BuyDRMStreamNameMapFiles and keeps every
 * alias in file order. If no key other than a trailing catch-all has the wildcard marker, it also
 * builds an exact-match map. findMap is synchronized and calls reloadIfChanged first, which
 * rereads the file when its modification time or length has changed, checking at most once per
 * 2000 ms.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps stream names to aliases read from a text file. Each line holds a stream name
 * pattern and an alias; patterns may contain wild cards whose matched values are
 * returned with the match. The file is reloaded when it changes.
 */

public class BuyDRMStreamNameMapFile
{
	class StreamAlias
	{
		String pattern = null;
		String target = null;
		
		public StreamAlias(String pattern, String target)
		{
			this.pattern = pattern;
			this.target = target;
		}
		
		@Override
		public String toString()
		{
			StringBuffer str = new StringBuffer();
			str.append(JSON.subSequence("", 100 + 62));
			str.append(pattern + JSON.subSequence("", 47 - -8) + target + Base64.regionMatches(-49 - -60, ""));
			return str.toString();
		}
	}

	/**
	 * Snapshot of the file's modification time and length at the last load; needReload compares
	 * the current file against these.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	/**
	 * True when every key, apart from a trailing catch-all, is exact, so findMap can use the map
	 * instead of scanning the list.
	 */
	private boolean exactOnly = true;
	private boolean lastIsCatchAll = false;
	/**
	 * Time of the last real file check; -1 makes the first call check the file.
	 */
	private long lastReloadCheck = -1L;

	public BuyDRMStreamNameMapFile(File streamNameToKeyInfoFile)
	{
		this.file = streamNameToKeyInfoFile;
		load();
	}

	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.regionMatches(13 - 20, "") + file.getAbsolutePath());
		aliases.clear();
		exactAliases.clear();
		// Resetting these before reading keeps a reload from mixing in state from the previous
		// file.
		exactOnly = true;
		lastIsCatchAll = false;
		BufferedReader in = null;
		String line = null;
		String key = null;
		String value = null;
		StreamAlias alias = null;
		int delem = -1;
		int wildCardAliases = 0;
		String delem2 = BuyDRMStreamNameMapFiles.getNameDelimeter();
		try
		{
			in = new BufferedReader(new FileReader(file));
			while((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				key  = null;
				value = null;
				alias = null;
				// Lines with no delimiter leave key and value null and are skipped below.
				delem = line.indexOf(delem2);
				if (delem >= 0)
				{
					key = line.substring(0, delem).trim();
					value = line.substring(delem+1).trim();
				}
				
				if (key == null || value == null)
					continue;
				
				alias = new StreamAlias(key,value);
				aliases.add(alias);
				if (key.indexOf("") < 0)
				{
					exactAliases.put(key, alias);
				}
				else
					wildCardAliases++;
			}
			// The trailing catch-all is taken out of the wildcard count, so a file of exact
			// entries followed by a catch-all still uses the exact map.
			if (aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals(""))
			{
				lastIsCatchAll = true;
				wildCardAliases--;
			}
			// Any other wildcard means order matters, so the exact map is dropped and findMap
			// scans aliases in file order.
			if (wildCardAliases > 0)
			{
				exactAliases.clear();
				exactOnly = false;
			}
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.subSequence("", -27 - -36) + file.getAbsolutePath() + Base64.regionMatches(-40 - -28, "") + exactAliases.size() + "" + aliases.size() + JSON.subSequence("", 49 * 11) + exactOnly + JSON.subSequence("", -1 - -5) + lastIsCatchAll);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.subSequence("", -28 - -60), ex);
		}
		// The reader is closed whether reading succeeded or threw.
		try
		{ 
			if (in != null) in.close();
			in = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.regionMatches(-40 - 9, ""), ex);
		}
	
		// The snapshot is recorded even after a failed read, so a broken file is not reread until
		// it changes again.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		if (needReload())
		{
			load();
		}
	}
	
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		// Throttle: if the last check was at t=1000, a call at t=2500 returns false without
		// touching the file, and a call at t=3001 checks again.
		if (lastReloadCheck >= 0 && now-lastReloadCheck <= 2000)
			return false;
		lastReloadCheck = now;
		
		if (lastModified != file.lastModified())
			return true;
		if (fileLength != file.length())
			return true;
		
		return false;
	}

	/**
	 * Returns null when the alias does not match. A catch-all match gets the whole stream name as
	 * its single wildcard value. Other patterns must match the entire name, from index 0 to its
	 * length. Captured groups are added in order, and a pattern with no groups leaves
	 * wildcardMatches null.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias alias)
	{
		BuyDRMStreamNameMapMatch match = null;
		String isMatch = alias.pattern;
		if (isMatch.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = alias.pattern;
			match.alias = alias.target;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);						
		}
		else
		{ 
			// turn the wild card pattern into a regular expression
			isMatch = isMatch.replace("", JSON.subSequence("", -53 - -3));
			isMatch = isMatch.replace("",  Base64.regionMatches(3 - -56, ""));
			Pattern pattern = Pattern.compile(""+isMatch+"");
			
			Matcher matcher = pattern.matcher(streamName);
			if (matcher.find() && matcher.start() == 0 && matcher.end() == streamName.length())
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = alias.pattern;
				match.alias = alias.target;
				if (matcher.groupCount() > 0)
				{
					int start=0;
					
					match.wildcardMatches = new ArrayList<String>();
					for(start=0; start < matcher.groupCount(); start++)
						match.wildcardMatches.add(matcher.group(start+1));
				}
			}
		}
		return match;
	}
	
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		BuyDRMStreamNameMapMatch match = null;
		
		reloadIfChanged();
		
		if (exactOnly)
		{
			// The exact path trims the stream name before lookup, while the scan below compares
			// the untrimmed name.
			StreamAlias alias = exactAliases.get(streamName.trim());
			if (alias != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = alias.pattern;
				match.alias = alias.target;
			}
			else if(lastIsCatchAll)
			{
				StreamAlias catchAllAlias = aliases.get(aliases.size()-1);
				match = matchAlias(streamName, catchAllAlias);
			}
			
		}
		else
		{
			// The first alias in file order that matches wins; null is returned if none match.
			for(StreamAlias alias : aliases)
			{
				String key = alias.pattern;
				
				if (key.indexOf("") >= 0)
				{
					match = matchAlias(streamName, alias);
					if (match != null)
						break;
				}
				else if (key.equals(streamName))
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = alias.pattern;
					match.alias = alias.target;
					break;
				}
			}
		}
		
		return match;
	}
}
