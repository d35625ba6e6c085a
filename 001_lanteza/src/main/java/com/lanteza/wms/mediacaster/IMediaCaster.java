/*
 * Contract for a caster that feeds an application stream. It ties together the app instance,
 * vhost, stream, caster definition and stream item. It also tracks connect and stream timing
 * values and receives Apache MINA session open and close events.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public IApplicationInstance getAppInstance();
	public IMediaStream getStream();
	public IVHost getVHost();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public Object getLock();
	public String getMediaCasterId();
	public boolean doWatchdog();
	public boolean isSession();
	public boolean isStream();
	public boolean isStreamIsRunning();
	public int getIdleTimeout();
	public int getMediaCasterType();
	public int getReconnectWaitTime();
	public int getStreamTimeout();
	public int getStreamTimeoutReason();
	public long getConnectLastAttempt();
	public long getConnectLastForceReset();
	public long getConnectLastSuccess();
	public long getStreamLastSeq();
	public long getStreamMissingTime();
	public long getStreamRunningIndex();
	public long getStreamTimeoutLastReset();
	public long getStreamTimeoutLastTime();
	public void forceReset();
	/**
	 * init takes the values that getMediaCasterStreamItem, getMediaCasterDef, getAppInstance and
	 * getMediaCasterId return, plus a stream extension that no getter here exposes.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public void registerPlayer(IMediaStreamPlay player);
	/**
	 * IoSession is Apache MINA's type, so these callbacks receive MINA sessions.
	 */
	public void sessionClosed(IoSession session);
	public void sessionOpened(IoSession session);
	public void setAppInstance(IApplicationInstance appInstance);
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);
	public void setMediaCasterId(String mediaCasterId);
	public void setMediaCasterType(int mediaCasterType);
	public void setReconnectWaitTime(int reconnectWaitTime);
	public void setStream(IMediaStream stream);
	public void setStreamRunning(boolean streamIsRunning);
	public void setStreamTimeout(int streamTimeout);
	public void shutdown(boolean isAppShutdown);
	public void unregisterPlayer(IMediaStreamPlay player);
}
