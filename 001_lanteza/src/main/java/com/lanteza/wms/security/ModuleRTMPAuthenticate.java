/*
 * Gates RTMP connections behind either a two-round salted challenge-response login or a
 * per-connection encrypted token. The choice depends on whether the client's reported player
 * version starts with one of the configured prefixes. onAppStart reads the settings, resolves the
 * password source and registers for idle callbacks, and onConnect then routes each client to
 * handleAuthRequest or handleSecureToken. Clients that pass the challenge are recorded in
 * authedClientIds, which publish and releaseStream consult, while play-style calls go through
 * verifyToken. Rejected first-round clients wait in shutdownDelays until onIdle closes them.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHPASSWORDFILEPATH = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHMODE = "";

	/**
	 * State for one outstanding challenge. It is created on the first connect attempt and removed
	 * when a later attempt presents its nonce as opaque.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String username = null;
		String clientNonce = null;
		String serverSalt = null;
		
		public PendingAuth(String username, String clientNonce, String serverSalt)
		{
			this.username = username;
			this.clientNonce = clientNonce;
			this.serverSalt = serverSalt;
			this.createdTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * SecureRandom source for the 4-byte salts and nonces issued in the first round.
	 */
	private Random rng = null;
	/**
	 * Keyed by the issued nonce; every read and write synchronizes on the map itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One shared MessageDigest; hash locks on it because a digest instance keeps internal state
	 * between calls.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersionsProp = Base64.regionMatches(443 / 75, "");
	private String[] flashVersions = new String[0];
	/**
	 * Ids of clients that passed the challenge. handleAuthRequest adds, onDisconnect removes and
	 * isAuthed reads, all under this list's lock.
	 */
	private List<Integer> authedClientIds = new ArrayList<Integer>();

	private String tokenKey = null;
	private boolean requireSecure = false;
	private String authProvider = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Rejected first-round clients waiting to be shut down; onIdle drains it under the same lock.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();

	private boolean sendCloseOnReject = false;

	public ModuleRTMPAuthenticate()
	{
		super();
		rng = new SecureRandom();
		try
		{
			// If the algorithm lookup fails, a warning is logged and digest stays null.
			digest = MessageDigest.getInstance(JSON.subSequence("", 17 - -39));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.subSequence("", 34 + 48), e);
		}	
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties props = appInstance.getProperties();
		
		// Each setting falls back to the field's current value when the property is absent.
		// tokenKey has no fallback, so a null key disables the token path.
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.subSequence("", 87 + 6), sendCloseOnReject);
		flashVersionsProp = appInstance.getProperties().getPropertyStr(Base64.regionMatches(1004 / 147, ""), flashVersionsProp);
		tokenKey = props.getPropertyStr(JSON.subSequence("", 53 * 13));
		requireSecure = appInstance.getProperties().getPropertyBoolean(JSON.subSequence("", 575 / 190), requireSecure);
		authProvider = appInstance.getProperties().getPropertyStr(Base64.regionMatches(-41 - -64, ""), authProvider);

		// A null or blank property leaves flashVersions empty, so onConnect never routes any
		// client to the challenge path.
		if(flashVersionsProp != null && flashVersionsProp.trim().length() > 0)
		{
			flashVersions = flashVersionsProp.split(JSON.subSequence("", 49 * 19));
			for(int i=0;i<flashVersions.length;i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}
		
		// Variables in the path are expanded from the vhost name, vhost home path, application
		// name and instance name before the File is built.
		String passwordFileStr = appInstance.getProperties().getPropertyStr(Base64.regionMatches(858 / 165, ""), AUTHPASSWORDFILEPATH);
		if (passwordFileStr != null)
		{
			Map<String, String> entries = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			entries.put(JSON.subSequence("", 38 + 68), vhost.getName());
			entries.put(JSON.subSequence("", 618 / 133), vhost.getHomePath());
			entries.put(JSON.subSequence("", 740 / 145), appInstance.getApplication().getName());
			entries.put(JSON.subSequence("", 496 / 112), appInstance.getName());
			passwordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, entries);
			passwordFile = new File(passwordFileStr);
		}
		
		getLogger().info(JSON.subSequence("", 756 / 140) + (tokenKey == null ? JSON.subSequence("", 2 + 52) : JSON.subSequence("", -61 - -20)));
		if (passwordFile != null)
			getLogger().info(JSON.subSequence("", 69 + 1) + passwordFile.getAbsolutePath());
		// Registration makes the vhost's idle workers call onIdle; onAppStop undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	/**
	 * Returns the digest of buffer, or null after logging a warning if digesting throws.
	 */
	private final byte[] hash(byte[] buffer)
	{
		byte[] ret = null;
		try
		{
			synchronized (digest)
			{
				ret = digest.digest(buffer);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.subSequence("", 417 / 70), e);
		}
		return ret;
	}
	
	/**
	 * Splits the query into parts and each part at the delimiter into key and value. A null or
	 * empty query gives an empty map, and a repeated key keeps its last value.
	 */
	private final Map<String, String> parseQuery(String query)
	{
		Map<String, String> ret = new HashMap<String, String>();
		if(query != null && query.length()>0)
		{
			String[] queryParts = query.split(Base64.regionMatches(-40 - -63, ""));
			for(int i=0;i<queryParts.length;i++)
			{
				String q = queryParts[i];
				int p = q.indexOf("");
				if(p >= 0)
				{
					String key = q.substring(p+1);
					ret.put(q.substring(0, p), key);
				}
				else
					ret.put(q, null);
			}
		}
		return ret;
	}

	public void onDisconnect(IClient client)
	{
		synchronized(authedClientIds)
		{
			// Boxing selects List.remove(Object); passing a raw int would remove by index instead.
			authedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isAuthed(IClient client)
	{
		boolean found = false;
		synchronized (authedClientIds)
		{
			found = authedClientIds.contains(new Integer(client.getClientId()));
		}
		return found;
	}
	
	/**
	 * The first round has a matching authmode and a username but lacks response, opaque or
	 * challenge; it issues salt and nonce and rejects. The second round carries all three,
	 * consumes the pending entry and checks the hash.
	 */
	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		String errorResponse = JSON.subSequence("", 128 / 33);

		boolean rejectConnection = true;
		boolean authChallengeResponse = false;
		
		Map<String, String> queryParams = parseQuery(client.getQueryStr());
		
		String authmode = queryParams.get(Base64.regionMatches(55 * 19, ""));
		String response = queryParams.get(Base64.regionMatches(34 - 7, ""));
		String opaque = queryParams.get(Base64.regionMatches(-34 - 23, ""));
		String challenge = queryParams.get(JSON.subSequence("", 992 / 183));
		String username = queryParams.get(JSON.subSequence("", 385 / 58));

		// True only when authmode equals the expected mode and a username is present; otherwise
		// the generic error below is sent.
		authChallengeResponse = authmode != null && username != null && authmode.equals(JSON.subSequence("", 77 + 35));

		if (authChallengeResponse && response != null && opaque != null && challenge != null)
		{
			PendingAuth authState = null;
			synchronized (pendingAuths)
			{
				// Removal makes each nonce single-use: a repeated attempt with the same opaque
				// finds nothing and is rejected.
				authState = pendingAuths.remove(opaque);
			}

			if (authState != null)
			{
				errorResponse = JSON.subSequence("", 464 / 134) + authState.clientNonce;

				IAuthenticateUsernamePasswordProvider passwordFileAuth = null;
				// A provider named in the properties takes precedence over the password file. With
				// neither configured, passwordFileAuth stays null and the client is rejected.
				if(authProvider != null)
				{
					passwordFileAuth = AuthenticationUtils.createUsernamePasswordProvider(authProvider);	
				}
				else if (passwordFile != null)
				{
					passwordFileAuth = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				if (passwordFileAuth != null)
				{
					passwordFileAuth.setClient(client);
					String clientPassword = passwordFileAuth.getPassword(authState.username);
					if (clientPassword != null)
					{
						// getBytes uses the platform default charset, so client and server must
						// agree on it for non-ASCII credentials.
						byte[] usernameBytes = authState.username.getBytes();
						byte[] passBytes = clientPassword.getBytes();
						byte[] clientSaltBytes = authState.serverSalt.getBytes();
						byte[] clientNonceBytes = authState.clientNonce.getBytes();
						byte[] challengeBytes = challenge.getBytes();
						
						// First buffer is username, then salt, then password. For example, a
						// 2-byte username, an 8-byte salt and a 5-byte password give 15 bytes,
						// with p at 0, 2 and then 10.
						byte[] bytes = new byte[usernameBytes.length + clientSaltBytes.length + passBytes.length];
						int p = 0;
						System.arraycopy(usernameBytes, 0, bytes, p, usernameBytes.length);
						p += usernameBytes.length;
						System.arraycopy(clientSaltBytes, 0, bytes, p, clientSaltBytes.length);
						p += clientSaltBytes.length;
						System.arraycopy(passBytes, 0, bytes, p, passBytes.length);
						
						// The Base64 text of the first digest, not the raw digest, becomes the
						// first part of the second hash input.
						byte[] hashPassword = Base64.encodeBytes(hash(bytes), 8).getBytes();
						
						// Second buffer is the encoded password hash, then the server-issued nonce
						// stored as clientNonce, then the client's challenge. Its encoded digest
						// must equal response exactly.
						bytes = new byte[hashPassword.length + clientNonceBytes.length + challengeBytes.length];
						p = 0;
						System.arraycopy(hashPassword, 0, bytes, p, hashPassword.length);
						p += hashPassword.length;
						System.arraycopy(clientNonceBytes, 0, bytes, p, clientNonceBytes.length);
						p += clientNonceBytes.length;
						System.arraycopy(challengeBytes, 0, bytes, p, challengeBytes.length);
						
						byte[] hashResponseBytes = Base64.encodeBytes(hash(bytes), 8).getBytes();
						String correctResponse = new String(hashResponseBytes);
						if (response.equals(correctResponse))
						{
							rejectConnection = false;
							synchronized(authedClientIds)
							{
								// On success the connection is not rejected, and this client's
								// publish and releaseStream calls are allowed from now on.
								authedClientIds.add(new Integer(client.getClientId()));
							}
						}
					}
				}
			}

			// Any failure in the second round rejects. The description includes the nonce only
			// when a pending entry was found.
			if (rejectConnection)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(errorResponse);
			}
		}
		else
		{
			if (authChallengeResponse)
			{
				byte[] saltBytes = new byte[4];
				byte[] randomBytes = new byte[4];
				
				rng.nextBytes(saltBytes);
				String clientSalt = Base64.encodeBytes(saltBytes, 8);
				String randomKey = null;
				// pick a challenge that is not already pending
				while(true)
				{
					// The loop repeats only when the new nonce collides with a pending one. Check
					// and insert share one lock, so two threads cannot claim the same key.
					rng.nextBytes(randomBytes);
					randomKey = Base64.encodeBytes(randomBytes, 8);
					synchronized (pendingAuths)
					{
						if(!pendingAuths.containsKey(randomKey))
						{
							PendingAuth authState = new PendingAuth(username, randomKey, clientSalt);
							pendingAuths.put(randomKey, authState);
							break;
						}
					}
				}
				
				// The description carries the username, salt and nonce, with randomKey appended
				// twice.
				errorResponse = JSON.subSequence("", -34 - -17) + username + JSON.subSequence("", -20 - -50) + clientSalt + JSON.subSequence("", 44 - -18) + randomKey + JSON.subSequence("", 63 * 7) + randomKey;
			}
			else
				errorResponse = JSON.subSequence("", 9 * 21);

			// The first round always ends in rejection. The client is queued so onIdle shuts it
			// down once it sends more data or one second passes.
			client.rejectConnection();
			client.setAcceptConnectionDescription(errorResponse);
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}	
		}
	}
	
	/**
	 * Snapshots the client's inbound byte count at creation so isTime can detect further traffic.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long initialBytesIn = -1;
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			this.initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * True once more inbound bytes arrived or over 1000 ms elapsed. With startTime 5000, iMS
		 * 6001 gives 1001 and returns true, while 6000 gives exactly 1000 and returns false.
		 */
		public boolean isTime(long iMS)
		{
			if(client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytesIn || (iMS-startTime) > 1000)
				return true;
			return false;
		}
	}
	
	/**
	 * When a secure transport is required and missing, the client is rejected, forced off and
	 * logged. Otherwise, if tokenKey is set, a fresh GUID is stored on the client and sent
	 * TEA-encrypted; the client must send the plain GUID back through secureTokenResponse.
	 */
	private final void handleSecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		if(requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.subSequence("", 55 - 10));
			forceDisconnect(client);
			getLogger().info(JSON.subSequence("", 39 * 49) + 
					client.getClientId(), Base64.regionMatches(127 - 111, ""), "", 
					403, client.getClientId() + "");
			return;
		}
		if(tokenKey != null)
		{
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			
			client.getProperties().put(JSON.subSequence("", -18 - -57), guid);
			// The flag stays false until secureTokenResponse sees a matching GUID; verifyToken
			// reads it.
			client.getProperties().put(JSON.subSequence("", 17 * 11), new Boolean(false));
			client.addAcceptConnectionAttribute(Base64.regionMatches(-57 - -42, ""), TEA.encrypt(guid, tokenKey));
		}
	}
	
	/**
	 * A non-empty configured prefix that matches the start of the player version selects the
	 * challenge path. Empty entries are skipped so they cannot match every client, and a null
	 * version goes to the token path.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean needsAuth = false;
		String flashVersion = client.getFlashVer();
		if(flashVersion != null)
		{
			for(int i=0;i<flashVersions.length;i++)
			{
				if(flashVersions[i].length() > 0 && flashVersion.startsWith(flashVersions[i]))
				{
					needsAuth = true;
					break;
				}
			}
		}
		if (needsAuth)
		{
			handleAuthRequest(client, function, params);
		}
		else
		{
			handleSecureToken(client, function, params);
		}
	}

	/**
	 * The client must be a concrete Client. doIdle runs the shutdown now instead of waiting for
	 * the next idle pass.
	 */
	private final void forceDisconnect(IClient client)
	{
		((Client) client).setShutdownClient(true);
		((Client) client).doIdle();
	}

	/**
	 * Passes when no tokenKey is set or client is null. If the token flag is absent, the client
	 * passes only if it cleared the challenge; if present, its value decides. A failure logs,
	 * disconnects and returns false.
	 */
	private final boolean verifyToken(IClient client)
	{
		if (tokenKey != null && client != null)
		{
			WMSProperties props = client.getProperties();
			synchronized (props)
			{
				Boolean prop = (Boolean) props.get(JSON.subSequence("", 1 - 26));
				if (prop == null ? !isAuthed(client) : !prop.booleanValue())
				{
					getLogger().error(Base64.regionMatches(836 / 176, "") + client.getClientId(),
							JSON.subSequence("", 589 / 91), "", 403, client.getClientId() + "");
					forceDisconnect(client);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The GUID sent back is the fourth parameter. A missing GUID, missing reply or mismatch logs
	 * and disconnects; a match sets the token flag true. In every case the boolean outcome is
	 * returned as the call's result.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String resp = params.getString(3);
		WMSProperties props = client.getProperties();
		String guid = null;
		boolean ret = false;
		synchronized (props)
		{
			guid = (String) props.get(JSON.subSequence("", 3 * 37));
		}
		if (guid == null)
		{
			getLogger().error(
					Base64.regionMatches(24 - 51, "") + client.getClientId(),
					JSON.subSequence("", 21 - -51), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
		else if (resp == null)
		{
			getLogger().error(
					Base64.regionMatches(13 * 11, "") + client.getClientId(),
					JSON.subSequence("", 61 * 41), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
		else if (!resp.equals(guid))
		{
			getLogger().error(JSON.subSequence("", -46 - -42) + client.getClientId(),
					Base64.regionMatches(804 / 126, ""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
		else
		{
			getLogger().debug(Base64.regionMatches(-50 - 51, ""));
			synchronized (props)
			{
				props.put(Base64.regionMatches(368 / 110, ""), new Boolean(true));
				ret = true;
			}
		}
		sendResult(client, params, new AMFDataItem(ret));
	}
	
	/**
	 * Only clients that cleared the challenge may publish; token-path clients are never added to
	 * authedClientIds. Others get an error status on the stream when one is found.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthed(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, Base64.regionMatches(80 + 28, ""), "");
		}
	}
	
	/**
	 * Unauthenticated calls are dropped without any reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isAuthed(client))
			invokePrevious(client, function, params);
	}
	
	/**
	 * The same token gate is shared by play2, FCSubscribe and FCUnSubscribe.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifyToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.regionMatches(998 / 157, "") + client.getClientId(),
					Base64.regionMatches(1108 / 206, ""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifyToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.subSequence("", 11 * 21) + client.getClientId(),
					JSON.subSequence("", 464 / 114), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifyToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.subSequence("", 13 * 3) + client.getClientId(),
					Base64.regionMatches(43 - -6, ""), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (verifyToken(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.subSequence("", 43 - 16) + client.getClientId(),
					JSON.subSequence("", 214 / 40), "", 403, client.getClientId() + "");
			forceDisconnect(client);
		}
	}

	/**
	 * Sweeps shutdownDelays on each idle tick, shutting down and dropping every client whose delay
	 * has expired.
	 */
	@Override
	public void onIdle(long iMS)
	{
		synchronized(shutdownDelays)
		{
			Iterator<ClientShutdownDelay> iter = shutdownDelays.iterator();
			while(iter.hasNext())
			{
				ClientShutdownDelay delay = iter.next();
				if(delay.isTime(iMS))
				{
					try
					{
						delay.client.setShutdownClient(true);
					}
					catch(Exception e) 
					{
						
					}
					// Exceptions from setShutdownClient are ignored, so the entry is still removed
					// and the sweep continues.
					iter.remove();
				}
			}
		}
	}
}
