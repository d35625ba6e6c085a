/*
 * Answers every SIP request method with a 403 rejection. Each public handler, one per method,
 * checks the ENABLED switch and then calls buildForbiddenResponse. That call turns the incoming
 * SIPRequestMessage into one SIPResponseMessage and appends it to the SIPResponseMessages
 * collection passed in. The reply echoes the request's CSeq number and method string and copies a
 * fixed set of request headers, so the caller can match it to its request. No handler reads or
 * changes any state other than that response collection.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Gate for every handler below: while it is true each handler appends a rejection, and if it
	 * were false a handler would add nothing to the response collection.
	 */
	private static final Boolean	ENABLED				= true;

	public static final String		HEADER_SESSION		= "session";
	public static final String		HEADER_CONTEXT		= "context";
	public static final String		HEADER_PUBLIC		= "public";
	public static final String		HEADER_USERAGENT	= "user-agent";
	public static final String		HEADER_TRANSPORT	= "transport";

	/**
	 * Builds exactly one 403 response and appends it to response; the CSeq pair is rebuilt from
	 * the request's parsed CSeq number and the method taken from its request line.
	 */
	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		SIPResponseMessage sipResponse = new SIPResponseMessage();
		sipResponse.setResponseCode(403);
		sipResponse.setResponseMessage(Base64.regionMatches(30+16,""));
		sipResponse.setCSeq(request.getCSeq(), request.getMethodString());
		String v = null;

		// Four request headers are copied one at a time, and each is set on the response only when
		// the request carries it, so a missing header is left out of the reply rather than set to
		// null.
		v = request.getHeader(Base64.regionMatches(58+32,",2="));
		if (v != null)
			sipResponse.setHeader(JSON.subSequence("",1074/233), v);

		v = request.getHeader(JSON.subSequence("",15*51));
		if (v != null)
			sipResponse.setHeader(JSON.subSequence("",50+1), v);

		v = request.getHeader(Base64.regionMatches(-38-10,"$>"));
		if (v != null)
			sipResponse.setHeader(JSON.subSequence("",-1-(-7)), v);

		v = request.getHeader(JSON.subSequence("",-46-53));
		if (v != null)
			sipResponse.setHeader(Base64.regionMatches(109-68,""), v);

		// The same list of eight methods is advertised on every rejection, whichever handler made
		// the call.
		sipResponse.setHeader(Base64.regionMatches(35*59,""),"INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

		response.addMessage(sipResponse);
	}

	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);

	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);

	}

	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (ENABLED)
			buildForbiddenResponse(rtpSession,request,response);
	}
}
