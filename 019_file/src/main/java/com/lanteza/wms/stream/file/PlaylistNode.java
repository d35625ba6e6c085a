/*
 * Holds one playlist item as plain fields with getters and setters: name, extension, query string
 * and URL, a play start and length, a reset value, start and stop timecodes, and a flag. The
 * timecodes use -1 for unset, and both validity checks and the duration test for a value of at
 * least zero.
 */
package com.lanteza.wms.stream.file;

import java.net.URL;

// one stream of a playlist: its name and URL, the part to play, and the timecodes found for it
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private URL url = null;
	private double playStart = 0;
	private double playLen = -1;
	private int playReset = 0;
	/**
	 * Any negative value counts as unset, not only -1, since the checks below test for at least
	 * zero.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	/**
	 * Returns 0 unless both timecodes are set; with start 1000 and stop 4000 it gives 3000.
	 */
	public long getDuration()
	{
		if (!isStartTCValid() || !isStopTCValid())
			return 0;
		return stopTC - startTC;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
