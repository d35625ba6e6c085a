package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest
	implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * State for one nonce issued to HTTP clients: the time of creation or last successful use, the
	 * last client nonce, and the highest nonce count accepted so far.
	 */
	class HTTPProviderSessions
	{
		long lastAccess = -1;
		String nonce = NOUNCEKEY;
		String cNonce = NOUNCEKEY;
		long nonceCount = 0;

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;

			this.touch();
		}

		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}

		// a nonce count must grow with each use of the nonce, else the request is a replay
		public synchronized boolean acceptNonceCount(String nc)
		{
			try
			{
				// nc is parsed as hex. For example, a first request with 00000001 gives 1 > 0 and
				// is accepted, and sending 00000001 again gives 1 <= 1 and is rejected. A null or
				// non-hex nc throws NumberFormatException and is also rejected.
				long count = Long.parseLong(nc, 16);
				if (count <= nonceCount)
					return false;
				nonceCount = count;
				return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}

		public void touch()
		{
			lastAccess = System.currentTimeMillis();
		}

		/**
		 * True once more than HTTPPROVIDERTIMEOUT ms (600000) have passed since the last touch;
		 * touched at 1000 and checked at 601001 gives 600001 > 600000, so it has timed out.
		 */
		public boolean isTimeout()
		{
			if (System.currentTimeMillis() - lastAccess > HTTPPROVIDERTIMEOUT)
				return true;
			return false;
		}
	}
	
	
	private AuthenticationItem authenticationItem = null;
    private boolean authenticated = false;
	/**
	 * Configured opaque value; when set it is also used as the realm for response computation,
	 * taking precedence over the client's realm.
	 */
	private String opaque = null;
	private java.io.File passwordFile = null;
	/**
	 * Nonce of the most recent RTSP challenge; each createChallenge call replaces it, so only the
	 * latest challenge can be answered.
	 */
	private String nonce = null;

	// http session stuff
	public static final int HTTPPROVIDERTIMEOUT = 600000;		// 10 minute timeout
	/**
	 * Maps each issued HTTP nonce to its session; every access is synchronized on the map because
	 * request threads and the pooled trim task both reach it.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	public static final int TRIMTIME = 5000; // schedule a trim every 5 seconds
	/**
	 * Stays -1 until the first HTTP request, which only records the time and schedules nothing.
	 */
	private long lastTrimTime = -1;
	public static final String NOUNCEKEY = "";
	/**
	 * Set only by the application-instance init; when present it takes precedence over the
	 * password file.
	 */
	private String providerClass = null;
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		opaque = this.authenticationItem.getProperties().getPropertyStr(JSON.subSequence("", 69 + 70), opaque);
	
        providerClass = this.authenticationItem.getProperties().getPropertyStr(JSON.subSequence("", 394 / 70), providerClass);
        
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(JSON.subSequence("", -5 - 13), null);
        // Application instance properties can override the item's path; each lookup passes the
        // path found so far as its default, so the last key present wins.
        passwordFilePath = appInstance.getProperties().getPropertyStr(JSON.subSequence("", 19 * 11), passwordFilePath);
        passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.regionMatches(22 + 87, ""), passwordFilePath);
        if(passwordFilePath != null)
        {
    		Map<String, String> vars = new HashMap<String, String>();
    		IVHost vhost = appInstance.getVHost();
    		vars.put(JSON.subSequence("", 687 / 112), vhost.getName());
    		vars.put(JSON.subSequence("", 13 * 35), vhost.getHomePath());
    		vars.put(Base64.regionMatches(829 / 192, ""), appInstance.getApplication().getName());
    		vars.put(Base64.regionMatches(35 - -29, ""), appInstance.getName());
    		// Placeholders in the path are expanded with the vhost name, vhost home path,
    		// application name and instance name gathered above.
    		String expPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, vars);
    		passwordFile = new java.io.File(expPasswordFilePath);
        }
	}
	
	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{       
		this.authenticationItem = authenticationItem;
		opaque = this.authenticationItem.getProperties().getPropertyStr(JSON.subSequence("", -26 - 29), opaque);
		
		// Only the item's properties are read here and providerClass stays unset, so vhost-level
		// checking can only use a password file; expansion gets just the vhost name and home path.
		String passwordFilePath = this.authenticationItem.getProperties().getPropertyStr(JSON.subSequence("", 61 * 27), null);
        if(passwordFilePath != null)
        {
    		Map<String, String> vars = new HashMap<String, String>();
    		vars.put(Base64.regionMatches(37 + 90, ""), vhost.getName());
    		vars.put(JSON.subSequence("", 63 * 3), vhost.getHomePath());
    		String expPasswordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, vars);
    		passwordFile = new java.io.File(expPasswordFilePath);
        }
	}

	/**
	 * Builds the RTSP challenge header value from a fixed prefix, then the opaque part when
	 * configured, then a fresh nonce that is also stored in this.nonce for the next
	 * authenticateRTSP call.
	 */
	private final String createChallenge(String remoteIP)
	{
		String authHeader = JSON.subSequence("", 75 - 65);

		// append opaque
		String opaqueStr = "";
		if (opaque != null)
		{
			if (opaqueStr.length() > 0)
			{
				opaqueStr += JSON.subSequence("", 15 + 54);
			}
			opaqueStr += Base64.regionMatches(1 + 23, "");
			opaqueStr += opaque + "";
		}

		// separate the opaque part from the nonce
		if (opaqueStr.length() > 0)
		{
			opaqueStr += Base64.regionMatches(5 * 33, "");
		}

		// The nonce hashes the client IP, the current time, two random longs in hex and a fixed
		// string, so repeated challenges to the same address still differ.
		nonce = MD5DigestUtils.generateHash(remoteIP + "" + System.currentTimeMillis() + "" + Long.toHexString(nonceRandom.nextLong()) + Long.toHexString(nonceRandom.nextLong()) + "" + JSON.subSequence("", 44 + 29));

		opaqueStr += Base64.regionMatches(65 + 124, "");
		opaqueStr += nonce + "";

		authHeader += opaqueStr;

		return authHeader;
	}

	/*
	 * Remove optional quotes from quoted-string values.
	 */
	private final String unquote(String text)
	{
		return parseQuotedValue(text, false);
	}

	/**
	 * In non-strict mode, text that does not start with a quote is returned unchanged. Otherwise
	 * the first and last characters are dropped without checking them, so "abc" in quotes gives
	 * abc. Text of length two or less, or empty text, gives an empty string.
	 */
	private final String parseQuotedValue(String text, boolean strict)
	{
		if (text.length() > 0 && text.charAt(0) != '"' && !strict)
		{
			// Parse a non-quoted value
			return text;
		}

		// Strip the enclosing characters
		if (text.length() > 2)
		{
			return text.substring(1, text.length() - 1);
		}
		return new String();
	}


	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Once authenticated, further calls succeed without checking again.
		if (authenticated)
			return true;

		boolean bAuthenticated = false;

		String headerValue = request.getHeader(JSON.subSequence("", 66 + 31));
		if (headerValue != null)
		{
			headerValue = headerValue.trim();
			if (headerValue.toLowerCase().startsWith(JSON.subSequence("", 127 / 42)))
			{
				headerValue = headerValue.substring(7);
			}

			headerValue = headerValue.trim();

			String pragmas[] = HTTPUtils.splitPragmas(headerValue);

			String username = null;
			String realm = null;
			String nonce = null;
			String uri = null;
			String nc = null;
			String qop = null;
			String response = null;
			String cnonce = null;

			// The method value comes from a request header; if it is absent, credentials are never
			// checked and a challenge is sent.
			String method = request.getHeader(Base64.regionMatches(788 / 208, ""));

			for(int i=0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;

				// parsing stops at the first pragma without a value
				int idx = pragma.indexOf('=');
				if (idx < 0)
					break;

				String token = pragma.substring(0, idx).trim();
				String value = pragma.substring(idx + 1).trim();

				// Token names are matched exactly and case-sensitively, and a repeated token
				// overwrites the earlier value. Only the realm is parsed in strict mode.
				if (Base64.regionMatches(-51 - 42, "").equals(token))
				{
					username = unquote(value);
				}

				if (JSON.subSequence("", 378 / 120).equals(token))
				{
					realm = parseQuotedValue(value, true);
				}

				if (JSON.subSequence("", -24 - 16).equals(token))
				{
					nonce = unquote(value);
				}

				if (Base64.regionMatches(47 * 39, "").equals(token))
				{
					uri = unquote(value);
				}

				if (Base64.regionMatches(23 - -45, "").equals(token))
				{
					cnonce = unquote(value);
				}

				if (JSON.subSequence("", 1421 / 220).equals(token))
				{
					nc = unquote(value);
				}

				if (Base64.regionMatches(488 / 76, "").equals(token))
				{
					qop = unquote(value);
				}

				if (JSON.subSequence("", 53 * 59).equals(token))
				{
					response = unquote(value);
				}
			}
			
			IAuthenticateUsernamePasswordProvider authenticateUsernamePasswordProvider = null;
			// providerClass takes precedence over the password file; with neither configured there
			// is no password source.
			if(providerClass != null)
			{
				authenticateUsernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClass);
			}
			else
			{
				if(passwordFile != null)
				{
					authenticateUsernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
			}

			if(authenticateUsernamePasswordProvider != null)
			{
				authenticateUsernamePasswordProvider.setRTPSession(rtpSession);
				if (method != null)
				{
					if (qop != null)
					{
						if (username != null)
						{
							String password = authenticateUsernamePasswordProvider.getPassword(username);
							if(password != null)
							{
								// The configured opaque value is used as the realm when set; the
								// client's realm is used only otherwise.
								String usingRealm = opaque;
								if (usingRealm == null && realm != null)
								{
									usingRealm = realm;
								}
								
								if (usingRealm != null)
								{
									if (nonce != null && this.nonce != null)
									{
										// The client must echo the nonce from the latest challenge
										// this instance issued; no nonce count is tracked on this
										// path.
										if (nonce.equals(this.nonce))
										{
											String genResponse = MD5DigestUtils.generateAuth(method, qop, username, password, usingRealm, nonce, nc, uri, cnonce);
											if (genResponse != null)
											{
												if (genResponse.equals(response))
												{
													bAuthenticated = true;
													// Setting the instance flag makes every later call
													// return true at once, without parsing any headers.
													authenticated = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// With no provider available, the failure is logged together with the password
				// file, which may be null, and the request falls through to a 401 challenge.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.regionMatches(32 - -35, "")+passwordFile);
			}
		}

		if (!bAuthenticated)
		{
			// Set return status code
			RTPRequestStatus status = new RTPRequestStatus();
			// Any failure, including a missing header, gets a 401 with a new challenge carrying
			// the request's CSeq and session id; building that challenge replaces this.nonce.
			RTSPStatics.setStatus(status, 401);

			// Create response object
			RTSPResponseMessage message = new RTSPResponseMessage();
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());

			// Add/set headers
			message.setHeader(Base64.regionMatches(55 * 15, ""), createChallenge(request.getWMSSessionInfo().getIpAddress()));
			message.setCSeq(request.getCSeq());
			message.setSession(rtpSession.getSessionId());

			// Add response to response messages object
			responses.addMessage(message);
		}

		return bAuthenticated;
	}

	/**
	 * Returns a pair: index 0 is a new nonce and index 1 is the full header value holding the
	 * opaque part and that nonce. It leaves this.nonce untouched, and the caller registers index 0
	 * as an HTTP session.
	 */
	private final String[] newChallengeHeaders()
	{
		String authHeader[] = new String[2];

		authHeader[1] = Base64.regionMatches(25 + 22, "");

		// append opaque
		String opaqueStr = "";
		if (opaque != null)
		{
			if (opaqueStr.length() > 0)
			{
				opaqueStr += JSON.subSequence("", 870 / 207);
			}
			opaqueStr += Base64.regionMatches(35 * 7, "");
			opaqueStr += opaque + "";
		}

		// The nonce hashes the opaque value instead of a client address, plus the time, two random
		// longs and a fixed string.
		authHeader[0] = MD5DigestUtils.generateHash(opaque + "" + System.currentTimeMillis() + "" + Long.toHexString(nonceRandom.nextLong()) + Long.toHexString(nonceRandom.nextLong()) + "" + JSON.subSequence("", 14 - -53));

		// separate the opaque part from the nonce
		if (opaqueStr.length() > 0)
		{
			opaqueStr += JSON.subSequence("", 634 / 117);
		}

		opaqueStr += JSON.subSequence("", 662 / 111);
		opaqueStr += authHeader[0] + "";
		opaqueStr += JSON.subSequence("", 905 / 214);
		opaqueStr += JSON.subSequence("", -12 - -16);

		authHeader[1] += opaqueStr;

		return authHeader;
	}

	/**
	 * Hands run() to the vhost's handler pool when more than TRIMTIME ms have passed since the
	 * last hand-off. With the last hand-off at 10000, now = 15001 triggers a trim and now = 15000
	 * does not.
	 */
	private final void scheduleSessionTrim(IVHost vhost)
	{
		// trim the http list at most once every 5 seconds
		long nowtime = System.currentTimeMillis();

		if (lastTrimTime >= 0)
		{
			if ((nowtime - lastTrimTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);

				lastTrimTime = nowtime;
			}
		}
		else
		{
			lastTrimTime = nowtime;
		}
	}

	@Override
	public void run()
	{
		// copy the keys first so the map is only locked briefly for each session
		List<String> httpSessionList = new ArrayList<String>();

		synchronized (httpSessions)
		{
			httpSessionList.addAll(httpSessions.keySet());
		}

		for (String key : httpSessionList)
		{
			HTTPProviderSessions httpSession = null;
			synchronized (httpSessions)
			{
				httpSession = httpSessions.get(key);
				// A key already removed by another trim pass is skipped.
				if (httpSession == null)
					continue;

				// Only sessions idle longer than HTTPPROVIDERTIMEOUT are removed; sessions touched
				// within that window stay.
				if (httpSession.isTimeout())
				{
					httpSessions.remove(key);
				}
			}
		}
	}

	/**
	 * Success requires a nonce this instance issued and still holds, a matching response, and a
	 * higher nonce count; success then refreshes that session.
	 */
	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean bAuthenticated = false;

		// Trimming is scheduled before checking, so expired nonces are gone for later requests
		// rather than this one.
		scheduleSessionTrim(vhost);

		String headerValue = req.getHeader(Base64.regionMatches(49 - -59, ""));
		if (headerValue != null)
		{
			headerValue = headerValue.trim();
			if (headerValue.toLowerCase().startsWith(JSON.subSequence("", 93 + 70)))
			{
				headerValue = headerValue.substring(7);
			}

			headerValue = headerValue.trim();

			String pragmas[] = HTTPUtils.splitPragmas(headerValue);

			String username = null;
			String realm = null;
			String nonce = null;
			String uri = null;
			String nc = null;
			String qop = null;
			String response = null;
			String cnonce = null;

			// The method is upper-cased before the expected response is computed.
			String method = req.getHeader(JSON.subSequence("", 1215 / 226)).toUpperCase();

			for(int i=0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;

				// parsing stops at the first pragma without a value
				int idx = pragma.indexOf('=');
				if (idx < 0)
					break;

				String token = pragma.substring(0, idx).trim();
				String value = pragma.substring(idx + 1).trim();

				if (Base64.regionMatches(34 - -1, "").equals(token))
				{
					username = unquote(value);
				}

				if (Base64.regionMatches(21 * 43, "").equals(token))
				{
					realm = parseQuotedValue(value, true);
				}

				if (JSON.subSequence("", 12 - 45).equals(token))
				{
					nonce = unquote(value);
				}

				if (Base64.regionMatches(962 / 201, "").equals(token))
				{
					uri = unquote(value);
				}

				if (JSON.subSequence("", 49 - -14).equals(token))
				{
					cnonce = unquote(value);
				}

				if (Base64.regionMatches(31 * 55, "").equals(token))
				{
					nc = unquote(value);
				}

				if (JSON.subSequence("", 62 - 38).equals(token))
				{
					qop = unquote(value);
				}

				if (JSON.subSequence("", 43 * 33).equals(token))
				{
					response = unquote(value);
				}
			}

			IAuthenticateUsernamePasswordProvider authenticateUsernamePasswordProvider = null;
			if(providerClass != null)
			{
				authenticateUsernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClass);
			}
			else
			{
				if(passwordFile != null)
				{
					authenticateUsernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
			}
			
			if(authenticateUsernamePasswordProvider != null)
			{
				authenticateUsernamePasswordProvider.setVHost(vhost);

				if (method != null)
				{
					if (qop != null)
					{
						if (username != null)
						{
							String password = authenticateUsernamePasswordProvider.getPassword(username);
							if(password != null)
							{
								String usingRealm = opaque;
								if (usingRealm == null && realm != null)
								{
									usingRealm = realm;
								}

								if (usingRealm != null)
								{
									if (nonce != null)
									{
										HTTPProviderSessions httpSession = null;

										synchronized (httpSessions)
										{
											// The client's nonce must be one issued here and not
											// yet trimmed; an unknown nonce falls through to a new
											// challenge.
											httpSession = httpSessions.get(nonce);
										}

										if (httpSession != null)
										{
											String genResponse = MD5DigestUtils.generateAuthHTTP(method, qop, username, password, usingRealm, nonce, nc, uri, cnonce);
											if (genResponse != null)
											{
												// Because && short-circuits, the count is checked
												// only after the response matches, so a wrong
												// response never advances the stored count.
												if (genResponse.equals(response) && httpSession.acceptNonceCount(nc))
												{
													// A success refreshes the idle timer and records the
													// client nonce.
													httpSession.touch();
													httpSession.setCNonce(cnonce);
													bAuthenticated = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.subSequence("", 72 + 94)+passwordFile);
			}
		}

		if (!bAuthenticated)
		{
			resp.setResponseCode(401);

			// Add/set headers
			String[] authHeader = newChallengeHeaders();
			resp.setHeader(Base64.regionMatches(681 / 227, ""), authHeader[1]);

			synchronized (httpSessions)
			{
				// Each failure registers the new nonce as a session, so the map grows by one per
				// rejected request until trimmed.
				httpSessions.put(authHeader[0], new HTTPProviderSessions(authHeader[0]));
			}
		}

		return bAuthenticated;
	}
}
