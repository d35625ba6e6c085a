/*
 * Defines what an MPEG-DASH index offers the HTTP streamer. init passes in the request context,
 * indexFile builds the renditions for a stream, and the remaining methods read stream names,
 * bitrates, manifests and chunks from that result.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * Has the same parameter list as IHTTPStreamerSanJoseIndex.init.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestFilePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP);
	public void open();
	public void close();
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String streamName);
	public int getNumStreams();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<String> getBitratesAudio();
	public List<String> getBitratesVideo();
	public String bitrateStrToStreamName(String bitrateStr);
	public String bitrateAudioStrToStreamName(String bitrateStr);
	public String bitrateVideoStrToStreamName(String bitrateStr);
	public List<Long> getBitratesLongs();
	public List<String> getBitratesStrings();
	/**
	 * Two integers, a profile type and a manifest type, select the manifest; the callers define
	 * their values.
	 */
	public MPEGDashProfileManifest getManifest(int profileType, int manifestType);
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public WMSProperties getProperties();
}
