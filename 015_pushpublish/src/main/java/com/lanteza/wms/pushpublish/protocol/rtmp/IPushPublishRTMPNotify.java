/*
 * Declares callbacks that all take the PushPublishRTMPNetConnectionSession concerned, so one
 * listener can serve many connections. The connect, session and create/destroy callbacks carry
 * nothing else. Those named after server commands add the RequestFunction and AMFDataList of the
 * message, and onPublishHandlerPlay gets an OutputStream with an array of long timecodes.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

// listener of the steps of an RTMP push: connection, commands and their results, sessions
public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession session);
	public void onConnectSuccess(PushPublishRTMPNetConnectionSession session);
	public void onConnectFailure(PushPublishRTMPNetConnectionSession session);
	/**
	 * The AMFDataList holds the message's parameters as AMF values for the listener to read.
	 */
	public void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream os, long[] timecodes);
	/**
	 * onSessionIdle, onSessionOpened and onSessionClosed carry just the session, with no IoSession
	 * or reason passed separately.
	 */
	public void onSessionIdle(PushPublishRTMPNetConnectionSession session);
	public void onSessionOpened(PushPublishRTMPNetConnectionSession session);
	public void onSessionClosed(PushPublishRTMPNetConnectionSession session);
	public void onValidateSession(PushPublishRTMPNetConnectionSession session);
	/**
	 * onValidateSession carries only the session; this second call adds the boolean outcome of
	 * that check.
	 */
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean sessionValid);
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);
	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
}
