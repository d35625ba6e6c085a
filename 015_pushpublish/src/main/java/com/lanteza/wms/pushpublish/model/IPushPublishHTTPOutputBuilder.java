/*
 * Declares what a sender needs from one push target: names and the application instance, the
 * ingress domain and port, per-packetizer chunk state and a lock object, and two output steps.
 * createOutputItem builds a PushPublishHTTPOutputItem from a packetizer and a last chunk id, and
 * sendOutput writes that item through an HTTPByteReader at a given send interval.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

// builds the HTTP output (chunks and playlists) of a live packetizer and sends it to the ingress server
public interface IPushPublishHTTPOutputBuilder
{
	public IApplicationInstance getAppInstance();
	public String getSrcStreamName();
	public String getDstStreamName();
	public boolean isDebugLog();
	public String getLiveStreamPacketizerName();
	public Object getPlaylistLock(ILiveStreamPacketizer liveStreamPacketizer);
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer);
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer);
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer);
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId);
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteReader httpWriter, int sendInterval);
	public String getIngressDomain();
	public int getIngressPort();
}
