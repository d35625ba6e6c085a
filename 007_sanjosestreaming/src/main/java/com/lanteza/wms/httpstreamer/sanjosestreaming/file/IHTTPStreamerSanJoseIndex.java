/*
 * Defines the San Jose index used by the HTTP streamer. init passes the request context, indexFile
 * builds the renditions, and the getters return stream names, bitrates, the playlist text, ABST
 * data per stream, and chunks by segment number and time.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestFilePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public String getPlaylistStr();
	public byte[] getABSTData(String streamName);
	/**
	 * A chunk is chosen by segment number together with a time in milliseconds.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int segmentNumber, long timecodeMs);
	public IHTTPStreamerSession getHttpStreamerSession();
	public boolean isReloadMediaList();
}
