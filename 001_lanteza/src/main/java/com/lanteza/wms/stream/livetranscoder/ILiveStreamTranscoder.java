/*
 * Contract for a live stream transcoder bound by init to a stream, a name, the application
 * instance and a default definition, with a settable type. It handles packets and metadata packets
 * (the latter with a delta and a relative-time flag), exposes its publishers, license holder and
 * template state, and is reset, closed or shut down per stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem defaultTranscoderItem);
	public void setTranscoderType(int transcoderType);
	public LicenseHolder getLicenseHolder();
	public boolean isTemplateLoaded();
	public List<Publisher> getPublishers();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long delta, boolean isRelativeTime);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
}
