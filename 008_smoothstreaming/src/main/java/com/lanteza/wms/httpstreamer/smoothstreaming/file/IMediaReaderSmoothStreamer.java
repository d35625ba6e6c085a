/*
 * Contract for a media reader that serves a file as Smooth Streaming. It is initialized with the
 * application instance, stream, name, content path and prefix, fills an index entry with the
 * file's fragments, and returns one audio or video fragment by timecode and read bitrate. It also
 * carries the Smooth media version, audio and video flags and the owning session.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

/*
 * A media reader that can serve a file as Smooth Streaming: indexes its fragments, then cuts one audio or video fragment
 */
public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String contentPath, String prefix);
	public void open(String contentPath, String prefix);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry);
	/**
	 * The audio and video getters take the same index entry that indexEntry fills, and each
	 * returns the fragment bytes together with a fill flag.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry, long timecode, int readBitrate);
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry, long timecode, int readBitrate);
	public int getSmoothStreamingMediaMajorVersion();
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public int getSmoothStreamingMediaMinorVersion();
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public boolean isSmoothVideo();
	public void setSmoothVideo(boolean isSmoothVideo);
	public boolean isSmoothAudio();
	public void setSmoothAudio(boolean isSmoothAudio);
	public IHTTPStreamerSession getHttpStreamerSession();
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
