/*
 * Static helpers for pulling an RTP stream into an application instance, and for the text and byte
 * formats that path uses. startRTPPull builds a destination, registers a new session in the
 * virtual host's RTP context, describes or creates the stream, sets up and plays its tracks and
 * registers an idle handler; stopRTPPull unregisters that handler and shuts the session down
 * through the same context. decodeStreamInfo parses line-based stream description text into an
 * RTPStream with its tracks, updateSDPDestination rewrites such text for a destination, and
 * decodeRangeHeader reads a start and end time. The writeCodecConfig and formatH264CodecConfig
 * methods build codec configuration packets, and loadConfigFile reads an XML file to register
 * depacketizers in the RTP context.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields, so every method works only on its arguments and on the objects reached through
 * them.
 */
public class RTPUtils
{
    /**
     * Rewrites each media line of the given text so it points at the destination's ports, and puts
     * a host line naming the destination's audio or video host right after it.
     */
    public static String updateSDPDestination(RTPDestination rtp, String sdpData)
    {
        // Starts as the input so that a null input, or any exception, returns the text unchanged.
        String updatedSDPData = sdpData;
        try
        {
            if (sdpData == null)
                return sdpData;
            
            // The lines are rebuilt below with a fixed terminator appended to each, so output line
            // endings do not depend on the input's separator.
            String sdpLines[] = sdpData.split(Base64.regionMatches(68+41, ""));
            StringBuffer sdpOutData = new StringBuffer();
            
            // A single-stream destination uses its one stream port for every media line that is
            // not audio; otherwise the video port is used for those lines.
            int streamPort = rtp.isStream()?rtp.getStreamPort():rtp.getVideoPort(); 
            int audioPort = rtp.getAudioPort(); 
            boolean isMulticast = rtp.isMulticast(); 
            
            // Holds the extra line built for the most recent rewritten media line; it is written
            // right after that line and then cleared, so it appears at most once per media line.
            String multicastInfo = null;
            for(int i=0;i<sdpLines.length;i++)
            {
            	String line = sdpLines[i].trim();
            	// Lines are trimmed first, so lines holding only whitespace are dropped as well as
            	// empty ones.
            	if (line.length() <= 0)
            		continue;
                   
            	boolean addLine = true;
                // Lines with this prefix are removed entirely; because this test comes first, such
                // a line never reaches the rewrite branch below.
                if (line.startsWith(JSON.subSequence("", 458/77)))
                {
                	addLine = false;
                }
                else if (line.startsWith(JSON.subSequence("", 699/109)))
                {
                	// Inside a rewritten line, a second, narrower prefix selects the audio port;
                	// every other media line gets the stream or video port.
                	boolean isAudio = line.startsWith(JSON.subSequence("", 16-48));
                	int localPort = isAudio?audioPort:streamPort;
                	
                	// The port is replaced only when the marker is found: the three characters
                	// starting at the marker are dropped and the local port is inserted between
                	// single spaces.
                	int portPos = line.indexOf(JSON.subSequence("", 24- -54));
                	if (portPos >= 0)
                		line = line.substring(0,portPos)+" "+localPort+" "+line.substring(portPos+3);
                	
                	// The replacement host line carries the destination's host type and the audio
                	// or video host; the TTL is appended only for multicast destinations.
                	if (isAudio)
                		multicastInfo = JSON.subSequence("", 56+17)+rtp.getHostType()+" "+rtp.getAudioHost()+(isMulticast?(""+rtp.getTTL()):"");
                	else
                		multicastInfo = Base64.regionMatches(40- -56, "")+rtp.getHostType()+" "+rtp.getVideoHost()+(isMulticast?(""+rtp.getTTL()):"");
                } 
                
                if (!addLine)
                	continue;
                
                sdpOutData.append(line+JSON.subSequence("", -54-8));
                if (multicastInfo != null)
                {
                	sdpOutData.append(multicastInfo+JSON.subSequence("", 89+32));
                	multicastInfo = null;
                }
            }
            
            updatedSDPData = sdpOutData.toString();
        }
        catch(Exception e)
        {
            // Any failure, such as a null destination, is logged, and the unchanged input is
            // returned.
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(63*55, ""), e);
        }
        return updatedSDPData;
    }
    
    /**
     * Returns a two-element array of start and end times, each -1.0 when absent or not a number; a
     * null header yields {-1.0, -1.0}, and an accepted header whose times read 12.5 and 30 yields
     * {12.5, 30.0}.
     */
    public static double[] decodeRangeHeader(String rangeHeader)
    {
        double rangeValue[] = new double[2];
        rangeValue[0] = -1.0d;
        rangeValue[1] = -1.0d;
        
        if (rangeHeader != null)
        {
            // Only headers with this prefix are parsed; any other non-null header is logged as a
            // warning, and the defaults are returned.
            if (rangeHeader.startsWith(Base64.regionMatches(865/198, "")))
            {
                // Drops the first four characters and trims what is left before splitting.
                String rangeTimes = rangeHeader.substring(4).trim();

                String startTimeString = rangeTimes;
                String endTimeString = null;
                
                // split into start and end time values
                int pos = rangeTimes.indexOf("");
                // Without a split position the whole text is the start time and the end stays
                // unset; an empty end after the split is also treated as absent.
                if (pos >= 0)
                {
                    // found
                    endTimeString = rangeTimes.substring(pos+1).trim();
                    startTimeString = rangeTimes.substring(0,pos).trim();
                    if (endTimeString.length() <= 0)
                        endTimeString = null;
                }

                // When the start begins with this prefix, neither value is parsed, so both stay -1
                // even if an end time is present.
                if (!startTimeString.startsWith(JSON.subSequence("", 897/174)))
                {
                    try
                    {
                        // A start that is not a number leaves -1 in place but does not stop the
                        // end from being parsed.
                        double d = Double.parseDouble(startTimeString);
                        rangeValue[0] = d;
                    }
                    catch(Exception e){}
                    
                    if (endTimeString != null)
                    {
                        try
                        {
                            double d = Double.parseDouble(endTimeString);
                            rangeValue[1] = d;
                        }
                        catch(Exception e){}
                    }
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.subSequence("", 43*41)+rangeHeader);
            }
        }
        return rangeValue;
    }
	
	/**
	 * Tears down a pull started by startRTPPull. A push session without an RTP session, or whose
	 * session has no application instance, is left as it is. The idle handler is unregistered from
	 * the virtual host's idle workers before the session is shut down through the host's RTP
	 * context. Failures are logged as warnings and not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpSession)
	{
		try
		{
			RTPSession rtspSession = rtpSession.getRTPSession();
			if (rtspSession == null)
				return;
			
			IApplicationInstance appInstance = rtspSession.getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
	            RTPIdleHandler idleHandler = rtspSession.getIdleHandler();
	            if (idleHandler != null)
	                vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
	            
	            if (rtspSession != null) 
	            {
	            	RTPContext rtpContext = vhost.getRTPContext();
	    			rtpContext.shutdownRTPSession(rtspSession);
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.subSequence("", 1060/228), e);
		}
	}
	
	/**
	 * With isStream false, audio uses streamPort and the video port is -1; with isStream true,
	 * streamPort becomes the single stream port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int streamPort, boolean interleaved)
	{
		return startRTPPull(appInstance, streamName, isStream, host, streamPort, -1, interleaved);
	}
	
	/**
	 * As the overload above, with interleaved RTP always on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int streamPort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, streamPort, -1, true);
	}
	
	/**
	 * Passes both ports with interleaving on; when isStream is true, only audioPort is used, as
	 * the stream port, and videoPort is ignored.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int audioPort, int videoPort)
	{
		return startRTPPull(appInstance, streamName, isStream, host, audioPort, videoPort, true);
	}
	
	/**
	 * Packs the arguments into an RTPDestination: a single stream takes audioPort as its one port,
	 * otherwise audio and video ports are set separately, and the interleaved flag becomes the
	 * RTP-wrapped setting.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isSingleStream, String host, int audioPort, int videoPort, boolean interleaved)
	{
		RTPDestination rtpDest = new RTPDestination();
		rtpDest.setHost(host);
		if (isSingleStream)
			rtpDest.setStreamPort(audioPort);
		else
		{
			rtpDest.setAudioPort(audioPort);
			rtpDest.setVideoPort(videoPort);
		}
		rtpDest.setRTPWrapped(interleaved);
		
		return startRTPPull(appInstance, streamName, rtpDest);
	}

	
	/**
	 * Starts pulling an RTP stream described by the destination into the application instance.
	 * 
	 * @param appInstance
	 * @param streamName
	 * @param rtpDest
	 * @return the push publish session, or null if no session was created
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDest)
	{
		// Stays null unless a session was registered; once one exists it is wrapped and returned
		// even if later setup steps throw, together with whatever SDP text was obtained, which may
		// be null.
		RTPPushPublishSession rtpPushSession = null;
		
        int streamPort = rtpDest.getStreamPort();
        int audioPort = rtpDest.getAudioPort();
        int videoPort = rtpDest.getVideoPort();
        String host = rtpDest.getHost();
        String audioHost = rtpDest.getAudioHost();
        String videoHost = rtpDest.getVideoHost();
        // Single-stream destinations are described in mode 1, all others in mode -1.
        int rtspMode = rtpDest.isStream()?1:-1;
        boolean isInterleaved = rtpDest.isRTPWrapped();
        boolean isMulticast = rtpDest.isMulticast();
        int ttl = rtpDest.getTTL();
        
        if (host == null)
        	host = videoHost;
        if (host == null)
        	host = audioHost;
        if (audioHost == null)
        	audioHost = host;
        if (videoHost == null)
        	videoHost = host;
        
		RTPSession rtspSession = null;
		String sdpData = null;
		
		try
		{
	        IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			
			// add a session
			RTPSessions sessions = rtpContext.getSessions();
            // The session joins the context's session list before any stream setup, so it stays
            // registered if a later step fails.
            String nextSessionId = sessions.getNextSessionId();
            rtspSession = new RTPSession(nextSessionId);
            sessions.addSession(rtspSession);
            
            String fullName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
            
            // setup stream
            RTPStream rtpStream = new RTPStream(rtpContext, fullName);
            rtpStream.setRTSP(true);
            rtpStream.setMode(1);
            rtpStream.setOutHost(host);
            rtspSession.addRTSPStream(rtpStream);
            rtspSession.setAppInstance(appInstance);
            
            rtpStream.setAppName(appInstance.getApplication().getName());
            rtpStream.setAppInstanceName(appInstance.getName());
            
            // Splits a possible extension off the stream name, passing a fixed extension string;
            // the bare name is used both for the stream and for its logging name.
            String[] decodedNames = ModuleUtils.decodeStreamExtension(streamName, JSON.subSequence("", 13+106));
            String decodedStreamName = decodedNames[0];
            String decodedExt = decodedNames[1];
            rtpStream.setStreamName(decodedStreamName);
            rtpStream.setStreamNameLogging(decodedStreamName);
            rtpStream.setStreamExt(decodedExt);
            rtpStream.setCheckSSRC(false);
            rtpStream.setCheckIpAddr(true);
            
            // notify listeners that a session is created
            sessions.notifySessionCreate(appInstance, rtspSession);
            
            // create stream
            RTPRequestStatus status = new RTPRequestStatus();
            
            // The session is marked as describing before describe runs; describe's text is what
            // the returned push session carries, and the stream is created only if it does not
            // exist after describe.
            rtspSession.setDescribe(true);
            sdpData = rtpStream.describe(rtspSession, rtspMode, status);
            if (!rtpStream.streamExists())
            	rtpStream.createStream(status, appInstance);
            
            // Track setup, playback and idle registration all happen only if the stream exists at
            // this point; otherwise the session is returned without them.
            if (rtpStream.streamExists())
            {
				RTPTrack track = rtpStream.getStreamTrack();
				
				// The transport text starts with one of two fixed values, chosen by whether the
				// stream has a single combined track, followed by one of two chosen by multicast.
				String transport = ((track!=null)?Base64.regionMatches(2- -16, ""):JSON.subSequence("", 86-19))+"" + (isMulticast?JSON.subSequence("", 648/174):JSON.subSequence("", 25-43)) + "";
				
				if (track != null)
				{
					// The client port range is the configured port and the next one, for example
					// 10000 and 10001 for stream port 10000.
					track.setup(status, transport + Base64.regionMatches(33+106, "")+streamPort+""+(streamPort+1));
					track.setRTPWrapped(isInterleaved);
					// RTCP is turned off for the single track only when not interleaved; the
					// separate audio and video tracks below keep their RTCP setting.
					if (!isInterleaved)
						track.setRTCP(false);
		            if (isMulticast)
		            {
		            	// The single track sends to the main host, while separate tracks use the
		            	// resolved video and audio hosts.
		            	track.setOutHost(host);
		            	track.setRTPTTL(ttl);
		            	track.setRTCPTTL(ttl);
		            }
				}
				else
				{
					// Without a single track, the video and audio tracks are each set up if
					// present, each with its own port pair.
					track = rtpStream.getVideoTrack();
					if (track != null)
					{
						track.setup(status, transport + Base64.regionMatches(95+11, "")+videoPort+""+(videoPort+1));
						track.setRTPWrapped(isInterleaved);
			            if (isMulticast)
			            {
			            	track.setOutHost(videoHost);
			            	track.setRTPTTL(ttl);
			            	track.setRTCPTTL(ttl);
			            }
					}
					
					track = rtpStream.getAudioTrack();
					if (track != null)
					{
						track.setup(status, transport + Base64.regionMatches(873/203, "")+audioPort+""+(audioPort+1));
						track.setRTPWrapped(isInterleaved);
			            if (isMulticast)
			            {
			            	track.setOutHost(audioHost);
			            	track.setRTPTTL(ttl);
			            	track.setRTCPTTL(ttl);
			            }
					}
				}

				// Every named track is started before the stream itself is played.
				for(String trackName : rtpStream.getTrackNames())
				{
					track = rtpStream.getTrack(trackName);
					track.play(status, false);
				}

            	rtpStream.play(status);		
            	rtpStream.getMetadataPacket();
            	
                // The handler stays registered with the host's idle workers until stopRTPPull
                // unregisters it.
                RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);
                rtspSession.setIdleHandler(idleHandler);
                vhost.getIdleWorkers().registerIdleClient(idleHandler);
            }
		}
		catch(Exception e)
		{
			// Failures are logged as warnings; a session already registered is still wrapped and
			// returned below.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.subSequence("", 783/160), e);
		}
		
		if (rtspSession != null)
		{
			rtpPushSession = new RTPPushPublishSession();
			rtpPushSession.setRTPSession(rtspSession);
			rtpPushSession.setSDPData(sdpData);
		}
		return rtpPushSession;
	}
	
	/**
	 * Writes a codec configuration packet, a header followed by the decoder config bytes, to the
	 * track's media stream as one audio or video packet at the given timecode. Audio headers are
	 * two bytes with codecId in the high nibble and 0xf in the low one, so codecId 10 gives 0xAF;
	 * video headers are five bytes with 1 in the high nibble and codecId in the low one, so 7
	 * gives 0x17. codecId is expected in 0 to 15, as it is not masked.
	 */
	public static void writeCodecConfig(RTPTrack track, int codecId, long timecode, byte[] decoderConfig)
	{
		try
		{
			byte frameHeader[] = null;
			
			if (track.isAudio())
			{
				frameHeader = new byte[2];
				frameHeader[0] = (byte)((codecId<<4)|0xf);
				frameHeader[1] = 0; 				
			}
			else
			{
				frameHeader = new byte[5];
				frameHeader[0] = (byte)((1<<4)|codecId);
				frameHeader[1] = 0;
				frameHeader[2] = 0;
				frameHeader[3] = 0;
				frameHeader[4] = 0;
			}
			
			// The declared size covers header plus config, for example 2 + 4 = 6 bytes for audio
			// with a four-byte config.
			int codecConfigSize = decoderConfig.length + frameHeader.length;
			IMediaStream stream = track.getRTPStream().getStream();
			// Nothing is written when the track's RTPStream has no media stream; failures such as
			// a null decoderConfig are caught and logged.
			if (stream != null)
			{
				// Timecode and total size are set before the packet is started, then header and
				// config are appended, and their lengths add up to that size.
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(codecConfigSize);
					stream.startAudioPacket();
					stream.addAudioData(frameHeader, 0, frameHeader.length);
		    		stream.addAudioData(decoderConfig, 0, decoderConfig.length);
					
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(codecConfigSize);
					stream.startVideoPacket();
					stream.addVideoData(frameHeader, 0, frameHeader.length);
		    		stream.addVideoData(decoderConfig, 0, decoderConfig.length);
				}						
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches(-57-1, ""), e);
		}
	}
	
	/**
	 * Same output as the overload that takes a codec id, except that audio always gets header byte
	 * 0xAF and video takes the track's own codec id.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] decoderConfig)
	{
		try
		{
			byte frameHeader[] = null;
			
			if (track.isAudio())
			{
				frameHeader = new byte[2];
				frameHeader[0] = (byte)0xAF;
				frameHeader[1] = 0; 				
			}
			else
			{
				// A track reporting -1 is written with 7, the value formatH264CodecConfigPacket
				// puts in its header's low nibble; other ids are masked to their low four bits.
				int videoCodecId = track.getVideoCodecId();
				if (videoCodecId == -1)
					videoCodecId = 7;
				
				frameHeader = new byte[5];
				frameHeader[0] = (byte)((1<<4)|(videoCodecId&0xf));
				frameHeader[1] = 0;
				frameHeader[2] = 0;
				frameHeader[3] = 0;
				frameHeader[4] = 0;
			}
			
			int codecConfigSize = decoderConfig.length + frameHeader.length;
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(codecConfigSize);
					stream.startAudioPacket();
					stream.addAudioData(frameHeader, 0, frameHeader.length);
		    		stream.addAudioData(decoderConfig, 0, decoderConfig.length);
					
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(codecConfigSize);
					stream.startVideoPacket();
					stream.addVideoData(frameHeader, 0, frameHeader.length);
		    		stream.addVideoData(decoderConfig, 0, decoderConfig.length);
				}						
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.subSequence("", -41- -55), e);
		}
	}	

	/**
	 * Same as the first overload with the codec id as the last argument; here too the codec id is
	 * not masked.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] decoderConfig, int codecId)
	{
		try
		{
			byte frameHeader[] = null;
			
			if (track.isAudio())
			{
				frameHeader = new byte[2];
				frameHeader[0] = (byte)((codecId<<4)|0xf);
				frameHeader[1] = 0; 				
			}
			else
			{
				frameHeader = new byte[5];
				frameHeader[0] = (byte)((1<<4)|codecId);
				frameHeader[1] = 0;
				frameHeader[2] = 0;
				frameHeader[3] = 0;
				frameHeader[4] = 0;
			}
			
			int codecConfigSize = decoderConfig.length + frameHeader.length;
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(codecConfigSize);
					stream.startAudioPacket();
					stream.addAudioData(frameHeader, 0, frameHeader.length);
		    		stream.addAudioData(decoderConfig, 0, decoderConfig.length);
					
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(codecConfigSize);
					stream.startVideoPacket();
					stream.addVideoData(frameHeader, 0, frameHeader.length);
		    		stream.addVideoData(decoderConfig, 0, decoderConfig.length);
				}						
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.subSequence("", -48-11), e);
		}
	}	

	/**
	 * Registers one depacketizer item in the context's list for each matching element under the
	 * streaming config node. Elements lacking a name or class child are skipped, and a name
	 * already in the list gets a numeric suffix. An item is stored only when the factory returns
	 * an instance. Any exception ends the scan, keeping items already added, and is logged as an
	 * error.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element streamingConfigNode)
    {
	    try
	    {
			XPath xpathEngine = XMLUtils.newXPathFactory().newXPath();

			String packetizersXPath = JSON.subSequence("", 836/124);
			// The three XPath expressions are compiled once and reused for every element.
			XPathExpression DepacketizersExp = xpathEngine.compile(packetizersXPath);
			XPathExpression depPropsExp = xpathEngine.compile(JSON.subSequence("", 115+121));
			XPathExpression depParamsExp = xpathEngine.compile(JSON.subSequence("", 37+89));
              
            NodeList depNodes = (NodeList) DepacketizersExp.evaluate(streamingConfigNode, XPathConstants.NODESET);
            if (depNodes != null)
            {
	            for (int i = 0; i < depNodes.getLength(); i++) 
	            {
	    			Element depConfigElement = (Element) depNodes.item(i);
	    			Node nameNode = XMLUtils.getNodeByTagName(depConfigElement, JSON.subSequence("", 35*43));

	    			Node classNode = XMLUtils.getNodeByTagName(depConfigElement, Base64.regionMatches(39-3, ""));
	    			Node descriptionNode = XMLUtils.getNodeByTagName(depConfigElement, JSON.subSequence("", 1310/249));
	    			
	        		RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();
	        		IRTPDePacketizer dePacketizer = null;
	    			// The description child is optional; name and class are both required.
	    			if (nameNode != null && classNode != null)
	    			{
	    				String name = XMLUtils.getNodeValue(nameNode);
	    				String packetizerclass = XMLUtils.getNodeValue(classNode);
	    				String description = null;
	    				if (descriptionNode != null)
	    					description = XMLUtils.getNodeValue(descriptionNode);
	    				
        				// On a name clash, counters from 1 upward are appended until the list has
        				// no such entry, so a second element with an existing name gets 1 and a
        				// third gets 2.
        				if (dePacketizerList.exists(name))
        				{
	    		    		for(int steps=1;;steps++)
	    		    		{
	    		    			// find an unused depacketizer name
	    		    			String newName = name+""+steps+"";
	            				if (!dePacketizerList.exists(newName))
	            				{
	            					name = newName;
	            					break;
	            				}
	    		    		}
        				}
	            		
	            		RTPDePacketizerItem item = new RTPDePacketizerItem(name, packetizerclass);
	            		if (description != null)
	            			item.setDescription(description);
	            		
	            		WMSProperties moduleProps = item.getProperties();
	            		
					    // Parameters are loaded into the item's property set first and properties
					    // second, into the same set.
					    NodeList cnodes = (NodeList) depParamsExp.evaluate(depConfigElement, XPathConstants.NODESET);
					    if (cnodes != null)
					    	XMLUtils.loadConfigProperies(cnodes, moduleProps);	
	
					    NodeList pnodes = (NodeList) depPropsExp.evaluate(depConfigElement, XPathConstants.NODESET);
					    if (pnodes != null)
					    	XMLUtils.loadConfigProperies(pnodes, moduleProps);	
	
	                    dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, item);
		            	// The instance is set on the item even when null, but only a non-null
		            	// instance puts the item in the list.
		            	item.setInstance(dePacketizer);
		            	
		        		if (dePacketizer != null)
		        		{
		        			dePacketizerList.put(name, item);
		        			// This debug output is logged under the MediaWriterUtils logger, not
		        			// this class's own.
		        			if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
		        			{
		        				WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(item.toString());
		        			}
		        		}
	    			}
	            }
            }
            else
            {
			    // Reached only when the node-set evaluation yields null; the error text includes
			    // the XPath used.
			    WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.subSequence("", 21+126)+packetizersXPath+Base64.regionMatches(32- -32, ""));
            }
	    }
	    catch (Exception e)
	    {
		    WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(33*23, ""), e);
	    }
    }
    
    /**
     * Parses an XML config file and loads depacketizers from its root element into the context.
     * Returns true once the document has parsed, even if no depacketizer loaded, because
     * loadDePacketizers handles its own errors. A missing file returns false without logging; any
     * other failure, a null name included, is logged and returns false.
     */
    public static boolean loadConfigFile(RTPContext rtpContext, String configFile)
    {
        boolean result = false;
        try
        {
        	// External general and parameter entities and external DTD loading are turned off
        	// before the builder is made, so parsing does not fetch outside content.
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities or DTDs
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	Document document = null;
        	
            // A name with this prefix is read as a classpath resource through VHost's class, after
            // removing as many leading characters as the second fixed string has; other names go
            // to the parser as a URI.
            if (configFile.startsWith(Base64.regionMatches(899/167, ""))) 
            {
                // A resource that is not found gives a null stream, which the parser rejects with
                // an IllegalArgumentException that ends in the general catch below.
                document = builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.subSequence("", 53+68).length()))); 
            }
            else
            {
            	document = builder.parse(configFile);
            }
            
			XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
    			Element elem = document.getDocumentElement();
    			// get version
    			XMLUtils.getVersion(elem);
    			
    			loadDePacketizers(rtpContext, elem);
    			result = true;
			}
        }
        catch(FileNotFoundException e)
        {
        	// a missing file is not logged
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches(118+40, "")+configFile+JSON.subSequence("", 144/34), e);
        }
        return result;
    }

    /**
     * Parses without an application instance, so no stream context or properties are applied.
     */
    public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String streamInfoData)
	{
    			return decodeStreamInfo(null, rtpContext, streamName, streamInfoData);
	}
    /**
     * Parses without a stream context.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String streamInfoData)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, streamInfoData);
	}    
    /**
     * Builds an RTPStream from line-based description text. Session-level lines set stream info,
     * attributes and defaults, and a track-start line opens a new RTPTrack that later lines fill
     * until the next track-start or the end. Each track gets the raw text of its lines as announce
     * data. Afterwards, default codec details are filled in for audio and video tracks that lack
     * them, and codec config is extracted from the collected track info. streamInfoData must not
     * be null.
     */
    public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String streamInfoData)
    {
    	RTPStream rtpStream = new RTPStream(rtpContext, streamName);
    	
        // Both the stream context and property initialization need an application instance; a
        // context passed without one is ignored.
        if (appInstance != null)
        {
            if (rtpStreamContext != null)
            	rtpStream.setRTPStreamContext(rtpStreamContext);
            
            rtpStream.initProperties(appInstance);
        }
		
		// The logger is kept only when debug is enabled, so the check is made once and each line
		// is traced only then.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		RTPTrack curTrack = null;
        // Collects raw lines for the current track; it is reset only when a previous track is
        // closed, so session-level lines before the first track become part of that track's
        // announce data.
        String curAnnounceData = "";
        // Set by a session-level connection line with a positive TTL and applied to tracks opened
        // after it; tracks opened earlier keep their own TTL.
        int defaultTTL = -1;
        
		// A first replacement and then bare carriage returns are turned into line feeds, so
		// carriage-return endings split the same way as line-feed ones.
		String[] lines = streamInfoData.replace(Base64.regionMatches(29*43, ""), "\n").replace("\r", "\n").split("\n");
		for(int nline=0;nline<lines.length;nline++)
		{
			String line = lines[nline].trim();
			if (logger != null)
				logger.debug(JSON.subSequence("", 531/119) + line);
			
			// A track-start line closes the current track, if any, and opens a new one; since the
			// branches are else-if, a line matching an earlier prefix never reaches a later
			// branch.
			if (line.startsWith(Base64.regionMatches(39-15, "")))
			{
				if (curTrack != null)
				{
					curTrack.setAnnounceData(curAnnounceData);
        			// A track that still carries this fixed id when closed is given another fixed
        			// id, chosen by whether it is video or audio.
        			if (curTrack.getTrackId().equals(JSON.subSequence("", 105+64)))
        			{
        				if (curTrack.isVideo())
        					curTrack.setTrackId(Base64.regionMatches(16-59, ""));
        				if (curTrack.isAudio())
        					curTrack.setTrackId(Base64.regionMatches(91+28, ""));
        			}
					rtpStream.addTrack(curTrack);
					curAnnounceData = "";
				}
            	curTrack = new RTPTrack(JSON.subSequence("", 5+77));
            	curTrack.setStream(rtpStream);
            	
        		// set defaults
        		if (defaultTTL > 0)
        		{
					curTrack.setRTPTTL(defaultTTL);
					curTrack.setRTCPTTL(defaultTTL);
        		}
	        		
				// The text after the first two characters is split into fields; the first field,
				// lowercased, sets track type 8 or type 9, or turns RTCP off, according to its
				// prefix.
				String[] params = line.substring(2).split(JSON.subSequence("", 37*47));
				String sampleType = params[0].trim().toLowerCase();
	            if (sampleType.startsWith(Base64.regionMatches(45*11, "")))
	            {
	            	curTrack.setTrackType(8);
	            }
	            else if (sampleType.startsWith(Base64.regionMatches(-53- -33, "")))
	            {
	            	curTrack.setTrackType(9);
	            }
	            else if (sampleType.startsWith(JSON.subSequence("", 108+77)))
	            {
	            	curTrack.setRTCP(false);
	            }
	            
	            if (params.length > 1)
	            {
	                try
	                {
	                	// The second field's leading number is the RTP input port and the next
	                	// port is the RTCP one, for example 5004 and 5005; zero, negative or
	                	// unparseable values leave both unset.
	                	String[] ports = params[1].split("");
	                	int port = Integer.parseInt(ports[0]);
	                	if (port > 0)
	                	{
	                		curTrack.setRTPInPortNum(port);
	                		curTrack.setRTCPInPortNum(port+1);
	                	}
	                }
	                catch(Exception e)
	                {
	                }
	            }
	            
	            // The fourth field, when present, is the mmap type; negative or unparseable values
	            // are ignored.
	            if(params.length > 3)
	            {
	                int mmap = -1;
	
	                try
	                {
	                	mmap = Integer.parseInt(params[3].trim());
	                }
	                catch(Exception e)
	                {
	                }
	            	if (mmap >= 0)
	            		curTrack.setMMapType(mmap);
	            }
			}
            else if(line.startsWith(JSON.subSequence("", 105-94)))
            {
            	String lang = null;
                int sepIdx = line.indexOf("");
                if (sepIdx >= 0)
                	lang = line.substring(sepIdx+1).trim();
            	if (lang != null)
            		rtpStream.setMPEGTSAudioLanguage(lang);
            }
            else if(line.startsWith(JSON.subSequence("", 407/92)))
            {
            	// Bitrates are stored only when positive; an unparseable value is ignored.
            	int bitRate = -1; 
                int sepIdx = line.indexOf("");
                if (sepIdx >= 0)
                {
	            	try
	                {
	                	bitRate = Integer.parseInt(line.substring(sepIdx+1).trim());
	                }
	                catch(Exception e){};
                }
            	if (bitRate > 0)
            		rtpStream.setMPEGTSAudioBitrate(bitRate);
            }
            else if(line.startsWith(Base64.regionMatches(98+60, "")))
            {
            	int bitRate = -1; 
                int sepIdx = line.indexOf("");
                if (sepIdx >= 0)
                {
	            	try
	                {
	                	bitRate = Integer.parseInt(line.substring(sepIdx+1).trim());
	                }
	                catch(Exception e){};
                }
            	if (bitRate > 0)
            		rtpStream.setMPEGTSVideoBitrate(bitRate);
            }
            else if (line.startsWith(JSON.subSequence("", 70+99)) || line.startsWith(Base64.regionMatches(-2- -20, "")) || line.startsWith(JSON.subSequence("", -49- -20)))
            {
            	// The three PID prefixes share parsing: a value with a two-character prefix is
            	// read in base 16, so digits 100 after it give 256, and otherwise base 10. Only
            	// values of zero or more are stored, as video PID, audio PID or program id
            	// according to the line's prefix.
            	int pid = -1;
                int sepIdx = line.indexOf("");
                if (sepIdx >= 0)
                {
                	String pidStr = line.substring(sepIdx+1).trim();
                	int radix = 10;
                	if (pidStr.startsWith(Base64.regionMatches(1252/254, "")))
                	{
                		radix = 16;
                		pidStr = pidStr.substring(2);
                	}
                		
	            	try
	                {
	                	pid = Integer.parseInt(pidStr, radix);
	                }
	                catch(Exception e){};
                }
            	if (pid >= 0)
            	{
            		if (line.startsWith(JSON.subSequence("", 37*37)))
                		rtpStream.setMPEGTSVideoPID(pid);
            		else if (line.startsWith(Base64.regionMatches(39-5, "")))
                		rtpStream.setMPEGTSAudioPID(pid);
            		else if (line.startsWith(JSON.subSequence("", 43*47)))
                		rtpStream.setMPEGTSProgramID(pid);
            	}
            }
            else if (line.startsWith(JSON.subSequence("", 53*33)))
            {
            	// Map lines are ignored before the first track.
            	if (curTrack != null)
            	{
            		int sepIdx = line.indexOf("");
            		if (sepIdx >= 0)
            			line = line.substring(sepIdx+1);
            		
            		// The first space-separated token is the map type, stored as -1 if not a
            		// number; the last token is split into encoding name, timescale and, for audio
            		// tracks only, channel count.
            		String[] mapParts = line.split(" ");
            		if (mapParts.length > 0)
            		{
            			int mapType = -1;
            			try
            			{
            				mapType = Integer.parseInt(mapParts[0].trim());
            			}
            			catch(Exception e){}
            			curTrack.setRTPMapType(mapType);
            		}
            		if (mapParts.length > 1)
            		{
            			String[] encoding = mapParts[mapParts.length-1].trim().split(JSON.subSequence("", 73-18));
            			if (encoding.length > 0)
            			{
            				curTrack.addTrackInfo(JSON.subSequence("", 19*37), encoding[0]);
            				curTrack.setSampleType(encoding[0]);
            				// An encoding name with this prefix turns RTCP off for the track.
            				if (encoding[0].startsWith(Base64.regionMatches(251/36, "")))
            					curTrack.setRTCP(false);
            			}
            			if (encoding.length > 1)
            			{
            				curTrack.addTrackInfo(JSON.subSequence("", -61+68), encoding[1]);
            				try
            				{
            					curTrack.setTimescale(Integer.parseInt(encoding[1]));
            				}
            				catch(Exception e){}
            			}
            			if (curTrack.isAudio() && encoding.length > 2)
            			{
            				curTrack.addTrackInfo(JSON.subSequence("", 9*57), encoding[2]);
            				try
            				{
            					curTrack.setChannelCount(Integer.parseInt(encoding[2]));
            				}
            				catch(Exception e){}
            			}
            		}
            	}
            }
            else if (line.startsWith(JSON.subSequence("", -65- -42)))
            {
            	if (curTrack != null)
            	{
            		// Format parameters start after the first space and are split on a fixed
            		// separator; each non-empty parameter with a key split is stored in track info
            		// with its key lowercased and both sides trimmed, and parameters without one
            		// are dropped.
            		int sepIdx = line.indexOf(" ");
            		if (sepIdx >= 0)
            		{
            			String[] formatParams = line.substring(sepIdx+1).trim().split(Base64.regionMatches(-35- -52, ""));
            			for(int paramIdx=0;paramIdx<formatParams.length;paramIdx++)
            			{
            				String param = formatParams[paramIdx].trim();
            				if (param.length() != 0)
            				{
            					int valueIdx = param.indexOf("");
            					if (valueIdx >= 0)
            						curTrack.addTrackInfo(param.substring(0, valueIdx).trim().toLowerCase(), param.substring(valueIdx+1).trim());
            				}
            			}
            		}
            	}
            }
            else if (line.startsWith(Base64.regionMatches(-82+98, "")))
            {
            	if (curTrack != null)
            	{
            		// The track id is set to the raw text after the split, without trimming it.
            		int sepIdx = line.indexOf("");
            		if (sepIdx >= 0)
            			curTrack.setTrackId(line.substring(sepIdx+1));
            	}
            }
            else if (line.startsWith(Base64.regionMatches(-45-16, "")))
            {
            	if (curTrack != null)
            	{
            		int sepIdx = line.indexOf("");
            		if (sepIdx >= 0)
            		{
            			String data = line.substring(sepIdx+1).trim();
            			curTrack.addTrackInfo(JSON.subSequence("", -63- -4), data);
            		}
            	}
            }
            else if (line.startsWith(Base64.regionMatches(-13-57, "")))
            {
            	if (curTrack != null)
            	{
            		int sepIdx = line.indexOf("");
            		if (sepIdx >= 0)
            		{
            			// The second part is read as width and height; if the width parses but the
            			// height does not, only the width is set.
            			String[] sizeParts = line.substring(sepIdx+1).trim().split(Base64.regionMatches(44+95, ""));
            			if (sizeParts.length >= 2)
            			{
            				String[] dimensions = sizeParts[1].split(JSON.subSequence("", -61-62));
            				if (dimensions.length >= 2)
            				{
            					try
            					{
            						curTrack.setFrameWidth(Integer.parseInt(dimensions[0]));
            						curTrack.setFrameHeight(Integer.parseInt(dimensions[1]));
            					}
            					catch(Exception e){}
            				}
            			}
            		}
            	}
            }
            else if (line.startsWith(Base64.regionMatches(90-54, "")))
            {
            	// upper 32 bits of the SSRC
            	long ssrc = 0L;
            	// Replaces the upper 32 bits and keeps the lower ones: a stored 0xABCD with a
            	// value of 1 gives 0x10000ABCD. A value that fails to parse is applied as 0,
            	// clearing the upper half.
            	int sepIdx = line.indexOf("");
            	if (sepIdx >= 0)
            	{
            		// Only the first token is read, in base 16 when it has a two-character prefix.
            		String[] ssrcParts = line.substring(sepIdx+1).trim().split(Base64.regionMatches(85-28, ""));
            		if (ssrcParts.length > 0)
            		{
            			int radix = 10;
            			if (ssrcParts[0].startsWith(Base64.regionMatches(13- -48, "")))
            			{
            				radix = 16;
            				ssrcParts[0] = ssrcParts[0].substring(2);
            			}
            			try
            			{
            				ssrc = Long.parseLong(ssrcParts[0], radix);
            			}
            			catch(Exception e){}
            			if (curTrack != null)
            				curTrack.setSSRC((curTrack.getSSRC()&0xffffffffL)+(ssrc<<32));
            		}
            	}
            }
            else if (line.startsWith(JSON.subSequence("", -58- -14)))
            {
            	// lower 32 bits of the SSRC
            	long ssrc = 0L;
            	// Replaces the lower half and keeps the upper one; a value wider than 32 bits adds
            	// into the upper half, and an unparseable one sets the lower half to 0.
            	int sepIdx = line.indexOf("");
            	if (sepIdx >= 0)
            	{
            		String[] ssrcParts = line.substring(sepIdx+1).trim().split(Base64.regionMatches(5*45, ""));
            		if (ssrcParts.length > 0)
            		{
            			int radix = 10;
            			if (ssrcParts[0].startsWith(JSON.subSequence("", 9*33)))
            			{
            				radix = 16;
            				ssrcParts[0] = ssrcParts[0].substring(2);
            			}
            			try
            			{
            				ssrc = Long.parseLong(ssrcParts[0], radix);
            			}
            			catch(Exception e){}
            			if (curTrack != null)
            				curTrack.setSSRC((curTrack.getSSRC()&~0xffffffffL)+ssrc);
            		}
            	}
            }
            else if (line.startsWith(Base64.regionMatches(651/202, "")))
            {
            	// Sets the whole SSRC, or 0 when the value does not parse.
            	long ssrc = 0L;
            	int sepIdx = line.indexOf("");
            	if (sepIdx >= 0)
            	{
            		String[] ssrcParts = line.substring(sepIdx+1).trim().split(JSON.subSequence("", 439/114));
            		if (ssrcParts.length > 0)
            		{
            			int radix = 10;
            			if (ssrcParts[0].startsWith(Base64.regionMatches(927/138, "")))
            			{
            				radix = 16;
            				ssrcParts[0] = ssrcParts[0].substring(2);
            			}
            			try
            			{
            				ssrc = Long.parseLong(ssrcParts[0], radix);
            			}
            			catch(Exception e){}
            			if (curTrack != null)
            				curTrack.setSSRC(ssrc);
            		}
            	}
            }
            else if (curTrack == null && line.startsWith(Base64.regionMatches(656/215, "")))
            {
            	// Lines in this group reach stream info only while no track is open; inside a
            	// track they fall through to the later branches, and the text is stored only when
            	// not empty.
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(-30- -46, ""), data);
            }
            else if (curTrack == null && line.startsWith(JSON.subSequence("", -25- -4)))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            	{
            		rtpStream.addStreamInfo(JSON.subSequence("", 635/120), data);
            		// Origin fields are split on a fixed separator: field 1 is the session id and
            		// field 2 the version, each stored as -1 if not a number, and field 5 is the
            		// session address.
            		String[] originParts = data.split(JSON.subSequence("", -5-6));
            		if (originParts.length > 1)
            		{
            			long sessionId = -1L;
            			try
            			{
            				sessionId = Long.parseLong(originParts[1]);
            			}
            			catch(Exception e){}
            			rtpStream.setStreamSessionId(sessionId);
            		}
            		if (originParts.length > 2)
            		{
            			long sessionVersion = -1L;
            			try
            			{
            				sessionVersion = Long.parseLong(originParts[2]);
            			}
            			catch(Exception e){}
            			rtpStream.setStreamSessionVersion(sessionVersion);
            		}
            		if (originParts.length > 5)
            			rtpStream.setStreamSessionIp(originParts[5]);
            	}
            }
            else if (curTrack == null && line.startsWith(Base64.regionMatches(53*13, "")))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(33- -43, ""), data);
            }
            else if (curTrack == null && line.startsWith(JSON.subSequence("", 82+64)))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(1042/185, ""), data);
            }
            else if (curTrack == null && line.startsWith(Base64.regionMatches(21*39, "")))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(765/217, ""), data);
            }
            else if (curTrack == null && line.startsWith(Base64.regionMatches(29- -14, "")))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(-31-6, ""), data);
            }
            else if (curTrack == null && line.startsWith(Base64.regionMatches(7- -27, "")))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(63*53, ""), data);
            }
            else if (line.startsWith(Base64.regionMatches(-40-22, "")))
            {
            	String data = line.substring(2).trim();
            	if (curTrack == null)
            	{
            		if (data.length() > 0)
            		{
            			rtpStream.addStreamInfo(Base64.regionMatches(40+27, ""), data);
            			// Session-level connection: the third field is the host, and any text
            			// after a split in it is a TTL; a parsed TTL of 16 becomes the default TTL
            			// of every track opened later.
            			String[] connParts = data.split(Base64.regionMatches(550/167, ""));
            			if (connParts.length >= 3)
            			{
            				String connHost = connParts[2].trim();
            				int sepIdx = connHost.indexOf("");
            				String ttlStr = null;
            				if (sepIdx >= 0)
            				{
            					ttlStr = connHost.substring(sepIdx+1);
            					connHost = connHost.substring(0, sepIdx);
            				}
            				if (ttlStr != null)
            				{
            					int ttl = -1;
            					try
            					{
            						ttl = Integer.parseInt(ttlStr);
            					}
            					catch(Exception e){}
            					// becomes the default TTL for tracks that follow
            					if (ttl > 0)
            						defaultTTL = ttl;
            				}
            				rtpStream.setHost(connHost);
            			}
            		}
            	}
            	else
            	{
            		// Inside a track the same fields set the track's host and its RTP and RTCP
            		// TTL, and the raw text is stored in track info when not empty.
            		String[] connParts = data.split(Base64.regionMatches(494/108, ""));
            		if (connParts.length >= 3)
            		{
            			String connHost = connParts[2].trim();
            			int sepIdx = connHost.indexOf("");
            			String ttlStr = null;
            			if (sepIdx >= 0)
            			{
            				ttlStr = connHost.substring(sepIdx+1);
            				connHost = connHost.substring(0, sepIdx);
            			}
            			if (ttlStr != null)
            			{
            				int ttl = -1;
            				try
            				{
            					ttl = Integer.parseInt(ttlStr);
            				}
            				catch(Exception e){}
            				if (ttl > 0)
            				{
            					curTrack.setRTPTTL(ttl);
            					curTrack.setRTCPTTL(ttl);
            				}
            			}
            			curTrack.setHost(connHost);
            		}
            		if (data.length() > 0)
            			curTrack.addTrackInfo(Base64.regionMatches(12- -7, ""), data);
            	}
            }
            else if (line.startsWith(Base64.regionMatches(47-46, "")))
            {
            	if (curTrack != null)
            	{
            		int sepIdx = line.indexOf("");
            		if (sepIdx >= 0)
            		{
            			line = line.substring(sepIdx+1).trim();
            		}
            		try
            		{
            			// The value is shifted left by 10, multiplying it by 1024, so 500 becomes
            			// 512000; with no split position the whole line is parsed instead.
            			curTrack.setBitrate(Integer.parseInt(line) << 10);
            		}
            		catch (Exception e){}
            	}
            }
            else if (line.startsWith(Base64.regionMatches(61+83, "")))
            {
            	String data = line.substring(2).trim();
	            if (data.length() > 0)
	            {
	            	// This line type goes to stream info before the first track and to the current
	            	// track's info afterwards.
	            	if (curTrack == null)
	            		rtpStream.addStreamInfo(JSON.subSequence("", 74+35), data);
	            	else
	            		curTrack.addTrackInfo(Base64.regionMatches(57+10, ""), data);
	            }
            }
            else if (curTrack == null && line.startsWith(JSON.subSequence("", 576/149)))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(JSON.subSequence("", 33-19), data);
            }
            else if (curTrack == null && line.startsWith(JSON.subSequence("", 80+126)))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(13*39, ""), data);
            }
            else if (curTrack == null && line.startsWith(Base64.regionMatches(56-31, "")))
            {
            	String data = line.substring(2).trim();
            	if (data.length() > 0)
            		rtpStream.addStreamInfo(Base64.regionMatches(1+3, ""), data);
            }
            else if (line.startsWith(Base64.regionMatches(-37-57, "")))
            {
            	if (curTrack != null)
            	{
	            	String data = line.substring(2).trim();
	            	int sepIdx = data.indexOf("");
	            	if (sepIdx >= 0)
	            	{		            
	            		// Transport lines matter only inside a track: a first part ending with a
	            		// fixed suffix marks the track interleaved, and later parts with a given
	            		// prefix carry a channel number or a pair.
	            		String[] trackTransports = data.substring(sepIdx+1).trim().split(Base64.regionMatches(116-35, ""));
	            		if (trackTransports[0].endsWith(JSON.subSequence("", 51-18)))
	            		{
	            			curTrack.setInterleaved(true);
	            			
	            			for(int tparamidx=1;tparamidx<trackTransports.length;tparamidx++)
	            			{
	    	            		String trackTransportsData = trackTransports[tparamidx].trim();
	        	            	if (trackTransportsData.startsWith(Base64.regionMatches(43*27, "")))
	        	            	{
	        	            		sepIdx = trackTransportsData.indexOf("");
	        	            		if (sepIdx >= 0)
	        	            		{
	        	            			String str = trackTransportsData.substring(sepIdx+1);
	        	            			
	        	            			sepIdx = str.indexOf("");
	        	            			// A pair needs its split after at least one character and
	        	            			// sets the RTP and RTCP input ports; a single number sets
	        	            			// only the RTP one, and parse failures leave the ports
	        	            			// unchanged.
	        	            			if (sepIdx > 0)
	        	            			{
	        	            				try
	        	            				{
	        	            					int iRtp = Integer.parseInt(str.substring(0,sepIdx));
	        	            					int iRtcp = Integer.parseInt(str.substring(sepIdx+1));
	        	            					
	        	            					curTrack.setRTPInPortNum(iRtp);
	        	            					curTrack.setRTCPInPortNum(iRtcp);
	        	            				}
	        	            				catch(Exception e)
	        	            				{
	        	            				}
	        	            			}
	        	            			else
	        	            			{
	        	            				try
	        	            				{
	        	            					int p = Integer.parseInt(str);
	        	            					curTrack.setRTPInPortNum(p);
	        	            				}
	        	            				catch(Exception e)
	        	            				{
	        	            				}
	        	            			}
	        	            		}
	        	            	}
	            			}
	            		}
	            	}
            	}
            }
            else if (line.startsWith(JSON.subSequence("", 43*25)))
            {
            	String data = line.substring(2).trim();
	            if (data.length() != 0)
	            {
		            String key=null;
		            String value=null;
	            	int sepIdx = data.indexOf("");
	            	if (sepIdx >= 0)
	            	{
	            		// Attributes split at the first position into a trimmed key and value;
	            		// with no split the whole text is the key and the value is null, and the
	            		// pair goes to the current track's info or to the stream's attributes.
	            		key = data.substring(0, sepIdx).trim();
	            		value = data.substring(sepIdx+1).trim();
	            	}
	            	else
	            	{
	            		key = data;
	            		value = null;
	            	}
	            	
	            	if (curTrack != null)
	            		curTrack.addTrackInfo(key, value);
	            	else
	            		rtpStream.addStreamAttribute(key, value);
	            }
            }

            // Every line, matched or not, is added in trimmed form to the current announce data
            // after its branch runs.
            curAnnounceData += line + "\n";
		}
		// The last track is closed here, since no later track-start line closes it.
		if (curTrack != null)
		{
			curTrack.setAnnounceData(curAnnounceData);
			if (curTrack.getTrackId().equals(JSON.subSequence("", 90+33)))
			{
				if (curTrack.isVideo())
					curTrack.setTrackId(Base64.regionMatches(50+49, ""));
				if (curTrack.isAudio())
					curTrack.setTrackId(Base64.regionMatches(536/161, ""));
			}
			rtpStream.addTrack(curTrack);
		}
		
		RTPTrack track = null;
		
		track = rtpStream.getAudioTrack();
		if (track != null)
        {
			int mmapType = track.getMMapType();
			int trackType = track.getTrackType();
			String fmtpInfo = track.getTrackInfo(JSON.subSequence("", 429/119));
			// Audio of type 8 with mmap type 0 and no format info gets fixed track info entries, a
			// fixed sample type, timescale 8000 and one channel.
			if (trackType == 8 && (mmapType == 0 && fmtpInfo == null))
			{
				track.addTrackInfo(Base64.regionMatches(388/126, ""), "");
				track.addTrackInfo(JSON.subSequence("", 280/93), "");
				track.addTrackInfo(Base64.regionMatches(27+54, ""), "");
				track.setSampleType(JSON.subSequence("", 41*61));
				track.setTimescale(8000);
				track.setChannelCount(1);
			}
        }

		track = rtpStream.getVideoTrack();
		if (track != null)
        {
			int mmapType = track.getMMapType();
			int trackType = track.getTrackType();
			String fmtpInfo = track.getTrackInfo(Base64.regionMatches(111+124, ""));
			
			// Video of type 9 with mmap type 33 and no format info gets fixed track info entries,
			// a fixed sample type and timescale 90000.
			if (trackType == 9 && (mmapType == 33 && fmtpInfo == null))
			{
				track.addTrackInfo(JSON.subSequence("", -43- -26), "");
				track.addTrackInfo(Base64.regionMatches(120-72, ""), "");
				track.setSampleType(Base64.regionMatches(29- -30, ""));
				track.setTimescale(90000);
			}
        }
		
		// Runs after the defaults above so that the filled-in track info is included.
		rtpStream.extractCodecConfigFromTrackInfo();

		return rtpStream;
    }
    
    /**
     * Wraps the H.264 codec config built from the parameter sets in a video packet header
     * 
     * @param paramsSPS SPS param set
     * @param paramsPPS Set of PPS param sets
     * @param AVCProfile AVCProfile override
     * @return packet data or null
     */
	public static byte[] formatH264CodecConfigPacket(byte[] paramsSPS, List<byte[]> paramsPPS, byte[] AVCProfile)
	{
		// Stays null only if the builder returns null; the builder below returns an array or
		// throws, for example on a null SPS.
		byte[] packetData = null;
    	
		byte[] codecConfigData = formatH264CodecConfig(paramsSPS, paramsPPS, AVCProfile);
		if (codecConfigData != null)
		{
	    	// Five header bytes precede the config: the first is 7 + (1 << 4) = 0x17, the value
	    	// the two-argument writeCodecConfig builds for a video track with codec id 7, and the
	    	// other four are zero; a 25-byte config gives a 30-byte packet.
	    	packetData = new byte[5+codecConfigData.length];
	    	packetData[0] = (byte)(7+(1<<4));
	    	packetData[1] = 0;
	    	packetData[2] = 0;
	    	packetData[3] = 0;
	    	packetData[4] = 0;
	    	
	    	System.arraycopy(codecConfigData, 0, packetData, 5, codecConfigData.length);
		}		
		return packetData;
	}

    /**
     * Builds the H.264 codec config from the parameter sets
     * 
     * @param paramsSPS SPS param set
     * @param paramsPPS Set of PPS param sets
     * @param AVCProfile AVCProfile override
     * @return codec config data
     */
	public static byte[] formatH264CodecConfig(byte[] paramsSPS, List<byte[]> paramsPPS, byte[] AVCProfile)
	{
		byte[] flvMetadata = null;

		// Eight fixed bytes (version, three profile bytes, two flag bytes, two-byte SPS length)
		// plus the SPS, one PPS count byte, and two length bytes plus data per PPS; a 10-byte SPS
		// with one 4-byte PPS gives 8 + 10 + 1 + 6 = 25.
		int size = 8+paramsSPS.length+1;
		Iterator<byte[]> iter = paramsPPS.iterator();
		while(iter.hasNext())
		{
			byte[] paramPPS = iter.next();
			size += 2+paramPPS.length;
		}

		flvMetadata = new byte[size];
		
		// The layout follows the AVC decoder configuration record, starting with version 1.
		flvMetadata[0] = 1;
		
		int offset = 1;
		
        boolean gotOverride = false;
        // An override of at least three bytes supplies the profile, compatibility and level bytes;
        // otherwise they come from SPS bytes 1 to 3, so the SPS must then be at least four bytes
        // long.
        if (AVCProfile != null && AVCProfile.length >= 3)
        {
            flvMetadata[offset+0] = AVCProfile[0];
            flvMetadata[offset+1] = AVCProfile[1];
            flvMetadata[offset+2] = AVCProfile[2];
            gotOverride = true;
        }
        
        if (!gotOverride)
        {
            flvMetadata[offset+0] = paramsSPS[1];
            flvMetadata[offset+1] = paramsSPS[2];
            flvMetadata[offset+2] = paramsSPS[3];
        }

        offset += 3;
		
		// 0xFF sets the reserved bits and a NAL length size field of 3, meaning four-byte lengths.
		flvMetadata[offset] = (byte)255;
		offset++;
		
		// 1 ORed with 0xE0 gives 0xE1: the reserved bits plus a count of one SPS.
		flvMetadata[offset] = (byte)1;
		flvMetadata[offset] |= 0xE0;
		offset++;

		// insert the SPS
		flvMetadata[offset++] = (byte)((paramsSPS.length>>8)&0xFF);
		// Lengths are written big-endian in two bytes, so each SPS and PPS must be at most 65535
		// bytes.
		flvMetadata[offset++] = (byte)(paramsSPS.length&0xFF);
		System.arraycopy(paramsSPS, 0, flvMetadata, offset, paramsSPS.length);
		offset += paramsSPS.length;

		// insert the PPS list
		flvMetadata[offset++] = (byte)(paramsPPS.size()&0xFF);
		// The count byte keeps only the low eight bits of the list size; each PPS follows its own
		// two-byte big-endian length.
		iter = paramsPPS.iterator();
		while(iter.hasNext())
		{
			byte[] paramPPS = iter.next();
			flvMetadata[offset++] = (byte)((paramPPS.length>>8)&0xFF);
			flvMetadata[offset++] = (byte)(paramPPS.length&0xFF);
			System.arraycopy(paramPPS, 0, flvMetadata, offset, paramPPS.length);
			offset += paramPPS.length;
		}

		// Returns only the record, without the five-byte header that formatH264CodecConfigPacket
		// adds.
		return flvMetadata;
	}
}
