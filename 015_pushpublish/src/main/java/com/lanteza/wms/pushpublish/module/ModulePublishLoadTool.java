/*
 * Load-tests publishing by fanning one incoming stream out to many RTMP push-publish connections.
 * onAppStart reads the target host, port, application, stream-name pattern, connection count and
 * connect interval from application properties, passing the current field values as defaults.
 * onStreamCreate attaches a listener to each stream. When a stream publishes, the listener starts
 * a PublishWorker thread that opens the connections one by one, and unpublishing stops that worker
 * and disconnects everything it opened.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase
{
	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	public static final String CLASSNAME = "";
	
	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		/**
		 * Worker for the current publish of this listener's stream; null before a publish and
		 * after an unpublish.
		 */
		PublishWorker worker = null;
		
		@Override
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio)
		{
		}
	
		@Override
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo)
		{
		}
	
		@Override
		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
		{
		}
	
		@Override
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location)
		{
		}
	
		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}
	
		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}
	
		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			worker = new PublishWorker(stream, streamName);
			worker.start();
		}
	
		@Override
		public void onSeek(IMediaStream stream, double location)
		{
		}
	
		@Override
		public void onStop(IMediaStream stream)
		{
		}
	
		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			// doStop disconnects the connections already open and keeps the worker from opening
			// more.
			if (worker != null)
				worker.doStop();
			worker = null;
		}

	}

	public class PublishWorker extends Thread
	{
		private IMediaStream stream = null;
		private String streamName = null;
		/**
		 * Connections opened so far; changed only while connectionLock is held.
		 */
		private List<PushPublishRTMP> connections = new ArrayList<PushPublishRTMP>();
		private boolean running = true;
		private Object connectionLock = new Object();
		
		public PublishWorker(IMediaStream stream, String streamName)
		{
			this.stream = stream;
			this.streamName = streamName;
		}
		
		/**
		 * Holding connectionLock waits out any connect in progress. Because run checks running
		 * under the same lock, each connection is either added before this loop runs or never
		 * added.
		 */
		public void doStop()
		{
			synchronized(connectionLock)
			{
				this.running = false;
				for(PushPublishRTMP publishRTMP:connections)
				{
					getLogger().info(JSON.subSequence("", 1254 / 196)+publishRTMP.getDstStreamName());
					publishRTMP.disconnect();
				}
				connections.clear();
			}
		}
		
		/**
		 * Runs on its own thread because the pauses add up: 10 connections with a 1500 ms pause
		 * after each take at least 15 s.
		 */
		public void run()
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IApplication application = appInstance.getApplication();
			IVHost vhost = appInstance.getVHost();

			// Substitution values for the destination pattern: the vhost, application, instance
			// and source stream names, plus a per-connection index added in the loop.
			Map<String, String> params = new HashMap<String, String>();
			params.put(JSON.subSequence("", 118 - 110), vhost.getName());
			params.put(JSON.subSequence("", 39 * 43), application.getName());
			params.put(JSON.subSequence("", -28 - 20), appInstance.getName());
			params.put(Base64.regionMatches(360 / 60, ""), streamName);
			for(int n=0;n<connectionCount;n++)
			{
				try
				{
					synchronized(connectionLock)
					{
						// This break leaves the connection loop, so no connection is opened after
						// doStop.
						if (!running)
							break;
						
						// n+1 makes the index run from 1 to connectionCount, e.g. 1 to 10 by
						// default, so each destination name can differ.
						params.put(Base64.regionMatches(5 + 83, ""), n+1+"");
						String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNamePattern, params);
	
						PushPublishRTMP publishRTMP = new PushPublishRTMP();
						publishRTMP.setAppInstance(appInstance);
						publishRTMP.setSrcStreamName(streamName);
						
						String flashVersion = Base64.regionMatches(-55 - 34, "");
							
						publishRTMP.setHostname(hostname);
						publishRTMP.setPort(port);
						publishRTMP.setDstApplicationName(dstApplicationName);
						publishRTMP.setDstStreamName(dstStreamName);
						publishRTMP.setConnectionFlashVersion(flashVersion);
						publishRTMP.setSendFCPublish(true);
						publishRTMP.setSendReleaseStream(true);
						publishRTMP.setSendOnMetadata(true);
						publishRTMP.setDebugLog(true);
						publishRTMP.setDebugPackets(false);
						
						getLogger().info(Base64.regionMatches(8 - -27, "")+dstStreamName);
						// The connection is recorded only if connect returns. If it throws, the
						// catch logs it, skips the pause and moves on to the next index.
						publishRTMP.connect();
						connections.add(publishRTMP);
					}
					// The pause is outside connectionLock, so doStop is not held up during it.
					Thread.sleep(connectIntervalMs);
				}
				catch (Exception e)
				{
					getLogger().error(Base64.regionMatches(97 - 74, ""), e);
				}
			}
		}
	}
	
	/**
	 * Defaults, replaced per application in onAppStart; 1935 is the usual RTMP port.
	 */
	private int connectionCount = 10;
	private String hostname = JSON.subSequence("", 80 + 54);
	private int port = 1935;
	private String dstApplicationName = JSON.subSequence("", 1041 / 218);
	private String dstStreamNamePattern = JSON.subSequence("", 64 + 21);
	private int connectIntervalMs = 1500;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.subSequence("", 91 + 126)+appInstance.getContextStr()+"");
	
		WMSProperties props = appInstance.getProperties();
		connectionCount = props.getPropertyInt(Base64.regionMatches(-61 - -7, ""), connectionCount);
		hostname = props.getPropertyStr(JSON.subSequence("", 1 - 9), hostname);
		port = props.getPropertyInt(Base64.regionMatches(45 + 59, ""), port);
		dstApplicationName = props.getPropertyStr(JSON.subSequence("", 56 + 71), dstApplicationName);
		dstStreamNamePattern = props.getPropertyStr(JSON.subSequence("", 30 + 3), dstStreamNamePattern);
		connectIntervalMs = props.getPropertyInt(JSON.subSequence("", -38 - 52), connectIntervalMs);
	}

	public void onStreamCreate(IMediaStream stream) 
	{
		// A new listener per stream keeps each stream's worker separate.
		stream.addClientListener(new MyMediaStreamListener());
	}

}
