/*
 * Represents one UDP endpoint of an RTP track. It binds the configured in/out addresses through
 * the stream's UDP transport and passes received datagrams to the registered IRTPMessageHandler.
 * Responses go out through the transport session that the transport sets in sessionOpened and
 * clears in sessionClosed. bind and sendResponse read the stream, virtual host and application
 * through the track, so setTrack must come first. Whether responses go over UDP at all is decided
 * once, on the first response, through responseState.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	/**
	 * Must be set before getUDPTransport, bind or sendResponse, since each of them dereferences
	 * it.
	 */
	private RTPTrack track = null;

	private String inIpAddress = JSON.subSequence("", 59+108);
	private String outIpAddress = JSON.subSequence("", 41*7);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Given by the caller and used to pick which UDP transport the stream hands out. inMulticast
	 * and outMulticast are instead derived from the addresses.
	 */
	private boolean multicast = false;
	/**
	 * Applied to the transport only in bind, so a new value takes effect at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	/**
	 * sendMessage does nothing while this is null.
	 */
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	
	/** 
	 * 0 - not yet determined
	 * positive - forced RTSP interleaved play, responses are not sent over UDP
	 * negative - determined, responses are sent unless UDP output is blocked
	 **/
	private int responseState = 0;	
		
	/**
	 * Overwritten from the stream on every bind whenever the stream is present, replacing any
	 * earlier setBlockUDPOut value.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inipAddress, int inPort, String outipAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inipAddress;
		this.inPort = inPort;
		this.outIpAddress = outipAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		// Computed once from the constructor arguments.
		this.inMulticast = NetworkUtils.isAddressMulticast(inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	public int getInPort()
	{
		return inPort;
	}
	public int getOutPort()
	{
		return outPort;
	}
	
	public void bind(int maxPacketSize)
	{
		try
		{
			// Releasing the previous binding first means a port holds at most one bound address.
			if (boundAddress != null)
				unbind();
			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
			InetAddress ifaceAddress = null;

			// A bad interface property only logs a warning, and binding goes on with a null
			// interface address.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String addrStr = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches(36 - -46, ""), null);
					if (addrStr != null)
						ifaceAddress = InetAddress.getByName(addrStr);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.subSequence("", 27-7), e);
			}
			
			udpTransport.setMulticastInterfaceAddress(ifaceAddress);
			
			RTPUDPDatagramConfig datagramConfig = null;
			// A maxPacketSize of exactly 1 selects the incoming datagram config and any other
			// value the outgoing one; the value itself is still passed on to bind.
			if (maxPacketSize == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();

			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				blockUDPOut = rtpStream.isBlockUDPOut();
			}
			// If bind throws, boundAddress stays null, so a later unbind has nothing to release.
			boundAddress =  udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, maxPacketSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.regionMatches(19*27, ""), e);
		}
	}
	
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				getUDPTransport().unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.regionMatches(90+33, ""), e);
		}
		finally
		{
			// Cleared even when unbind throws, so the next bind does not try to release the same
			// address again.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	public void sendMessage(byte[] buff, int offset, int length)
	{
		// Errors from the outgoing connection are discarded without logging.
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(buff, offset, length);
		}
		catch (Exception e)
		{
		}
	}
	
	public void sendResponse(byte[] buff)
	{
		// buff must not be null, since its length is read here.
		sendResponse(buff, 0, buff.length, null);
	}
	
	public void sendResponse(byte[] buff, int offset, int length)
	{
		sendResponse(buff, offset, length, null);
	}
	
	public void sendResponse(byte[] buff, int offset, int length, SocketAddress destAddr)
	{
		// Uses the same monitor as sessionOpened and sessionClosed, so the session cannot be
		// cleared during a write.
		synchronized(this)
		{
			if (transportSession == null)
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.subSequence("", 117-15));
			else
			{
				// On the first call with a session (state 0), forced interleaved play sets state 1
				// and drops this and every later response; otherwise state becomes -1 and a
				// blocked port logs once. Calls in state -1 skip straight to the write.
				if (responseState >= 0)
				{
					if (responseState != 0)
						return;
					RTPStream rtpStream = track.getRTPStream();
					if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
					{
						responseState = 1;
						return;
					}
					responseState = -1;
					if (blockUDPOut)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.regionMatches(355/71, ""));
					}
				}
				try
				{
					// Past the block above the state is always -1, so the write happens only when
					// UDP output is not blocked.
					if (!blockUDPOut || responseState >= 0)
						transportSession.write(buff, offset, length, destAddr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.subSequence("", 57*7), e);
				}
			}
		}
	}


	@Override
	public synchronized void sessionOpened(IUDPTransportSession transportSession)
	{
		this.transportSession = transportSession;
		
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int deliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int deliveryCount = rtpStream.getUDPManagedDeliveryCount();
				// Delivery settings are attached only for MINA-backed sessions, and only when both
				// delay and count are positive.
				if (deliveryDelay > 0 && deliveryCount > 0 && transportSession instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.regionMatches(35*21, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + Base64.regionMatches(15*13, "") + deliveryCount + Base64.regionMatches(9-22, "") + deliveryDelay);
						RTPUDPTransportMinaSession udpSession = (RTPUDPTransportMinaSession)transportSession;
						udpSession.session.setAttribute(JSON.subSequence("", 25 - -28), new Integer(deliveryDelay));
						udpSession.session.setAttribute(Base64.regionMatches(18 - -25, ""), new Integer(deliveryCount));
					}
				}
			}
		}
	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession transportSession)
	{
		// After close, sendResponse only logs at debug level and drops the data.
		this.transportSession = null;
	}

	@Override
	public void handleMessage(SocketAddress srcAddr, Object message)
	{
		try
		{
			// A message that is not a MINA ByteBuffer throws ClassCastException, which is logged.
			// The handler gets the backing array from index 0 up to the limit, so the data must
			// start at the beginning of that array.
			ByteBuffer bbuff = (ByteBuffer)message;
			if (handler != null)
			{
				byte[] buff = bbuff.array();
				handler.handleMessage(srcAddr, buff, 0, bbuff.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.subSequence("", 25+33), e);
		}
	}
	public boolean isInMulticast()
	{
		return inMulticast;
	}
	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
