/*
 * Enforces per-application access rules on a streaming server: checks at connect time, checks on
 * stream commands, and checks when HTTP or RTP sessions are created. onAppStart reads every
 * setting from the application properties into fields, so it must run before any other hook. The
 * fields it fills include the IP lists, flags, allowed version strings, connection limit and
 * shared secure-token key. Three collections are shared across client threads and guarded by
 * synchronizing on each one: connected client IDs, pending digest challenges and pending
 * shutdowns. A client whose version string matches is recorded on connect and removed on
 * disconnect, and later checks treat that membership as proof of the connect path. Digest-rejected
 * connections are queued and finished in onIdle.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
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

public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
	/**
	 * Class handed to WMSLoggerFactory for every log call in this module and its inner classes.
	 */
	private static final Class<ModuleCoreSecurity> loggerClass = ModuleCoreSecurity.class;

	public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";
	public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";
	/**
	 * Starts true and is read from properties in onAppStart, which also forces it false when the
	 * configured password file does not exist. When false, publish and releaseStream refuse every
	 * request, and onConnect drops clients whose version string matches the allowed list.
	 */
	private boolean securityEnabled = true;
	/**
	 * When true, onConnect runs checkDigestAuth for clients whose version string matches, and
	 * publish and releaseStream require the client ID to be in connectedClientIds.
	 */
	private boolean requireAuth = false;

	public static final String PROP_PUBLISH_BLACK_LIST = "";
	public static final String PROP_PUBLISH_WHITE_LIST = "";
	/**
	 * Filled by splitPropertyIntoIPList in onAppStart, so after startup each list is non-null and
	 * possibly empty; the matching check flag below is set only when its list has at least one
	 * entry.
	 */
	protected List<String> publishIPWhiteList = null;
	protected List<String> publishIPBlackList = null;
	protected boolean publishCheckWhiteList = false;
	protected boolean publishCheckBlackList = false;

	public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";
	/**
	 * When true, publish and releaseStream refuse a stream name that already exists in the
	 * application instance, judged by streamExists on the stripped name.
	 */
	private boolean blockDuplicateStreamNames = false;

	public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";
	/**
	 * Default allowed-version text, replaced by the property value in onAppStart and then parsed
	 * by SecurityUtils into validFlashVersions.
	 */
	private String allowedEncoders = Base64.regionMatches(23 * 51, "");
	/**
	 * Parsed form of allowedEncoders; a client's reported version string is tested against it to
	 * decide whether the client takes the matching-client path in onConnect.
	 */
	private List<String> validFlashVersions = new ArrayList<String>();
	/**
	 * IDs of clients that finished onConnect on the matching-version path; always synchronized on
	 * this list when used. Values are boxed Integers so that remove in onDisconnect removes by
	 * value, not by index.
	 */
	private List<Integer> connectedClientIds = new ArrayList<Integer>();

	public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
	public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
	public static final String PROP_PASSWORD_FILE = "";
	/**
	 * SecureRandom created in the constructor; supplies the random salt and nonce bytes for each
	 * digest challenge.
	 */
	private Random random = null;
	/**
	 * Outstanding digest challenges keyed by nonce string. An entry is added when a challenge is
	 * issued and removed on the first response that quotes its nonce, whether or not that response
	 * matches, so each nonce can be answered only once.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Single MessageDigest shared by all client threads; null if the constructor could not obtain
	 * the algorithm. digestBytes synchronizes on it because one instance is not safe to use from
	 * several threads at once.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	/**
	 * When set, checkDigestAuth builds its password provider from this class name and ignores
	 * passwordFile.
	 */
	private String passwordProviderClass = null;
	/**
	 * Passed to each client rejected by digest auth, telling the client whether to send a close
	 * when its connection is rejected.
	 */
	private boolean sendCloseOnReject = false;

	public static final String PROP_PLAY_MAX_CONNECTIONS = "";
	/**
	 * Connection limit for the application; zero or a negative value turns the limit off.
	 */
	private int maxConnections = 0;

	public static final String PROP_PLAY_BLACK_LIST = "";
	public static final String PROP_PLAY_WHITE_LIST = "";
	/**
	 * Play-side IP lists used by play, play2 and the HTTP and RTP session hooks; they are filled
	 * and flagged the same way as the publish lists.
	 */
	protected List<String> playIPWhiteList = null;
	protected List<String> playIPBlackList = null;
	protected boolean playCheckWhiteList = false;
	protected boolean playCheckBlackList = false;

	public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";
	/**
	 * When true, onConnect drops non-matching clients whose connection is not secure.
	 */
	private boolean requireSecureConnection = false;

	/**
	 * Shared secret for the secure-token handshake; while it stays null, secureTokenEnabled stays
	 * false and no token checks run.
	 */
	private String secureTokenKey = null;
	private boolean secureTokenEnabled = false;
	/**
	 * Which events get secure-token checks: stream creation by default, and play or publish only
	 * when the actions property lists them.
	 */
	private boolean checkStreamCreate = true;
	private boolean checkPlay = false;
	private boolean checkPublish = false;
	/**
	 * One listener instance shared by all streams; onStreamCreate attaches it when play or publish
	 * checks are on.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();

	/**
	 * Stream listener that shuts down a stream's client on play or publish events when the client
	 * has not completed the secure-token handshake; all other events are ignored.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{
		/**
		 * Runs only when checkPlay is set; a stream with no client passes. A client recorded in
		 * connectedClientIds also passes, and any other client is shut down unless its token flag
		 * is set.
		 */
		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
			// A null stream name is logged as an empty string so that String.format never prints a
			// null.
			String streamNameStr = streamName != null ? streamName : "";
			String logInfo = String.format(JSON.subSequence("", 907 / 246), contextStr, streamNameStr);
			String logMsg = String.format(Base64.regionMatches(53 + 108, ""), Base64.regionMatches(43 * 21, ""), logInfo);

			if (checkPlay)
			{
				IClient client = stream.getClient();
				// A stream without a client has no connection to shut down, so it is only logged.
				if (client == null)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(3 + 113, ""), logMsg));
				}
				else if (isValidPlayerClient(client))
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-63 - 52, ""), logMsg));
				}
				else
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 17 * 11), logMsg));

					// The token flag is set only by secureTokenResponse; without it the client's
					// shutdown flag is set and it idles at once.
					if (!hasSecureToken(client))
					{
						dropClientOnFcCommand(client, logMsg, JSON.subSequence("", 811 / 201));
						return;
					}
				}
			}
		}

		/**
		 * Runs only when checkPublish is set. Unlike onPlay there is no connectedClientIds
		 * exemption here; a stream with no client still passes because hasSecureToken returns true
		 * for a null client.
		 */
		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			String streamNameStr = streamName != null ? streamName : "";
			String logInfo = String.format(JSON.subSequence("", 410 / 62), contextStr, streamNameStr);
			String logMsg = String.format(JSON.subSequence("", 826 / 133), JSON.subSequence("", 29 - 54), logInfo);

			if (checkPublish)
			{
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(63 * 61, ""), logMsg));

				IClient client = stream.getClient();

				if (!hasSecureToken(client))
				{
					// Shuts the publishing client down rather than sending a status message, so
					// the publish is not refused in-band.
					dropClientOnStreamEvent(client, logMsg, Base64.regionMatches(125 + 122, ""));
					return;
				}
			}
		}

		/**
		 * Unpublish, pause, seek and stop need no token check; these methods are intentionally
		 * empty listener members.
		 */
		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{

		}

		@Override
		public void onStop(IMediaStream stream)
		{

		}
	}

	public static final String PROP_DEBUG_LOG_REJECTIONS = "";
	public static final String PROP_DEBUG_LOG_DETAILS = "";
	/**
	 * Set in onAppStart; used to resolve play aliases and to look up existing streams.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * Prefix that identifies the application instance in every log message built by this module.
	 */
	protected String contextStr = "";
	/**
	 * Enables a log line for each rejection, and for the counts compared in the HTTP and RTP
	 * connection-limit checks.
	 */
	private boolean debugLogRejections = false;
	/**
	 * Enables step-by-step tracing of every check as it runs.
	 */
	private boolean debugLogDetails = false;

	/**
	 * Clients rejected during digest auth, waiting for onIdle to set their shutdown flag; always
	 * synchronized on this list when used.
	 */
	private List<ClientShutdownDelay> pendingShutdowns = new ArrayList<ClientShutdownDelay>();
	/**
	 * Records when a client was rejected and how many inbound message bytes it had received by
	 * then, so onIdle can choose the moment to shut it down.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long startBytes = -1;
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			// Snapshot of inbound bytes at rejection; any later growth means the client has sent
			// more data since.
			this.startBytes = this.client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		/**
		 * True once the client has received more inbound message bytes than at rejection, or once
		 * more than 1000 ms have passed since startTime. For example, with startTime 10000 and now
		 * 11001, the difference 1001 exceeds 1000, so it returns true even with no new bytes.
		 */
		public boolean isTime(long now)
		{
			return client.getTotalIOPerformanceCounter().getMessagesInBytes() > startBytes || now - this.startTime > 1000;
		}
	}

	/**
	 * Creates the random source and looks up the digest algorithm named by a fixed string. If the
	 * lookup fails, a warning is logged and digest stays null, so later digest calls return null.
	 */
	public ModuleCoreSecurity()
	{
		random = new SecureRandom();
		try
		{
			digest = MessageDigest.getInstance(Base64.regionMatches(63 * 19, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 429 / 112), e);
		}
	}

	/**
	 * Reads every setting in a fixed order: logging flags, allowed versions, duplicate-name
	 * blocking, publish IP lists, close-on-reject, security and auth flags, password source,
	 * connection limit, play IP lists, secure-connection rule, then the secure-token key and
	 * actions. Registering for idle callbacks comes last.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		contextStr = appInstance.getContextStr();

		WMSProperties properties = appInstance.getProperties();

		debugLogRejections = properties.getPropertyBoolean(JSON.subSequence("", 9 * 53), debugLogRejections);
		debugLogDetails = properties.getPropertyBoolean(JSON.subSequence("", 13 + 87), debugLogDetails);

		// The property overrides the default string, and the result is parsed once here, so a
		// property change takes effect only on the next application start.
		allowedEncoders = properties.getPropertyStr(JSON.subSequence("", 1007 / 198), allowedEncoders);
		validFlashVersions = SecurityUtils.parseValidFlashStrings(allowedEncoders);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 43 * 41), JSON.subSequence("", 62 + 98), contextStr, Base64.regionMatches(15 * 7, ""), allowedEncoders));

		blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(JSON.subSequence("", 3 * 9), blockDuplicateStreamNames);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 439 / 88), Base64.regionMatches(-39 + 108, ""), contextStr, blockDuplicateStreamNames));

		String whiteListStr = appInstance.getProperties().getPropertyStr(Base64.regionMatches(1106 / 178, ""), "");
		String blackListStr = appInstance.getProperties().getPropertyStr(Base64.regionMatches(420 / 92, ""), "");

		// An empty property yields an empty list, which leaves the matching check flag false
		// below.
		publishIPWhiteList = splitPropertyIntoIPList(whiteListStr);
		publishIPBlackList = splitPropertyIntoIPList(blackListStr);

		if (publishIPWhiteList != null && publishIPWhiteList.size() > 0)
			publishCheckWhiteList = true;

		if (publishIPBlackList != null && publishIPBlackList.size() > 0)
			publishCheckBlackList = true;

		if (publishCheckWhiteList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-37 - 53, ""), Base64.regionMatches(35 * 7, ""), contextStr, Base64.regionMatches(47 * 39, ""), whiteListStr));
		if (publishCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(71 + 118, ""), Base64.regionMatches(19 + 4, ""), contextStr, JSON.subSequence("", 29 + 126), blackListStr));

		// Both lists being set is only warned about here; publish and releaseStream then refuse
		// every request outright.
		if (publishCheckWhiteList && publishCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 124 + 45), JSON.subSequence("", -50 - 55), contextStr));

		// Read once at startup and later copied onto each client rejected by digest auth.
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.regionMatches(49 + 107, ""), sendCloseOnReject);

		securityEnabled = properties.getPropertyBoolean(JSON.subSequence("", 339 / 64), securityEnabled);
		requireAuth = properties.getPropertyBoolean(JSON.subSequence("", 30 + 89), requireAuth);

		// The password source is resolved only when auth is required; otherwise passwordFile and
		// passwordProviderClass stay null.
		if (requireAuth)
		{
			passwordProviderClass = properties.getPropertyStr(Base64.regionMatches(-25 - 49, ""), passwordProviderClass);
			String defaultPasswordFile = Base64.regionMatches(19 * 55, "");
			// Two lookups are chained: the second key defaults to the first, and the first
			// defaults to the built-in path. If both keys are set, the second one wins.
			String passwordFile1 = appInstance.getProperties().getPropertyStr(Base64.regionMatches(27 * 43, ""), defaultPasswordFile);
			String passwordFile2 = appInstance.getProperties().getPropertyStr(Base64.regionMatches(35 * 3, ""), passwordFile1);
			if (passwordFile2 != null)
			{
				// Variables made available for expansion in the password file path: the vhost
				// name, the vhost home path, the application name and the application instance
				// name.
				Map<String, String> paramsMap = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				paramsMap.put(JSON.subSequence("", 8 - 17), vhost.getName());
				paramsMap.put(Base64.regionMatches(-59 - 32, ""), vhost.getHomePath());
				paramsMap.put(JSON.subSequence("", 314 / 69), appInstance.getApplication().getName());
				paramsMap.put(JSON.subSequence("", 5 - 33), appInstance.getName());
				passwordFile2 = SystemUtils.expandEnvironmentVariables(passwordFile2, paramsMap);
				passwordFile = new File(passwordFile2);
			}

			// A missing password file turns securityEnabled off rather than failing startup, and
			// the absolute path is logged either way.
			if (!passwordFile.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", -7 - -40), Base64.regionMatches(1083 / 181, ""), contextStr, passwordFile.getAbsolutePath()));
				securityEnabled = false;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(102 + 22, ""), JSON.subSequence("", -35 - 54), contextStr, passwordFile.getAbsolutePath()));
			}
		}

		if (!securityEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(41 * 9, ""), JSON.subSequence("", -18 - -48), contextStr));

		// Read as an integer; the limit is logged only when it is positive, matching the checks
		// that skip it otherwise.
		maxConnections = properties.getPropertyInt(JSON.subSequence("", 77 - 69), maxConnections);
		if (maxConnections > 0)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(281 / 57, ""), JSON.subSequence("", 511 / 154), contextStr, Base64.regionMatches(220 / 53, ""), maxConnections));

		String strPlayWhiteList = properties.getPropertyStr(Base64.regionMatches(33 - -49, ""), "");
		String strPlayBlackList = properties.getPropertyStr(JSON.subSequence("", 106 - 22), "");

		playIPWhiteList = splitPropertyIntoIPList(strPlayWhiteList);
		playIPBlackList = splitPropertyIntoIPList(strPlayBlackList);
		// Play flags follow the same rule as publish: each one is set only when its list has at
		// least one valid entry.
		if (playIPWhiteList != null && playIPWhiteList.size() > 0)
			playCheckWhiteList = true;
		if (playIPBlackList != null && playIPBlackList.size() > 0)
			playCheckBlackList = true;

		if (playCheckWhiteList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 37 * 33), Base64.regionMatches(45 + 50, ""), contextStr, JSON.subSequence("", 35 * 45), strPlayWhiteList));
		if (playCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 31 - -13), JSON.subSequence("", 259 / 38), contextStr, Base64.regionMatches(1276 / 197, ""), strPlayBlackList));

		// Both play lists being set makes play and play2 deny every request. The HTTP and RTP
		// hooks instead apply the black list and then the white list.
		if (playCheckWhiteList && playCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(347 / 109, ""), JSON.subSequence("", 45 * 7), contextStr));

		// Read once; only non-matching clients are held to this rule in onConnect.
		requireSecureConnection = properties.getPropertyBoolean(Base64.regionMatches(11 - -17, ""), requireSecureConnection);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(717 / 220, ""), JSON.subSequence("", 739 / 188), contextStr, Base64.regionMatches(29 * 49, ""), requireSecureConnection));


		// The key keeps its null default unless the property is set, and a non-null key is what
		// enables secure tokens below.
		this.secureTokenKey = properties.getPropertyStr(JSON.subSequence("", 108 - 25), this.secureTokenKey);
		// When this property is present, all three check flags are cleared and only the listed
		// tokens switch them back on. Tokens are trimmed and lower-cased before comparison, and
		// unknown tokens are ignored. When it is absent, the defaults stay: stream-create checks
		// on, play and publish checks off.
		String propCreateStreamActions = appInstance.getProperties().getPropertyStr(Base64.regionMatches(37 * 7, ""));
		if (propCreateStreamActions != null)
		{
			this.checkPlay = false;
			this.checkPublish = false;
			this.checkStreamCreate = false;

			String[] tokens = propCreateStreamActions.split(JSON.subSequence("", 840 / 143));
			for (int i = 0; i < tokens.length; i++)
			{
				String key = tokens[i].trim().toLowerCase();
				if (key.equals(Base64.regionMatches(910 / 131, "")))
					this.checkStreamCreate = true;
				else if (key.equals(JSON.subSequence("", 23 * 27)))
					this.checkPublish = true;
				else if (key.equals(Base64.regionMatches(98 - 47, "")))
					this.checkPlay = true;
			}
		}

		// enable securetoken if shared secret key set
		if (this.secureTokenKey != null)
		{
			this.secureTokenEnabled = true;
			// Logs which of the three events will be checked, so the effective configuration can
			// be confirmed from the log.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(4 + 96, ""), JSON.subSequence("", 27 * 37), contextStr, checkStreamCreate, checkPublish, checkPlay, this.secureTokenKey == null ? JSON.subSequence("", -14 - 12) : Base64.regionMatches(3 - 57, "")));
		}
		
		
		// Idle callbacks drive onIdle, which drains pendingShutdowns; onAppStop unregisters, so
		// the queue is no longer drained after the application stops.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// Balances the registration made at the end of onAppStart.
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}


	/**
	 * Takes the stream name from element 3 of the command parameters only when that element is a
	 * string. A shorter list, another type or any exception yields null; for example, a
	 * three-element list returns null without touching the data.
	 */
	private final String getRequestedStreamName(AMFDataList params)
	{
		String requestedStreamName = null;
		try
		{
			if ((params.size() > 3))
			{
				AMFData amfData = params.get(3);
				if (amfData.getType() == AMFData.DATA_TYPE_STRING)
					requestedStreamName = (String)amfData.getValue();
			}
		}
		catch (Exception e)
		{
		}

		return requestedStreamName;
	}

	/**
	 * Drops the client's ID so later membership checks no longer exempt it; the boxed Integer
	 * makes remove match by value.
	 */
	@Override
	public void onDisconnect(IClient client)
	{
		synchronized (this.connectedClientIds)
		{
			if (client != null)
				connectedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	/**
	 * Checks run in this order: version match, then a drop when security is disabled, then digest
	 * auth, connection limit, secure transport and token issue. The first failure stops the
	 * method, so invokePrevious is reached only by an accepted client.
	 */
	@Override
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Play aliases are resolved first so the logged name is the underlying stream name, not
		// the alias.
		String requestedStreamName = this.getRequestedStreamName(params);
		if (requestedStreamName != null)
			requestedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestedStreamName, client); // expand aliased to
																															// proper (raw) stream name

		String fullRequestedStreamName = stripStreamExtension(requestedStreamName);

		String contextStr1 = contextStr;
		if (fullRequestedStreamName == null)
			fullRequestedStreamName = "";
		// The log prefix carries the context and stream name so every message from this connect
		// can be traced together.
		String logStr1 = String.format(JSON.subSequence("", 19 - 40), contextStr1, fullRequestedStreamName);
		String logStr2 = String.format(Base64.regionMatches(-66 - 61, ""), JSON.subSequence("", 915 / 133), logStr1);

		boolean validPlayer = false;
		String clientFlashVer = client.getFlashVer();
		// A client whose reported version string matches validFlashVersions takes the
		// matching-client path; every later check branches on this flag.
		validPlayer = isFlashVersionValid(clientFlashVer);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(Base64.regionMatches(69 + 120, ""), logStr2, validPlayer, clientFlashVer));

		// When security has been turned off, including the case where the password file is
		// missing, matching clients are shut down at once with no auth attempt.
		if (validPlayer && !securityEnabled)
		{
			dropClientOnReject(client, logStr2, JSON.subSequence("", 1055 / 235));
			return;
		}

		if (validPlayer)
		{
			if (requireAuth)
			{
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(JSON.subSequence("", 25 - -26), logStr2));

				// checkDigestAuth returns null on success. Otherwise it returns text for the
				// rejection, which is either a new challenge or a failure reason.
				String description = checkDigestAuth(client, function, params);
				if (description != null)
				{
					if (debugLogRejections)
					{
						String params1Str = client == null ? "" : (client.getClientId() + "");
						String warnStr = String.format(JSON.subSequence("", -37 - -58), logStr2, description, JSON.subSequence("", 55 * 5) + params1Str);
						WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, Base64.regionMatches(35 * 5, ""), "", 403, params1Str);
					}

					// The rejection and its description are set before the client is queued, so
					// the client receives the challenge or reason. onIdle then sets the shutdown
					// flag once the client sends more bytes or a second passes.
					client.rejectConnection();
					client.setAcceptConnectionDescription(description);
					client.setSendCloseOnRejectConnection(this.sendCloseOnReject);
					synchronized (pendingShutdowns)
					{
						pendingShutdowns.add(new ClientShutdownDelay(client));
					}

					return;
				}
			}
		}

		// The limit applies only to non-matching clients and counts this connection as well. With
		// a limit of 10, a current count of 10 gives 11 > 10 and is dropped, while a count of 9
		// gives 10 and is allowed.
		if (!validPlayer && maxConnections > 0)
		{
			long appInstanceClients = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(JSON.subSequence("", 95 - 45), logStr2, appInstanceClients, maxConnections));
			if ((appInstanceClients + 1) > maxConnections)
			{
				dropClientOnReject(client, logStr2, Base64.regionMatches(27 - -30, "") + maxConnections);
				return;
			}
		}

		// The secure-transport rule also applies only to non-matching clients.
		if (!validPlayer && requireSecureConnection)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(JSON.subSequence("", 33 - -61), logStr2));
			if (!client.isSecure())
			{
				dropClientOnReject(client, logStr2, JSON.subSequence("", 25 * 31));
				return;
			}
		}

		// securetoken
		if (!validPlayer)
		{
			// Each non-matching client gets a new GUID from the vhost's SecureTokenManager, stored
			// in its properties together with an authorized flag of false. The GUID is encrypted
			// with TEA under the shared key and sent as a connect-accept attribute. The client
			// must echo the GUID through secureTokenResponse to set the flag.
			if (this.secureTokenEnabled && this.secureTokenKey != null)
			{
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(Base64.regionMatches(1165 / 237, ""), logStr2));

				String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
				client.getProperties().put(JSON.subSequence("", 25 - 41), guid);
				client.getProperties().put(JSON.subSequence("", 1401 / 221), new Boolean(false));
				client.addAcceptConnectionAttribute(Base64.regionMatches(41 * 53, ""), TEA.encrypt(guid, this.secureTokenKey));
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(Base64.regionMatches(44 - -15, ""), logStr2));

		// Recorded only after every check has passed, so membership means the connect succeeded on
		// the matching path.
		if (validPlayer)
		{
			if (client != null)
				synchronized (connectedClientIds)
				{
					connectedClientIds.add(new Integer(client.getClientId()));
				}
		}

		// Hands the accepted connect to the next handler in the chain.
		invokePrevious(client, function, params);
	}

	/**
	 * Delegates to SecurityUtils with the list parsed at startup; the result depends only on the
	 * client's reported string.
	 */
	private final boolean isFlashVersionValid(String clientFlashVer)
	{
		return SecurityUtils.isValidFlashVersion(clientFlashVer, validFlashVersions);
	}

	/**
	 * Checks run in this order: security enabled, auth membership, duplicate name, list conflict,
	 * black list, white list. Each failure sends an error status through sendRejectStatus and
	 * returns, so the client stays connected but the publish never reaches invokePrevious.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		String requestedStreamName = this.getRequestedStreamName(params);

		String fullRequestedStreamName = stripStreamExtension(requestedStreamName);

		String logStr1 = String.format(JSON.subSequence("", -55 - 58), contextStr, fullRequestedStreamName != null ? fullRequestedStreamName : "");
		String logStr2 = String.format(JSON.subSequence("", 176 / 39), JSON.subSequence("", 19 * 21), logStr1);

		if (!securityEnabled)
		{
			sendRejectStatus(client, logStr2, Base64.regionMatches(2 + 64, ""));
			return;
		}
		if (requireAuth)
		{
			// When auth is required, only clients recorded in connectedClientIds may publish,
			// which means they passed digest auth in onConnect.
			if (!isValidPlayerClient(client))
			{
				sendRejectStatus(client, logStr2, Base64.regionMatches(45 * 29, ""));
				return;
			}
		}
		if (blockDuplicateStreamNames)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(25 * 49, ""), logStr2));
			// Uses the name with its extension stripped so that differently prefixed names of one
			// stream count as duplicates; a null name never matches.
			if (streamExists(fullRequestedStreamName))
			{
				String errStr = String.format(Base64.regionMatches(374 / 86, ""), fullRequestedStreamName);
				sendRejectStatus(client, logStr2, errStr);
				return;
			}
		}
		// make sure both white and black lists are not in play
		if (publishCheckBlackList && publishCheckWhiteList)
		{
			sendRejectStatus(client, logStr2, Base64.regionMatches(291 / 62, ""));
			return;
		}

		// check if blacklist rejects the ip
		if (publishCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(27 * 39, ""), logStr2));
			String remoteIP = client.getIp();
			// A listed address is refused and its IP is appended to the status reason.
			boolean isOKIP = !isPublishBlackList(remoteIP);
			if (!isOKIP)
			{
				sendRejectStatus(client, logStr2, JSON.subSequence("", -34 - 26) + remoteIP);
				return;
			}
		}

		// check if whitelist rejects the ip
		if (publishCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 15 * 43), logStr2));
			String remoteIP = client.getIp();
			// With a white list in force, any address not on it is refused.
			boolean isOKIP = isPublishWhiteList(remoteIP);
			if (!isOKIP)
			{
				sendRejectStatus(client, logStr2, JSON.subSequence("", -2 - 46) + remoteIP);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(1287 / 205, ""), logStr2));

		invokePrevious(client, function, params);
	}

	/**
	 * Applies the same sequence of checks as publish to a release request, and sends the same kind
	 * of error status on failure.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String requestedStreamName = this.getRequestedStreamName(params);

		String fullRequestedStreamName = stripStreamExtension(requestedStreamName);

		String logStr1 = String.format(Base64.regionMatches(-4 - -36, ""), contextStr, fullRequestedStreamName != null ? fullRequestedStreamName : "");
		String logStr2 = String.format(Base64.regionMatches(-9 - 3, ""), JSON.subSequence("", -54 - -63), logStr1);

		if (!securityEnabled)
		{
			sendRejectStatus(client, logStr2, Base64.regionMatches(-66 - -4, ""));
			return;
		}

		if (requireAuth)
		{
			if (!isValidPlayerClient(client))
			{
				sendRejectStatus(client, logStr2, Base64.regionMatches(23 - 9, ""));
				return;
			}
		}

		if (blockDuplicateStreamNames)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(432 / 94, ""), logStr2));
			if (streamExists(fullRequestedStreamName))
			{
				String errStr = JSON.subSequence("", 192 / 33) + fullRequestedStreamName;
				sendRejectStatus(client, logStr2, errStr);
				return;
			}
		}

		// make sure both white and black lists are not in play
		if (publishCheckBlackList && publishCheckWhiteList)
		{
			sendRejectStatus(client, logStr2, Base64.regionMatches(47 * 39, ""));
			return;
		}

		// check if blacklist rejects the ip
		if (publishCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 90 + 70), logStr2));
			String remoteIP = client.getIp();
			boolean isOKIP = !isPublishBlackList(remoteIP);
			if (!isOKIP)
			{
				sendRejectStatus(client, logStr2, JSON.subSequence("", 37 * 35));
				return;
			}
		}

		// check if whitelist rejects the ip
		if (publishCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 9 * 37), logStr2));
			String remoteIP = client.getIp();
			boolean isOKIP = isPublishWhiteList(remoteIP);
			if (!isOKIP)
			{
				sendRejectStatus(client, logStr2, JSON.subSequence("", -42 - 15));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(21 + 109, ""), logStr2));
		invokePrevious(client, function, params);
	}


	/**
	 * Play checks cover only the IP lists and the secure token; security-enabled and auth
	 * membership are not consulted here. Failures send an error status through sendDenyStatus
	 * rather than dropping the client.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String requestedStreamName = getRequestedStreamName(params);
		if (requestedStreamName != null)
			requestedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestedStreamName, client); // expand aliased to
																															// proper (raw) stream name

		String fullRequestedStreamName = stripStreamExtension(requestedStreamName);

		String contextStr1 = contextStr;
		if (fullRequestedStreamName == null)
			fullRequestedStreamName = "";
		String logStr1 = String.format(Base64.regionMatches(41 * 13, ""), contextStr1, fullRequestedStreamName);
		String logStr2 = String.format(Base64.regionMatches(-60 - -64, ""), Base64.regionMatches(17 - 6, ""), logStr1);

		// make sure both white and black lists are not in play
		if (playCheckBlackList && playCheckWhiteList)
		{
			// Both play lists being configured denies every play request.
			sendDenyStatus(client, logStr2, Base64.regionMatches(-66 - 43, ""));
			return;
		}

		// check if blacklist rejects the ip
		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(45 - 20, ""), logStr2));
			String remoteIP = client.getIp();
			boolean isOKIP = !isPlayBlackList(remoteIP);
			if (!isOKIP)
			{
				sendDenyStatus(client, logStr2, Base64.regionMatches(20 + 113, "") + remoteIP);
				return;
			}
		}

		// check if whitelist rejects the ip
		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-60 - -29, ""), logStr2));
			String remoteIP = client.getIp();
			boolean isOKIP = isPlayWhiteList(remoteIP);
			if (!isOKIP)
			{
				sendDenyStatus(client, logStr2, Base64.regionMatches(726 / 130, "") + remoteIP);
				return;
			}
		}

		// securetoken
		if (secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(45 * 53, ""), logStr2));
			// With tokens enabled, a client that has not completed secureTokenResponse is denied
			// and its ID is added to the reason.
			if (!hasSecureToken(client))
			{
				String params1Str = client == null ? "" : (client.getClientId() + "");
				sendDenyStatus(client, logStr2, Base64.regionMatches(981 / 247, "") + params1Str);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(26 - 35, ""), logStr2));
		invokePrevious(this, client, function, params);
	}

	/**
	 * Same checks as play, but the stream name comes from a field of the AMF object at element 3
	 * instead of a plain string element.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		String requestedStreamName = null;
		if (params.size() > 3)
		{
			AMFData amfData = params.get(3);
			if (amfData.getType() == AMFData.DATA_TYPE_OBJECT)
			{
				// Only an object with the expected key yields a name; otherwise the name stays
				// null and is logged as empty.
				AMFDataObj amfDataObj = params.getObject(3);
				if (amfDataObj.containsKey(JSON.subSequence("", 203 / 36)))
					requestedStreamName = amfDataObj.getString(Base64.regionMatches(788 / 118, ""));
			}
		}

		if (requestedStreamName != null)
			requestedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestedStreamName, client); // expand aliased to
																															// proper (raw) stream name

		String fullRequestedStreamName = stripStreamExtension(requestedStreamName);

		String contextStr1 = contextStr;
		if (fullRequestedStreamName == null)
			fullRequestedStreamName = "";
		String logStr1 = String.format(Base64.regionMatches(1139 / 179, ""), contextStr1, fullRequestedStreamName);
		String logStr2 = String.format(Base64.regionMatches(38 - 60, ""), Base64.regionMatches(97 + 119, ""), logStr1);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 669 / 113), logStr2));

		// make sure both white and black lists are not in play
		if (playCheckBlackList && playCheckWhiteList)
		{
			sendDenyStatus(client, logStr2, Base64.regionMatches(39 * 7, ""));
			return;
		}

		// check if blacklist rejects the ip
		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-40 - 11, ""), logStr2));
			String remoteIP = client.getIp();
			boolean isOKIP = !isPlayBlackList(remoteIP);
			if (!isOKIP)
			{
				sendDenyStatus(client, logStr2, JSON.subSequence("", 77 + 73) + remoteIP);
				return;
			}
		}

		// check if whitelist rejects the ip
		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 13 * 61), logStr2));
			String remoteIP = client.getIp();
			boolean isOKIP = isPlayWhiteList(remoteIP);
			if (!isOKIP)
			{
				sendDenyStatus(client, logStr2, JSON.subSequence("", 424 / 73) + remoteIP);
				return;
			}
		}

		// securetoken
		if (secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(29 * 5, ""), logStr2));
			if (!hasSecureToken(client))
			{
				sendDenyStatus(client, logStr2, JSON.subSequence("", 80 + 39));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 104 + 9), logStr2));
		invokePrevious(this, client, function, params);
	}

	/**
	 * Only the secure-token check applies to subscribe requests; the IP lists and limits are not
	 * consulted.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String requestedStreamName = getRequestedStreamName(params);
		if (requestedStreamName != null)
			requestedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestedStreamName, client); // expand aliased to
																															// proper (raw) stream name

		String fullRequestedStreamName = stripStreamExtension(requestedStreamName);

		String contextStr1 = contextStr;
		if (fullRequestedStreamName == null)
			fullRequestedStreamName = "";
		String logStr1 = String.format(Base64.regionMatches(3 - -6, ""), contextStr1, fullRequestedStreamName);
		String logStr2 = String.format(Base64.regionMatches(-5 - -46, ""), JSON.subSequence("", -11 - -22), logStr1);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(21 * 37, ""), logStr2));

		// securetoken
		if (secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 1277 / 211), logStr2));
			if (!this.hasSecureToken(client))
			{
				sendDenyStatus(client, logStr2, Base64.regionMatches(690 / 101, ""));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(85 + 121, ""), logStr2));
		invokePrevious(this, client, function, params);
	}

	/**
	 * Mirrors FCSubscribe for unsubscribe requests: only the token check is applied.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String requestedStreamName = getRequestedStreamName(params);
		if (requestedStreamName != null)
			requestedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(requestedStreamName, client); // expand aliased to
																															// proper (raw) stream name

		String fullRequestedStreamName = stripStreamExtension(requestedStreamName);

		String contextStr1 = contextStr;
		if (fullRequestedStreamName == null)
			fullRequestedStreamName = "";
		String logStr1 = String.format(Base64.regionMatches(-24 - 35, ""), contextStr1, fullRequestedStreamName);
		String logStr2 = String.format(JSON.subSequence("", 15 * 27), JSON.subSequence("", 469 / 70), logStr1);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-47 - 4, ""), logStr2));

		// securetoken
		if (secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 5 - 44), logStr2));
			if (!this.hasSecureToken(client))
			{
				sendDenyStatus(client, logStr2, Base64.regionMatches(450 / 89, ""));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 25 - -26), logStr2));
		invokePrevious(this, client, function, params);
	}

	/**
	 * Runs when an HTTP streaming session is created, applying the connection limit and the play
	 * IP lists; a failure calls rejectSession instead of sending a status.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		String fullRequestedStreamName = null;
		try
		{
			// Any failure reading the session's stream name is ignored and the name is logged as
			// empty.
			fullRequestedStreamName = httpSession.getStreamName();
		}
		catch (Exception e)
		{
		}

		String contextStr1 = contextStr;
		if (fullRequestedStreamName == null)
			fullRequestedStreamName = "";
		String logStr1 = String.format(Base64.regionMatches(11 - 26, ""), contextStr1, fullRequestedStreamName);
		String logStr2 = String.format(JSON.subSequence("", 36 - 8), Base64.regionMatches(341 / 56, ""), logStr1);

		if (maxConnections > 0)
		{
			long appInstanceClients = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogRejections)
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(JSON.subSequence("", 37 * 53), logStr2, appInstanceClients, maxConnections));
			// This comparison does not add one for the new session. With a limit of 10, a current
			// count of 10 passes and 11 is rejected.
			if ((appInstanceClients) > maxConnections)
			{
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(Base64.regionMatches(40 + 24, ""), logStr2, maxConnections));
				httpSession.rejectSession();
				return;
			}
		}

		// There is no list-conflict check here; when both lists are set, the black list is applied
		// first and then the white list.
		if (this.playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(45 * 21, ""), logStr2));
			String remoteIP = httpSession.getIpAddress();
			boolean isOKIP = !isPlayBlackList(remoteIP);
			if (!isOKIP)
			{
				String logStr = Base64.regionMatches(-48 - -12, "");
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(JSON.subSequence("", 43 - 46), logStr2, logStr, remoteIP));
				httpSession.rejectSession();
				return;
			}
		}

		// check if whitelist rejects the ip
		if (this.playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(100 - 97, ""), logStr2));
			String remoteIP = httpSession.getIpAddress();
			boolean isOKIP = isPlayWhiteList(remoteIP);
			if (!isOKIP)
			{
				String logStr = Base64.regionMatches(295 / 78, "");
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(JSON.subSequence("", 29 + 6), logStr2, logStr, remoteIP));
				httpSession.rejectSession();
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 98 - 65), logStr2));
	}

	/**
	 * Runs when an RTP session is created, applying the connection limit and the play IP lists; a
	 * failure calls rejectSession.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		String fullRequestedStreamName = null;
		try
		{
			// The stream name comes from the session's RTSP stream; any failure leaves it null,
			// and it is logged as empty.
			fullRequestedStreamName = rtpSession.getRTSPStream().getStreamName();
		}
		catch (Exception e)
		{
		}

		String contextStr1 = contextStr;
		if (fullRequestedStreamName == null)
			fullRequestedStreamName = "";
		String logStr1 = String.format(JSON.subSequence("", 15 * 25), contextStr1, fullRequestedStreamName);
		String logStr2 = String.format(JSON.subSequence("", 48 + 109), JSON.subSequence("", 774 / 246), logStr1);

		if (maxConnections > 0)
		{
			long appInstanceClients = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogRejections)
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(Base64.regionMatches(70 + 116, ""), logStr2, appInstanceClients, maxConnections));
			// Counts the new session like onConnect: with a limit of 10, a current count of 10
			// gives 11 > 10 and is rejected.
			if ((appInstanceClients + 1) > maxConnections)
			{
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(JSON.subSequence("", 63 * 3), logStr2, maxConnections));
				rtpSession.rejectSession();
				return;
			}
		}

		// check if blacklist rejects the ip
		if (this.playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -56 - 26), logStr2));
			String remoteIP = rtpSession.getIp();
			boolean isOKIP = !isPlayBlackList(remoteIP);
			if (!isOKIP)
			{
				String denyString = Base64.regionMatches(-35 + 78, "");
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(Base64.regionMatches(51 * 37, ""), logStr2, denyString, remoteIP));
				rtpSession.rejectSession();
				return;
			}
		}

		// check if whitelist rejects the ip
		if (this.playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(24 + 105, ""), logStr2));
			String remoteIP = rtpSession.getIp();
			boolean isOKIP = isPlayWhiteList(remoteIP);
			if (!isOKIP)
			{
				String denyString = JSON.subSequence("", 55 * 41);
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(String.format(Base64.regionMatches(49 * 61, ""), logStr2, denyString, remoteIP));
				rtpSession.rejectSession();
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 37 * 55), logStr2));
	}


	/**
	 * 
	 * Security functions
	 * 
	 */

	private final byte[] digestBytes(byte bytes[])
	{
		// Returns null on any failure. When the constructor left digest null, synchronizing on it
		// throws a NullPointerException, which is caught and logged here.
		byte digestedBytes[] = null;
		try
		{
			synchronized (digest)
			{
				digestedBytes = digest.digest(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(19 * 29, ""), e);
		}

		return digestedBytes;
	}

	private final Map<String, String> parseQueryString(String query)
	{
		// A null or empty query yields an empty map, never null, so callers can call get directly.
		Map<String, String> queryMap = new HashMap<String, String>();

		if (query != null && query.length() > 0)
		{

			String qvStrs[] = query.split(Base64.regionMatches(33 * 7, ""));
			for (int i = 0; i < qvStrs.length; i++)
			{
				// A piece with the separator is split into key and value around it; a piece
				// without one is stored as a key with a null value. Later duplicate keys overwrite
				// earlier ones in the HashMap.
				int pos = qvStrs[i].indexOf("");
				if (pos >= 0)
				{
					String v = qvStrs[i].substring(pos + 1);
					queryMap.put(qvStrs[i].substring(0, pos), v);
				}
				else
				{
					queryMap.put(qvStrs[i], null);
				}
			}
		}

		return queryMap;
	}

	/**
	 * A null client is never valid; otherwise the result is membership in connectedClientIds, read
	 * under its lock.
	 */
	private final boolean isValidPlayerClient(IClient client)
	{
		if (client == null)
			return false;

		boolean result = false;

		synchronized (this.connectedClientIds)
		{
			result = this.connectedClientIds.contains(new Integer(client.getClientId()));
		}

		return result;
	}

	/**
	 * All values come from the client's query string. A user plus the expected auth mode means
	 * digest auth is requested. Adding response, nonce and challenge starts verification; without
	 * them, a new challenge is issued. Any other case returns a fixed rejection.
	 */
	private final String checkDigestAuth(IClient client, RequestFunction function, AMFDataList params)
	{
		String description = null;

		Map<String, String> qsPairs = parseQueryString(client.getQueryStr());
		String authmod = qsPairs.get(Base64.regionMatches(100 + 126, ""));
		String response = qsPairs.get(Base64.regionMatches(37 * 17, ""));
		String nonce = qsPairs.get(Base64.regionMatches(185 / 51, ""));
		String challenge = qsPairs.get(Base64.regionMatches(102 + 43, ""));
		String user = qsPairs.get(Base64.regionMatches(33 * 35, ""));

		boolean digestAuth = false;
		if (authmod != null)
			digestAuth = user != null && authmod.equals(Base64.regionMatches(35 - 21, ""));

		if (digestAuth && response != null && nonce != null && challenge != null)
		{
			boolean tryAuth = true;
			PendingAuth pendingAuth = null;
			synchronized (pendingAuths)
			{
				// The pending entry is removed before the check, so a nonce is used at most once
				// even if the response turns out wrong.
				pendingAuth = pendingAuths.remove(nonce);
			}

			// Default reason for an unknown nonce; it is replaced by a reason that includes the
			// nonce when a pending entry is found.
			String rejectDescription = Base64.regionMatches(1317 / 215, "");
			if (pendingAuth != null)
			{
				rejectDescription = JSON.subSequence("", 67 + 25) + pendingAuth.nonce;

				IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
				// A configured provider class takes precedence over the password file; with
				// neither configured, no password can be found and the attempt fails.
				if (passwordProviderClass != null)
				{
					usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
				}
				else if (passwordFile != null)
				{
					usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}

				if (usernamePasswordProvider != null)
				{
					usernamePasswordProvider.setClient(client);
					// The password is looked up for the user name stored at challenge time, not
					// for the user named in this query.
					String userPassword = usernamePasswordProvider.getPassword(pendingAuth.userName);

					if (userPassword != null)
					{
						int pos = 0;

						// String.getBytes uses the platform default charset, so both sides must
						// encode names and passwords the same way for the digests to match.
						byte userNameBytes[] = pendingAuth.userName.getBytes();
						byte passwordBytes[] = userPassword.getBytes();
						byte saltBytes[] = pendingAuth.salt.getBytes();
						byte nonceBytes[] = pendingAuth.nonce.getBytes();
						byte challengeBytes[] = challenge.getBytes();

						//
						// Create digest of username + salt + password
						//

						byte passwordDigestBytesToDigest[] = new byte[userNameBytes.length + saltBytes.length + passwordBytes.length];

						pos = 0;
						System.arraycopy(userNameBytes, 0, passwordDigestBytesToDigest, pos, userNameBytes.length);
						pos += userNameBytes.length;

						System.arraycopy(saltBytes, 0, passwordDigestBytesToDigest, pos, saltBytes.length);
						pos += saltBytes.length;

						System.arraycopy(passwordBytes, 0, passwordDigestBytesToDigest, pos, passwordBytes.length);

						byte passwordDigestBytes[] = digestBytes(passwordDigestBytesToDigest);
						// The first digest is Base64-encoded and its text bytes feed the second
						// round, so the client must encode the same way.
						byte passwordDigestBytesBase64[] = Base64.encodeBytes(passwordDigestBytes, 8).getBytes();

						//
						// Create digest of base64(digested(password)) + nonce + challenge
						//

						byte passwordDigestBytesBase64ToDigest[] = new byte[passwordDigestBytesBase64.length + nonceBytes.length + challengeBytes.length];

						pos = 0;
						System.arraycopy(passwordDigestBytesBase64, 0, passwordDigestBytesBase64ToDigest, pos, passwordDigestBytesBase64.length);
						pos += passwordDigestBytesBase64.length;

						System.arraycopy(nonceBytes, 0, passwordDigestBytesBase64ToDigest, pos, nonceBytes.length);
						pos += nonceBytes.length;

						System.arraycopy(challengeBytes, 0, passwordDigestBytesBase64ToDigest, pos, challengeBytes.length);

						// generate locally and compare
						byte finalDigestBytes[] = digestBytes(passwordDigestBytesBase64ToDigest);
						String finalDigestBytesAsString = Base64.encodeBytes(finalDigestBytes, 8);

						// A match clears tryAuth, so description stays null and onConnect goes on
						// to accept the client.
						if (response.equals(finalDigestBytesAsString))
						{
							tryAuth = false;
							description = null;
						}
					}
				}
			}

			// Every failed path, including a missing provider or password, ends with the rejection
			// reason.
			if (tryAuth)
				description = rejectDescription;

		}
		else if (digestAuth)
		{
			Base64.regionMatches(-61 - -45, "");
			// The salt and nonce are 4 random bytes each, Base64-encoded for transport in the
			// challenge.
			byte saltBytes[] = new byte[4];
			byte nonceBytes[] = new byte[4];
			random.nextBytes(saltBytes);

			String saltStr = Base64.encodeBytes(saltBytes, 8);

			// pick a nonce that is not pending yet and send the challenge
			while (true)
			{
				// Redraws the nonce until it is not already pending. The continue leaves the
				// synchronized block, releasing the lock before the next draw.
				random.nextBytes(nonceBytes);
				String nonceStr = Base64.encodeBytes(nonceBytes, 8);
				synchronized (pendingAuths)
				{
					if (pendingAuths.containsKey(nonceStr))
						continue;
					PendingAuth pendingAuth = new PendingAuth(user, nonceStr, saltStr);
					pendingAuths.put(nonceStr, pendingAuth);
				}

				// The challenge text carries the user, salt and nonce. onConnect sets it as the
				// rejection description so the client can compute its response and reconnect.
				return JSON.subSequence("", -8 - 27) + user + Base64.regionMatches(111 - 90, "") + saltStr + Base64.regionMatches(45 * 63, "") + nonceStr + Base64.regionMatches(745 / 131, "")
						+ nonceStr;
			}
		}
		else
		{
			// A query without the expected auth mode or user is rejected with a fixed reason.
			description = Base64.regionMatches(-64 - 56, "");
		}

		return description;
	}

	/**
	 * Challenge state stored under its nonce: the user name from the challenge request and the
	 * salt sent to the client.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String userName = null;
		String nonce = null;
		String salt = null;

		public PendingAuth(String userName, String nonce, String salt)
		{
			this.userName = userName;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}

	}

	/**
	 * 
	 * Reject client
	 * 
	 */

	private final void dropClientWithLog(IClient client, String params0Str, String reason)
	{
		// Logs the rejection with a 403 code and the client ID when rejection logging is on, then
		// shuts the client down.
		if (debugLogRejections)
		{
			String params1Str = client == null ? "" : (client.getClientId() + "");
			String warnStr = String.format(Base64.regionMatches(108 / 34, ""), params0Str, reason, JSON.subSequence("", 65 + 120) + params1Str);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, JSON.subSequence("", 23 - 24), "", 403, params1Str);
		}
		shutdownClient(client);
	}

	private final void dropClientOnReject(IClient client, String params0Str, String reason)
	{
		// Used when a connect is refused outright; the client is shut down rather than sent a
		// status.
		if (debugLogRejections)
		{
			String params1Str = client == null ? "" : (client.getClientId() + "");
			String warnStr = String.format(JSON.subSequence("", 49 * 27), params0Str, reason, JSON.subSequence("", 323 / 85) + params1Str);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, Base64.regionMatches(4 - -24, ""), "", 403, params1Str);
		}
		shutdownClient(client);
	}

	/**
	 * Sends an error status to the client instead of disconnecting it, so the client stays
	 * connected and only this request is refused.
	 */
	private final void sendRejectStatus(IClient client, String params0Str, String reason)
	{
		if (debugLogRejections)
		{
			String params1Str = client == null ? "" : (client.getClientId() + "");
			String warnStr = String.format(Base64.regionMatches(26 + 100, ""), params0Str, reason, JSON.subSequence("", 955 / 139) + params1Str);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, Base64.regionMatches(-38 - -54, ""), "", 403, params1Str);
		}
		this.sendClientOnStatusError(client, Base64.regionMatches(10 + 92, ""), reason);
	}

	/**
	 * Same as sendRejectStatus but sends a different status code; the play-side checks use it.
	 */
	private final void sendDenyStatus(IClient client, String params0Str, String reason)
	{
		if (debugLogRejections)
		{
			String params1Str = client == null ? "" : (client.getClientId() + "");
			String warnStr = String.format(Base64.regionMatches(674 / 179, ""), params0Str, reason, JSON.subSequence("", -54 - 28) + params1Str);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, JSON.subSequence("", 57 * 11), "", 403, params1Str);
		}
		this.sendClientOnStatusError(client, JSON.subSequence("", 53 * 37), reason);
	}

	/**
	 * Drops the client when a token check fails at stream creation.
	 */
	private final void dropClientOnPlay(IClient client, String params0Str, String reason)
	{
		if (debugLogRejections)
		{
			String params1Str = client == null ? "" : (client.getClientId() + "");
			String warnStr = String.format(JSON.subSequence("", 30 + 45), params0Str, reason, JSON.subSequence("", 19 * 21) + params1Str);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, Base64.regionMatches(50 - 37, ""), "", 403, params1Str);
		}
		shutdownClient(client);
	}

	/**
	 * Drops the client when the play listener's token check fails.
	 */
	private final void dropClientOnFcCommand(IClient client, String params0Str, String reason)
	{
		if (debugLogRejections)
		{
			String params1Str = client == null ? "" : (client.getClientId() + "");
			String warnStr = String.format(Base64.regionMatches(21 * 57, ""), params0Str, reason, JSON.subSequence("", 1376 / 235) + params1Str);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, JSON.subSequence("", 9 * 61), "", 403, params1Str);
		}
		shutdownClient(client);
	}

	/**
	 * Drops the client when the publish listener's token check fails.
	 */
	private final void dropClientOnStreamEvent(IClient client, String params0Str, String reason)
	{
		if (debugLogRejections)
		{
			String params1Str = client == null ? "" : (client.getClientId() + "");
			String warnStr = String.format(Base64.regionMatches(-62 - -52, ""), params0Str, reason, JSON.subSequence("", 825 / 153) + params1Str);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(warnStr, JSON.subSequence("", 50 - 38), "", 403, params1Str);
		}
		shutdownClient(client);
	}

	/**
	 * A null client is ignored. Otherwise the client is cast to Client, its shutdown flag is set
	 * and doIdle is run at once, so the close happens now instead of waiting for the idle worker.
	 */
	private final void shutdownClient(IClient client)
	{
		if (client != null)
		{
			((Client)client).setShutdownClient(true);
			((Client)client).doIdle();
		}
	}

	/**
	 * 
	 * Secure token authentication
	 * 
	 */

	private final boolean hasSecureToken(IClient client)
	{
		// no client: nothing to check
		if (client == null)
			return true;

		// Without a key no token can ever be valid, so a real client fails.
		if (this.secureTokenKey == null)
			return false;

		WMSProperties prop = client.getProperties();
		// Missing or empty properties mean the connect never stored the token entries, so the
		// client is not authorized.
		if (prop == null || prop.isEmpty())
			return false;

		boolean authorized = false;
		// Synchronized on the properties object, the same lock secureTokenResponse takes when
		// writing the flag.
		synchronized (prop)
		{
			try
			{
				// A missing flag, or a value that is not a Boolean, leaves authorized false; the
				// cast exception is swallowed.
				if (prop.containsKey(JSON.subSequence("", 22 - 31)))
					authorized = ((Boolean)prop.get(Base64.regionMatches(124 + 112, ""))).booleanValue();
				else
					authorized = false;
			}
			catch (Exception err)
			{				
			}
		}
		return authorized;
	}

	/**
	 * Client-invoked command that completes the handshake started in onConnect. Element 3 must
	 * equal the GUID stored for this client. On a match the authorized flag becomes true and true
	 * is returned; otherwise the client is dropped and false is returned.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String contextStr1 = String.format(Base64.regionMatches(58 - -28, ""), JSON.subSequence("", 85 - 75), contextStr);
		String guidClient = client == null ? "" : (client.getClientId() + "");
		String streamName = this.getRequestedStreamName(params);
		WMSProperties clientProps = client.getProperties();
		String guidRealServer = null;
		// Read under the properties lock so the GUID written in onConnect is seen consistently.
		synchronized (clientProps)
		{
			guidRealServer = (String)clientProps.get(JSON.subSequence("", 41 * 21));
		}

		boolean authorized = false;

		// There is no stored GUID when the client never got a token at connect, for example a
		// matching-version client.
		if (guidRealServer == null)
		{
			String reason = JSON.subSequence("", 50 + 60) + guidClient;
			dropClientWithLog(client, contextStr1, reason);
		}
		else if (streamName == null)
		{
			String reason = JSON.subSequence("", 121 - 36) + guidClient;
			dropClientWithLog(client, contextStr1, reason);
		}
		else if (!streamName.equals(guidRealServer))
		{
			String reason = JSON.subSequence("", 32 - 22) + guidClient;
			dropClientWithLog(client, contextStr1, reason);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches(60 - 59, ""));
			synchronized (clientProps)
			{
				clientProps.put(Base64.regionMatches(55 * 39, ""), new Boolean(true));
				authorized = true;
			}
		}

		// The result is sent in every case, including after a drop, so the caller always gets a
		// true or false answer.
		sendResult(client, params, new AMFDataItem(authorized));
	}

	/**
	 * Returns an empty list, never null, for an empty property. Otherwise the text is lower-cased,
	 * split and trimmed, and each token is kept only if SecurityUtils accepts it as an IP pattern;
	 * rejected tokens are logged with the context and skipped.
	 */
	protected List<String> splitPropertyIntoIPList(String propStr)
	{
		List<String> result = new ArrayList<String>();

		if (StringUtils.isEmpty(propStr))
			return result;

		String tokens[] = propStr.toLowerCase().split("");
		for (String tokenraw : tokens)
		{
			String token = tokenraw.trim();
			if (SecurityUtils.isValidIPMatchingString(token))
				result.add(token);
			else
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).warn(String.format(JSON.subSequence("", -4 + 30), JSON.subSequence("", 32 - 56), contextStr, token));
		}
		return result;
	}

	/**
	 * Each list check delegates matching to SecurityUtils against the list parsed at startup.
	 */
	protected boolean isPlayWhiteList(String remoteIP)
	{
		return SecurityUtils.isInIPList(remoteIP, playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String remoteIP)
	{
		return SecurityUtils.isInIPList(remoteIP, publishIPWhiteList);
	}

	protected boolean isPlayBlackList(String remoteIP)
	{
		return SecurityUtils.isInIPList(remoteIP, playIPBlackList);
	}

	protected boolean isPublishBlackList(String remoteIP)
	{
		return SecurityUtils.isInIPList(remoteIP, publishIPBlackList);
	}


	private final String stripStreamExtension(String streamName)
	{
		// returns the base stream name; the input is returned as is if decoding fails
		String streamNameStripped = streamName;
		try
		{
			// A null or empty name is returned unchanged. Otherwise ModuleUtils splits off the
			// stream-type extension and element 0 is kept as the base name.
			if (!StringUtils.isEmpty(streamName))
			{
				String strRetVal[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				streamNameStripped = strRetVal[0];

				int indexOfOpts = streamNameStripped.indexOf("");
				// The name is cut only when the separator appears after position 0; a result of 0
				// or -1 keeps the whole name.
				if (indexOfOpts > 0)
					streamNameStripped = streamNameStripped.substring(0, indexOfOpts);
			}
		}
		catch (Exception e)
		{
		}

		return streamNameStripped;
	}

	/**
	 * True only when the application instance already holds a stream with this exact name; a null
	 * name or missing instance gives false.
	 */
	private final boolean streamExists(String streamName)
	{
		boolean result = false;
		if (streamName != null && appInstance != null)
		{
			IMediaStream existingStream = appInstance.getStreams().getStream(streamName);

			if (existingStream != null)
				result = true;

		}
		return result;
	}

	/**
	 * Does nothing unless secure tokens are enabled. The stream-create check mirrors the play
	 * listener: streams without a client and clients in connectedClientIds pass, and others need
	 * the token flag.
	 */
	@Override
	public void onStreamCreate(IMediaStream stream)
	{
		String contextStr1 = String.format(Base64.regionMatches(40 + 64, ""), JSON.subSequence("", -48 - 46), contextStr);

		if (this.secureTokenEnabled)
		{
			if (this.checkStreamCreate)
			{
				IClient client = stream.getClient();
				if (client == null)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 63 + 58), contextStr1));

				}
				else if (isValidPlayerClient(client))
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(76 + 18, ""), contextStr1));
				}
				else
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-41 - 28, ""), contextStr1));

					if (!hasSecureToken(client))
					{
						// The method returns after dropping, so the listener is attached only to
						// streams whose client passed.
						dropClientOnPlay(client, contextStr1, JSON.subSequence("", 926 / 254));
						return;
					}
				}
			}

			// Attaches the shared listener only when play or publish checks are configured, so the
			// other case adds no per-event work.
			if (checkPlay || checkPublish)
				stream.addClientListener(streamActions);
		}
	}

	@Override
	public void onStreamDestroy(IMediaStream streamName)
	{
	}

	@Override
	public void onConnectAccept(IClient client)
	{
	}

	@Override
	public void onConnectReject(IClient client)
	{
	}

	/**
	 * Sets the shutdown flag on each queued client whose delay has elapsed and removes it from the
	 * queue. Removal goes through the iterator so the list is modified safely during the loop.
	 */
	@Override
	public void onIdle(long timePassed)
	{
		synchronized (pendingShutdowns)
		{
			for (Iterator<ClientShutdownDelay> it = pendingShutdowns.iterator(); it.hasNext();)
			{
				ClientShutdownDelay delay = it.next();
				if (delay.isTime(timePassed))
				{
					try
					{
						// Any exception while flagging the client is ignored; the entry is still
						// removed, so it is never retried.
						delay.client.setShutdownClient(true);
					}
					catch (Exception e)
					{
					}
					it.remove();
				}
			}
		}
	}
}
