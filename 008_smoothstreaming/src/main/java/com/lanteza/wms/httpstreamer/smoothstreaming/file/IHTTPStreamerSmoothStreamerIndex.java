/*
 * Contract for a Smooth Streaming VOD index. It covers setup from the session, the application
 * context, the stream name and the play range, then indexing, manifest and title text, and
 * per-request fragment lookup by type, index and timecode. It also exposes the PlayReady key info
 * and separate audio and video encryptors for protected output.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/*
 * The index of a Smooth Streaming VOD asset (a file or a SMIL list): builds the client manifest and cuts fragments
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * playStart, playDuration and playSeek come in together with the stream name, so every
	 * implementation receives the play range at init time.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);
	public void open();
	public void indexFile();
	public void close();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	/**
	 * The returned holder carries the fragment bytes and a fill flag, so a caller can tell an
	 * incomplete read from a complete one.
	 */
	public SmoothStreamerFileFragmentList getFragment(int type, int index, long timecode, boolean incCodecPrivateData);
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
	public IHTTPStreamerApplicationContext getAppContext();
	public boolean isReloadMediaList();
}
