package com.lanteza.wms.stream.livepacketizer;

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
}
