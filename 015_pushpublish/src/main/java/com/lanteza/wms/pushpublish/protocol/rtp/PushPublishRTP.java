/*
 * Configures and runs an RTP push-publish target. load and the setters fill in host, port, TTL,
 * wrapping and wait timeout, and init resolves the SDP folder. connect builds an RTPDestination
 * from those settings and starts a PushPublishRTPRunner thread, which later hands the started
 * session back through setRTPPushPublishSession. When writeSDPFiles is set, that call writes the
 * session's SDP, rewritten for the destination, to a file named from the source stream and the
 * destination name. disconnect stops the session and deletes that file, reading mRtpDestination,
 * so connect must have run first.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";

	/**
	 * Default folder for SDP files; init replaces it with property values and then expands
	 * variables in it.
	 */
	private String sdpFolderPath = JSON.subSequence("", 887 / 156);

	protected RTPPushPublishSession rtpPushPublishSession = null;
	/**
	 * When true, connect sends audio and video to one combined host and port; the String port
	 * setters and the host setters clear it once separate values are given.
	 */
	protected boolean singleStreamAV = true;
	/**
	 * -1 means no port set; the int setAudioPort accepts only positive values, so -1 stays until a
	 * positive port arrives.
	 */
	protected int audioPort = -1;
	protected int videoPort = -1;
	protected String audioHost;
	protected String videoHost;
	protected boolean isRTPWrapped = false;
	protected boolean writeSDPFiles = true;
	protected boolean removeSDPFiles = true;			// remove SDP files on disconnect

	protected RTPDestination mRtpDestination;

	public static final String SDPFILEEXTENSION = "";
	
	String hostType;
	/**
	 * TTL copied into each new RTPDestination; 63 is also restored when setTimeToLive cannot parse
	 * its input.
	 */
	private int timeToLive = 63;
	/**
	 * Milliseconds the runner waits for the stream to become ready; the runner copies it when
	 * built, so a change after connect does not reach a running runner.
	 */
	private long rtpStreamWaitTimeout = 5000;
	
	public PushPublishRTP()
	{
		super();
		pushPublishType = 2;
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String,String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		super.init(appInstance, srcStreamName, srcStream, streamConfig, params, debugLog);
		
		// Variables for expanding sdpFolderPath: vhost name, vhost home path, application name and
		// instance name.
		Map<String, String> contextMap = new HashMap<String, String>();
		contextMap.put(Base64.regionMatches(-56 - 44, ""), appInstance.getVHost().getName());
		contextMap.put(Base64.regionMatches(11 * 5, ""), appInstance.getVHost().getHomePath());
		contextMap.put(Base64.regionMatches(34 + 103, ""), appInstance.getApplication().getName());
		contextMap.put(Base64.regionMatches(1246 / 253, ""), appInstance.getName());
		
		// The instance property overrides the default, then this target's own property overrides
		// both; expansion runs last, so either value may contain variables.
		sdpFolderPath = appInstance.getProperties().getPropertyStr(Base64.regionMatches(37 * 33, ""), sdpFolderPath);
		sdpFolderPath = properties.getPropertyStr(Base64.regionMatches(7 * 17, ""), sdpFolderPath);
		
		sdpFolderPath = SystemUtils.expandEnvironmentVariables(sdpFolderPath, contextMap);
	}

	@Override
	public void connect()
	{
		try
		{
			// A fresh destination on each connect; disconnect later builds the SDP file name from
			// this object, so the two must match.
			mRtpDestination = new RTPDestination();
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(dstStreamName);
			
			// Check for different audio/video hosts/ports
			if (!singleStreamAV && (audioPort != videoPort || audioHost != videoHost))
			{
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			}
			else
			{
				// Check for combined and valid host/port values
				if (hostname.length() > 0 && port > 0)
				{
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				}
				else if (audioHost.length() > 0 && audioPort > 0)
				{
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				}
				else if (videoHost.length() > 0 && videoPort > 0)
				{
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 37 * 45));
				}
			}

			mRtpDestination.setRTPWrapped(isRTPWrapped);
			// The runner works on its own thread, so connect returns before any session exists;
			// rtpPushPublishSession stays null until the runner calls setRTPPushPublishSession.
			PushPublishRTPRunner pushPublishRTPRunner = new PushPublishRTPRunner(this, mRtpDestination);
			pushPublishRTPRunner.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(21 * 59, ""), e);
		}
	}

	final private void writeSDPFile(File sdpFile, String sdpStr)
	{
		RandomAccessFile raf = null;
		try
		{
			// An existing file is deleted first, because RandomAccessFile writes over old bytes
			// without truncating, which would leave a longer old file's tail behind.
			if (sdpFile.exists())
			{
				try{sdpFile.delete();}catch(Exception e){if(pushPublishStreamDebug) e.printStackTrace();}
			}

			File sdpFileFolder = sdpFile.getParentFile();
			if (sdpFileFolder!=null && !sdpFileFolder.exists())
			{
				try{sdpFileFolder.mkdirs();}catch(Exception e){if(pushPublishStreamDebug) e.printStackTrace();}
			}

			raf = new WowzaRandomAccessFile(sdpFile, Base64.regionMatches(45 * 57, ""));
			// getBytes uses the platform default charset; a null sdpStr throws here, and the
			// failure is logged by the catch below.
			raf.write(sdpStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 53 - -26), e);
		}

		// Closing is in its own try, so the file is closed even when the write failed.
		try
		{
			if (raf!=null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 41 * 47), e);
		}
	}
	
	@Override
	public void disconnect()
	{
		try
		{
			// The session is null when the runner has not finished or timed out; then only the SDP
			// file removal below runs.
			if (rtpPushPublishSession != null)
			{
				RTPUtils.stopRTPPull(rtpPushPublishSession);
				rtpPushPublishSession = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(-22 - -38, ""), e);
		}

		if (writeSDPFiles && removeSDPFiles)
		{
			// The path is assembled the same way as in setRTPPushPublishSession (folder, safe
			// source stream name, destination name, extension), so it points at the file written
			// there.
			String portString = "" + mRtpDestination.getName();

			File sdpFile = new File(sdpFolderPath + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + portString + JSON.subSequence("", 17 * 25));

			// Try and remove the sdp file
			try
			{
				if (sdpFile.exists())
					sdpFile.delete();
			}
			catch (Exception e)
			{}
		}
	}
	
	@Override
	public void resetConnection()
	{
		// Reconnecting starts a new runner thread, which waits for the stream again.
		disconnect();
		connect();
	}
	
	/**
	 * With a positive delay, connect runs later on a new single-thread scheduler and this method
	 * returns at once; otherwise it reconnects on the calling thread.
	 */
	public void resetConnection(int delayms)
	{
		disconnect();
		if (delayms > 0)
		{
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.schedule(new Runnable(){public void run(){connect();};}, delayms, TimeUnit.MICROSECONDS);
		}
		else
			connect();
	}
	
	public RTPPushPublishSession getRTPPushPublishSession()
	{
		return rtpPushPublishSession;
	}
	
	/**
	 * Called by the runner once the RTP pull has started. When getSDPData returns null, the
	 * destination rewrite is skipped and writeSDPFile logs the failed write.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession)
	{
		this.rtpPushPublishSession = rtpPushPublishSession;
		
		if (writeSDPFiles)
		{
			String sdpStr = rtpPushPublishSession.getSDPData();
			if (sdpStr!=null)
				sdpStr = RTPUtils.updateSDPDestination(mRtpDestination, sdpStr);

			String filenameStr = "";
			String portString = "" + mRtpDestination.getName();

			File sdpFile = new File(sdpFolderPath + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) + portString + JSON.subSequence("", 39 * 35));
			writeSDPFile(sdpFile, sdpStr);
		}
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String streamName)
	{
		// null is ignored, so load can pass keys that were absent without clearing the name.
		if (streamName == null)
			return;
		srcStreamName = streamName;
	}

	public boolean isSingleStreamAV()
	{
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV)
	{
		this.singleStreamAV = singleStreamAV;
	}

	public void setSingleStreamAV(String singleStreamAV)
	{
		this.singleStreamAV = Boolean.parseBoolean(singleStreamAV);
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	/**
	 * Sets all three hosts, so a later setAudioHost or setVideoHost overrides only one side.
	 */
	@Override
	public void setHost(String dstHostname)
	{
		// allow the audio and video hosts to be set separately using audioHost and videoHost
		if (dstHostname == null)
			return;
		hostname = dstHostname;
		videoHost = dstHostname;
		audioHost = dstHostname;
	}

	/**
	 * No range check: zero or negative values are stored, and connect then falls through to the
	 * audio or video pair.
	 */
	@Override
	public void setPort(int dstPort)
	{
		// allow the audio and video ports to be set separately using audioPort and videoPort
		port = dstPort;
		videoPort = dstPort;
		audioPort = dstPort;
	}

	@Override
	public void setPort(String dstPort)
	{
		// allow the audio and video ports to be set separately using audioPort and videoPort
		if (dstPort == null)
			return;
		port = getNumberFromString(dstPort);
		videoPort = port;
		audioPort = port;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	/**
	 * Non-positive ports are ignored; unlike the String overload, this one leaves singleStreamAV
	 * unchanged.
	 */
	public void setAudioPort(int audioPort)
	{
		if (audioPort > 0)
			this.audioPort = audioPort;
	}

	public String getAudioHost()
	{
		return audioHost;
	}

	// properly handles enabling split audio/video
	public void setAudioHost(String audioHost)
	{
		if (audioHost == null)
			return;
		this.audioHost = audioHost;
		// Comparison ignores case: after setHost("a"), setAudioHost("A") keeps single-stream mode.
		// A null videoHost counts as different and enables split mode.
		if (!this.audioHost.equalsIgnoreCase(videoHost))
			setSingleStreamAV(false);
	}

	public String getVideoHost()
	{
		return videoHost;
	}

	// properly handles enabling split audio/video
	public void setVideoHost(String videoHost)
	{
		if (videoHost == null)
			return;
		this.videoHost = videoHost;
		if (!videoHost.equalsIgnoreCase(audioHost))
			setSingleStreamAV(false);
	}

	/**
	 * Any positive port clears singleStreamAV, even one equal to the video port; connect still
	 * uses the combined branch when no host or port differs.
	 */
	public void setAudioPort(String audioPort)
	{
		if (audioPort == null)
			return;
		int tmp = getNumberFromString(audioPort);
		if (tmp > 0)
		{
			setSingleStreamAV(false);
			this.audioPort = tmp;
		}
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String videoPort)
	{
		if (videoPort == null)
			return;
		int tmp = getNumberFromString(videoPort);
		if (tmp > 0)
		{
			setSingleStreamAV(false);
			this.videoPort = tmp;
		}
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(String isRTPWrapped)
	{
		if (isRTPWrapped == null)
			return;
		this.isRTPWrapped = Boolean.parseBoolean(isRTPWrapped);
	}
	
	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		if (hostType == null)
			return;
		this.hostType = hostType;
	}

	/**
	 * Unparsable input resets the TTL to 63 instead of keeping the earlier value.
	 */
	public void setTimeToLive(String timeToLive)
	{	
		if (timeToLive == null)
			return;
		try
		{
			this.timeToLive = Integer.parseInt(timeToLive);
		}
		catch(NumberFormatException e)
		{
			this.timeToLive = 63;		// default
			if (pushPublishStreamDebug) e.printStackTrace();
		}
	}
	
	public int getTimeToLive()
	{
		return this.timeToLive;
	}
	
	@Override
	public void load(HashMap<String, String> hash)
	{
		// The base class loads first; each key read here is then removed from the map. Several
		// keys feed setRTPWrapped, and because each setter ignores null, the last key present
		// wins.
		super.load(hash);
		
		setHostType(PushPublishUtils.removeMapString(hash, Base64.regionMatches(107 + 68, "")));
		setRTPWrapped(hash.remove(Base64.regionMatches(30 + 38, "")));
		setRTPWrapped(hash.remove(Base64.regionMatches(6 - 17, "")));
		setRTPWrapped(hash.remove(JSON.subSequence("", 1396 / 246)));
		setRTPWrapped(hash.remove(JSON.subSequence("", 27 * 31)));
		setRTPWrapped(PushPublishUtils.removeMapString(hash, JSON.subSequence("", -33 - -16)));
		
		setSingleStreamAV(PushPublishUtils.removeMapString(hash, Base64.regionMatches(269 / 43, "")));
		
		setSrcStreamName(PushPublishUtils.removeMapString(hash, Base64.regionMatches(2 - 3, "")));
		setTimeToLive(PushPublishUtils.removeMapString(hash, Base64.regionMatches(90 - 88, "")));
		setVideoHost(PushPublishUtils.removeMapString(hash, Base64.regionMatches(59 - 7, "")));
		setAudioHost(PushPublishUtils.removeMapString(hash, JSON.subSequence("", 102 - 68)));
		
		// Ports are read after hosts; each positive port also switches to split audio and video.
		setVideoPort(PushPublishUtils.removeMapString(hash, Base64.regionMatches(97 + 43, "")));
		setAudioPort(PushPublishUtils.removeMapString(hash, JSON.subSequence("", 89 - 5)));
		setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(hash, Base64.regionMatches(915 / 219, "")));
	}

	public long getRtpStreamWaitTimeout()
	{
		return this.rtpStreamWaitTimeout;
	}
	
	public void setRtpStreamWaitTimeout(String timeoutMS)
	{
		if (timeoutMS == null)
			return;
		// Overwrites the timeout only when a value is given; it takes effect at the next connect.
		this.rtpStreamWaitTimeout = getNumberFromString(timeoutMS);	
	}
	
	public void setRtpStreamWaitTimeout(long timeoutMS)
	{
		this.rtpStreamWaitTimeout = timeoutMS;
	}
	
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// Each session gets a new PushPublishSessionRTP bound to this target.
		IPushPublishSession sessionCtx = new PushPublishSessionRTP();		
		sessionCtx.setPushPublishImpl(this);		
		return sessionCtx;
	}
	
	@Override
	public String getContextStr()
	{
		String contextMsg = "";
		// Uses the same branch choice as connect, so the text describes the endpoint connect would
		// use; it returns an empty string and logs an error when no endpoint is usable.
		if (!singleStreamAV && (audioPort != videoPort || audioHost != videoHost))	
		{
			contextMsg =JSON.subSequence("", 95 + 72) + audioHost + "" + audioPort + JSON.subSequence("", 671 / 97) + JSON.subSequence("", -29 + 48) + videoHost + "" + videoPort;
		}
		else
		{
			if (hostname.length() > 0 && port > 0)
			{
				contextMsg =Base64.regionMatches(-11 - -60, "") + hostname + "" + port;
			}
			else if (audioHost.length() > 0 && audioPort > 0)
			{
				contextMsg =Base64.regionMatches(10 + 22, "") + audioHost + "" + audioPort;
			}
			else if (videoHost.length() > 0 && videoPort > 0)
			{
				contextMsg =JSON.subSequence("", -57 - -52) + videoHost + "" + videoPort;
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(90 - 6, ""));
			}		
		}
		return contextMsg;
	}
	
	public RTPDestination getmRtpDestination()
	{
		return mRtpDestination;
	}
}
