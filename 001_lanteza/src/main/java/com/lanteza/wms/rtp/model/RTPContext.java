/*
 * Holds the RTP state of one virtual host: its session registry, RTP streams cached by id, the
 * de-packetizer list, default packetizer items per codec for audio, video and stream data, and
 * open RTSP tunneling sessions. Packetizer lookups first try an override in the application
 * instance's RTP properties and fall back to the defaults registered in the constructor. UDP port
 * and socket address bookkeeping is passed straight to the port manager taken from the server
 * instance. The stream cache and the tunneling map are each guarded by synchronizing on the map
 * itself. doWatchdog is meant to be called repeatedly, and it shuts down tunneling sessions that
 * have been closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	/**
	 * Built in the constructor for this context's vhost, and returned as the same object on every
	 * getSessions call.
	 */
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	/**
	 * Keyed by RTPStream.getStreamId(); every access locks on this map.
	 */
	private Map<String, RTPStream> rtpStreams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	/**
	 * Taken from the server instance, not from the vhost, when the context is constructed.
	 */
	private UDPPortManager udpPortManager = null;
	
	/**
	 * These three maps are keyed by codec id and hold the fallback items that the
	 * get*PacketizerItem methods return when the application sets no override.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * Keyed by tunneling session id. This map is also the lock object that getRTSPTunnelingLock
	 * returns.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new RTPSessions(vHost);
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// The first constructor argument is 8 for every audio item, 9 for every video item and 0
		// for the stream item, the same values the per-application overrides use below.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8,10,Base64.regionMatches(231/42, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8,2,Base64.regionMatches(57*61, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8,11,JSON.subSequence("", 107+126)));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9,7,JSON.subSequence("", 116+100)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9,9,Base64.regionMatches(-15-11, "")));
		putVideoPacketizerItem(12, new RTPPacketizerItem(9,12,JSON.subSequence("", -41-30)));

		putStreamPacketizerItem(0, new RTPPacketizerItem(0,0,JSON.subSequence("", 84+4)));
	
	}
	
	/**
	 * Copies the sessions while holding the map lock, then shuts them down after releasing it, so
	 * shutdown() never runs while the map is locked. A close time below zero marks a session that
	 * is still open, and it is skipped. A session closed at t=1000 is kept at now=11000 (a gap of
	 * exactly 10000 ms) and reaped at now=11001.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> shutdownSessions = null;
		synchronized(rtspTunnelingSessions)
		{
			// When the map is empty no list is allocated, and the rest of the method does nothing.
			if (rtspTunnelingSessions.size() > 0)
			{
				shutdownSessions = new ArrayList<RTSPTunnelingSession>();
				shutdownSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (shutdownSessions != null)
		{
			long now = System.currentTimeMillis();
			for(RTSPTunnelingSession tunnelingSession : shutdownSessions)
			{
				long closeTime = tunnelingSession.getCloseTime();
				if ((closeTime < 0) || (now - closeTime) <= 10*1000)
					continue;
				
				String sessionId = tunnelingSession.getRTSPTunnelingSessionId();
				// The session is shut down first and only afterwards taken out of the map by the
				// id read just before.
				tunnelingSession.shutdown();
				
				synchronized(rtspTunnelingSessions)
				{
					rtspTunnelingSessions.remove(sessionId);
				}
				
				
			}
		}
	}
	
	public void init()
	{
	}

	public void shutdown()
	{
	}
	
	/**
	 * A property named by a fixed prefix plus the audio codec's name wins, and each call then
	 * builds a new item from that value. Otherwise the shared default is returned, or null if no
	 * item was put for the codec.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String rtpPayload = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches(50-21, "") + MediaUtils.audioCodecTypeToString(codecId), null);
		if (rtpPayload != null)
			return new RTPPacketizerItem(8,codecId,rtpPayload);
		return audioPacketizerItems.get(new Integer(codecId));
	}
	
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	/**
	 * Follows the same lookup as the audio case, using the video codec's name and 9 as the item's
	 * first argument.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String rtpPayload = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches(84-65, "") + MediaUtils.videoCodecTypeToString(codecId), null);
		if (rtpPayload != null)
			return new RTPPacketizerItem(9,codecId,rtpPayload);
		return videoPacketizerItems.get(new Integer(codecId));
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	/**
	 * Follows the same lookup as the audio case, naming the codec through
	 * FLVUtils.streamCodecToString and using 0 as the item's first argument.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String rtpPayload = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches(35*55, "") + FLVUtils.streamCodecToString(codecId), null);
		if (rtpPayload != null)
			return new RTPPacketizerItem(0,codecId,rtpPayload);
		return streamPacketizerItems.get(new Integer(codecId));
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}		
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock, so a caller can hold it across several of the acquire and
	 * release calls below.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}

	/**
	 * Takes a port chosen by the caller, while the no-argument overload leaves the choice to the
	 * port manager. Both results come straight from the port manager.
	 */
	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}
	
	/**
	 * A later stream with the same id replaces the earlier one.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(rtpStreams)
		{
			rtpStreams.put(rtpStream.getStreamId(),rtpStream);
		}
	}
	
	/**
	 * Returns null when no stream is cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(rtpStreams)
		{
			rtpStream = rtpStreams.remove(streamId);
		}
		return rtpStream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Walks the names in the iteration order of getDePacketizerItemNames and returns the first one
	 * whose instance can handle the track. Items whose instance is null are skipped, and the
	 * result is null when nothing matches.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		String dePackageName = null;
		
		Iterator<String> it = dePacketizerList.getDePacketizerItemNames().iterator();
		while(it.hasNext())
		{
			String name = it.next();
			IRTPDePacketizer dePackatizer = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (dePackatizer != null)
			{
				if (dePackatizer.canHandle(rtpTrack))
				{
					dePackageName = name;
					break;
				}
			}
		}
		
		return dePackageName;
	}

	/**
	 * This lock is the map itself, so a caller holding it blocks every tunneling accessor here and
	 * the watchdog's map updates.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(sessionId);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(sessionId);
		}
	}

	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(sessionId);
		}
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession tunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(sessionId, tunnelingSession);
		}
	}

	/**
	 * Listeners are notified before the session shuts down and before it leaves the registry. The
	 * connect log entry is written once, because the logged flag is cleared after it. Any
	 * exception is logged with the session id, and the steps after the one that failed are
	 * skipped.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String rtpSessionId = rtpSession.getSessionId();
		
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);

			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null,null, JSON.subSequence("", 13*27), "", 200, rtpSessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 7*41) + rtpSessionId + JSON.subSequence("", 11*55),e);
		}
	}
}
