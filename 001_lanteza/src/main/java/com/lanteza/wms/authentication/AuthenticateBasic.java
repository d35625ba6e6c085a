/*
 * Checks username/password credentials taken from an encoded request header for RTSP and HTTP
 * requests. One of the two init methods must run first: it reads the realm, the provider class
 * name and the password-file path from configuration. Each authenticate call decodes the header,
 * picks a password provider (a named provider class first, otherwise the cached password file),
 * compares passwords and, on failure, answers 401 with a challenge. A successful check sets the
 * instance-wide authenticated flag.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	
	/**
	 * Once set it is never cleared, so later RTSP checks on this instance are skipped.
	 */
	private boolean authenticated = false;
	
	/**
	 * Null means the challenge carries no realm part.
	 */
	private String realm = null;
	
	/**
	 * Set only when a password-file name was configured; used only if no provider class name is
	 * set.
	 */
	private File passwordFile = null;
	private String providerClassName = null;
	
	@Override
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// The current field values act as defaults, so an unset property leaves them null.
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.regionMatches(786 / 139, ""), realm);
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(JSON.subSequence("", 9 * 35), providerClassName);
		
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.regionMatches(78 + 16, ""), null);
		
		// The two application-instance properties are read in turn, so each non-null one replaces
		// the item's value and the second wins.
		passwordFileName = appInstance.getProperties().getPropertyStr(JSON.subSequence("", 1471 / 228), passwordFileName);
		passwordFileName = appInstance.getProperties().getPropertyStr(JSON.subSequence("", 1625 / 245), passwordFileName);
		if (passwordFileName != null)
		{
			// Aliases let the configured path refer to the vhost name, vhost home path,
			// application name and instance name; they are expanded before the File is built.
			Map<String, String> aliasMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			aliasMap.put(Base64.regionMatches(69 + 67, ""), vhost.getName());
			aliasMap.put(Base64.regionMatches(666 / 181, ""), vhost.getHomePath());
			aliasMap.put(JSON.subSequence("", 19 * 19), appInstance.getApplication().getName());
			aliasMap.put(Base64.regionMatches(857 / 151, ""), appInstance.getName());
	
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, aliasMap);
	
			passwordFile = new File(passwordFileName);
		}	
	}
	
	@Override
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// Only the realm and the password file are configured here; providerClassName keeps its
		// earlier value.
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.regionMatches(657 / 96, ""), realm);
		
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(JSON.subSequence("", -35 - 28), null);
		if (passwordFileName != null)
		{
			Map<String, String> aliasMap = new HashMap<String, String>();
			// Only vhost-level aliases exist here, since there is no application instance.
			aliasMap.put(JSON.subSequence("", 372 / 93), vhost.getName());
			aliasMap.put(JSON.subSequence("", 111 - 93), vhost.getHomePath());

			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, aliasMap);

			passwordFile = new File(passwordFileName);
		}	
	}
	
	// Builds the challenge header value, adding the realm when one is configured.
	private final String buildChallenge()
	{
		// The realm is appended only when configured; otherwise the base challenge is returned
		// unchanged.
		String challenge = JSON.subSequence("", 45 * 33);
		
		if (realm != null)
			challenge = challenge+Base64.regionMatches(33 * 31, "")+realm+"";

		return challenge;
	}
	 
	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		boolean result = false;
		// Short-circuits every later call on this instance after one success, without reading the
		// header again.
		if (authenticated)
			return true;
		
		String authHeader = request.getHeader(Base64.regionMatches(5 + 77, ""));

		if (authHeader != null)
		{
			authHeader = authHeader.trim();
	
			// When the lowercased header starts with the looked-up prefix, its first six
			// characters are removed before decoding.
			if (authHeader.toLowerCase().startsWith(Base64.regionMatches(57 + 121, ""))) 
				authHeader = authHeader.substring(6);
	
			byte[] authRaw = Base64.decode(authHeader.trim());
	
			String authStr = new String(authRaw);
			String username = null;
			String password = null;
			
			int index = authStr.indexOf("");
			if (index >= 0)
			{
				username = authStr.substring(0, index);
				password = authStr.substring(index+1);
			}
			else
				username = authStr;
			
			IAuthenticateUsernamePasswordProvider userPassProvider = null;
			// A configured provider class takes precedence over the password file; the provider is
			// looked up on every call.
			if (providerClassName != null)
				userPassProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				userPassProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);		

			if (userPassProvider != null)
			{
				// The provider gets the RTP session before any lookup.
				userPassProvider.setRTPSession(rtpSession);
				// With both parts present the supplied password must equal the stored one exactly;
				// a null stored password rejects.
				if (username != null && password != null)
				{
					String validPassword = userPassProvider.getPassword(username);
					if (validPassword != null)
					{
						if (validPassword.equals(password))
						{
							result = true;
							authenticated = true;
						}
					}
				}
				else
				{
					// Without a password the user is accepted only if it exists and has no stored
					// password.
					if (userPassProvider.userExists(username) && userPassProvider.getPassword(username) == null)
					{
						result = true;
						authenticated = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.regionMatches(106 + 104, "")+passwordFile);
		}
		
		if (!result)
		{
			// The 401 response copies the request's CSeq and the session id so the client can
			// match it, and it is queued on the responses rather than returned.
			RTPRequestStatus reqStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(reqStatus, 401);
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(reqStatus.getResponseCode());
			rtspResponse.setResponseMessage(reqStatus.getResponseMessage());
			rtspResponse.setHeader(JSON.subSequence("", 3 * 39), buildChallenge());

			rtspResponse.setCSeq(request.getCSeq());
			rtspResponse.setSession(rtpSession.getSessionId());
			
			responses.addMessage(rtspResponse);
		}
		
		return result;
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// Unlike authenticateRTSP, this method does not check the authenticated flag, so every
		// HTTP request is checked again.
		boolean result = false;
		
		String authHeader = request.getHeader(JSON.subSequence("", 54 - 21));

		if (authHeader != null)
		{
			authHeader = authHeader.trim();
	
			if (authHeader.toLowerCase().startsWith(JSON.subSequence("", 13 + 5)))
				authHeader = authHeader.substring(6);
	
			byte[] authRaw = Base64.decode(authHeader.trim());
	
			String authStr = new String(authRaw);
			String username = null;
			String password = null;
			
			int index = authStr.indexOf("");
			if (index >= 0)
			{
				username = authStr.substring(0, index);
				password = authStr.substring(index+1);
			}
			else
				username = authStr;
			
			IAuthenticateUsernamePasswordProvider userPassProvider = null;
			if (providerClassName != null)
				userPassProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				userPassProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);		

			if (userPassProvider != null)
			{
				// The HTTP path gives the provider the vhost rather than an RTP session.
				userPassProvider.setVHost(vhost);
				if (username != null && password != null)
				{
					String validPassword = userPassProvider.getPassword(username);
					if (validPassword != null)
					{
						if (validPassword.equals(password))
						{
							result = true;
							authenticated = true;
						}
					}
				}
				else
				{
					if (userPassProvider.userExists(username) && userPassProvider.getPassword(username) == null)
					{
						result = true;
						authenticated = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.subSequence("", 65 + 107)+passwordFile);
		}
		
		if (!result)
		{
			// On failure the challenge header is set on the response; the caller is expected to
			// send it.
			response.setResponseCode(401);
			response.setHeader(JSON.subSequence("", 1462 / 215), buildChallenge());
		}
		
		return result;
	}
}
