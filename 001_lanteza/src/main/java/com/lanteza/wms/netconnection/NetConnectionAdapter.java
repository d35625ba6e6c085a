/*
 * Runs one RTMP packet for a connection, driven by a handshake state kept on the connection. In
 * state 0 it writes an opening handshake and moves to state 1. In state 1 it gathers the peer's
 * reply, answers with either a WOWZ or a plain handshake, and moves to state 2. Later packets go
 * to NetConnectionProcessData.processNextRequest. Unless a call returns early, it then writes
 * queued response functions and any publisher's media to the response stream and updates the byte
 * counters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter {

	public static void service(INetConnection inetConnection, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		try
		{
			// State 0 means nothing has been sent yet and 1 means the peer's reply is awaited; any
			// other value skips straight to request processing.
			int handshake = inetConnection.getHandshake();
			if (handshake == 0)
			{
				OutputStream os = resp.getOutputStream();
				// Byte 0 holds the version byte 0x03, and slots from 1 onward take a copied
				// handshake template.
				byte handshakeBytes[] = new byte[1537];
		    	handshakeBytes[0] = 0x03;
				IServer server = Server.getInstance();
				if (((Server)server).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.subSequence("", 1315 / 205) + server.isInitiateWOWZConnections());
		    	// Which template is copied depends only on whether the server is set to initiate
		    	// WOWZ connections.
		    	if (server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, handshakeBytes, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
		    	else
		    		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeBytes, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
		    	
            	os.write(handshakeBytes);

		    	// The next call reads incoming data as the peer's handshake reply.
		    	inetConnection.setHandshake(1);
			}
			else	
			{
				// Incoming bytes are counted before the handshake check, so handshake traffic is
				// included in the totals.
				int sz = req.getContentLength();
				int pos = req.getHeaderLength();
				ByteBuffer rawRequest = req.getBody();
	
				((NetConnection)inetConnection).incrementTotalInBytes(sz);
				
				if (handshake == 1)
				{
					// An empty packet in state 1 returns at once, and nothing queued is written on
					// this call.
					if (sz == 0)
						return;
	
					byte[] rawBytes = readRequestBytes(inetConnection, rawRequest, pos, sz);
					// A short reply is stashed and joined to the next packet by readRequestBytes;
					// for example, 2000 bytes and then 1500 bytes give 3500 on the second call,
					// which passes this check.
					if (rawBytes.length < 3073)
					{
						inetConnection.setLeftOverData(rawBytes, 0, rawBytes.length);
						return;
					}
					else
					{						
						OutputStream os = resp.getOutputStream();
						
						// The version is read from offset 1, past the first byte; a value of 1 or
						// more selects the WOWZ session path.
						int wowzServerVersion=WOWZUtils.getWOWZServerVersion(rawBytes, 1);
						if (((Server)Server.getInstance()).debugWOWZProtocol)
							WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.subSequence("", 180 / 48) + wowzServerVersion);
						if (wowzServerVersion>=1)
						{//wowza server adapter match
							WOWZSession wowzSession=new WOWZSession(wowzServerVersion, 0);
							inetConnection.setProtocol(4);
							inetConnection.setWowzSession(wowzSession);

							// The output stream gets the same protocol and session as the
							// connection before the handshake reply is written through it.
							IFasterByteArrayOutputStream.setProtocol(os, 4);
							IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
							os.write(RequestConnectHandshake.generateWOWZClientHandshake(rawBytes, 1));
						}
						else
							os.write(RequestConnectHandshake.generateClientHandshake(rawBytes, 1));
	
						inetConnection.setHandshake(2);
						
	                    // The handshake bytes are used up, so zeroing sz skips request processing
	                    // for this packet.
	                    sz = 0;
	                    
	                    // The handshake callback runs once the reply is sent, with a null request
	                    // and null arguments.
	                    INetConnectionCallResult r = inetConnection.getHandshakeResult();
	                    if (r != null)
	                    	r.onResult(inetConnection, null, null);
					}
				}
		
				if (sz > 0)
				{
					inetConnection.setLastValidateTime(System.currentTimeMillis());
					
					// Calls left in this list after processing are only logged as an error.
					List pendingCalls = new ArrayList();
	
					NetConnectionProcessData.processNextRequest(inetConnection, rawRequest, pos, sz, pendingCalls);
					
					if (pendingCalls.size() > 0)
					{
						WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.subSequence("", 261 / 58)+pendingCalls.size());
					}
					
				    // The packet, ping timeout and idle ping checks run only when a packet with
				    // data was processed.
				    inetConnection.packetComplete();
					inetConnection.checkPingTimeout();				    
					inetConnection.checkLastIdlePing();
				
					long totalInBytes = inetConnection.getTotalInBytes();
					// When total input passes the threshold, the threshold is raised and one
					// ResponseFunction holding an empty byte array is queued.
					if (totalInBytes > inetConnection.getNextConfirmBytesReceived())
					{
						inetConnection.incrementNextConfirmBytesReceived();
						ResponseFunction callInfo = new ResponseFunction(inetConnection);
						
						byte[] rawBytes = new byte[]{};
						callInfo.addBytes(rawBytes);
						inetConnection.getRespFunctions().add(callInfo);
					}
				
					inetConnection.setLastValidateTime(System.currentTimeMillis());
				}
					
				int totalOutBytes = 0;

				// The stream is set each call to the connection's current protocol, which is 4
				// once a WOWZ handshake has been accepted.
				OutputStream os = resp.getOutputStream();
				IFasterByteArrayOutputStream.setProtocol(os, inetConnection.getProtocol());
				IFasterByteArrayOutputStream.setWOWZSession(os, inetConnection.getWowzSession());
				
				ResponseFunctions pendingFunctions = inetConnection.getRespFunctions();
				// Queued functions are written in chunks of the connection's send chunk size, and
				// the bytes written count toward totalOutBytes.
				if (pendingFunctions.isPending())
					totalOutBytes += pendingFunctions.output(os, inetConnection.getSendChunkSize());
	
	
				INetConnectionPublisher mediaPlayer = inetConnection.getPublishHandler();
				if (mediaPlayer != null)
				{
					// The publisher writes media to the same stream; the fresh eight-element array
					// is not read again here.
					int mediaActualSentBytes = mediaPlayer.play(inetConnection, os, new long[8]);
					totalOutBytes += mediaActualSentBytes;
					((NetConnection)inetConnection).incrementMediaOutBytes(mediaActualSentBytes, 1L);
				}
	
				((NetConnection)inetConnection).incrementTotalOutBytes(totalOutBytes);
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and swallowed, so the caller always sees a normal return.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.regionMatches(17 * 9, ""), ex);
		}
	}

	/**
	 * Returns any stashed leftover bytes followed by sz body bytes read from pos, and releases
	 * rawRequest, which must not be read afterward.
	 */
	private static byte[] readRequestBytes(INetConnection inetConnection, ByteBuffer rawRequest, int pos, int sz)
	{
		byte[] rawBytes = null;

		// Get request data
		byte[] leftOverData = inetConnection.getLeftOverData();
		// Clearing the stash before copying means leftover bytes are used only once.
		inetConnection.clearLeftOverData();

		// Pending data from the previous request
		if (leftOverData != null)
		{
			// Read request data from input buffer
			rawBytes = new byte[leftOverData.length + sz];
			System.arraycopy(leftOverData, 0, rawBytes, 0, leftOverData.length);
			rawRequest.position(pos);
			// New bytes go after the leftover bytes, so the order of arrival is kept.
			rawRequest.get(rawBytes, leftOverData.length, sz);
		}
		else
		{
			// Read request data from input buffer
			rawBytes = new byte[sz];
			rawRequest.position(pos);
			rawRequest.get(rawBytes);
		}
		
		// Releasing the MINA buffer here means callers work only on the returned copy.
		rawRequest.release();
		return rawBytes;
	}
}
