/*
 * Contract for a live stream packetizer: init gives it the stream and packetizer names, the
 * application instance and its definition, and it then handles packets and resets per stream,
 * runs, and ends with shutdown. Audio, video and data packetizing each have their own flag. A
 * repeater-edge flag and a last-sequence getter cover repeater use, while onIdle and touch take a
 * long tc and isActive reports activity.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public interface ILiveStreamPacketizer
{
	public int getLiveStreamPacketizerId();
	public WMSProperties getProperties();
	public long getRepeaterLastSeqence();
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public void shutdown();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
	public void run();
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public void onIdle(long tc);
	public boolean isActive();
	public void touch(long tc);
	public boolean isRepeaterEdge();
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetize);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetize);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetize);
}
