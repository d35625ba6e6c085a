package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void forceReset();
	public int getIdleTimeout();
	public Object getLock();
	public MediaCasterItem getMediaCasterDef();
	public String getMediaCasterId();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getMediaCasterType();
	public IMediaStream getStream();
	public long getStreamRunningIndex();
	public IVHost getVHost();
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public boolean isStreamIsRunning();
	public void sessionClosed(IoSession session);
	public void sessionOpened(IoSession session);
	public void setStreamRunning(boolean streamIsRunning);
}
