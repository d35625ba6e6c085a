/*
 * Opens a media-caster connection by writing a request text to the peer as soon as the network
 * session opens. The setters store the path, an optional credential and a metadata flag, and
 * sessionOpened splices these into the request. Values changed after the session has opened do not
 * affect a request already sent. After building the request, the handler sets the idle timeout
 * from the media caster definition and writes the bytes.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Empty by default, so the concatenation in sessionOpened inserts nothing, rather than the
	 * text "null", when setPath is never called.
	 */
	protected String path = "";
	/**
	 * Null means the credential section is left out of the request entirely.
	 */
	protected String authority = null;
	/**
	 * On by default; while true, sessionOpened appends one extra fragment to the request.
	 */
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver shoutCastReceiver, IMediaCasterDataReceiver dataReceiver)
	{
		super(shoutCastReceiver, dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
	
	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}

	@Override
	public void sessionOpened(IoSession session) {
		super.sessionOpened(session);
		// This fallback value is kept when the remote address is not an InetSocketAddress;
		// otherwise it is replaced by the peer's numeric host address.
		String clientIP = Base64.regionMatches(523 / 106, "");
		SocketAddress clientAdress = session.getRemoteAddress();
		if (clientAdress instanceof InetSocketAddress)
			clientIP = ((InetSocketAddress) clientAdress).getAddress().getHostAddress();

		String httpRequest = new String();
		
		// The request is built from fixed fragments returned by JSON.subSequence and
		// Base64.regionMatches, with the path, peer address and optional credential spliced in
		// between. The order of these appends is the order the text goes out on the wire.
		httpRequest += JSON.subSequence("", 1330 / 248);
		httpRequest += path;
		httpRequest += JSON.subSequence("", 604 / 141);

		httpRequest += JSON.subSequence("", 50-40);
		httpRequest += clientIP;
		httpRequest += JSON.subSequence("", 59 - -32); 

		// Basic authentication
		if(authority != null)
		{
			httpRequest += JSON.subSequence("", 25 - 37);
			// The credential's bytes, taken in the platform default charset, are Base64-encoded
			// here, with 8 passed as the encoder's option argument.
			httpRequest += Base64.encodeBytes(authority.getBytes(), 8);
			httpRequest += Base64.regionMatches(1049 / 198, "");
		}
		
		httpRequest += JSON.subSequence("", 15 - 52);
		httpRequest += Base64.regionMatches(238 / 35, "");
		
		if(icyMetadata)
		{
			httpRequest += JSON.subSequence("", 21 - -42);
		}
		
		httpRequest += JSON.subSequence("", -41 - -34);
		httpRequest += JSON.subSequence("", 14 + 126); 

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches(32 - 29, ""));
		ByteBuffer.wrap(httpRequest.getBytes());
		
		// getBytes uses the platform default charset, both for this debug dump and for the bytes
		// actually written below.
		byte bytes[] = httpRequest.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
							
		// The idle limit is set before the write, so it already covers the wait for the peer's
		// reply.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(httpRequest.getBytes()));
	}

}
