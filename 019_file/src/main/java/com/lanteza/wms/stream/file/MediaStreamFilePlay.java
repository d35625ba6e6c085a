/*
 * Plays stored media files by keeping a playlist of nodes and handing all playback control to a
 * PlaylistPlayer built over that playlist and the stream. init must run first, because it creates
 * both objects. Before init and after shutdown both are null, so every delegating method does
 * nothing or returns 0, 0.0 or false. setName turns a requested name into a PlaylistNode whose
 * file URL lies under the application's stream storage path, then appends it. Reset values 1 and 3
 * clear the playlist first, and the first node added to an empty playlist starts the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Created in init and shared with playlistPlayer; both are set to null again by shutdown.
	 */
	private Playlist				playlist					= null;
	private PlaylistPlayer			playlistPlayer				= null;
	/**
	 * Only stored and returned by this class; it starts as true.
	 */
	private boolean					throttled					= true;

	public MediaStreamFilePlay()
	{

	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);

		this.playlist = new Playlist();
		this.playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer != null)
			playlistPlayer.switchName(streamName, parentName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void setName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;
		try
		{
			// Reset values 1 and 3 drop the current playback state and all queued nodes, so the
			// new name replaces the playlist; any other value appends to it.
			if (playReset == 1 || playReset == 3)
			{
				this.reset(true);
				playlist.clear();
			}

			PlaylistNode node = new PlaylistNode();
			node.setName(streamName);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
			String storagePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			// The storage folder becomes a file URL prefix, and the node URL is built from it
			// below.
			String urlstr = URLUtils.pathToFileURL(storagePath);

			// Names that resolve outside the storage folder are refused. The node is not added and
			// the player is not started.
			if (!isInsideFolder(storagePath, streamName + "" + node.getStreamExt()))
			{
				WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error("Stream name is outside of the storage path: " + streamName);
				return;
			}

			// Plain concatenation, for example prefix + "clip" + ".mp4"; no separator is inserted
			// between the parts.
			String streamURLStr = urlstr + "" + streamName + "" + node.getStreamExt();
			node.setURL(new URL(streamURLStr));
			// The size is checked before add, so only the first node of an empty or just-reset
			// playlist calls playStart.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
			playlist.add(node);
		}
		catch (Exception e)
		{
			// Any failure here, such as a malformed URL or an IOException from path resolution, is
			// logged and the node is dropped.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.regionMatches(46 + 44, ""), e);
		}
	}

	/**
	 * Both paths are made canonical, which resolves ".." and links, and then the target's parents
	 * are walked up to the root. A null or empty base means the working directory. Example: base
	 * /data with "../etc/x" resolves to /etc/x; neither /etc nor / equals /data, so the result is
	 * false.
	 */
	private static boolean isInsideFolder(String basePath, String relativePath) throws IOException
	{
		File baseDir = new File(basePath == null || basePath.isEmpty() ? "." : basePath).getCanonicalFile();
		File target = new File(baseDir, relativePath).getCanonicalFile();
		for (File f = target; f != null; f = f.getParentFile())
		{
			if (f.equals(baseDir))
				return true;
		}
		return false;
	}

	public void seek(int timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void pause(int mode, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(mode, timecode);
	}

	public void pauseRaw(int mode, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(mode, timecode);
	}

	/**
	 * Returns 0 when the parent stream is closed or init has not run; otherwise it returns the
	 * player's result.
	 */
	public int play(OutputStream outputStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts)
	{
		if (!super.parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(super.parent, outputStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);

		return 0;
	}

	/**
	 * Only reports whether playback is possible: true when the parent is open and a player exists.
	 * It starts nothing.
	 */
	public boolean play()
	{
		if (!super.parent.isOpen())
			return false;

		if (playlistPlayer != null)
			return true;
		return false;
	}

	@Override
	public void setBufferTime(int ms)
	{
		// The buffer time is stored by the superclass first, then passed on to the player.
		super.setBufferTime(ms);

		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(ms);
	}

	public void resetNoLookup()
	{
		this.reset(true);
	}

	public void reset(boolean resetLastSeq)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(resetLastSeq);
	}

	/**
	 * After this, setName returns early and the other methods do nothing until init runs again.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	public double length()
	{
		double length = 0.0;
		if (playlistPlayer != null)
			length = playlistPlayer.length();
		return length;
	}

	public long size()
	{
		long size = 0;
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}

}
