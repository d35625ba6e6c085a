/*
 * Declares what an HLS VOD index offers the session and the streamer. It is set up from the
 * request, opened and indexed once, then answers playlist, segment and subtitle requests from its
 * index items. HTTPStreamerSessionCupertino.getIndex calls init, open and indexFile in that order,
 * and calls close on failure or at session shutdown. Besides the segment lists, the index holds
 * bitrates, codec info, keys, caption providers and the play range it was built for.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

/*
 * The index of a VOD stream for HLS (a file or a media list): its segments, playlists, codecs and keys
 */
public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * Takes the play range (start, duration, seek) and the caption request. The session passes its
	 * stream key as streamName here and its stream name as mediaName.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSess, String mediaName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	/**
	 * Maps a bitrate back to a stream name. The overload below also narrows the choice by group
	 * and track name.
	 */
	public String getStreamNameByBitrate(long bitrate);

	public String getStreamNameByBitrate(long bitrate, String groupName, String trackName);

	/**
	 * The session calls this once the index has been removed from its map, outside the map's lock.
	 */
	public void close();

	public void open();

	/**
	 * The session calls this once, right after open, and caches the index only if it doesn't
	 * throw.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	public List<Long> getStreamBitrates();

	/**
	 * Turns a segment file name into a filled chunk for one rendition and client. fillChunk fills
	 * the chunk for an item that has already been found.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String fileName, CupertinoStreamingRendition rendition, long clientId, boolean enableAdobeHTTPAccessControl);

	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long clientId, boolean enableAdobeHTTPAccessControl);

	public String getPlaylistStr(CupertinoStreamingRendition rendition);

	/**
	 * Regular items and key-frame items go into separate lists, each with its own add, count and
	 * get methods.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem fileItem);

	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem fileItem);

	public int getIndexCount();

	public int getIndexKeyFrameCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index);

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	/**
	 * Encryption settings come in two sets: one for the regular segments and one for the key-frame
	 * items.
	 */
	public boolean isDoEncryption();

	public boolean isDoKeyFrameEncryption();

	public CupertinoEncInfo getEncInfo();

	public CupertinoEncInfo getEncKeyFrameInfo();

	public String getEncURL();

	public String getEncKeyFrameURL();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public int getStreamMode();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public int getID3Bitrate(CupertinoStreamingRendition rendition);

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();

	public void setAudioCodec(int audioCodec);

	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();

	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr(int cupertinoCodecStringFormatId);

	public String getCodecsAudioStr(int cupertinoCodecStringFormatId);

	public String getCodecsVideoStr(int cupertinoCodecStringFormatId);

	public String getResolutionStr();

	public double getDuration();

	public void setDuration(double duration);

	public WMSProperties getProperties();

	/**
	 * Play start, duration and seek begin as the values given to init and can be changed
	 * afterwards through the setters.
	 */
	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	public TimedTextRequest getCaptionRequest();

	public void setCaptionRequest(TimedTextRequest timedTextRequest);

	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT);

	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();

	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608);

	public ITimedTextProviderCEA608 getCEA608CaptionProvider();

	public String getVODTranscodeNGRP();

	public void setVODTranscodeNGRP(String vodTranscodeNGRP);

	public String getSubtitlelistStr(String formatType, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo);

	public String getSubtitleChunk(String chunkName, String streamExt, boolean enableAdobeAccessControl);

	public boolean isReloadMediaList();

	public boolean isUseWebVTTForVODCaptions();

	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions);

	public boolean isCreateKeyFrameOnlyPlaylist();

	public int getKeyFrameOnlyBitrate();

	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate);

	public long getPlaySeek();

	public void setPlaySeek(long playSeek);
}
